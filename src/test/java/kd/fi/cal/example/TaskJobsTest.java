/*
 * Runs the maintenance task jobs T1 to T6 against a database of each test's own, seeded from a
 * script under task/, and checks the business tables together with the stub tables that record
 * jobs, messages, operations and app parameters. The query constants gather, with union all, the
 * columns one job touches across several tables. Each is ordered by its first column, so one
 * string comparison covers every table. Counts come back with a trailing ";", which the tests
 * strip before comparing.
 */
package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.run;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaskJobsTest {

    /**
     * Prefixes the database name with "task_" and the seed path with "task/".
     */
    private static void open(String db, String data) throws Exception {
        JobTests.open("task_" + db, "task/" + data);
    }

    /**
     * Queue type and sign number of cost-record, cost-adjust and standard-cost-diff entries,
     * ordered by entry id so the three tables read as one list.
     */
    private static final String QUEUES = "select fentryid, fqueuetype, fsignnum from t_cal_calcostrecordentry union all"
            + " select fentryid, fqueuetype, fsignnum from t_cal_costadjustbillentry union all"
            + " select fentryid, fqueuetype, fsignnum from t_cal_stdcostdiffentry order by 1";

    @Test
    void t1ReassignsQueueTypesOverThePeriodAndAfter() throws Exception {
        open("t1", "T1.sql");
        run("T1", "costaccount=1001", "billtype=im_purinbill");
        // 3001 matches the setting (A -> 0, sign -1); 3002 (after the period) and the bills fall back to their type;
        // 3003 (before the period) and 3004 (type D) stay
        assertEquals("3001 0 -1;3002 1 1;3003 1 1;3004 1 1;5001 0 1;7001 1 1;", sql(QUEUES));
        // five 7-day chunks and one open-ended task; a message for each chunk that had bills
        assertEquals("6", sql("select count(*) from t_stub_job where fstatus = 'SUCCESS'").replace(";", ""));
        // The pattern needs exactly three messages: the first names the starts of the first two
        // chunks, the second the start of a later chunk, and the last the lower bound of the
        // open-ended task.
        String msgs = sql("select fcontent from t_stub_message order by fid");
        assertTrue(msgs.matches("[^;]*2026-01-01 00:00:00[^;]*2026-01-08 00:00:00[^;]*;[^;]*2026-01-15 00:00:00[^;]*;"
                + "[^;]*大于：“2026-01-31 23:59:59[^;]*;"), msgs);
    }

    @Test
    void t1WithoutBillTypeOrAccountChangesNothing() throws Exception {
        open("t1none", "T1.sql");
        // Each of the two runs below lacks one of the two required arguments. Neither may change a
        // queue row, start a job or send a message.
        String before = sql(QUEUES);
        run("T1", "costaccount=1001");
        run("T1", "billtype=im_purinbill");
        assertEquals(before, sql(QUEUES));
        assertTrue(TaskJobs.rows("select fid from t_stub_job").isEmpty());
        assertTrue(TaskJobs.rows("select fid from t_stub_message").isEmpty());
    }

    @Test
    void t1FailingChunkRollsBackAndTellsTheAccount() throws Exception {
        open("t1fail", "T1.sql");
        // a setting on an object with no entity behind it: matching its bills fails
        exec("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('im_gone', 'im_gone')",
                "INSERT INTO t_cal_queuesetting (fid, fcostaccountid, fbilltypeid, fqueuetype, fenable) VALUES (2, 1001, 'im_gone', 'B', '1')",
                "UPDATE t_cal_calcostrecord SET fbizentityobjectid = 'im_gone' WHERE fid = 2001");
        // Matching the bills of the setting fails, so the chunk's update is rolled back and entry
        // 3001 keeps type 1 and sign 1.
        run("T1", "costaccount=1001", "billtype=im_gone");
        assertEquals("3001 1 1;", sql("select fentryid, fqueuetype, fsignnum from t_cal_calcostrecordentry where fentryid = 3001"));
        String msgs = sql("select fcontent from t_stub_message");
        // Exactly one message is allowed: its only ";" is the one that ends the row, and it names
        // account CA01 and object im_gone.
        assertTrue(msgs.startsWith("序列类型更新失败：成本账簿：“CA01”，业务对象：“im_gone”") && msgs.indexOf(';') == msgs.length() - 1, msgs);
    }

    /**
     * The voucher flags, voucher ids and temporary voucher fields of every cost record, ordered by
     * id.
     */
    private static final String VOUCHERS = "select fid, fisvoucher, fisfivoucher, ffivoucherid, fistempvoucher, ftempvoucherid,"
            + " ftempvouchernum from t_cal_calcostrecord order by fid";

    @Test
    void t5RepairsVoucherWriteBack() throws Exception {
        open("t5", "T5.sql");
        // The result covers the write-back of records 2001 and 2005, the clearing of 2003 from a
        // deleted voucher, and records 2002 and 2004 left as they were.
        run("T5", "records=2001,2002,2005", "deleted=9003:2003/2004:A", "adjusts=4001,4002,4003");
        // 2001 (A) and 2005 (B) written back; 2003 of the deleted voucher cleared; 2002, 2004 as they were
        assertEquals("2001 1 1 9001 0 0 ;2002 1 1 9001 0 0 ;2003 0 0 0 0 0 ;2004 1 1 9003 0 0 ;2005 1 0 0 1 9002 V-002;",
                sql(VOUCHERS));
        // The voucher link table ends with one row for each record and voucher pair, carrying the
        // voucher type.
        assertEquals("9001 2001 A;9001 2002 A;9002 2005 B;9003 2004 A;",
                sql("select fvoucherid, fcostrecordid, fvouchertype from t_cal_voucher order by 1, 2"));
        // Adjust bills 4001 and 4003 are linked to vouchers 9001 and 9002, while 4002 stays
        // without a voucher.
        assertEquals("4001 1 9001;4002 0 0;4003 1 9002;", sql("select fid, fisvoucher, fvoucherid from t_cal_costadjustbill order by 1"));
    }

    /**
     * Detail rows supply 0 for the material-cost and fee columns so that their shape matches the
     * entry rows.
     */
    private static final String COSTS = "select fentryid, factualcost, funitactualcost, fmaterialcost, ffee from t_cal_calcostrecordentry"
            + " union all select fdetailid, factualcost, funitactualcost, 0, 0 from t_cal_costrecord_detail order by 1";

    @Test
    void t6RoundsAmountsToTheCurrencyPrecision() throws Exception {
        open("t6", "T6.sql");
        run("T6", "entity=cal_costrecord_subentity", "ids=2001,2002,2003,2004");
        // 3001: one row takes the rounded cost; 3002: rows round to 5.00 + 5.00, the default material row takes
        // the 0.01 left and the entry is summed from its rows; 3003 (not audited) and 3004 (exact) stay
        assertEquals("3001 10.0100000000 3.3366666667 10.0100000000 0.0000000000;3002 10.0100000000 5.0050000000 5.0100000000 5.0000000000;"
                + "3003 7.7770000000 7.7770000000 7.7770000000 0.0000000000;3004 8.5000000000 8.5000000000 8.5000000000 0.0000000000;"
                + "8001 10.0100000000 3.3366666667 0 0;8002 5.0000000000 2.5000000000 0 0;8003 5.0100000000 2.5050000000 0 0;",
                sql(COSTS));
        // the balance is updated for the changed records only
        assertEquals("updatebal 2001;updatebal 2002;", sql("select fopkey, fbillid from t_stub_operation order by fbillid"));
    }

    @Test
    void t6RoundsAZeroQuantityRecordAndKeepsItsUnitCost() throws Exception {
        open("t6zero", "T6.sql");
        exec("INSERT INTO t_cal_calcostrecord (fid, fbillstatus, flocalcurrencyid, fcostaccountid, fbizentityobjectid) VALUES (2005, 'C', 1, 1001, 'im_purinbill')",
                "INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fbaseqty, factualcost, funitactualcost, fmaterialcost) VALUES (3005, 2005, 0, 10.005, 2.5, 10.005)",
                "INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) VALUES (8005, 3005, 701, 801, 0, 10.005, 2.5)");
        // The zero-quantity record 2005 is run in the same batch as 2001, so rounding it must not
        // divide by its quantity.
        run("T6", "entity=cal_costrecord_subentity", "ids=2001,2005");
        // 3005 (zero quantity) rounds to 10.01 and keeps its unit cost 2.5; 2001 in the same batch rounds as well
        assertEquals("3001 10.0100000000 3.3366666667;3005 10.0100000000 2.5000000000;8001 10.0100000000 3.3366666667;8005 10.0100000000 2.5000000000;",
                sql("select fentryid, factualcost, funitactualcost from t_cal_calcostrecordentry where fid in (2001, 2005)"
                + " union all select fdetailid, factualcost, funitactualcost from t_cal_costrecord_detail where fentryid in (3001, 3005) order by 1"));
        // Both records changed, so both get a balance update.
        assertEquals("updatebal 2001;updatebal 2005;", sql("select fopkey, fbillid from t_stub_operation order by fbillid"));
    }

    @Test
    void t6RoundsAStdCostDiffBillAndItsJsonRows() throws Exception {
        open("t6diff", "T6.sql");
        run("T6", "entity=cal_stdcostdiffbill", "ids=6301");
        // 4.45; the rows round to 3.33 + 1.11 and the 0.01 left goes to the default row 801 and its ddiff_g
        assertEquals("4.45 3.34 1.11;", sql("select cast(fadjustamt as decimal(10,2)), cast(fdiff_g as decimal(10,2)),"
                + " cast(fdiff_h as decimal(10,2)) from t_cal_stdcostdiffentry"));
        String rows = sql("select fsubentryentity from t_cal_stdcostdiffentry");
        // In the JSON rows, row 9311 carries 3.34 under diff_g and row 9312 carries 1.11 under
        // diff_h.
        assertTrue(rows.contains("[[9311,1,52,701,801,1,3.34,3.34,0.00,") && rows.contains("[9312,2,52,702,802,1,1.11,0.00,1.11,"), rows);
        assertEquals("updatebal 6301;", sql("select fopkey, fbillid from t_stub_operation"));
    }

    /**
     * The left join keeps the parameter header even when it has no entries; its entry columns then
     * read null.
     */
    private static final String MODES = "select h.fupgrade, e.forgid, e.festimatebookmode, e.fglaccountbookid from t_bd_scmbizfin_param h"
            + " left join t_bd_scmbizfin_paramentry e on e.fid = h.fid order by e.forgid";

    @Test
    void t4SavesTheEstimateBookModeOfEachOrg() throws Exception {
        open("t4", "T4.sql");
        Object out = run("T4", "costaccounts=1001,1002,1003");
        // 100: inventory and payable vouchers -> C; 200: payable only -> B; 300: payable only but it discharges at
        // the start of the period -> A
        assertTrue(out.toString().startsWith("{modes={100=C, 200=B, 300=A}"), out.toString());
        assertEquals("1 100 C 501;1 200 B 503;1 300 A 504;", sql(MODES));
        // only 200 (B) must clear when the bill comes; 300 keeps its start-of-period discharge
        assertEquals("200 A;300 B;", sql("select forgid, fvalue from t_stub_appparam where fkey = 'dischargetype' order by 1"));
    }

    @Test
    void t4WithoutTheLinkageParametersUpgradesNothing() throws Exception {
        open("t4off", "T4.sql");
        // Turning off the KC0005 parameter disables the linkage, so no org gets a mode.
        exec("UPDATE t_stub_appparam SET fvalue = 'false' WHERE fkey = 'KC0005'");
        // Orgs are passed here instead of cost accounts; the result has an empty mode map and the
        // header keeps no entry rows.
        Object out = run("T4", "orgs=100,200,300");
        assertTrue(out.toString().startsWith("{modes={}"), out.toString());
        assertEquals("1 null null null;", sql(MODES));
        // Org 300 keeps discharge type B, and org 200 gets no row.
        assertEquals("300 B;", sql("select forgid, fvalue from t_stub_appparam where fkey = 'dischargetype' order by 1"));
    }

    /**
     * Sub-element rows from cost-record details, opening-bill details and balance details, ordered
     * by owner id and sub-element.
     */
    private static final String SUBS = "select fentryid, fcostsubelementid, fcostelementid, fbaseqty, factualcost from t_cal_costrecord_detail"
            + " union all select fentryid, fcostsubelementid, fcostelementid, fbaseqty, famount from t_cal_initbill_detail"
            + " union all select fid, fcostsubelementid, fcostelementid, fperiodendqty, fperiodendactualcost from t_cal_balance_detail"
            + " order by 1, 2";

    @Test
    void t3CopiesTheTemplateRowsForNewSubElements() throws Exception {
        open("t3", "T3.sql");
        // T3 takes no arguments and syncs every new sub-element it finds.
        run("T3");
        // two zero-amount rows (811 -> 701, 812 -> 702) beside each template row, quantities kept
        assertEquals("3001 811 701 5.0000000000 0.0000000000;3001 812 702 5.0000000000 0.0000000000;3001 773175233367685120 701 5.0000000000 100.0000000000;"
                + "3002 811 701 2.0000000000 0.0000000000;3002 812 702 2.0000000000 0.0000000000;3002 773175233367685120 701 2.0000000000 40.0000000000;"
                + "6101 811 701 4.5000000000 0.0000000000;6101 812 702 4.5000000000 0.0000000000;6101 773175233367685120 701 4.5000000000 40.0000000000;"
                + "11001 811 701 6.5000000000 0.0000000000;11001 812 702 6.5000000000 0.0000000000;11001 773175233367685120 701 6.5000000000 120.0000000000;",
                sql(SUBS));
        // The adjust detail gets the same zero-amount rows for both new sub-elements beside its
        // template row.
        assertEquals("5001 811 0.0000000000;5001 812 0.0000000000;5001 773175233367685120 30.0000000000;",
                sql("select fentryid, fcostsubelementid, fadjustamt from t_cal_costadjust_detail order by 1, 2"));
        assertEquals("811 0.0000000000;812 0.0000000000;773175233367685120 10.0000000000;",
                sql("select fcostsubelementid, frecentcost from t_cal_recentcost where fmaterialid = 51 order by 1"));
        // Four snapshot balances hold zero actual cost, which counts the copied rows there.
        assertEquals("4", sql("select count(*) from t_cal_snapshootbalance where factualcost = 0").replace(";", ""));
        String json = sql("select fsubentryentity from t_cal_stdcostdiffentry");
        // New JSON rows for 811 and 812 are added to the standard-cost-diff entry.
        assertTrue(json.contains(",2,51,701,811,1,") && json.contains(",3,51,702,812,1,"), "std diff JSON gets rows: " + json);
        // Both new sub-elements are marked as synced.
        assertEquals("811 1;812 1;", sql("select fid, fsyncflag from t_cad_subelement where fid in (811, 812) order by 1"));
        assertEquals("子要素同步执行成功。;", sql("select fcontent from t_stub_message"));
        // the sync is over: stop-sync switched back, no run left in progress
        assertEquals("100 0;", sql("select fcalorgid, fisstop from t_cal_stopsyncsetting"));
        // The run lock key is gone from the app cache once the run ends.
        assertEquals(null, kd.bos.entity.cache.AppCache.get("cal").get("lock_calelementupdate", String.class));
    }

    @Test
    void t3WhileAnotherRunIsInProgressOnlyTells() throws Exception {
        open("t3busy", "T3.sql");
        // Setting the lock key makes T3 see another run in progress. The finally block removes the
        // key so that later tests do not find it.
        kd.bos.entity.cache.AppCache.get("cal").put("lock_calelementupdate", "1");
        try {
            run("T3");
        } finally {
            kd.bos.entity.cache.AppCache.get("cal").remove("lock_calelementupdate");
        }
        // The run only sends the busy message: the sync flags stay 0 and no detail rows are
        // copied, leaving the count at 2.
        assertEquals("正在执行子要素同步，请稍后再试。;", sql("select fcontent from t_stub_message"));
        assertEquals("811 0;812 0;", sql("select fid, fsyncflag from t_cad_subelement where fid in (811, 812) order by 1"));
        assertEquals("2", sql("select count(*) from t_cal_costrecord_detail").replace(";", ""));
    }

    /**
     * Stock type of cost-record entries, cost-adjust entries and balances, ordered by id.
     */
    private static final String STOCKTYPES = "select fentryid, fstocktypeid from t_cal_calcostrecordentry union all"
            + " select fentryid, fstocktypeid from t_cal_costadjustbillentry union all select fid, fstocktypeid from t_cal_bal order by 1";

    @Test
    void t2RefreshesStockTypesOfBillsAndBalances() throws Exception {
        open("t2", "T2.sql");
        // Material calculation infos 901 and 902 drive the change of the materials' stock types.
        run("T2", "matcalinfos=901,902");
        // 51 (shared) -> 71 and 52 (private to org 100) -> 72 on the bills from before the start on, and on the
        // current period's balances; the balance of the earlier period 202001 (6003) keeps 70
        assertEquals("3001 71;3002 72;3003 71;5001 71;6001 71;6002 72;6003 70;", sql(STOCKTYPES));
        // Eight jobs finish with status SUCCESS.
        assertEquals("8", sql("select count(*) from t_stub_job where fstatus = 'SUCCESS'").replace(";", ""));
        // The distinct messages give one success line for each of the two periods of account CA01
        // in Org 100.
        assertEquals("核算组织：“Org 100”、账簿编码：“CA01”、期间：“2020-01”；存货类别全部更新成功！;核算组织：“Org 100”、账簿编码：“CA01”、期间：“2020-02”；存货类别全部更新成功！;",
                sql("select distinct fcontent from t_stub_message order by 1"));
    }
}
