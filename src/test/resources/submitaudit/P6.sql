-- P2/P5/P6/P7: M1 starts with 10 at 4 (in-time balance); an audited purchase-in of 10 M1 at 6 (bill 21) and an
-- audited sales-out of 4 M1 (bill 22): the out record costs 4 x (40 + 60) / 20 = 20.
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fownerid, fstorageorgunitid, flot,
 fcostelementid, fcostsubelementid, frecentqty, frecentcost, fprice, fcurrencyid) VALUES (900, 100, 1, 501, 30, 100, 100, '', 1, 2, 10, 40, 4, 1);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (21, 'PI-21', 'C', '2024-02-10', '2024-02-10', '2024-02-10 09:00:00', 100, 1, 1, 1, '2024-02-10');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid) VALUES
 (2101, 21, 1, 501, 10, 'bos_org', 100, 6, 60, 1);
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (22, 'SO-22', 'C', '2024-02-11', '2024-02-11', '2024-02-11 09:00:00', 100, 1, 2, 2, '2024-02-11');
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, finvtypeid) VALUES
 (2201, 22, 1, 501, 4, 'bos_org', 100, 1);
