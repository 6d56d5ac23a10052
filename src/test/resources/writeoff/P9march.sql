-- Input for P9 (purchase write-off): a second write-off of one receipt and a same-period write-back.
-- Cost account 10 (current period 2026-03), three audited purchase receipts of February with
-- cost records (B, not yet written off); write-off records of March:
--  8001: 5 of 12 units of PI-2001 (unit cost 8.25), AP-9101 43.75
--  8002: 12 of 20 units of PI-2002 (unit cost 7.50), two AP entries of two suppliers:
--        AP-9102 5 units 40.00 (supplier 801), AP-9103 7 units 56.90 less swappl 0.20 (supplier 802)
--  8003: all 3 units of PI-2003 (cost 10.00), AP-9104 12.34, AP booked in February (before the current period)
--  8004: 4 more units of PI-2001, AP-9105 34.10 (a second write-off, run after 8001)
--  8005: 2 of 6 units of PI-2004, a receipt of the current period (March) under monthly average (B), AP-9106 25.00:
--        same-period write-back of the AP price onto the receipt, then the split
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org 1');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'pcs', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (601, 'M601', 'Material 601'), (602, 'M602', 'Material 602'), (603, 'M603', 'Material 603'), (604, 'M604', 'Material 604');
INSERT INTO t_bd_biztype (fid, fnumber, fname) VALUES (1, '110', 'Purchase');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT1', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (21, '202601', '2026-01', 1, 2026, 1, '2026-01-01', '2026-01-31', '0'),
 (22, '202602', '2026-02', 1, 2026, 2, '2026-02-01', '2026-02-28', '0'),
 (23, '202603', '2026-03', 1, 2026, 3, '2026-03-01', '2026-03-31', '0'),
 (24, '202604', '2026-04', 1, 2026, 4, '2026-04-01', '2026-04-30', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid, fsupporttaxamt, fcalbycostelement) VALUES (1, 'CP1', 'Policy 1', 1, 1, '0', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fenablestandardcost, fmasterid) VALUES
 (10, 'CA01', 'Account 1', '1', 'C', 100, 1, 'A', '0', 10);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (21, 20, 1, 10, 21, 23, '1');
INSERT INTO t_im_purinbill (fid, fbillno) VALUES (1101, 'PI-2001'), (1102, 'PI-2002'), (1103, 'PI-2003'), (1104, 'PI-2004');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fqty, fbaseqty, fprice, fcuramount, fintercostamt) VALUES
 (2101, 1101, 1, 601, 12, 12, 8.25, 99, 0), (2102, 1102, 1, 602, 20, 20, 7.5, 150, 0), (2103, 1103, 1, 603, 3, 3, 3.3333333333, 10, 0),
 (2104, 1104, 1, 604, 6, 6, 11, 66, 0);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fisinitbill, fissubbillinvoiceverify, fdischargetype) VALUES
 (3101, 'CR-2001', 'PI-2001', 1101, 'C', 'IN', 10, 100, 1, 22, 22, 'B', '2026-02-03', 1, '0', '0', '0', '0', '0', 'C'),
 (3102, 'CR-2002', 'PI-2002', 1102, 'C', 'IN', 10, 100, 1, 22, 22, 'B', '2026-02-14', 1, '0', '0', '0', '0', '0', 'C'),
 (3103, 'CR-2003', 'PI-2003', 1103, 'C', 'IN', 10, 100, 1, 22, 22, 'B', '2026-02-20', 1, '0', '0', '0', '0', '0', 'C'),
 (3104, 'CR-2004', 'PI-2004', 1104, 'C', 'IN', 10, 100, 1, 23, 23, 'B', '2026-03-02', 1, '0', '0', '0', '0', '0', 'C');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, funitstandardcost, fstandardcost, flocaltax, faccounttype, fancestorbillid, fancestorentryid) VALUES
 (3201, 3101, 1, 2101, 601, 1, 12, 8.25, 99, 8.25, 99, 0, 0, 12.87, 'A', 0, 0),
 (3202, 3102, 1, 2102, 602, 1, 20, 7.5, 150, 7.5, 150, 0, 0, 19.5, 'A', 0, 0),
 (3203, 3103, 1, 2103, 603, 1, 3, 3.3333333333, 10, 3.3333333333, 10, 0, 0, 1.3, 'A', 0, 0),
 (3204, 3104, 1, 2104, 604, 1, 6, 11, 66, 11, 66, 0, 0, 8.58, 'B', 0, 0);
-- PI-2004's material-cost detail row (default material sub-element 63)
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, funitactualcost, factualcost, funitstandardcost, fstandardcost, fcurrencyid) VALUES
 (3304, 3204, 1, 61, 63, 604, 1, 6, 11, 66, 0, 0, 1);
