-- G3: adjustment and diff bills to unaudit and delete. Account 1001: adj 1 (pooled, waiting), adj 2, diff 11, all audited
-- without voucher; account 1002: adj 3 with a voucher, diff 12 without.
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fcreatetype, fbillstatus, fisvoucher) VALUES
 (1, 'ADJ-1', 1001, 'G', 'C', '0'), (2, 'ADJ-2', 1001, 'G', 'C', '0'), (3, 'ADJ-3', 1002, 'G', 'C', '1');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fadjustamt) VALUES (101, 1, 1, 10), (201, 2, 1, 20), (301, 3, 1, 30);
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fcostaccount, fcreatetype, fisvoucher) VALUES
 (11, 'DIFF-11', 1001, 'G', '0'), (12, 'DIFF-12', 1002, 'G', '0');
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq) VALUES (1101, 11, 1), (1201, 12, 1);
INSERT INTO t_cal_intimebufferpool (fid, fentityobject, fbillid, fstatus) VALUES (91, 'cal_costadjust_subentity', 1, 'A');
