-- C4 bill-group cost allocation, account-level group records (acctgroup_model new), account 801, period 601 (March 2026).
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('acctgroup_model', 'new');
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) VALUES (683799445774680063, '', '');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (1, 'CNY', 'Yuan', 2);
INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate) VALUES (601, '202603', '2026-03-01', '2026-03-31');
INSERT INTO t_cal_booktype (fid, fnumber, fisingroup) VALUES (401, 'B1', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement, fcurrencyid, fconvertmode) VALUES (501, 'P1', '1', 1, 'A');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, fbooktypeid, faccountcosttype) VALUES (801, 'ZB01', 'Book 1', '1', 'C', 901, 501, 401, 'A');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (31, 'S31', 'Material', '1', '001'), (32, 'S32', 'Labour', '1', '002');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (51, 41, 31), (52, 42, 32);
-- group 701 (open): source entry 2001 (10 pcs, 100 + 20) -> targets 2002 (4 pcs) and 2003 (6 pcs): by quantity
-- group 702 (completed): source entry 2011 (5 pcs, 50) -> targets 2012 (weight 2) and 2013 (weight 3): by weight
INSERT INTO t_cal_accountgrouprecord (fid, fiscompleted, fgroupsettingtype, fgroupsettingid, fcostfields, fcostcolumn) VALUES
 (701, '0', 'cal_billgroupsetting', 0, '31,32', ',materialcost'),
 (702, '1', 'cal_billgroupsetting', 0, '31,32', ',materialcost');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, fcalentryid, ftype, fbaseqty, fweight, fbizbillid, fcostaccountid) VALUES
 (7011, 701, 1, 2001, '0', 10, 0, 5001, 801), (7012, 701, 2, 2002, '1', 4, 1, 5002, 801), (7013, 701, 3, 2003, '1', 6, 1, 5002, 801),
 (7021, 702, 1, 2011, '0', 5, 0, 5011, 801), (7022, 702, 2, 2012, '1', 2, 2, 5012, 801), (7023, 702, 3, 2013, '1', 3, 3, 5012, 801);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalorgid, fperiodid, fbookdate, fauditdate, fbillstatus, fbizbillid, flocalcurrencyid, fissplitcreate, fischargeoffed, fbizentityobjectid, fcalbilltype) VALUES
 (1001, 'OUT-1', 801, 901, 601, '2026-03-02', '2026-03-02', 'C', 5001, 1, '0', '0', 'im_materialreqoutbill', 'OUT'),
 (1002, 'IN-1', 801, 901, 601, '2026-03-03', '2026-03-03', 'C', 5002, 1, '0', '0', 'im_productinbill', 'IN'),
 (1011, 'OUT-2', 801, 901, 601, '2026-03-04', '2026-03-04', 'C', 5011, 1, '0', '0', 'im_materialreqoutbill', 'OUT'),
 (1012, 'IN-2', 801, 901, 601, '2026-03-05', '2026-03-05', 'C', 5012, 1, '0', '0', 'im_productinbill', 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fbaseqty, fiscalculated, faccounttype, fcostpricesource, fmaterialcost) VALUES
 (2001, 1001, 1, 2001, 10, '1', 'A', '', 120), (2002, 1002, 1, 2002, 4, '0', 'A', '', 0), (2003, 1002, 2, 2003, 6, '0', 'A', '', 0),
 (2011, 1011, 1, 2011, 5, '1', 'A', '', 50), (2012, 1012, 1, 2012, 2, '0', 'A', '', 0), (2013, 1012, 2, 2013, 3, '0', 'A', '', 0);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost) VALUES
 (3001, 2001, 1, 41, 31, 100), (3002, 2001, 2, 42, 32, 20), (3011, 2011, 1, 41, 31, 50),
 (3003, 2002, 1, 41, 31, 0), (3004, 2003, 1, 41, 31, 0), (3012, 2012, 1, 41, 31, 0), (3013, 2013, 1, 41, 31, 0);
-- group 700: its source entry 2999 is costed in another account (802), so only its target 2004 is found here
INSERT INTO t_cal_accountgrouprecord (fid, fiscompleted, fgroupsettingtype, fgroupsettingid, fcostfields, fcostcolumn) VALUES (700, '0', 'cal_billgroupsetting', 0, '31,32', ',materialcost');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, fcalentryid, ftype, fbaseqty, fweight, fbizbillid, fcostaccountid) VALUES
 (7001, 700, 1, 2999, '0', 1, 0, 5999, 802), (7002, 700, 2, 2004, '1', 1, 1, 5002, 801);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fbaseqty, fiscalculated, faccounttype, fcostpricesource, fmaterialcost) VALUES (2004, 1002, 3, 2004, 1, '0', 'A', '', 0);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost) VALUES (3005, 2004, 1, 41, 31, 0);
