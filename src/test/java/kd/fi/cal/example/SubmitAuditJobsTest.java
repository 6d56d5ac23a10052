/*
 * Drives the submit and audit jobs P1 to P18 against a database of each test's own, seeded from a
 * script under submitaudit/, then checks the job's text result and the rows left in the
 * cost-accounting tables. Most tests call run(), which opens the database and passes one "bills="
 * argument listing entity:id pairs. Tests that need a changed seed open the database themselves,
 * apply exec() statements and then call JobTests.run directly. sql() returns each row ending in
 * ";" with its columns separated by spaces. A failure in the result reads "ACTION id type n:
 * message", and a run without failures starts with "errors: []".
 */
package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.sql;

import org.junit.jupiter.api.Test;

class SubmitAuditJobsTest {

    /**
     * Uses the default seed bills.sql, so only the database suffix, the job and the bill list
     * vary.
     */
    private static String run(String db, String job, String bills) throws Exception {
        return run(db, "bills.sql", job, bills);
    }

    /**
     * The database is named "submitaudit_" plus the suffix, which keeps each test's rows apart.
     * String.valueOf turns a null job result into "null", so the contains and startsWith checks
     * fail with a message instead of throwing.
     */
    private static String run(String db, String data, String job, String bills) throws Exception {
        JobTests.open("submitaudit_" + db, "submitaudit/" + data);
        return String.valueOf(JobTests.run(job, "bills=" + bills));
    }

    @Test
    void p1SubmitGivesCalBillsAndCostRecords() throws Exception {
        // Bills 11 and 12 are submitted, while bill 13 is a saved bill and ends with a type 5
        // failure, so only two in-cal bills in status B appear.
        String out = run("p1", "P1", "im_purinbill:11,im_purinbill:12,im_purinbill:13");
        assertTrue(out.contains("SUBMIT 13 type 5"), out);
        assertEquals("11 PI-1 B;12 PI-2 B;", sql("select fbizbillid, fbillno, fbillstatus from t_cal_incalbill order by 1"));
        // Bill 11 contributes two entries (501 and 502) and bill 12 one. Ordering by bill id and
        // then entry id fixes the row order, and the filter keeps only records still in status B.
        assertEquals("11 IN 1101 501 10.00 50.00;11 IN 1102 502 4.00 10.00;12 IN 1201 501 5.00 40.00;",
                sql("select r.fbizbillid, r.fcalbilltype, e.fbizbillentryid, e.fmaterialid, cast(e.fbaseqty as decimal(10,2)),"
                        + " cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r join t_cal_calcostrecordentry e"
                        + " on e.fid = r.fid where r.fbillstatus = 'B' order by 1, 3"));
    }

    @Test
    void p1SavedBillIsCancelledAndLeavesNothing() throws Exception {
        String out = run("p1saved", "P1", "im_purinbill:13");
        assertTrue(out.contains("SUBMIT 13 type 5: 业务单据是暂存状态，该任务取消。"), out);
        // Cancelling the task writes no cost record, but the business log still holds one SUBMIT
        // row for bill 13 with fsuccess 5.
        assertEquals("0;", sql("select count(*) from t_cal_calcostrecord"));
        assertEquals("13 SUBMIT 5;", sql("select fbizbillid, factionname, fsuccess from t_cal_businesslog"));
    }

    @Test
    void p6AuditCostsTheOutRecordAtTheMovingAverage() throws Exception {
        String out = run("p6", "P6", "im_purinbill:21,im_saloutbill:22");
        assertTrue(out.startsWith("errors: []"), out);
        // (10 x 4 on hand + 10 x 6 received) / 20 = 5 a unit; 4 out cost 20; 16 left at 80
        assertEquals("IN C 6.00 60.00;OUT C 5.00 20.00;", sql("select r.fcalbilltype, r.fbillstatus,"
                + " cast(e.funitactualcost as decimal(10,2)), cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid order by 1"));
        // The recent-cost row keeps what is left after the issue: 20 - 4 = 16 units at 100 - 20 =
        // 80.
        assertEquals("16.00 80.00;", sql("select cast(frecentqty as decimal(10,2)), cast(frecentcost as decimal(10,2))"
                + " from t_cal_recentcost"));
    }

