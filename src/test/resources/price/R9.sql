-- R9: share an amount over cost-record entries; CNY (1) is the standard currency, USD (7) is quoted at 7 CNY.
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (7, 'USD', 'USD', 2, 4);
INSERT INTO t_bd_exrate_tree (fid, fexratetable, forgcurid, fcurid, fexcval, fquotetype, feffectdate) VALUES (1, 1, 7, 1, 7.0, '0', '2026-01-01');
INSERT INTO t_cal_calcostrecord (fid, fcurrencyid) VALUES (101, 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1001, 101, 1, 0, 0);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1002, 101, 2, -1, 10);
INSERT INTO t_cal_calcostrecord (fid, fcurrencyid) VALUES (102, 7);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1003, 102, 1, 1, 10);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1004, 102, 2, 1, 20);
-- a record whose entries have no quantity: a zero standard sum
INSERT INTO t_cal_calcostrecord (fid, fcurrencyid) VALUES (103, 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1005, 103, 1, 0, 0);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost) VALUES (1006, 103, 2, 0, 0);
