-- P9 purchase write-off: cost account 10 (current period 2026-02), two audited purchase inbound
-- bills of January with cost records (B, not yet written off); two AP write-off records of
-- February: 7001 writes off 4 of 10 units of PI-1001 at 12.00 (cost 10.00), 7002 all 20 units of
-- PI-1002 at 11.00 (cost 10.00).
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
INSERT INTO t_im_purinbill (fid, fbillno) VALUES (1001, 'PI-1001'), (1002, 'PI-1002');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fqty, fbaseqty, fprice, fcuramount, fintercostamt) VALUES
 (2001, 1001, 1, 501, 10, 10, 10, 100, 0), (2002, 1002, 1, 502, 20, 20, 10, 200, 0);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fisinitbill, fissubbillinvoiceverify, fdischargetype) VALUES
 (3001, 'CR-1001', 'PI-1001', 1001, 'C', 'IN', 10, 100, 1, 11, 11, 'B', '2026-01-10', 1, '0', '0', '0', '0', '0', 'C'),
 (3002, 'CR-1002', 'PI-1002', 1002, 'C', 'IN', 10, 100, 1, 11, 11, 'B', '2026-01-12', 1, '0', '0', '0', '0', '0', 'C');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, funitstandardcost, fstandardcost, flocaltax, faccounttype, fancestorbillid, fancestorentryid) VALUES
 (3101, 3001, 1, 2001, 501, 1, 10, 10, 100, 10, 100, 0, 0, 13, 'A', 0, 0),
 (3102, 3002, 1, 2002, 502, 1, 20, 10, 200, 10, 200, 0, 0, 26, 'A', 0, 0);
INSERT INTO t_bd_supplier (fid, fnumber, fname) VALUES (800, 'S800', 'Supplier 800');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'U1', 'User 1');
INSERT INTO t_ap_finapbill (fid, fbillno, fbookdate, fistaxdeduction, fcurrencyid, fbasecurrencyid, fexchangerate, fcreatorid, fauditorid) VALUES
 (9001, 'AP-9001', '2026-02-10', '1', 1, 1, 1, 1, 1), (9002, 'AP-9002', '2026-02-12', '1', 1, 1, 1, 1, 1);
INSERT INTO t_ap_finapbillentry (fentryid, fid, fseq) VALUES (9101, 9001, 1), (9102, 9002, 1);
INSERT INTO t_ap_verifyrecord (fid, fbillno, fverifyseq, fverifytype, fbilltype, fbillid, fbillentryid, fbasecurrencyid, fverifyqty, fverifybaseqty,
  fbilldate, fverifyrelation, fverifyamount, fcurrencyid) VALUES
 (7001, 'WF-7001', 1, 'manual', 'im_purinbill', 1001, 2001, 1, 4, 4, '2026-02-10', 'appurin', 48, 1),
 (7002, 'WF-7002', 2, 'manual', 'im_purinbill', 1002, 2002, 1, 20, 20, '2026-02-12', 'appurin', 220, 1);
INSERT INTO t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billentryid, fe_billno, fe_billdate, fmaterialid, fe_verifyqty, fe_verifybaseqty,
  fe_verifyamount, fe_localverifyamt, fe_localverifytaxamt, fe_verifytaxamount, fe_currencyid, fe_basecurrencyid, fe_swappl, fe_asstacttype, fe_asstactid) VALUES
 (7101, 7001, 1, 'ap_finapbill', 9001, 9101, 'AP-9001', '2026-02-10', 501, 4, 4, 48, 48, 54.24, 54.24, 1, 1, 0, 'bd_supplier', 800),
 (7102, 7002, 1, 'ap_finapbill', 9002, 9102, 'AP-9002', '2026-02-12', 502, 20, 20, 220, 220, 248.6, 248.6, 1, 1, 0, 'bd_supplier', 800);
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
-- the records' calculation range 40 (moving average); on hand (recent cost): all received units
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (41, 'DB1', 'storageorgunit');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fheadcalorgid) VALUES (40, 'R1', 10, 'C', '1', 'A', 41, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (42, 40, 1);
UPDATE t_cal_calcostrecordentry SET fcalrangeid = 40;
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fstorageorgunitid, fcostsubelementid, frecentqty) VALUES
 (45, 100, 10, 501, 40, 0, 63, 10), (46, 100, 10, 502, 40, 0, 63, 20);
-- balance dimensions: cost account, material, storage org, warehouse
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'MAIN', 'costaccount'), (2, 'cal_bal', 'DIM', 'material'),
 (3, 'cal_bal', 'DIM', 'storageorgunit'), (4, 'cal_balancemodel', 'MAIN', 'costaccount'), (5, 'cal_balancemodel', 'DIM', 'material'), (6, 'cal_balancemodel', 'DIM', 'storageorgunit'), (7, 'cal_bal', 'DIM', 'warehouse'), (8, 'cal_balancemodel', 'DIM', 'warehouse');
