-- T4: first-time upgrade of the estimate book mode of orgs 100, 200, 300 (cost accounts 1001, 1002, 1003).
-- the application parameters of the stand-in (the table it makes on first use)
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL,
  fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue) VALUES ('scmc', '10', 0, 0, 'KC0001', 'B', 'true');
INSERT INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue) VALUES ('scmc', '10', 0, 0, 'KC0005', 'B', 'true');
-- org 300 discharges once at the start of each period
INSERT INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue) VALUES ('/KIUHEXROK3D', '10', 300, 0, 'dischargetype', 'S', 'B');
INSERT INTO t_bd_scmbizfin_param (fid, fnumber, fname, fenable, fupgrade) VALUES (2502499809672311808, 'SCM_BIZ_FIN_PARAM', 'Params', '1', '0');
INSERT INTO t_org_pattern (fid, fpatterntype) VALUES (1, '1');
INSERT INTO t_org_org (fid, fnumber, fname, forgpatternid) VALUES (100, 'O100', 'Org 100', 1);
INSERT INTO t_org_org (fid, fnumber, fname, forgpatternid) VALUES (200, 'O200', 'Org 200', 1);
INSERT INTO t_org_org (fid, fnumber, fname, forgpatternid) VALUES (300, 'O300', 'Org 300', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable) VALUES (1001, 'CA01', 'Cost account 1', 100, '1');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable) VALUES (1002, 'CA02', 'Cost account 2', 200, '1');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable) VALUES (1003, 'CA03', 'Cost account 3', 300, '1');
INSERT INTO t_gl_accountbookstype (fid, faccounttype) VALUES (1, '1');
INSERT INTO t_gl_accountbookstype (fid, faccounttype) VALUES (2, '2');
-- books of the cost accounts: org 100 has a main (501) and a secondary (502) book
INSERT INTO t_gl_accountbook (fid, fnumber, fenable, fbookstypeid, forgid) VALUES (501, 'B501', '1', 1, 100);
INSERT INTO t_gl_accountbook (fid, fnumber, fenable, fbookstypeid, forgid) VALUES (502, 'B502', '1', 2, 100);
INSERT INTO t_gl_accountbook (fid, fnumber, fenable, fbookstypeid, forgid) VALUES (503, 'B503', '1', 1, 200);
INSERT INTO t_gl_accountbook (fid, fnumber, fenable, fbookstypeid, forgid) VALUES (504, 'B504', '1', 1, 300);
INSERT INTO t_gl_accountbook_b (fentryid, fid, fb_app) VALUES (5011, 501, '/KIUHEXROK3D');
INSERT INTO t_gl_accountbook_relbook (fpkid, fentryid, fbasedataid) VALUES (50111, 5011, 1001);
INSERT INTO t_gl_accountbook_b (fentryid, fid, fb_app) VALUES (5021, 502, '/KIUHEXROK3D');
INSERT INTO t_gl_accountbook_relbook (fpkid, fentryid, fbasedataid) VALUES (50211, 5021, 1001);
INSERT INTO t_gl_accountbook_b (fentryid, fid, fb_app) VALUES (5031, 503, '/KIUHEXROK3D');
INSERT INTO t_gl_accountbook_relbook (fpkid, fentryid, fbasedataid) VALUES (50311, 5031, 1002);
INSERT INTO t_gl_accountbook_b (fentryid, fid, fb_app) VALUES (5041, 504, '/KIUHEXROK3D');
INSERT INTO t_gl_accountbook_relbook (fpkid, fentryid, fbasedataid) VALUES (50411, 5041, 1003);
-- the books serve the payables of their orgs too (the upgrade by org finds them so)
INSERT INTO t_gl_accountbook_o (fentryid, fid, fo_app, fo_relateorgid) VALUES (5012, 501, '+HKZHSKFXOX', 100);
INSERT INTO t_gl_accountbook_o (fentryid, fid, fo_app, fo_relateorgid) VALUES (5022, 502, '+HKZHSKFXOX', 100);
INSERT INTO t_gl_accountbook_o (fentryid, fid, fo_app, fo_relateorgid) VALUES (5032, 503, '+HKZHSKFXOX', 200);
INSERT INTO t_gl_accountbook_o (fentryid, fid, fo_app, fo_relateorgid) VALUES (5042, 504, '+HKZHSKFXOX', 300);
-- payables: every org finished its initialisation and has a business payable with a voucher
INSERT INTO t_ap_init (fid, forgid, fisfinishinit) VALUES (1, 100, '1');
INSERT INTO t_ap_init (fid, forgid, fisfinishinit) VALUES (2, 200, '1');
INSERT INTO t_ap_init (fid, forgid, fisfinishinit) VALUES (3, 300, '1');
INSERT INTO t_ap_busbill (fid, forgid) VALUES (701, 100);
INSERT INTO t_ap_busbill (fid, forgid) VALUES (702, 200);
INSERT INTO t_ap_busbill (fid, forgid) VALUES (703, 300);
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr) VALUES (1, 701, 9701, 'generatevoucher');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr) VALUES (2, 702, 9702, 'generatevoucher');
INSERT INTO t_ai_daptracker (fid, fsourcebillid, fvoucherid, fopr) VALUES (3, 703, 9703, 'generatevoucher');
-- periods and current periods
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Monthly');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
  VALUES (10, '202512', '2025-12', 1, 2025, 12, '2025-12-01 00:00:00', '2025-12-31 00:00:00', '0');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
  VALUES (11, '202601', '2026-01', 1, 2026, 1, '2026-01-01 00:00:00', '2026-01-31 00:00:00', '0');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcurrentperiodid, fisenabled) VALUES (1, 1, 1001, 11, '1');
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcurrentperiodid, fisenabled) VALUES (2, 1, 1002, 11, '1');
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcurrentperiodid, fisenabled) VALUES (3, 1, 1003, 11, '1');
-- purchase inbound is a purchase business object; account 1001 has a purchase inbound record with a voucher last period
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase inbound');
INSERT INTO t_cal_setting (fid) VALUES (683799445774680063);
INSERT INTO t_cal_setting_purbiztype (fpkid, fid, fbasedataid) VALUES (1, 683799445774680063, 'im_purinbill');
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fperiodid, fbizentityobjectid, fisfivoucher) VALUES (2001, 1001, 10, 'im_purinbill', '1');
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fperiodid, fbizentityobjectid, fisfivoucher) VALUES (2003, 1003, 11, 'im_purinbill', '0');
