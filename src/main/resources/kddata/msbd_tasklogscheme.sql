-- 分区任务方案 cal_groupacct_gen：集团核算生成的主任务（按日期切分子任务）与子任务
-- mutex：同一集团核算引擎的生成任务互斥；splitday：子任务按天数切分
-- 表与实体 msbd_tasklogscheme 的元数据一致（entity msbd_tasklogscheme t_msbd_tasklogscheme，entry entryentity t_msbd_tasklogschemeentry）
MERGE INTO t_msbd_tasklogscheme (fid, fnumber, fmainclass, fsubclass) KEY (fid)
VALUES (2000000000000000101, 'cal_groupacct_gen', 'kd.fi.cal.business.groupacct.GroupAcctGenMainTask',
        'kd.fi.cal.business.groupacct.GroupAcctGenSubTask');
MERGE INTO t_msbd_tasklogschemeentry (fentryid, fid, fseq, fparamkey, fparamvalue) KEY (fentryid)
VALUES (2000000000000000102, 2000000000000000101, 1, 'mutex', 'true');
MERGE INTO t_msbd_tasklogschemeentry (fentryid, fid, fseq, fparamkey, fparamvalue) KEY (fentryid)
VALUES (2000000000000000103, 2000000000000000101, 2, 'splitday', '10');
