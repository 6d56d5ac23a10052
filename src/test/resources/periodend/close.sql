-- E1/E2: calc org 100 with owners 101 (closed to 2023-12-31) and 102 (never closed); user 1.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'CO', 'Calc org'), (101, 'O1', 'Owner 1'), (102, 'O2', 'Owner 2');
INSERT INTO t_bd_accountingsys (fid) VALUES (10);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (11, 10, 1, 100, 101), (12, 10, 2, 100, 102);
INSERT INTO t_cal_closeaccounttable (fid, fownerid, fclosedate, fisleaf, fpreviousid) VALUES (1001, 101, '2023-12-31', '1', 0);
