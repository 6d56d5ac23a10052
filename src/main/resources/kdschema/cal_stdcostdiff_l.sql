-- 标准成本差异单多语言表：表头 fid 的备注，按语言 flocaleid 一行
CREATE TABLE IF NOT EXISTS t_cal_stdcostdiff_l (fpkid VARCHAR(64) NOT NULL PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fremark VARCHAR(255));
