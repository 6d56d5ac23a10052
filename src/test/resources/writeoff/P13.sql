-- P13 prior-period adjustment: purchase adjustment bill ADJ-4001 (+8.00) on a receipt of 10 units of
-- which 6 were already issued by SO-1101; 6/10 of it (4.80) goes to the issue as an outbound
-- prior-period adjustment bill.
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
-- calculation range 40 of account 10: moving average, divided by storage org
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (41, 'DB1', 'storageorgunit');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fheadcalorgid) VALUES (40, 'R1', 10, 'C', '1', 'A', 41, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (42, 40, 1);
-- January: PI-1001 received 10 of M501 at 10.00 (record 3001); SO-1101 issued 6 of them (record 3201),
-- so 4 are left on hand (recent cost)
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbizdate, fauditdate, fbiztypeid, fissplitcreate, fstorageorgunitid) VALUES
 (3001, 'CR-1001', 'PI-1001', 1001, 'C', 'IN', 10, 100, 1, 11, 11, 'B', '2026-01-10', '2026-01-10', '2026-01-10', 1, '0', 100),
 (3201, 'CR-1101', 'SO-1101', 1101, 'C', 'OUT', 10, 100, 1, 11, 11, 'B', '2026-01-20', '2026-01-20', '2026-01-20', 1, '0', 100);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, faccounttype, fcalrangeid) VALUES
 (3101, 3001, 1, 2001, 501, 1, 10, 10, 100, 10, 100, 'A', 40),
 (3301, 3201, 1, 2101, 501, 1, 6, 10, 60, 10, 60, 'A', 40);
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fstorageorgunitid, fcostsubelementid, frecentqty) VALUES
 (45, 100, 10, 501, 40, 100, 63, 4);
-- February: the AP write-off of PI-1001 made purchase adjustment bill ADJ-4001 (+8.00 on the receipt, audited)
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype, fcostaccountid, fcalorgid, fcurrencyid, fbookdate, fbizdate, fauditdate, fperiodid, fbiztype) VALUES
 (4001, 'ADJ-4001', 'C', 'B', 10, 100, 1, '2026-02-10', '2026-02-10', '2026-02-10', 12, 'A');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, faccounttype, fcalrangeid, finvbillid, finvbillentryid, fadjustamt, finvbizdate, fstorageorgunitid, fwfid) VALUES
 (4101, 4001, 1, 501, 'A', 40, 3001, 3101, 8, '2026-01-10', 100, 7001);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt, fcurrencyid) VALUES (4201, 4101, 1, 61, 63, 501, 8, 1);
-- the module's common settings: outsourcing inbound bills are im_ospurinbill; purchase ones im_purinbill
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase inbound'), ('im_ospurinbill', 'im_ospurinbill', 'Outsourcing inbound');
INSERT INTO t_cal_setting (fid) VALUES (683799445774680063);
INSERT INTO t_cal_setting_ominbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_ospurinbill');
INSERT INTO t_cal_setting_purbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_purinbill');
-- app parameters of org 100 (the stand-in's parameter table)
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL,
  fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 100, 0, 'pur_have_swappl', 'B', 'false');
-- cost elements: material (001) and outsourcing process (005) sub-elements
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (61, 'E01', 'Material'), (62, 'E05', 'Process');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (63, 'S01', 'Material', '1', '001', '1'), (64, 'S05', 'Process', '1', '005', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (65, 61, 63), (66, 62, 64);
-- balance dimensions: cost account, material, storage org
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'MAIN', 'costaccount'), (2, 'cal_bal', 'DIM', 'material'),
 (3, 'cal_bal', 'DIM', 'storageorgunit'), (4, 'cal_balancemodel', 'MAIN', 'costaccount'), (5, 'cal_balancemodel', 'DIM', 'material'), (6, 'cal_balancemodel', 'DIM', 'storageorgunit'), (7, 'cal_bal', 'DIM', 'warehouse'), (8, 'cal_balancemodel', 'DIM', 'warehouse');
