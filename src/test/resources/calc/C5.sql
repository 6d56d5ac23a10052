-- C5 business-group records. Account 801 (org 901, accounting system 951 with owner 911, current period 601).
-- Multi-bill group 701 (setting 51, type A): transfer-out 8001 entry 8101 (source, cost record 1401 entry 2401, 4 pcs)
-- and transfer-in 8002 entry 8102 (target, cost record 1402 entry 2402, 4 pcs).
-- Single-bill setting 52 (type C) for direct transfers, by the bill's own entry (A): bill 8003 entry 8103 gives
-- the out record 1403 (entry 2403, 3 pcs) and the in record 1404 (entry 2404, 3 pcs).
INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (21, 'M');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (601, '202603', 21, 2026, 3, '2026-03-01', '2026-03-31');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (101, 'M101', 'Steel'), (102, 'M102', 'Copper');
INSERT INTO t_cal_booktype (fid, fnumber, fisingroup) VALUES (401, 'B1', '0');
INSERT INTO t_bd_accountingsys (fid, fnumber) VALUES (951, 'SYS1');
INSERT INTO t_bd_accountingsysentry (fentryid, fid, fseq, fbizacctorgid, fbizorgid) VALUES (952, 951, 1, 901, 911);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalsystemid, fbooktypeid, faccountcosttype) VALUES
 (801, 'ZB01', 'Book 1', '1', 'C', 901, 951, 401, 'A');
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (851, 901);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (852, 851, 1, 801, 601, 601, '1');
INSERT INTO t_cad_subelement (fid, fnumber, fsyncflag) VALUES (31, 'S31', '1');
INSERT INTO t_im_bizgroupsetting (fid, fnumber, fgrouptype, fenable) VALUES (51, 'BG-A', 'A', '1'), (52, 'BG-C', 'C', '1');
INSERT INTO t_im_bizgroupsettingentry (fentryid, fid, fseq, fformidid, freltype) VALUES (53, 52, 1, 'im_transdirbill', 'A');
INSERT INTO t_im_bgrecord (fid, fbgsettingid, fiscompleted, fgroupvalue) VALUES (701, 51, '1', 'TR-1');
INSERT INTO t_im_bgrecordentry (fentryid, fid, fseq, ftype, fbizbillid, fbizentryid, fbookdate, fbillno, fownerid, fformid, fmaterialid) VALUES
 (7011, 701, 1, '0', 8001, 8101, '2026-03-05', 'TO-1', 911, 'im_transoutbill', 101),
 (7012, 701, 2, '1', 8002, 8102, '2026-03-06', 'TI-1', 911, 'im_transinbill', 101);
INSERT INTO t_im_invscheme (fid, fnumber, fisinupdate, fisoutupdate) VALUES (71, 'OUT', '0', '1'), (72, 'IN', '1', '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fperiodid,
 fbizbillid, fbizentityobjectid, fcalbillid, finvschemeid, fissplitcreate, fischargeoff) VALUES
 (1401, 'TO-1', 'C', 'OUT', 901, 801, '2026-03-05', 601, 8001, 'im_transoutbill', 1401, 71, '0', '0'),
 (1402, 'TI-1', 'C', 'IN', 901, 801, '2026-03-06', 601, 8002, 'im_transinbill', 1402, 72, '0', '0'),
 (1403, 'TD-1', 'C', 'OUT', 901, 801, '2026-03-07', 601, 8003, 'im_transdirbill', 1403, 71, '0', '0'),
 (1404, 'TD-1', 'C', 'IN', 901, 801, '2026-03-07', 601, 8003, 'im_transdirbill', 1404, 72, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fweight, faccounttype, fbizbillentryid, fcalentryid,
 fownerid, fisrework) VALUES
 (2401, 1401, 1, 101, 4, 0, 'A', 8101, 2401, 911, '0'), (2402, 1402, 1, 101, 4, 0, 'A', 8102, 2402, 911, '0'),
 (2403, 1403, 1, 102, 3, 0, 'A', 8103, 2403, 911, '0'), (2404, 1404, 1, 102, 3, 0, 'A', 8103, 2404, 911, '0');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_transdirbill', 'im_transdirbill', 'Direct transfer'),
 ('im_transoutbill', 'im_transoutbill', 'Transfer out'), ('im_transinbill', 'im_transinbill', 'Transfer in');
