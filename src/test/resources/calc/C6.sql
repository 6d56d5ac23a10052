-- C6 cost-domain calculation order: account 801 of org 901, period 601.
-- Domains 11 -> 12 (material 101, two calc ranges) -> 13 (material 102): one group of three heads;
-- domains 14 -> 15 (material 103, one head, two divide values): one group of one head.
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) VALUES (683799445774680063, '', '');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid) VALUES (801, 'ZB01', 'Book 1', '1', 'C', 901);
INSERT INTO t_cal_costdomain (fid, fdimensionkey, fcostaccountid, fcalorgid, fcalrangeid, fdividebasisval, fcaldimensionval, fperiodid, fmaterialid, faccounttype) VALUES
 (11, '801_701_101', 801, 901, 701, '', '', 601, 101, 'A'),
 (12, '801_702_101', 801, 901, 702, '', '', 601, 101, 'A'),
 (13, '801_701_102', 801, 901, 701, '', '', 601, 102, 'A'),
 (14, '801_703_103_W1', 801, 901, 703, 'W1_', '', 601, 103, 'A'),
 (15, '801_703_103_W2', 801, 901, 703, 'W2_', '', 601, 103, 'A');
INSERT INTO t_cal_costdomaingroup (fid, fsdimensionid, ftdimensionid, fsdimensionkey, ftdimensionkey, fcount, fsmaterialid, ftmaterialid, fissamematerial, fsortid) VALUES
 (21, 11, 12, '801_701_101', '801_702_101', 2, 101, 101, '1', 0),
 (22, 12, 13, '801_702_101', '801_701_102', 1, 101, 102, '0', 0),
 (23, 14, 15, '801_703_103_W1', '801_703_103_W2', 1, 103, 103, '1', 0);
