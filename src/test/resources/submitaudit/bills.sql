-- Calc org 100 owns stock (owner 100); cost account 1 in period 2024-02 with one moving-average range.
-- Sync rules: purchase-in -> inbound cal bill, sales-out -> outbound cal bill.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'CO', 'Calc org');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (2401, '202401', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
 (2402, '202402', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcalbycostelement, fcurrencyid) VALUES (1, 'P1', 'Policy', 1, '1', 1);
INSERT INTO t_bd_accountingsys (fid) VALUES (10);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (11, 10, 1, 100, 100);
INSERT INTO t_cal_booktype (fid, fnumber, fname, fisingroup) VALUES (1, 'B1', 'Legal', '0');
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (1, 'D1', 'storageorgunit,owner');
INSERT INTO t_cal_caldimension (fid, fnumber, fcaldimension) VALUES (1, 'M', 'material');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalsystemid, fcalpolicyid, faccountcosttype, fdividebasisid, fbooktypeid) VALUES
 (1, 'CA1', 'Account 1', '1', 'C', 100, 10, 1, 'A', 1, 1);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (21, 20, 1, 1, 2401, 2402, '1');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (30, 'R1', 1, 'C', '1', 'A', 1, 1);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material 1'), (502, 'M2', 'Material 2');
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'Piece', 2);
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in'),
 ('im_saloutbill', 'im_saloutbill', 'Sales out'), ('cal_incalbill', 'cal_incalbill', 'Inbound cal bill'),
 ('cal_outcalbill', 'cal_outcalbill', 'Outbound cal bill');
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable, ffilter_tag) VALUES
 (1, 'PURIN', 'im_purinbill', 'cal_incalbill', '1', '{"filterRow":[]}'),
 (2, 'SALOUT', 'im_saloutbill', 'cal_outcalbill', '1', '{"filterRow":[]}');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES
 (101, 1, 1, 'billno', 'billno'), (102, 1, 2, 'bizdate', 'biztime'), (103, 1, 3, 'bookdate', 'bookdate'),
 (104, 1, 4, 'org', 'org'), (105, 1, 5, 'auditdate', 'auditdate'), (106, 1, 6, 'currency', 'currency'),
 (107, 1, 7, 'localcurrency', 'currency'), (108, 1, 8, 'supplier', 'supplier'), (109, 1, 9, 'material', 'material'),
 (110, 1, 10, 'baseqty', 'baseqty'), (111, 1, 11, 'owner', 'owner'), (112, 1, 12, 'ownertype', 'ownertype'),
 (113, 1, 13, 'materialcost', 'amount'), (114, 1, 14, 'unitmaterialcost', 'price'), (115, 1, 15, 'invscheme', 'invscheme'),
 (116, 1, 16, 'invtype', 'invtype'), (117, 1, 17, 'modifytime', 'modifytime'), (119, 1, 19, 'biztype', 'biztype'), (118, 1, 18, 'auditor', 'auditor'), (120, 1, 20, 'baseunit', 'baseunit'),
 (201, 2, 1, 'billno', 'billno'), (202, 2, 2, 'bizdate', 'biztime'), (203, 2, 3, 'bookdate', 'bookdate'),
 (204, 2, 4, 'org', 'org'), (205, 2, 5, 'auditdate', 'auditdate'), (206, 2, 6, 'currency', 'currency'),
 (207, 2, 7, 'localcurrency', 'currency'), (208, 2, 8, 'customer', 'customer'), (209, 2, 9, 'material', 'material'),
 (210, 2, 10, 'baseqty', 'baseqty'), (211, 2, 11, 'owner', 'owner'), (212, 2, 12, 'ownertype', 'ownertype'),
 (213, 2, 13, 'invscheme', 'invscheme'), (214, 2, 14, 'invtype', 'invtype'), (215, 2, 15, 'modifytime', 'modifytime'),
 (216, 2, 16, 'auditor', 'auditor'), (217, 2, 17, 'biztype', 'biztype'), (218, 2, 18, 'baseunit', 'baseunit');
