/*
 * Runs business bills through the cal module's CalBizService submit action, or submit then audit,
 * and returns the service's error lines followed by rows of chosen entities that point back to
 * those bills. register puts one lambda per job key into the shared job map. run splits the bills=
 * list into runs of one entity, loads each run and dispatches it. show prints the answers and
 * re-queries each entity, filtered by the same bill ids, so bills= is read twice and must hold
 * entity:id pairs.
 */
package kd.fi.cal.example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * The start's jobs P1-P7, P14, P15, P18: submit and audit of business bills. The bills' submit and
 * audit operations call the module's service with the bills loaded from the store; the bill status
 * is the one the data gives. Arguments: bills=im_purinbill:11,im_saloutbill:12 [type=...].
 */
final class SubmitAuditJobs {

    /**
     * Select fields for the cal bill views of P1 and P7; show filters every such view on
     * bizbillid, so each entity listed with it must have that field.
     */
    private static final String CAL_BILLS = "id,billno,bizbillid,billstatus,entry.material.number,entry.baseqty";

    /**
     * Base select fields for the cost record views; several jobs append more fields after a comma,
     * so it must not end with one.
     */
    private static final String RECORDS = "id,billno,bizbillid,calbilltype,billstatus,calstatus,costaccount,"
            + "entry.material.number,entry.baseqty,entry.unitactualcost,entry.actualcost";

    private SubmitAuditJobs() {
    }

