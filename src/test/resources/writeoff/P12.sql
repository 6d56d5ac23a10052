INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org 1');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'pcs', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M501', 'Material 501'), (502, 'M502', 'Material 502');
INSERT INTO t_bd_biztype (fid, fnumber, fname) VALUES (1, '110', 'Purchase');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT1', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (11, '202601', '2026-01', 1, 2026, 1, '2026-01-01', '2026-01-31', '0'),
 (12, '202602', '2026-02', 1, 2026, 2, '2026-02-01', '2026-02-28', '0'),
 (13, '202603', '2026-03', 1, 2026, 3, '2026-03-01', '2026-03-31', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid, fsupporttaxamt, fcalbycostelement) VALUES (1, 'CP1', 'Policy 1', 1, 1, '0', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fenablestandardcost, fmasterid) VALUES
 (10, 'CA01', 'Account 1', '1', 'C', 100, 1, 'A', '0', 10);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (21, 20, 1, 10, 11, 12, '1');
-- P12 material write-off: outsourced purchase-in OPI-1401 (2 units of M502, process cost 20.00, January) used
-- material issued on OMR-1301 (6 units of M501 at 10.00) and OMR-1302 (4 units of M501 at 10.50); material
-- write-off records 9501 and 9502 link each issue to the receipt. The receipt's period is closed (January),
-- so the issued cost comes to it as group-cost adjustment bills.
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_ospurinbill', 'im_ospurinbill', 'Outsourced purchase in'),
 ('im_osmaterialreqoutbill', 'im_osmaterialreqoutbill', 'Outsourced material issue'), ('im_oswfrecord', 'im_oswfrecord', 'Material write-off'),
 ('cal_incalbill', 'cal_incalbill', 'In cal bill'), ('cal_outcalbill', 'cal_outcalbill', 'Out cal bill');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_cal_setting_ominbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_ospurinbill');
INSERT INTO t_im_writeofftype (fid, fnumber, fname) VALUES (1, 'WT1', 'Outsourced material');
-- the group setting: issues (source) to receipts (target), grouped by the receipt entry (mainbillentryid)
INSERT INTO t_cal_writeoffgroupsetting (fid, fnumber, fenable, fcostcolumn, fcostfields) VALUES (60, 'WG1', '1', 'materialcost', '');
INSERT INTO t_cal_writeoffgroupsetentry (fentryid, fid, fseq, fwftype, fwfrecordid, fsbilltypeids, fdbilltypeids) VALUES
 (61, 60, 1, 1, 'im_oswfrecord', 'im_osmaterialreqoutbill', 'im_ospurinbill');
INSERT INTO t_cal_writeoffgroupsetmfield (fentryid, fid, fseq, fbilltypeid, fmainfield) VALUES
 (62, 60, 1, 'im_ospurinbill', 'billentry.id'), (63, 60, 2, 'im_osmaterialreqoutbill', 'billentry.id');
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable) VALUES (64, 'RULE-OPI', 'im_ospurinbill', 'cal_incalbill', '1'),
 (65, 'RULE-OMR', 'im_osmaterialreqoutbill', 'cal_outcalbill', '1');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (66, 64, 1, 'mainbillentryid', 'billentry.id'),
 (67, 65, 1, 'mainbillentryid', 'billentry.id');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fbookdate, fbizdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fbizentityobjectid, fcalbillid, fstorageorgunitid) VALUES
 (3701, 'CR-1301', 'OMR-1301', 1301, 'C', 'OUT', 10, 100, 1, 11, 11, '2026-01-05', '2026-01-05', 1, '0', '0', '0', 'im_osmaterialreqoutbill', 2601, 100),
 (3702, 'CR-1302', 'OMR-1302', 1302, 'C', 'OUT', 10, 100, 1, 11, 11, '2026-01-06', '2026-01-06', 1, '0', '0', '0', 'im_osmaterialreqoutbill', 2602, 100),
 (3801, 'CR-1401', 'OPI-1401', 1401, 'C', 'IN', 10, 100, 1, 11, 11, '2026-01-25', '2026-01-25', 1, '0', '0', '0', 'im_ospurinbill', 2603, 100);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fcalentryid, fmainbillentryid, fmaterialid, fbaseunitid, fbaseqty,
  funitmaterialcost, fmaterialcost, funitprocesscost, fprocesscost, funitactualcost, factualcost, faccounttype, fownerid) VALUES
 (3711, 3701, 1, 2301, 2701, 2301, 501, 1, 6, 10, 60, 0, 0, 10, 60, 'A', 100),
 (3712, 3702, 1, 2302, 2702, 2302, 501, 1, 4, 10.5, 42, 0, 0, 10.5, 42, 'A', 100),
 (3811, 3801, 1, 2401, 2801, 2401, 502, 1, 2, 0, 0, 10, 20, 10, 20, 'A', 100);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, funitactualcost, factualcost, funitstandardcost, fstandardcost, fcurrencyid) VALUES
 (3721, 3711, 1, 61, 63, 501, 1, 6, 10, 60, 0, 0, 1), (3722, 3712, 1, 61, 63, 501, 1, 4, 10.5, 42, 0, 0, 1),
 (3821, 3811, 1, 62, 64, 502, 1, 2, 10, 20, 0, 0, 1);
