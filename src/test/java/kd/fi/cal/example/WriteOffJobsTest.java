package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WriteOffJobsTest {

    private static void open(String db, String data) throws Exception {
        JobTests.open("writeoff_" + db, "writeoff/" + data + ".sql");
    }

    private static String run(String job, String... args) {
        return String.valueOf(JobTests.run(job, args));
    }

    /** Cost records of the write-off as "billno status qty materialcost writeoffid;". */
    private static final String RECORDS = "select r.fbillno, r.fwriteoffstatus, cast(e.fbaseqty as decimal(10,2)),"
            + " cast(e.fmaterialcost as decimal(10,2)), e.fwriteoffid from t_cal_calcostrecord r"
            + " join t_cal_calcostrecordentry e on e.fid = r.fid where r.fissplitcreate = '1' order by r.fbillno";

    private static final String ADJUSTS = "select b.fcreatetype, b.fbillstatus, r.fbillno, cast(e.fadjustamt as decimal(10,2))"
            + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"
            + " join t_cal_calcostrecord r on r.fid = e.finvbillid order by r.fbillno";

    @Test
    void p8UnAuditGuards() throws Exception {
        open("p8", "P8");
        String out = run("P8", "entity=im_purinbill", "ids=1001,1002,1003,1004", "entrykey=billentry");
        assertTrue(out.startsWith("UN_AUDIT: 4 record(s), 3 error(s)"), out);
        assertTrue(out.contains("1001 [3] 存在已生成凭证的核算成本记录：CR-1001"), out);
        assertTrue(out.contains("1002 [3] 存在已生成凭证的“采购核销”的成本调整单“ADJ-4001”,不允许反审核。"), out);
        assertTrue(out.contains("1003 [3] 下游存在已确认暂估的费用暂估单（单据编号：EST-5001）。"), out);
        assertTrue(!out.contains("1004 ["), out);
    }

    @Test
    void p8RefusesWhenALaterLinkedEstimateIsConfirmed() throws Exception {
        open("p8later", "P8");
        // PI-1005 links first to the unconfirmed EST-5002, then to the confirmed EST-5001
        exec("INSERT INTO t_im_purinbill (fid, fbillno) VALUES (1005, 'PI-1005')");
        exec("INSERT INTO t_im_purinbillentry (fentryid, fid, fseq) VALUES (2005, 1005, 1)");
        exec("INSERT INTO t_botp_bfrow (fid, fstableid, fsbillid, fsid, fttableid, ftbillid, ftid) VALUES"
                + " (8003, 71, 1005, 2005, 72, 5002, 5103), (8004, 71, 1005, 2005, 72, 5001, 5104)");
        String out = run("P8", "entity=im_purinbill", "ids=1005", "entrykey=billentry");
        assertEquals("UN_AUDIT: 1 record(s), 1 error(s)\n  1005 [3] 下游存在已确认暂估的费用暂估单（单据编号：EST-5001）。", out);
    }

    @Test
    void p9PurchaseWriteOffSplit() throws Exception {
        open("p9", "P9");
        assertEquals("PUR_WRITEOFF: 2 record(s), 0 error(s)", run("P9", "ids=7001,7002"));
        // 4 of 10 written off: A takes 4 at the receipt's cost, B keeps 6; 20 of 20: A takes all, no B
        assertEquals("PI-1001-A-202602-001 A 4.00 40.00 7001;PI-1001-B-202602 B 6.00 60.00 0;"
                + "PI-1002-A-202602-001 A 20.00 200.00 7002;", sql(RECORDS));
        // AP 48 - 40 and 220 - 200 go to audited purchase write-off adjustment bills on the A records
        assertEquals("B C PI-1001-A-202602-001 8.00;B C PI-1002-A-202602-001 20.00;", sql(ADJUSTS));
        assertEquals("1;1;", sql("select fissplit from t_cal_calcostrecord where fid in (3001, 3002)"));
    }

    @Test
    void p9WriteBackAndSecondWriteOffKeepWhatTheyWrite() throws Exception {
        open("p9march", "P9march");
        assertEquals("PUR_WRITEOFF: 2 record(s), 0 error(s)", run("P9", "ids=8001,8005"));
        // 8005 writes the AP price 12.50 back onto the March receipt: material, actual and detail cost 6 x 12.50
        assertEquals("75.00 75.00 75.00;", sql("select cast(e.fmaterialcost as decimal(10,2)), cast(e.factualcost as decimal(10,2)),"
                + " (select cast(sum(d.factualcost) as decimal(10,2)) from t_cal_costrecord_detail d where d.fentryid = e.fentryid)"
                + " from t_cal_calcostrecordentry e where e.fentryid = 3204"));
        assertEquals("PUR_WRITEOFF: 1 record(s), 0 error(s)", run("P9", "ids=8004"));
        // the second write-off of PI-2001 takes 4 more of the 7 left on the B record: 3 at 8.25, tax 12.87 x 3 / 12
        assertEquals("PI-2001-A-202603-001 5.00 41.25 5.36;PI-2001-A-202603-002 4.00 33.00 4.29;PI-2001-B-202603 3.00 24.75 3.22;",
                sql("select r.fbillno, cast(e.fbaseqty as decimal(10,2)), cast(e.fmaterialcost as decimal(10,2)),"
                        + " cast(e.flocaltax as decimal(10,2)) from t_cal_calcostrecord r join t_cal_calcostrecordentry e"
                        + " on e.fid = r.fid where r.fbillno like 'PI-2001%' order by 1"));
    }

    @Test
    void p9AlreadySplitRecordIsRefused() throws Exception {
        open("p9twice", "P9");
        run("P9", "ids=7001");
        String out = run("P9", "ids=7001");
        assertEquals("PUR_WRITEOFF: 1 record(s), 1 error(s)\n  7001 [5] 核销记录已拆单。", out);
        assertEquals(2, sql(RECORDS).split(";").length);
    }

    @Test
    void p10SalesWriteOffSplit() throws Exception {
        open("p10", "P10");
        assertEquals("SALE_WRITEOFF: 2 record(s), 0 error(s)", run("P10", "ids=7201,7202"));
        // 3 of 10 at unit cost 10.50: A 31.50, B 7 units 73.50; 5 of 5: A takes all, no B
        assertEquals("SO-1101-A-202602-001 A 3.00 31.50 7201;SO-1101-B-202602 B 7.00 73.50 0;"
                + "SO-1102-A-202602-001 A 5.00 50.00 7202;", sql(RECORDS));
        // their cost sub-element details follow the split (material sub-element 63), the sources' stay whole
        assertEquals("CR-1101 63 10.00 105.00;CR-1102 63 5.00 50.00;SO-1101-A-202602-001 63 3.00 31.50;"
                + "SO-1101-B-202602 63 7.00 73.50;SO-1102-A-202602-001 63 5.00 50.00;", sql("select r.fbillno, d.fcostsubelementid,"
                + " cast(d.fbaseqty as decimal(10,2)), cast(d.factualcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid join t_cal_costrecord_detail d on d.fentryid = e.fentryid order by r.fbillno"));
        // the sources are split and marked invoice-verified; no adjustment bills for sales
        assertEquals("1 1;1 1;", sql("select fissplit, fissubbillinvoiceverify from t_cal_calcostrecord where fid in (3201, 3202)"));
        assertEquals("", sql(ADJUSTS));
    }

    @Test
    void p10AlreadySplitRecordIsRefused() throws Exception {
        open("p10twice", "P10");
        run("P10", "ids=7202");
        assertEquals("SALE_WRITEOFF: 1 record(s), 1 error(s)\n  7202 [5] 核销记录已拆单。", run("P10", "ids=7202"));
    }

    @Test
    void p11PurchaseUnWriteOffRestoresRecords() throws Exception {
        open("p11", "P9");
        run("P9", "ids=7001,7002");
        assertEquals("PUR_UN_WRITEOFF: 2 record(s), 0 error(s)", run("P11", "ids=7001,7002"));
        // A records and their adjustment bills are gone, the sources are whole and unsplit again
        assertEquals("", sql(RECORDS));
        assertEquals("", sql(ADJUSTS));
        assertEquals("3001 B 0 10.00 100.00;3002 B 0 20.00 200.00;", sql("select r.fid, r.fwriteoffstatus, r.fissplit,"
                + " cast(e.fbaseqty as decimal(10,2)), cast(e.fmaterialcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid order by r.fid"));
        // nothing left to reverse: a silent no-op
        assertEquals("PUR_UN_WRITEOFF: 1 record(s), 0 error(s)", run("P11", "ids=7001"));
    }

    @Test
    void p11RefusedWhileWriteOffServiceStillRuns() throws Exception {
        open("p11running", "P9");
        // the write-off's own service run is logged as still running (success 2) and left no A record
        exec("insert into t_cal_businesslog (fid, fbizbillid, factionname, fsuccess) values (1, 7001, 'PUR_WRITEOFF', '2')");
        String out = run("P11", "ids=7001,7002");
        assertTrue(out.contains("核销后的存货核算服务未执行完成或者执行失败"), out);
        // the batch stops as a whole: no record of it is logged as done
        assertEquals("7001 0;7002 0;", sql("select fbizbillid, fsuccess from t_cal_businesslog"
                + " where factionname = 'PUR_UN_WRITEOFF' order by 1"));
    }

    @Test
    void p16ProfitCenterRecordsGetAdjustments() throws Exception {
        open("p16", "P16");
        assertEquals("PUR_WRITEOFF: 2 record(s), 0 error(s)", run("P16", "ids=7001,7002"));
        // only the legal-entity account 10 is split; account 30's records stay whole
        assertEquals("PI-1001-A-202602-001 A 4.00 40.00 7001;PI-1001-B-202602 B 6.00 60.00 0;"
                + "PI-1002-A-202602-001 A 20.00 200.00 7002;", sql(RECORDS));
        assertEquals("30 CR-1001-P 8.00 7001;30 CR-1002-P 20.00 7002;", sql("select b.fcostaccountid, r.fbillno,"
                + " cast(e.fadjustamt as decimal(10,2)), e.fwfid from t_cal_costadjustbill b join t_cal_costadjustbillentry e"
                + " on e.fid = b.fid join t_cal_calcostrecord r on r.fid = e.finvbillid where b.fcostaccountid = 30 order by r.fbillno"));
    }

    @Test
    void p17ChargedOffWriteOffsAreCheckedAndChargedOff() throws Exception {
        open("p17", "P17");
        assertEquals("PUR_WRITEOFF: 2 record(s), 0 error(s)", run("P17", "ids=7001,7002"));
        assertEquals(3, sql(RECORDS).split(";").length);
        assertEquals("ap_verifyrecord 7001;ap_verifyrecord 7002;",
                sql("select fentity, fbillid from t_stub_operation where fopkey = 'chargeoff' order by fbillid"));
    }

    @Test
    void p17FeeSharedSourceBlocksChargeOff() throws Exception {
        open("p17shared", "P17");
        // a fee share as fee sharing records it (cal_fee_sharedetail)
        exec("insert into t_cal_feesharedetail (fid, fentryid, fsharercdid) values (1, 3101, 1)");
        String out = run("P17", "ids=7001");
        assertEquals("PUR_WRITEOFF: 1 record(s), 1 error(s)\n  7001 [3] 单据“CR-1001”的核算成本记录已费用暂估过或费用分摊过。", out);
        // the split is rolled back
        assertEquals("", sql(RECORDS));
    }

    /** Audited adjustment entries as "createtype record accounttype calrange amount detail-subelement detail-amount;". */
    private static final String DETAILS = "select b.fcreatetype, r.fbillno, e.faccounttype, e.fcalrangeid, cast(e.fadjustamt as decimal(10,2)),"
            + " d.fcostsubelementid, cast(d.fadjustamt as decimal(10,2)) from t_cal_costadjustbill b join t_cal_costadjustbillentry e"
            + " on e.fid = b.fid join t_cal_calcostrecord r on r.fid = e.finvbillid join t_cal_costadjust_detail d on d.fentryid = e.fentryid"
            + " where b.fbillstatus = 'C' order by b.fcreatetype";

    @Test
    void p13PriorPeriodAdjustmentForIssuedShare() throws Exception {
        open("p13", "P13");
        String out = run("P13", "ids=4001");
        // 6 of the 10 received units were issued: 8.00 x 6/10 goes to the entry and its cost-element row
        assertTrue(out.matches("(?s)prior-period adjustment bills:\\n  \\S+ \\[C\\] CR-1101 4.8 from 4001"), out);
        assertEquals("B CR-1001 A 40 8.00 63 8.00;B-A2 CR-1101 A 40 4.80 63 4.80;", sql(DETAILS));
    }

    @Test
    void p13ReachedThroughPurchaseWriteOff() throws Exception {
        open("p13viap9", "P13viaP9");
        assertEquals("PUR_WRITEOFF: 1 record(s), 0 error(s)", run("P9", "ids=7001"));
        // the write-off's adjustment takes the A record's account type and range and its cost-element row;
        // 3 of its 4 units are no longer on hand: 8.00 x 3/4 goes to the issue
        assertEquals("B PI-1001-A-202602-001 A 40 8.00 63 8.00;B-A2 CR-1101 A 40 6.00 63 6.00;", sql(DETAILS));
    }

    @Test
    void p13SwitchedOffByParameter() throws Exception {
        open("p13no", "P13");
        exec("insert into t_stub_appparam values ('/KIUHEXROK3D', '10', 100, 0, 'prevcostadjustparam', 'S', 'no')");
        assertEquals("prior-period adjustment bills:", run("P13", "ids=4001"));
    }

    @Test
    void p12MaterialWriteOffBringsIssuedCostToReceipt() throws Exception {
        open("p12", "P12");
        // an earlier bill-group record whose target is the receipt entry gives way to the write-off groups
        exec("insert into t_cal_accountgrouprecord (fid, fgroupsettingtype) values (9901, 'cal_billgroupsetting')",
                "insert into t_cal_account_grouprecordentry (fentryid, fid, ftype, fcalentryid) values (9902, 9901, '1', 2801)");
        assertEquals("MATERIALWRITEOFF: 2 record(s), 0 error(s)", run("P12", "entity=im_oswfrecord", "ids=9501,9502"));
        // one group per write-off record: issue entry (source, type 0) to receipt entry (target, type 1)
        assertEquals("9501 0 2701 6.00;9501 1 2801 2.00;9502 0 2702 4.00;9502 1 2801 2.00;", sql("select e.fgroupno, e.ftype,"
                + " e.fcalentryid, cast(e.foccupiedqty as decimal(10,2)) from t_cal_account_grouprecordentry e order by e.fgroupno, e.ftype"));
        // the receipt's period is closed: 60.00 + 42.00 of issued material comes as one audited group-cost adjustment
        assertEquals("F C 3801 102.00;", sql("select b.fcreatetype, b.fbillstatus, e.finvbillid, cast(e.fadjustamt as decimal(10,2))"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"));
    }

    @Test
    void p12CountsTheDomainPairWithTheGroupRecordsOfOtherBills() throws Exception {
        open("p12count", "P12");
        // a stored group record of other bills already forms the issue -> receipt domain pair
        exec("insert into t_cal_accountgrouprecord (fid, fgroupsettingtype) values (9911, 'cal_billgroupsetting')",
                "insert into t_cal_account_grouprecordentry (fentryid, fid, ftype, fcalentryid, fcalbillid, fcostrecordentryid, fmaterialid)"
                        + " values (99111, 9911, '0', 9997, 9995, 3712, 501), (99112, 9911, '1', 9996, 9994, 3811, 502)");
        assertEquals("MATERIALWRITEOFF: 1 record(s), 0 error(s)", run("P12", "entity=im_oswfrecord", "ids=9501"));
        assertEquals("2;", sql("select fcount from t_cal_costdomaingroup"));
    }

    @Test
    void p12WithDivideBasisGivesTheSameAdjustment() throws Exception {
        open("p12divide", "P12");
        exec("update t_cal_setting set fdividebasiscols = 'storageorgunit' where fid = 683799445774680063",
                "insert into t_cal_dividebasis (fid, fnumber, fdividebasis) values (41, 'DB1', 'storageorgunit')",
                "update t_cal_costaccount set fdividebasisid = 41 where fid = 10");
        assertEquals("MATERIALWRITEOFF: 2 record(s), 0 error(s)", run("P12", "entity=im_oswfrecord", "ids=9501,9502"));
        assertEquals("F C 3801 102.00;", sql("select b.fcreatetype, b.fbillstatus, e.finvbillid, cast(e.fadjustamt as decimal(10,2))"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"));
        assertEquals("100 100_;", sql("select distinct fstorageorgunitid, fdividebasisval from t_cal_costdomain"));
    }

    @Test
    void p12WithoutGroupSettingIsRefused() throws Exception {
        open("p12nosetting", "P12");
        exec("update t_cal_writeoffgroupsetting set fenable = '0'");
        String out = run("P12", "entity=im_oswfrecord", "ids=9501");
        assertEquals("MATERIALWRITEOFF: 1 record(s), 1 error(s)\n  9501 [3] 找不到对应的核销成组关系配置，请检查核销成组关系配置。", out);
        assertEquals("", sql("select fid from t_cal_costadjustbill"));
    }
}
