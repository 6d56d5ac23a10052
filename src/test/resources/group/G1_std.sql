-- G1, added to G1.sql: the group account 2001 costs by standard cost (range type D, cost type 91 for 2001 at org 900).
-- The legal records carry standard costs: CR-1 80 (actual 100), CR-2 50 (actual 60).
UPDATE t_cal_calrange SET faccounttype = 'D' WHERE fid = 3001;
INSERT INTO t_cad_costtype (fid, fnumber, fname, fcurrencyid) VALUES (91, 'CT1', 'Cost Type', 1);
INSERT INTO t_cal_costtypeorg_relation (fid, fcostaccountid, forgid, fcosttypeid, feffectdate, finvaliddate) VALUES
 (92, 2001, 900, 91, '2023-01-01', '2099-12-31');
UPDATE t_cal_calcostrecordentry SET faccounttype = 'D', fstandardcost = 80, funitstandardcost = 8 WHERE fentryid = 50011;
UPDATE t_cal_calcostrecordentry SET faccounttype = 'D', fstandardcost = 50, funitstandardcost = 10 WHERE fentryid = 50021;
UPDATE t_cal_costrecord_detail SET fstandardcost = 80, funitstandardcost = 8 WHERE fdetailid = 500111;
UPDATE t_cal_costrecord_detail SET fstandardcost = 50, funitstandardcost = 10 WHERE fdetailid = 500211;
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'DIM', 'storageorgunit'),
 (2, 'cal_bal', 'DIM', 'material'), (3, 'cal_bal', 'DIM', 'mversion'), (4, 'cal_bal', 'DIM', 'assist'), (5, 'cal_bal', 'DIM', 'lot'),
 (6, 'cal_bal', 'DIM', 'warehouse'), (7, 'cal_bal', 'DIM', 'location'), (8, 'cal_bal', 'DIM', 'invtype'), (9, 'cal_bal', 'DIM', 'invstatus'),
 (10, 'cal_bal', 'DIM', 'ownertype'), (11, 'cal_bal', 'DIM', 'owner'), (12, 'cal_bal', 'DIM', 'project'), (13, 'cal_bal', 'DIM', 'tracknumber'),
 (14, 'cal_bal', 'DIM', 'configuredcode'), (15, 'cal_bal', 'DIM', 'wbs');
