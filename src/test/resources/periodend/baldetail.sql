-- E10: account 1 is calculated by cost element, account 2 is not; sub-elements 801 (material, default; element 701)
-- and 802 (fee; element 702). Material 501 of account 1 moved in 2024-01 (row 1) and 2024-02 (row 2) on the default
-- sub-element; its fee row 3 stays from 2024-01 on. Account 2's row passes through unchanged.
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fcalbycostelement) VALUES (1, 'P1', 'By element', '1'), (2, 'P2', 'Plain', '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fcalorgid, fcalpolicyid) VALUES (1, 'CA1', 'Account 1', '1', 100, 1), (2, 'CA2', 'Account 2', '1', 100, 2);
INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype, fdefaultvalue) VALUES (801, 'S01', 'Material', '1', '001', '1'), (802, 'S02', 'Fee', '1', '002', '0');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (1, 701, 801), (2, 702, 802);
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'MAIN', 'costaccount'), (2, 'cal_bal', 'DIM', 'material'), (3, 'cal_bal', 'DIM', 'costsubelement');
INSERT INTO t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, fperiod, fendperiod, fcostelementid, fcostsubelementid,
  fbaseqty, fbaseqty_in, fbaseqty_out, fbaseqty_bal, factualcost, factualcost_in, factualcost_out, factualcost_bal) VALUES
 (1, 1, 100, 501, 202401, 202401, 701, 801, 0, 10, 0, 10, 0, 100, 0, 100),
 (2, 1, 100, 501, 202402, 999912, 701, 801, 10, 0, 4, 6, 100, 0, 40, 60),
 (3, 1, 100, 501, 202401, 999912, 702, 802, 0, 0, 0, 0, 0, 20, 0, 20),
 (4, 2, 100, 502, 202401, 999912, 701, 801, 0, 3, 0, 3, 0, 30, 0, 30);
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_bal_data_compression', 'true');
