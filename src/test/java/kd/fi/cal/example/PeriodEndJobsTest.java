package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.Store;

class PeriodEndJobsTest {

    @TempDir
    Path files;

    private static void open(String db, String data) throws Exception {
        CalStart.open("jdbc:h2:mem:periodend_" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer",
                new File("src/test/resources/periodend/" + data));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String job, String... args) {
        Map<String, String> params = new HashMap<>();
        for (String kv : args) {
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return (Map<String, Object>) CalStart.run(job, params);
    }

    /** The rows of a query, columns split by blanks, rows ended by ';'. */
    private static String sql(String query) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    out.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    private static void exec(String... statements) throws Exception {
        try (Statement st = Store.connection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    private static final String CLOSES = "select fownerid, fclosedate, fisleaf from t_cal_closeaccounttable order by fownerid, fclosedate";

    private static final String PERIOD = "select fcurrentperiodid from t_cal_systemctrlentry where fcostaccountid = 1";

    @Test
    void e1ClosesEachOwnerAndLogsIt() throws Exception {
        open("e1", "close.sql");
        Map<String, Object> out = run("E1", "owners=101,102", "date=2024-01-31");
        assertEquals("{}", out.get("errors").toString());
        assertEquals("{101=2024-01-31, 102=2024-01-31}", out.get("closedate").toString());
        assertEquals("101 2023-12-31 00:00:00 0;101 2024-01-31 00:00:00 1;102 2024-01-31 00:00:00 1;", sql(CLOSES));
        assertEquals("1001", sql("select fpreviousid from t_cal_closeaccounttable where fownerid = 101 and fisleaf = '1'").replace(";", ""));
        assertEquals("101 100 A 1 2023-12-31关账到2024-01-31;102 100 A 1 关账到2024-01-31;",
                sql("select fownerid, forgid, fclosetype, fsuccess, fdatemsg from t_cal_closeaccountlog order by fownerid"));
        assertEquals("A B;A B;", sql("select fstatus, ftasktype from t_cal_task"));
    }

    @Test
    void e1DateNotAfterTheLastCloseIsDropped() throws Exception {
        open("e1same", "close.sql");
        Map<String, Object> out = run("E1", "owners=101", "date=2023-12-31");
        assertEquals("{}", out.get("errors").toString());
        assertEquals("101 2023-12-31 00:00:00 1;", sql(CLOSES));
        assertEquals("", sql("select fid from t_cal_closeaccountlog"));
    }

    @Test
    void e2UnclosesBackToThePreviousClose() throws Exception {
        open("e2", "close.sql");
        run("E1", "owners=101,102", "date=2024-01-31");
        Map<String, Object> out = run("E2", "owners=101,102");
        assertEquals("{}", out.get("errors").toString());
        assertEquals("{101=2023-12-31, 102=null}", out.get("closedate").toString());
        assertEquals("101 2023-12-31 00:00:00 1;", sql(CLOSES));
        assertEquals("101 1 2024-01-31反关账到2023-12-31;102 1 反关账到2024-01-31;",
                sql("select fownerid, fsuccess, fdatemsg from t_cal_closeaccountlog where fclosetype = 'B' order by fownerid"));
    }

    @Test
    void e3SettlesClosesOwnersAndCarriesFifoLayers() throws Exception {
        open("e3", "settle.sql");
        Map<String, Object> out = run("E3", "costaccount=1", "checks=B:9001:B");
        assertEquals("[]", out.get("errors").toString());
        assertEquals("202403", out.get("currentperiod"));
        assertEquals("2403;", sql(PERIOD));
        assertEquals("101 2024-01-31 00:00:00 0;101 2024-02-29 00:00:00 1;102 2024-02-29 00:00:00 1;", sql(CLOSES));
        assertEquals("A 1 2024-02结账到2024-03;C 1 2024-02关账到2024-03;",
                sql("select fsettletype, fsuccess, fperiodmsg from t_cal_settleaccountlog order by fsettletype"));
        // the settle check ran and passed; the next period opens with last period's FIFO layers
        assertEquals("D;", sql("select fentrystatus from t_cal_datacheckresultentry"));
        assertEquals("7001 5.0000000000 50.0000000000 0;7002 3.0000000000 36.0000000000 0;", sql(
                "select fbillentryid, fbeginqty, fbegincost, fcalrptid from t_cal_balance_fifo_period where fperiodid = 2403 order by 1"));
        assertEquals("0;", sql("select fcalrptid from t_cal_balance_fifo"));
        assertEquals("SETTLEACCOUNT 1;", sql("select factionname, fsuccess from t_cal_businesslog"));
        assertEquals("0;", sql("select fisstop from t_cal_stopsyncsetting"));
    }

    @Test
    void e3DisabledAccountIsNotSettled() throws Exception {
        open("e3off", "settle.sql");
        Map<String, Object> out = run("E3", "costaccount=2");
        assertEquals("[成本账簿“Account 2”已被禁用]", out.get("errors").toString());
        assertEquals("2402;", sql("select fcurrentperiodid from t_cal_systemctrlentry where fcostaccountid = 2"));
        assertEquals("0 成本账簿“Account 2”已被禁用;", sql("select fsuccess, flog from t_cal_settleaccountlog where fsettletype = 'A'"));
        assertEquals("101 2024-01-31 00:00:00 1;", sql(CLOSES));
    }

    @Test
    void e3FailedCheckBlocksTheSettle() throws Exception {
        open("e3check", "settle.sql");
        exec("INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus, fcalorgid, festimatedate) VALUES (61, 'EST-2', 'A', 100, '2024-02-20')");
        Map<String, Object> out = run("E3", "costaccount=1", "checks=B:9001:B");
        assertEquals("[结账检查未通过，请在详情中查看检查结果。]", out.get("errors").toString());
        assertEquals("2402;", sql(PERIOD));
        assertEquals("B;", sql("select fentrystatus from t_cal_datacheckresultentry"));
        assertEquals("61;", sql("select fobjid from t_cal_datacheckresultdetail"));
    }

    @Test
    void e3WritesTheBalanceSnapshotOfTheNextPeriod() throws Exception {
        open("e3snap", "settle.sql");
        exec("INSERT INTO t_cal_balance (fid, fcostaccountid, fperiod, fendperiod, fmaterialid, fperiodendqty, fperiodendactualcost) VALUES (1, 1, 202402, 999912, 501, 8, 86)",
                "MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('settle_is_balparquet', 'true')",
                "MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "')");
        run("E3", "costaccount=1");
        String file = files + "/balance/1/202403/1_202403.parquet";
        assertEquals("2403 2 " + file + ";", sql("select fperiodid, fstatus, ffilepath from t_cal_balbegdatainfo"));
        assertTrue(new File(file).isFile());
    }

    @Test
    void e4UnsettlesBackToThePreviousPeriod() throws Exception {
        open("e4", "settle.sql");
        run("E3", "costaccount=1");
        exec("UPDATE t_cal_balance_fifo SET fcalrptid = 88");
        Map<String, Object> out = run("E4", "costaccount=1");
        assertEquals("[]", out.get("errors").toString());
        assertEquals("202402", out.get("currentperiod"));
        assertEquals("2402;", sql(PERIOD));
        assertEquals("1 2024-03反结账到2024-02;", sql("select fsuccess, fperiodmsg from t_cal_settleaccountlog where fsettletype = 'B'"));
        assertEquals("0;", sql("select fcalrptid from t_cal_balance_fifo"));
        assertEquals("SETTLEACCOUNT;UNSETTLEACCOUNT;", sql("select factionname from t_cal_businesslog order by fid"));
    }

    @Test
    void e4AtTheStartPeriodIsRefused() throws Exception {
        open("e4start", "settle.sql");
        assertEquals("[]", run("E4", "costaccount=1").get("errors").toString());
        Map<String, Object> out = run("E4", "costaccount=1");
        assertEquals("[成本账簿当前期间等于启用期间，不需要反结账。;\r\n]", out.get("errors").toString());
        assertEquals("2401;", sql(PERIOD));
    }

    @Test
    void e5WritesTheClosingBalancesAndE6ReadsThemBack() throws Exception {
        open("e5", "snapshot.sql");
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "')");
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        String file = files + "/balance/1/202403/1_202403.parquet";
        assertEquals("{pass=true, regenerate=false, message=null, records=[2 " + file + "]}", out.toString());
        assertEquals("1_202403 202403 " + files + "/balance/1/202403/ 1_202403.parquet 0;",
                sql("select fbizkey, fbizmonth, ffilepath, ffilename, fisdelete from t_cal_fileinfo"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) CalStart.run("E6", Map.of("costaccount", "1", "period", "2403"));
        // rows 1 and 2 hold the balance at the end of 2024-02: their closing values open 2024-03
        assertEquals(2, rows.size());
        assertEquals("1 501 10.0000000000 100.0000000000", line(rows.get(0)));
        assertEquals("2 502 6.0000000000 66.0000000000", line(rows.get(1)));
    }

    private static String line(Map<String, Object> row) {
        return row.get("id") + " " + row.get("material") + " " + row.get("periodbeginqty") + " " + row.get("periodbeginactualcost");
    }

    @Test
    void e5AgainRemovesTheOldFileInfoAndWritesAnew() throws Exception {
        open("e5again", "snapshot.sql");
        exec("MERGE INTO t_cal_dbparam (fkey, fvalue) KEY (fkey) VALUES ('cal_local_file_path', '" + files + "/')");
        run("E5", "costaccount=1", "period=2403");
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        assertEquals(Boolean.TRUE, out.get("regenerate"));
        assertEquals(1, ((List<?>) out.get("records")).size());
        assertEquals("1;0;", sql("select fisdelete from t_cal_fileinfo order by fid"));
    }

    @Test
    void e5PendingTaskBlocksAndE6FindsNothing() throws Exception {
        open("e5pending", "snapshot.sql");
        exec("INSERT INTO t_cal_balbegdatainfo (fid, fcostaccountid, fperiodid, ffilepath, fstatus) VALUES (9, 1, 2403, 'x', '0')");
        Map<String, Object> out = run("E5", "costaccount=1", "period=2403");
        assertEquals(Boolean.FALSE, out.get("pass"));
        assertTrue(out.get("message").toString().startsWith("存在未完成的期初余额数据写文件任务，不允许结账。未完成任务数：1。"), out.toString());
        assertEquals("[0 x (no file)]", out.get("records").toString());
        assertEquals(null, CalStart.run("E6", Map.of("costaccount", "1", "period", "2403")));
        assertFalse(new File(files + "/balance").exists());
    }
}
