-- R4 (see common.sql for the data that the pricing jobs share)
RUNSCRIPT FROM 'src/test/resources/price/common.sql';
-- R4: rework scheme PS04 (cost records, price object R): latest cost record, then recent cost.
-- Out-record 304 of March (not vouchered) has rework entries 3041 (501), 3042 (503: reference cost),
-- 3043 (504: no price anywhere) and a plain entry 3044 (502).
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid) VALUES (4, 'PS04', 'Scheme 4', '1', 'R', 'A', '', 'cal_costrecord');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (6, 4, 1, 'CP1', 'Latest cost record', 'P01', 'P99');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (7, 4, 2, 'CP2', 'Recent cost', 'P02', 'P99');
INSERT INTO t_im_invscheme (fid, fnumber, fzerocost) VALUES (1, 'INV1', '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fcurrencyid, flocalcurrencyid, fbizbillid, fisvoucher, finvschemeid, fperiodid) VALUES (304, 'OUT-304', 'C', 'OUT', 10, 1, '2026-03-18', 1, 1, 9201, '0', 1, 202603);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fisrework) VALUES (3041, 304, 1, 501, 3, '0', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fisrework) VALUES (3042, 304, 2, 503, 2, '0', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fisrework) VALUES (3043, 304, 3, 504, 1, '0', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent, fisrework) VALUES (3044, 304, 4, 502, 1, '0', '0');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty) VALUES (30411, 3041, 1, 773175233367685120, 3);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty) VALUES (30421, 3042, 1, 773175233367685120, 2);