INSERT INTO t_bd_supplier (fid, fnumber, fname) VALUES (801, 'S801', 'Supplier 801'), (802, 'S802', 'Supplier 802');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'U1', 'User 1');
INSERT INTO t_ap_finapbill (fid, fbillno, fbookdate, fistaxdeduction, fcurrencyid, fbasecurrencyid, fexchangerate, fcreatorid, fauditorid) VALUES
 (9101, 'AP-9101', '2026-03-09', '1', 1, 1, 1, 1, 1), (9102, 'AP-9102', '2026-03-05', '1', 1, 1, 1, 1, 1),
 (9103, 'AP-9103', '2026-03-18', '1', 1, 1, 1, 1, 1), (9104, 'AP-9104', '2026-02-25', '1', 1, 1, 1, 1, 1),
 (9105, 'AP-9105', '2026-03-22', '1', 1, 1, 1, 1, 1), (9106, 'AP-9106', '2026-03-11', '1', 1, 1, 1, 1, 1);
INSERT INTO t_ap_finapbillentry (fentryid, fid, fseq) VALUES (9201, 9101, 1), (9202, 9102, 1), (9203, 9103, 1), (9204, 9104, 1), (9205, 9105, 1), (9206, 9106, 1);
INSERT INTO t_ap_verifyrecord (fid, fbillno, fverifyseq, fverifytype, fbilltype, fbillid, fbillentryid, fbasecurrencyid, fverifyqty, fverifybaseqty,
  fbilldate, fverifyrelation, fverifyamount, fcurrencyid) VALUES
 (8001, 'WF-8001', 1, 'manual', 'im_purinbill', 1101, 2101, 1, 5, 5, '2026-03-09', 'appurin', 43.75, 1),
 (8002, 'WF-8002', 2, 'manual', 'im_purinbill', 1102, 2102, 1, 12, 12, '2026-03-18', 'appurin', 96.70, 1),
 (8003, 'WF-8003', 3, 'manual', 'im_purinbill', 1103, 2103, 1, 3, 3, '2026-02-25', 'appurin', 12.34, 1),
 (8004, 'WF-8004', 4, 'manual', 'im_purinbill', 1101, 2101, 1, 4, 4, '2026-03-22', 'appurin', 34.10, 1),
 (8005, 'WF-8005', 5, 'manual', 'im_purinbill', 1104, 2104, 1, 2, 2, '2026-03-11', 'appurin', 25.00, 1);
INSERT INTO t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billentryid, fe_billno, fe_billdate, fmaterialid, fe_verifyqty, fe_verifybaseqty,
  fe_verifyamount, fe_localverifyamt, fe_localverifytaxamt, fe_verifytaxamount, fe_currencyid, fe_basecurrencyid, fe_swappl, fe_asstacttype, fe_asstactid) VALUES
 (8101, 8001, 1, 'ap_finapbill', 9101, 9201, 'AP-9101', '2026-03-09', 601, 5, 5, 43.75, 43.75, 49.44, 49.44, 1, 1, 0, 'bd_supplier', 801),
 (8102, 8002, 1, 'ap_finapbill', 9102, 9202, 'AP-9102', '2026-03-05', 602, 5, 5, 40.00, 40.00, 45.20, 45.20, 1, 1, 0, 'bd_supplier', 801),
 (8103, 8002, 2, 'ap_finapbill', 9103, 9203, 'AP-9103', '2026-03-18', 602, 7, 7, 56.90, 56.90, 64.30, 64.30, 1, 1, 0.20, 'bd_supplier', 802),
 (8104, 8003, 1, 'ap_finapbill', 9104, 9204, 'AP-9104', '2026-02-25', 603, 3, 3, 12.34, 12.34, 13.94, 13.94, 1, 1, 0, 'bd_supplier', 801),
 (8105, 8004, 1, 'ap_finapbill', 9105, 9205, 'AP-9105', '2026-03-22', 601, 4, 4, 34.10, 34.10, 38.53, 38.53, 1, 1, 0, 'bd_supplier', 801),
 (8106, 8005, 1, 'ap_finapbill', 9106, 9206, 'AP-9106', '2026-03-11', 604, 2, 2, 25.00, 25.00, 28.25, 28.25, 1, 1, 0, 'bd_supplier', 802);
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
-- balance dimensions: cost account, material, storage org, warehouse
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'MAIN', 'costaccount'), (2, 'cal_bal', 'DIM', 'material'),
 (3, 'cal_bal', 'DIM', 'storageorgunit'), (4, 'cal_bal', 'DIM', 'warehouse');
-- the records' calculation range 40 (moving average); on hand (recent cost): all received units
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (41, 'DB1', 'storageorgunit');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fheadcalorgid) VALUES (40, 'R1', 10, 'C', '1', 'A', 41, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (42, 40, 1);
UPDATE t_cal_calcostrecordentry SET fcalrangeid = 40;
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fstorageorgunitid, fcostsubelementid, frecentqty) VALUES
 (45, 100, 10, 601, 40, 0, 63, 12), (46, 100, 10, 602, 40, 0, 63, 20), (47, 100, 10, 603, 40, 0, 63, 3), (48, 100, 10, 604, 40, 0, 63, 6);
