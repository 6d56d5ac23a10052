-- G1, added to G1.sql: account 1001 closed up to February (current period 2024-03). CR-0 (2024-02-05, after the group
-- period) comes before CR-3 (2024-01-31) in the same ten-day chunk: CR-0 takes February, CR-3 keeps January.
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (24003, '202403', 2024, 3, '2024-03-01', '2024-03-31 23:59:59');
UPDATE t_cal_systemctrlentry SET fcurrentperiodid = 24003 WHERE fcostaccountid = 1001;
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fbizdate, fauditdate,
  fcalbilltype, fbizentityobjectid, fbizbillid, fbillnumber, fisinitbill, fissplitcreate, fcurrencyid, flocalcurrencyid, finvschemeid) VALUES
 (4998, 'CR-0', 'C', 1001, 100, 24002, '2024-02-05', '2024-02-05', '2024-02-05', 'IN', 'im_purinbill', 3998, 'PI-0', '0', '0', 1, 1, 61),
 (5003, 'CR-3', 'C', 1001, 100, 24001, '2024-01-31', '2024-01-31', '2024-01-31', 'IN', 'im_purinbill', 4003, 'PI-3', '0', '0', 1, 1, 61);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fmaterialcost, factualcost, funitactualcost) VALUES
 (49981, 4998, 1, 501, 100, 2, 30, 30, 15), (50031, 5003, 1, 501, 100, 1, 7, 7, 7);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost, funitactualcost) VALUES
 (499811, 49981, 1, 801, 802, 501, 2, 30, 15), (500311, 50031, 1, 801, 802, 501, 1, 7, 7);