    @Test
    void p6AccountWithoutCostTypeAuditsItsMovingAverageBills() throws Exception {
        JobTests.open("submitaudit_p6nocosttype", "submitaudit/bills.sql");
        // cost account 1 carries no cost type at all
        exec("update t_cal_costaccount set fcosttypeid = null where fid = 1");
        // A null cost type must still lead to moving-average costing, so the same IN and OUT rows
        // as in the previous test are expected.
        String out = String.valueOf(JobTests.run("P6", "bills=im_purinbill:21,im_saloutbill:22"));
        assertTrue(out.startsWith("errors: []"), out);
        assertEquals("IN C 6.00 60.00;OUT C 5.00 20.00;", sql("select r.fcalbilltype, r.fbillstatus,"
                + " cast(e.funitactualcost as decimal(10,2)), cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid order by 1"));
    }

    @Test
    void p6DefaultBizGroupModelCostsTheOutRecordAndKeepsOnlyCalBillKeys() throws Exception {
        String out = run("p6biz", "bizgroup.sql", "P6", "im_purinbill:21,im_saloutbill:22");
        assertTrue(out.startsWith("errors: []"), out);
        // Only the OUT record is checked, because under this seed the receipt's cost is not what
        // the test is about.
        assertEquals("OUT C 5.00 20.00;", sql("select r.fcalbilltype, r.fbillstatus, cast(e.funitactualcost as decimal(10,2)),"
                + " cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r join t_cal_calcostrecordentry e"
                + " on e.fid = r.fid where r.fcalbilltype = 'OUT'"));
        // the business-group model keeps one key row per cal bill entry instead of saving the cal bills
        assertEquals("21 2101 PI-21 IN;22 2201 SO-22 OUT;", sql("select fbizbillid, fbizbillentryid, fbillno, fcalbilltype"
                + " from t_cal_calbill_pk order by 1"));
        // Adding the two counts gives 0 only if neither the in-cal nor the out-cal bill table
        // holds a row.
        assertEquals("0;", sql("select (select count(*) from t_cal_incalbill) + (select count(*) from t_cal_outcalbill)"));
    }

    @Test
    void p6StandardCostGroupTargetTakesTheGroupCost() throws Exception {
        // Only the issue bill 64 is run, and the group produces the two virtual records whose
        // numbers start with "**DB".
        String out = run("p6std", "groupstd.sql", "P6", "im_saloutbill:64");
        assertTrue(out.startsWith("errors: []"), out);
        // the virtual transfer-in takes no standard cost itself: the group gives it the transfer-out's 3 x 7
        assertEquals("**DBCKSO-64 21.00 ,A,;**DBRKSO-64 21.00 ,E,;", sql("select r.fbillno, cast(e.factualcost as decimal(10,2)),"
                + " e.fcostpricesource from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid"
                + " where r.fbillno like '**DB%' order by 1"));
    }

    /**
     * P7 auditing moves both the cost records and their entries to status C, and also the in- and
     * out-cal bills.
     */
    @Test
    void p7AuditFinalisesRecordsAndCalBillsAndPostsBalances() throws Exception {
        run("p7", "P7", "im_purinbill:21,im_saloutbill:22");
        assertEquals("C C;C C;", sql("select r.fbillstatus, e.fentrystatus from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid"));
        assertEquals("C;C;", sql("select fbillstatus from t_cal_incalbill union all select fbillstatus from t_cal_outcalbill"));
        // Balance posting is counted through the stubbed operation table: one updatebal call for
        // each of the two bills.
        assertEquals("2;", sql("select count(*) from t_stub_operation where fopkey = 'updatebal'"));
    }

    @Test
    void p7OldBalanceModelPostsTheBalanceFromTheAuditedRecords() throws Exception {
        String out = run("p7old", "oldbal.sql", "P7", "im_purinbill:21,im_saloutbill:22");
        assertTrue(out.startsWith("errors: []"), out);
        // in 10 for 60, out 4 for 20
        assertEquals("1 501 202402 10.00 4.00 6.00 40.00;", sql("select fcostaccountid, fmaterialid, fperiod,"
                + " cast(fperiodinqty as decimal(10,2)), cast(fperiodissueqty as decimal(10,2)), cast(fperiodendqty as decimal(10,2)),"
                + " cast(fperiodendactualcost as decimal(10,2)) from t_cal_balance"));
    }

