-- Standard cost with a group target: the bills of bills.sql, then range 35 of the profit-centre account 3
-- (standard-cost method D) holding M4 (standard price 7 in cost type 1), and sales-out 64 of 3 M4 shipped by
-- centre 301 for centre 302: it crosses profit centres, so the virtual transfer-in (**DBRK, which takes no
-- standard cost) is the group target of the virtual transfer-out (**DBCK, out at the standard 3 x 7 = 21).
RUNSCRIPT FROM 'src/test/resources/submitaudit/bills.sql';
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fcaldimensionid) VALUES (35, 'R6', 3, 'C', '1', 'D', 1, 1);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq, fmaterialid) VALUES (351, 35, 1, 504);
INSERT INTO t_cal_costtypeorg_relation (fid, fcostaccountid, forgid, feffectdate, finvaliddate, fcosttypeid) VALUES (2, 3, 100, '2024-01-01', '2099-12-31', 1);
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES
 (221, 2, 21, 'profitcenter', 'profitcenter'), (222, 2, 22, 'cprofitcenter', 'cprofitcenter');
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (64, 'SO-64', 'C', '2024-02-18', '2024-02-18', '2024-02-18 09:00:00', 1, 100, 1, 2, 2, '2024-02-18');
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, finvtypeid, fbaseunitid, fprofitcenterid, fcprofitcenterid, fentrysettleorgid) VALUES
 (6401, 64, 1, 504, 3, 'bos_org', 100, 1, 1, 301, 302, 100);
-- Cost element 1 is of the material type (001).
UPDATE t_cad_costelement SET ftype = '001' WHERE fid = 1;
-- The transfer group carries the material and process sub-elements (2, 4).
UPDATE t_cal_billgroupsetting SET fcostfields = '2,4' WHERE fid = 728913457402967040;