-- Application parameters of the calc org (the stand-in's parameter table).
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL,
 fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue) VALUES
 ('/KIUHEXROK3D', '10', 100, 0, 'dischargetype', 'S', 'A'),
 ('/KIUHEXROK3D', '10', 100, 0, 'initbill_need_repeattemp', 'B', 'false'),
 ('/KIUHEXROK3D', '10', 100, 0, 'isgetprice', 'B', 'false'), ('/KIUHEXROK3D', '10', 100, 0, 'isgetstdcost', 'B', 'false'),
 ('/KIUHEXROK3D', '10', 100, 0, 'ispurfetchzerocost', 'B', 'false');
-- Common settings: dimensions and the purchase bill types.
MERGE INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) KEY (fid) VALUES (683799445774680063, 'storageorgunit,owner', 'lot');
INSERT INTO t_cal_setting_purbiztype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 'im_purinbill');
-- Cost element 1 with its default material (001) and process (005) sub-elements.
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (1, 'E1', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (2, 'S1', 'Material', '1', '001', '1'),
 (4, 'S2', 'Process', '1', '005', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (3, 1, 2), (5, 1, 4);
-- Cost type 1 of cost account 1 for the calc org.
INSERT INTO t_cad_costtype (fid, fnumber, fname, fcurrencyid) VALUES (1, 'CT1', 'Standard', 1);
INSERT INTO t_cal_costtypeorg_relation (fid, fcostaccountid, forgid, feffectdate, finvaliddate, fcosttypeid) VALUES (1, 1, 100, '2024-01-01', '2099-12-31', 1);
-- Inventory schemes (purchase in, sales out) and the ordinary inventory type: all carry amounts.
INSERT INTO t_im_invscheme (fid, fnumber, fisforwardamount, fzerocost) VALUES (1, 'PURIN', '1', '0'), (2, 'SALOUT', '1', '0');
INSERT INTO t_bd_invtype (fid, fnumber, fisforwardamount) VALUES (1, 'NORMAL', '1');
-- Group records kept per cost account (not per business group).
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('acctgroup_model', 'new'), ('calinitbill_auto_audit', 'true');
INSERT INTO t_bd_biztype (fid, fnumber, fname) VALUES (1, '110', 'Purchase'), (2, '210', 'Sales');

-- P1 (submit): two submitted purchase-in bills (11 with two entries, 12 with one) and one still saved (13).
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (11, 'PI-1', 'B', '2024-02-05', '2024-02-05', 100, 1, 1, 1, '2024-02-05'),
 (12, 'PI-2', 'B', '2024-02-06', '2024-02-06', 100, 1, 1, 1, '2024-02-06'),
 (13, 'PI-3', 'A', '2024-02-07', '2024-02-07', 100, 1, 1, 1, '2024-02-07');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (1101, 11, 1, 501, 10, 'bos_org', 100, 5, 50, 1, 1), (1102, 11, 2, 502, 4, 'bos_org', 100, 2.5, 10, 1, 1),
 (1201, 12, 1, 501, 5, 'bos_org', 100, 8, 40, 1, 1), (1301, 13, 1, 501, 1, 'bos_org', 100, 1, 1, 1, 1);

-- P2/P5/P6/P7: M1 starts with 10 at 4 (in-time balance); an audited purchase-in of 10 M1 at 6 (bill 21) and an
-- audited sales-out of 4 M1 (bill 22): the out record costs 4 x (40 + 60) / 20 = 20.
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fownerid, fstorageorgunitid, flot,
 fcostelementid, fcostsubelementid, frecentqty, frecentcost, fprice, fcurrencyid, fbaseunitid) VALUES (900, 100, 1, 501, 30, 100, 100, '', 1, 2, 10, 40, 4, 1, 1);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (21, 'PI-21', 'C', '2024-02-10', '2024-02-10', '2024-02-10 09:00:00', 1, 100, 1, 1, 1, '2024-02-10');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (2101, 21, 1, 501, 10, 'bos_org', 100, 6, 60, 1, 1);
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (22, 'SO-22', 'C', '2024-02-11', '2024-02-11', '2024-02-11 09:00:00', 1, 100, 1, 2, 2, '2024-02-11');
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, finvtypeid, fbaseunitid) VALUES
 (2201, 22, 1, 501, 4, 'bos_org', 100, 1, 1);

