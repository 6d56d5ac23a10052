-- G1, added to G1.sql: the group account 2001 keeps its book in currency 7 (rate 1 -> 7: 0.2881, direct quote),
-- so CR-2's 60 becomes 17.286, rounded to 17.29, and its unit cost 17.29 / 5 = 3.458.
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (7, 'HKD', 'Dollar', 2, 4);
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fcalbycostelement, fexratetableid) VALUES (62, 'P2', 'Group policy', 7, '1', 1);
UPDATE t_cal_costaccount SET fcalpolicyid = 62 WHERE fid = 2001;
INSERT INTO t_bd_exrate_tree (fid, fexratetable, forgcurid, fcurid, fexcval, fquotetype, feffectdate) VALUES (1, 1, 1, 7, 0.2881, '0', '2024-01-01');
