package kd.fi.cal.example;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;

/** The start's jobs C1-C8: calculation. */
final class CalcJobs {

    private CalcJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // C6: groups=ids sorts those cost-domain groups, accts=ids rebuilds by cost account, neither sorts all;
        // the request goes over the sort queue to its consumer, as the bill operations push it.
        jobs.put("C6", a -> {
            AutoSortServic service = new AutoSortServic();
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
            String sub = "cal_costrecord".equals(entity) ? "cal_costrecord_subentity" : "cal_costadjustbill".equals(entity)
                    ? "cal_costadjust_subentity" : entity;
            String entry = "cal_costrecord".equals(entity) ? "entry" : "entryentity";
            String subEntry = "cal_costrecord".equals(entity) ? ".subentrycostelement" : ".subentryentity";
            return rows(sub, entry + ".id as entryid," + entry + subEntry + ".costsubelement as subelement,"
                    + entry + subEntry + ".costelement as element", entry + ".id," + entry + subEntry + ".costsubelement");
        });
        // C4: acct=id period=id entries=cost-record calentryids: the target costs of their bill groups.
        jobs.put("C4", a -> {
            Map<?, ?>[] result = GroupRelationCostCalculator.calculateCost(Long.valueOf(a.get("acct")),
                    Long.parseLong(a.get("period")), ids(a.get("entries")));
            return lines(result[0]) + "\nsource bills: " + lines(result[1]);
        });
    }

    /** A map's entries sorted by key, one line each. */
    static String lines(Map<?, ?> map) {
        StringJoiner out = new StringJoiner("\n");
        new TreeMap<Object, Object>(map).forEach((k, v) -> out.add(k + "=" + v));
        return out.toString();
    }

    static Long[] idArray(String list) {
        return ids(list).toArray(new Long[0]);
    }

    static Set<Long> ids(String list) {
        Set<Long> ids = new HashSet<>();
        for (String id : list.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    /** The rows of an entity, one line each, as "field=value ...". */
    static String rows(String entity, String fields, String order) {
        StringJoiner out = new StringJoiner("\n");
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, order)) {
            StringJoiner line = new StringJoiner(" ");
            for (String f : fields.split(",")) {
                String name = f.contains(" as ") ? f.substring(f.indexOf(" as ") + 4).trim() : f.trim();
                line.add(name + "=" + row.get(name));
            }
            out.add(line.toString());
        }
        return out.toString();
    }
}
