/*
 * Runs the period-end jobs E1 to E10 against a named database opened with a SQL data file, then
 * checks what each job returns and the rows it leaves behind. The open helper gives each test its
 * own database name and data path, and run casts a job's answer to a map. Most checks compare
 * against the text that JobTests.sql makes of a query: each row's columns are joined by spaces and
 * each row ends with a semicolon, so column order and ORDER BY clauses decide the expected string.
 * Tests that write files first store the temporary directory's path under cal_local_file_path in
 * t_cal_dbparam.
 */
package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeriodEndJobsTest {

    /**
     * JUnit gives each test a fresh directory here and removes it afterwards, so the parquet files
     * of one test never reach another.
     */
    @TempDir
    Path files;

    /**
     * Prefixes both names, so open("e1", "close.sql") opens database periodend_e1 with data file
     * periodend/close.sql.
     */
    private static void open(String db, String data) throws Exception {
        JobTests.open("periodend_" + db, "periodend/" + data);
    }

    /**
     * The unchecked cast only holds for jobs that answer with a map; the jobs whose answer is a
     * list or may be null (E6, E7, E9, E10) are called through CalStart.run with a map of
     * arguments instead of key=value strings.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String job, String... args) {
        return (Map<String, Object>) JobTests.run(job, args);
    }

    /**
     * Ordered by owner and then date so the expected string is stable; in the tests only an
     * owner's latest close carries fisleaf 1, and each earlier one drops to 0.
     */
    private static final String CLOSES = "select fownerid, fclosedate, fisleaf from t_cal_closeaccounttable order by fownerid, fclosedate";

    /**
     * The tests pair this column's value 2403 with the period 202403 that the settle jobs return.
     */
    private static final String PERIOD = "select fcurrentperiodid from t_cal_systemctrlentry where fcostaccountid = 1";

    @Test
    void e1ClosesEachOwnerAndLogsIt() throws Exception {
        open("e1", "close.sql");
        Map<String, Object> out = run("E1", "owners=101,102", "date=2024-01-31");
        // For E1 the errors and closedate values are maps keyed by owner, so an empty map prints
        // as {}.
        assertEquals("{}", out.get("errors").toString());
        assertEquals("{101=2024-01-31, 102=2024-01-31}", out.get("closedate").toString());
        // Owner 101 already had a close at 2023-12-31, which loses its leaf flag; 102 had none, so
        // its new row is its only one.
        assertEquals("101 2023-12-31 00:00:00 0;101 2024-01-31 00:00:00 1;102 2024-01-31 00:00:00 1;", sql(CLOSES));
        // The new leaf row of owner 101 stores 1001 in fpreviousid; the replace strips the row
        // terminator so the bare id can be compared.
        assertEquals("1001", sql("select fpreviousid from t_cal_closeaccounttable where fownerid = 101 and fisleaf = '1'").replace(";", ""));
        // The date text begins with the owner's previous close date, 2023-12-31 for 101, and has
        // nothing before it for 102, which had no earlier close; fclosetype A marks these close
        // rows.
        assertEquals("101 100 A 1 2023-12-31关账到2024-01-31;102 100 A 1 关账到2024-01-31;",
                sql("select fownerid, forgid, fclosetype, fsuccess, fdatemsg from t_cal_closeaccountlog order by fownerid"));
        assertEquals("A B;A B;", sql("select fstatus, ftasktype from t_cal_task"));
    }

    @Test
    void e1MovesTheOwnersSavedBillsPastTheCloseDate() throws Exception {
        open("e1bills", "close.sql");
        // Only these tests pass updatesave=true, which is the run in which the saved bills of the
        // owners are checked for dates before the close.
        assertEquals("{}", run("E1", "owners=101,102", "date=2024-01-31", "updatesave=true").get("errors").toString());
        // 6001 of 2024-01-20 moves to 2024-02-01 with its cost record and in-cal bill; 6002 is after the close date
        assertEquals("5001 2024-02-01 00:00:00 2402 2024-02-01 00:00:00 2402;5002 2024-02-05 00:00:00 2402 null 0;",
                sql("select fid, fbookdate, fperiodid, fwriteoffdate, fwriteoffperiodid from t_cal_calcostrecord order by fid"));
        assertEquals("5501 2024-02-01 00:00:00;5502 2024-02-05 00:00:00;", sql("select fid, fbookdate from t_cal_incalbill order by fid"));
    }

    @Test
    void e1RecordWithoutAPeriodAfterTheCloseDateStays() throws Exception {
        open("e1noperiod", "close.sql");
        // no period holds 2024-03-01: the owner closes and 5002 keeps its date and period
        assertEquals("{}", run("E1", "owners=101", "date=2024-02-29", "updatesave=true").get("errors").toString());
        assertEquals("5002 2024-02-05 00:00:00 2402;", sql("select fid, fbookdate, fperiodid from t_cal_calcostrecord where fid = 5002"));
    }

    @Test
    void e1DateNotAfterTheLastCloseIsDropped() throws Exception {
        open("e1same", "close.sql");
        Map<String, Object> out = run("E1", "owners=101", "date=2023-12-31");
        assertEquals("{}", out.get("errors").toString());
        // Closing 101 at a date equal to its last close leaves the table exactly as loaded, with
        // the one row still the leaf.
        assertEquals("101 2023-12-31 00:00:00 1;", sql(CLOSES));
        // No log row is written either, and errors stays empty, so such a date is dropped without
        // any message.
        assertEquals("", sql("select fid from t_cal_closeaccountlog"));
    }

    @Test
    void e2UnclosesBackToThePreviousClose() throws Exception {
        open("e2", "close.sql");
        // E1 runs first so that E2 has a close of both owners at 2024-01-31 to take back.
        run("E1", "owners=101,102", "date=2024-01-31");
        Map<String, Object> out = run("E2", "owners=101,102");
        assertEquals("{}", out.get("errors").toString());
        // Owner 101 falls back to its earlier close; 102 had only the close just made, so it is
        // left with none and prints as null.
        assertEquals("{101=2023-12-31, 102=null}", out.get("closedate").toString());
        // Both rows made by E1 are gone and the older row of 101 is the leaf again.
        assertEquals("101 2023-12-31 00:00:00 1;", sql(CLOSES));
        // Rows of fclosetype B are the ones E2 logs; the filter leaves out the type A rows E1
        // wrote.
        assertEquals("101 1 2024-01-31反关账到2023-12-31;102 1 反关账到2024-01-31;",
                sql("select fownerid, fsuccess, fdatemsg from t_cal_closeaccountlog where fclosetype = 'B' order by fownerid"));
    }

    @Test
    void e3SettlesClosesOwnersAndCarriesFifoLayers() throws Exception {
        open("e3", "settle.sql");
        // The checks argument makes E3 run a settle check; e3FailedCheckBlocksTheSettle uses the
        // same one with data that fails it.
        Map<String, Object> out = run("E3", "costaccount=1", "checks=B:9001:B");
        // Unlike E1 and E2, the errors of E3 and E4 are a list of messages, so an empty one prints
        // as [].
        assertEquals("[]", out.get("errors").toString());
        assertEquals("202403", out.get("currentperiod"));
        assertEquals("2403;", sql(PERIOD));
        // Settling the February period also closes every owner at its last day, 2024-02-29; 101's
        // loaded close at 2024-01-31 loses its leaf flag.
        assertEquals("101 2024-01-31 00:00:00 0;101 2024-02-29 00:00:00 1;102 2024-02-29 00:00:00 1;", sql(CLOSES));
        // One log row per kind: type A for the settle and type C for the owner close made by it.
        assertEquals("A 1 2024-02结账到2024-03;C 1 2024-02关账到2024-03;",
                sql("select fsettletype, fsuccess, fperiodmsg from t_cal_settleaccountlog order by fsettletype"));
        // the settle check ran and passed; the next period opens with last period's FIFO layers
        assertEquals("D;", sql("select fentrystatus from t_cal_datacheckresultentry"));
        // The FIFO layers opened for period 2403 carry quantity 5 at cost 50 and 3 at cost 36, and
        // no calculation report id.
        assertEquals("7001 5.0000000000 50.0000000000 0;7002 3.0000000000 36.0000000000 0;", sql(
                "select fbillentryid, fbeginqty, fbegincost, fcalrptid from t_cal_bal_fifo_period where fperiodid = 2403 order by 1"));
        assertEquals("0;", sql("select fcalrptid from t_cal_balance_fifo"));
        assertEquals("SETTLEACCOUNT 1;", sql("select factionname, fsuccess from t_cal_businesslog"));
        assertEquals("0;", sql("select fisstop from t_cal_stopsyncsetting"));
    }

    @Test
    void e3DisabledAccountIsNotSettled() throws Exception {
        open("e3off", "settle.sql");
        // Account 2 is loaded disabled, so its settle only answers with the error message.
        Map<String, Object> out = run("E3", "costaccount=2");
        assertEquals("[成本账簿“Account 2”已被禁用]", out.get("errors").toString());
        // Its current period stays at 2402.
        assertEquals("2402;", sql("select fcurrentperiodid from t_cal_systemctrlentry where fcostaccountid = 2"));
        // A failed settle still logs a type A row, with fsuccess 0 and the same message in flog.
        assertEquals("0 成本账簿“Account 2”已被禁用;", sql("select fsuccess, flog from t_cal_settleaccountlog where fsettletype = 'A'"));
        // No owner is closed: the table holds only the row of 101 loaded with the data.
        assertEquals("101 2024-01-31 00:00:00 1;", sql(CLOSES));
    }

    @Test
    void e3FailedCheckBlocksTheSettle() throws Exception {
        open("e3check", "settle.sql");
        // An estimate bill of org 100 with status A dated 2024-02-20, inside the period being
        // settled, is what makes the check fail.
        exec("INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus, fcalorgid, festimatedate) VALUES (61, 'EST-2', 'A', 100, '2024-02-20')");
        Map<String, Object> out = run("E3", "costaccount=1", "checks=B:9001:B");
        assertEquals("[结账检查未通过，请在详情中查看检查结果。]", out.get("errors").toString());
        // The check stops the settle before the period moves, so account 1 stays at 2402.
        assertEquals("2402;", sql(PERIOD));
        // The failed check leaves its entry at status B, where the passing run in
        // e3SettlesClosesOwnersAndCarriesFifoLayers leaves D.
        assertEquals("B;", sql("select fentrystatus from t_cal_datacheckresultentry"));
        // The detail row names bill 61, the estimate inserted above.
        assertEquals("61;", sql("select fobjid from t_cal_datacheckresultdetail"));
    }

    @Test
    void e3WritesTheBalanceSnapshotOfTheNextPeriod() throws Exception {
        open("e3snap", "settle.sql");
        // A balance row of material 501 for period 202402, with settle_is_balparquet switched on
        // and the file root set to the temporary directory, lets E3 write the opening balance file
        // of 202403.
        exec("INSERT INTO t_cal_balance (fid, fcostaccountid, fperiod, fendperiod, fmaterialid, fperiodendqty, fperiodendactualcost) VALUES (1, 1, 202402, 999912, 501, 8, 86)",
                "MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('settle_is_balparquet', 'true')",
                "MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "')");
        run("E3", "costaccount=1");
        // The path follows root/balance/<account>/<period>/<account>_<period>.parquet, here
        // files/balance/1/202403/1_202403.parquet.
        String file = files + "/balance/1/202403/1_202403.parquet";
        // The snapshot row of period 2403 ends at status 2 and points at that file.
        assertEquals("2403 2 " + file + ";", sql("select fperiodid, fstatus, ffilepath from t_cal_balbegdatainfo"));
        assertTrue(new File(file).isFile());
    }

    @Test
    void e4UnsettlesBackToThePreviousPeriod() throws Exception {
        open("e4", "settle.sql");
        run("E3", "costaccount=1");
        // Setting the report id to 88 after the settle shows that E4 resets it: the check below
        // expects 0 again.
        exec("UPDATE t_cal_balance_fifo SET fcalrptid = 88");
        Map<String, Object> out = run("E4", "costaccount=1");
        assertEquals("[]", out.get("errors").toString());
        assertEquals("202402", out.get("currentperiod"));
        assertEquals("2402;", sql(PERIOD));
        // E4 logs a type B row whose text runs from 2024-03 back to 2024-02.
        assertEquals("1 2024-03反结账到2024-02;", sql("select fsuccess, fperiodmsg from t_cal_settleaccountlog where fsettletype = 'B'"));
        assertEquals("0;", sql("select fcalrptid from t_cal_balance_fifo"));
        // Both jobs write a business log row, and fid order shows the settle came first.
        assertEquals("SETTLEACCOUNT;UNSETTLEACCOUNT;", sql("select factionname from t_cal_businesslog order by fid"));
    }

    @Test
    void e4AtTheStartPeriodIsRefused() throws Exception {
        open("e4start", "settle.sql");
        // The data starts at 2402, so the first E4 succeeds and leaves account 1 at 2401.
        assertEquals("[]", run("E4", "costaccount=1").get("errors").toString());
        Map<String, Object> out = run("E4", "costaccount=1");
        // The second E4 finds the current period equal to the start period and refuses; the
        // message's own semicolon and CR LF ending show inside the list.
        assertEquals("[成本账簿当前期间等于启用期间，不需要反结账。;\r\n]", out.get("errors").toString());
        assertEquals("2401;", sql(PERIOD));
    }

    @Test
    void e5WritesTheClosingBalancesAndE6ReadsThemBack() throws Exception {
        open("e5", "snapshot.sql");
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "')");
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        String file = files + "/balance/1/202403/1_202403.parquet";
        // The answer passes, is not a regeneration, has no message and lists one record: status 2
        // and the written file's path.
        assertEquals("{pass=true, regenerate=false, message=null, records=[2 " + file + "]}", out.toString());
        // The file info keeps the key 1_202403, the month, the directory with a trailing slash and
        // the file name separately, with fisdelete 0.
        assertEquals("1_202403 202403 " + files + "/balance/1/202403/ 1_202403.parquet 0;",
                sql("select fbizkey, fbizmonth, ffilepath, ffilename, fisdelete from t_cal_fileinfo"));
        // E6 answers with a list of maps, so it is called through CalStart.run directly.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E6", Map.of("costaccount", "1", "period", "2403"));
        // rows 1 and 2 hold the balance at the end of 2024-02: their closing values open 2024-03
        assertEquals(2, rows.size());
        assertEquals("1 501 10.0000000000 100.0000000000", line(rows.get(0)));
        assertEquals("2 502 6.0000000000 66.0000000000", line(rows.get(1)));
    }

    /**
     * Joins id, material, opening quantity and opening actual cost with spaces; a missing key
     * prints as null.
     */
    private static String line(Map<String, Object> row) {
        return row.get("id") + " " + row.get("material") + " " + row.get("periodbeginqty") + " " + row.get("periodbeginactualcost");
    }

    @Test
    void e5AgainRemovesTheOldFileInfoAndWritesAnew() throws Exception {
        open("e5again", "snapshot.sql");
        // Here the file root ends with a slash, unlike in the test above.
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "/')");
        run("E5", "costaccount=1", "period=2403");
        // The second run for the same account and period finds the first one's snapshot and
        // reports regenerate true.
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        assertEquals(Boolean.TRUE, out.get("regenerate"));
        assertEquals(1, ((List<?>) out.get("records")).size());
        // The first run's file info row is marked deleted (1) and the second run adds a live row
        // (0).
        assertEquals("1;0;", sql("select fisdelete from t_cal_fileinfo order by fid"));
    }

    @Test
    void e5PendingTaskBlocksAndE6FindsNothing() throws Exception {
        open("e5pending", "snapshot.sql");
        // A snapshot row of 2403 at status 0 with path x stands for an unfinished write task.
        exec("INSERT INTO t_cal_balbegdatainfo (fid, fcostaccountid, fperiodid, ffilepath, fstatus) VALUES (9, 1, 2403, 'x', '0')");
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        assertEquals(Boolean.FALSE, out.get("pass"));
        // The message reports one unfinished task; the whole answer is shown if the prefix does
        // not match.
        assertTrue(out.get("message").toString().startsWith("存在未完成的期初余额数据写文件任务，不允许结账。未完成任务数：1。"), out.toString());
        // The records list the pending row itself, status 0 and path x, with no file.
        assertEquals("[0 x (no file)]", out.get("records").toString());
        // With the write refused, E6 finds nothing for the period and answers null.
        assertEquals(null, CalStart.run("E6", Map.of("costaccount", "1", "period", "2403")));
        // Nothing is written under the file root at all.
        assertFalse(new File(files + "/balance").exists());
    }

    @Test
    void e3PendingSnapshotOfTheNextPeriodBlocksTheSettle() throws Exception {
        open("e3pending", "settle.sql");
        // With parquet snapshots switched on, a status 1 row of 2403, the period the settle would
        // open, counts as unfinished.
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('settle_is_balparquet', 'true')",
                "INSERT INTO t_cal_balbegdatainfo (fid, fcostaccountid, fperiodid, ffilepath, fstatus) VALUES (9, 1, 2403, 'x', '1')");
        Map<String, Object> out = run("E3", "costaccount=1");
        assertTrue(out.get("errors").toString().startsWith("[存在未完成的期初余额数据写文件任务，不允许结账。"), out.toString());
        // The settle is refused before the period moves.
        assertEquals("2402;", sql(PERIOD));
        // The blocking row is left as it was.
        assertEquals("9 1;", sql("select fid, fstatus from t_cal_balbegdatainfo"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void e7LinksCostRecordsToTheirVouchers() throws Exception {
        open("e7", "links.sql");
        // The bills are passed as one comma-separated string in the argument map.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E7", Map.of("org", "100", "period", "2402",
                "billtype", "cal_costrecord", "bills", "5001,5002,5003,5004"));
        // own vouchers of 5001; 5002 through the business payable, 5003 through the material allocation,
        // 5004 through the finished-cost transfer; the tracker row of another period stays out
        assertEquals("[{entity=cal_costrecord, voucherid=9001, sourcebillid=5001}, {entity=cal_costrecord, voucherid=9002, sourcebillid=5001},"
                + " {entity=cal_costrecord, voucherid=9003, sourcebillid=5002}, {entity=cal_costrecord, voucherid=9004, sourcebillid=5003},"
                + " {entity=cal_costrecord, voucherid=9005, sourcebillid=5004}]", rows.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void e7LinksAdjustmentBillsToTheirVouchers() throws Exception {
        open("e7adj", "links.sql");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E7", Map.of("org", "100", "period", "2402",
                "billtype", "cal_costadjustbill", "bills", "8001,8002"));
        assertEquals("[{entity=cal_costadjustbill, voucherid=9101, sourcebillid=8001},"
                + " {entity=cal_costadjustbill, voucherid=9102, sourcebillid=8002}]", rows.toString());
        // The same bill 8002 asked for period 2401 links to no voucher, so the period restricts
        // the result.
        assertEquals("[]", CalStart.run("E7", Map.of("org", "100", "period", "2401", "billtype", "cal_costadjustbill",
                "bills", "8002")).toString());
    }

    @Test
    void e8PostsTheBillsInBatchesAndRecordsEachEntry() throws Exception {
        open("e8", "balance.sql");
        // Three cost records are posted with wait=true; the answer's flags count is 2.
        Map<String, Object> out = run("E8", "ids=3001,3002,3003", "source=COSTRECORD_CREATE", "wait=true");
        assertEquals(2, out.get("flags"));
        // batches of two bills, each with its own flag; the source's alias rides along
        assertEquals("updatebal cal_costrecord_subentity 3001 {\"balance_update_op_alias\":\"create\"};"
                + "updatebal cal_costrecord_subentity 3002 {\"balance_update_op_alias\":\"create\"};"
                + "updatebal cal_costrecord_subentity 3003 {\"balance_update_op_alias\":\"create\"};", sql("select fopkey, fentity, fbillid,"
                + " REGEXP_REPLACE(fvariables, '.bal_op_flag.:.[0-9]+.,?', '') from t_stub_operation order by fid"));
        // Two distinct flags over three bills: 3001 and 3002 share one and 3003 gets the other,
        // which fits batches of two bills.
        assertEquals("2;", sql("select count(distinct fopflag) from t_stub_operation"));
        assertEquals("1;", sql("select count(distinct fopflag) from t_stub_operation where fbillid in ('3001', '3002')"));
        // one record per entry, a line per sub-element; the type-D out entry counts 0 (its standard cost does not move)
        assertEquals("3001 IN 1 5.0000000000 50.0000000000 801 40.0000000000;3001 IN 1 5.0000000000 50.0000000000 802 10.0000000000;"
                + "3002 OUT 1 2.0000000000 20.0000000000 801 20.0000000000;3003 OUT 1 1.0000000000 0.0000000000 801 0.0000000000;",
                sql("select r.fbillid, r.finorout, r.fsource, r.fbaseqty, r.factualcost, e.fcostsubelementid, e.fsubactualcost"
                        + " from t_cal_balance_updaterecord r join t_cal_balance_updaterecordentry e on e.fid = r.fid order by r.fbillid, e.fcostsubelementid"));
    }

    @Test
    void e8AdjustmentBillsPostALinePerSubElement() throws Exception {
        open("e8adj", "balance.sql");
        // Adjustment entries of source FEE_DIVIDE are stored with fsource 4, where
        // COSTRECORD_CREATE stored 1 in the test above.
        run("E8", "ids=3401,3402,3403", "entity=cal_costadjust_subentity", "source=FEE_DIVIDE");
        // Entry 3411's 7 is split over sub-elements 801 and 802 as 5.5 and 1.5, and the out entry
        // 3421 keeps its negative −2.25.
        assertEquals("3411 IN 4 7.0000000000 801 5.5000000000;3411 IN 4 7.0000000000 802 1.5000000000;3421 OUT 4 -2.2500000000 801 -2.2500000000;",
                sql("select r.fbillentryid, r.finorout, r.fsource, r.factualcost, e.fcostsubelementid, e.fsubactualcost"
                        + " from t_cal_balance_updaterecord r join t_cal_balance_updaterecordentry e on e.fid = r.fid order by 1, 5"));
    }

    @Test
    void e8ReverseWithoutSourcePostsAsOtherWithoutAlias() throws Exception {
        open("e8rev", "balance.sql");
        // With save_bal_record set to false, the post goes out but no update record is stored.
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('save_bal_record', 'false')");
        run("E8", "ids=3002", "reverse=true", "entity=cal_costadjust_subentity");
        // The reverse post uses operation updatebal_reverse and, with no source given, carries no
        // alias: the variables print as {} once the flag is stripped.
        assertEquals("updatebal_reverse cal_costadjust_subentity 3002 {};", sql("select fopkey, fentity, fbillid,"
                + " REGEXP_REPLACE(fvariables, '.bal_op_flag.:.[0-9]+.,?', '') from t_stub_operation"));
        assertEquals("", sql("select fid from t_cal_balance_updaterecord"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void e9ExpandsTheJsonSubEntriesIntoBalanceRows() throws Exception {
        open("e9", "stddiff.sql");
        // With qtytype 2 the differences land in costdiff_in and actualcost_in, while costdiff_out
        // stays 0.0.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E9", Map.of("bills", "4001,4002", "qtytype", "2"));
        assertEquals("4111 701 801 0 0 2.50 2.50 0.0;4112 701 802 0 0 -0.50 -0.50 0.0;4211 701 801 300 1 7 7 0.0;", diffRows(rows));
    }

    @Test
    @SuppressWarnings("unchecked")
    void e9InOnePassWithOutQuantities() throws Exception {
        open("e9a", "stddiff.sql");
        // Deal model A takes the same bills in one pass and puts each difference in costdiff_out
        // instead.
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('stdcostdiff_json_dealmodel', 'A')");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E9", Map.of("bills", "4001,4002"));
        assertEquals("4111 701 801 0 0 0.0 0.0 2.50;4112 701 802 0 0 0.0 0.0 -0.50;4211 701 801 300 1 0.0 0.0 7;", diffRows(rows));
    }

    /** entryid costelement costsubelement profitcenter signnum costdiff_in actualcost_in costdiff_out, a row each. */
    private static String diffRows(List<Map<String, Object>> rows) {
        // Values are appended by their own text, so the scale shows: 2.50 from the data and 0.0
        // for the zero columns.
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> r : rows) {
            out.append(r.get("entryid")).append(' ').append(r.get("costelement")).append(' ').append(r.get("costsubelement"))
                    .append(' ').append(r.get("profitcenter")).append(' ').append(r.get("signnum")).append(' ')
                    .append(r.get("costdiff_in")).append(' ').append(r.get("actualcost_in")).append(' ').append(r.get("costdiff_out")).append(';');
        }
        return out.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    void e10ExpandsElementBalancesOverThePeriods() throws Exception {
        open("e10", "baldetail.sql");
        // Both accounts are passed in one comma-separated argument.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E10", Map.of("costaccount", "1,2"));
        // one row per period and element: rows 1 and 2 of the default sub-element give no zero row for each other's period
        assertEquals(5, rows.size());
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> r : rows) {
            // Here all five rows have a non-zero balance, so the filter keeps each of them; rows
            // with a zero balance would be left out of the string.
            if (((BigDecimal) r.get("actualcost_bal")).signum() != 0) {
                // stripTrailingZeros with toPlainString prints 100.0000000000 as 100 and zero as
                // 0, while baseqty_bal keeps its full scale.
                out.append(r.get("costaccount")).append(' ').append(r.get("period")).append(' ').append(r.get("costelement")).append(' ')
                        .append(r.get("costsubelement")).append(' ').append(r.get("baseqty_bal")).append(' ')
                        .append(((BigDecimal) r.get("actualcost")).stripTrailingZeros().toPlainString()).append(' ')
                        .append(((BigDecimal) r.get("actualcost_bal")).stripTrailingZeros().toPlainString()).append(';');
            }
        }
        // the fee sub-element's January balance is carried into February; account 2 passes through
        assertEquals("1 202401 701 801 10.0000000000 0 100;1 202401 702 802 10.0000000000 0 20;"
                + "1 202402 701 801 6.0000000000 100 60;1 202402 702 802 6.0000000000 20 20;2 202401 701 801 3.0000000000 0 30;", out.toString());
    }
}