    @Test
    void p18LogsEachActionPerBill() throws Exception {
        // Bill 13 logs fsuccess 5 (cancelled) for both SUBMIT and AUDIT, and bill 21 logs 1 for
        // both. Ordering by bill and then action name gives AUDIT before SUBMIT.
        run("p18", "P18", "im_purinbill:21,im_purinbill:13");
        assertEquals("13 AUDIT 5;13 SUBMIT 5;21 AUDIT 1;21 SUBMIT 1;", sql("select fbizbillid, factionname, fsuccess"
                + " from t_cal_businesslog order by 1, 2"));
    }

    @Test
    void p2AuditStampsTheRecordsWithTheBillsAuditAndPeriod() throws Exception {
        // Bill 21 is audited, while bill 12 fails with type 5 and so keeps its record in status B.
        String out = run("p2", "P2", "im_purinbill:21,im_purinbill:12");
        assertTrue(out.contains("AUDIT 12 type 5"), out);
        // the entries carry the bill's audit time too
        assertEquals("PI-21 2024-02-10 09:00:00 1 2402 C 2024-02-10 09:00:00;", sql("select r.fbillno, r.fauditdate, r.fauditorid,"
                + " r.fperiodid, r.fbillstatus, e.faudittime from t_cal_calcostrecord r join t_cal_calcostrecordentry e"
                + " on e.fid = r.fid where r.fbizbillid = 21"));
        assertEquals("PI-2 B;", sql("select fbillno, fbillstatus from t_cal_calcostrecord where fbizbillid = 12"));
    }

    @Test
    void p2RuleWithoutFilterSyncsAndAuditsTheBill() throws Exception {
        JobTests.open("submitaudit_p2nofilter", "submitaudit/bills.sql");
        // the purchase-in rule has no filter condition
        exec("update t_cal_calbillrule set ffilter_tag = null where fid = 1");
        // With no filter the rule still matches bill 21, so the bill is synced into one record and
        // audited to C with its entry's quantity and cost.
        String out = String.valueOf(JobTests.run("P2", "bills=im_purinbill:21"));
        assertTrue(out.startsWith("errors: []"), out);
        assertEquals("PI-21 C 2101 501 10.00 60.00;", sql("select r.fbillno, r.fbillstatus, e.fbizbillentryid, e.fmaterialid,"
                + " cast(e.fbaseqty as decimal(10,2)), cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid"));
    }

    @Test
    void p4AuditOfAMaterialWithoutStandardCostFailsWithType3() throws Exception {
        // The missing standard cost stops the bill at type 3, and no record is written. The log
        // shows both actions with fsuccess 3, ordered by action name.
        String out = run("p4", "P4", "im_purinbill:31");
        assertTrue(out.contains("AUDIT 31 type 3: 物料“【M3】”没有找到标准成本"), out);
        assertEquals("0;", sql("select count(*) from t_cal_calcostrecord"));
        assertEquals("AUDIT 3;SUBMIT 3;", sql("select factionname, fsuccess from t_cal_businesslog order by 1"));
    }

    @Test
    void p5StandardCostAccountPricesAtTheStandardPrice() throws Exception {
        run("p5", "P5", "im_purinbill:32,im_saloutbill:33");
        // receipt keeps its document cost 90 with standard 70; the out record takes the standard 3 x 7
        assertEquals("IN 90.00 70.00 41;OUT 21.00 21.00 41;", sql("select r.fcalbilltype, cast(e.factualcost as decimal(10,2)),"
                + " cast(e.fstandardcost as decimal(10,2)), e.fmatcostid from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid order by 1"));
    }

    @Test
    void p6FifoCostsTheOutRecordFromTheOldestLayers() throws Exception {
        // Bills 41 and 42 form two receipt layers that the issue 43 consumes oldest first, for a
        // cost of 40.
        String out = run("p6fifo", "P6", "im_purinbill:41,im_purinbill:42,im_saloutbill:43");
        assertTrue(out.startsWith("errors: []"), out);
        assertEquals("40.00;", sql("select cast(e.factualcost as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid where r.fcalbilltype = 'OUT'"));
        // Ordered by end quantity, the first layer is used up (0 at 0) and the second keeps 8
        // units at 40.
        assertEquals("0.00 0.00;8.00 40.00;", sql("select cast(fendqty as decimal(10,2)), cast(fendcost as decimal(10,2))"
                + " from t_cal_balance_fifo order by 1"));
    }

