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
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material One');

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

-- Voucher checks (items 25-32): the bill types of the common settings; for each item one record without its voucher
-- (found) and one with it (clean). 3501 (any voucher clears) and 3502 has a voucher of another type.
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_saloutbill', 'im_saloutbill', 'Sales out'),
 ('im_mdc_ominbill', 'im_mdc_ominbill', 'Outsourcing in');
INSERT INTO t_cal_setting_purbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_purinbill');
INSERT INTO t_cal_setting_ominbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_mdc_ominbill');
INSERT INTO t_cal_setting_outsplitbiz (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_saloutbill');
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, forgid) VALUES (4201, 'SO-1', 'C', 100);
INSERT INTO t_im_mdc_ominbill (fid, fbillno, fbillstatus, forgid) VALUES (4101, 'OM-1', 'C', 100);
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9025, 'DC-25', 'sal voucher', 'kd.fi.cal.business.datacheck.item.Voucher4SalRecordDataCheck', 'no sales voucher'),
 (9026, 'DC-26', 'pur fee voucher', 'kd.fi.cal.business.datacheck.item.Voucher4PurFeeDataCheck', 'no fee voucher'),
 (9027, 'DC-27', 'omin fee voucher', 'kd.fi.cal.business.datacheck.item.Voucher4OMInFeeDataCheck', 'no fee voucher'),
 (9028, 'DC-28', 'temp single back', 'kd.fi.cal.business.datacheck.item.Voucher4PurTempSingleBackDataCheck', 'no voucher'),
 (9029, 'DC-29', 'pur back voucher', 'kd.fi.cal.business.datacheck.item.Voucher4PurBackDataCheck', 'no back voucher'),
 (9030, 'DC-30', 'pur standard voucher', 'kd.fi.cal.business.datacheck.item.Voucher4PurStandardDataCheck', 'no voucher'),
 (9031, 'DC-31', 'pur begin back voucher', 'kd.fi.cal.business.datacheck.item.Voucher4PurBeginBackDataCheck', 'no back voucher'),
 (9032, 'DC-32', 'pur temp voucher', 'kd.fi.cal.business.datacheck.item.Voucher4PurTempDataCheck', 'no temp voucher');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8225, 8002, 25, '1', 9025, 'B'), (8226, 8002, 26, '1', 9026, 'B'), (8227, 8002, 27, '1', 9027, 'B'),
 (8228, 8002, 28, '1', 9028, 'B'), (8229, 8002, 29, '1', 9029, 'B'), (8230, 8002, 30, '1', 9030, 'B'),
 (8231, 8002, 31, '1', 9031, 'B'), (8232, 8002, 32, '1', 9032, 'B');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fcalbilltype,
  finvschemeid, fisinitbill, fissplitcreate, fbizentityobjectid, fbizbillid, fbillnumber,
  fdischargetype, fwriteofftype, fwriteoffstatus, fwriteoffdate, fistempvoucher, fwriteoffendperiodid) VALUES
 (3201, 'SAL-1', 'C', 1001, 100, 24001, '2024-01-10', 'OUT', 61, '0', '0', 'im_saloutbill', 4201, 'SO-1', '', 'B', 'A', '2024-01-10', '0', 0),
 (3202, 'SAL-2', 'C', 1001, 100, 24001, '2024-01-10', 'OUT', 61, '0', '0', 'im_saloutbill', 4201, 'SO-1', '', 'B', 'A', '2024-01-10', '0', 0),
 (3301, 'FEE-1', 'C', 1001, 100, 24001, '2024-01-11', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', '', '', NULL, '0', 0),
 (3302, 'FEE-2', 'C', 1001, 100, 24001, '2024-01-11', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', '', '', NULL, '0', 0),
 (3401, 'OMF-1', 'C', 1001, 100, 24001, '2024-01-12', 'IN', 61, '0', '0', 'im_mdc_ominbill', 4101, 'OM-1', 'A', '', '', NULL, '0', 0),
 (3402, 'OMF-2', 'C', 1001, 100, 24001, '2024-01-12', 'IN', 61, '0', '0', 'im_mdc_ominbill', 4101, 'OM-1', 'A', '', '', NULL, '0', 0),
 (3501, 'TSB-1', 'C', 1001, 100, 24001, '2024-01-13', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', '', 'B', '2024-01-13', '0', 0),
 (3502, 'TSB-2', 'C', 1001, 100, 24001, '2024-01-13', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', '', 'B', '2024-01-13', '0', 0),
 (3601, 'PB-1', 'C', 1001, 100, 24001, '2024-01-14', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', 'B', 'A', '2024-01-14', '1', 0),
 (3602, 'PB-2', 'C', 1001, 100, 24001, '2024-01-14', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', 'B', 'A', '2024-01-14', '1', 0),
 (3701, 'PS-1', 'C', 1001, 100, 24001, '2024-01-15', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', 'A', 'A', '2024-01-15', '0', 0),
 (3702, 'PS-2', 'C', 1001, 100, 24001, '2024-01-15', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'A', 'A', 'A', '2024-01-15', '0', 0),
 (3801, 'PBB-1', 'C', 1001, 100, 24001, '2024-01-01', 'IN', 61, '1', '0', 'im_purinbill', 4001, 'PI-1', 'B', '', 'A', NULL, '0', 0),
 (3802, 'PBB-2', 'C', 1001, 100, 24001, '2024-01-01', 'IN', 61, '1', '0', 'im_purinbill', 4001, 'PI-1', 'B', '', 'A', NULL, '0', 0),
 (3901, 'PT-1', 'C', 1001, 100, 24001, '2024-01-16', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'B', '', 'B', '2024-01-16', '0', 0),
 (3902, 'PT-2', 'C', 1001, 100, 24001, '2024-01-16', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 'B', '', 'B', '2024-01-16', '0', 0);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, finvtypeid, fmaterialid, fbaseqty, fmaterialcost, ffee, factualcost, funitactualcost, fispresent) VALUES
 (32011, 3201, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (32021, 3202, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (33011, 3301, 1, 71, 501, 10, 100, 5, 105, 10.5, '0'), (33021, 3302, 1, 71, 501, 10, 100, 5, 105, 10.5, '0'),
 (34011, 3401, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (34021, 3402, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (35011, 3501, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (35021, 3502, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (36011, 3601, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (36021, 3602, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (37011, 3701, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (37021, 3702, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (38011, 3801, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (38021, 3802, 1, 71, 501, 10, 100, 0, 100, 10, '0'),
 (39011, 3901, 1, 71, 501, 10, 100, 0, 100, 10, '0'), (39021, 3902, 1, 71, 501, 10, 100, 0, 100, 10, '0');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) VALUES
 (320111, 32011, 1, 100), (320211, 32021, 1, 100), (330111, 33011, 1, 105), (330211, 33021, 1, 105),
 (340111, 34011, 1, 100), (340211, 34021, 1, 100), (350111, 35011, 1, 100), (350211, 35021, 1, 100),
 (360111, 36011, 1, 100), (360211, 36021, 1, 100), (370111, 37011, 1, 100), (370211, 37021, 1, 100),
 (380111, 38011, 1, 100), (380211, 38021, 1, 100), (390111, 39011, 1, 100), (390211, 39021, 1, 100);
INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fvouchertype) VALUES
 (1, 91, 3202, 'D'), (2, 92, 3302, 'E'), (3, 93, 3402, 'E'), (4, 94, 3502, 'A'), (5, 95, 3602, 'C'),
 (6, 96, 3702, 'A'), (7, 97, 3802, 'C'), (8, 98, 3902, 'B');
-- business-finance parameters on, org 100 books estimates in inventory (A): no record is skipped
INSERT INTO t_bd_scmbizfin_param (fid, fnumber, fenable) VALUES (1, 'P1', '1');
INSERT INTO t_bd_scmbizfin_paramentry (fentryid, fid, fseq, forgid, festimatebookmode) VALUES (11, 1, 1, 100, 'A');

-- Custom items (10, 11): the entity and filter set on the item. 10: outbound records without a voucher (3201; 3202
-- has one); 11: std-cost diff bills without a voucher (2001; 2002 has one, 2003 is a no-voucher (DAP-N) bill).
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips, fcheckentity, ffilter_tag) VALUES
 (9011, 'DC-11', 'record voucher', 'kd.fi.cal.business.datacheck.item.CostRecVouCustomDataCheck', 'records without voucher', 'cal_costrecord_subentity',
  '{"filterRow":[{"fieldName":"calbilltype","compareType":"=","value":[{"value":"OUT"}],"logic":"0"},{"fieldName":"isfivoucher","compareType":"=","value":[{"value":"0"}]}]}'),
 (9012, 'DC-12', 'diff voucher', 'kd.fi.cal.business.datacheck.item.CostDiffVouCustomDataCheck', 'diff bills without voucher', 'cal_stdcostdiffbill',
  '{"filterRow":[{"fieldName":"isvoucher","compareType":"=","value":[{"value":"0"}]}]}');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8211, 8002, 11, '1', 9011, 'B'), (8212, 8002, 12, '1', 9012, 'B');
UPDATE t_cal_calcostrecord SET fisfivoucher = '1' WHERE fid = 3202;
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fisvoucher, fcostaccount, forgid, fbookdate) VALUES
 (2001, 'SD-1', '0', 1001, 100, '2024-01-20'), (2002, 'SD-2', '1', 1001, 100, '2024-01-20'),
 (2003, 'SD-3', '0', 1001, 100, '2024-01-20'), (2101, 'SD-11', '1', 1002, 200, '2024-01-20');
INSERT INTO t_cal_stdcostdiff_dapn (fid, fsourcebillid, forgid) VALUES (1, 2003, 100);

-- Missing cost records (16): the purchase-in sync rule; owner 100 belongs to org 100. Bill 4003 (audited) has no
-- cost record, 4002's record is audited while the bill is not; 4001's records match.
INSERT INTO t_bd_accountingsys (fid) VALUES (1);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (11, 1, 1, 100, 100);
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable) VALUES (1, 'R1', 'im_purinbill', 'cal_incalbill', '1');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES
 (11, 1, 1, 'owner', 'owner'), (12, 1, 2, 'org', 'org'), (13, 1, 3, 'bookdate', 'bookdate'), (14, 1, 4, 'billno', 'billno');
INSERT INTO t_bas_billtype (fid, fnumber, fbillformidid) VALUES (81, 'PI-STD', 'im_purinbill');
UPDATE t_cal_calcostrecord SET fbilltypeid = 81 WHERE fbizentityobjectid = 'im_purinbill';
UPDATE t_im_purinbill SET fbookdate = '2024-01-05' WHERE fid IN (4001, 4002);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbookdate) VALUES (4003, 'PI-3', 'C', 100, '2024-01-25');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fownerid) VALUES (40011, 4001, 1, 100), (40021, 4002, 1, 100), (40031, 4003, 1, 100);
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9016, 'DC-16', 'missing record', 'kd.fi.cal.business.datacheck.item.MissingCostRecordDataCheck', 'bills without cost record');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES (8216, 8002, 16, '1', 9016, 'B');

-- Write-offs not split by costing (18 purchase, 20 sales): verify records of org 100 whose main bill has cost records.
-- 4601 / 4701 are referenced by no cost record entry (found); 4602 / 4702 are (entries 30021 / 32021).
INSERT INTO t_ap_finapbill (fid, fbillno, forgid, fbookdate) VALUES (4501, 'AP-1', 100, '2024-01-10');
INSERT INTO t_ap_verifyrecord (fid, fbillno, fbilltype, fbillid, fverifyrelation, forgid, fverifyseq) VALUES
 (4601, 'PI-1', 'im_purinbill', 4001, 'appurin', 100, 1), (4602, 'PI-1', 'im_purinbill', 4001, 'appurin', 100, 2);
INSERT INTO t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_iswrittenoff) VALUES
 (46011, 4601, 1, 'ap_finapbill', 4501, 'AP-1', '0'), (46021, 4602, 1, 'ap_finapbill', 4501, 'AP-1', '0');
INSERT INTO t_ar_revcfmbill (fid, fbillno, forgid, fbookdate) VALUES (4801, 'RC-1', 100, '2024-01-10');
INSERT INTO t_ar_verifyrecord (fid, fbillno, fbilltype, fbillid, fverifyrelation, forgid, fverifyseq) VALUES
 (4701, 'SO-1', 'im_saloutbill', 4201, 'arsalout', 100, 1), (4702, 'SO-1', 'im_saloutbill', 4201, 'arsalout', 100, 2);
INSERT INTO t_ar_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_iswrittenoff) VALUES
 (47011, 4701, 1, 'ar_revcfmbill', 4801, 'RC-1', '0'), (47021, 4702, 1, 'ar_revcfmbill', 4801, 'RC-1', '0');
UPDATE t_cal_calcostrecordentry SET fwriteoffid = 4602 WHERE fentryid = 30021;
UPDATE t_cal_calcostrecordentry SET fwriteoffid = 4702 WHERE fentryid = 32021;
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9018, 'DC-18', 'pur no write-off', 'kd.fi.cal.business.datacheck.item.PurNoWriteOffDataCheckPlugin', 'purchase write-off not split'),
 (9020, 'DC-20', 'sal no write-off', 'kd.fi.cal.business.datacheck.item.SalNoWriteOffDataCheckPlugin', 'sales write-off not split');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8218, 8002, 18, '1', 9018, 'B'), (8220, 8002, 20, '1', 9020, 'B');

-- Purchase-in material cost vs the sync rule (17): rule 1 maps materialcost from the bill entry amount. Entry 30031
-- (bill entry 40021, amount 90) has 100 (found); entry 30021 (bill entry 40011, amount 100) matches.
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (15, 1, 5, 'materialcost', 'amount');
UPDATE t_im_purinbillentry SET famount = 100 WHERE fentryid = 40011;
UPDATE t_im_purinbillentry SET famount = 90 WHERE fentryid = 40021;
UPDATE t_cal_calcostrecordentry SET fbizbillentryid = 40011 WHERE fentryid = 30021;
UPDATE t_cal_calcostrecordentry SET fbizbillentryid = 40021 WHERE fentryid = 30031;
-- Split parents vs their children (19): parent 3050 (100) has children 3051 + 3052 = 90 (found); 3060 = 3061.
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fcalbilltype,
  finvschemeid, fisinitbill, fissplit, fissplitcreate, fbizentityobjectid, fbizbillid, fbillnumber, fbilltypeid, fwriteoffstatus, fwriteoffperiodid) VALUES
 (3050, 'SP-1', 'C', 1001, 100, 24001, '2024-01-17', 'IN', 61, '0', '1', '0', 'im_purinbill', 4001, 'PI-1', 81, '', 0),
 (3051, 'SP-1-1', 'C', 1001, 100, 24001, '2024-01-17', 'IN', 61, '0', '0', '1', 'im_purinbill', 4001, 'PI-1', 81, 'A', 24001),
 (3052, 'SP-1-2', 'C', 1001, 100, 24001, '2024-01-17', 'IN', 61, '0', '0', '1', 'im_purinbill', 4001, 'PI-1', 81, 'A', 24001),
 (3060, 'SP-2', 'C', 1001, 100, 24001, '2024-01-18', 'IN', 61, '0', '1', '0', 'im_purinbill', 4001, 'PI-1', 81, '', 0),
 (3061, 'SP-2-1', 'C', 1001, 100, 24001, '2024-01-18', 'IN', 61, '0', '0', '1', 'im_purinbill', 4001, 'PI-1', 81, 'A', 24001);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, finvtypeid, fmaterialid, fbaseqty, fmaterialcost, ffee, factualcost, funitactualcost, fispresent, fancestorbillid, fancestorentryid) VALUES
 (30501, 3050, 1, 71, 501, 10, 100, 0, 100, 10, '0', 0, 0),
 (30511, 3051, 1, 71, 501, 6, 60, 0, 60, 10, '0', 3050, 30501),
 (30521, 3052, 1, 71, 501, 3, 30, 0, 30, 10, '0', 3050, 30501),
 (30601, 3060, 1, 71, 501, 10, 100, 0, 100, 10, '0', 0, 0),
 (30611, 3061, 1, 71, 501, 10, 100, 0, 100, 10, '0', 3060, 30601);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) VALUES (305011, 30501, 1, 100), (306011, 30601, 1, 100);
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9017, 'DC-17', 'purin material cost', 'kd.fi.cal.business.datacheck.item.PurInUnwriteOffCheckPlugin', 'material cost differs from the bill'),
 (9019, 'DC-19', 'split cost', 'kd.fi.cal.business.datacheck.item.RecordCostCheckPlugin', 'children do not add up');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8217, 8002, 17, '1', 9017, 'B'), (8219, 8002, 19, '1', 9019, 'B');

