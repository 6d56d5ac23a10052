-- Common data of the pricing jobs: cost account 1 of org 10, current period March 2026,
-- the price library and the price sources.
MERGE INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) KEY (fid) VALUES (683799445774680063, '', '');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (10, 'ORG10', 'Org 10');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES (202603, '202603', 2026, 3, '2026-03-01', '2026-03-31', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid) VALUES (1, 'CA1', 'Cost account 1', '1', 'C', 10);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 10);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (1, 1, 1, 1, 202603, 202603, '1');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M501', 'Material 501');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (502, 'M502', 'Material 502');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (503, 'M503', 'Material 503');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (504, 'M504', 'Material 504');
-- price library: source prices P01 (unit actual cost of a cost record), P02 (recent cost / qty); result price P99
INSERT INTO t_cal_pricelib (fid, fnumber) VALUES (747819409392815104, 'LIB');
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid) VALUES (1, 747819409392815104, 1, 'P01', 'Unit actual cost', '0', 'unitactualcost', 'cal_costrecord');
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid) VALUES (2, 747819409392815104, 2, 'P02', 'Recent unit cost', '0', 'recentcost/recentqty', 'cal_recentcost');
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid) VALUES (3, 747819409392815104, 3, 'P99', 'Price', '0', 'unitactualcost', 'cal_costrecord');
-- price sources: CP1 latest audited cost record (type A), CP2 recent cost (type D)
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('cal_costrecord', 'cal_costrecord', 'Cost record');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('cal_recentcost', 'cal_recentcost', 'Recent cost');
INSERT INTO t_cal_costprice (fid, fnumber) VALUES (752057291171328000, 'CP');
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) VALUES (1, 752057291171328000, 1, 'CP1', 'cal_costrecord', 0, 'A');
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) VALUES (2, 752057291171328000, 2, 'CP2', 'cal_recentcost', 0, 'D');
-- sources: audited in-records of material 501 (12.5 on 03-02, 13 on 03-10); recent cost of 502 (300 / 20);
-- reference cost of 503 (8 from January)
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, fcurrencyid, fbizbillid) VALUES (201, 'IN-201', 'C', 'IN', 10, 1, '2026-03-02', '2026-03-02', 1, 8201);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, funitactualcost, factualcost, fispresent) VALUES (2011, 201, 1, 501, 10, 12.5, 125, '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, fcurrencyid, fbizbillid) VALUES (202, 'IN-202', 'C', 'IN', 10, 1, '2026-03-10', '2026-03-10', 1, 8202);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, funitactualcost, factualcost, fispresent) VALUES (2021, 202, 1, 501, 10, 13, 130, '0');
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcostsubelementid, frecentcost, frecentqty) VALUES (1, 10, 1, 502, 773175233367685120, 300, 20);
INSERT INTO t_cal_referencecost (fid, fnumber, fstatus, fenable, fcostaccountid) VALUES (1, 'RC-1', 'C', '1', 1);
INSERT INTO t_cal_referencecostentry (fentryid, fid, fseq, fmaterialid, feffectdate, funitprice) VALUES (1, 1, 1, 503, '2026-01-01', 8);
-- cost element 1 (material) with its default sub-element
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (1, 'E001', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (773175233367685120, 'S001', 'Material', '1', '001', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 1, 773175233367685120);
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_saloutbill', 'im_saloutbill', 'Sales out');
