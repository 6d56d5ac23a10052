-- H3: outsourced-in bills 4101 and 4102 (im_mdc_ominbill, January) were audited; their material write-off records are
-- 9201, 9202 (im_oswfrecord, bill 4101) and 9211 (im_mdc_omwrfrecord, bill 4102). They link the material issues
-- OMO-1 (6 units of M501, 60.00) and OMO-2 (4 units, 42.00) to OMI-1 (2 units of M502), and OMO-3 (5 units, 50.00)
-- to OMI-2 (1 unit of M502); issue and receipt share the outsourcing order entry (3001, 3002). Cost records
-- 6101 (4101) and 6102 (4102) are not grouped. January is closed, so the issued cost comes as group-cost adjustments.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'pcs', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M501', 'Material 501'), (502, 'M502', 'Material 502');
INSERT INTO t_bd_biztype (fid, fnumber, fname) VALUES (1, '110', 'Purchase');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT1', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (11, '202601', '2026-01', 1, 2026, 1, '2026-01-01', '2026-01-31', '0'),
 (12, '202602', '2026-02', 1, 2026, 2, '2026-02-01', '2026-02-28', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid, fsupporttaxamt, fcalbycostelement) VALUES (1, 'CP1', 'Policy 1', 1, 1, '0', '0');
INSERT INTO t_cal_booktype (fid, fnumber, fname, fisingroup) VALUES (70, 'BT1', 'Legal', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fenablestandardcost, fmasterid, fbooktypeid) VALUES
 (1001, 'CA1', 'Account 1', '1', 'C', 100, 1, 'A', '0', 1001, 70);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (21, 20, 1, 1001, 11, 12, '1');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_cal_setting_ominbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_mdc_ominbill'),
 (2, 683799445774680063, 2, 'im_ospurinbill');
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'new');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_mdc_ominbill', 'im_mdc_ominbill', 'Outsourced in'),
 ('im_ospurinbill', 'im_ospurinbill', 'Outsourced purchase in'), ('im_mdc_omoutbill', 'im_mdc_omoutbill', 'Outsourced material issue'),
 ('im_oswfrecord', 'im_oswfrecord', 'Material write-off'), ('im_mdc_omwrfrecord', 'im_mdc_omwrfrecord', 'Material write-off (mfg)'),
 ('cal_incalbill', 'cal_incalbill', 'In cal bill'), ('cal_outcalbill', 'cal_outcalbill', 'Out cal bill');
INSERT INTO t_im_writeofftype (fid, fnumber, fname) VALUES (1, 'WT1', 'Outsourced material');
-- the group setting: issues (source) to receipts (target) of both write-off record types, grouped by the order entry
INSERT INTO t_cal_writeoffgroupsetting (fid, fnumber, fenable, fcostcolumn, fcostfields) VALUES (60, 'WG1', '1', 'materialcost', '');
INSERT INTO t_cal_writeoffgroupsetentry (fentryid, fid, fseq, fwftype, fwfrecordid, fsbilltypeids, fdbilltypeids) VALUES
 (61, 60, 1, 1, 'im_oswfrecord', 'im_mdc_omoutbill', 'im_mdc_ominbill'), (68, 60, 2, 1, 'im_mdc_omwrfrecord', 'im_mdc_omoutbill', 'im_mdc_ominbill');
