-- T6: amount precision repair of cost records (currency precision 2, cost account by cost element).
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (1, 'CNY', 'Yuan', 2);
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (801, 'SE01', 'Material', '1', '001', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (802, 'SE02', 'Fee', '1', '002', '0');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 701, 801);
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (2, 702, 802);
INSERT INTO t_cal_setting (fid) VALUES (683799445774680063);
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement) VALUES (31, 'CP01', '1');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalpolicyid) VALUES (1001, 'CA01', 'Cost account 1', 31);
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase inbound');
-- 2001: one sub-element row, 10.005 -> 10.01
INSERT INTO t_cal_calcostrecord (fid, fbillstatus, flocalcurrencyid, fcostaccountid, fbizentityobjectid) VALUES (2001, 'C', 1, 1001, 'im_purinbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fbaseqty, factualcost, funitactualcost, fmaterialcost, funitmaterialcost) VALUES (3001, 2001, 3, 10.005, 3.335, 10.005, 3.335);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES (8001, 3001, 701, 801, 3, 10.005, 3.335);
-- 2002: material and fee rows of 5.0025 each; the remainder goes to the default (material) row
INSERT INTO t_cal_calcostrecord (fid, fbillstatus, flocalcurrencyid, fcostaccountid, fbizentityobjectid) VALUES (2002, 'C', 1, 1001, 'im_purinbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fbaseqty, factualcost, funitactualcost, fmaterialcost, ffee) VALUES (3002, 2002, 2, 10.005, 5.0025, 5.0025, 5.0025);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES (8002, 3002, 702, 802, 2, 5.0025, 2.50125);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES (8003, 3002, 701, 801, 2, 5.0025, 2.50125);
-- 2003: not audited; 2004: already at precision -> both untouched
INSERT INTO t_cal_calcostrecord (fid, fbillstatus, flocalcurrencyid, fcostaccountid, fbizentityobjectid) VALUES (2003, 'B', 1, 1001, 'im_purinbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fbaseqty, factualcost, funitactualcost, fmaterialcost) VALUES (3003, 2003, 1, 7.777, 7.777, 7.777);
INSERT INTO t_cal_calcostrecord (fid, fbillstatus, flocalcurrencyid, fcostaccountid, fbizentityobjectid) VALUES (2004, 'C', 1, 1001, 'im_purinbill');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fbaseqty, factualcost, funitactualcost, fmaterialcost) VALUES (3004, 2004, 1, 8.5, 8.5, 8.5);
-- standard cost difference bill 6301: 4.445 (diff_g 3.3325 + diff_h 1.1125), its sub rows in the JSON column as the module writes them
INSERT INTO t_cal_stdcostdiff (fid, fbillstatus, fcurrencyid, fcostaccount) VALUES (6301, 'C', 1, 1001);
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fadjustamt, fdiff_g, fdiff_h, fsubentryentity) VALUES (6311, 6301, 4.445, 3.3325, 1.1125,
  '{"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt","ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y","sub_material_id","costelement_id","costsubelement_id","sub_currency_id"],"data":[[9311,1,52,701,801,1,"3.3325","3.3325","0","0","0","0","0","0","0","0","0","0","0","0",52,701,801,1],[9312,2,52,702,802,1,"1.1125","0","1.1125","0","0","0","0","0","0","0","0","0","0","0",52,702,802,1]]}');
