-- The bills of bills.sql under the default group model (acctgroup_model unset: business groups).
RUNSCRIPT FROM 'src/test/resources/submitaudit/bills.sql';
DELETE FROM t_cal_dbparam WHERE fkey = 'acctgroup_model';
