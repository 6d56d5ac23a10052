-- C8 fee sharing. Organisation 901 (ORG1) with its main cost account 801 (period 601, March 2026, costed by element).
-- Payable 9001 row 9101 (freight, expense item 61, 30.00) is shared by fee-share record 701 onto the purchase-in cost
-- record 1501: 20.00 onto entry 2501 (material 101, 10 pcs, 100.00) and 10.00 onto entry 2502 (material 102, 5 pcs, 50.00).
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('cal_task_type', 'realtime');
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) VALUES (683799445774680063, 'storageorgunit', '');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in'), ('ap_finapbill', 'ap_finapbill', 'Payable');
INSERT INTO t_bas_billtype (fid, fnumber, fbillformidid) VALUES (91, 'FEE-IN', 'im_purinbill');
INSERT INTO t_cal_setting_expensebilltype (fpkid, fid, fseq, fbasedataid) VALUES (1, 683799445774680063, 1, 91);
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_exratetable (fid, fnumber) VALUES (71, 'RATES');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (901, 'ORG1', 'Calc org');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (101, 'M101', 'Steel'), (102, 'M102', 'Copper');
INSERT INTO t_bd_expenseitem (fid, fnumber, fname) VALUES (61, 'FREIGHT', 'Freight');
INSERT INTO t_im_writeofftype (fid, fnumber, fname) VALUES (1000000000000000201, 'ACTFEE', 'Actual fee share');
INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (21, 'M');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (601, '202603', 21, 2026, 3, '2026-03-01', '2026-03-31');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement, fcurrencyid, fexratetableid) VALUES (501, 'P1', '1', 1, 71);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, faccountcosttype, fismainaccount) VALUES
 (801, 'ZB01', 'Book 1', '1', 'C', 901, 501, 'A', '1');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (851, 901);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (852, 851, 1, 801, 601, 601, '1');
INSERT INTO t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrrencyid, fexratetableid) VALUES (951, 901, 1, 71);
INSERT INTO t_cad_subelement (fid, fnumber, fsyncflag, ftype, fdefaultvalue) VALUES (31, 'S31', '1', '001', '1'), (34, 'S34', '1', '002', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (51, 41, 31), (54, 44, 34);
INSERT INTO t_cad_subelementexpense (fid, forg, fexpenseitem, fsubelement) VALUES (1, 901, 61, 34);
INSERT INTO t_ap_finapbill (fid, fbillno, fcurrencyid, fexchangerate, fexratedate, fistaxdeduction) VALUES (9001, 'AP-1', 1, 1, '2026-03-10', '0');
INSERT INTO t_ap_finapbillentry (fentryid, fid, fseq, fe_amount, fe_allocatedamt, fe_unallocatedamt) VALUES (9101, 9001, 1, 30, 0, 30);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fbizdate, fauditdate, flocalcurrencyid,
 fbizbillid, fbizentityobjectid, fperiodid, fstorageorgunitid, fisinitbill, fissplitcreate, fisvoucher) VALUES
 (1501, 'IN-1', 'C', 'IN', 901, 801, '2026-03-03', '2026-03-03', '2026-03-03', 1, 8501, 'im_purinbill', 601, 901, '0', '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, faccounttype, fcalentryid, factualcost, funitactualcost,
 fmaterialcost, ffee, fprocesscost, fmanufacturecost, fresource, ftotalsharefee) VALUES
 (2501, 1501, 1, 101, 10, 'B', 2501, 100, 10, 100, 0, 0, 0, 0, 0), (2502, 1501, 2, 102, 5, 'B', 2502, 50, 10, 50, 0, 0, 0, 0, 0);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES
 (3501, 2501, 1, 41, 31, 10, 100, 10), (3502, 2502, 1, 41, 31, 5, 50, 10);
INSERT INTO t_cal_feerecord (fid, fcreatetime, fwriteofftypeidid) VALUES (701, '2026-03-10', 1000000000000000201);
INSERT INTO t_cal_feerecordentry (fentryid, fid, fseq, fismianbill, fbillid, fbillentryid, fcalentryid, fbookdate, fexpenseitemid, fmaterialid,
 fshareamount, fsharecurrencyid, fasstacttype, fasstactid) VALUES
 (7011, 701, 1, '1', 9001, 9101, 0, '2026-03-10', 61, 0, 30, 1, 'bd_supplier', 0),
 (7012, 701, 2, '0', 1501, 0, 2501, '2026-03-03', 0, 101, 20, 1, ' ', 0),
 (7013, 701, 3, '0', 1501, 0, 2502, '2026-03-03', 0, 102, 10, 1, ' ', 0);
