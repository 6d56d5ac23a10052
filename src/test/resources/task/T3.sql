-- T3: sub-elements 811 and 812 are new (sync flag 0): every row of the template sub-element
-- 773175233367685120 in the bills and balances of cost account 1001 gets a zero-amount copy for each.
-- The old balance model (cal_balance with its detail rows).
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('cal_new_balance', 'false');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (773175233367685120, 'SE00', 'Main material', '1', '001');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (811, 'SE11', 'Packing', '0', '001');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (812, 'SE12', 'Freight', '0', '002');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 701, 773175233367685120);
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (2, 701, 811);
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (3, 702, 812);
INSERT INTO t_cal_setting (fid) VALUES (683799445774680063);
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O100', 'Org 100');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (51, 'M51', 'Material 51');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement) VALUES (31, 'CP01', '1');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalpolicyid, fcalorgid) VALUES (1001, 'CA01', 'Cost account 1', 31, 100);
-- cost records 2001, 2002
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fisinitbill, fissplitcreate) VALUES (2001, 1001, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid) VALUES (3001, 2001);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, factualcost, funitactualcost, fcurrencyid)
  VALUES (8001, 3001, 701, 773175233367685120, 51, 61, 5, 100, 20, 1);
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fisinitbill, fissplitcreate) VALUES (2002, 1001, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid) VALUES (3002, 2002);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, factualcost, funitactualcost, fcurrencyid)
  VALUES (8002, 3002, 701, 773175233367685120, 51, 61, 2, 40, 20, 1);
-- cost adjustment bill 4001
INSERT INTO t_cal_costadjustbill (fid, fcostaccountid) VALUES (4001, 1001);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid) VALUES (5001, 4001);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt, fcurrencyid) VALUES (9001, 5001, 701, 773175233367685120, 51, 30, 1);
-- opening bill 6001
INSERT INTO t_cal_initbill (fid, fcostaccountid) VALUES (6001, 1001);
INSERT INTO t_cal_initbillentry (fentryid, fid) VALUES (6101, 6001);
INSERT INTO t_cal_initbill_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fmaterialid, fbaseunitid, fbaseqty, famount, fsubyearinqty, fsubyearissueqty)
  VALUES (6201, 6101, 701, 773175233367685120, 51, 61, 4.5, 40, 4.5, 1);
-- standard cost difference bill 7001, its sub rows kept as JSON
INSERT INTO t_cal_stdcostdiff (fid, fcostaccount) VALUES (7001, 1001);
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fsubentryentity) VALUES (7101, 7001, '{"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt","ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y","sub_material_id","costelement_id","costsubelement_id","sub_currency_id"],"data":[[9101,1,51,701,773175233367685120,1,"12.5","12.5","0","0","0","0","0","0","0","0","0","0","0","0",51,701,773175233367685120,1]]}');
-- latest cost 10001
INSERT INTO t_cal_recentcost (fid, fcostaccountid, fmaterialid, fcostsubelementid, fcostelementid, frecentcost, fprice) VALUES (10001, 1001, 51, 773175233367685120, 701, 10, 10);
-- balance 11001 (old model) and its purchase price difference row
INSERT INTO t_cal_balance (fid, fcostaccountid) VALUES (11001, 1001);
INSERT INTO t_cal_balance_detail (fdetailid, fid, fcostelementid, fcostsubelementid, fperiodbeginqty, fperiodinqty, fperiodissueqty, fperiodendqty, fyearinqty, fyearissueqty, fperiodendactualcost)
  VALUES (11101, 11001, 701, 773175233367685120, 3, 5.5, 2, 6.5, 5.5, 2, 120);
INSERT INTO t_cal_purdiff_detail (fid, fbalid, fcostelementid, fcostsubelementid) VALUES (12001, 11001, 701, 773175233367685120);
