-- E7: org 100, period 2402. Cost records: 5001 carries its own finance and temp vouchers; 5002 (discharge C,
-- not cleared) is traced through business payable 7002; 5003 (production order 6003) through material use
-- collection entry 7103 and allocation 7203; 5004 (manufacturing in-bill) through finished-cost transfer 7304.
-- Adjustment bills: 8001 carries voucher 9101; 8002 (purchase write-off of cost record 5002) is traced through
-- finance payable 7501. Tracker row 9099 is of another period.
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbizbillid, fbizentityobjectid, fdischargetype, fisfivoucher, ffivoucherid, fistempvoucher, ftempvoucherid) VALUES
 (5001, 'CR-1', 6001, 'im_purinbill', 'A', '1', 9001, '1', 9002),
 (5002, 'CR-2', 6002, 'im_purinbill', 'C', '0', 0, '0', 0),
 (5003, 'CR-3', 6003, 'im_mdc_mftproorder', '', '0', 0, '0', 0),
 (5004, 'CR-4', 6004, 'im_mdc_mftmanuinbill', '', '0', 0, '0', 0);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid) VALUES (5101, 5001, 1, 6101), (5102, 5002, 1, 6102), (5103, 5003, 1, 6103), (5104, 5004, 1, 6104);
INSERT INTO t_ap_busbill (fid, forgid, fisadjust, fisrevaluation) VALUES (7002, 100, '0', '0');
INSERT INTO t_ap_busbillentry (fentryid, fid, fseq, fe_srcentryid) VALUES (7012, 7002, 1, '6102');
INSERT INTO t_sca_matusecollect (fid, forgid, fsourcebillid) VALUES (7003, 100, 6003);
INSERT INTO t_sca_matusecollectentry (fentryid, fid, fseq) VALUES (7103, 7003, 1);
INSERT INTO t_sca_matalloc (fid, forgid, fmatcollect) VALUES (7203, 100, 7103);
INSERT INTO t_aca_finishcosttranfer (fid, forgid, fsourcebill) VALUES (7304, 100, 5004);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcalorgid, fcreatetype, fisvoucher, fvoucherid, fischargeoff) VALUES
 (8001, 'ADJ-1', 100, 'A', '1', 9101, '0'), (8002, 'ADJ-2', 100, 'B', '0', 0, '0');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, fsrcbillid) VALUES (8101, 8001, 1, 5001, 0), (8102, 8002, 1, 5002, 7501);
INSERT INTO t_ai_daptracker (fid, forgid, fperiodid, fbilltypeid, fsourcebillid, fvoucherid) VALUES
 (1, 100, 2402, 'ap_busbill', 7002, 9003), (2, 100, 2402, 'sca_matalloc', 7203, 9004), (3, 100, 2402, 'aca_finishcosttranfer', 7304, 9005),
 (4, 100, 2402, 'ap_finapbill', 7501, 9102), (5, 100, 2401, 'ap_busbill', 7002, 9099);