-- Standard cost: range 31 (standard-cost method D) holds M3 and M4; M4 has a standard price of 7, M3 none.
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (503, 'M3', 'Material 3'), (504, 'M4', 'Material 4');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (31, 'R2', 1, 'C', '1', 'D', 1, 1);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq, fmaterialid) VALUES (311, 31, 1, 503), (312, 31, 2, 504);
INSERT INTO t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate) VALUES (41, 1, 504, '2024-01-01', '2099-12-31');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardprice) VALUES (411, 41, 1, 1, 2, 7);
-- P2/P4/P5: audited purchase-ins of 10 M3 at 5 (bill 31, no standard cost) and of 10 M4 at 9 (bill 32).
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (31, 'PI-31', 'C', '2024-02-12', '2024-02-12', '2024-02-12 09:00:00', 1, 100, 1, 1, 1, '2024-02-12'),
 (32, 'PI-32', 'C', '2024-02-12', '2024-02-12', '2024-02-12 09:00:00', 1, 100, 1, 1, 1, '2024-02-12');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (3101, 31, 1, 503, 10, 'bos_org', 100, 5, 50, 1, 1), (3201, 32, 1, 504, 10, 'bos_org', 100, 9, 90, 1, 1);

-- FIFO: range 32 (first-in first-out, C) holds M5; two receipts of 10 at 3 (bill 41) and 10 at 5 (bill 42), then a
-- sales-out of 12 (bill 43): FIFO cost 10 x 3 + 2 x 5 = 40.
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (505, 'M5', 'Material 5');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (32, 'R3', 1, 'C', '1', 'C', 1, 1);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq, fmaterialid) VALUES (321, 32, 1, 505);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (41, 'PI-41', 'C', '2024-02-13', '2024-02-13', '2024-02-13 09:00:00', 1, 100, 1, 1, 1, '2024-02-13'),
 (42, 'PI-42', 'C', '2024-02-14', '2024-02-14', '2024-02-14 09:00:00', 1, 100, 1, 1, 1, '2024-02-14');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (4101, 41, 1, 505, 10, 'bos_org', 100, 3, 30, 1, 1), (4201, 42, 1, 505, 10, 'bos_org', 100, 5, 50, 1, 1);
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (43, 'SO-43', 'C', '2024-02-15', '2024-02-15', '2024-02-15 09:00:00', 1, 100, 1, 2, 2, '2024-02-15');
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, finvtypeid, fbaseunitid) VALUES
 (4301, 43, 1, 505, 12, 'bos_org', 100, 1, 1);

-- Standard cost out: a sales-out of 3 M4 (bill 33) after bill 32; costed at the standard price: 3 x 7 = 21.
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (33, 'SO-33', 'C', '2024-02-13', '2024-02-13', '2024-02-13 09:00:00', 1, 100, 1, 2, 2, '2024-02-13');
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, finvtypeid, fbaseunitid) VALUES
 (3301, 33, 1, 504, 3, 'bos_org', 100, 1, 1);

