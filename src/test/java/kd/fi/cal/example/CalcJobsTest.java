/*
 * Scenario tests for cost jobs C1 to C8. Each test opens a fresh database named calc_ plus a short
 * name, loaded from a SQL script under calc/, then runs a job through JobTests.run or CalStart.run
 * with key=value arguments. It checks the text the job returns and the rows read back with sql.
 * sql returns each row's values joined by spaces, with every row ended by a semicolon, so an empty
 * string means no rows. Tests that need more data call open again with the same name and another
 * script, or use exec statements, before the job runs; refusals are checked through KDBizException
 * messages or error codes.
 */
package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

class CalcJobsTest {

    /**
     * Every database name gets the calc_ prefix and every script is looked up under calc/, so
     * tests pass only the short names.
     */
    private static void open(String db, String data) throws Exception {
        JobTests.open("calc_" + db, "calc/" + data);
    }

    /**
     * Opens the database and runs the job in one step. The job's arguments are key=value strings,
     * the same keys that later calls pass to CalStart.run as a map.
     */
    private static Object run(String db, String data, String job, String... args) throws Exception {
        open(db, data);
        return JobTests.run(job, args);
    }

    @Test
    void c6SortsCostDomainsInCalculationOrder() throws Exception {
        String out = (String) run("c6a", "C6.sql", "C6", "groups=21,22,23");
        // 11 -> 12 -> 13: three heads in order; 14, 15: one head, inner sort
        assertTrue(out.matches("(?s).*groupseq=1 seq=1 dimension=801_701_101\n.*groupseq=2 seq=1 dimension=801_702_101\n"
                + ".*groupseq=3 seq=1 dimension=801_701_102.*"), out);
        // Cost domains outside the three ordered heads come back with groupno -1 and groupseq
        // 99999999.
        assertTrue(out.contains("groupno=-1 groupseq=99999999 seq=2 dimension=801_703_103_W2"), out);
        // Groups 21 and 22 are expected to share one sort id while 23 has another, and every sort
        // result row carries head calculation organisation 901.
        assertEquals("21;22;", sql("select fid from t_cal_costdomaingroup where fsortid ="
                + " (select fsortid from t_cal_costdomaingroup where fid = 21) order by fid"));
        assertEquals("901;", sql("select distinct fheadcalorgid from t_cal_sortresult"));
    }

