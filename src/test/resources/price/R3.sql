-- R3 (see common.sql for the data that the pricing jobs share)
RUNSCRIPT FROM 'src/test/resources/price/common.sql';
-- R3: month-end scheme PS03 (price object C) of sales-out bills: latest cost record, then recent cost.
-- Org 10 gets prices (isgetprice). Sales-out bill 9101 (entries 91011 of 501, 91012 of 502, 91013 of 504)
-- has cost record 303; its entry 3033 (504) finds no price.
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (3, 'PS03', 'Scheme 3', '1', 'C', 'A', '', 'im_saloutbill');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (4, 3, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (5, 3, 2, 'CP2', 'Recent cost', 'P02', 'P99');
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL, fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 10, 0, 'isgetprice', 'B', 'true');
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbookdate, forgid) VALUES (9101, 'SO-9101', 'C', '2026-03-20', 10);
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty) VALUES (91011, 9101, 1, 501, 4);
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty) VALUES (91012, 9101, 2, 502, 2);
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty) VALUES (91013, 9101, 3, 504, 1);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid, flocalcurrencyid, fbizbillid) VALUES (303, 'OUT-303', 'B', 'OUT', 10, 1, '2026-03-20', 1, 1, 9101);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fbizbillentryid, faccounttype) VALUES (3031, 303, 1, 501, 4, '0', 91011, 'B');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fbizbillentryid, faccounttype) VALUES (3032, 303, 2, 502, 2, '0', 91012, 'B');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fbizbillentryid, faccounttype) VALUES (3033, 303, 3, 504, 1, '0', 91013, 'B');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty) VALUES (30311, 3031, 1, 773175233367685120, 4);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty) VALUES (30321, 3032, 1, 773175233367685120, 2);
