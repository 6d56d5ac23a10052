-- R4 with group cost (see common.sql for the data that the pricing jobs share)
RUNSCRIPT FROM 'src/test/resources/price/common.sql';
-- R4group: rework scheme PS05 (cost records, price object R) prices by group cost; account 1 is not costed by
-- cost element (policy 61), so the group cost comes per cost column. Group 801 (open, column materialcost) links
-- the source entry 3051 (10 pcs, material cost 120) to the rework target 3061 (4 pcs, old material cost 36 at 9).
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'new');
INSERT INTO t_cal_booktype (fid, fnumber, fisingroup) VALUES (41, 'B1', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) VALUES (61, 'P1', 1, '0');
UPDATE t_cal_costaccount SET fcalpolicyid = 61, fbooktypeid = 41 WHERE fid = 1;
INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype, fentityobjectid, fgroupcost) VALUES (5, 'PS05', 'Scheme 5', '1', 'R', 'A', '', 'cal_costrecord', '1');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fauditdate, fcurrencyid, flocalcurrencyid, fbizbillid, fisvoucher, fperiodid, fissplitcreate, fischargeoff, fischargeoffed) VALUES
 (305, 'OUT-305', 'C', 'OUT', 10, 1, '2026-03-05', '2026-03-05', 1, 1, 9301, '0', 202603, '0', '0', '0'),
 (306, 'IN-306', 'C', 'IN', 10, 1, '2026-03-06', '2026-03-06', 1, 1, 9302, '0', 202603, '0', '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fmaterialid, fbaseqty, fisrework, fiscalculated, fmaterialcost, funitmaterialcost, factualcost, funitactualcost) VALUES
 (3051, 305, 1, 3051, 501, 10, '0', '1', 120, 12, 120, 12),
 (3061, 306, 1, 3061, 502, 4, '1', '0', 36, 9, 36, 9);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty, factualcost) VALUES
 (30511, 3051, 1, 773175233367685120, 10, 120), (30611, 3061, 1, 773175233367685120, 4, 36);
INSERT INTO t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted, fcostfields, fcostcolumn) VALUES (801, 'cal_billgroupsetting', '0', '773175233367685120', ',materialcost');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcalentryid, fcostrecordentryid, fbaseqty, fweight, fbizbillid, fcostaccountid, fperiodid) VALUES
 (8011, 801, 1, '0', 3051, 3051, 10, 0, 9301, 1, 202603), (8012, 801, 2, '1', 3061, 3061, 4, 1, 9302, 1, 202603);
