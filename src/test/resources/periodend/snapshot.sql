-- E5/E6: cost account 1 moves to 2024-03 (period 2403); snapshot on, files under /tmp/cal-periodend (tests use a temp folder).
-- Balance rows cover [period, endperiod): 1 and 2 are open at the end of 2024-02, 3 starts in 2024-03, 4 ended in 2024-01, 5 is another account's.
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (2402, '202402', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
 (2403, '202403', '2024-03', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fcalorgid) VALUES (1, 'CA1', 'Account 1', '1', 100), (2, 'CA2', 'Account 2', '1', 100);
INSERT INTO t_cal_balance (fid, fcostaccountid, fcalorgid, fperiod, fendperiod, fyear, fmonth, fmaterialid, fperiodbeginqty, fperiodbeginactualcost, fperiodendqty, fperiodendactualcost) VALUES
 (1, 1, 100, 202401, 202403, 2024, 1, 501, 0, 0, 10, 100),
 (2, 1, 100, 202402, 999912, 2024, 2, 502, 4, 44, 6, 66),
 (3, 1, 100, 202403, 999912, 2024, 3, 501, 10, 100, 12, 120),
 (4, 1, 100, 202401, 202402, 2024, 1, 503, 1, 10, 0, 0),
 (5, 2, 100, 202401, 999912, 2024, 1, 501, 0, 0, 7, 70);
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('settle_is_balparquet', 'true');
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '/tmp/cal-periodend');
