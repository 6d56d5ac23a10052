package kd.fi.cal.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.CloseAccountParamBuilder;
import kd.fi.cal.common.model.CloseAccountParam;

/** The start's jobs E1-E10: close, settle, balances and the balance snapshot. */
final class PeriodEndJobs {

    private PeriodEndJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // E1 close owners up to a date: owners=101,102 date=2024-01-31 [updatesave=true] [updatesubmit=true]
        jobs.put("E1", a -> {
            Date date = date(a.get("date"));
            List<CloseAccountParam> params = new ArrayList<>();
            Map<Long, DynamicObject> last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(a.get("owners")));
            for (DynamicObject owner : owners(a.get("owners"))) {
                CloseAccountParam p = new CloseAccountParam();
                p.setOwner(owner);
                p.setCloseDate(date);
                DynamicObject lastRow = last.get(owner.getLong("id"));
                p.setLastCloseDate(lastRow == null ? null : lastRow.getDate("closedate"));
                p.setUpdateSaveBill(Boolean.parseBoolean(a.get("updatesave")));
                p.setUpdateSubmitBill(Boolean.parseBoolean(a.get("updatesubmit")));
                params.add(p);
            }
            Map<Long, String> errors = new CloseAccountFacade().doCloseAccount(params.toArray(new CloseAccountParam[0]));
            return result(errors, a.get("owners"));
        });
        // E2 unclose owners back to their previous close date: owners=101,102
        jobs.put("E2", a -> {
            List<CloseAccountParam> params = new ArrayList<>();
            Map<Long, DynamicObject> last = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(a.get("owners")));
            for (DynamicObject owner : owners(a.get("owners"))) {
                DynamicObject leaf = last.get(owner.getLong("id"));
                if (leaf == null) {
                    continue;
                }
                DynamicObject prev = QueryServiceHelper.queryOne("cal_closeaccounttable", "closedate",
                        new QFilter("id", "=", QueryServiceHelper.queryOne("cal_closeaccounttable", "previousid",
                                new QFilter("id", "=", leaf.getLong("id")).toArray()).getLong("previousid")).toArray());
                CloseAccountParam p = new CloseAccountParam();
                p.setOwner(owner);
                p.setLastCloseDate(leaf.getDate("closedate"));
                p.setCloseDate(prev == null ? leaf.getDate("closedate") : prev.getDate("closedate"));
                params.add(p);
            }
            Map<Long, String> errors = new CloseAccountFacade().doUnCloseAccount(params.toArray(new CloseAccountParam[0]));
            return result(errors, a.get("owners"));
        });
    }

    /** The errors and each owner's last close date, read back from the store. */
    private static Map<String, Object> result(Map<Long, String> errors, String owners) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errors", errors);
        Map<Long, String> closed = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> e : CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ids(owners)).entrySet()) {
            closed.put(e.getKey(), e.getValue() == null ? null : day(e.getValue().getDate("closedate")));
        }
        out.put("closedate", closed);
        return out;
    }

    private static DynamicObject[] owners(String ids) {
        return BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter("id", "in", ids(ids)).toArray());
    }

    static Set<Long> ids(String csv) {
        Set<Long> ids = new HashSet<>();
        for (String s : csv.split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        return ids;
    }

    static Date date(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    static String day(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
