-- P16 profit-center records in write-off: the P9 data plus profit-center cost account 30 (type C)
-- with its own records of the two receipts (profit centre 101, same costs); the write-off splits
-- only account 10's records and gives account 30's records purchase write-off adjustment bills.
RUNSCRIPT FROM 'src/test/resources/writeoff/P9.sql';
-- profit-center cost account 30 and its (unsplit) records of the two receipts
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (101, 'PC101', 'Profit centre 101');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fenablestandardcost, fmasterid) VALUES
 (30, 'CA30', 'Profit centre account', '1', 'C', 100, 1, 'C', '0', 30);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (22, 20, 2, 30, 11, 12, '1');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fisinitbill, fissubbillinvoiceverify, fdischargetype) VALUES
 (3501, 'CR-1001-P', 'PI-1001', 1001, 'C', 'IN', 30, 100, 1, 11, 11, 'B', '2026-01-10', 1, '0', '0', '0', '0', '0', 'C'),
 (3502, 'CR-1002-P', 'PI-1002', 1002, 'C', 'IN', 30, 100, 1, 11, 11, 'B', '2026-01-12', 1, '0', '0', '0', '0', '0', 'C');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, funitstandardcost, fstandardcost, flocaltax, faccounttype, fancestorbillid, fancestorentryid, fprofitcenterid, fcprofitcenterid, fcalrangeid) VALUES
 (3601, 3501, 1, 2001, 501, 1, 10, 10, 100, 10, 100, 0, 0, 13, 'A', 0, 0, 101, 101, 43),
 (3602, 3502, 1, 2002, 502, 1, 20, 10, 200, 10, 200, 0, 0, 26, 'A', 0, 0, 101, 101, 43);
-- account 30's calculation range 43, all received units on hand
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fheadcalorgid) VALUES (43, 'R3', 30, 'C', '1', 'A', 41, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (44, 43, 1);
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fstorageorgunitid, fcostsubelementid, frecentqty) VALUES
 (47, 100, 30, 501, 43, 0, 63, 10), (48, 100, 30, 502, 43, 0, 63, 20);
