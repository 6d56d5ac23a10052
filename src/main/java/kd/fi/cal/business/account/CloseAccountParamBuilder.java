/*
 * Finds each owner's latest leaf close-account row with one query over all owners.
 */
package kd.fi.cal.business.account;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关账参数构建：货主的最近一次关账记录
 */
public class CloseAccountParamBuilder {

    /**
     * 每个货主都有键；值为关账表中的末级（最近）记录（id,owner,closedate），未关过账的为null
     */
    public static Map<Long, DynamicObject> getOwnerIdLastCloseAcctDycMap(Set<Long> ownerIds) {
        // Every requested owner gets a null entry first, so owners that never closed still have a
        // key; an empty set returns before any query.
        Map<Long, DynamicObject> map = new HashMap<>(ownerIds.size());
        for (Long ownerId : ownerIds) {
            map.put(ownerId, null);
        }
        if (ownerIds.isEmpty()) {
            return map;
        }
        QFilter filter = new QFilter("owner", "in", ownerIds);
        filter.and("isleaf", "=", Boolean.TRUE);
        // Rows come in ascending closedate, so when an owner has several leaf rows the latest one
        // is put last and wins.
        for (DynamicObject row : QueryServiceHelper.query("cal_closeaccounttable", "id,owner,closedate",
                filter.toArray(), "closedate")) {
            map.put(row.getLong("owner"), row);
        }
        return map;
    }
}
