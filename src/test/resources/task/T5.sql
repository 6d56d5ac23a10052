-- T5: voucher write-back repair of cost records and cost adjustment bills.
INSERT INTO t_gl_voucher (fid, fbillno) VALUES (9001, 'V-001');
INSERT INTO t_gl_voucher (fid, fbillno) VALUES (9002, 'V-002');
-- created vouchers: 9001 (financial, A) for 2001 and 2002, 9002 (temporary, B) for 2005
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (1, 2001, 9001, 'generatevoucher', 'cal_costrecord_subentity');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (2, 2002, 9001, 'generatevoucher', 'cal_costrecord_subentity');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (3, 2005, 9002, 'generatetempvoucher', 'cal_costrecord_subentity');
-- 2001, 2005: not written back; 2002: written back already
INSERT INTO t_cal_calcostrecord (fid, fbillno) VALUES (2001, 'CR-2001');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum) VALUES (2002, 'CR-2002', '1', '1', 9001, 'V-001');
INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fvouchertype, fvouchersource) VALUES (1, 9001, 2002, 'A', 'A');
INSERT INTO t_cal_calcostrecord (fid, fbillno) VALUES (2005, 'CR-2005');
-- deleted voucher 9003 of 2003 and 2004; the tracker still has 2004's row
INSERT INTO t_cal_calcostrecord (fid, fbillno, fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum) VALUES (2003, 'CR-2003', '1', '1', 9003, 'V-003');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum) VALUES (2004, 'CR-2004', '1', '1', 9003, 'V-003');
INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fvouchertype, fvouchersource) VALUES (2, 9003, 2003, 'A', 'A');
INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fvouchertype, fvouchersource) VALUES (3, 9003, 2004, 'A', 'A');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (4, 2004, 9003, 'generatevoucher', 'cal_costrecord_subentity');
-- adjustment bills: 4001 has a voucher not written back, 4002 kept the id of a deleted voucher, 4003 is right
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (5, 4001, 9001, 'generatevoucher', 'cal_costadjust_subentity');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr, fbilltypeid) VALUES (6, 4003, 9002, 'generatevoucher', 'cal_costadjust_subentity');
INSERT INTO t_cal_costadjustbill (fid, fisvoucher, fvoucherid) VALUES (4001, '0', 0);
INSERT INTO t_cal_costadjustbill (fid, fisvoucher, fvoucherid) VALUES (4002, '1', 9004);
INSERT INTO t_cal_costadjustbill (fid, fisvoucher, fvoucherid) VALUES (4003, '1', 9002);
