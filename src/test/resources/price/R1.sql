-- Common data of the pricing jobs: cost account 1 of org 10, current period March 2026,
-- the price library, the price sources and one enabled price scheme for price object E.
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
-- scheme PS01 for price object E: first the latest cost record, then the recent cost
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (1, 'PS01', 'Scheme 1', '1', 'E', 'A', '', 'im_saloutbill');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (1, 1, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (2, 1, 2, 'CP2', 'Recent cost', 'P02', 'P99');
-- sources: audited in-records of material 501 (12.5 on 03-02, 13 on 03-10); recent cost of 502 (300 / 20);
-- reference cost of 503 (8 from January)
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, fcurrencyid, fbizbillid) VALUES (201, 'IN-201', 'C', 'IN', 10, 1, '2026-03-02', '2026-03-02', 1, 8201);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, funitactualcost, factualcost, fispresent) VALUES (2011, 201, 1, 501, 10, 12.5, 125, '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, fcurrencyid, fbizbillid) VALUES (202, 'IN-202', 'C', 'IN', 10, 1, '2026-03-10', '2026-03-10', 1, 8202);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, funitactualcost, factualcost, fispresent) VALUES (2021, 202, 1, 501, 10, 13, 130, '0');
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcostsubelementid, frecentcost, frecentqty) VALUES (1, 10, 1, 502, 773175233367685120, 300, 20);
INSERT INTO t_cal_referencecost (fid, fnumber, fstatus, fenable, fcostaccountid) VALUES (1, 'RC-1', 'C', '1', 1);
INSERT INTO t_cal_referencecostentry (fentryid, fid, fseq, fmaterialid, feffectdate, funitprice) VALUES (1, 1, 1, 503, '2026-01-01', 8);
-- targets: out-record 301 (03-15) of 501, 502, 503 and 504 (no source at all); out-record 302 (03-05) of 501
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid) VALUES (301, 'OUT-301', 'A', 'OUT', 10, 1, '2026-03-15', 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3011, 301, 1, 501, 2, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3012, 301, 2, 502, 3, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3013, 301, 3, 503, 4, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3014, 301, 4, 504, 5, '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid) VALUES (302, 'OUT-302', 'A', 'OUT', 10, 1, '2026-03-05', 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3021, 302, 1, 501, 1, '0');
-- cost element 1 (material) with its default sub-element
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (1, 'E001', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (773175233367685120, 'S001', 'Material', '1', '001', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 1, 773175233367685120);
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_saloutbill', 'im_saloutbill', 'Sales out');
-- scheme PS02 for price object F names a price source that does not exist
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (2, 'PS02', 'Scheme 2', '1', 'F', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (3, 2, 1, 'CPZ', 'Missing source', 'P01', 'P99');
-- supply-chain scheme PS05 (price object G) and external-system scheme PS06 (price object X) of sales-out bills:
-- latest cost record, then recent cost
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (5, 'PS05', 'Scheme 5', '1', 'G', 'A', '', 'im_saloutbill');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (8, 5, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (9, 5, 2, 'CP2', 'Recent cost', 'P02', 'P99');
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (6, 'PS06', 'Scheme 6', '1', 'X', 'A', '', 'im_saloutbill');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (10, 6, 1, 'CP2', 'Recent cost', 'P02', 'P99');
-- older pricing calls, price object O: PS08 (range: org 10, level 3) recent cost first, then PS07 (no range)
-- latest cost record
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (7, 'PS07', 'Scheme 7', '1', 'O', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (11, 7, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (8, 'PS08', 'Scheme 8', '1', 'O', 'A', '3');
INSERT INTO t_cal_priceschemeorg (fentryid, fid, fseq, forgid) VALUES (1, 8, 1, 10);
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (12, 8, 1, 'CP2', 'Recent cost', 'P02', 'P99');
-- targets of the older calls (entry ids of real size): out-record 305 (03-15) of 501, 502, 503
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid, fbizbillid) VALUES (305, 'OUT-305', 'A', 'OUT', 10, 1, '2026-03-15', 1, 8305);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (900000000000003051, 305, 1, 501, 2, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (900000000000003052, 305, 2, 502, 3, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (900000000000003053, 305, 3, 503, 4, '0');
-- detail prices (by cost sub-element): P03 the sub-element's unit actual cost of a cost record, P98 the result;
-- scheme PS09 (price object D) prices by them; the in-records' material sub-element rows
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid, fcostsubelementid) VALUES (4, 747819409392815104, 4, 'P03', 'Material unit cost', '1', 'unitactualcost', 'cal_costrecord', 773175233367685120);
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid, fcostsubelementid) VALUES (5, 747819409392815104, 5, 'P98', 'Material price', '1', 'unitactualcost', 'cal_costrecord', 773175233367685120);
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (9, 'PS09', 'Scheme 9', '1', 'D', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (13, 9, 1, 'CP1', 'Latest material cost', 'P03', 'P98');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty, funitactualcost, factualcost) VALUES (20111, 2011, 1, 773175233367685120, 10, 12.5, 125);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty, funitactualcost, factualcost) VALUES (20211, 2021, 1, 773175233367685120, 10, 13, 130);
-- cost account 1 divides by material
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (1, 'DB1', 'material');
UPDATE t_cal_costaccount SET fdividebasisid = 1 WHERE fid = 1;
-- CP3: weighted cost records of the one period before the current one (there is none); scheme PS10 (price object P)
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) VALUES (3, 752057291171328000, 3, 'CP3', 'cal_costrecord', 1, 'B');
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (10, 'PS10', 'Scheme 10', '1', 'P', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (14, 10, 1, 'CP3', 'Last period material cost', 'P03', 'P98');
-- P04: actual cost over quantity; CP4: cost records of the current period, summed (type B); scheme PS11 (price object W)
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid) VALUES (6, 747819409392815104, 6, 'P04', 'Average cost', '0', 'actualcost/baseqty', 'cal_costrecord');
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) VALUES (4, 752057291171328000, 4, 'CP4', 'cal_costrecord', 0, 'B');
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (11, 'PS11', 'Scheme 11', '1', 'W', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (15, 11, 1, 'CP4', 'Period average', 'P04', 'P99');
