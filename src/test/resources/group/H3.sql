-- H3: outsourced-in bills 4101 and 4102 (im_mdc_ominbill) were audited; their material write-off records are 9201, 9202
-- (bill 4101, purchase-side) and 9211 (bill 4102, simple). Cost records 6101 (4101) and 6102 (4102) are not grouped.
MERGE INTO t_cal_setting (fid) KEY (fid) VALUES (683799445774680063);
INSERT INTO t_cal_setting_ominbiztype (fpkid, fid, fbasedataid) VALUES (1, 683799445774680063, 'im_mdc_ominbill'),
 (2, 683799445774680063, 'im_ospurinbill');
MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('acctgroup_model', 'new');
INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'u1', 'User One');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org One');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_mdc_ominbill', 'im_mdc_ominbill', 'Outsourced in'),
 ('im_ospurinbill', 'im_ospurinbill', 'Outsourced purchase in');
INSERT INTO t_im_oswfrecord (fid, fbillno, forgid) VALUES (9201, 'OW-1', 100), (9202, 'OW-2', 100);
INSERT INTO t_im_oswfrecordentry (fentryid, fid, fseq, fbillid, fbilltypeid, fbillno) VALUES
 (92011, 9201, 1, 4101, 'im_mdc_ominbill', 'OMI-1'), (92021, 9202, 1, 4101, 'im_mdc_ominbill', 'OMI-1');
INSERT INTO t_im_mdc_omwrfrecord (fid, fbillno, forgid) VALUES (9211, 'MW-1', 100);
INSERT INTO t_im_mdc_omwrfrecordentry (fentryid, fid, fseq, fbillid, fbilltypeid, fbillno) VALUES
 (92111, 9211, 1, 4102, 'im_mdc_ominbill', 'OMI-2');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizbillid, fbizentityobjectid) VALUES
 (6101, 'CR-1', 'C', 1001, 4101, 'im_mdc_ominbill'), (6102, 'CR-2', 'C', 1001, 4102, 'im_mdc_ominbill');
