-- G2: account 1001 (current period 2024-01, not by cost element). Group 7001 links the transfer-out entry 60011
-- (cost 100) to the transfer-in entry 60021 (cost 90): the adjustment must move 10 onto 60021. Group 7002 is already
-- even (60031: 50 -> 60041: 50).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'new');
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (24001, '202401', 2024, 1, '2024-01-01', '2024-01-31 23:59:59');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fcalbycostelement) VALUES (61, 'P1', 'Policy', 1, '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus, faccountcosttype, fcalpolicyid, fmasterid) VALUES
 (1001, 'CA1', 'Account One', 100, '1', 'C', 'A', 61, 1001);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (11, 1, 1, 1001, 24001, 24001, '1');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_transoutbill', 'im_transoutbill', 'Transfer out'),
 ('im_transinbill', 'im_transinbill', 'Transfer in');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material One');
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (801, 'E1', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (802, 'SE1', 'Material', '1', '001');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (803, 801, 802);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, fperiodid, fbookdate, fbizdate, fauditdate,
  fcalbilltype, fbizentityobjectid, fbizbillid, fisinitbill, fissplitcreate, fcurrencyid, flocalcurrencyid) VALUES
 (6001, 'TO-1', 'C', 1001, 100, 100, 24001, '2024-01-10', '2024-01-10', '2024-01-10', 'OUT', 'im_transoutbill', 4101, '0', '0', 1, 1),
 (6002, 'TI-1', 'C', 1001, 100, 100, 24001, '2024-01-10', '2024-01-10', '2024-01-10', 'IN', 'im_transinbill', 4102, '0', '0', 1, 1),
 (6003, 'TO-2', 'C', 1001, 100, 100, 24001, '2024-01-12', '2024-01-12', '2024-01-12', 'OUT', 'im_transoutbill', 4103, '0', '0', 1, 1),
 (6004, 'TI-2', 'C', 1001, 100, 100, 24001, '2024-01-12', '2024-01-12', '2024-01-12', 'IN', 'im_transinbill', 4104, '0', '0', 1, 1);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fmaterialcost, factualcost, funitactualcost,
  fcostpricesource, fbizbillentryid, faccounttype) VALUES
 (60011, 6001, 1, 501, 100, 10, 100, 100, 10, ',D,', 41011, 'B'), (60021, 6002, 1, 501, 100, 10, 90, 90, 9, ',D,', 41021, 'B'),
 (60031, 6003, 1, 501, 100, 5, 50, 50, 10, ',D,', 41031, 'B'), (60041, 6004, 1, 501, 100, 5, 50, 50, 10, ',D,', 41041, 'B');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost) VALUES
 (600111, 60011, 1, 801, 802, 501, 10, 100), (600211, 60021, 1, 801, 802, 501, 10, 90),
 (600311, 60031, 1, 801, 802, 501, 5, 50), (600411, 60041, 1, 801, 802, 501, 5, 50);
INSERT INTO t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted, fcostfields, fcostcolumn, fgroupno) VALUES
 (7001, 'cal_billgroupsetting', '1', 'actualcost', 'actualcost', 'G1'), (7002, 'cal_billgroupsetting', '1', 'actualcost', 'actualcost', 'G2');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcalentryid, fbookdate, fcostaccountid, fperiodid, fbizbillid) VALUES
 (70011, 7001, 1, '0', 60011, 60011, '2024-01-10', 1001, 24001, 4101), (70012, 7001, 2, '1', 60021, 60021, '2024-01-10', 1001, 24001, 4102),
 (70021, 7002, 1, '0', 60031, 60031, '2024-01-12', 1001, 24001, 4103), (70022, 7002, 2, '1', 60041, 60041, '2024-01-12', 1001, 24001, 4104);
