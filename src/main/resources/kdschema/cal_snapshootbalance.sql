-- 余额快照：成本记录子要素明细（fmainid）对应的数量与成本，fheadid 为成本记录
CREATE TABLE IF NOT EXISTS t_cal_snapshootbalance (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmainid BIGINT DEFAULT 0,
    fheadid BIGINT DEFAULT 0,
    funitid BIGINT DEFAULT 0,
    fqty DECIMAL(38,10) DEFAULT 0,
    fstandardcost DECIMAL(38,10) DEFAULT 0,
    factualcost DECIMAL(38,10) DEFAULT 0
);
