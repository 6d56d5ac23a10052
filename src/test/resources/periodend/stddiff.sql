-- E9: std-cost-diff bills 4001 (account 1, legal) with two sub-element rows and 4002 (account 3, profit-center type "C")
-- with one; entry 4203 has no data rows and gives no balance row. The JSON index lists the sub-entry columns.
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fcalorgid, faccountcosttype) VALUES (1, 'CA1', 'Account 1', '1', 100, 'A'), (3, 'CA3', 'Account 3', '1', 100, 'C');
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fcostaccount) VALUES (4001, 'SD-1', 1), (4002, 'SD-2', 3);
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fprofitcenterid, fsignnum, fsubentryentity, fnoupdatecalfields) VALUES
 (4101, 4001, 1, 501, 300, 1, '{"index":["id","seq","costelement","costelement_id","costsubelement","costsubelement_id","sub_adjustamt"],"data":[[4111,1,null,701,null,801,2.50],[4112,2,null,701,null,802,-0.50]]}', '{"setnull":["signnum"]}'),
 (4201, 4002, 1, 502, 300, 1, '{"index":["id","seq","costelement","costelement_id","costsubelement","costsubelement_id","sub_adjustamt"],"data":[[4211,1,null,701,null,801,7]]}', ''),
 (4203, 4002, 2, 503, 300, 1, '{"index":["id"]}', '');