INSERT INTO t_cal_writeoffgroupsetmfield (fentryid, fid, fseq, fbilltypeid, fmainfield) VALUES
 (62, 60, 1, 'im_mdc_ominbill', 'billentry.mainbillentryid'), (63, 60, 2, 'im_mdc_omoutbill', 'billentry.mainbillentryid');
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable) VALUES (64, 'RULE-OMI', 'im_mdc_ominbill', 'cal_incalbill', '1'),
 (65, 'RULE-OMO', 'im_mdc_omoutbill', 'cal_outcalbill', '1');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (66, 64, 1, 'mainbillentryid', 'billentry.mainbillentryid'),
 (67, 65, 1, 'mainbillentryid', 'billentry.mainbillentryid');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fbookdate, fbizdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fbizentityobjectid, fcalbillid, fstorageorgunitid,
  fmodifytime, flastupdatetime) VALUES
 (6101, 'CR-1', 'OMI-1', 4101, 'C', 'IN', 1001, 100, 1, 11, 11, '2026-01-25', '2026-01-25', 1, '0', '0', '0', 'im_mdc_ominbill', 7101, 100, '2026-01-25 10:00:00', '2026-01-25 10:00:00'),
 (6102, 'CR-2', 'OMI-2', 4102, 'C', 'IN', 1001, 100, 1, 11, 11, '2026-01-26', '2026-01-26', 1, '0', '0', '0', 'im_mdc_ominbill', 7102, 100, '2026-01-26 10:00:00', '2026-01-26 10:00:00'),
 (6201, 'CR-3', 'OMO-1', 4201, 'C', 'OUT', 1001, 100, 1, 11, 11, '2026-01-05', '2026-01-05', 1, '0', '0', '0', 'im_mdc_omoutbill', 7201, 100, '2026-01-05 10:00:00', '2026-01-05 10:00:00'),
 (6202, 'CR-4', 'OMO-2', 4202, 'C', 'OUT', 1001, 100, 1, 11, 11, '2026-01-06', '2026-01-06', 1, '0', '0', '0', 'im_mdc_omoutbill', 7202, 100, '2026-01-06 10:00:00', '2026-01-06 10:00:00'),
 (6203, 'CR-5', 'OMO-3', 4203, 'C', 'OUT', 1001, 100, 1, 11, 11, '2026-01-07', '2026-01-07', 1, '0', '0', '0', 'im_mdc_omoutbill', 7203, 100, '2026-01-07 10:00:00', '2026-01-07 10:00:00');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fcalentryid, fmainbillentryid, fmaterialid, fbaseunitid, fbaseqty,
  funitmaterialcost, fmaterialcost, funitprocesscost, fprocesscost, funitactualcost, factualcost, faccounttype, fownerid) VALUES
 (61011, 6101, 1, 4111, 8111, 3001, 502, 1, 2, 0, 0, 10, 20, 10, 20, 'A', 100),
 (61021, 6102, 1, 4121, 8121, 3002, 502, 1, 1, 0, 0, 8, 8, 8, 8, 'A', 100),
 (62011, 6201, 1, 4211, 8211, 3001, 501, 1, 6, 10, 60, 0, 0, 10, 60, 'A', 100),
 (62021, 6202, 1, 4221, 8221, 3001, 501, 1, 4, 10.5, 42, 0, 0, 10.5, 42, 'A', 100),
 (62031, 6203, 1, 4231, 8231, 3002, 501, 1, 5, 10, 50, 0, 0, 10, 50, 'A', 100);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, funitactualcost, factualcost, funitstandardcost, fstandardcost, fcurrencyid) VALUES
 (61012, 61011, 1, 62, 64, 502, 1, 2, 10, 20, 0, 0, 1), (61022, 61021, 1, 62, 64, 502, 1, 1, 8, 8, 0, 0, 1),
 (62012, 62011, 1, 61, 63, 501, 1, 6, 10, 60, 0, 0, 1), (62022, 62021, 1, 61, 63, 501, 1, 4, 10.5, 42, 0, 0, 1),
 (62032, 62031, 1, 61, 63, 501, 1, 5, 10, 50, 0, 0, 1);
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (61, 'E01', 'Material'), (62, 'E05', 'Process');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (63, 'S01', 'Material', '1', '001', '1'), (64, 'S05', 'Process', '1', '005', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (65, 61, 63), (66, 62, 64);
-- the bills (last changed before their cost records were synced)
INSERT INTO t_im_mdc_ominbill (fid, fbillno, fbillstatus, forgid, fmodifytime) VALUES (4101, 'OMI-1', 'C', 100, '2026-01-25 09:00:00'),
 (4102, 'OMI-2', 'C', 100, '2026-01-26 09:00:00');
INSERT INTO t_im_mdc_ominbillentry (fentryid, fid, fseq, fmaterialid, fownerid) VALUES (4111, 4101, 1, 502, 100), (4121, 4102, 1, 502, 100);
INSERT INTO t_im_mdc_omoutbill (fid, fbillno, fbillstatus, forgid) VALUES (4201, 'OMO-1', 'C', 100), (4202, 'OMO-2', 'C', 100), (4203, 'OMO-3', 'C', 100);
-- the write-off records
INSERT INTO t_im_oswfrecord (fid, fbillno, forgid, fwriteofftypeid) VALUES (9201, 'OW-1', 100, 1), (9202, 'OW-2', 100, 1);
INSERT INTO t_im_oswfrecordentry (fentryid, fid, fseq, fbillid, fbillentryid, fbilltypeid, fbillno, fqty) VALUES
 (92011, 9201, 1, 4201, 4211, 'im_mdc_omoutbill', 'OMO-1', 6), (92012, 9201, 2, 4101, 4111, 'im_mdc_ominbill', 'OMI-1', 2),
 (92021, 9202, 1, 4202, 4221, 'im_mdc_omoutbill', 'OMO-2', 4), (92022, 9202, 2, 4101, 4111, 'im_mdc_ominbill', 'OMI-1', 2);
INSERT INTO t_im_mdc_omwrfrecord (fid, fbillno, forgid, fwriteofftypeid) VALUES (9211, 'MW-1', 100, 1);
INSERT INTO t_im_mdc_omwrfrecordentry (fentryid, fid, fseq, fbillid, fbillentryid, fbilltypeid, fbillno, fqty) VALUES
 (92111, 9211, 1, 4203, 4231, 'im_mdc_omoutbill', 'OMO-3', 5), (92112, 9211, 2, 4102, 4121, 'im_mdc_ominbill', 'OMI-2', 1);
-- app parameters of org 100 (the stand-in's parameter table)
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL,
  fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 100, 0, 'pur_have_swappl', 'B', 'false');
