/*
 * Groups the business bill ids found in the in-time buffer pool by the action that placed them
 * there, using one query over the pool. Rows of any status count.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 即时核算缓冲池查询
 */
public class CalInTimeBufferPoolManager {

    /**
     * 仍在缓冲池中（待核算或核算中）的业务单据，按触发操作分组
     */
    public Map<String, Set<Long>> getCalIngActionNameBizBillIdsMap(Set<Long> bizBillIds) {
        Map<String, Set<Long>> result = new HashMap<>(4);
        // Null or empty input returns an empty map without a query; each call returns a new map.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_intimebufferpool", "actionname,bizbillid",
                new QFilter("bizbillid", "in", bizBillIds).toArray())) {
            result.computeIfAbsent(row.getString("actionname"), k -> new HashSet<>(16)).add(row.getLong("bizbillid"));
        }
        return result;
    }
}
