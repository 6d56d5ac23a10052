-- C7 completing sub-element rows: account 801 (policy 501 by cost element); sub-elements 31 (element 41), 32 and 33 (element 42).
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement) VALUES (501, 'P1', '1');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid) VALUES (801, 'ZB01', 'Book 1', '1', 'C', 901, 501);
INSERT INTO t_cad_subelement (fid, fnumber, fsyncflag) VALUES (31, 'S31', '1'), (32, 'S32', '1'), (33, 'S33', '0');
INSERT INTO t_cad_costelement (fid, fnumber) VALUES (41, 'E41'), (42, 'E42');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (51, 41, 31), (52, 42, 32), (53, 42, 33);
-- cost records: 1001 audited (entry 2001 has 31, entry 2002 has 31 and 32), 1002 saved only
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fbillstatus, flocalcurrencyid, fbookdate) VALUES (1001, 801, 'C', 1, '2026-03-05'), (1002, 801, 'A', 1, '2026-03-06');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid) VALUES
 (2001, 1001, 1, 101, 10, 61), (2002, 1001, 2, 102, 5, 61), (2003, 1002, 1, 101, 2, 61);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost) VALUES
 (3001, 2001, 1, 41, 31, 101, 10, 100), (3002, 2002, 1, 41, 31, 102, 5, 50), (3003, 2002, 2, 42, 32, 102, 5, 5), (3004, 2003, 1, 41, 31, 101, 2, 20);
-- opening bill 1101 (entry 2101 has 31), adjustment bill 1201 (entry 2201 has 32)
INSERT INTO t_cal_initbill (fid, fcostaccountid, fbillstatus, flocalcurrencyid) VALUES (1101, 801, 'A', 1);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, fyearinqty, fyearissueqty) VALUES (2101, 1101, 1, 101, 8, 61, 8, 0);
INSERT INTO t_cal_initbill_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, famount) VALUES (3101, 2101, 1, 41, 31, 101, 8, 80);
INSERT INTO t_cal_costadjustbill (fid, fcostaccountid, fbillstatus, fcurrencyid) VALUES (1201, 801, 'A', 1);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid) VALUES (2201, 1201, 1, 101);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt) VALUES (3201, 2201, 1, 42, 32, 101, 7);
