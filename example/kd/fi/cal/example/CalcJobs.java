/*
 * Registers the calculation jobs C1 to C8. Each lambda turns its string arguments into ids,
 * filters or parameter maps, calls one cost calculation service, then reads back the tables that
 * service writes so the start can print them. The jobs share three helpers: ids and idArray parse
 * comma lists, rows prints every row of an entity by its field aliases, and lines prints a map
 * sorted by key. Nothing is kept between calls.
 */
package kd.fi.cal.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;
import kd.fi.cal.business.calculate.in.FeeshareVerifyHelper;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;

/** The start's jobs C1-C8: calculation. */
final class CalcJobs {

    private CalcJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // C6: groups=ids sorts those cost-domain groups, accts=ids rebuilds by cost account, neither sorts all;
        // the request goes over the sort queue to its consumer, as the bill operations push it.
        jobs.put("C6", a -> {
            AutoSortServic service = new AutoSortServic();
            // accts is checked first, so when both accts and groups are given only the account
            // rebuild runs; with neither, sortByAsync gets null.
            if (a.containsKey("accts")) {
                service.sortByAsyncByAccountId(ids(a.get("accts")));
            } else {
                service.sortByAsync(a.containsKey("groups") ? ids(a.get("groups")) : null);
            }
            return rows("cal_sortresult", "sortlistid,groupno,groupseq,entryentity.seq as seq,"
                    + "entryentity.dimension.dimensionkey as dimension", "sortlistid,groupseq,entryentity.seq");
        });
        // C7: entity=cal_costrecord bills=ids completes the audited cost records (handle); cal_initbill or
        // cal_costadjustbill complete before costing (audit=1: at audit), as the calculation and audit call it.
        jobs.put("C7", a -> {
            String entity = a.get("entity");
            Long[] bills = idArray(a.get("bills"));
            // cal_costrecord goes through a handle filtered by bill id that updates in batches of
            // 1000. Any other entity uses the static completion: audit=1 chooses the at-audit
            // variant, and anything else, including no audit key, chooses the before-costing one.
            if ("cal_costrecord".equals(entity)) {
                SubEleReCalHandle handle = new SubEleReCalHandle();
                handle.setBillFs(new QFilter("id", "in", bills));
                handle.setUpdateBatch(1000);
                handle.handle(entity);
            } else if ("1".equals(a.get("audit"))) {
                SubEleReCalHandle.completeAllSubELe4AdjOrInitBillAudit(bills, entity, null);
            } else {
                SubEleReCalHandle.completeAllSubELe4AdjOrInitBill(bills, entity, null);
            }
            // The read-back path follows the entity. cal_costrecord reads cal_costrecord_subentity
            // through entry.subentrycostelement, and cal_costadjustbill reads
            // cal_costadjust_subentity through entryentity.subentryentity. Any other entity, such
            // as cal_initbill, is read under its own name through entryentity.subentryentity, so
            // its first field is entryentity.id as entryid.
            String sub = "cal_costrecord".equals(entity) ? "cal_costrecord_subentity" : "cal_costadjustbill".equals(entity)
                    ? "cal_costadjust_subentity" : entity;
            String entry = "cal_costrecord".equals(entity) ? "entry" : "entryentity";
            String subEntry = "cal_costrecord".equals(entity) ? ".subentrycostelement" : ".subentryentity";
            return rows(sub, entry + ".id as entryid," + entry + subEntry + ".costsubelement as subelement,"
                    + entry + subEntry + ".costelement as element", entry + ".id," + entry + subEntry + ".costsubelement");
        });
        // C4: acct=id period=id entries=cost-record calentryids: the target costs of their bill groups.
        jobs.put("C4", a -> {
            // The service returns two maps: the first is printed as the target costs, the second
            // after "source bills", each sorted by key.
            Map<?, ?>[] result = GroupRelationCostCalculator.calculateCost(Long.valueOf(a.get("acct")),
                    Long.parseLong(a.get("period")), ids(a.get("entries")));
            return lines(result[0]) + "\nsource bills: " + lines(result[1]);
        });
        // C3: acct=id [materials=ids] [op=endinit|recal]: the FIFO layers of the account's current period, from its
        // opening bills at the end of initialisation (endinit) or re-derived from the period's balance (recal).
        jobs.put("C3", a -> {
            // Without materials an empty set, not null, is passed. Any op other than recal,
            // including none, runs the end-of-initialisation path.
            FIFOPeriodDataCalculate calculate = new FIFOPeriodDataCalculate(Long.parseLong(a.get("acct")),
                    a.containsKey("materials") ? ids(a.get("materials")) : new HashSet<>());
            if ("recal".equals(a.get("op"))) {
                calculate.reCalBeginData();
            } else {
                calculate.calBeginData4EndInit();
            }
            return rows("cal_balance_fifo_period", "period,material,billno,billentryid,costsubelement,beginqty,begincost,"
                    + "beginunitcost,endqty,endcost", "material,billentryid,costsubelement");
        });
        // C5: bills=form:ids[;form:ids] the group records of those business bills (as the group cost calculation
        // asks for them); accts=ids the group rows of those cost accounts' current periods (as the data checks ask).
        jobs.put("C5", a -> {
            if (a.containsKey("accts")) {
                // Every account maps to null materials. The data set is ordered by id, type and
                // calentryid, and each row is printed in a fixed field order.
                Map<Long, Set<Object>> acctMaterials = new HashMap<>();
                for (Long acct : ids(a.get("accts"))) {
                    acctMaterials.put(acct, null);
                }
                StringJoiner out = new StringJoiner("\n");
                for (Row row : new BizGroupRecordBuilder().getAllGroupRecordDataSetByCostAccount(acctMaterials)
                        .orderBy(new String[] {"id", "type", "calentryid"})) {
                    out.add("id=" + row.get("id") + " setting=" + row.get("groupsetting") + " completed=" + row.get("iscompleted")
                            + " type=" + row.get("type") + " calentryid=" + row.get("calentryid") + " qty=" + row.get("baseqty")
                            + " weight=" + row.get("weight") + " groupid=" + row.get("groupid"));
                }
                return out.toString();
            }
            Map<String, Set<Long>> bills = new HashMap<>();
            // Each part is split at its first ':', so im_purinbill:1,2;im_saloutbill:3 gives
            // im_purinbill to {1,2} and im_saloutbill to {3}. A form named twice keeps its later
            // ids.
            for (String part : a.get("bills").split(";")) {
                bills.put(part.substring(0, part.indexOf(':')), ids(part.substring(part.indexOf(':') + 1)));
            }
            // The TreeSet sorts the lines as text and drops exact duplicates, so the output does
            // not depend on the order the records come back in.
            Set<String> lines = new TreeSet<>();
            for (DynamicObject record : new BizGroupRecordBuilder().getAllGroupRecordByBizBillIds(bills)) {
                for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                    lines.add("id=" + record.get("id") + " setting=" + record.get("groupsetting_id") + " completed="
                            + record.get("iscompleted") + " type=" + entry.get("type") + " calentryid=" + entry.get("calentryid")
                            + " qty=" + entry.get("baseqty") + " before=" + entry.get("isbeforeperiod"));
                }
            }
            return String.join("\n", lines);
        });
        // C8: calorg=id calorgnum=number apbills=payable ids apentries=their rows: submits the fee-share job of those rows,
        // which shares their fee-share records onto the inbound cost records; shows the job's end and the entries' costs.
        jobs.put("C8", a -> {
            // The id sets are copied into lists in HashSet order. The assistant filter 1 = 1
            // matches every row.
            Map<String, Object> params = new HashMap<>();
            params.put("calorg", Long.valueOf(a.get("calorg")));
            params.put("calorgnum", a.get("calorgnum"));
            params.put("mainbillids", new ArrayList<>(ids(a.get("apbills"))));
            params.put("mainbillentryids", new ArrayList<>(ids(a.get("apentries"))));
            params.put("asstqfilter", QFilter.of("1 = 1"));
            new FeeshareVerifyHelper().doFeeShare(params);
            StringJoiner ran = new StringJoiner("\n");
            // t_stub_job is read through the cal route in fid order. A row whose fmessage is null
            // prints only its status.
            for (Row row : DB.queryDataSet("C8", DBRoute.of("cal"), "select fstatus, fmessage from t_stub_job order by fid")) {
                ran.add("job " + row.getString("fstatus") + (row.getString("fmessage") == null ? "" : ": " + row.getString("fmessage")));
            }
            return ran + "\n" + rows("cal_costrecord", "entry.id as entryid,entry.actualcost as actualcost,entry.materialcost as materialcost,"
                    + "entry.fee as fee,entry.unitactualcost as unitactualcost", "entry.id")
                    + "\n" + rows("cal_fee_sharedetail", "sharercdid,entryid,expenseitem,shareamount", "entryid");
        });
        // C1: op=init|initfifo bills=opening bills, op=adj|adjfifo bills=adjustment bills (acct=id: the cost account),
        // op=matwf bills=cost records entries=their uncosted entries accts=FIFO accounts: in-time costing under locks
        // (init, adj, matwf: moving average, which keeps the recent cost; the fifo ones keep layers).
        jobs.put("C1", a -> {
            CalMoveInvoker invoker = new CalMoveInvoker();
            Long[] bills = idArray(a.get("bills"));
            // Without acct the account is 0L; only init, initfifo and adjfifo pass it on.
            long acct = a.containsKey("acct") ? Long.parseLong(a.get("acct")) : 0L;
            // All the costing calls run inside one TX.required() handle, which is closed before
            // the tables are read back.
            try (TXHandle tx = TX.required()) {
                switch (a.get("op")) {
                    case "init":
                        invoker.doCalInitBill(bills, "cal_initbill", "1", acct);
                        break;
                    case "initfifo":
                        invoker.doCalInitBillFifo(bills, "cal_initbill", "1", acct);
                        break;
                    case "adj":
                        invoker.doCalAdjBill(bills, "cal_costadjustbill", "1");
                        break;
                    case "adjfifo":
                        invoker.doCalAdjBillFifo(bills, "cal_costadjustbill", "1", acct);
                        break;
                    // Every op other than the four named ones takes this path, so entries, bills
                    // and accts are all required here. Each uncosted entry id maps to null.
                    default:
                        Map<Long, DynamicObject> entries = new HashMap<>();
                        for (Long id : ids(a.get("entries"))) {
                            entries.put(id, null);
                        }
                        invoker.doCalMoveAndFifoByMatWf(entries, ids(a.get("bills")), new HashMap<>(), ids(a.get("accts")),
                                new HashMap<>());
                }
            }
            // FIFO balances, the outbound report and the recent costs are joined into one string
            // with labelled separator lines.
            return rows("cal_balance_fifo", "material,billentryid,costsubelement,endqty,endcost,calrptid",
                    "material,billentryid,costsubelement") + "\nreport:\n" + rows("cal_calculateoutrpt",
                    "material,nextseq,entryentity.seq as seq,entryentity.billnumber as billnumber,entryentity.instr as instr,"
                    + "entryentity.outstr as outstr,entryentity.balancestr as balancestr", "material,entryentity.seq")
                    + "\nrecent cost:\n" + rows("cal_recentcost", "material,costsubelement,recentqty,recentcost,price",
                    "material,costsubelement");
        });
    }

    /** A map's entries sorted by key, one line each. */
    static String lines(Map<?, ?> map) {
        // The TreeMap copy sorts by natural key order, so keys must be mutually comparable and not
        // null; {3=a, 1=b} prints 1=b then 3=a.
        StringJoiner out = new StringJoiner("\n");
        new TreeMap<Object, Object>(map).forEach((k, v) -> out.add(k + "=" + v));
        return out.toString();
    }

    static Long[] idArray(String list) {
        return ids(list).toArray(new Long[0]);
    }

    static Set<Long> ids(String list) {
        // Items are trimmed and parsed with Long.valueOf, so "1, 2,2" gives {1, 2}. The order is
        // HashSet order, and an empty or non-numeric item throws NumberFormatException.
        Set<Long> ids = new HashSet<>();
        for (String id : list.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    /** The rows of an entity, one line each, as "field=value ...". */
    static String rows(String entity, String fields, String order) {
        StringJoiner out = new StringJoiner("\n");
        // No filter is passed, so every row of the entity is read, in the given order.
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, order)) {
            StringJoiner line = new StringJoiner(" ");
            for (String f : fields.split(",")) {
                // A field prints under the alias after " as ", or else under its own text, so
                // "entry.id as entryid" prints entryid=…. No field may contain a comma, because
                // fields is split on commas.
                String name = f.contains(" as ") ? f.substring(f.indexOf(" as ") + 4).trim() : f.trim();
                line.add(name + "=" + row.get(name));
            }
            out.add(line.toString());
        }
        return out.toString();
    }
}
