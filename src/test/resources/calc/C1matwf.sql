-- C1 after C1move.sql and "C1 op=init bills=1101 acct=801" (101: 15 pcs, sub-element 31 160 + 32 20; 102: 8 pcs, 40):
-- audited outbound cost record 1301 issues 3 pcs of material 101 (entry 2301) and 2 pcs of 102 (entry 2302).
INSERT INTO t_im_invscheme (fid, fnumber, fisforwardamount, fzerocost) VALUES (71, 'SCH-OUT', '1', '0');
INSERT INTO t_bd_invtype (fid, fnumber, fisforwardamount) VALUES (72, 'T1', '1');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, flocalcurrencyid,
 fbizbillid, finvschemeid, fperiodid, fstorageorgunitid, fisinitbill, fissplitcreate) VALUES
 (1301, 'OUT-1', 'C', 'OUT', 901, 801, '2026-03-10', '2026-03-10', 1, 8301, 71, 601, 901, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, faccounttype, fqueuetype, fsignnum, finvtypeid,
 fcalrangeid, factualcost, fcalentryid) VALUES
 (2301, 1301, 1, 101, 3, 61, 'A', '1', 1, 72, 0, 0, 2301), (2302, 1301, 2, 102, 2, 61, 'A', '1', 1, 72, 0, 0, 2302);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost) VALUES
 (3301, 2301, 1, 41, 31, 3, 0), (3302, 2301, 2, 42, 32, 3, 0), (3303, 2302, 1, 41, 31, 2, 0);
INSERT INTO t_cal_booktype (fid, fnumber, fisingroup) VALUES (401, 'B1', '0');
UPDATE t_cal_costaccount SET fbooktypeid = 401 WHERE fid = 801;
