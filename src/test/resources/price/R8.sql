-- R8: provision bill 601 (February) and its successor 602 (March). 6021 and 6023 have nothing to replenish
-- (removed; 6024 moves from seq 4 to 2); 6021 and 6022 continue 6011 and 6012 (closed at 202603).
INSERT INTO t_cal_price_provbill (fid, fbillno, fisinitbill) VALUES (601, 'PP-601', '0');
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6011, 601, 1, 0, 4, 202603);
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6012, 601, 2, 0, 6, 202603);
INSERT INTO t_cal_price_provbill (fid, fbillno, fisinitbill) VALUES (602, 'PP-602', '0');
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6021, 602, 1, 6011, 0, 999999);
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6022, 602, 2, 6012, 5, 999999);
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6023, 602, 3, 0, 0.00, 999999);
INSERT INTO t_cal_price_proventry (fentryid, fid, fseq, fpreentryid, freplenishamount, fendperiod) VALUES (6024, 602, 4, 0, 2, 999999);
-- stock-age column maps: the cost record's bookdate comes from its own bookdate; a map of another report is ignored
INSERT INTO t_scmc_report_colmap (fid, frepoentity, fsrcentity, fsysdata, fmapinfo_tag) VALUES (1, 'cal_stock_age_col_repo', 'cal_costrecord_subentity', '1', '{"repocol":["material","bookdate"],"fullsrccol":["entry.material","bookdate"]}');
INSERT INTO t_scmc_report_colmap (fid, frepoentity, fsrcentity, fsysdata, fmapinfo_tag) VALUES (2, 'other_repo', 'cal_initbill', '1', '{"repocol":["bookdate"],"fullsrccol":["x"]}');
