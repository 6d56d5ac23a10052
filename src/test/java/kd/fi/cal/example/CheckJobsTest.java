/*
 * Runs the D1 check plan against seeded databases and reads back the result it stored, then drives
 * D2 and D3 on that stored result. Each test opens its own database through open and sometimes
 * changes rows with exec before the run. found gathers the newest result's entries by check item
 * number. desc and sql read the stored texts. lastResult passes the newest result id to the D2 and
 * D3 runs, so D1 must run first in those tests. The expected strings show that sql joins a row's
 * columns with spaces and ends each row with ';'.
 */
package kd.fi.cal.example;

import static kd.fi.cal.example.JobTests.exec;
import static kd.fi.cal.example.JobTests.run;
import static kd.fi.cal.example.JobTests.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;

class CheckJobsTest {

    /**
     * Each test passes its own key, so every test gets a separate check_ database seeded from the
     * same check/d1.sql.
     */
    private static void open(String db) throws Exception {
        JobTests.open("check_" + db, "check/d1.sql");
    }

    /** Per check item number of the last result: its status, then the objects found as type:id. */
    private static Map<String, String> found() throws Exception {
        // A LinkedHashMap keeps the query order (entry sequence, then object id), so toString can
        // be compared with a fixed expected string.
        Map<String, String> map = new LinkedHashMap<>();
        // The newest result is taken as max(fid). The left join keeps entries without details;
        // their object type comes back null.
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(
                "select i.fnumber, e.fentrystatus, d.fobjtype, d.fobjid from t_cal_datacheckresultentry e"
                        + " join t_cal_datacheckitem i on i.fid = e.fcheckitemid"
                        + " left join t_cal_datacheckresultdetail d on d.fentryid = e.fentryid"
                        + " where e.fid = (select max(fid) from t_cal_datacheckresult) order by e.fseq, d.fobjid")) {
            while (rs.next()) {
                // A null type adds no suffix, so an item that found nothing maps to its status
                // alone, as in DC-2=C.
                String obj = rs.getString(3) == null ? "" : " " + rs.getString(3) + ":" + rs.getLong(4);
                // The first row of an item stores its status and object, and later rows append
                // only their object. For example, DC-16's rows 4002 and 4003 give "B
                // im_purinbill:4002 im_purinbill:4003".
                map.merge(rs.getString(1), rs.getString(2) + obj, (a, b) -> a + obj);
            }
        }
        return map;
    }

    /** The texts of what the check item (by id) found. */
    private static String desc(long item) throws Exception {
        // This filters on the item id, not on the result, so it reads the details of every stored
        // result. The id is concatenated into the SQL text.
        return sql("select fobjdes from t_cal_datacheckresultdetail d join t_cal_datacheckresultentry e on e.fentryid = d.fentryid"
                + " where e.fcheckitemid = " + item);
    }

    /**
     * Shared run arguments: task 8002 for account 1001 and org 100 over January 2024. Tests that
     * need other values spell them out.
     */
    private static final String[] FAULTY = {"task=8002", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31"};

    @Test
    void d1RunsTheTaskAndGoesOnAfterAMissingPlugin() throws Exception {
        open("d1");
        Object out = run("D1", "task=8001", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31",
                "msgreceiver=1", "msgstatus=,A,B,C");
        // out is the job's returned output, and its text must name EST-2.
        assertTrue(out.toString().contains("EST-2"), out.toString());
        // the missing plugin ends EXCEPTION (C) with its text; the item after it still runs (level A: WARNING)
        assertEquals("{DC-1=B cal_costestimatebill:7002, DC-2=C, DC-3=A cal_costadjust_subentity:5001}", found().toString());
        // The result header row is checked alone: a single row with status B.
        assertEquals("B;", sql("select fstatus from t_cal_datacheckresult"));
        assertEquals("C 巡检计划的检查任务中的检查项配置的插件不存在。;", sql("select fruningstatus, fdescription from t_cal_datacheckresultentry where fcheckitemid = 9002"));
        // The regex needs the title text before the marker, and receiver 1 as the last column of
        // the single message row.
        assertTrue(sql("select ftitle, fuserids from t_stub_message").matches(".*check task one.*异常.* 1;"));
    }

    @Test
    void itemsFindWhatTheyAreNamedFor() throws Exception {
        open("items");
        run("D1", FAULTY);
        // balance items (13-15) report the account, range and material in the text (object id 0); the biz group model
        // (the default) does not check account-level group records (21) and has none to compare (23, 24);
        // voucher items (25-32): the record of each pair that lacks its voucher (28: any voucher type clears)
        assertEquals("{DC-1=B cal_costestimatebill:7002, DC-3=B cal_costadjust_subentity:5001"
                + ", DC-4=B cal_costadjust_subentity:5005, DC-5=B cal_costrecord_subentity:3001"
                + ", DC-6=B im_purinbill:4002, DC-7=B cal_costrecord_subentity:30031"
                + ", DC-8=B cal_costrecord_subentity:3004, DC-9=B cal_costrecord_subentity:3005"
                + ", DC-10=B pm_vmitransferbill:6001, DC-11=B cal_costrecord_subentity:3201"
                + ", DC-12=B cal_stdcostdiffbill:2001, DC-13=B cal_bal:0, DC-14=B cal_bal:0, DC-15=B cal_bal:0"
                + ", DC-16=B im_purinbill:4002 im_purinbill:4003, DC-17=B cal_costrecord:30031"
                + ", DC-18=B ap_verifyrecord:4601, DC-19=B cal_costrecord:30501, DC-20=B ar_verifyrecord:4701, DC-21=D"
                + ", DC-22=B cal_costrecord_subentity:3004 cal_costrecord_subentity:3005, DC-23=D, DC-24=D"
                + ", DC-25=B cal_costrecord_subentity:3201, DC-26=B cal_costrecord_subentity:3301"
                + ", DC-27=B cal_costrecord_subentity:3401, DC-28=B cal_costrecord_subentity:3501"
                + ", DC-29=B cal_costrecord_subentity:3601, DC-30=B cal_costrecord_subentity:3701"
                + ", DC-31=B cal_costrecord_subentity:3801, DC-32=B cal_costrecord_subentity:3901"
                + ", DC-33=B cal_costrecord_subentity:3071}", found().toString());
        // Balance items store object id 0 (cal_bal:0), so what they found is checked in the stored
        // text of items 9013 to 9015.
        assertTrue(desc(9013).contains("“-5.0000000000”小于0的物料“M1”"));
        assertTrue(desc(9014).contains("等于0的物料“M2”"));
        assertTrue(desc(9015).contains("“-2”小于0的物料“M3”"));
        // DC-33 found record 3071; its stored text carries the material and the amount.
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail where fobjid = 3071").contains("物料：M4，发出差异差额：-20.00"));
    }

    @Test
    void itemsAfterTheSplitRecordCheckKeepTheTaskDates() throws Exception {
        open("split");
        // DC-7 checks the two months in 31-day chunks; DC-12 after it still checks January too
        run("D1", "task=8002", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-02-29");
        assertEquals("B cal_stdcostdiffbill:2001", found().get("DC-12"));
    }

    @Test
    void byOrgAnAccountWithoutCurrentPeriodHasNothingToCheck() throws Exception {
        open("byorg");
        // Adds a third account 1003 under org 100. The run omits costaccount, so it covers the
        // org, and the findings expected below stay those of account 1001's records.
        exec("insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable, fstatus) values (1003, 'CA3', 'Account Three', 100, '1', 'A')");
        run("D1", "task=8002", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31");
        Map<String, String> found = found();
        assertEquals("B cal_costrecord_subentity:3004", found.get("DC-8"));
        assertEquals("B cal_costrecord_subentity:3201", found.get("DC-25"));
    }

    @Test
    void groupItemsCompareTheGroupRecordsOfTheOldModel() throws Exception {
        open("group");
        // Loads check/group.sql into the same check_group database on top of check/d1.sql.
        JobTests.open("check_group", "check/group.sql");
        run("D1", "task=8003", "costaccount=1001", "calorg=100", "startdate=2024-01-01", "enddate=2024-01-31");
        Map<String, String> found = found();
        // one finding per group whose costs differ, with the bills in the text
        assertEquals("B cal_costrecord_subentity:0", found.get("DC-23"));
        assertTrue(desc(9023).contains("源单“CR-2”源物料“M1”源单成本“100.00”与目标单“SP-1-1”目标物料“M1”目标成本“60.00”"));
        assertEquals("B cal_costrecord_subentity:0", found.get("DC-24"));
        assertTrue(desc(9024).contains("入库材料成本合计：60.00，发料实际成本合计：100.00"));
        assertEquals("B cal_costrecord_subentity:3004 cal_costrecord_subentity:3005", found.get("DC-22"));
    }

    @Test
    void skippedObjectsOnlyWarnAndTheLimitCutsWhatIsStored() throws Exception {
        open("rules");
        // business-finance parameters off: the purchase voucher items skip every record they find (ERROR becomes WARNING)
        exec("delete from t_bd_scmbizfin_paramentry");
        exec("delete from t_bd_scmbizfin_param");
        // at most one object stored per item; the status still counts all
        exec("insert into t_cal_dbparam (fkey, fvalue) values ('check_error_limit', '1')");
        run("D1", FAULTY);
        Map<String, String> found = found();
        // Status A on DC-29 shows the skipped record produced only a warning; its text is checked
        // next.
        assertEquals("A cal_costrecord_subentity:3601", found.get("DC-29"));
        assertTrue(sql("select fobjdes from t_cal_datacheckresultdetail where fobjid = 3601").contains("由暂估应付负责"));
        assertEquals("B cal_costrecord_subentity:3201", found.get("DC-25"));
        assertEquals("B im_purinbill:4002", found.get("DC-16"));
    }

    @Test
    void anUnknownTaskIsRefused() throws Exception {
        open("unknown");
        // run propagates the KDBizException, and its message is compared word for word.
        KDBizException e = assertThrows(KDBizException.class, () -> run("D1", "task=1"));
        assertEquals("巡检计划运行失败，请先选择检查任务。", e.getMessage());
    }

    private static String lastResult() throws Exception {
        // The single-column, single-row result reads as "id;", so stripping the ';' leaves the id
        // to pass as result=.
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
        // The detail row of the repaired object is flagged 1, found by object id and type.
        assertEquals("1;", sql("select fisrepaired from t_cal_datacheckresultdetail where fobjid = 30031 and fobjtype = 'cal_costrecord_subentity'"));
        // the group record item builds the missing account-level record of the bill group record
        run("D3", "result=" + result, "item=DC-21");
        // A single row is expected: bill group record 7101 linked to cost record entry 30021 in
        // account 1001 and period 24001.
        assertEquals("7101 30021 1001 24001;", sql("select g.fbizgrouprecordid, e.fcostrecordentryid, e.fcostaccountid, e.fperiodid"
                + " from t_cal_accountgrouprecord g join t_cal_account_grouprecordentry e on e.fid = g.fid"));
    }
}