-- Account-level group records (21): only the old group model is checked; the default (biz) model gives success.
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9021, 'DC-21', 'account group records', 'kd.fi.cal.business.datacheck.item.AcctBillGroupRecordCheck', 'group records missing');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES (8221, 8002, 21, '1', 9021, 'B');

-- Balances (13-15), new model: the main and dimension fields of cal_bal; range 51 has an entry (grouped by range).
-- Account 1001 material 501 ends January at -5 (quantity check); account 1002 ends at 10.
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES
 (990001, 'cal_bal', 'MAIN', 'costaccount'), (990002, 'cal_bal', 'DIM', 'material'), (990003, 'cal_bal', 'DIM', 'assist'),
 (990004, 'cal_bal', 'DIM', 'costelement'), (990005, 'cal_bal', 'DIM', 'costsubelement');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid) VALUES (51, 'RG1', 1001), (52, 'RG2', 1002);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (511, 51, 1), (521, 52, 1);
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fcalrangeid, fmaterialid, fperiod, fendperiod, fbaseqty_bal, factualcost_bal) VALUES
 (1, 1001, 100, 51, 501, 202401, 999912, -5, -50), (2, 1002, 200, 52, 501, 202401, 999912, 10, 100);
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9013, 'DC-13', 'negative end quantity', 'kd.fi.cal.business.datacheck.item.CalOutBalanceEndQtyCheck', 'quantity below zero');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES (8213, 8002, 13, '1', 9013, 'B');
-- Balance unit cost (14 zero, 15 negative): material 502 holds 10 at cost 0, material 503 holds 10 at cost -20.
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (502, 'M2', 'Material Two'), (503, 'M3', 'Material Three');
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fcalrangeid, fmaterialid, fperiod, fendperiod, fbaseqty_bal, factualcost_bal) VALUES
 (3, 1001, 100, 51, 502, 202401, 999912, 10, 0), (4, 1001, 100, 51, 503, 202401, 999912, 10, -20);
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9014, 'DC-14', 'zero unit cost', 'kd.fi.cal.business.datacheck.item.CalOutBalanceEndZeroCostCheck', 'unit cost zero'),
 (9015, 'DC-15', 'negative unit cost', 'kd.fi.cal.business.datacheck.item.CalOutBalanceEndNegCostCheck', 'unit cost below zero');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8214, 8002, 14, '1', 9014, 'B'), (8215, 8002, 15, '1', 9015, 'B');

