/*
 * Calls scheduled tasks and repair helpers of the cal module directly, with ids parsed from the
 * arguments, then snapshots the tables each call is checked against. Every job ends in result,
 * which runs its SQL through rows on the store connection. result also adds the t_stub_job and
 * t_stub_message tables, so the output shows tasks dispatched and messages sent. ids turns comma
 * lists into Long ids and treats a missing argument as empty; rows treats a table that does not
 * exist yet as empty.
 */
package kd.fi.cal.example;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.fi.cal.business.repairtools.CalPrecisionRepairHelper;
import kd.fi.cal.business.repairtools.CostAdjustRepairWriteBackHelper;
import kd.fi.cal.business.repairtools.VoucherWriteBackRepairHelper;
import kd.fi.cal.business.scmbizfinparam.HistoryUpgradeService;
import kd.fi.cal.business.task.CalSubElementUpdateTask;
import kd.fi.cal.business.task.QueueSettingChangedHelper;
import kd.fi.cal.business.task.StockTypeChangedUpdateThread;

/** The start's jobs T1-T6: scheduled tasks and repair tools. */
final class TaskJobs {

    private TaskJobs() {
    }

    /**
     * Each lambda performs its action first and queries only afterwards, so the snapshot reflects
     * what the action wrote.
     */
    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // T1: the queue-setting change dispatches one task per chunk of the current period, and one after it.
        jobs.put("T1", a -> {
            // costaccount= is optional and null is passed when it is absent; billtype= is passed
            // as given, null if missing.
            QueueSettingChangedHelper.separateTask(a.containsKey("costaccount") ? Long.valueOf(a.get("costaccount")) : null,
                    a.get("billtype"));
            // Queue type and sign number of the entries of three entry tables, in entry id order
            // so that runs compare line by line.
            return result("select e.fid, e.fentryid, e.fqueuetype, e.fsignnum from t_cal_calcostrecordentry e order by e.fentryid",
                    "select e.fid, e.fentryid, e.fqueuetype, e.fsignnum from t_cal_costadjustbillentry e order by e.fentryid",
                    "select e.fid, e.fentryid, e.fqueuetype, e.fsignnum from t_cal_stdcostdiffentry e order by e.fentryid");
        });
        // T5: voucher write-back repair; records=ids (created vouchers), deleted=voucher:id/id:type,...,
        // adjusts=ids (cost adjustment bills, created then deleted vouchers).
        jobs.put("T5", a -> {
            // ids(null) gives an empty list, so a missing records= still calls the helper, with an
            // empty set.
            new VoucherWriteBackRepairHelper().repairSelCreateVoucher(new HashSet<>(ids(a.get("records"))));
            Map<Long, Set<Long>> deleted = new HashMap<>();
            Map<Long, String> types = new HashMap<>();
            // Each item is voucher:recordIds[:type]; a missing deleted= becomes an empty string,
            // whose single empty item is skipped.
            for (String d : a.getOrDefault("deleted", "").split(",")) {
                if (!d.isEmpty()) {
                    String[] p = d.split(":");
                    // Record ids are slash-separated inside an item because commas already
                    // separate items; turning / into , lets ids parse them. Example 7:1/2:X gives
                    // deleted {7=[1, 2]} and types {7=X}, while 8:3 gives type null; a repeated
                    // voucher id keeps only its last item.
                    deleted.put(Long.valueOf(p[0]), new HashSet<>(ids(p[1].replace('/', ','))));
                    types.put(Long.valueOf(p[0]), p.length > 2 ? p[2] : null);
                }
            }
            new VoucherWriteBackRepairHelper().repairSelDeleteVoucher(deleted, types);
            // The same adjusts= ids feed both repairs, the create repair first, then the delete
            // repair.
            CostAdjustRepairWriteBackHelper adjust = new CostAdjustRepairWriteBackHelper();
            adjust.repairSelCreateVoucher(new HashSet<>(ids(a.get("adjusts"))));
            adjust.repairSelDeleteVoucher(new HashSet<>(ids(a.get("adjusts"))));
            return result("select fid, fisvoucher, fisfivoucher, ffivoucherid, ffivouchernum, fistempvoucher, ftempvoucherid,"
                    + " ftempvouchernum from t_cal_calcostrecord order by fid",
                    "select fvoucherid, fcostrecordid, fvouchertype from t_cal_voucher order by fvoucherid, fcostrecordid",
                    "select fid, fisvoucher, fvoucherid from t_cal_costadjustbill order by fid");
        });
        // T6: amount precision repair of the bills of one entity, by id.
        jobs.put("T6", a -> {
            // entity= names the bill entity whose amounts are repaired and ids= gives the bill
            // ids.
            new CalPrecisionRepairHelper().repairPrecisionByBillId(a.get("entity"), new HashSet<>(ids(a.get("ids"))));
            // Amount columns of record entries, details and adjustment entries, then
            // t_stub_operation to show which operations were called.
            return result("select e.fid, e.fentryid, e.fbaseqty, e.factualcost, e.funitactualcost, e.fmaterialcost,"
                    + " e.funitmaterialcost, e.ffee, e.fprocesscost from t_cal_calcostrecordentry e order by e.fentryid",
                    "select d.fentryid, d.fdetailid, d.fcostsubelementid, d.factualcost, d.funitactualcost"
                    + " from t_cal_costrecord_detail d order by d.fdetailid",
                    "select e.fid, e.fentryid, e.fadjustamt from t_cal_costadjustbillentry e order by e.fentryid",
                    "select o.fopkey, o.fentity, o.fbillid from t_stub_operation o order by o.fid");
        });
        // T4: first-time upgrade of the estimate book mode, by cost account (costaccounts=) or by org (orgs=),
        // then marked as done.
        jobs.put("T4", a -> {
            HistoryUpgradeService service = new HistoryUpgradeService();
            // orgs= takes precedence and costaccounts= is read only when orgs= is absent; both
            // paths return a mode per id.
            Map<Long, String> modes = a.containsKey("orgs") ? service.upgradeByOrg(ids(a.get("orgs")))
                    : service.upgradeByCalAccount(ids(a.get("costaccounts")));
            // markUpgraded follows either path, even when no id was given.
            service.markUpgraded();
            Map<String, Object> out = new LinkedHashMap<>();
            // A TreeMap sorts the modes by id so the output order is stable between runs.
            out.put("modes", new java.util.TreeMap<>(modes));
            // The parameter header left-joined to its entries, plus the dischargetype app
            // parameter per org.
            out.putAll(result("select h.fupgrade, e.forgid, e.festimatebookmode, e.fglaccountbookid from t_bd_scmbizfin_param h"
                    + " left join t_bd_scmbizfin_paramentry e on e.fid = h.fid order by e.forgid",
                    "select p.forgid, p.fkey, p.fvalue from t_stub_appparam p where p.fkey = 'dischargetype' order by p.forgid"));
            return out;
        });
        // T2: material categories changed (matcalinfos= ids of bd_materialcalinfo): the thread dispatches the refresh tasks.
        jobs.put("T2", a -> {
            // run is called directly, so the work happens on the calling thread and ends before
            // the queries below read the tables; the current request context is handed over.
            new StockTypeChangedUpdateThread(RequestContext.get(), new HashSet<>(ids(a.get("matcalinfos")))).run();
            return result("select e.fid, e.fentryid, e.fmaterialid, e.fstocktypeid from t_cal_calcostrecordentry e order by e.fentryid",
                    "select e.fid, e.fentryid, e.fmaterialid, e.fstocktypeid from t_cal_costadjustbillentry e order by e.fentryid",
                    "select b.fid, b.fmaterialid, b.fperiod, b.fstocktypeid from t_cal_bal b order by b.fid");
        });
        // T3: the scheduler runs the sub-element sync task.
        jobs.put("T3", a -> {
            // The task gets the current context and an empty parameter map, as a scheduled run
            // without parameters.
            new CalSubElementUpdateTask().execute(RequestContext.get(), new HashMap<>());
            // Sync flags of the sub-elements, then the detail, balance, recent-cost, snapshot and
            // standard-cost difference tables checked after the sync, each in a fixed order.
            return result("select fid, fsyncflag from t_cad_subelement order by fid",
                    "select d.fentryid, d.fcostsubelementid, d.fcostelementid, d.fbaseqty, d.factualcost from t_cal_costrecord_detail d order by d.fentryid, d.fcostsubelementid",
                    "select d.fentryid, d.fcostsubelementid, d.fcostelementid, d.fadjustamt from t_cal_costadjust_detail d order by d.fentryid, d.fcostsubelementid",
                    "select d.fentryid, d.fcostsubelementid, d.fcostelementid, d.fbaseqty, d.famount, d.fsubyearinqty from t_cal_initbill_detail d order by d.fentryid, d.fcostsubelementid",
                    "select d.fid, d.fcostsubelementid, d.fcostelementid, d.fperiodendqty, d.fperiodendactualcost from t_cal_balance_detail d order by d.fid, d.fcostsubelementid",
                    "select d.fbalid, d.fcostsubelementid, d.fcostelementid from t_cal_purdiff_detail d order by d.fbalid, d.fcostsubelementid",
                    "select r.fcostsubelementid, r.fcostelementid, r.fmaterialid, r.frecentcost, r.fprice from t_cal_recentcost r order by r.fcostsubelementid",
                    "select s.fheadid, s.fqty, s.factualcost from t_cal_snapshootbalance s order by s.fheadid, s.fmainid",
                    "select e.fentryid, e.fsubentryentity from t_cal_stdcostdiffentry e order by e.fentryid");
        });
    }

    /** The ids of a comma list (none for null). */
    private static List<Long> ids(String list) {
        // Blank items are skipped and the rest trimmed: " 1, ,2" gives [1, 2]; a non-numeric item
        // throws NumberFormatException.
        List<Long> ids = new ArrayList<>();
        for (String id : list == null ? new String[0] : list.split(",")) {
            if (!id.isBlank()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    /** The rows of the queries, then the jobs run and the messages sent. */
    private static Map<String, Object> result(String... queries) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String sql : queries) {
            // The key is the table name after the last " from ", because the greedy .* before it
            // skips earlier ones. The T4 join query is keyed t_bd_scmbizfin_param. Two queries on
            // the same table share a key, and the later one wins.
            out.put(sql.replaceAll(".* from (\\w+).*", "$1"), rows(sql));
        }
        // These two fixed keys come last, after every query of the job.
        out.put("jobs", rows("select ftaskclass, fstatus, fmessage from t_stub_job order by fid"));
        out.put("messages", rows("select ftitle, fcontent, fuserids from t_stub_message order by fid"));
        return out;
    }

    /** The rows of a query (none when its table is not there yet), each as column → value. */
    static List<Map<String, Object>> rows(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The statement and result set are closed by try-with-resources.
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Labels are lowercased so keys do not depend on the case the database
                    // reports; CLOB values are read as strings so the map holds text.
                    row.put(md.getColumnLabel(i).toLowerCase(), v instanceof java.sql.Clob ? rs.getString(i) : v);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            // Only a message containing "not found", as for a missing table, is swallowed, and the
            // rows read so far are returned; any other SQL error becomes an IllegalStateException.
            if (!e.getMessage().contains("not found")) {
                throw new IllegalStateException(e);
            }
        }
        return rows;
    }
}
