/*
 * Stand-in for the purchase application's VMI service (scmc/pm VMIService): the ownership
 * transfer bills (pm_vmitransferbill: org, bizdate, settlestatus) of the orgs in the date range
 * that are not settled (settlestatus other than "C"), by entity.
 */
package kd.standin.scmc.pm;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VMIService {

    public Map<String, Set<Long>> vmiSettleCheck(Map<String, Object> param) {
        QFilter f = new QFilter("org", "in", param.get("orgIds")).and(new QFilter("settlestatus", "!=", "C"));
        if (param.get("beginDate") != null) {
            f = f.and(new QFilter("bizdate", ">=", (Date) param.get("beginDate")));
        }
        if (param.get("endDate") != null) {
            f = f.and(new QFilter("bizdate", "<=", (Date) param.get("endDate")));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pm_vmitransferbill", "id", new QFilter[]{f})) {
            ids.add(row.getLong("id"));
        }
        Map<String, Set<Long>> result = new HashMap<>();
        if (!ids.isEmpty()) {
            result.put("pm_vmitransferbill", ids);
        }
        return result;
    }
}
