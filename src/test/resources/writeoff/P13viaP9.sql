-- P13 through P9: the P9 data in storage org 100 with an audited issue SO-1101 of 9 of PI-1001's 10 units, 1
-- on hand: write-off 7001 adds 8.00 to the 4 units of its A record, (4 - 1) / 4 of it (6.00) goes to the
-- issue as a prior-period bill.
RUNSCRIPT FROM 'src/test/resources/writeoff/P9.sql';
UPDATE t_cal_calcostrecord SET fstorageorgunitid = 100;
INSERT INTO t_bd_customer (fid, fnumber, fname) VALUES (901, 'C901', 'Customer 901');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbizdate, fauditdate, fbiztypeid, fissplitcreate, fstorageorgunitid, fcustomerid) VALUES
 (3201, 'CR-1101', 'SO-1101', 1101, 'C', 'OUT', 10, 100, 1, 11, 11, 'B', '2026-01-20', '2026-01-20', '2026-01-20', 1, '0', 100, 901);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, faccounttype, fcalrangeid) VALUES (3301, 3201, 1, 2101, 501, 1, 9, 10, 90, 10, 90, 'A', 40);
UPDATE t_cal_recentcost SET frecentqty = 1 WHERE fmaterialid = 501;