    @Test
    void p3AuditOfOpeningBalancesGivesAuditedOpeningCalBills() throws Exception {
        // Bill 52 fails the date check against the start period of account CA2, while bill 51
        // yields an audited opening cal bill on account 2 with two entries.
        String out = run("p3", "P3", "im_initbill:51,im_initbill:52");
        assertTrue(out.contains("AUDIT 52 type 3: 单据业务日期必须小于成本账簿“CA2（Account 2）”启用期间的开始日期"), out);
        assertEquals("51 2 C 501 5.00 20.00;51 2 C 502 2.00 6.00;", sql("select b.fbizbillid, b.fcostaccountid, b.fbillstatus,"
                + " e.fmaterialid, cast(e.fbaseqty as decimal(10,2)), cast(e.famount as decimal(10,2)) from t_cal_initbill b"
                + " join t_cal_initbillentry e on e.fid = b.fid order by 4"));
        // the check pass before the sync neither saves nor submits opening cal bills
        assertEquals("submit 1;audit 1;", sql("select fopkey, fsuccess from t_stub_operation where fentity = 'cal_initbill'"
                + " order by fcreatetime"));
    }

    @Test
    void p15SubmitSplitsACrossingEntryIntoVirtualTransferRecords() throws Exception {
        // Bill 62 is split into virtual out and in records between centres 302 and 301, plus the
        // real record for centre 302, all on account 3.
        String out = run("p15", "P15", "im_purinbill:62");
        assertTrue(out.startsWith("errors: []"), out);
        // only the first entry (centre 301 for 302) crosses; the last one stays in 301
        assertEquals("**DBCKPI-62 OUT 3 501 302 301;**DBRKPI-62 IN 3 501 301 302;**PI-62 IN 3 501 302 302;",
                sql("select r.fbillno, r.fcalbilltype, r.fcostaccountid, e.fmaterialid, e.fprofitcenterid, e.fcprofitcenterid"
                        + " from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid"
                        + " where r.fbillno like '**%' order by 1"));
        // The account group keeps two record entries, of types 0 and 1.
        assertEquals("0;1;", sql("select e.ftype from t_cal_accountgrouprecord g join t_cal_account_grouprecordentry e"
                + " on e.fid = g.fid order by 1"));
    }

    @Test
    void p15SettleConstantWithAMaterialFilterSetsTheWarehouseOfTheVirtualRecords() throws Exception {
        JobTests.open("submitaudit_p15filter", "submitaudit/bills.sql");
        // centre 302 receives M1 into warehouse WH2; the filter is on the material of the record lines
        exec("INSERT INTO t_bd_warehouse (fid, fnumber, fcreateorgid, fisopenlocation, fenable) VALUES (2, 'WH2', 100, '0', '1')",
                "INSERT INTO t_cal_innersettleconst (fid, fprofitcenterid, fdirection) VALUES (1, 302, '1')",
                "INSERT INTO t_cal_innersettleconstentry (fentryid, fid, fseq, ftargetfieldkey, fbillfilterstr, fconstants) VALUES"
                        + " (1, 1, 1, 'entry.warehouse', '{\"filterRow\":[{\"fieldName\":\"material\",\"compareType\":\"=\","
                        + "\"value\":[{\"value\":\"501\"}]}]}', 2)");
        // Rerunning P15 on the changed seed applies the constant to the lines whose material is
        // 501.
        String out = String.valueOf(JobTests.run("P15", "bills=im_purinbill:62"));
        assertTrue(out.startsWith("errors: []"), out);
        // The transfer-out and the real record, both in centre 302, take warehouse 2. The
        // transfer-in in centre 301 keeps 0 because the constant belongs to centre 302.
        assertEquals("**DBCKPI-62 302 2;**DBRKPI-62 301 0;**PI-62 302 2;", sql("select r.fbillno, e.fprofitcenterid, e.fwarehouseid"
                + " from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid where r.fbillno like '**%' order by 1"));
    }

