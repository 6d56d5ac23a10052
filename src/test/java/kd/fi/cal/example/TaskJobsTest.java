package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

class TaskJobsTest {

    private static void open(String db, String data) throws Exception {
        CalStart.open("jdbc:h2:mem:task_" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/task/" + data));
    }

    private static Object run(String job, String... args) {
        Map<String, String> params = new HashMap<>();
        for (String kv : args) {
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return CalStart.run(job, params);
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
        String msgs = sql("select fcontent from t_stub_message order by fid");
        assertTrue(msgs.matches("[^;]*2026-01-01 00:00:00[^;]*2026-01-08 00:00:00[^;]*;[^;]*2026-01-15 00:00:00[^;]*;"
                + "[^;]*大于：“2026-01-31 23:59:59[^;]*;"), msgs);
    }

    @Test
    void t1WithoutBillTypeOrAccountChangesNothing() throws Exception {
        open("t1none", "T1.sql");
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
        try (Statement st = Store.connection().createStatement()) {
            // a setting on an object with no entity behind it: matching its bills fails
            st.execute("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('im_gone', 'im_gone')");
            st.execute("INSERT INTO t_cal_queuesetting (fid, fcostaccountid, fbilltypeid, fqueuetype, fenable) VALUES (2, 1001, 'im_gone', 'B', '1')");
            st.execute("UPDATE t_cal_calcostrecord SET fbizentityobjectid = 'im_gone' WHERE fid = 2001");
        }
        run("T1", "costaccount=1001", "billtype=im_gone");
        assertEquals("3001 1 1;", sql("select fentryid, fqueuetype, fsignnum from t_cal_calcostrecordentry where fentryid = 3001"));
        String msgs = sql("select fcontent from t_stub_message");
        assertTrue(msgs.startsWith("序列类型更新失败：成本账簿：“CA01”，业务对象：“im_gone”") && msgs.indexOf(';') == msgs.length() - 1, msgs);
    }

    private static final String VOUCHERS = "select fid, fisvoucher, fisfivoucher, ffivoucherid, fistempvoucher, ftempvoucherid,"
            + " ftempvouchernum from t_cal_calcostrecord order by fid";

    @Test
    void t5RepairsVoucherWriteBack() throws Exception {
        open("t5", "T5.sql");
        run("T5", "records=2001,2002,2005", "deleted=9003:2003/2004:A", "adjusts=4001,4002,4003");
        // 2001 (A) and 2005 (B) written back; 2003 of the deleted voucher cleared; 2002, 2004 as they were
        assertEquals("2001 1 1 9001 0 0 ;2002 1 1 9001 0 0 ;2003 0 0 0 0 0 ;2004 1 1 9003 0 0 ;2005 1 0 0 1 9002 V-002;",
                sql(VOUCHERS));
        assertEquals("9001 2001 A;9001 2002 A;9002 2005 B;9003 2004 A;",
                sql("select fvoucherid, fcostrecordid, fvouchertype from t_cal_voucher order by 1, 2"));
        assertEquals("4001 1 9001;4002 0 0;4003 1 9002;", sql("select fid, fisvoucher, fvoucherid from t_cal_costadjustbill order by 1"));
    }

    @Test
    void t5WithNoIdsChangesNothing() throws Exception {
        open("t5none", "T5.sql");
        String before = sql(VOUCHERS) + sql("select fid, fisvoucher, fvoucherid from t_cal_costadjustbill order by 1");
        run("T5");
        assertEquals(before, sql(VOUCHERS) + sql("select fid, fisvoucher, fvoucherid from t_cal_costadjustbill order by 1"));
    }
}
