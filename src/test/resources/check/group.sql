-- Group items in the old group model (run after d1.sql on the same store): task 8003.
-- Group 7201 (bill group): source entry 30021 (100) and target 30511 (60) differ (found); group 7202: 30601 = 30611 (100).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'old');
INSERT INTO t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted, fcostcolumn, fcostfields) VALUES
 (7201, 'cal_billgroupsetting', '1', 'actualcost', ''), (7202, 'cal_billgroupsetting', '1', 'actualcost', '');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid, fbookdate) VALUES
 (72011, 7201, 1, '0', 30021, 1001, 24001, '2024-01-06'), (72012, 7201, 2, '1', 30511, 1001, 24001, '2024-01-17'),
 (72021, 7202, 1, '0', 30601, 1001, 24001, '2024-01-18'), (72022, 7202, 2, '1', 30611, 1001, 24001, '2024-01-18');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) VALUES (305111, 30511, 1, 60), (306111, 30611, 1, 100);
INSERT INTO t_cal_datachecktask (fid, fnumber, fname) VALUES (8003, 'T3', 'group items');
INSERT INTO t_cal_datachecktaskentry (fentryid, fid, fseq, fentryenable, fcheckitemid, flevel) VALUES
 (8322, 8003, 2, '1', 9022, 'B'), (8323, 8003, 3, '1', 9023, 'B'), (8324, 8003, 4, '1', 9024, 'B');
-- the entries' sub-element (material) and local currency (CNY of d1.sql, 2 decimals)
INSERT INTO t_cad_subelement (fid, fnumber, fname) VALUES (9101, 'SE1', 'Material');
UPDATE t_cal_costrecord_detail SET fcostsubelementid = 9101 WHERE fentryid IN (30021, 30511, 30601, 30611);
UPDATE t_cal_calcostrecord SET flocalcurrencyid = 1 WHERE fid IN (3002, 3051, 3060, 3061);
-- Write-off groups (subcontract material, 24): 7301 issues 100 (entry 30021) against a receipt of material cost 60
-- (30511): found; 7302 issues 100 against 100 (30601).
INSERT INTO t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted, fcostcolumn, fcostfields) VALUES
 (7301, 'cal_writeoffgroupsetting', '1', '', ''), (7302, 'cal_writeoffgroupsetting', '1', '', '');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid, fbookdate) VALUES
 (73011, 7301, 1, '0', 30021, 1001, 24001, '2024-01-06'), (73012, 7301, 2, '1', 30511, 1001, 24001, '2024-01-17'),
 (73021, 7302, 1, '0', 30021, 1001, 24001, '2024-01-06'), (73022, 7302, 2, '1', 30601, 1001, 24001, '2024-01-18');
