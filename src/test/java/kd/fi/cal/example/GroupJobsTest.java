/*
 * Runs the jobs G1, G2, G3 and H1 to H5 through JobTests on databases filled from SQL scripts
 * under "group/", with some tests first changing rows with exec. Each test checks the job's
 * returned text, any business exception it throws, and the resulting table rows read back with
 * sql. The expected sql strings write each row as its columns separated by spaces and ended by a
 * semicolon, and use an empty string for no rows. Several tests run a job twice to check that the
 * second run replaces or keeps the first run's output instead of adding to it.
 */
package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.run;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class GroupJobsTest {

    /**
     * Database names get the prefix "group_" and script paths the folder "group/"; tests load
     * extra scripts by calling this again with the same database name.
     */
    private static void open(String db, String data) throws Exception {
        JobTests.open("group_" + db, "group/" + data);
    }

    /**
     * Gives one row per cost detail line of group account 2001, ordered by bill number, so a
     * record with two detail lines appears twice.
     */
    private static final String GROUP_COPIES = "select r.fbillno, r.fcalorgid, r.fperiodid, e.fmaterialid, e.fbaseqty, e.factualcost,"
            + " e.funitactualcost, e.faccounttype, d.fcostsubelementid, d.factualcost from t_cal_calcostrecord r"
            + " join t_cal_calcostrecordentry e on e.fid = r.fid join t_cal_costrecord_detail d on d.fentryid = e.fentryid"
            + " where r.fcostaccountid = 2001 order by r.fbillno";

    @Test
    void g1CopiesTheClosedMonthIntoTheGroupBook() throws Exception {
        open("g1", "G1.sql");
        // The job takes key=value arguments; billentities limits the copied bill types, here to
        // cost records and cost adjustment bills.
        String[] args = {"groupacct=2001", "startdate=2024-01-01", "enddate=2024-01-31", "billentities=cal_costrecord,cal_costadjustbill"};
        String out = (String) run("G1", args);
        assertEquals("message: \ncal_costrecord CR-1 2024-01-05 period 24001 material 501 qty 10 cost 100"
                + "\ncal_costrecord CR-2 2024-01-15 period 24001 material 501 qty 5 cost 60"
                + "\ncal_costadjustbill ADJ-1 B period 24001 material 501 amount 5", out);
        // CR-2's unit cost of 12 is its cost of 60 over quantity 5. The copies carry org 900 and
        // account type B, with the cost under sub-element 802.
        String copies = "CR-1 900 24001 501 10.0000000000 100.0000000000 10.0000000000 B 802 100.0000000000;"
                + "CR-2 900 24001 501 5.0000000000 60.0000000000 12.0000000000 B 802 60.0000000000;";
        assertEquals(copies, sql(GROUP_COPIES));
        // One row links group account 2001 to legal account 1001.
        assertEquals("2001 1001;", sql("select fgroupcostacctountid, flegalcostaccountid from t_cal_groupcost_createtime"));
        // a second run replaces the copies instead of adding to them
        run("G1", args);
        assertEquals(copies, sql(GROUP_COPIES));
        // There are still two records after the rerun.
        assertEquals("2;", sql("select count(*) from t_cal_calcostrecord where fcostaccountid = 2001"));
        // The adjustment bill is copied too, with amount 5 and create type B.
        assertEquals("900 B 5.0000000000;", sql("select b.fcalorgid, b.fcreatetype, e.fadjustamt from t_cal_costadjustbill b"
                + " join t_cal_costadjustbillentry e on e.fid = b.fid where b.fcostaccountid = 2001"));
    }

    @Test
    void g1ConvertsIntoTheGroupCurrencyAtItsAmountPrecision() throws Exception {
        open("g1cur", "G1.sql");
        open("g1cur", "G1_cur.sql");
        // This run has no billentities argument, unlike the first test.
        run("G1", "groupacct=2001", "startdate=2024-01-01", "enddate=2024-01-31");
        // The unit cost of 3.458 is 17.29 over CR-2's quantity of 5; the entry and its detail line
        // get the same converted amounts.
        assertEquals("17.2900000000 3.4580000000 17.2900000000 3.4580000000;", sql("select e.factualcost, e.funitactualcost, d.factualcost,"
                + " d.funitactualcost from t_cal_calcostrecordentry e join t_cal_costrecord_detail d on d.fentryid = e.fentryid"
                + " join t_cal_calcostrecord r on r.fid = e.fid where r.fcostaccountid = 2001 and r.fbillno = 'CR-2'"));
    }

    @Test
    void g1GivesOnlyBillsAfterTheGroupPeriodALaterPeriod() throws Exception {
        open("g1feb", "G1.sql");
        open("g1feb", "G1_feb.sql");
        run("G1", "groupacct=2001", "startdate=2024-01-01", "enddate=2024-02-29");
        // Only CR-0 lands in period 24002, while the January bills keep 24001.
        assertEquals("CR-0 24002;CR-1 24001;CR-2 24001;CR-3 24001;",
                sql("select fbillno, fperiodid from t_cal_calcostrecord where fcostaccountid = 2001 order by fbillno"));
    }

    @Test
    void g1RefusesAStartDateInAClosedPeriod() throws Exception {
        open("g1closed", "G1.sql");
        KDBizException e = assertThrows(KDBizException.class,
                () -> run("G1", "groupacct=2001", "startdate=2023-12-01", "enddate=2024-01-31"));
        // The message names the closed group account and refuses past-period records, and no
        // record is written.
        assertEquals("“Group One”已结账，不允许生成往期核算成本记录。", e.getMessage());
        assertEquals("0;", sql("select count(*) from t_cal_calcostrecord where fcostaccountid = 2001"));
    }

    @Test
    void g1LeavesOutALegalAccountStillOpen() throws Exception {
        open("g1open", "G1.sql");
        // Moving legal account 1001's current period back to 24001 makes it count as not closed.
        exec("UPDATE t_cal_systemctrlentry SET fcurrentperiodid = 24001 WHERE fcostaccountid = 1001");
        String out = (String) run("G1", "groupacct=2001", "startdate=2024-01-01", "enddate=2024-01-31");
        // The open account is reported in the returned text rather than thrown, and no copy is
        // made.
        assertEquals("message: “Legal One”还未结账，获取数据失败。\r\n", out);
        assertEquals("", sql(GROUP_COPIES));
    }

    /**
     * Reads every standard cost difference bill line, ordered by invoice bill number, with the
     * adjustment amount and the G difference column.
     */
    private static final String STD_DIFF_BILLS = "select b.fcostaccount, b.forgid, b.fbiztype, b.fbillstatus, e.finvbillnum, e.faccounttype,"
            + " e.fadjustamt, e.fdiff_g from t_cal_stdcostdiff b join t_cal_stdcostdiffentry e on e.fid = b.fid order by e.finvbillnum";

    @Test
    void g1WritesTheStandardCostDifferencesOfAStandardCostGroupBook() throws Exception {
        open("g1std", "G1.sql");
        open("g1std", "G1_std.sql");
        // CR-2 gets a second entry like its first: one bill for CR-2 with entries 1 and 2
        exec("UPDATE t_cal_calcostrecordentry SET fcalentryid = fentryid WHERE fid = 5002",
                "INSERT INTO t_cal_calcostrecordentry (fentryid, fcalentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fmaterialcost, factualcost,"
                + " funitactualcost, faccounttype, fstandardcost, funitstandardcost) SELECT 50022, 50022, fid, 2, fmaterialid, fownerid, fbaseqty,"
                + " fmaterialcost, factualcost, funitactualcost, faccounttype, fstandardcost, funitstandardcost FROM t_cal_calcostrecordentry WHERE fentryid = 50021",
                "INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost,"
                + " funitactualcost, fstandardcost, funitstandardcost) SELECT 500221, 50022, 1, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty,"
                + " factualcost, funitactualcost, fstandardcost, funitstandardcost FROM t_cal_costrecord_detail WHERE fdetailid = 500211");
        String[] args = {"groupacct=2001", "startdate=2024-01-01", "enddate=2024-01-31"};
        String out = (String) run("G1", args);
        assertTrue(out.endsWith("\ncal_stdcostdiffbill CR-1 X biztype A period 24001 material 501 amount 20"
                + "\ncal_stdcostdiffbill CR-2 X biztype A period 24001 material 501 amount 10"
                + "\ncal_stdcostdiffbill CR-2 X biztype A period 24001 material 501 amount 10"), out);
        // Each CR-2 entry gets its own diff line, numbered 1 and 2 by fseq.
        assertEquals("CR-1 1;CR-2 1;CR-2 2;", sql("select e.finvbillnum, e.fseq from t_cal_stdcostdiffentry e order by 1, 2"));
        // actual minus standard of each copied record: 100 - 80 and 60 - 50, as purchase order differences (G)
        String bills = "2001 900 A C CR-1 D 20.0000000000 20.0000000000;2001 900 A C CR-2 D 10.0000000000 10.0000000000;"
                + "2001 900 A C CR-2 D 10.0000000000 10.0000000000;";
        assertEquals(bills, sql(STD_DIFF_BILLS));
        // a second run replaces the bills with those of the new copies
        run("G1", args);
        // The same three lines remain after the rerun, not six.
        assertEquals(bills, sql(STD_DIFF_BILLS));
    }

    @Test
    void g1CopiesTheLegalDiffBillsIntoTheGroupBook() throws Exception {
        open("g1diff", "G1.sql");
        open("g1diff", "G1_std.sql");
        open("g1diff", "G1_diff.sql");
        // SD-0 (material 502, ahead of SD-1 by id, same mod) falls under a special actual-cost type (B) in the group range:
        // it is copied as an adjustment bill, and SD-1 after it stays a diff bill
        exec("INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (502, 'M2', 'Material Two')",
                "INSERT INTO t_cal_calrangespentry (fentryid, fid, fseq, fmaterialid, faccounttype) VALUES (30011, 3001, 1, 502, 'B')",
                "INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcostaccount, forgid, fperiodid, fbookdate, fbizdate, fauditdate,"
                        + " fcreatetype, fbiztype, fcurrencyid) SELECT 7991, 'SD-0', fbillstatus, fcostaccount, forgid, fperiodid, fbookdate,"
                        + " fbizdate, fauditdate, fcreatetype, fbiztype, fcurrencyid FROM t_cal_stdcostdiff WHERE fid = 8001",
                "INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fownerid, faccounttype, fadjustamt, fdiff_g, finvbillid,"
                        + " finvbillentryid, finvbillnum, fsubentryentity) SELECT 79911, 7991, 1, 502, fownerid, faccounttype, 3, 3, finvbillid,"
                        + " finvbillentryid, finvbillnum, REPLACE(REPLACE(fsubentryentity, '[800111,1,501', '[799011,1,502'), '\"5\"', '\"3\"')"
                        + " FROM t_cal_stdcostdiffentry WHERE fentryid = 80011");
        // The SQL above adds material 502 with account type B to range 3001 and copies bill 8001's
        // header as SD-0. It also copies entry 80011 as SD-0's entry, with material 502, amount 3
        // and its sub-entry text edited to match.
        String[] args = {"groupacct=2001", "startdate=2024-01-01", "enddate=2024-01-31", "billentities=cal_costrecord,cal_stdcostdiffbill"};
        String out = (String) run("G1", args);
        // The CR-1 line of the output shows the B copy of the diff with amount 5.
        assertTrue(out.contains("\ncal_stdcostdiffbill CR-1 B biztype A period 24001 material 501 amount 5\n"), out);
        String copies = "SD-1 900 24001 B C 50011 D 5.0000000000 5.0000000000;";
        String query = "select b.fbillno, b.forgid, b.fperiodid, b.fcreatetype, b.fbillstatus, e.finvbillentryid, e.faccounttype, e.fadjustamt,"
                + " e.fdiff_g from t_cal_stdcostdiff b join t_cal_stdcostdiffentry e on e.fid = b.fid where b.fcostaccount = 2001 and b.fcreatetype = 'B'";
        // Only SD-1 stays a diff bill of create type B, with amount and G difference both 5.
        assertEquals(copies, sql(query));
        String adjCopies = "SD-0 B 3.0000000000;";
        String adjQuery = "select b.fbillno, b.fcreatetype, e.fadjustamt from t_cal_costadjustbill b join t_cal_costadjustbillentry e"
                + " on e.fid = b.fid where b.fcostaccountid = 2001";
        // SD-0 appears as an adjustment bill with its amount of 3.
        assertEquals(adjCopies, sql(adjQuery));
        // a second run replaces the copies
        run("G1", args);
        assertEquals(copies, sql(query));
        assertEquals(adjCopies, sql(adjQuery));
    }

    /**
     * Reads every cost adjustment bill line in bill id order: create type, status, target entry
     * and amount.
     */
    private static final String ADJ_BILLS = "select b.fcreatetype, b.fbillstatus, e.finvbillentryid, e.fadjustamt from t_cal_costadjustbill b"
            + " join t_cal_costadjustbillentry e on e.fid = b.fid order by b.fid";

    @Test
    void g2AdjustsTheTargetOfAnUnevenGroupOnce() throws Exception {
        open("g2", "G2.sql");
        String out = (String) run("G2", "costaccount=1001");
        // The bill number varies, so the regex allows any non-space text there; one bill of 10 is
        // written for target entry 60021.
        assertTrue(out.matches("cal_costadjust_subentity \\S+ createtype F status C target 60021 amount 10"), out);
        assertEquals("F C 60021 10.0000000000;", sql(ADJ_BILLS));
        // the adjustment closes the difference: a second run finds nothing left to adjust
        run("G2", "costaccount=1001");
        assertEquals("F C 60021 10.0000000000;", sql(ADJ_BILLS));
    }

    @Test
    void g2AdjustsATargetThatAlsoCarriesASubElementTheSourceLacks() throws Exception {
        open("g2sub", "G2.sql");
        // the target's 90 is split over sub-elements 802 (80) and 800 (10); the source's 100 sits under 802 only
        exec("INSERT INTO t_cad_subelement (fid, fnumber, fname, fsyncflag, ftype) VALUES (800, 'SE0', 'Freight', '1', '001')",
                "INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (804, 801, 800)",
                "UPDATE t_cal_costrecord_detail SET factualcost = 80 WHERE fdetailid = 600211",
                "INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost)"
                        + " VALUES (600212, 60021, 2, 801, 800, 501, 10, 10)");
        // The result is the same single adjustment of 10 as without the extra sub-element, so
        // splitting the target does not change the amount.
        String out = (String) run("G2", "costaccount=1001");
        assertTrue(out.matches("cal_costadjust_subentity \\S+ createtype F status C target 60021 amount 10"), out);
        assertEquals("F C 60021 10.0000000000;", sql(ADJ_BILLS));
        // the adjustment closes the difference: a second run finds nothing left to adjust
        run("G2", "costaccount=1001");
        assertEquals("F C 60021 10.0000000000;", sql(ADJ_BILLS));
    }

    @Test
    void g2PutsTheDifferenceOfAStandardCostTargetOnADiffBill() throws Exception {
        open("g2std", "G2.sql");
        open("g2std", "G2_std.sql");
        String out = (String) run("G2", "costaccount=1001");
        // For a standard cost target, the difference goes to a diff bill of create type WW-A5
        // instead of an adjustment bill.
        assertTrue(out.matches("cal_stdcostdiffbill \\S+ createtype WW-A5 status C target 60021 amount 10"), out);
        String bills = "1001 100 A WW-A5 C 60021 D 10.0000000000 10.0000000000;";
        String query = "select b.fcostaccount, b.forgid, b.fbiztype, b.fcreatetype, b.fbillstatus, e.finvbillentryid, e.faccounttype,"
                + " e.fadjustamt, e.fdiff_t from t_cal_stdcostdiff b join t_cal_stdcostdiffentry e on e.fid = b.fid";
        // The T difference column carries the 10, and no adjustment bill is written.
        assertEquals(bills, sql(query));
        assertEquals("", sql(ADJ_BILLS));
        // the diff bill closes the difference: a second run writes nothing more
        run("G2", "costaccount=1001");
        assertEquals(bills, sql(query));
    }

    @Test
    void g2SkipsGroupsOutsideTheBillFilter() throws Exception {
        open("g2filter", "G2.sql");
        // Only bill TO-2 is allowed through the filter, and no adjustment bill is written.
        run("G2", "costaccount=1001", "billnos=TO-2");
        assertEquals("", sql(ADJ_BILLS));
    }

    @Test
    void g3UnauditsAndDeletesTheBillsOfTheFilter() throws Exception {
        open("g3", "G3.sql");
        // ADJ-3 and DIFF-12 are reported as left over, while bills 1, 2 and 11 are unaudited.
        assertEquals("left: cal_costadjust_subentity [ADJ-3], cal_stdcostdiffbill [DIFF-12]", run("G3", "costaccount=1001"));
        // The entries of bills 1 and 2 are gone, and the buffer pool table is empty.
        assertEquals("", sql("select fid from t_cal_costadjustbillentry where fid in (1, 2)"));
        assertEquals("", sql("select fid from t_cal_intimebufferpool"));
        // The stub operation table records each unaudit call, read back in entity and id order.
        assertEquals("unaudit cal_costadjust_subentity 1;unaudit cal_costadjust_subentity 2;unaudit cal_stdcostdiffbill 11;",
                sql("select fopkey, fentity, fbillid from t_stub_operation where fopkey = 'unaudit' order by fentity, fbillid"));
    }

    @Test
    void g3RefusesABillWithAVoucher() throws Exception {
        open("g3voucher", "G3.sql");
        // Account 1002 holds a bill with a voucher, and the exception names ADJ-3.
        KDBizException e = assertThrows(KDBizException.class, () -> run("G3", "costaccount=1002"));
        assertTrue(e.getMessage().contains("ADJ-3") && e.getMessage().contains("不允许反审核"), e.getMessage());
        // All three adjustment bills keep status C and both diff bills remain, so nothing changed
        // before the refusal.
        assertEquals("1 C;2 C;3 C;", sql("select fid, fbillstatus from t_cal_costadjustbill order by fid"));
        assertEquals("11;12;", sql("select fid from t_cal_stdcostdiff order by fid"));
    }

    @Test
    void h1RerunsTheFailedWriteOffsOfTheAuditedBill() throws Exception {
        open("h1", "H1.sql");
        String out = (String) run("H1", "im_purinbill=4001");
        // 9001 is dispatched again; 9002 already sits on a cost record, 9003 belongs to another bill
        assertTrue(out.contains("log 9001 PUR_WRITEOFF 1"), out);
        // The business log table holds only 9001's write-off row.
        assertEquals("9001;", sql("select fbizbillid from t_cal_businesslog where factionname = 'PUR_WRITEOFF'"));
    }

    @Test
    void h1RerunsTheFailedLogsOfTheBills() throws Exception {
        open("h1cur", "H1.sql");
        // With mode=cur the failed logs are executed again; only bill 8001's operation is
        // recorded.
        run("H1", "mode=cur", "im_purinbill=4001");
        assertEquals("8001;", sql("select fbillid from t_stub_operation where fopkey = 'excute'"));
    }

    @Test
    void h1RerunsOutsourcedPurchaseLogsWhenOutsourcedInHasNone() throws Exception {
        open("h1os", "H1.sql");
        // Two bill types are given, and only 8004's operation runs.
        run("H1", "im_mdc_ominbill=4201", "im_ospurinbill=4301");
        assertEquals("8004;", sql("select fbillid from t_stub_operation where fopkey = 'excute'"));
    }

    @Test
    void h2ReestimatesPayablesWithoutAnAdjustBill() throws Exception {
        open("h2", "H2.sql");
        // Of bills 7001, 7002 and 7004, logs come only for 7001 and 7003.
        assertEquals("log 7001 REESTIMATE 1\nlog 7003 REESTIMATE 1", run("H2", "apbusbill=7001,7002,7004"));
    }

    @Test
    void h3DispatchesTheMaterialWriteOffsOfOutsourcedInBills() throws Exception {
        open("h3", "H3.sql");
        // Two outsourced in-bills produce three material write-off logs.
        String out = (String) run("H3", "entity=im_mdc_ominbill", "ids=4101,4102");
        assertEquals("log 9201 MATERIALWRITEOFF 1\nlog 9202 MATERIALWRITEOFF 1\nlog 9211 MATERIALWRITEOFF 1", out);
        assertH3Groups();
    }

    @Test
    void h3BatchWritesOffTheUngroupedBillsOfTheAccount() throws Exception {
        open("h3batch", "H3.sql");
        // Batch mode by account gives the same three logs as the call by bill ids.
        assertEquals("log 9201 MATERIALWRITEOFF 1\nlog 9202 MATERIALWRITEOFF 1\nlog 9211 MATERIALWRITEOFF 1", run("H3", "costaccount=1001"));
        assertH3Groups();
        // the bills are grouped now: a second batch sends nothing (a sent write-off would now fail without its setting)
        exec("update t_cal_writeoffgroupsetting set fenable = '0'");
        assertEquals("log 9201 MATERIALWRITEOFF 1\nlog 9202 MATERIALWRITEOFF 1\nlog 9211 MATERIALWRITEOFF 1", run("H3", "costaccount=1001"));
    }

    /** One group per write-off record (issue entry as source 0, receipt entry as target 1); the issued cost comes to the closed receipts. */
    private static void assertH3Groups() throws Exception {
        // Rows are ordered by group and type, so each group lists its issue entry (0) before its
        // receipt entry (1), with occupied quantity cast to two decimals.
        assertEquals("9201 0 8211 6.00;9201 1 8111 2.00;9202 0 8221 4.00;9202 1 8111 2.00;9211 0 8231 5.00;9211 1 8121 1.00;",
                sql("select fgroupno, ftype, fcalentryid, cast(foccupiedqty as decimal(10,2)) from t_cal_account_grouprecordentry order by fgroupno, ftype"));
        // There are two adjustment bills of create type F and status C, ordered by invoice bill
        // id.
        assertEquals("F C 6101 102.00;F C 6102 50.00;", sql("select b.fcreatetype, b.fbillstatus, e.finvbillid, cast(e.fadjustamt as decimal(10,2))"
                + " from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid order by e.finvbillid"));
    }

    @Test
    void h3IgnoresOtherBillTypes() throws Exception {
        open("h3none", "H3.sql");
        // A purchase in-bill is not among the handled types, so the output is empty.
        assertEquals("", run("H3", "entity=im_purinbill", "ids=4101"));
    }

    @Test
    void h4DispatchesByMainBillAndRepairsUnitCosts() throws Exception {
        open("h4", "H4.sql");
        // Four write-off records with one entry each; the output also lists the recomputed unit
        // actual and unit standard cost of every entry.
        String out = (String) run("H4", "action=PUR_WRITEOFF", "entity=ap_verifyrecord", "ids=9001,9002,9003,9004",
                "entryids=50011,50012,50013,50014");
        // 9004 has no main bill and is not sent
        assertEquals("log 9001 PUR_WRITEOFF 1\nlog 9002 PUR_WRITEOFF 1\nlog 9003 PUR_WRITEOFF 1"
                + "\nentry 50011 unitactualcost 3.3333333333 unitstandardcost 0"
                + "\nentry 50012 unitactualcost 2.5 unitstandardcost 0"
                + "\nentry 50013 unitactualcost 0 unitstandardcost 6.6666666667"
                + "\nentry 50014 unitactualcost 2 unitstandardcost 0", out);
    }

    @Test
    void h5FindsSplitRecordsWhoseChildrenDoNotAddUpAcrossBatches() throws Exception {
        open("h5", "H5.sql");
        // Task 8011 on account 1001 checks split records across batches.
        String out = (String) run("H5", "task=8011", "costaccount=1001");
        // Record 30011 is reported with a parent material cost of 100 against a child sum of 90,
        // and 30021 is not reported.
        assertTrue(out.endsWith("\n  cal_costrecord 30011 核算组织：ORG1；成本账簿：CA1；单据编号：CR-1；物料：M1；父单材料成本：100；子单材料成本之和：90"), out);
        assertTrue(!out.contains("30021"), out);
    }
}
