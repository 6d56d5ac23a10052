package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;

class CheckJobsTest {

    private static void open(String db) throws Exception {
        CalStart.open("jdbc:h2:mem:check_" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/check/d1.sql"));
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

    /** Per check item number of the last result: its status, then the objects found as type:id. */
    private static Map<String, String> found() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(
                "select i.fnumber, e.fentrystatus, d.fobjtype, d.fobjid from t_cal_datacheckresultentry e"
                        + " join t_cal_datacheckitem i on i.fid = e.fcheckitemid"
                        + " left join t_cal_datacheckresultdetail d on d.fentryid = e.fentryid"
                        + " where e.fid = (select max(fid) from t_cal_datacheckresult) order by e.fseq, d.fobjid")) {
            while (rs.next()) {
                String obj = rs.getString(3) == null ? "" : " " + rs.getString(3) + ":" + rs.getLong(4);
                map.merge(rs.getString(1), rs.getString(2) + obj, (a, b) -> a + obj);
            }
        }
        return map;
    }

    private static final String[] FAULTY = {"task=8002", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31"};

    @Test
    void d1RunsTheTaskAndGoesOnAfterAMissingPlugin() throws Exception {
        open("d1");
        Object out = run("D1", "task=8001", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31",
                "msgreceiver=1", "msgstatus=,A,B,C");
        assertTrue(out.toString().contains("EST-2"), out.toString());
        // the missing plugin ends EXCEPTION (C) with its text; the item after it still runs (level A: WARNING)
        assertEquals("{DC-1=B cal_costestimatebill:7002, DC-2=C, DC-3=A cal_costadjust_subentity:5001}", found().toString());
        assertEquals("B;", sql("select fstatus from t_cal_datacheckresult"));
        assertEquals("C 巡检计划的检查任务中的检查项配置的插件不存在。;", sql("select fruningstatus, fdescription from t_cal_datacheckresultentry where fcheckitemid = 9002"));
        assertTrue(sql("select ftitle, fuserids from t_stub_message").matches(".*check task one.*异常.* 1;"));
    }

    @Test
    void itemsFindWhatTheyAreNamedFor() throws Exception {
        open("items");
        run("D1", FAULTY);
        Map<String, String> found = found();
        assertEquals("B cal_costestimatebill:7002", found.get("DC-1"));
        assertEquals("B cal_costadjust_subentity:5001", found.get("DC-3"));
        assertEquals("B cal_costadjust_subentity:5005", found.get("DC-4"));
        assertEquals("B cal_costrecord_subentity:3001", found.get("DC-5"));
        assertEquals("B im_purinbill:4002", found.get("DC-6"));
        assertEquals("B cal_costrecord_subentity:30031", found.get("DC-7"));
        assertEquals("B cal_costrecord_subentity:3004", found.get("DC-8"));
        assertEquals("B cal_costrecord_subentity:3005", found.get("DC-9"));
        assertEquals("B pm_vmitransferbill:6001", found.get("DC-10"));
        assertEquals("B cal_costrecord_subentity:3201", found.get("DC-11"));
        assertEquals("B cal_stdcostdiffbill:2001", found.get("DC-12"));
        // balance items report the account, range and material in the text (object id 0)
        assertEquals("B cal_bal:0", found.get("DC-13"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = 9013").contains("“-5.0000000000”小于0的物料“M1”"));
        assertEquals("B cal_bal:0", found.get("DC-14"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = 9014").contains("等于0的物料“M2”"));
        assertEquals("B cal_bal:0", found.get("DC-15"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = 9015").contains("“-2”小于0的物料“M3”"));
        assertEquals("B im_purinbill:4002 im_purinbill:4003", found.get("DC-16"));
        assertEquals("B cal_costrecord:30031", found.get("DC-17"));
        assertEquals("B ap_verifyrecord:4601", found.get("DC-18"));
        assertEquals("B cal_costrecord:30501", found.get("DC-19"));
        assertEquals("B ar_verifyrecord:4701", found.get("DC-20"));
        // the biz group model (the default) does not check account-level group records
        assertEquals("D", found.get("DC-21"));
        assertEquals("B cal_costrecord_subentity:3004 cal_costrecord_subentity:3005", found.get("DC-22"));
        // no group records in the biz group model: nothing to compare
        assertEquals("D", found.get("DC-23"));
        assertEquals("D", found.get("DC-24"));
        // voucher items: the record of each pair that lacks its voucher (28: any voucher type clears)
        assertEquals("B cal_costrecord_subentity:3201", found.get("DC-25"));
        assertEquals("B cal_costrecord_subentity:3301", found.get("DC-26"));
        assertEquals("B cal_costrecord_subentity:3401", found.get("DC-27"));
        assertEquals("B cal_costrecord_subentity:3501", found.get("DC-28"));
        assertEquals("B cal_costrecord_subentity:3601", found.get("DC-29"));
        assertEquals("B cal_costrecord_subentity:3701", found.get("DC-30"));
        assertEquals("B cal_costrecord_subentity:3801", found.get("DC-31"));
        assertEquals("B cal_costrecord_subentity:3901", found.get("DC-32"));
        assertEquals("B cal_costrecord_subentity:3071", found.get("DC-33"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail where fobjid = 3071").contains("物料：M4，发出差异差额：-20.00"));
    }

    @Test
    void groupItemsCompareTheGroupRecordsOfTheOldModel() throws Exception {
        open("group");
        CalStart.open("jdbc:h2:mem:check_group;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/check/group.sql"));
        run("D1", "task=8003", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31");
        Map<String, String> found = found();
        // one finding per group whose costs differ, with the bills in the text
        assertEquals("B cal_costrecord_subentity:0", found.get("DC-23"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = 9023").contains("源单“CR-2”源物料“M1”源单成本“100.00”与目标单“SP-1-1”目标物料“M1”目标成本“60.00”"));
        assertEquals("B cal_costrecord_subentity:0", found.get("DC-24"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = 9024").contains("入库材料成本合计：60.00，发料实际成本合计：100.00"));
        assertEquals("B cal_costrecord_subentity:3004 cal_costrecord_subentity:3005", found.get("DC-22"));
    }

    @Test
    void skippedObjectsOnlyWarnAndTheLimitCutsWhatIsStored() throws Exception {
        open("rules");
        // business-finance parameters off: the purchase voucher items skip every record they find (ERROR becomes WARNING)
        sql0("delete from t_bd_scmbizfin_paramentry");
        sql0("delete from t_bd_scmbizfin_param");
        // at most one object stored per item; the status still counts all
        sql0("insert into t_cal_dbparam (fkey, fvalue) values ('check_error_limit', '1')");
        run("D1", FAULTY);
        Map<String, String> found = found();
        assertEquals("A cal_costrecord_subentity:3601", found.get("DC-29"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail where fobjid = 3601").contains("由暂估应付负责"));
        assertEquals("B cal_costrecord_subentity:3201", found.get("DC-25"));
        assertEquals("B im_purinbill:4002", found.get("DC-16"));
    }

    @Test
    void anUnknownTaskIsRefused() throws Exception {
        open("unknown");
        KDBizException e = assertThrows(KDBizException.class, () -> run("D1", "task=1"));
        assertEquals("巡检计划运行失败，请先选择检查任务。", e.getMessage());
    }

    private static void sql0(String update) throws Exception {
        try (Statement st = Store.connection().createStatement()) {
            st.execute(update);
        }
    }

    private static String lastResult() throws Exception {
        return sql("select max(fid) from t_cal_datacheckresult").replace(";", "");
    }

    @Test
    void d2LinksTheObjectsFoundToListPages() throws Exception {
        open("d2");
        run("D1", FAULTY);
        String result = lastResult();
        // the voucher item opens its own page type (A) on the records found, within the account and dates
        String pages = run("D2", "result=" + result, "item=DC-30", "costaccount=1001", "startdate=2024-01-01", "enddate=2024-01-31").toString();
        assertTrue(pages.startsWith("cal cal_costrecord_subentity 采购正式凭证处理 [3701] "), pages);
        assertTrue(pages.contains("pagetype=A") && pages.contains("costaccount IN (1001)"), pages);
        // the record status item links to the business log of the records' source bills
        pages = run("D2", "result=" + result, "item=DC-5", "pages=cal_businesslog", "costaccount=1001").toString();
        assertTrue(pages.startsWith("cal cal_businesslog null [1] "), pages);
    }

    @Test
    void d3RepairsWhatTheItemsFound() throws Exception {
        open("d3");
        run("D1", FAULTY);
        String result = lastResult();
        // the amounts item sets the actual cost to the sum of its parts
        run("D3", "result=" + result, "item=DC-7");
        assertEquals("110.0000000000;", sql("select factualcost from t_cal_calcostrecordentry where fentryid = 30031"));
        assertEquals("1;", sql("select fisrepaired from t_cal_datacheckresultdetail where fobjid = 30031 and fobjtype = 'cal_costrecord_subentity'"));
        // the group record item builds the missing account-level record of the bill group record
        run("D3", "result=" + result, "item=DC-21");
        assertEquals("7101 30021 1001 24001;", sql("select g.fbizgrouprecordid, e.fcostrecordentryid, e.fcostaccountid, e.fperiodid"
                + " from t_cal_accountgrouprecord g join t_cal_account_grouprecordentry e on e.fid = g.fid"));
    }

    @Test
    void cleanDataGivesSuccess() throws Exception {
        open("clean");
        run("D1", "task=8002", "costaccount=1002", "calorg=200", "startdate=2024-01-01", "enddate=2024-01-31");
        assertEquals(32, found().size());
        for (Map.Entry<String, String> e : found().entrySet()) {
            assertEquals("D", e.getValue(), e.getKey());
        }
    }
}
