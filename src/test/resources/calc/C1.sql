-- C1 in-time costing, FIFO account 801 (start and current period 601, March 2026), divide basis: material.
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) VALUES (683799445774680063, 'material', '');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fprecision) VALUES (61, 'PCS', 0);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (101, 'M101', 'Steel'), (102, 'M102', 'Copper');
INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (21, 'M');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (601, '202603', 21, 2026, 3, '2026-03-01', '2026-03-31');
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (301, 'D1', 'material');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement, fcurrencyid) VALUES (501, 'P1', '1', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, fdividebasisid) VALUES (801, 'ZB01', 'Book 1', '1', 'C', 901, 501, 301);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (851, 901);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (852, 851, 1, 801, 601, 601, '1');
INSERT INTO t_cad_subelement (fid, fnumber, fsyncflag, ftype, fdefaultvalue) VALUES (31, 'S31', '1', '001', '1'), (32, 'S32', '1', '002', '1'), (33, 'S33', '1', '005', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (51, 41, 31), (52, 42, 32), (53, 43, 33);
-- opening bill 1101 (FIFO): material 101 two layers (10 pcs: 100 + 20; 5 pcs: 60), material 102 one layer (8 pcs: 40)
INSERT INTO t_cal_initbill (fid, fbillno, fcostaccountid, fcalorgid, fbillstatus, flocalcurrencyid, fauditdate, fbookdate, fperiodid) VALUES
 (1101, 'INIT-1', 801, 901, 'C', 1, '2026-02-28', '2026-02-28', 601);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, famount, fbaseunitid, faccounttype, fstockindate, fcalrangeid) VALUES
 (2101, 1101, 1, 101, 10, 120, 61, 'C', '2026-01-10', 0), (2102, 1101, 2, 101, 5, 60, 61, 'C', '2026-02-10', 0), (2103, 1101, 3, 102, 8, 40, 61, 'C', '2026-02-11', 0);
INSERT INTO t_cal_initbill_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, famount, funitprice) VALUES
 (3101, 2101, 1, 41, 31, 10, 100, 10), (3102, 2101, 2, 42, 32, 10, 20, 2), (3103, 2102, 1, 41, 31, 5, 60, 12), (3104, 2103, 1, 41, 31, 8, 40, 5);
