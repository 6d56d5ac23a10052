-- Data checks (D1, D1.x). Account 1001 (org 100) holds faulty and clean records, account 1002 (org 200) only clean ones.
-- Task 8001: D1 (estimate status, a plugin that does not exist, adjust status). Task 8002: every item.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One'), (200, 'ORG2', 'Org Two');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (24001, '202401', 2024, 1, '2024-01-01', '2024-01-31 23:59:59'),
 (24002, '202402', 2024, 2, '2024-02-01', '2024-02-29 23:59:59');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus) VALUES
 (1001, 'CA1', 'Account One', 100, '1', 'C'), (1002, 'CA2', 'Account Two', 200, '1', 'C');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100), (2, 200);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (11, 1, 1, 1001, 24001, 24001, '1'), (21, 2, 1, 1002, 24001, 24001, '1');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_im_invscheme (fid, fnumber, fzerocost, fisforwardamount) VALUES (61, 'IS1', '0', '1');
INSERT INTO t_bd_invtype (fid, fnumber, fisforwardamount) VALUES (71, 'IT1', '1');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');

INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9001, 'DC-1', 'estimate status', 'kd.fi.cal.business.datacheck.item.CalOutEstimateStatusCheck', 'estimate bills not audited'),
 (9002, 'DC-2', 'missing plugin', 'kd.fi.cal.business.datacheck.item.NoSuchCheck', 'never runs'),
 (9003, 'DC-3', 'adjust status', 'kd.fi.cal.business.datacheck.item.CalOutAdjustStatusCheck', 'adjust bills not audited'),
 (9004, 'DC-4', 'adjust voucher', 'kd.fi.cal.business.datacheck.item.CalOutAdjustVoucherCheck', 'adjust bills with vouchers'),
 (9005, 'DC-5', 'record status', 'kd.fi.cal.business.datacheck.item.CalOutRecordStatusCheck', 'cost records not audited'),
 (9006, 'DC-6', 'excessive', 'kd.fi.cal.business.datacheck.item.ExcessiveCostRecordDataCheck', 'source bills not audited'),
 (9007, 'DC-7', 'record amounts', 'kd.fi.cal.business.datacheck.item.CostReocrdDataCheck', 'amounts do not add up'),
 (9008, 'DC-8', 'zero cost', 'kd.fi.cal.business.datacheck.item.SettleAccountZeroCostCheck', 'unit cost zero'),
 (9009, 'DC-9', 'negative cost', 'kd.fi.cal.business.datacheck.item.SettleAccountNegCostCheck', 'unit cost negative'),
 (9010, 'DC-10', 'vmi', 'kd.fi.cal.business.datacheck.item.VmiSettleResultCheck', 'vmi not settled');
INSERT INTO t_cal_datachecktask (fid, fnumber, fname) VALUES (8001, 'T1', 'check task one'), (8002, 'T2', 'all items');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8101, 8001, 1, '1', 9001, 'B'), (8102, 8001, 2, '1', 9002, 'B'), (8103, 8001, 3, '1', 9003, 'A'),
 (8201, 8002, 1, '1', 9001, 'B'), (8203, 8002, 3, '1', 9003, 'B'), (8204, 8002, 4, '1', 9004, 'B'),
 (8205, 8002, 5, '1', 9005, 'B'), (8206, 8002, 6, '1', 9006, 'B'), (8207, 8002, 7, '1', 9007, 'B'),
 (8208, 8002, 8, '1', 9008, 'B'), (8209, 8002, 9, '1', 9009, 'B'), (8210, 8002, 10, '1', 9010, 'B');

-- estimate bills: 7002 saved (found); 7001 audited, 7003 outside the dates, 7004 other org
INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus, festimatedate, fcalorgid) VALUES
 (7001, 'EST-1', 'C', '2024-01-10', 100), (7002, 'EST-2', 'A', '2024-01-15', 100),
 (7003, 'EST-3', 'B', '2024-02-15', 100), (7004, 'EST-4', 'C', '2024-01-15', 200);

-- adjust bills (out-cost difference B): 5001 saved (status check), 5005 type F with a voucher (voucher check);
-- 5002 audited, 5003 type G (excluded), 5006 type N without voucher, 5007 account 1002: clean
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype, fdifftype, fisvoucher, fcostaccountid, fcalorgid, fperiodid, fbookdate) VALUES
 (5001, 'ADJ-1', 'A', 'A', 'B', '0', 1001, 100, 24001, '2024-01-20'),
 (5002, 'ADJ-2', 'C', 'A', 'B', '0', 1001, 100, 24001, '2024-01-20'),
 (5003, 'ADJ-3', 'B', 'G', 'B', '0', 1001, 100, 24001, '2024-01-20'),
 (5005, 'ADJ-5', 'C', 'F', 'B', '1', 1001, 100, 24001, '2024-01-21'),
 (5006, 'ADJ-6', 'C', 'N', 'B', '0', 1001, 100, 24001, '2024-01-21'),
 (5007, 'ADJ-7', 'C', 'F', 'B', '0', 1002, 200, 24001, '2024-01-21');

-- purchase-in bills: 4001 audited, 4002 submitted only
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid) VALUES (4001, 'PI-1', 'C', 100), (4002, 'PI-2', 'B', 100);

-- cost records (IN): 3001 saved (record status); 3003 source bill 4002 not audited (excessive) and fee not in actual
-- cost (record amounts); 3004 unit cost 0 (zero cost); 3005 unit cost < 0 (negative cost); 3002, 3101 clean
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fcalbilltype,
  finvschemeid, fisinitbill, fissplitcreate, fbizentityobjectid, fbizbillid, fbillnumber) VALUES
 (3001, 'CR-1', 'A', 1001, 100, 24001, '2024-01-05', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1'),
 (3002, 'CR-2', 'C', 1001, 100, 24001, '2024-01-06', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1'),
 (3003, 'CR-3', 'C', 1001, 100, 24001, '2024-01-07', 'IN', 61, '0', '0', 'im_purinbill', 4002, 'PI-2'),
 (3004, 'CR-4', 'C', 1001, 100, 24001, '2024-01-08', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1'),
 (3005, 'CR-5', 'C', 1001, 100, 24001, '2024-01-09', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1'),
 (3101, 'CR-11', 'C', 1002, 200, 24001, '2024-01-06', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, finvtypeid, fmaterialid, fbaseqty, fmaterialcost, ffee, factualcost, funitactualcost, fispresent) VALUES
 (30011, 3001, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (30021, 3002, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (30031, 3003, 1, 71, 501, 10, 100, 10, 100, 10, '0'),
 (30041, 3004, 1, 71, 501, 10, 0, 0, 0, 0, '0'),
 (30051, 3005, 1, 71, 501, 10, -50, 0, -50, -5, '0'),
 (31011, 3101, 1, 71, 501, 10, 100, 0, 100, 10, '0');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) VALUES
 (300211, 30021, 1, 100), (300311, 30031, 1, 100), (300511, 30051, 1, -50), (310111, 31011, 1, 100);

-- VMI transfer bills: 6001 not settled (found), 6002 settled
INSERT INTO t_pm_vmitransferbill (fid, fbillno, forgid, fbizdate, fsettlestatus) VALUES
 (6001, 'VMI-1', 100, '2024-01-05', 'A'), (6002, 'VMI-2', 100, '2024-01-06', 'C');