-- P3 opening balances: org 200 with cost account 2, which starts in 2024-02 and has not ended its initialisation.
-- The audited opening-balance bill 51 (2024-01-31) holds 5 M1 worth 20 and 2 M2 worth 6.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'CO2', 'Calc org 2');
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (12, 10, 2, 200, 200);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalsystemid, fcalpolicyid, faccountcosttype, fdividebasisid, fbooktypeid) VALUES
 (2, 'CA2', 'Account 2', '1', 'C', 200, 10, 1, 'A', 1, 1);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (22, 200);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (23, 22, 1, 2, 2402, 2402, '0');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (33, 'R4', 2, 'C', '1', 'A', 1, 1);
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_initbill', 'im_initbill', 'Opening balance'), ('cal_initbill', 'cal_initbill', 'Opening cal bill');
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable, ffilter_tag) VALUES (3, 'INIT', 'im_initbill', 'cal_initbill', '1', '{"filterRow":[]}');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES
 (301, 3, 1, 'billno', 'billno'), (302, 3, 2, 'bookdate', 'biztime'), (303, 3, 3, 'material', 'material'),
 (304, 3, 4, 'baseqty', 'baseqty'), (305, 3, 5, 'baseunit', 'baseunit'), (306, 3, 6, 'owner', 'owner'),
 (307, 3, 7, 'amount', 'amount'), (308, 3, 8, 'storageorgunit', 'org'), (309, 3, 9, 'bizbillid', 'id'), (310, 3, 10, 'currency', 'currency');
INSERT INTO t_im_initbill (fid, fbillno, fbillstatus, fbiztime, fauditdate, fauditorid, forgid, fcurrencyid, fmodifytime) VALUES
 (51, 'IB-51', 'C', '2024-01-31', '2024-01-31 09:00:00', 1, 200, 1, '2024-01-31');
INSERT INTO t_im_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, fownertype, fownerid, famount) VALUES
 (5101, 51, 1, 501, 5, 1, 'bos_org', 200, 20), (5102, 51, 2, 502, 2, 1, 'bos_org', 200, 6);
-- Bill 52 is dated inside the start period (2024-02-05): no opening cal bill, type 3.
INSERT INTO t_im_initbill (fid, fbillno, fbillstatus, fbiztime, fauditdate, fauditorid, forgid, fcurrencyid, fmodifytime) VALUES
 (52, 'IB-52', 'C', '2024-02-05', '2024-02-05 09:00:00', 1, 200, 1, '2024-02-05');
INSERT INTO t_im_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, fownertype, fownerid, famount) VALUES
 (5201, 52, 1, 501, 1, 1, 'bos_org', 200, 4);

-- P14/P15 profit centers: centres 301 and 302 of calc org 100, kept by the profit-centre cost account 3 (type C,
-- outside the accounting system, so owners do not reach it). Purchase-in 61 is received by centre 301 for
-- centre 302 (10 M1 at 6): it crosses profit centres.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (301, 'PC1', 'Profit centre 1'), (302, 'PC2', 'Profit centre 2');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fdividebasisid, fbooktypeid) VALUES
 (3, 'CA3', 'Profit centre account', '1', 'C', 100, 1, 'C', 1, 1);
INSERT INTO t_cal_costaccount_pc (fentryid, fid, fseq, fprofitcenterid) VALUES (31, 3, 1, 301), (32, 3, 2, 302);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (24, 20, 2, 3, 2401, 2402, '1');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (34, 'R5', 3, 'C', '1', 'A', 1, 1);
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES
 (121, 1, 21, 'profitcenter', 'profitcenter'), (122, 1, 22, 'cprofitcenter', 'cprofitcenter');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (61, 'PI-61', 'C', '2024-02-16', '2024-02-16', '2024-02-16 09:00:00', 1, 100, 1, 1, 1, '2024-02-16');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid, fprofitcenterid, fcprofitcenterid, fentrysettleorgid) VALUES
 (6101, 61, 1, 501, 10, 'bos_org', 100, 6, 60, 1, 1, 301, 302, 100);
INSERT INTO t_bd_profitcentermapping (fid, fprofitcenterid, fcal) VALUES (1, 301, '1'), (2, 302, '1');
INSERT INTO t_bd_profitcenter (fid, fnumber, fname) VALUES (301, 'PC1', 'Profit centre 1'), (302, 'PC2', 'Profit centre 2');
UPDATE t_org_org SET ffisinventory = '1' WHERE fid IN (100, 200);
-- The default warehouse of org 100 and the platform's preset transfer business types and inventory schemes
-- that the virtual transfer records carry.
INSERT INTO t_bd_warehouse (fid, fnumber, fcreateorgid, fisopenlocation, fenable) VALUES (1, 'WH1', 100, '0', '1');
INSERT INTO t_bd_biztype (fid, fnumber, fname) VALUES (422889961931423744, '310', 'Transfer'), (474446067409107968, '311', 'Transfer 2'),
 (508390081774497792, '312', 'Transfer 3'), (728913457402967040, '313', 'Transfer 4');
