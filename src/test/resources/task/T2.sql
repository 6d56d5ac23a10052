-- T2: the categories of materials 51 (shared) and 52 (private to org 100) changed to stock types 71 and 72;
-- cost account 1001 of org 100 started in 2020-01 and is in 2020-02 (which runs on past today).
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('cal_task_type', 'realtime');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O100', 'Org 100');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Monthly');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
  VALUES (11, '202001', '2020-01', 1, 2020, 1, '2020-01-01 00:00:00', '2020-01-31 00:00:00', '0');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
  VALUES (12, '202002', '2020-02', 1, 2020, 2, '2020-02-01 00:00:00', '2099-12-31 00:00:00', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fperiodtypeid) VALUES (31, 'CP01', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fstatus) VALUES (1001, 'CA01', 'Cost account 1', 100, 31, '1', 'C');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (1, 1, 1001, 31, 11, 12, '1');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (51, 'M51', 'Shared material');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (52, 'M52', 'Private material');
-- material accounting info: 901 shared (5) -> 71, 902 private to org 100 (7) -> 72
INSERT INTO t_bd_materialcalinfo (fid, fstatus, fcreateorgid, fmasteridid, fctrlstrategy, fgroupid) VALUES (901, 'C', 100, 51, '5', 71);
INSERT INTO t_bd_materialcalinfo (fid, fstatus, fcreateorgid, fmasteridid, fctrlstrategy, fgroupid) VALUES (902, 'C', 100, 52, '7', 72);
-- cost records: 2001 (51) in 2020-01, 2002 (52) in 2020-02, both still of stock type 70
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fbookdate) VALUES (2001, 1001, 100, 100, '2020-01-15 00:00:00');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fownerid, fmaterialid, fstocktypeid) VALUES (3001, 2001, 100, 51, 70);
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fbookdate) VALUES (2002, 1001, 100, 100, '2020-03-10 00:00:00');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fownerid, fmaterialid, fstocktypeid) VALUES (3002, 2002, 100, 52, 70);
-- 2003 (51) before the start of the account
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fbookdate) VALUES (2003, 1001, 100, 100, '2019-12-20 00:00:00');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fownerid, fmaterialid, fstocktypeid) VALUES (3003, 2003, 100, 51, 70);
-- an adjustment bill of 51 in 2020-02
INSERT INTO t_cal_costadjustbill (fid, fcostaccountid, fcalorgid, fbookdate) VALUES (4001, 1001, 100, '2020-02-20 00:00:00');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fownerid, fstorageorgunitid, fmaterialid, fstocktypeid) VALUES (5001, 4001, 100, 100, 51, 70);
-- balances of 51 and 52 in 2020-02 (current) and of 51 in 2020-01 (an earlier period: its balance stays)
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fownerid, fstorageorgunitid, fmaterialid, fperiod, fstocktypeid) VALUES (6001, 1001, 100, 100, 100, 51, 202002, 70);
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fownerid, fstorageorgunitid, fmaterialid, fperiod, fstocktypeid) VALUES (6002, 1001, 100, 100, 100, 52, 202002, 70);
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fownerid, fstorageorgunitid, fmaterialid, fperiod, fstocktypeid) VALUES (6003, 1001, 100, 100, 100, 51, 202001, 70);