-- Inbound records with a wrong unit cost (9): 3004 (0 with cost 0) and 3005 (below 0), in no group.
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9022, 'DC-22', 'in record unit cost', 'kd.fi.cal.business.datacheck.item.CalOutRecordZeroCostCheck', 'unit cost not above zero');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES (8222, 8002, 22, '1', 9022, 'B');
-- Group cost items (23 group bills, 24 subcontract material, 25 diff allocation).
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9023, 'DC-23', 'group bill cost', 'kd.fi.cal.business.datacheck.item.GroupBillCostDataCheck', 'group source and target differ'),
 (9024, 'DC-24', 'subcontract material', 'kd.fi.cal.business.datacheck.item.SubcontractMaterialCostDataCheck', 'issue and receipt differ'),
 (9033, 'DC-33', 'diff allocation', 'kd.fi.cal.business.datacheck.item.DiffActCostIsConsistentCheck', 'difference share off');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8223, 8002, 23, '1', 9023, 'B'), (8224, 8002, 24, '1', 9024, 'B'), (8233, 8002, 33, '1', 9033, 'B');
-- Business log of the bills (drill-down D2 from cost records to the log of their source bill)
INSERT INTO t_cal_businesslog (fid, fbizbillid, fbookdate) VALUES (1, 4001, '2024-01-05'), (2, 4002, '2024-01-07');
-- A bill group record (old model) of cost entry 30021 (cal entry 920021) without its account-level record: the repair (D3 of 21) builds it
UPDATE t_cal_calcostrecordentry SET fcalentryid = 920021 WHERE fentryid = 30021;
INSERT INTO t_cal_groupbillrecord (fid, fupdatetime) VALUES (7101, '2024-01-20');
INSERT INTO t_cal_grouprecordentry (fentryid, fid, fseq, fbillid, fbillentryid, fbookdate) VALUES (71011, 7101, 1, 920002, 920021, '2024-01-06');
-- Difference allocation (33): org 100 allocates by calorg; material 504 took in 10 with difference 100 and sent out 5,
-- but its outbound share is 30 instead of 50 (found). Account policy 1 keeps amounts to 2 decimals.
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL, fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
MERGE INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue) KEY (fappid, fviewtype, forgid, fbookid, fkey)
 VALUES ('/KIUHEXROK3D', '10', 100, 0, 'diffalloccols', 'S', ',calorg,');
