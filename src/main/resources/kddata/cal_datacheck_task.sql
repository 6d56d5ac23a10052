-- 关账、结账检查的检查任务：CloseAccountFacade、SettleAccountFacade 按固定id记入检查结果（checktask）
MERGE INTO t_cal_datachecktask (fid, fnumber, fname) KEY (fid) VALUES (1255063777360084992, 'closeaccount_check', '关账检查');
MERGE INTO t_cal_datachecktask (fid, fnumber, fname) KEY (fid) VALUES (1266490172376219648, 'settleaccount_check', '结账检查');
