-- P14 with two materials: purchase-in 65 (4 M1 at 6, 2 M2 at 3) is received by centre 301 for centre 302; its group
-- record joins both materials, so the audit saves cost domains divided by storage org and owner.
RUNSCRIPT FROM 'src/test/resources/submitaudit/bills.sql';
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbiztime, fbookdate, fauditdate, fauditorid, forgid, fcurrencyid, finvschemeid, fbiztypeid, fmodifytime) VALUES
 (65, 'PI-65', 'C', '2024-02-16', '2024-02-16', '2024-02-16 09:00:00', 1, 100, 1, 1, 1, '2024-02-16');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fownertype, fownerid, fprice, famount, finvtypeid, fbaseunitid, fprofitcenterid, fcprofitcenterid, fentrysettleorgid) VALUES
 (6501, 65, 1, 501, 4, 'bos_org', 100, 6, 24, 1, 1, 301, 302, 100), (6502, 65, 2, 502, 2, 'bos_org', 100, 3, 6, 1, 1, 301, 302, 100);
