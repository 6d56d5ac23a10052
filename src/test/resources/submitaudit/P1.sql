-- P1: two submitted purchase-in bills (11 with two entries, 12 with one) and one still saved (13).
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (11, 'PI-1', 'B', '2024-02-05', '2024-02-05', 100, 1, 1, 1, '2024-02-05'),
 (12, 'PI-2', 'B', '2024-02-06', '2024-02-06', 100, 1, 1, 1, '2024-02-06'),
 (13, 'PI-3', 'A', '2024-02-07', '2024-02-07', 100, 1, 1, 1, '2024-02-07');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid) VALUES
 (1101, 11, 1, 501, 10, 'bos_org', 100, 5, 50, 1), (1102, 11, 2, 502, 4, 'bos_org', 100, 2.5, 10, 1),
 (1201, 12, 1, 501, 5, 'bos_org', 100, 8, 40, 1), (1301, 13, 1, 501, 1, 'bos_org', 100, 1, 1, 1);
