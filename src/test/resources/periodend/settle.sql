-- E3/E4: calc org 100 with owners 101 (closed to 2024-01-31) and 102 (never closed); monthly periods 2024-01..03.
-- Cost account 1 is in 2024-02 (started 2024-01) with an audited, enabled calc range and two FIFO layers
-- left at the end of 2024-02; cost account 2 is disabled.
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'CO', 'Calc org'), (101, 'O1', 'Owner 1'), (102, 'O2', 'Owner 2');
INSERT INTO t_bd_accountingsys (fid) VALUES (10);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (11, 10, 1, 100, 101), (12, 10, 2, 100, 102);
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES
 (2401, '202401', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
 (2402, '202402', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
 (2403, '202403', '2024-03', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
INSERT INTO t_cal_booktype (fid, fnumber, fname, fgroupcosttype) VALUES (1, 'B1', 'Legal', 'A');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcalbycostelement) VALUES (1, 'P1', 'Policy', 1, '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalsystemid, fbooktypeid, fcalpolicyid, faccountcosttype) VALUES
 (1, 'CA1', 'Account 1', '1', 'C', 100, 10, 1, 1, 'A'),
 (2, 'CA2', 'Account 2', '0', 'C', 100, 10, 1, 1, 'A');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (20, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (21, 20, 1, 1, 2401, 2402, '1'), (22, 20, 2, 2, 2401, 2402, '1');
INSERT INTO t_cal_calrange (fid, fcostaccountid, fstatus, fenable) VALUES (30, 1, 'C', '1'), (31, 2, 'C', '1');
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (32, 30, 1), (33, 31, 1);
INSERT INTO t_cal_closeaccounttable (fid, fownerid, fclosedate, fisleaf, fpreviousid) VALUES (1001, 101, '2024-01-31', '1', 0);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material 1');
INSERT INTO t_cal_balance_fifo (fid, fcostaccountid, fcalrptid) VALUES (40, 1, 77);
INSERT INTO t_cal_bal_fifo_period (fid, fcostaccountid, fperiodid, fmaterialid, fbillentryid, fcostsubelement, fbeginqty, fbegincost, fbeginunitcost, fendqty, fendcost, fendunitcost, fcalrptid) VALUES
 (41, 1, 2402, 501, 7001, 0, 0, 0, 0, 5, 50, 10, 77),
 (42, 1, 2402, 501, 7002, 0, 0, 0, 0, 3, 36, 12, 77);
MERGE INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) KEY (fid) VALUES (683799445774680063, 'material,', 'costaccount,');
-- Settle check item 9001: no unaudited cost-estimate bill in the period (bill 60 is audited).
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES (9001, 'CK1', 'Estimate bills audited', 'kd.fi.cal.business.datacheck.item.CalOutEstimateStatusCheck', 'Audit the estimate bills');
INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus, fcalorgid, festimatedate) VALUES (60, 'EST-1', 'C', 100, '2024-02-10');
