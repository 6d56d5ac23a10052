package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

class CalcJobsTest {

    private static Object run(String db, String data, String job, String... args) throws Exception {
        CalStart.open("jdbc:h2:mem:calc_" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/calc/" + data));
        Map<String, String> params = new HashMap<>();
        for (String kv : args) {
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return CalStart.run(job, params);
    }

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

    @Test
    void c6SortsCostDomainsInCalculationOrder() throws Exception {
        String out = (String) run("c6a", "C6.sql", "C6", "groups=21,22,23");
        // 11 -> 12 -> 13: three heads in order; 14, 15: one head, inner sort
        assertTrue(out.matches("(?s).*groupseq=1 seq=1 dimension=801_701_101\n.*groupseq=2 seq=1 dimension=801_702_101\n"
                + ".*groupseq=3 seq=1 dimension=801_701_102.*"), out);
        assertTrue(out.contains("groupno=-1 groupseq=99999999 seq=2 dimension=801_703_103_W2"), out);
        assertEquals("21;22;", sql("select fid from t_cal_costdomaingroup where fsortid ="
                + " (select fsortid from t_cal_costdomaingroup where fid = 21) order by fid"));
        assertEquals("901;", sql("select distinct fheadcalorgid from t_cal_sortresult"));
    }

    @Test
    void c6RefusesWhileAnotherSortRuns() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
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
            assertEquals("", sql("select fid from t_cal_sortresult"));
        } finally {
            done.countDown();
            other.join();
        }
    }

    @Test
    void c6NewAlgorithmModeSkipsTheQueue() throws Exception {
        CalStart.open("jdbc:h2:mem:calc_c6c;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/calc/C6.sql"));
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_cal_dbparam (fkey, fvalue) values ('cal_sort_algorithm', 'NEW')");
        }
        assertEquals("", CalStart.run("C6", Map.of("groups", "21,22,23")));
    }

    @Test
    void c7CompletesMissingSubElementsOfAuditedCostRecords() throws Exception {
        String out = (String) run("c7a", "C7.sql", "C7", "entity=cal_costrecord", "bills=1001,1002");
        assertTrue(out.contains("entryid=2001 subelement=33 element=42") && out.contains("entryid=2002 subelement=33 element=42"), out);
        // saved-only bill 1002 is left as it is; the new rows carry zero amounts and the entry's quantity
        assertEquals("2001 32 10.0000000000 0.0000000000;2001 33 10.0000000000 0.0000000000;2002 33 5.0000000000 0.0000000000;",
                sql("select fentryid, fcostsubelementid, fbaseqty, factualcost from t_cal_costrecord_detail"
                        + " where fdetailid > 9999 order by fentryid, fcostsubelementid"));
    }

    @Test
    void c7OpeningAndAdjustmentBillsOnlyWithTheParameter() throws Exception {
        assertEquals("entryid=2101 subelement=31 element=41", run("c7b", "C7.sql", "C7", "entity=cal_initbill", "bills=1101"));
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_cal_dbparam (fkey, fvalue) values ('diff_subelements', 'true')");
        }
        String out = (String) CalStart.run("C7", Map.of("entity", "cal_costadjustbill", "bills", "1201"));
        assertEquals("entryid=2201 subelement=31 element=41\nentryid=2201 subelement=32 element=42\n"
                + "entryid=2201 subelement=33 element=42", out);
    }

    @Test
    void c7AtAuditOnlySyncedSubElements() throws Exception {
        String out = (String) run("c7c", "C7.sql", "C7", "entity=cal_initbill", "bills=1101", "audit=1");
        assertEquals("entryid=2101 subelement=31 element=41\nentryid=2101 subelement=32 element=42", out);
    }
}
