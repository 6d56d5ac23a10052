-- G1, added to G1.sql and G1_std.sql: the legal account 1001 has an audited std-cost-diff bill SD-1 (purchase write-off,
-- 5 of purchase order difference on CR-1).
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcostaccount, forgid, fperiodid, fbookdate, fbizdate, fauditdate, fcreatetype,
  fbiztype, fcurrencyid) VALUES (8001, 'SD-1', 'C', 1001, 100, 24001, '2024-01-20', '2024-01-20', '2024-01-20', 'B', 'A', 1);
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fownerid, faccounttype, fadjustamt, fdiff_g, finvbillid,
  finvbillentryid, finvbillnum, fsubentryentity) VALUES (80011, 8001, 1, 501, 100, 'D', 5, 5, 5001, 50011, 'CR-1',
 '{"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt","ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y","sub_material_id","costelement_id","costsubelement_id","sub_currency_id"],"data":[[800111,1,501,801,802,1,"5","5","0","0","0","0","0","0","0","0","0","0","0","0",501,801,802,1]]}');
