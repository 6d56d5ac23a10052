-- P8 un-audit guards: four purchase inbound bills; 1001 has a vouchered cost record, 1002 a cost
-- record whose adjustment bill has a voucher, 1003 a confirmed downstream expense estimate,
-- 1004 only an unconfirmed one (passes).
INSERT INTO t_im_purinbill (fid, fbillno) VALUES (1001, 'PI-1001'), (1002, 'PI-1002'), (1003, 'PI-1003'), (1004, 'PI-1004');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq) VALUES (2001, 1001, 1), (2002, 1002, 1), (2003, 1003, 1), (2004, 1004, 1);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbizbillid, fisvoucher) VALUES
 (3001, 'CR-1001', 1001, '1'), (3002, 'CR-1002', 1002, '0'), (3003, 'CR-1003', 1003, '0'), (3004, 'CR-1004', 1004, '0');
INSERT INTO t_cal_costadjustbill (fid, fbillno, fisvoucher, fcreatetype) VALUES (4001, 'ADJ-4001', '1', 'B');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid) VALUES (4101, 4001, 1, 3002);
INSERT INTO t_ai_daptracker (fid, fsourcebillid) VALUES (6001, 4001);
INSERT INTO t_botp_tabledefine (fid, ftableid, fentitynumber, fentrykey) VALUES
 (7001, 71, 'im_purinbill', 'billentry'), (7002, 72, 'cal_costestimatebill', 'expenseentity');
INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus) VALUES (5001, 'EST-5001', 'C'), (5002, 'EST-5002', 'B');
INSERT INTO t_botp_bfrow (fid, fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) VALUES
 (8001, 71, 1003, 2003, 72, 5001, 5101), (8002, 71, 1004, 2004, 72, 5002, 5102);
