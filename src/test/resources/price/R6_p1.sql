-- R6, added to submitaudit/bills.sql after P1: price object O prices by the recent cost (P02 = recent cost / qty;
-- M1 of account 1: 40 / 10 = 4), so the cost records that P1 made are priced 4 for M1.
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('cal_costrecord', 'cal_costrecord', 'Cost record'), ('cal_recentcost', 'cal_recentcost', 'Recent cost');
INSERT INTO t_cal_pricelib (fid, fnumber) VALUES (747819409392815104, 'LIB');
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid) VALUES (2, 747819409392815104, 2, 'P02', 'Recent unit cost', '0', 'recentcost/recentqty', 'cal_recentcost'),
 (3, 747819409392815104, 3, 'P99', 'Price', '0', 'unitactualcost', 'cal_costrecord');
INSERT INTO t_cal_costprice (fid, fnumber) VALUES (752057291171328000, 'CP');
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) VALUES (2, 752057291171328000, 2, 'CP2', 'cal_recentcost', 0, 'D');
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (7, 'PS07', 'Scheme 7', '1', 'O', 'A', '');
INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (11, 7, 1, 'CP2', 'Recent cost', 'P02', 'P99');