    /**
     * Each job takes the parsed argument map and returns show's text; P1 and P15 only submit, the
     * others submit then audit, and each passes show pairs of entity name and field list.
     */
    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // P1 submit sync: cal bills and cost records
        jobs.put("P1", a -> show(run(a, ActionEnum.SUBMIT.getValue()), a, "cal_incalbill", CAL_BILLS,
                "cal_outcalbill", CAL_BILLS, "cal_costrecord", RECORDS));
        // P2 audit sync (after submit): records stamped with the audit and the period
        jobs.put("P2", a -> show(submitAudit(a), a, "cal_costrecord", RECORDS + ",auditor,auditdate,period.number"));
        // P3 opening-balance cal bills from im_initbill
        jobs.put("P3", a -> show(submitAudit(a), a, "cal_initbill", "id,billno,bizbillid,costaccount,billstatus,"
                + "entryentity.material.number,entryentity.baseqty,entryentity.amount"));
        // P4 pre-audit standard-cost check: the audit's answers
        jobs.put("P4", a -> show(submitAudit(a), a, "cal_costrecord", RECORDS));
        // P5 pricing of cost records
        jobs.put("P5", a -> show(submitAudit(a), a, "cal_costrecord_subentity", RECORDS + ",entry.costpricesource,entry.matcostid,"
                + "entry.subentrycostelement.costsubelement,entry.subentrycostelement.sub_unitstandardcost,"
                + "entry.subentrycostelement.sub_standardcost,entry.subentrycostelement.sub_actualcost"));
        // P6 in-time moving average / FIFO / standard costing, and the in-time balance left
        jobs.put("P6", a -> show(submitAudit(a), a, "cal_costrecord", RECORDS + ",entry.accounttype",
                "cal_recentcost", "material.number,recentqty,recentcost,price"));
        // P7 after-audit finalisation: records and cal bills audited, balance update and voucher ops called
        jobs.put("P7", a -> show(submitAudit(a), a, "cal_costrecord", RECORDS + ",entry.entrystatus",
                "cal_incalbill", CAL_BILLS, "cal_outcalbill", CAL_BILLS, "ops", ""));
        // P14 profit-center settle prices
        jobs.put("P14", a -> show(submitAudit(a), a, "cal_costrecord", RECORDS + ",entry.intersettleprice,entry.localsettleamount"));
        // P15 cross-profit-center split into virtual transfer records
        jobs.put("P15", a -> show(run(a, ActionEnum.SUBMIT.getValue()), a, "cal_costrecord", RECORDS + ",datatype,"
                + "entry.profitcenter.number,entry.cprofitcenter.number"));
        // P18 the business log around each action
        jobs.put("P18", a -> show(submitAudit(a), a, "cal_businesslog", "bizbillid,servicetype,actionname,success,log"));
    }

    /** The bill's submit operation, then its audit operation, each calling the service. */
    private static List<String> submitAudit(Map<String, String> a) {
        List<String> out = run(a, ActionEnum.SUBMIT.getValue());
        // Submit runs over every bill before audit starts, so audit sees what submit left; the
        // errors of both land in one list, each line prefixed by its action value.
        out.addAll(run(a, ActionEnum.AUDIT.getValue()));
        return out;
    }

    /**
     * The action's service calls, one per run of bills of one entity, with the bills loaded from the
     * store: bills=im_purinbill:21,im_saloutbill:22 (entity:id, in that order).
     */
    @SuppressWarnings("unchecked")
    private static List<String> run(Map<String, String> a, String action) {
        // Only type= is forwarded to the service; every other argument is read here or by show.
        Map<String, Object> params = new LinkedHashMap<>();
        if (a.containsKey("type")) {
            params.put("type", a.get("type"));
        }
        List<String> out = new ArrayList<>();
        // entity and ids hold the current run, the consecutive items that share one entity name.
        String entity = null;
        List<Object> ids = new ArrayList<>();
        // The appended comma and the limit -1 keep a final empty item, which flushes the last run.
        // With bills=im_purinbill:11,im_saloutbill:12, item 1 opens run im_purinbill [11]; item 2
        // changes entity, so [11] is loaded and dispatched and run im_saloutbill [12] opens; the
        // empty item then dispatches [12].
        for (String item : (a.get("bills") + ",").split(",", -1)) {
            String[] bill = item.trim().split(":");
            // A blank item short-circuits before bill[0] is read, and the null check skips a flush
            // before the first run exists; an entity that reappears after another one starts a
            // new, separate call.
            if (entity != null && (item.isBlank() || !entity.equals(bill[0]))) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(),
                        MetadataServiceHelper.getDataEntityType(entity));
                // Each returned ErrorMsg becomes one line: action, bill id, error type and
                // message.
                for (ErrorMsg e : (List<ErrorMsg>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                        "doService", action, params, bills)) {
                    out.add(action + " " + e.getId() + " type " + e.getErrorType() + ": " + e.getErrorMsg());
                }
                // Cleared in place so the next run starts empty.
                ids.clear();
            }
            if (!item.isBlank()) {
                entity = bill[0];
                ids.add(Long.valueOf(bill[1]));
            }
        }
        return out;
    }

    /**
     * Bill ids for show's filter with the entity names dropped; only the id part of each item is
     * trimmed.
     */
    private static List<Long> billIds(Map<String, String> a) {
        List<Long> ids = new ArrayList<>();
        for (String item : a.get("bills").split(",")) {
            ids.add(Long.valueOf(item.split(":")[1].trim()));
        }
        return ids;
    }

    /** The answers, then the rows of each entity (name, fields, ...) for the bills; "ops": the operations called. */
    private static String show(List<String> errors, Map<String, String> a, String... views) {
        // Views come as pairs, name then fields, so the loop steps by two; an odd count makes
        // views[i + 1] throw.
        StringBuilder sb = new StringBuilder("errors: ").append(errors).append('\n');
        for (int i = 0; i < views.length; i += 2) {
            // The ops view reads t_stub_operation straight from the cal route, listing every
            // recorded operation key, entity and bill id; its paired field string is passed over
            // by the step of two.
            if ("ops".equals(views[i])) {
                try (DataSet ops = DB.queryDataSet("ops", DBRoute.of("cal"), "select fopkey, fentity, fbillid from t_stub_operation")) {
                    for (Row row : ops) {
                        sb.append("op ").append(row.getString("fopkey")).append(' ').append(row.getString("fentity"))
                                .append(' ').append(row.getLong("fbillid")).append('\n');
                    }
                }
                continue;
            }
            // cal_recentcost is queried with no filter, so all of its rows print; every other view
            // keeps only rows whose bizbillid is one of the bills= ids.
            QFilter f = "cal_recentcost".equals(views[i]) ? null : new QFilter("bizbillid", "in", billIds(a));
            // Rows are ordered by id and appended through their string form, one per line.
            for (DynamicObject row : QueryServiceHelper.query(views[i], views[i + 1], f == null ? null : f.toArray(), "id")) {
                sb.append(row).append('\n');
            }
        }
        return sb.toString();
    }
}
