-- R7: cost account 1 of org 10 (policy: CNY, rate table 1), current period March 2026; sales-out cal bills
-- in USD (7 CNY a USD): 401 booked 2026-03-15, 402 booked 2026-02-20 (before the current period).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (10, 'ORG10', 'Org 10');
MERGE INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols) KEY (fid) VALUES (683799445774680063, '', '');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'CNY', 2, 4);
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (7, 'USD', 'USD', 2, 4);
INSERT INTO t_bd_exrate_tree (fid, fexratetable, forgcurid, fcurid, fexcval, fquotetype, feffectdate) VALUES (1, 1, 7, 1, 7.0, '0', '2026-01-01');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) VALUES (202602, '202602', 2026, 2, '2026-02-01', '2026-02-28', 1, '0');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) VALUES (202603, '202603', 2026, 3, '2026-03-01', '2026-03-31', 1, '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid, fexratetableid, fsupporttaxamt) VALUES (1, 'POL1', 'Policy 1', 1, 1, 1, '0');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fenable, fstatus, fcalorgid, fcalpolicyid) VALUES (1, 'CA1', 'Cost account 1', '1', 'C', 10, 1);
INSERT INTO t_cal_systemctrl (fid, forgid) VALUES (1, 10);
INSERT INTO t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (1, 1, 1, 1, 202602, 202603, '1');
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('im_saloutbill', 'im_saloutbill', 'Sales out');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (501, 'M501', 'Material 501');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (502, 'M502', 'Material 502');
CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL, fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL, fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL, ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey));
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 10, 0, 'dischargetype', 'S', '1');
INSERT INTO t_stub_appparam VALUES ('/KIUHEXROK3D', '10', 10, 0, 'initbill_need_repeattemp', 'B', 'false');
INSERT INTO t_cal_outcalbill (fid, fbillno, fbillstatus, fbizbillid, fbookdate, fbizdate, fauditdate, fbizentityobjectid, forgid, fcurrencyid, flocalcurrencyid, fisinitbill) VALUES (401, 'CO-401', 'C', 9001, '2026-03-15', '2026-03-15', '2026-03-15', 'im_saloutbill', 10, 7, 7, '0');
INSERT INTO t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseqty, fmaterialcost, ffee, fprocesscost, funitmaterialcost, funitfee, funitprocesscost, flocalsettleamount, fintersettleprice, flocaltax, fownerid, fownertype) VALUES (4011, 401, 1, 90011, 501, 2, 10, 0, 0, 0, 0, 0, 0, 0, 0, 10, 'bos_org');
INSERT INTO t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseqty, fmaterialcost, ffee, fprocesscost, funitmaterialcost, funitfee, funitprocesscost, flocalsettleamount, fintersettleprice, flocaltax, fownerid, fownertype) VALUES (4012, 401, 2, 90012, 502, 3, 9, 3, 0, 0, 0, 0, 0, 0, 0, 10, 'bos_org');
INSERT INTO t_cal_outcalbill (fid, fbillno, fbillstatus, fbizbillid, fbookdate, fbizdate, fauditdate, fbizentityobjectid, forgid, fcurrencyid, flocalcurrencyid, fisinitbill) VALUES (402, 'CO-402', 'C', 9002, '2026-02-20', '2026-02-20', '2026-02-20', 'im_saloutbill', 10, 7, 7, '0');
INSERT INTO t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseqty, fmaterialcost, ffee, fprocesscost, funitmaterialcost, funitfee, funitprocesscost, flocalsettleamount, fintersettleprice, flocaltax, fownerid, fownertype) VALUES (4021, 402, 1, 90021, 501, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 10, 'bos_org');
-- sync rule 1: sales-out bill to out cal bill
INSERT INTO t_cal_calbillrule (fid, fnumber, fenable) VALUES (1, 'R-SALOUT', '1');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (1, 1, 1, 'bookdate', 'bookdate');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (2, 1, 2, 'material', 'material.number');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (3, 1, 3, 'owner', 'owner');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (4, 1, 4, 'baseqty', 'baseqty');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (5, 1, 5, 'nosuchfield', 'baseqty');
-- sync rule 2 has no owner mapping
INSERT INTO t_cal_calbillrule (fid, fnumber, fenable) VALUES (2, 'R-NOOWNER', '1');
INSERT INTO t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) VALUES (6, 2, 1, 'bookdate', 'bookdate');
