/*
 * Cleans the pool for bills about to be deleted. The returned set starts as a copy of the input.
 * Bills with rows in status B are removed from it, and rows in status A are deleted from the pool.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 即时核算缓冲池的清理
 */
public class CalIntimeBufferPoolHelper {

    /**
     * 单据删除前清理其在缓冲池中待核算的行；返回可以删除的单据（去掉池中正在核算的单据）
     */
    public static Set<Long> removeBufferPoolRevBill(String entityName, Set<Long> billIds) {
        Set<Long> result = new HashSet<>(billIds);
        // An empty input returns an empty copy without querying or deleting.
        if (billIds.isEmpty()) {
            return result;
        }
        QFilter calIngF = new QFilter("entityobject", "=", entityName);
        calIngF.and("billid", "in", billIds);
        calIngF.and("status", "=", "B");
        for (DynamicObject row : QueryServiceHelper.query(IntimeBufferPoolHandle.POOL_ENTITY, "billid", calIngF.toArray())) {
            result.remove(row.getLong("billid"));
        }
        // Rows in status B stay in the pool; only status A rows for this entity and these bills
        // are deleted.
        QFilter filter = new QFilter("entityobject", "=", entityName);
        filter.and("billid", "in", billIds);
        filter.and("status", "=", "A");
        DeleteServiceHelper.delete(IntimeBufferPoolHandle.POOL_ENTITY, filter.toArray());
        return result;
    }
}