    @Test
    void c6RefusesWhileAnotherSortRuns() throws Exception {
        // held makes the main thread wait until the other thread owns the lock, and done keeps the
        // lock owned until the assertions have finished.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // Holds the lock key that C6 is expected to find already taken.
            try (DLock lock = DLock.create("cal_auto_sortall_dm_key")) {
                lock.lock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        held.await();
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> run("c6b", "C6.sql", "C6"));
            assertEquals("runingSort", e.getErrorCode().getCode());
            // The refused run must leave no sort results behind.
            assertEquals("", sql("select fid from t_cal_sortresult"));
        } finally {
            // Released in finally, so a failed assertion still lets the holder thread end and be
            // joined.
            done.countDown();
            other.join();
        }
    }

    @Test
    void c6NewAlgorithmModeSkipsTheQueue() throws Exception {
        open("c6c", "C6.sql");
        // With the sort algorithm parameter set to NEW, the same groups are expected to give an
        // empty string.
        exec("insert into t_cal_dbparam (fkey, fvalue) values ('cal_sort_algorithm', 'NEW')");
        assertEquals("", CalStart.run("C6", Map.of("groups", "21,22,23")));
    }

    @Test
    void c7CompletesMissingSubElementsOfAuditedCostRecords() throws Exception {
        // Entries 2001 and 2002 each report sub-element 33 under element 42. The detail query
        // below reads rows with fdetailid above 9999, and the expected rows are 2001 with
        // sub-elements 32 and 33 at quantity 10, and 2002 with 33 at quantity 5, all with zero
        // actual cost.
        String out = (String) run("c7a", "C7.sql", "C7", "entity=cal_costrecord", "bills=1001,1002");
        assertTrue(out.contains("entryid=2001 subelement=33 element=42") && out.contains("entryid=2002 subelement=33 element=42"), out);
        // saved-only bill 1002 is left as it is; the new rows carry zero amounts and the entry's quantity
        assertEquals("2001 32 10.0000000000 0.0000000000;2001 33 10.0000000000 0.0000000000;2002 33 5.0000000000 0.0000000000;",
                sql("select fentryid, fcostsubelementid, fbaseqty, factualcost from t_cal_costrecord_detail"
                        + " where fdetailid > 9999 order by fentryid, fcostsubelementid"));
    }

    @Test
    void c7OpeningAndAdjustmentBillsOnlyWithTheParameter() throws Exception {
        // Without the diff_subelements parameter, opening bill 1101 reports only sub-element 31
        // under element 41. After the parameter is set, adjustment bill 1201 reports 31, 32 and
        // 33.
        assertEquals("entryid=2101 subelement=31 element=41", run("c7b", "C7.sql", "C7", "entity=cal_initbill", "bills=1101"));
        exec("insert into t_cal_dbparam (fkey, fvalue) values ('diff_subelements', 'true')");
        String out = (String) CalStart.run("C7", Map.of("entity", "cal_costadjustbill", "bills", "1201"));
        assertEquals("entryid=2201 subelement=31 element=41\nentryid=2201 subelement=32 element=42\n"
                + "entryid=2201 subelement=33 element=42", out);
    }

    @Test
    void c7AtAuditOnlySyncedSubElements() throws Exception {
        // With audit=1, the same opening bill reports sub-elements 31 and 32. That is one more
        // than the run without audit and one fewer than the adjustment bill with the parameter
        // set.
        String out = (String) run("c7c", "C7.sql", "C7", "entity=cal_initbill", "bills=1101", "audit=1");
        assertEquals("entryid=2101 subelement=31 element=41\nentryid=2101 subelement=32 element=42", out);
    }

    @Test
    void c3ReallocatesTheOpeningBalanceToTheNewestLayers() throws Exception {
        // Checking the expected rows: 60 + 84 = 144 and 5 + 7 = 12, so both sub-element 31 layers
        // carry unit cost 12. Sub-element 32 of 2101 keeps 10 pcs at 20, a unit cost of 2, and
        // entry 2103 keeps 8 pcs at 40, a unit cost of 5.
        run("c3a", "C3.sql", "C3", "acct=801", "op=recal");
        // material 101: balance 12 pcs / 144 goes to entry 2102 (5 / 60, newest) and 7 / 84 of entry 2101
        assertEquals("2101 31 7.0000000000 84.0000000000 12.0000000000;2101 32 10.0000000000 20.0000000000 2.0000000000;"
                + "2102 31 5.0000000000 60.0000000000 12.0000000000;2103 31 8.0000000000 40.0000000000 5.0000000000;",
                sql("select fbillentryid, fcostsubelement, fbeginqty, fbegincost, fbeginunitcost from t_cal_bal_fifo_period"
                        + " where fperiodid = 601 order by fbillentryid, fcostsubelement"));
    }

    @Test
    void c3OpeningLayersAtTheEndOfInitialisation() throws Exception {
        String out = (String) run("c3b", "C3.sql", "C3", "acct=801");
        assertTrue(out.contains("billentryid=2101 costsubelement=31 beginqty=10.0000000000 begincost=100.0000000000"), out);
        // 2101 appears twice because it has two sub-element layers, 31 and 32, while 2102 and 2103
        // have one each.
        assertEquals("2101;2101;2102;2103;", sql("select fbillentryid from t_cal_bal_fifo_period order by fbillentryid"));
    }

    @Test
    void c3AddsEveryAdjustmentOfThePreviousPeriodToItsLayer() throws Exception {
        open("c3d", "C3.sql");
        // April: inbound 2201 of March (4 pcs, 40) adjusted by +10 and +5 in two bills; entry 2202 without quantity adjusted by +3
        exec("insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate)"
                        + " values (602, '202604', 21, 2026, 4, '2026-04-01', '2026-04-30')",
                "update t_cal_systemctrlentry set fcurrentperiodid = 602 where fentryid = 852",
                "insert into t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalorgid, fperiodid, fbizdate, fbookdate, fauditdate,"
                        + " fbillstatus, fbizbillid, flocalcurrencyid, fcalbilltype) values"
                        + " (1201, 'IN-1', 801, 901, 601, '2026-03-10', '2026-03-10', '2026-03-10', 'C', 5201, 1, 'IN')",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fbaseunitid, faccounttype) values"
                        + " (2201, 1201, 1, 101, 4, 61, 'E'), (2202, 1201, 2, 101, 0, 61, 'E')",
                "insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost,"
                        + " funitactualcost) values (3201, 2201, 1, 41, 31, 40, 10), (3202, 2202, 1, 41, 31, 0, 0)",
                "insert into t_cal_costadjustbill (fid, fbillno, fcostaccountid, fbillstatus, fcurrencyid, fperiodid, fauditdate, fbookdate)"
                        + " values (1301, 'ADJ-1', 801, 'C', 1, 601, '2026-03-20', '2026-03-20'), (1302, 'ADJ-2', 801, 'C', 1, 601, '2026-03-25', '2026-03-25')",
                "insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, faccounttype, fadjustamt, finvbillentryid) values"
                        + " (2301, 1301, 1, 101, 'E', 10, 2201), (2302, 1302, 1, 101, 'E', 5, 2201), (2303, 1302, 2, 101, 'E', 3, 2202)",
                "insert into t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt)"
                        + " values (3301, 2301, 1, 41, 31, 101, 10), (3302, 2302, 1, 41, 31, 101, 5), (3303, 2303, 1, 41, 31, 101, 3)");
        // Worked through: 2201 holds 4 pcs at 40 + 10 + 5 = 55, so its unit cost is 55 / 4 =
        // 13.75. 2102 takes 5 pcs at 60. The last 12 - 4 - 5 = 3 pcs come from 2101 at 144 - 55 -
        // 60 = 29, so its unit cost is 29 / 3 = 9.6666666667. No row is expected for 2202.
        CalStart.run("C3", Map.of("acct", "801", "op", "recal"));
        // material 101: 12 pcs / 144 goes to 2201 (4 / 40 + 15, newest), 2102 (5 / 60) and 3 / 29 of 2101
        assertEquals("2101 31 3.0000000000 29.0000000000 9.6666666667;2101 32 10.0000000000 20.0000000000 2.0000000000;"
                + "2102 31 5.0000000000 60.0000000000 12.0000000000;2103 31 8.0000000000 40.0000000000 5.0000000000;"
                + "2201 31 4.0000000000 55.0000000000 13.7500000000;",
                sql("select fbillentryid, fcostsubelement, fbeginqty, fbegincost, fbeginunitcost from t_cal_bal_fifo_period"
                        + " where fperiodid = 602 order by fbillentryid, fcostsubelement"));
    }

    @Test
    void c3AccountWithoutCurrentPeriodIsRefused() {
        // Account 802 is expected to be refused, and the check is on the message text rather than
        // an error code.
        KDBizException e = assertThrows(KDBizException.class, () -> run("c3c", "C3.sql", "C3", "acct=802"));
        assertTrue(e.getMessage().contains("未结束初始化"), e.getMessage());
    }

    /**
     * Entries handed to C4 in the main scenario: 2001 to 2004 and 2011 to 2013.
     */
    private static final String C4_ENTRIES = "entries=2001,2002,2003,2004,2011,2012,2013";

    @Test
    void c4AllocatesSourceCostsToTargets() throws Exception {
        // Group 701's source costs split 4:6, giving 40 + 60 = 100 on sub-element 31 and 8 + 12 =
        // 20 on 32. Group 702 splits 2:3, giving 20 and 30 on 31 and 0.00 on 32.
        String out = (String) run("c4a", "C4.sql", "C4", "acct=801", "period=601", C4_ENTRIES);
        // open group 701 by quantity (4 and 6 of 10), completed group 702 by weight (2 and 3), group 700 without source skipped
        assertTrue(out.startsWith("801|2002|31=40.00\n801|2002|32=8.00\n801|2003|31=60.00\n801|2003|32=12.00\n"
                + "801|2012|31=20.00\n801|2012|32=0.00\n801|2013|31=30.0000000000\n"), out);
        // Entry 2013 is also reported against OUT-2, and nothing at all is reported for 2004.
        assertTrue(out.contains("801|2013|31=OUT-2") && !out.contains("801|2004|"), out);
    }

    @Test
    void c4ZeroTotalWeightIsRefused() throws Exception {
        open("c4b", "C4.sql");
        // Zeroing every weight of group 702 leaves no total to divide by, so C4 must refuse
        // instead of allocating.
        exec("update t_cal_account_grouprecordentry set fweight = 0 where fid = 702");
        KDBizException e = assertThrows(KDBizException.class, () -> CalStart.run("C4", Map.of("acct", "801", "period", "601",
                "entries", "2011,2012,2013")));
        assertTrue(e.getMessage().contains("成组关系权重为零"), e.getMessage());
    }

    @Test
    void c4AllTargetsWithSpecifiedCostAreRefused() throws Exception {
        open("c4c", "C4.sql");
        // Gives targets 2002 and 2003 price source A and turns their bill into a disassembly bill,
        // so every target of the group has a specified cost.
        exec("update t_cal_calcostrecordentry set fcostpricesource = 'A' where fentryid in (2002, 2003)",
                "update t_cal_calcostrecord set fbizentityobjectid = 'im_disassemblebill' where fid = 1002");
        KDBizException e = assertThrows(KDBizException.class, () -> CalStart.run("C4", Map.of("acct", "801", "period", "601",
                "entries", "2001,2002,2003")));
        assertTrue(e.getMessage().contains("所有的目标单不允许都指定成本"), e.getMessage());
    }

    @Test
    void c1OpeningBillsFormFifoLayersAndReport() throws Exception {
        // Expected layers: 2101 holds 10 pcs with 100 on sub-element 31 and 20 on 32, 2102 holds 5
        // pcs at 60, and 2103 holds 8 pcs at 40. Material 101's report then has 1 + 2 rows for
        // layer 2101 and 1 + 1 for 2102, five in all, so its next sequence is 6. Material 102 has
        // 1 + 1 rows for 2103, so its next sequence is 3.
        run("c1a", "C1.sql", "C1", "op=initfifo", "bills=1101", "acct=801");
        assertEquals("2101 31 10.0000000000 100.0000000000;2101 32 10.0000000000 20.0000000000;2102 31 5.0000000000 60.0000000000;"
                + "2103 31 8.0000000000 40.0000000000;", sql("select fbillentryid, fcostsubelementid, fendqty, fendcost"
                + " from t_cal_balance_fifo order by fbillentryid, fcostsubelementid"));
        // C2: one report per material, a main row and a row per sub-element for each layer
        assertEquals("101 6 5;102 3 2;", sql("select r.fmaterialid, r.fnextseq, count(e.fentryid) from t_cal_caloutrpt r"
                + " join t_cal_caloutrptentry e on e.fid = r.fid group by r.fmaterialid, r.fnextseq order by r.fmaterialid"));
    }

    @Test
    void c1AdjustmentBillAddsToItsLayerAndContinuesTheReport() throws Exception {
        run("c1b", "C1.sql", "C1", "op=initfifo", "bills=1101", "acct=801");
        // C1adj.sql is loaded into the same database after the layers already exist.
        open("c1b", "C1adj.sql");
        // Adjustment bill 1201 adds 10 to 2102's sub-element 31, taking it from 60 to 70 at unit
        // cost 70 / 5 = 14. It adds 4 to 2103's, taking it from 40 to 44 at unit cost 44 / 8 =
        // 5.5. Each report gains two rows: 101 goes from 5 to 7 rows with next sequence 8, and 102
        // from 2 to 4 with next sequence 5.
        CalStart.run("C1", Map.of("op", "adjfifo", "bills", "1201", "acct", "801"));
        assertEquals("2102 70.0000000000 14.0000000000;2103 44.0000000000 5.5000000000;", sql("select fbillentryid, fendcost, fendunitcost"
                + " from t_cal_balance_fifo where fcostsubelementid = 31 and fbillentryid in (2102, 2103) order by fbillentryid"));
        // the adjustment rows follow on: no sequence number is used twice
        assertEquals("101 8 7 7;102 5 4 4;", sql("select r.fmaterialid, r.fnextseq, count(e.fseq), count(distinct e.fseq)"
                + " from t_cal_caloutrpt r join t_cal_caloutrptentry e on e.fid = r.fid group by r.fmaterialid, r.fnextseq order by r.fmaterialid"));
    }

    @Test
    void c1FifoIssueTakesOpeningLayersInStockInOrder() throws Exception {
        open("c1h", "C1.sql");
        // Changing 2101's stock-in date is what makes the issue take 2102 first.
        exec("update t_cal_initbillentry set fstockindate = '2026-02-20' where fentryid = 2101");
        CalStart.run("C1", Map.of("op", "initfifo", "bills", "1101", "acct", "801"));
        open("c1h", "C1matwf.sql");
        // Sets entry 2301 to account type C with a quantity of 7 for the write-off.
        exec("update t_cal_calcostrecordentry set faccounttype = 'C', fbaseqty = 7 where fentryid = 2301");
        // Expected result: 2102 drops to 0, and 2101 loses 2 of its 10 pcs, so 2/10 of each cost
        // goes with them: 100 becomes 80 on sub-element 31 and 20 becomes 16 on 32.
        CalStart.run("C1", Map.of("op", "matwf", "bills", "1301", "entries", "2301", "accts", "801"));
        // 2102 came in first: all its 5 pcs, then 2 of the 10 of 2101
        assertEquals("2101 31 8.0000000000 80.0000000000;2101 32 8.0000000000 16.0000000000;2102 31 0.0000000000 0.0000000000;", sql("select fbillentryid,"
                + " fcostsubelementid, fendqty, fendcost from t_cal_balance_fifo where fbillentryid < 2103 order by fbillentryid, fcostsubelementid"));
    }

    @Test
    void c1MovingAverageOpeningBillsSetTheRecentCost() throws Exception {
        String out = (String) run("c1d", "C1move.sql", "C1", "op=init", "bills=1101", "acct=801");
        // The expected quantity is per material and is repeated on each sub-element: 101 shows 15
        // pcs on both 31 (cost 160) and 32 (cost 20), and 102 shows 8 pcs costing 40.
        assertTrue(out.contains("material=101 costsubelement=31 recentqty=15.0000000000 recentcost=160.0000000000"), out);
        assertEquals("101 31 15.0000000000 160.0000000000;101 32 15.0000000000 20.0000000000;102 31 8.0000000000 40.0000000000;",
                sql("select fmaterialid, fcostsubelementid, frecentqty, frecentcost from t_cal_recentcost order by fmaterialid, fcostsubelementid"));
    }

    @Test
    void c1MovingAverageAdjustmentAddsToTheRecentCost() throws Exception {
        run("c1e", "C1move.sql", "C1", "op=init", "bills=1101", "acct=801");
        open("c1e", "C1moveadj.sql");
        // The adjustment adds 10 to 101/31, taking it from 160 to 170, and 4 to 102, taking it
        // from 40 to 44. The price is recent cost over recent quantity: 170 / 15 = 11.3333333333,
        // 20 / 15 = 1.3333333333 and 44 / 8 = 5.5. No acct argument is passed in this call.
        CalStart.run("C1", Map.of("op", "adj", "bills", "1201"));
        assertEquals("101 31 170.0000000000 11.3333333333;101 32 20.0000000000 1.3333333333;102 31 44.0000000000 5.5000000000;",
                sql("select fmaterialid, fcostsubelementid, frecentcost, fprice from t_cal_recentcost order by fmaterialid, fcostsubelementid"));
    }

    @Test
    void c1MovingAverageCostsTheIssuesOfAMaterialWriteOff() throws Exception {
        run("c1f", "C1move.sql", "C1", "op=init", "bills=1101", "acct=801");
        open("c1f", "C1matwf.sql");
        // For 101, 3/15 of 160 is 32 and 3/15 of 20 is 4, so 36 in all. For 102, 2/8 of 40 is 10.
        // Both issue entries are marked fiscalculated = 1.
        CalStart.run("C1", Map.of("op", "matwf", "bills", "1301", "entries", "2301,2302", "accts", "801"));
        // 3 of 15 pcs of 101 (160 + 20) and 2 of 8 pcs of 102 (40), at the moving average
        assertEquals("2301 36.0000000000 1;2302 10.0000000000 1;", sql("select fentryid, factualcost, fiscalculated"
                + " from t_cal_calcostrecordentry where fentryid in (2301, 2302) order by fentryid"));
        assertEquals("2301 31 32.0000000000;2301 32 4.0000000000;2302 31 10.0000000000;", sql("select fentryid, fcostsubelementid,"
                + " factualcost from t_cal_costrecord_detail where fentryid in (2301, 2302) order by fentryid, fcostsubelementid"));
        // What remains: 101 has 12 pcs with 128 and 16, and 102 has 6 pcs with 30.
        assertEquals("101 12.0000000000 128.0000000000;101 12.0000000000 16.0000000000;102 6.0000000000 30.0000000000;",
                sql("select fmaterialid, frecentqty, frecentcost from t_cal_recentcost order by fmaterialid, fcostsubelementid"));
    }

    @Test
    void c1MovingAverageAccountWithoutStartPeriodIsRefused() throws Exception {
        open("c1g", "C1move.sql");
        // Moving bill 1101 to account 802 must be refused before any recent cost row is written.
        exec("update t_cal_initbill set fcostaccountid = 802 where fid = 1101");
        KDBizException e = assertThrows(KDBizException.class, () -> CalStart.run("C1", Map.of("op", "init", "bills", "1101", "acct", "802")));
        assertTrue(e.getMessage().contains("未设置启用期间"), e.getMessage());
        assertEquals("", sql("select fid from t_cal_recentcost"));
    }

    /**
     * Two business bills, each given as entity:id, separated by a semicolon.
     */
    private static final String C5_BILLS = "bills=im_transoutbill:8001;im_transdirbill:8003";

    @Test
    void c5GroupRecordsOfBusinessBills() throws Exception {
        // Each group gives a source row (type 0) and a target row (type 1) with equal quantities:
        // 4 for group 701 and 3 for group 8103.
        String out = (String) run("c5a", "C5.sql", "C5", C5_BILLS);
        // transfer group 701 (setting 51) and the direct transfer's own group 8103 (setting 52), source and target each
        assertEquals("id=701 setting=51 completed=true type=0 calentryid=2401 qty=4.0000000000 before=false\n"
                + "id=701 setting=51 completed=true type=1 calentryid=2402 qty=4.0000000000 before=false\n"
                + "id=8103 setting=52 completed=true type=0 calentryid=2403 qty=3.0000000000 before=false\n"
                + "id=8103 setting=52 completed=true type=1 calentryid=2404 qty=3.0000000000 before=false", out);
    }

    @Test
    void c5GroupRowsOfACostAccount() throws Exception {
        String out = (String) run("c5b", "C5.sql", "C5", "accts=801");
        // Weight equals quantity for 2402 (4) but is 1 for 2403. The group id joins four numbers
        // with #, starting with the group id and then the setting.
        assertTrue(out.contains("id=701 setting=51 completed=true type=1 calentryid=2402 qty=4.0000000000 weight=4.0000000000 groupid=701#51#401#801")
                && out.contains("id=8103 setting=52 completed=true type=0 calentryid=2403 qty=3.0000000000 weight=1 groupid=8103#52#401#801"), out);
    }

    @Test
    void c5TargetWithoutCostRecordLeavesTheGroupOpen() throws Exception {
        open("c5c", "C5.sql");
        // Without cost record 1402 the target row has calentryid 0, qty 0 and before true, and the
        // group is reported as not completed.
        exec("delete from t_cal_calcostrecord where fid = 1402");
        String out = (String) CalStart.run("C5", Map.of("bills", "im_transoutbill:8001"));
        assertEquals("id=701 setting=51 completed=false type=0 calentryid=2401 qty=4.0000000000 before=false\n"
                + "id=701 setting=51 completed=false type=1 calentryid=0 qty=0 before=true", out);
    }

    /**
     * Arguments shared by the C8 tests: organisation 901 with number ORG1, apbills 9001 and
     * apentries 9101.
     */
    private static final String[] C8_ARGS = {"calorg=901", "calorgnum=ORG1", "apbills=9001", "apentries=9101"};

    @Test
    void c8SharesTheFeeOntoTheInboundCostRecords() throws Exception {
        String out = (String) run("c8a", "C8.sql", "C8", C8_ARGS);
        // The job is expected to report SUCCESS on its first output line.
        assertTrue(out.startsWith("job SUCCESS\n"), out);
        // The fee lands on sub-element 34: 20 on 2501 and 10 on 2502, both at 2 per unit, which
        // puts 10 pcs on 2501 and 5 on 2502.
        assertEquals("2501 34 20.0000000000 2.0000000000;2502 34 10.0000000000 2.0000000000;", sql("select fentryid, fcostsubelementid,"
                + " factualcost, funitactualcost from t_cal_costrecord_detail where fcostsubelementid = 34 order by fentryid"));
        // Entry cost rises by the fee: 2501 goes from 100 to 120 at unit cost 12, and 2502 from 50
        // to 60. ffee and ftotalsharefee both equal the shared amount, and fisallocate is set to
        // 1.
        assertEquals("2501 120.0000000000 20.0000000000 12.0000000000 20.0000000000 1;2502 60.0000000000 10.0000000000 12.0000000000"
                + " 10.0000000000 1;", sql("select fentryid, factualcost, ffee, funitactualcost, ftotalsharefee, fisallocate"
                + " from t_cal_calcostrecordentry order by fentryid"));
        // Share record 701 keeps one detail per target, holding the amount moved onto it.
        assertEquals("701 2501 20.0000000000;701 2502 10.0000000000;", sql("select fsharercdid, fentryid, fshareamount"
                + " from t_cal_feesharedetail order by fentryid"));
        // Fee record entries 7011, 7012 and 7013 expect 30, 20 and 10; 30 equals the 20 + 10
        // shared.
        assertEquals("7011 30.0000000000;7012 20.0000000000;7013 10.0000000000;", sql("select fentryid, fbizshareamount"
                + " from t_cal_feerecordentry order by fentryid"));
    }

    @Test
    void c8RecordAlreadySharedIsSkipped() throws Exception {
        run("c8b", "C8.sql", "C8", C8_ARGS);
        // A second run in the same database must report SUCCESS again but change nothing: costs
        // stay at 120 and 60, and there are still two share details.
        String out = (String) CalStart.run("C8", Map.of("calorg", "901", "calorgnum", "ORG1", "apbills", "9001", "apentries", "9101"));
        assertTrue(out.startsWith("job SUCCESS\njob SUCCESS\n"), out);
        assertEquals("2501 120.0000000000;2502 60.0000000000;", sql("select fentryid, factualcost from t_cal_calcostrecordentry order by fentryid"));
        assertEquals("2;", sql("select count(*) from t_cal_feesharedetail"));
    }

    @Test
    void c8TargetsNotWrittenBackGetAdjustmentAndDiffBills() throws Exception {
        // Uses C8move.sql with apbills 9002 and apentries 9201, and checks targets 2503 and 2504
        // of record 1502.
        String out = (String) run("c8d", "C8move.sql", "C8", "calorg=901", "calorgnum=ORG1", "apbills=9002", "apentries=9201");
        assertTrue(out.startsWith("job SUCCESS\n"), out);
        // 2503 is expected to get a cost adjustment bill in status C of 5 on sub-element 34, and
        // 2504 a standard cost difference bill of 2 for fee project 61, both tagged with share
        // record 702.
        assertEquals("702 C 2503 5.0000000000 34;", sql("select b.ffeeshareflag, b.fbillstatus, e.finvbillentryid, d.fadjustamt,"
                + " d.fcostsubelementid from t_cal_costadjustbill b join t_cal_costadjustbillentry e on e.fid = b.fid"
                + " join t_cal_costadjust_detail d on d.fentryid = e.fentryid and d.fadjustamt <> 0"));
        assertEquals("702 C 2504 2.0000000000 61;", sql("select b.ffeeshareflag, b.fbillstatus, e.finvbillentryid, e.fadjustamt,"
                + " e.ffeeprojectid from t_cal_stdcostdiff b join t_cal_stdcostdiffentry e on e.fid = b.fid"));
        // The entries are expected at 40 with a share fee of 5 for 2503, and 20 with 2 for 2504.
        assertEquals("2503 40.0000000000 5.0000000000;2504 20.0000000000 2.0000000000;", sql("select fentryid, factualcost,"
                + " ftotalsharefee from t_cal_calcostrecordentry where fid = 1502 order by fentryid"));
    }

    @Test
    void c8OrganisationWithoutMainAccountIsRefused() throws Exception {
        // Organisation 902 (ORG2) is expected to be refused with the exact message naming ORG2.
        KDBizException e = assertThrows(KDBizException.class, () -> run("c8c", "C8.sql", "C8", "calorg=902", "calorgnum=ORG2",
                "apbills=9001", "apentries=9101"));
        assertEquals("核算组织“ORG2”未设置主账簿。", e.getMessage());
        // Two sql results are joined so one assertion checks both: there are no share details, and
        // 2501 stays at 100, its cost before any sharing.
        assertEquals("0;2501 100.0000000000;", sql("select count(*) from t_cal_feesharedetail")
                + sql("select fentryid, factualcost from t_cal_calcostrecordentry where fentryid = 2501"));
    }
}
