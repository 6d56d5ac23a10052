-- 不生成凭证(DAP-N)的单据：来源单据 fsourcebillid 与其核算组织 forgid，按单据类型各一表
CREATE TABLE IF NOT EXISTS t_cal_calcostrecord_dapn (fid BIGINT NOT NULL PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_cal_costadjustbill_dapn (fid BIGINT NOT NULL PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_cal_stdcostdiff_dapn (fid BIGINT NOT NULL PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_cal_diffgroupbill_dapn (fid BIGINT NOT NULL PRIMARY KEY, fsourcebillid BIGINT, forgid BIGINT);