INSERT INTO t_im_oswfrecord (fid, fbillno, forgid, fwriteofftypeid) VALUES (9501, 'OW-9501', 100, 1), (9502, 'OW-9502', 100, 1);
INSERT INTO t_im_oswfrecordentry (fentryid, fid, fseq, fbillid, fbillentryid, fbilltypeid, fbillno, fqty) VALUES
 (9511, 9501, 1, 1301, 2301, 'im_osmaterialreqoutbill', 'OMR-1301', 6), (9512, 9501, 2, 1401, 2401, 'im_ospurinbill', 'OPI-1401', 2),
 (9521, 9502, 1, 1302, 2302, 'im_osmaterialreqoutbill', 'OMR-1302', 4), (9522, 9502, 2, 1401, 2401, 'im_ospurinbill', 'OPI-1401', 2);
INSERT INTO t_im_ospurinbill (fid, fbillno, fbillstatus, forgid, fmodifytime, flastupdatetime) VALUES (1401, 'OPI-1401', 'C', 100, '2026-01-25 09:00:00', '2026-01-25 09:00:00');
-- the receipt's cost record was synced after the bill's last change
UPDATE t_cal_calcostrecord SET fmodifytime = '2026-01-25 10:00:00', flastupdatetime = '2026-01-25 10:00:00';
INSERT INTO t_im_ospurinbillentry (fentryid, fid, fseq, fmaterialid, fownerid) VALUES (2401, 1401, 1, 502, 100);
-- app parameters of org 100 (the stand-in's parameter table)
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL,
  fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 100, 0, 'pur_have_swappl', 'B', 'false');
-- cost elements: material (001) and outsourcing process (005) sub-elements
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (61, 'E01', 'Material'), (62, 'E05', 'Process');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (63, 'S01', 'Material', '1', '001', '1'), (64, 'S05', 'Process', '1', '005', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (65, 61, 63), (66, 62, 64);
INSERT INTO t_im_osmaterialreqoutbill (fid, fbillno, fbillstatus, forgid) VALUES (1301, 'OMR-1301', 'C', 100), (1302, 'OMR-1302', 'C', 100);
INSERT INTO t_im_osmaterialreqoutbillentry (fentryid, fid, fseq, fmaterialid) VALUES (2301, 1301, 1, 501), (2302, 1302, 1, 501);
-- book type of account 10 (not shared across accounts)
INSERT INTO t_cal_booktype (fid, fnumber, fname, fisingroup) VALUES (70, 'BT1', 'Legal', '0');
UPDATE t_cal_costaccount SET fbooktypeid = 70 WHERE fid = 10;