MERGE INTO t_bd_currency (fid, fnumber, famtprecision) KEY (fid) VALUES (1, 'CNY', 2);
INSERT INTO t_cal_calpolicy (fid, fnumber, fcurrencyid) VALUES (1, 'P1', 1);
UPDATE t_cal_costaccount SET fcalpolicyid = 1 WHERE fid = 1001;
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (504, 'M4', 'Material Four');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fcalbilltype,
  finvschemeid, fisinitbill, fissplitcreate, fbizentityobjectid, fbizbillid, fbillnumber, fbilltypeid, fisfivoucher) VALUES
 (3070, 'DA-IN', 'C', 1001, 100, 24001, '2024-01-19', 'IN', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 81, '1'),
 (3071, 'DA-OUT', 'C', 1001, 100, 24001, '2024-01-20', 'OUT', 61, '0', '0', 'im_purinbill', 4001, 'PI-1', 81, '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, finvtypeid, fmaterialid, fbaseqty, fmaterialcost, ffee, factualcost, funitactualcost, fispresent, faccounttype, fqueuetype, fsignnum) VALUES
 (30701, 3070, 1, 71, 504, 10, 100, 0, 100, 10, '0', 'D', '0', 1),
 (30711, 3071, 1, 71, 504, 5, 50, 0, 50, 10, '0', 'D', '1', 1);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) VALUES (307011, 30701, 1, 100), (307111, 30711, 1, 50);
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus, fisvoucher, fisupdatecost, fcreatetype, fcostaccount, forgid, fbookdate) VALUES
 (2010, 'SD-IN', 'C', '1', '1', 'A', 1001, 100, '2024-01-19'), (2011, 'SD-OUT', 'C', '1', '1', 'A', 1001, 100, '2024-01-20');
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fqueuetype, fadjustamt, fsignnum, finvbillentryid) VALUES
 (20101, 2010, 1, 504, '0', 100, 1, 30701), (20111, 2011, 1, 504, '1', 30, 1, 30711);
