-- T1: queue-type reassignment of cost account 1001, business object im_purinbill, current period 2026-01.
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('cal_task_type', 'realtime');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Monthly');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
  VALUES (11, '202601', '2026-01', 1, 2026, 1, '2026-01-01 00:00:00', '2026-01-31 00:00:00', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname) VALUES (1001, 'CA01', 'Cost account 1');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcurrentperiodid, fisenabled) VALUES (1, 1, 1001, 11, '1');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase inbound');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformidid) VALUES (71, 'BT71', 'Purchase inbound type', 'im_purinbill');
INSERT INTO t_im_purinbill (fid, fbillno) VALUES (501, 'PI-501');
-- the setting: bills of im_purinbill in account 1001 queue as inbound (A)
INSERT INTO t_cal_queuesetting (fid, fcostaccountid, fbilltypeid, fqueuetype, fenable) VALUES (1, 1001, 'im_purinbill', 'A', '1');
-- 2001: bill 501 exists, matches the setting -> 0 / -1
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fbizentityobjectid, fbizbillid, fbookdate, fcalbilltype) VALUES (2001, 1001, 'im_purinbill', 501, '2026-01-05 10:00:00', 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (3001, 2001, 'A', '1', 1);
-- 2002: bill 502 is gone, no match, OUT after the period end -> 1 / 1
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fbizentityobjectid, fbizbillid, fbookdate, fcalbilltype) VALUES (2002, 1001, 'im_purinbill', 502, '2026-02-03 10:00:00', 'OUT');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (3002, 2002, 'A', '0', -1);
-- 2003: before the period, 2004: account type D -> both untouched
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fbizentityobjectid, fbizbillid, fbookdate, fcalbilltype) VALUES (2003, 1001, 'im_purinbill', 501, '2025-12-20 10:00:00', 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (3003, 2003, 'A', '1', 1);
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fbizentityobjectid, fbizbillid, fbookdate, fcalbilltype) VALUES (2004, 1001, 'im_purinbill', 501, '2026-01-10 10:00:00', 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (3004, 2004, 'D', '1', 1);
-- adjustment bill (business type A -> 0) and standard cost difference bill (B -> 1) of bill type 71
INSERT INTO t_cal_costadjustbill (fid, fcostaccountid, fbilltypeid, fbookdate, fbiztype) VALUES (4001, 1001, 71, '2026-01-15 10:00:00', 'A');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (5001, 4001, 'A', '1', -1);
INSERT INTO t_cal_stdcostdiff (fid, fcostaccount, fbilltypeid, fbookdate, fbiztype) VALUES (6001, 1001, 71, '2026-01-20 10:00:00', 'B');
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, faccounttype, fqueuetype, fsignnum) VALUES (7001, 6001, 'A', '0', -1);
