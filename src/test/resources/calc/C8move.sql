-- C8 onto targets that are not written back: fee-share record 702 (payable 9002 row 9201, freight, 7.00) shares 5.00 onto
-- entry 2503 (moving average: an adjustment bill) and 2.00 onto entry 2504 (standard cost: a std-cost diff bill) of record 1502.
RUNSCRIPT FROM 'src/test/resources/calc/C8.sql';
INSERT INTO t_ap_finapbill (fid, fbillno, fcurrencyid, fexchangerate, fexratedate, fistaxdeduction) VALUES (9002, 'AP-2', 1, 1, '2026-03-12', '0');
INSERT INTO t_ap_finapbillentry (fentryid, fid, fseq, fe_amount, fe_allocatedamt, fe_unallocatedamt) VALUES (9201, 9002, 1, 7, 0, 7);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fbookdate, fbizdate, fauditdate, flocalcurrencyid,
 fbizbillid, fbizentityobjectid, fperiodid, fstorageorgunitid, fisinitbill, fissplitcreate, fisvoucher) VALUES
 (1502, 'IN-2', 'C', 'IN', 901, 801, '2026-03-04', '2026-03-04', '2026-03-04', 1, 8502, 'im_purinbill', 601, 901, '0', '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, faccounttype, fcalentryid, factualcost, funitactualcost,
 fmaterialcost, ffee, fprocesscost, fmanufacturecost, fresource, ftotalsharefee) VALUES
 (2503, 1502, 1, 101, 4, 'A', 2503, 40, 10, 40, 0, 0, 0, 0, 0), (2504, 1502, 2, 102, 2, 'D', 2504, 20, 10, 20, 0, 0, 0, 0, 0);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES
 (3503, 2503, 1, 41, 31, 4, 40, 10), (3504, 2504, 1, 41, 31, 2, 20, 10);
INSERT INTO t_cal_feerecord (fid, fcreatetime, fwriteofftypeidid) VALUES (702, '2026-03-12', 1000000000000000201);
INSERT INTO t_cal_feerecordentry (fentryid, fid, fseq, fismianbill, fbillid, fbillentryid, fcalentryid, fbookdate, fexpenseitemid, fmaterialid,
 fshareamount, fsharecurrencyid, fasstacttype, fasstactid) VALUES
 (7021, 702, 1, '1', 9002, 9201, 0, '2026-03-12', 61, 0, 7, 1, 'bd_supplier', 0),
 (7022, 702, 2, '0', 1502, 0, 2503, '2026-03-04', 0, 101, 5, 1, ' ', 0),
 (7023, 702, 3, '0', 1502, 0, 2504, '2026-03-04', 0, 102, 2, 1, ' ', 0);
-- the balance dimensions, account 801 as its own master, 2503 in moving-average range 40 with all its 4 units on hand:
-- nothing goes on to issues
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'MAIN', 'costaccount'), (2, 'cal_bal', 'DIM', 'material'),
 (3, 'cal_bal', 'DIM', 'warehouse');
UPDATE t_cal_costaccount SET fmasterid = fid;
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (41, 'DB1', 'storageorgunit');
INSERT INTO t_cal_calrange (fid, fnumber, fcostaccountid, fstatus, fenable, faccounttype, fdividebasisid, fheadcalorgid) VALUES (40, 'R1', 801, 'C', '1', 'A', 41, 901);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq) VALUES (42, 40, 1);
UPDATE t_cal_calcostrecordentry SET fcalrangeid = 40 WHERE fentryid = 2503;
INSERT INTO t_cal_recentcost (fid, fcalorgid, fcostaccountid, fmaterialid, fcalrangeid, fstorageorgunitid, fcostsubelementid, frecentqty) VALUES
 (45, 901, 801, 101, 40, 0, 31, 4);
