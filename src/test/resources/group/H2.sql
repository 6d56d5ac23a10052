-- H2: revaluation payables. 7001 (from purchase-in 4001) has no estimate-adjust bill: re-estimated, and with it 7003,
-- the write-off revaluation made from 7001. 7002 (also from 4001) already has adjust bill 9101: skipped.
-- 7004 is still saved: skipped.
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_ap_busbill (fid, fbillno, fbillstatus, fisrevaluation, fisadjust, fwriteoffbusiness, forgid) VALUES
 (7001, 'BB-1', 'C', '1', '0', '0', 100), (7002, 'BB-2', 'C', '1', '0', '0', 100),
 (7003, 'BB-3', 'C', '1', '0', '1', 100), (7004, 'BB-4', 'A', '1', '0', '0', 100);
INSERT INTO t_ap_busbillentry (fentryid, fid, fseq, fe_srcbillid, fisallocate) VALUES
 (70011, 7001, 1, 4001, '0'), (70021, 7002, 1, 4001, '0'), (70031, 7003, 1, 7001, '0'), (70041, 7004, 1, 4001, '0');
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcreatetype, fbillstatus) VALUES (9101, 'ADJ-1', 'B-A1', 'C');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid) VALUES (91011, 9101, 1, 7002);
