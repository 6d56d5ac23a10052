-- G1: group account 2001 (org 900, current period 2024-02) takes the audited January cost records of the legal
-- account 1001 (org 100, current period 2024-02, so January is closed). Two purchase-in records: CR-1 (10 x 10 = 100)
-- and CR-2 (5 x 12 = 60).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'new');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One'), (900, 'GRP', 'Group');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (24001, '202401', 2024, 1, '2024-01-01', '2024-01-31 23:59:59'),
 (24002, '202402', 2024, 2, '2024-02-01', '2024-02-29 23:59:59');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fcalbycostelement) VALUES (61, 'P1', 'Policy', 1, '1');
INSERT INTO t_cal_booktype (fid, fnumber, fname, fgroupcosttype) VALUES (81, 'BT1', 'Legal', 'A'), (82, 'BT2', 'Group', 'C');
INSERT INTO t_bd_accountingsys (fid) VALUES (71);
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (711, 71, 1, 100, 100);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus, faccountcosttype, fcalsystemid, fbooktypeid, fcalpolicyid) VALUES
 (1001, 'CA1', 'Legal One', 100, '1', 'C', 'A', 71, 81, 61), (2001, 'GA1', 'Group One', 900, '1', 'C', 'C', 72, 82, 61);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100), (2, 900);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (11, 1, 1, 1001, 24001, 24002, '1'), (21, 2, 1, 2001, 24001, 24001, '1');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fenable, fstatus, faccounttype) VALUES (3001, 'R1', 2001, '1', 'C', 'B');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');
INSERT INTO t_im_invscheme (fid, fnumber, fzerocost) VALUES (61, 'IS1', '0');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material One');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fbizdate, fauditdate,
  fcalbilltype, fbizentityobjectid, fbizbillid, fbillnumber, fisinitbill, fissplitcreate, fcurrencyid, flocalcurrencyid, finvschemeid) VALUES
 (5001, 'CR-1', 'C', 1001, 100, 24001, '2024-01-05', '2024-01-05', '2024-01-05', 'IN', 'im_purinbill', 4001, 'PI-1', '0', '0', 1, 1, 61),
 (5002, 'CR-2', 'C', 1001, 100, 24001, '2024-01-15', '2024-01-15', '2024-01-15', 'IN', 'im_purinbill', 4002, 'PI-2', '0', '0', 1, 1, 61);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fmaterialcost, factualcost, funitactualcost) VALUES
 (50011, 5001, 1, 501, 100, 10, 100, 100, 10), (50021, 5002, 1, 501, 100, 5, 60, 60, 12);
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL, fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 100, 0, 'isgetstdcost', 'B', 'false'), ('/KIUHEXROK3D', '10', 900, 0, 'isgetstdcost', 'B', 'false');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost, funitactualcost) VALUES
 (500111, 50011, 1, 801, 802, 501, 10, 100, 10), (500211, 50021, 1, 801, 802, 501, 5, 60, 12);
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (801, 'E1', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (802, 'SE1', 'Material', '1', '001');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (803, 801, 802);
-- Adjustment bill ADJ-1 (purchase write-off, 5 on CR-1).
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fbizdate, fcreatetype, fcurrencyid, fauditdate) VALUES
 (7001, 'ADJ-1', 'C', 1001, 100, 24001, '2024-01-20', '2024-01-20', 'B', 1, '2024-01-20');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fadjustamt, finvbillid, finvbillentryid) VALUES
 (70011, 7001, 1, 501, 100, 5, 5001, 50011);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt, fcurrencyid) VALUES
 (700111, 70011, 1, 801, 802, 501, 5, 1);