INSERT INTO t_im_invscheme (fid, fnumber, fisforwardamount, fzerocost) VALUES (694636568769627136, 'TRANSOUT', '1', '0'),
 (694638578369725440, 'TRANSIN', '1', '0');
-- The preset bill-group setting of the virtual transfers, and the transfer bill objects.
INSERT INTO t_cal_billgroupsetting (fid, fnumber, fcostfields, fcostcolumn) VALUES (728913457402967040, 'TRANSFER', '1', 'actualcost');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_transoutbill', 'im_transoutbill', 'Transfer out'),
 ('im_transinbill', 'im_transinbill', 'Transfer in');
-- Purchase-in 62: the first entry crosses from centre 301 to 302 (5 M1 at 6), the last stays in centre 301 (2 M2 at 3).
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (62, 'PI-62', 'C', '2024-02-16', '2024-02-16', '2024-02-16 10:00:00', 1, 100, 1, 1, 1, '2024-02-16');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid, fprofitcenterid, fcprofitcenterid, fentrysettleorgid) VALUES
 (6201, 62, 1, 501, 5, 'bos_org', 100, 6, 30, 1, 1, 301, 302, 100), (6202, 62, 2, 502, 2, 'bos_org', 100, 3, 6, 1, 1, 301, 301, 100);
-- Settle-price rules between profit centres (price level 1) and organisations (level 0): a fixed settle
-- price of 7 a unit, in yuan per piece, for every request type.
INSERT INTO t_ism_settlepricerule (fid, fpricelevel, ftype, fpricetype, fsettlepricesrc, faddnratio, faddnfixedprice, fcurrencyid, fbaseunitid, faddprice, faddtaxandprice) VALUES
 (1, '1', '0', '1', 'fixed', 0, 0, 1, 1, 7, 7), (2, '1', '1', '1', 'fixed', 0, 0, 1, 1, 7, 7), (3, '1', '2', '1', 'fixed', 0, 0, 1, 1, 7, 7),
 (4, '0', '0', '1', 'fixed', 0, 0, 1, 1, 7, 7), (5, '0', '1', '1', 'fixed', 0, 0, 1, 1, 7, 7), (6, '0', '2', '1', 'fixed', 0, 0, 1, 1, 7, 7);

-- Purchase-in 14 is owned by org 400, which has no cost account: no cal bill sync, type 3.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (400, 'O4', 'Owner without account');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (14, 'PI-4', 'B', '2024-02-08', '2024-02-08', 100, 1, 1, 1, '2024-02-08');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (1401, 14, 1, 501, 3, 'bos_org', 400, 2, 6, 1, 1);

-- Purchase-in 34 receives 10 M4 (standard cost) at no price yet.
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (34, 'PI-34', 'C', '2024-02-12', '2024-02-12', '2024-02-12 10:00:00', 1, 100, 1, 1, 1, '2024-02-12');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid) VALUES
 (3401, 34, 1, 504, 10, 'bos_org', 100, 0, 0, 1, 1);
-- Opening-balance bill 5 already has its opening cal bill (9005): synced again, type 5.
INSERT INTO t_im_initbill (fid, fbillno, fbillstatus, fbiztime, fauditdate, fauditorid, forgid, fcurrencyid, fmodifytime) VALUES
 (5, 'IB-5', 'C', '2024-01-30', '2024-01-30 09:00:00', 1, 200, 1, '2024-01-30');
INSERT INTO t_im_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, fownertype, fownerid, famount) VALUES
 (501, 5, 1, 502, 1, 1, 'bos_org', 200, 3);
INSERT INTO t_cal_initbill (fid, fbillno, fbizbillid, fcostaccountid, fbillstatus) VALUES (9005, 'IB-5', 5, 2, 'C');
