-- E8: cost account 1 in 2024-02; cost records 3001 (in, two sub-elements), 3002 (out), 3003 (out, account type D);
-- adjustment bills 3401 (biztype A: in, sub-elements 801 5.50 + 802 1.50), 3402 (biztype B: out, 801 -2.25), 3403 (does not
-- update cost); balance update records on, batches of 2 bills, move-standard log on.
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (2402, '202402', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fenablestandardcost) VALUES (1, 'CA1', 'Account 1', '1', 100, 10, 1, '0');
INSERT INTO t_im_invscheme (fid, fnumber, fisforwardamount) VALUES (1, 'S1', '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbizdate, fperiodid, fcalbilltype, fcostaccountid, fstorageorgunitid, finvschemeid, fbillstatus) VALUES
 (3001, 'CR-1', '2024-02-05', 2402, 'IN', 1, 200, 1, 'C'),
 (3002, 'CR-2', '2024-02-06', 2402, 'OUT', 1, 200, 1, 'C'),
 (3003, 'CR-3', '2024-02-07', 2402, 'OUT', 1, 200, 1, 'C');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, faccounttype, fownertype, fownerid) VALUES
 (3101, 3001, 1, 501, 5, 'A', 'bos_org', 101),
 (3201, 3002, 1, 501, 2, 'A', 'bos_org', 101),
 (3301, 3003, 1, 502, 1, 'D', 'bos_org', 101);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostsubelementid, fstandardcost, factualcost) VALUES
 (3111, 3101, 801, 0, 40), (3112, 3101, 802, 0, 10), (3211, 3201, 801, 0, 20), (3311, 3301, 801, 9, 0);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fperiodid, fbiztype, fdifftype, fcreatetype, fisupdatecost, fbillstatus) VALUES
 (3401, 'ADJ-1', 1, 2402, 'A', 'B', 'A', '1', 'C'), (3402, 'ADJ-2', 1, 2402, 'B', 'B', 'A', '1', 'C'), (3403, 'ADJ-3', 1, 2402, 'A', 'B', 'A', '0', 'C');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, faccounttype, fadjustamt) VALUES
 (3411, 3401, 1, 501, 'A', 7.00), (3421, 3402, 1, 501, 'A', -2.25), (3431, 3403, 1, 502, 'A', 4.00);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fcostsubelementid, fadjustamt) VALUES
 (34111, 3411, 801, 5.50), (34112, 3411, 802, 1.50), (34211, 3421, 801, -2.25), (34311, 3431, 801, 4.00);
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('save_bal_record', 'true');
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_balupdate_batchsize', '2');
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('movestd_write_costlog', 'true');
