-- H5: the record-cost check (RecordCostCheckPlugin) reads split children through CalHugeInQueryHelper, here in
-- batches of one id. Parents 3001 (cost 100, children 60 + 30: found) and 3002 (cost 50, children 20 + 30: clean).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('huge_in_batch_size', '1');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (24001, '202401', 2024, 1, '2024-01-01', '2024-01-31 23:59:59');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus) VALUES (1001, 'CA1', 'Account One', 100, '1', 'C');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 100);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES
 (11, 1, 1, 1001, 24001, 24001, '1');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M1', 'Material One');
INSERT INTO t_cal_datacheckitem (fid, fnumber, fname, fplugin, ftips) VALUES
 (9011, 'DC-11', 'record cost', 'kd.fi.cal.business.datacheck.item.RecordCostCheckPlugin', 'children do not add up');
INSERT INTO t_cal_datachecktask (fid, fnumber, fname) VALUES (8011, 'T11', 'record cost');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES (8111, 8011, 1, '1', 9011, 'B');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fcalbilltype,
  fbizentityobjectid, fissplit, fissplitcreate, fwriteoffstatus, fwriteoffperiodid) VALUES
 (3001, 'CR-1', 'C', 1001, 100, 24001, '2024-01-05', 'IN', 'im_purinbill', '1', '0', null, null),
 (3002, 'CR-2', 'C', 1001, 100, 24001, '2024-01-06', 'IN', 'im_purinbill', '1', '0', null, null),
 (3011, 'CR-1A', 'C', 1001, 100, 24001, '2024-01-10', 'IN', 'im_purinbill', '0', '1', 'A', 24001),
 (3012, 'CR-1B', 'C', 1001, 100, 24001, '2024-01-10', 'IN', 'im_purinbill', '0', '1', 'A', 24001),
 (3021, 'CR-2A', 'C', 1001, 100, 24001, '2024-01-11', 'IN', 'im_purinbill', '0', '1', 'A', 24001),
 (3022, 'CR-2B', 'C', 1001, 100, 24001, '2024-01-11', 'IN', 'im_purinbill', '0', '1', 'A', 24001);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fmaterialcost, factualcost, fancestorbillid, fancestorentryid) VALUES
 (30011, 3001, 1, 501, 100, 100, 0, 0), (30021, 3002, 1, 501, 50, 50, 0, 0),
 (30111, 3011, 1, 501, 60, 60, 3001, 30011), (30121, 3012, 1, 501, 30, 30, 3001, 30011),
 (30211, 3021, 1, 501, 20, 20, 3002, 30021), (30221, 3022, 1, 501, 30, 30, 3002, 30021);
