-- R1, R2, R5, R6 (see common.sql for the data that the pricing jobs share): one enabled price scheme
-- for price object E and the bills the jobs price.
RUNSCRIPT FROM 'src/test/resources/price/common.sql';
-- scheme PS01 for price object E: first the latest cost record, then the recent cost
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (1, 'PS01', 'Scheme 1', '1', 'E', 'A', '', 'im_saloutbill');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (1, 1, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (2, 1, 2, 'CP2', 'Recent cost', 'P02', 'P99');
-- targets: out-record 301 (03-15) of 501, 502, 503 and 504 (no source at all); out-record 302 (03-05) of 501
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid) VALUES (301, 'OUT-301', 'A', 'OUT', 10, 1, '2026-03-15', 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3011, 301, 1, 501, 2, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3012, 301, 2, 502, 3, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3013, 301, 3, 503, 4, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3014, 301, 4, 504, 5, '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid) VALUES (302, 'OUT-302', 'A', 'OUT', 10, 1, '2026-03-05', 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3021, 302, 1, 501, 1, '0');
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
