/*
 * Registers the group accounting jobs G1 to G3 and the after-audit jobs H1 to H5. Each job turns
 * its arguments into filters, a context or id maps, calls one service and prints what that service
 * left in the store. Lists and dates go through CheckJobs.ids and CheckJobs.date, so an absent
 * list is null. auditBillIdMap builds the audited bill map shared by H1 and H2, and businessLogs,
 * operations and billnos supply the printed results.
 */
package kd.fi.cal.example;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.adjbill.AdjBillDeleteHelper;
import kd.fi.cal.business.adjbill.GroupCostAutoAdj;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckResult;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;
import kd.fi.cal.business.groupacct.GroupAcctGenContext;
import kd.fi.cal.business.groupacct.GroupAcctGenDispatcher;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.business.wf.WfHelper;

/** The start's jobs G1-G3, H1-H5: group accounting and after-audit services. */
final class GroupJobs {

    private GroupJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // G3: costaccount=IDS [createtype=X]: unaudit and delete the adjustment and diff bills of those accounts
        jobs.put("G3", a -> {
            // The account filter always applies, and createtype narrows it only when given.
            // Afterwards every remaining bill number of both entities is listed, not only those of
            // these accounts.
            QFilter filter = new QFilter("costaccount", "in", CheckJobs.ids(a.get("costaccount")));
            if (a.get("createtype") != null) {
                filter.and("createtype", "=", a.get("createtype"));
            }
            new AdjBillDeleteHelper().delete(filter);
            return "left: cal_costadjust_subentity " + billnos("cal_costadjust_subentity")
                    + ", cal_stdcostdiffbill " + billnos("cal_stdcostdiffbill");
        });
        // G1: groupacct=ID startdate=yyyy-MM-dd enddate=yyyy-MM-dd [mainacct=IDS] [billentities=cal_costrecord,cal_costadjustbill,...]
        // (prints the group book's cost records, adjustment bills and std-cost-diff bills)
        jobs.put("G1", a -> {
            GroupAcctGenDispatcher dispatcher = new GroupAcctGenDispatcher();
            GroupAcctGenContext ctx = dispatcher.buildCtx();
            ctx.setGroupAcctId(Long.valueOf(a.get("groupacct")));
            ctx.setStarDate(CheckJobs.date(a.get("startdate")));
            // 86,399,000 ms is 23 h 59 m 59 s, so the range ends at 23:59:59 of the end date and
            // bills booked that day fall inside it.
            ctx.setEndDate(new Date(CheckJobs.date(a.get("enddate")).getTime() + 86399000L));
            if (a.get("mainacct") != null) {
                ctx.setMainAcctIds(CheckJobs.ids(a.get("mainacct")));
            }
            // Without billentities only cal_costrecord is generated; the list is split at commas
            // without trimming.
            ctx.setBillEntities(new HashSet<>(Arrays.asList(a.getOrDefault("billentities", "cal_costrecord").split(","))));
            String msg = dispatcher.dispatch(ctx);
            StringBuilder sb = new StringBuilder("message: ").append(msg);
            // The printed rows are limited to the account id read back from the context.
            QFilter acct = new QFilter("costaccount", "=", ctx.getGroupAcctId());
            for (DynamicObject o : QueryServiceHelper.query("cal_costrecord",
                    "billno,bookdate,period,entry.material as material,entry.baseqty as qty,entry.actualcost as cost",
                    acct.toArray(), "billno")) {
                sb.append("\ncal_costrecord ").append(o.getString("billno")).append(' ')
                        .append(new SimpleDateFormat("yyyy-MM-dd").format(o.getDate("bookdate"))).append(" period ").append(o.getLong("period")).append(" material ").append(o.getLong("material"))
                        .append(" qty ").append(o.getBigDecimal("qty").stripTrailingZeros().toPlainString())
                        .append(" cost ").append(o.getBigDecimal("cost").stripTrailingZeros().toPlainString());
            }
            for (DynamicObject o : QueryServiceHelper.query("cal_costadjust_subentity",
                    "billno,createtype,period,entryentity.material as material,entryentity.adjustamt as amount",
                    acct.toArray(), "billno")) {
                sb.append("\ncal_costadjustbill ").append(o.getString("billno")).append(' ').append(o.getString("createtype"))
                        .append(" period ").append(o.getLong("period")).append(" material ").append(o.getLong("material"))
                        .append(" amount ").append(o.getBigDecimal("amount").stripTrailingZeros().toPlainString());
            }
            // Diff bills are sorted by their inventory bill number rather than by billno.
            for (DynamicObject o : QueryServiceHelper.query("cal_stdcostdiffbill",
                    "createtype,biztype,period,entryentity.invbillnum as invbillnum,entryentity.material as material,entryentity.adjustamt as amount",
                    acct.toArray(), "entryentity.invbillnum")) {
                sb.append("\ncal_stdcostdiffbill ").append(o.getString("invbillnum")).append(' ').append(o.getString("createtype"))
                        .append(" biztype ").append(o.getString("biztype")).append(" period ").append(o.getLong("period"))
                        .append(" material ").append(o.getLong("material"))
                        .append(" amount ").append(o.getBigDecimal("amount").stripTrailingZeros().toPlainString());
            }
            return sb.toString();
        });
        // G2: costaccount=IDS [billnos=NOS]: adjust the group differences of the accounts' current periods
        jobs.put("G2", a -> {
            GroupCostAutoAdj adj = new GroupCostAutoAdj(CheckJobs.ids(a.get("costaccount")));
            // Bill numbers narrow the adjustment only when given.
            if (a.get("billnos") != null) {
                adj.setBillNums(new HashSet<>(Arrays.asList(a.get("billnos").split(","))));
            }
            adj.autoAdj();
            StringBuilder sb = new StringBuilder();
            for (String entity : new String[]{"cal_costadjust_subentity", "cal_stdcostdiffbill"}) {
                // The read-back has no account filter, so every bill of both entities is printed
                // in id order.
                for (DynamicObject o : QueryServiceHelper.query(entity, "billno,createtype,billstatus,"
                        + "entryentity.invbillentryid as target,entryentity.adjustamt as amount", null, "id")) {
                    sb.append(entity).append(' ').append(o.getString("billno")).append(" createtype ")
                            .append(o.getString("createtype")).append(" status ").append(o.getString("billstatus"))
                            .append(" target ").append(o.getLong("target")).append(" amount ")
                            .append(o.getBigDecimal("amount").stripTrailingZeros().toPlainString()).append('\n');
                }
            }
            return sb.toString().trim();
        });
        // H1: [mode=handle|cur] [im_purinbill=IDS] [im_saloutbill=IDS] [im_mdc_ominbill=IDS] [im_ospurinbill=IDS]:
        // re-run the failed after-audit steps of the audited bills
        jobs.put("H1", a -> {
            Map<String, List<Long>> auditBillIdMap = auditBillIdMap(a);
            // mode=cur runs the current-bill error log pass. Any other mode, or none, runs handle
            // on the same map.
            if ("cur".equals(a.get("mode"))) {
                new CalProcessReExcuteHandle().autoExeCurBizBillErrorLog(auditBillIdMap);
            } else {
                new CalProcessReExcuteHandle().handle(auditBillIdMap);
            }
            return operations() + "\n" + businessLogs();
        });
        // H2: apbusbill=IDS | im_purinbill=IDS: re-estimate the revaluation payables that lack an estimate-adjust bill
        jobs.put("H2", a -> {
            // apbusbill wins when present; otherwise the audited bills go through handle, as H1
            // does by default.
            if (a.containsKey("apbusbill")) {
                new CalProcessReExcuteHandle().compensateEstimateAdjustByBillIds(CheckJobs.ids(a.get("apbusbill")));
            } else {
                new CalProcessReExcuteHandle().handle(auditBillIdMap(a));
            }
            return businessLogs();
        });
        // H3: entity=ENTITY ids=IDS | costaccount=IDS: material write-off of outsourced-in bills
        jobs.put("H3", a -> {
            // costaccount wins over entity and ids. Without ids an empty set, not null, is passed.
            if (a.containsKey("costaccount")) {
                new CalProcessReExcuteHandle().autoMatWriteOffBatchSyc(
                        new QFilter("costaccount", "in", CheckJobs.ids(a.get("costaccount"))));
            } else {
                Set<Long> ids = CheckJobs.ids(a.get("ids"));
                new CalProcessReExcuteHandle().autoMatWriteOff(a.get("entity"), ids == null ? new HashSet<>() : ids);
            }
            return businessLogs();
        });
        // H4: [action=PUR_WRITEOFF entity=ap_verifyrecord ids=IDS] [entryids=IDS]: dispatch write-off records by main
        // bill; repair the unit costs of cost-record entries
        jobs.put("H4", a -> {
            // The two parts are independent: the dispatch runs only with ids, and the unit-cost
            // repair only with entryids.
            if (a.containsKey("ids")) {
                new WfHelper().invokeBatchWfByIds(a.get("action"), a.get("entity"), CheckJobs.ids(a.get("ids")));
            }
            // The logs are read after the dispatch but before the repair, so they do not show
            // anything the repair writes.
            StringBuilder sb = new StringBuilder(businessLogs());
            if (a.containsKey("entryids")) {
                new WfHelper().updateUnitActCostStdCost(CheckJobs.ids(a.get("entryids")));
                for (DynamicObject o : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid,"
                        + "entry.unitactualcost as unitact,entry.unitstandardcost as unitstd",
                        new QFilter("entry.id", "in", CheckJobs.ids(a.get("entryids"))).toArray(), "entry.id")) {
                    sb.append("\nentry ").append(o.getLong("entryid")).append(" unitactualcost ")
                            .append(o.getBigDecimal("unitact").stripTrailingZeros().toPlainString())
                            .append(" unitstandardcost ").append(o.getBigDecimal("unitstd").stripTrailingZeros().toPlainString());
                }
            }
            return sb.toString().trim();
        });
        // H5: task=ID costaccount=IDS: a check task whose items read through CalHugeInQueryHelper
        jobs.put("H5", a -> {
            DataCheckParam param = new DataCheckParam();
            // Only the cost accounts are set; every other parameter keeps the value of a new
            // DataCheckParam.
            param.setCostAccount(CheckJobs.ids(a.get("costaccount")));
            DataCheckResult result = new DataCheckTaskExecutor()
                    .commitSync(DataCheckTaskFactory.createDataCheckTask(Long.valueOf(a.get("task"))), param);
            return CheckJobs.show(result.getResult().getLong("id"));
        });
    }

    private static Map<String, List<Long>> auditBillIdMap(Map<String, String> a) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        // The four entity keys are checked in a fixed order and only those given are added, so map
        // order never depends on argument order.
        for (String entity : new String[]{"im_purinbill", "im_saloutbill", "im_mdc_ominbill", "im_ospurinbill"}) {
            if (a.get(entity) != null) {
                map.put(entity, new ArrayList<>(CheckJobs.ids(a.get(entity))));
            }
        }
        return map;
    }

    /** The business logs in the store: bill, action, result. */
    static String businessLogs() {
        StringBuilder sb = new StringBuilder();
        // Every log row is read, ordered by bill id and then by log id, so one bill's actions
        // print together.
        for (DynamicObject o : QueryServiceHelper.query("cal_businesslog", "bizbillid,actionname,success", null, "bizbillid,id")) {
            sb.append("log ").append(o.getLong("bizbillid")).append(' ').append(o.getString("actionname"))
                    .append(' ').append(o.getString("success")).append('\n');
        }
        return sb.toString().trim();
    }

    /** The operations the stand-in recorded other than the standard ones: key, entity, bill. */
    static String operations() {
        StringBuilder sb = new StringBuilder();
        // Reads the table with plain JDBC on the store connection, keeping only rows whose fopkey
        // is excute, in fid order. Any SQLException, such as one for an absent table, returns "op
        // none" instead of failing the job.
        try (java.sql.Statement st = kd.bos.db.Store.connection().createStatement();
             java.sql.ResultSet rs = st.executeQuery("select fopkey, fentity, fbillid from t_stub_operation"
                     + " where fopkey = 'excute' order by fid")) {
            while (rs.next()) {
                sb.append("op ").append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ')
                        .append(rs.getString(3)).append('\n');
            }
        } catch (java.sql.SQLException e) {
            return "op none";
        }
        return sb.toString().trim();
    }

    /** The bill numbers of an entity in the store, in id order. */
    static List<String> billnos(String entity) {
        List<String> nos = new ArrayList<>();
        // Reads every row of the entity, unfiltered, in id order.
        for (DynamicObject o : QueryServiceHelper.query(entity, "billno", null, "id")) {
            nos.add(o.getString("billno"));
        }
        return nos;
    }
}
