/*
 * Registers ten jobs, E1 to E10, in the caller's map from job key to a function of string
 * arguments. Each job parses its arguments and drives one cost-accounting facade or helper:
 * closing and unclosing owners, settling and unsettling a cost account, posting bills to the
 * balance, reading balance data, or writing and reading the balance snapshot. It then reads state
 * back from the store, so the returned map shows what the call left behind. The close jobs look up
 * each owner's last close row before the facade call, and result looks it up again afterwards.
 */
package kd.fi.cal.example;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.account.AdjustStdDiffAccount4Frm;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.CloseAccountParamBuilder;
import kd.fi.cal.business.account.CostRecordAccount4Frm;
import kd.fi.cal.business.account.SettleAccountFacade;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.balance.StdCostDiffBillJsonToRowTransform;
import kd.fi.cal.business.balance.parquet.BalDataCloseAccountHandler;
import kd.fi.cal.business.balance.parquet.BalDataCloseAccountValidator;
import kd.fi.cal.business.balance.parquet.BalDataParquetQueryHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/** The start's jobs E1-E10: close, settle, balances and the balance snapshot. */
final class PeriodEndJobs {

    /**
     * Holds only static members and is never instantiated.
     */
    private PeriodEndJobs() {
    }

    /**
     * Each put replaces any job already stored under the same key. The lambdas run only when the
     * caller applies them to an argument map whose keys are the names in each job's comment.
     */
    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // E1 close owners up to a date: owners=101,102 date=2024-01-31 [updatesave=true] [updatesubmit=true]
        jobs.put("E1", a -> {
            // A missing or malformed date fails here, before any facade is called. A non-matching
            // text comes out as the IllegalArgumentException from date.
            Date date = date(a.get("date"));
            List<CloseAccountParam> params = new ArrayList<>();
            // Fetched once for all owners and keyed by owner id. An owner with no close row gets
            // null from the map, so its last close date stays null.
            Map<Long, DynamicObject> last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(a.get("owners")));
            for (DynamicObject owner : owners(a.get("owners"))) {
                CloseAccountParam p = new CloseAccountParam();
                p.setOwner(owner);
                p.setCloseDate(date);
                DynamicObject lastRow = last.get(owner.getLong("id"));
                p.setLastCloseDate(lastRow == null ? null : lastRow.getDate("closedate"));
                // Boolean.parseBoolean gives false for null or any text other than "true" in any
                // case, so both update flags default to off.
                p.setUpdateSaveBill(Boolean.parseBoolean(a.get("updatesave")));
                p.setUpdateSubmitBill(Boolean.parseBoolean(a.get("updatesubmit")));
                params.add(p);
            }
            // The facade's owner-id-to-message map is passed through unchanged, together with the
            // close dates read back afterwards.
            Map<Long, String> errors = new CloseAccountFacade().doCloseAccount(params.toArray(new CloseAccountParam[0]));
            return result(errors, a.get("owners"));
        });
        // E2 unclose owners back to their previous close date: owners=101,102
        jobs.put("E2", a -> {
            List<CloseAccountParam> params = new ArrayList<>();
            Map<Long, DynamicObject> last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(a.get("owners")));
            for (DynamicObject owner : owners(a.get("owners"))) {
                // The owner's latest close row. Owners that were never closed are skipped and get
                // no unclose parameter.
                DynamicObject leaf = last.get(owner.getLong("id"));
                if (leaf == null) {
                    continue;
                }
                // previousid links this close row to the one before it. That earlier row's date is
                // the date the owner returns to.
                long prevId = QueryServiceHelper.queryOne("cal_closeaccounttable", "previousid",
                        new QFilter("id", "=", leaf.getLong("id")).toArray()).getLong("previousid");
                DynamicObject prev = QueryServiceHelper.queryOne("cal_closeaccounttable", "closedate",
                        new QFilter("id", "=", prevId).toArray());
                CloseAccountParam p = new CloseAccountParam();
                p.setOwner(owner);
                p.setLastCloseDate(leaf.getDate("closedate"));
                // With no earlier row, the close date falls back to the leaf's own date. Example:
                // a leaf dated 2024-02-29 whose previous row is dated 2024-01-31 gives close date
                // 2024-01-31 and last close date 2024-02-29.
                p.setCloseDate(prev == null ? leaf.getDate("closedate") : prev.getDate("closedate"));
                params.add(p);
            }
            Map<Long, String> errors = new CloseAccountFacade().doUnCloseAccount(params.toArray(new CloseAccountParam[0]));
            return result(errors, a.get("owners"));
        });
        // E3 settle the cost account's current period: costaccount=1 [checks=B:9001:B]
        jobs.put("E3", a -> {
            SettleAccountFacade facade = new SettleAccountFacade();
            // The facade returns nothing here. Errors are read afterwards from its public
            // settleAccountErrorMsgs field.
            facade.doSettleAccount(new SimpleSettleAccountParam[] {settleParam(a)});
            return settleResult(a, facade.settleAccountErrorMsgs);
        });
        // E4 unsettle back to the previous period: costaccount=1
        jobs.put("E4", a -> {
            // The parameter is built before unsettling, so its current period id is the period the
            // account was in before the call. The log query below filters on that id.
            SimpleSettleAccountParam p = settleParam(a);
            new SettleAccountFacade().doUnSettleAccount(new SimpleSettleAccountParam[] {p});
            // Reads the settle log row for this account, that period and settle type B. No row, or
            // a row marked success, gives an empty error list; otherwise the list holds that row's
            // log text.
            DynamicObject log = QueryServiceHelper.queryOne("cal_settleaccountlog", "success,log",
                    new QFilter[] {new QFilter("costaccount", "=", p.getCostAccountId()),
                            new QFilter("currentperiod", "=", p.getCurrentPeriodId()), new QFilter("settletype", "=", "B")});
            return settleResult(a, log == null || log.getBoolean("success") ? new ArrayList<>()
                    : Collections.singletonList(log.getString("log")));
        });
        // E5 snapshot the balances to a Parquet file for the period id the account moved to: costaccount=1 period=2403
        jobs.put("E5", PeriodEndJobs::snapshot);
        // E6 read the snapshot back: costaccount=1 period=2403
        jobs.put("E6", a -> {
            // Returns null when the helper yields no DataSet. Otherwise rows copies the data out
            // and closes the DataSet.
            DataSet ds = BalDataParquetQueryHelper.queryBalanceData(Long.valueOf(a.get("costaccount")), Long.valueOf(a.get("period")));
            return ds == null ? null : rows(ds);
        });
        // E7 voucher <-> cost-bill links: org=100 period=2402 billtype=cal_costrecord bills=5001,5002 [opkey=k]
        // (billtype cal_costadjustbill runs the adjustment-bill links)
        jobs.put("E7", a -> {
            // Builds the parameter map given to the link class. A missing opkey is stored as null.
            Map<String, Object> p = new HashMap<>();
            p.put("org", Long.valueOf(a.get("org")));
            p.put("period", Long.valueOf(a.get("period")));
            p.put("billType", a.get("billtype"));
            p.put("billIds", ids(a.get("bills")));
            p.put("opKey", a.get("opkey"));
            // Only cal_costadjustbill selects the adjustment class; any other bill type goes to
            // CostRecordAccount4Frm. Only the first cache id the set's iterator returns is read.
            Set<String> cacheIds = "cal_costadjustbill".equals(a.get("billtype")) ? new AdjustStdDiffAccount4Frm(p).getCacheId()
                    : new CostRecordAccount4Frm(p).getCacheId();
            // Turns the cached data into a DataSet under a new Algo context and sorts it by source
            // bill and voucher, so the row order does not depend on the cache.
            return rows(Algo.getCacheDataSet(cacheIds.iterator().next()).toDataSet(Algo.create("E7"), false)
                    .orderBy(new String[] {"sourcebillid", "voucherid"}));
        });
        // E8 post cost bills to the balance: ids=3001,3002 [entity=cal_costadjust_subentity] [source=COSTRECORD_CREATE] [reverse=true] [wait=true]
        jobs.put("E8", a -> {
            BalanceOpInvoker invoker = new BalanceOpInvoker();
            // The entity is set only when given; otherwise the invoker keeps its own setting.
            if (a.get("entity") != null) {
                invoker.setEntity(a.get("entity"));
            }
            // valueOf throws IllegalArgumentException for a name that is not a BalanceSourceEnum
            // constant. A missing source is passed on as null.
            BalanceSourceEnum source = a.get("source") == null ? null : BalanceSourceEnum.valueOf(a.get("source"));
            Set<String> flags = new HashSet<>();
            // The reverse call returns nothing, so flags stays empty. The count is then 0, and any
            // wait is on an empty set.
            if (Boolean.parseBoolean(a.get("reverse"))) {
                invoker.invokeCostRecordUpdateBalReverseOp(ids(a.get("ids")), source);
            } else {
                flags = invoker.invokeCostRecordUpdateBalOp(ids(a.get("ids")), source);
            }
            if (Boolean.parseBoolean(a.get("wait"))) {
                // Waits on cal_bal for the flags the forward call returned.
                invoker.waitingBalUpdate("cal_bal", flags);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("flags", flags.size());
            // Reads the stub operation table and the balance update records straight through DB on
            // the cal route. The ORDER BY clauses keep the listing order the same on every run.
            out.put("operations", rows(DB.queryDataSet("E8", DBRoute.of("cal"),
                    "select fopkey, fentity, fbillid, fopflag, fvariables from t_stub_operation order by fid")));
            out.put("records", rows(DB.queryDataSet("E8", DBRoute.of("cal"),
                    "select r.fbillid, r.fbillentryid, r.finorout, r.fsource, r.fbaseqty, r.factualcost, e.fcostsubelementid, e.fsubactualcost"
                    + " from t_cal_balance_updaterecord r join t_cal_balance_updaterecordentry e on e.fid = r.fid order by e.fentryid")));
            return out;
        });
        // E9 std-cost-diff bills' JSON sub-entries to balance rows: bills=4001,4002 [qtytype=2]
        // (the rows as the balance framework reads them; elements and amounts come from the JSON)
        jobs.put("E9", a -> {
            // Each entry's cost element, sub-element and in/out amounts are selected as constant
            // zeros. The rows are then handed to the transform with the JSON sub-entry column.
            DataSet src = QueryServiceHelper.queryDataSet("E9", "cal_stdcostdiffbill", "id as billid,entryentity.id as entryid,costaccount,"
                    + "entryentity.material as material,entryentity.profitcenter as profitcenter,0 as costelement,"
                    + "0 as costsubelement,entryentity.subentryentity_json as subentryentityjson,"
                    + "entryentity.noupdatecalfields as noupdatecalfields,entryentity.signnum as signnum,billno,"
                    + "0.0 as costdiff_in,0.0 as actualcost_in,0.0 as standardcost_in,0.0 as costdiff_out,0.0 as actualcost_out,"
                    + "0.0 as standardcost_out", new QFilter("id", "in", ids(a.get("bills"))).toArray(), "id,entryentity.id");
            // qtytype is passed as given, which is null when absent. The result is sorted by entry
            // id.
            return rows(new StdCostDiffBillJsonToRowTransform(a.get("qtytype")).doTransform(src).orderBy(new String[] {"entryid"}));
        });
        // E10 balance detail by element and period: costaccount=1 [std=true] [force=true]
        jobs.put("E10", a -> rows(BalanceUncompressHelper.getBalancDataSetDetail(Boolean.parseBoolean(a.get("std")),
                Boolean.parseBoolean(a.get("force")), null,
                Collections.singletonList(new QFilter("costaccount", "in", ids(a.get("costaccount")))))
                .orderBy(new String[] {"costaccount", "material", "period", "costsubelement", "id"})));
    }

    /** Settle's snapshot hooks for the period (id) that the account moved to: the check and cleanup, then the write. */
    private static Object snapshot(Map<String, String> a) {
        // The period argument must name an existing bd_period row, since its year and number are
        // read below.
        Long acct = Long.valueOf(a.get("costaccount"));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber",
                new QFilter("id", "=", Long.valueOf(a.get("period"))).toArray());
        // Example: period year 2024 with number 3 gives code 2024 * 100 + 3 = 202403.
        int code = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        // The validator runs first. afterCloseAccount, the write, runs only when the check passes;
        // pass, regenerate and message are reported either way.
        BalDataCloseAccountValidator.ValidationResult check = BalDataCloseAccountHandler.beforeCloseAccount(acct, period.getLong("id"), code);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pass", check.isPass());
        out.put("regenerate", check.isNeedRegenerate());
        out.put("message", check.getErrorMessage());
        if (check.isPass()) {
            BalDataCloseAccountHandler.afterCloseAccount(acct, period.getLong("id"), code);
        }
        // The records are listed even when the check failed, so the output shows what exists for
        // the account and period. A path is marked "(no file)" when nothing is on disk there.
        List<String> records = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("cal_balbegdatainfo", "id,status,filepath",
                new QFilter[] {new QFilter("costaccount", "=", acct), new QFilter("period", "=", period.getLong("id"))}, "id")) {
            records.add(r.getString("status") + " " + r.getString("filepath") + (new File(r.getString("filepath")).exists() ? "" : " (no file)"));
        }
        out.put("records", records);
        return out;
    }

    /** The settle form's parameter: the account's current, next and previous periods, and the check items. */
    private static SimpleSettleAccountParam settleParam(Map<String, String> a) {
        Long acct = Long.valueOf(a.get("costaccount"));
        // The account must have a current period; its id, year, number and period type drive
        // everything below.
        DynamicObject cur = PeriodHelper.getCurrentPeriod(acct);
        SimpleSettleAccountParam p = new SimpleSettleAccountParam();
        p.setCostAccountId(acct);
        p.setCurrentPeriodId(cur.getLong("id"));
        DynamicObject prev = PeriodHelper.getPreviousPeriod(cur.getLong("id"));
        // 0L stands for "no previous period".
        p.setPreviousPeriodId(prev == null ? 0L : prev.getLong("id"));
        // Composed as (same year and a later number) or any later year. Example: for 2024/03 it
        // matches 2024/04 and 2025/01 but not 2024/02.
        QFilter after = new QFilter("periodyear", "=", cur.getInt("periodyear"));
        after.and("periodnumber", ">", cur.getInt("periodnumber"));
        after.or(new QFilter("periodyear", ">", cur.getInt("periodyear")));
        // Restricted to the same period type and to non-adjustment periods, sorted by year then
        // number, limited to one row. That row is the next period, or 0L when none is found.
        DynamicObjectCollection next = QueryServiceHelper.query("bd_period", "id", new QFilter[] {
                new QFilter("periodtype", "=", cur.getLong("periodtype.id")), new QFilter("isadjustperiod", "=", false), after},
                "periodyear, periodnumber", 1);
        p.setNextPeriodId(next.isEmpty() ? 0L : next.get(0).getLong("id"));
        // checks is a comma list of type:id:value items grouped by type. Example: "B:9001:B" gives
        // {B={9001=B}}. A repeated type and id keeps the last value, and an item with fewer than
        // three parts throws.
        Map<String, Map<Long, String>> items = new HashMap<>();
        if (a.get("checks") != null) {
            for (String c : a.get("checks").split(",")) {
                String[] w = c.split(":");
                items.computeIfAbsent(w[0], k -> new HashMap<>()).put(Long.valueOf(w[1]), w[2]);
            }
        }
        p.setCheckItems(items);
        return p;
    }

    /** The errors and the account's current period, read back from the store. */
    private static Map<String, Object> settleResult(Map<String, String> a, List<String> errors) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errors", errors);
        // Read after the facade call, so the number shows whether the account moved to another
        // period.
        out.put("currentperiod", PeriodHelper.getCurrentPeriod(Long.valueOf(a.get("costaccount"))).getString("number"));
        return out;
    }

    /** The errors and each owner's last close date, read back from the store. */
    private static Map<String, Object> result(Map<Long, String> errors, String owners) {
        // Re-reads the last close rows for the same owner ids after the facade call. Dates are
        // formatted yyyy-MM-dd, or null when an owner has no close row.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errors", errors);
        Map<Long, String> closed = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> e : CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(owners)).entrySet()) {
            closed.put(e.getKey(), e.getValue() == null ? null : day(e.getValue().getDate("closedate")));
        }
        out.put("closedate", closed);
        return out;
    }

    /** The rows of a DataSet, one "field=value" map a row. */
    static List<Map<String, Object>> rows(DataSet ds) {
        // Field names are read once from the row meta. Each row becomes a LinkedHashMap, so the
        // maps keep the DataSet's field order.
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String n : names) {
                m.put(n, row.get(n));
            }
            rows.add(m);
        }
        // Closed after the loop, so a DataSet given to rows cannot be iterated again.
        ds.close();
        return rows;
    }

    private static DynamicObject[] owners(String ids) {
        // Loads the bos_org rows with id, number and name for the comma list of ids.
        return BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter("id", "in", ids(ids)).toArray());
    }

    /**
     * Splits on commas, trims and parses each part as a Long. The Set drops duplicates: "101,
     * 102,101" gives {101, 102}. Null input or an empty part throws.
     */
    static Set<Long> ids(String csv) {
        Set<Long> ids = new HashSet<>();
        for (String s : csv.split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        return ids;
    }

    static Date date(String s) {
        try {
            // A new formatter is made on each call, so no formatter instance is shared between
            // calls. SimpleDateFormat is lenient by default, so "2024-02-30" parses as 2024-03-01.
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    static String day(Date d) {
        // Null in gives null out, for owners with no close date.
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
