-- H1: purchase-in 4001 was audited. Its write-off records: 9001 (not yet taken: re-run) and 9002 (already on cost
-- record 6001: skipped); 9003 belongs to 4002 (not in the run). Business logs: 8001 (4001, failed "3": re-run),
-- 8002 (4001, succeeded), 8003 (4002, failed "4": not in the run).
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_ap_verifyrecord (fid, fbillno, fverifyseq, fbilltype, fbillid, fbillentryid, fbillstatus, forgid) VALUES
 (9001, 'V-1', 1, 'im_purinbill', 4001, 40011, 'C', 100), (9002, 'V-2', 2, 'im_purinbill', 4001, 40012, 'C', 100),
 (9003, 'V-3', 3, 'im_purinbill', 4002, 40021, 'C', 100);
INSERT INTO t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid, fe_billentryid, fe_billno, fe_billtype, fe_iswrittenoff) VALUES
 (90011, 9001, 1, 5001, 50011, 'AP-1', 'ap_finapbill', '0'), (90021, 9002, 1, 5001, 50012, 'AP-1', 'ap_finapbill', '0'),
 (90031, 9003, 1, 5002, 50021, 'AP-2', 'ap_finapbill', '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, flocalcurrencyid, fbizbillid) VALUES (6001, 'CR-1', 'C', 1, 4001), (6002, 'CR-2', 'C', 1, 4002);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost, fwriteoffid) VALUES (60011, 6001, 1, 10, 100, 9002), (60021, 6002, 1, 10, 100, 0);
INSERT INTO t_cal_businesslog (fid, fbizbillid, factionname, fsuccess, fservicetype) VALUES
 (8001, 4001, 'AUDIT', '3', 'CalBizService'), (8002, 4001, 'AUDIT', '1', 'CalBizService'), (8003, 4002, 'AUDIT', '4', 'CalBizService');
-- Outsourced-in 4201 (material write-off record 9301, no failed log) and outsourced purchase-in 4301 (record 9401,
-- failed log 8004 "3": re-run).
INSERT INTO t_im_mdc_omwrfrecord (fid, fbillno, forgid) VALUES (9301, 'MW-1', 100);
INSERT INTO t_im_mdc_omwrfrecordentry (fentryid, fid, fseq, fbillid) VALUES (93011, 9301, 1, 4201);
INSERT INTO t_im_oswfrecord (fid, fbillno, forgid) VALUES (9401, 'OW-1', 100);
INSERT INTO t_im_oswfrecordentry (fentryid, fid, fseq, fbillid) VALUES (94011, 9401, 1, 4301);
INSERT INTO t_cal_businesslog (fid, fbizbillid, factionname, fsuccess, fservicetype) VALUES
 (8004, 9401, 'MATERIALWRITEOFF', '3', 'CalBizService');