    @Test
    void p14AuditSetsTheSettlePriceOnTheProfitCentreRecords() throws Exception {
        String out = run("p14", "P14", "im_purinbill:61");
        assertTrue(out.startsWith("errors: []"), out);
        // rule price 7 x 10 on the profit-centre account (3); the legal account (1) keeps none; its receipts
        // take the settle amount as their cost; the transfer out takes account 3's moving average (70 + 60) / 20
        assertEquals("PI-61 1 0.00 0.00 60.00;PI-61 3 7.00 70.00 70.00;**DBCKPI-61 3 7.00 70.00 65.00;**DBRKPI-61 3 7.00 70.00 70.00;",
                sql("select r.fbillno, r.fcostaccountid, cast(e.fintersettleprice as decimal(10,2)),"
                        + " cast(e.flocalsettleamount as decimal(10,2)), cast(e.factualcost as decimal(10,2))"
                        + " from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid"
                        + " where r.fbillno <> '**PI-61' order by r.fid"));
    }

    @Test
    void p14TwoMaterialsGetTheSettlePriceThroughTheirCostDomains() throws Exception {
        // Bill 65 has two materials; each gets price 7, so 4 units make 28 and 2 units make 14.
        String out = run("p14two", "twomaterials.sql", "P14", "im_purinbill:65");
        assertTrue(out.startsWith("errors: []"), out);
        assertEquals("PI-65 501 7.00 28.00;PI-65 502 7.00 14.00;", sql("select r.fbillno, e.fmaterialid,"
                + " cast(e.fintersettleprice as decimal(10,2)), cast(e.flocalsettleamount as decimal(10,2)) from t_cal_calcostrecord r"
                + " join t_cal_calcostrecordentry e on e.fid = r.fid where r.fcostaccountid = 3 and r.fbillno = 'PI-65' order by 2"));
        // Every cost-domain row has storage org 100, owner 100 and the same divide basis value,
        // which is why both materials reach the same settle price.
        assertEquals("100 100 100_100_;", sql("select distinct fstorageorgunitid, fownerid, fdividebasisval from t_cal_costdomain"));
    }

    @Test
    void p1OwnerWithoutCostAccountFailsWithType3AndKeepsNoCalBill() throws Exception {
        // Bill 14 fails at type 3 for its owner, but bill 12 in the same run still gets its cal
        // bill and cost record, so one failing bill does not stop the others.
        String out = run("p1noacct", "P1", "im_purinbill:14,im_purinbill:12");
        assertTrue(out.contains("SUBMIT 14 type 3: 货主“O4（Owner without account）”没有找到可用的成本账簿"), out);
        assertEquals("12;", sql("select fbizbillid from t_cal_incalbill"));
        assertEquals("12;", sql("select fbizbillid from t_cal_calcostrecord"));
    }

    @Test
    void p2ZeroPricedPurchaseInOfAStandardCostMaterialPassesTheAudit() throws Exception {
        // A purchase-in priced at zero still passes the audit: actual cost 0 beside standard cost
        // 70, status C.
        String out = run("p2zero", "P2", "im_purinbill:34");
        assertTrue(out.startsWith("errors: []"), out);
        assertEquals("C 0.00 70.00;", sql("select r.fbillstatus, cast(e.factualcost as decimal(10,2)),"
                + " cast(e.fstandardcost as decimal(10,2)) from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid"));
    }

    @Test
    void p3OpeningBalanceAlreadySyncedIsCancelledWithType5() throws Exception {
        // Bill 5 already has an opening cal bill, so its audit is cancelled with type 5. Each
        // business bill still has exactly one opening cal bill.
        String out = run("p3again", "P3", "im_initbill:5,im_initbill:51");
        assertTrue(out.contains("AUDIT 5 type 5: 执行失败，仍存在同步生成的初始核算单。"), out);
        assertEquals("5 1;51 1;", sql("select fbizbillid, count(*) from t_cal_initbill group by fbizbillid order by 1"));
        // Bill 51 keeps its two entries and gets no duplicates from being run again.
        assertEquals("2;", sql("select count(*) from t_cal_initbillentry e join t_cal_initbill b on e.fid = b.fid"
                + " where b.fbizbillid = 51"));
    }
}
