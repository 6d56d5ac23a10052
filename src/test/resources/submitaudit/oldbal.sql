-- P7 in the old balance model (cal_new_balance false, daily_bal true): the module keeps the balance in cal_balance.
RUNSCRIPT FROM 'src/test/resources/submitaudit/bills.sql';
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_new_balance', 'false'), ('daily_bal', 'true');
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_balancemodel', 'MAIN', 'costaccount'),
 (2, 'cal_balancemodel', 'DIM', 'material'), (3, 'cal_balancemodel', 'DIM', 'owner'), (4, 'cal_balancemodel', 'DIM', 'storageorgunit');
