-- C3 FIFO month-end balance: account 801 (FIFO by period), start and current period 601 (March 2026); divide basis: material.
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) VALUES (683799445774680063, 'material', '');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fprecision) VALUES (61, 'PCS', 0);
INSERT INTO t_bd_periodtype (fid, fnumber) VALUES (21, 'M');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (601, '202603', 21, 2026, 3, '2026-03-01', '2026-03-31');
INSERT INTO t_cal_dividebasis (fid, fnumber, fdividebasis) VALUES (301, 'D1', 'material');
INSERT INTO t_cal_calpolicy (fid, fnumber, fcalbycostelement, fcurrencyid) VALUES (501, 'P1', '1', 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid, fdividebasisid) VALUES (801, 'ZB01', 'Book 1', '1', 'C', 901, 501, 301);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (851, 901);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (852, 851, 1, 801, 601, 601, '1');
INSERT INTO t_cad_subelement (fid, fnumber, fsyncflag) VALUES (31, 'S31', '1'), (32, 'S32', '1');
-- opening bills (FIFO by period, audited): 1101 material 101 two layers (10 @ 10 + 2, 5 @ 12), material 102 one layer (8 @ 5);
-- 1102 is saved only, 1103 belongs to another account: both are left out
INSERT INTO t_cal_initbill (fid, fbillno, fcostaccountid, fcalorgid, fbillstatus, flocalcurrencyid, fauditdate, fperiodid) VALUES
 (1101, 'INIT-1', 801, 901, 'C', 1, '2026-02-28', 601), (1102, 'INIT-2', 801, 901, 'A', 1, NULL, 601), (1103, 'INIT-3', 802, 901, 'C', 1, '2026-02-28', 601);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, faccounttype, fstockindate, fcalrangeid) VALUES
 (2101, 1101, 1, 101, 10, 61, 'E', '2026-01-10', 0), (2102, 1101, 2, 101, 5, 61, 'E', '2026-02-10', 0), (2103, 1101, 3, 102, 8, 61, 'E', '2026-02-11', 0),
 (2104, 1102, 1, 101, 3, 61, 'E', '2026-02-12', 0), (2105, 1103, 1, 101, 4, 61, 'A', '2026-02-12', 0);
INSERT INTO t_cal_initbill_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, famount, funitprice) VALUES
 (3101, 2101, 1, 41, 31, 10, 100, 10), (3102, 2101, 2, 42, 32, 10, 20, 2), (3103, 2102, 1, 41, 31, 5, 60, 12),
 (3104, 2103, 1, 41, 31, 8, 40, 5), (3105, 2104, 1, 41, 31, 3, 30, 10), (3106, 2105, 1, 41, 31, 4, 40, 10);
-- balance model (old) of the account: dimensions costaccount, material; opening balance of March (period 202602 .. 999999):
-- material 101: 12 pcs, sub-element 31 cost 144, sub-element 32 cost 14; material 102: 8 pcs, 40
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES ('cal_new_balance', 'false');
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_balancemodel', 'MAIN', 'costaccount'), (2, 'cal_balancemodel', 'DIM', 'material');
INSERT INTO t_cal_balance (fid, fcostaccountid, fcalorgid, fperiod, fendperiod, fmaterialid, fcalrangeid) VALUES (4001, 801, 901, 202602, 999999, 101, 0), (4002, 801, 901, 202602, 999999, 102, 0);
INSERT INTO t_cal_balance_detail (fdetailid, fid, fcostelementid, fcostsubelementid, fperiodendqty, fperiodendactualcost) VALUES
 (4101, 4001, 41, 31, 12, 144), (4102, 4001, 42, 32, 12, 14), (4103, 4002, 41, 31, 8, 40);
