-- E1/E2: calc org 100 with owners 101 (closed to 2023-12-31) and 102 (never closed); user 1.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'CO', 'Calc org'), (101, 'O1', 'Owner 1'), (102, 'O2', 'Owner 2');
INSERT INTO t_bd_accountingsys (fid) VALUES (10);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (11, 10, 1, 100, 101), (12, 10, 2, 100, 102);
INSERT INTO t_cal_closeaccounttable (fid, fownerid, fclosedate, fisleaf, fpreviousid) VALUES (1001, 101, '2023-12-31', '1', 0);
-- Bill dates: owner 101's saved purchase-in 6001 of 2024-01-20 (cost record 5001, in-cal bill 5501 of cost account 1,
-- in 2024-01) and 6002 of 2024-02-05, which is after the close date.
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (2401, '202401', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
 (2402, '202402', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid) VALUES (1, 'P1', 'Policy', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fcalorgid, fcalpolicyid) VALUES (1, 'CA1', 'Account 1', '1', 100, 1);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (21, 20, 1, 1, 2401, 2401, '1');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, fbizdate, fbookdate) VALUES (6001, 'PI-1', 'A', '2024-01-20', '2024-01-20'), (6002, 'PI-2', 'A', '2024-02-05', '2024-02-05');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fownerid) VALUES (6101, 6001, 1, 101), (6102, 6002, 1, 101);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbizbillid, fcostaccountid, fbookdate, fperiodid, fcalbilltype, fcalbillid, fisinitbill) VALUES
 (5001, 'CR-1', 6001, 1, '2024-01-20', 2401, 'IN', 5501, '0'), (5002, 'CR-2', 6002, 1, '2024-02-05', 2402, 'IN', 5502, '0');
INSERT INTO t_cal_incalbill (fid, fbillno, fbookdate) VALUES (5501, 'IC-1', '2024-01-20'), (5502, 'IC-2', '2024-02-05');
