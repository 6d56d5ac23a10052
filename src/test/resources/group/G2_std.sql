-- G2, added to G2.sql: group 7001 is costed by standard cost (its entries of type D), so the 10 it lacks on 60021
-- goes to a std-cost-diff bill instead of an adjustment bill.
UPDATE t_cal_calcostrecordentry SET faccounttype = 'D' WHERE fentryid IN (60011, 60021);
INSERT INTO t_bal_bizdatafield (fid, fbalentity, fdatatype, ffield) VALUES (1, 'cal_bal', 'DIM', 'storageorgunit'),
 (2, 'cal_bal', 'DIM', 'material'), (3, 'cal_bal', 'DIM', 'mversion'), (4, 'cal_bal', 'DIM', 'assist'), (5, 'cal_bal', 'DIM', 'lot'),
 (6, 'cal_bal', 'DIM', 'warehouse'), (7, 'cal_bal', 'DIM', 'location'), (8, 'cal_bal', 'DIM', 'invtype'), (9, 'cal_bal', 'DIM', 'invstatus'),
 (10, 'cal_bal', 'DIM', 'ownertype'), (11, 'cal_bal', 'DIM', 'owner'), (12, 'cal_bal', 'DIM', 'project'), (13, 'cal_bal', 'DIM', 'tracknumber'),
 (14, 'cal_bal', 'DIM', 'configuredcode'), (15, 'cal_bal', 'DIM', 'wbs');
