-- 存货核算DB参数：参数键 fkey，参数值 fvalue（文本）；按组织区分的参数键为“参数键+组织id”
CREATE TABLE IF NOT EXISTS t_cal_dbparam (
    fkey VARCHAR(100) NOT NULL PRIMARY KEY,
    fvalue VARCHAR(500),
    fdescription VARCHAR(255)
);
