-- P10 sales write-off: cost account 10 (current period 2026-02), two audited sales outbound bills
-- of January with cost records (B, not yet written off); two AR write-off records of February:
-- 7201 writes off 3 of 10 units of SO-1101 (unit cost 10.50), 7202 all 5 units of SO-1102.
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
INSERT INTO t_bd_customer (fid, fnumber, fname) VALUES (900, 'C900', 'Customer 900');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizbillid, fbillstatus, fcalbilltype, fcostaccountid, fcalorgid, flocalcurrencyid,
  fperiodid, fwriteoffperiodid, fwriteoffstatus, fbookdate, fbiztypeid, fissplitcreate, fissplit, fisvoucher, fisinitbill, fissubbillinvoiceverify, fdischargetype, fbizentityobjectid) VALUES
 (3201, 'CR-1101', 'SO-1101', 1101, 'C', 'OUT', 10, 100, 1, 11, 11, 'B', '2026-01-15', 1, '0', '0', '0', '0', '0', 'C', 'im_saloutbill'),
 (3202, 'CR-1102', 'SO-1102', 1102, 'C', 'OUT', 10, 100, 1, 11, 11, 'B', '2026-01-16', 1, '0', '0', '0', '0', '0', 'C', 'im_saloutbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fbaseqty, funitmaterialcost, fmaterialcost,
  funitactualcost, factualcost, funitstandardcost, fstandardcost, flocaltax, faccounttype, fancestorbillid, fancestorentryid) VALUES
 (3301, 3201, 1, 2101, 501, 1, 10, 10.5, 105, 10.5, 105, 0, 0, 15, 'A', 0, 0),
 (3302, 3202, 1, 2102, 502, 1, 5, 10, 50, 10, 50, 0, 0, 6.5, 'A', 0, 0);
INSERT INTO t_ar_verifyrecord (fid, fbillno, fverifyseq, fverifytype, fbilltype, fbillid, fbillentryid, fverifybaseqty, fbilldate, fverifyrelation, fcurrencyid) VALUES
 (7201, 'WF-7201', 1, 'manual', 'im_saloutbill', 1101, 2101, 3, '2026-02-15', 'arsalout', 1),
 (7202, 'WF-7202', 2, 'manual', 'im_saloutbill', 1102, 2102, 5, '2026-02-16', 'arsalout', 1);
INSERT INTO t_ar_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billentryid, fe_billno, fe_billdate, fe_verifybaseqty, fe_verifyamount,
  fe_currencyid, fe_asstacttype, fe_asstactid) VALUES
 (7301, 7201, 1, 'ar_finarbill', 9201, 9301, 'AR-9201', '2026-02-15', 3, 45, 1, 'bd_customer', 900),
 (7302, 7202, 1, 'ar_finarbill', 9202, 9302, 'AR-9202', '2026-02-16', 5, 75, 1, 'bd_customer', 900);
-- the module's common settings: outsourcing inbound bills are im_ospurinbill; purchase ones im_purinbill
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase inbound'), ('im_ospurinbill', 'im_ospurinbill', 'Outsourcing inbound'), ('im_saloutbill', 'im_saloutbill', 'Sales outbound');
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
INSERT INTO t_ar_finarbill (fid, fbillno, fbookdate) VALUES (9201, 'AR-9201', '2026-02-15'), (9202, 'AR-9202', '2026-02-16');
-- cost sub-element details of the outbound entries (all material cost)
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, funitactualcost, factualcost, funitstandardcost, fstandardcost, fcurrencyid) VALUES
 (3401, 3301, 1, 61, 63, 501, 1, 10, 10.5, 105, 0, 0, 1), (3402, 3302, 1, 61, 63, 502, 1, 5, 10, 50, 0, 0, 1);
