-- H4: write-off records 9001, 9002 (main bill 4001), 9003 (main bill 4002) and 9004 (no main bill) go out by main bill,
-- one main bill per call. Cost-record entries: 50011 (10 / 3 stored as 3.33: repaired), 50012 (consistent: kept),
-- 50013 (standard 20 / 3 stored as 6.67: repaired), 50014 (no quantity: its unit costs kept).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('wf_split_mainbill_size', '1');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_ap_verifyrecord (fid, fbillno, fverifyseq, fbilltype, fbillid, fbillentryid, fbillstatus, forgid) VALUES
 (9001, 'V-1', 1, 'im_purinbill', 4001, 40011, 'C', 100), (9002, 'V-2', 2, 'im_purinbill', 4001, 40012, 'C', 100),
 (9003, 'V-3', 3, 'im_purinbill', 4002, 40021, 'C', 100), (9004, 'V-4', 4, 'im_purinbill', 0, 0, 'C', 100);
INSERT INTO t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid, fe_billentryid, fe_billno, fe_billtype, fe_iswrittenoff) VALUES
 (90011, 9001, 1, 5001, 50011, 'AP-1', 'ap_finapbill', '0'), (90021, 9002, 1, 5001, 50012, 'AP-1', 'ap_finapbill', '0'),
 (90031, 9003, 1, 5002, 50021, 'AP-2', 'ap_finapbill', '0'), (90041, 9004, 1, 5003, 50031, 'AP-3', 'ap_finapbill', '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, flocalcurrencyid, fbizbillid) VALUES (6001, 'CR-1', 'C', 1, 4001), (6002, 'CR-2', 'C', 1, 4002);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbaseqty, factualcost, funitactualcost, fstandardcost, funitstandardcost) VALUES
 (50011, 6001, 1, 3, 10, 3.33, 0, 0), (50012, 6001, 2, 4, 10, 2.5, 0, 0), (50013, 6001, 3, 3, 0, 0, 20, 6.67),
 (50014, 6001, 4, 0, 5, 2, 0, 0);
