/*
 * Copies cost record entry rows into the in-time buffer pool entity as new pool records, and skips
 * entries that are already pooled for the same entity and action. The caller builds an instance
 * with the rows, the entity, the action and the status flag, calls insertIntoPool, and then reads
 * getBufferPoolBizBillids. The collected bill ids are never cleared, so repeated inserts on one
 * instance add to the same set. New records get status B when the flag is set, otherwise A.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 即时核算缓冲池：把待即时核算的成本记录分录按操作放入缓冲池（cal_intimebufferpool），由缓冲池稍后核算。
 * 池中状态 A 待核算、B 核算中，核算完成的行从池中删除。
 */
public class IntimeBufferPoolHandle {

    /**
     * The duplicate check and the new records both use this entity, so the check reads the same
     * pool that is written to.
     */
    static final String POOL_ENTITY = "cal_intimebufferpool";

    private final DynamicObjectCollection coll;
    private final String entityName;
    private final String actionName;
    private final boolean isCalIng;
    /**
     * insertIntoPool fills this with the bizbillid of every row, whether the row was pooled or
     * skipped; before any insert it is empty.
     */
    private final Set<Long> bufferPoolBizBillids = new HashSet<>(16);

    /**
     * @param coll 成本记录分录行（id,bizbillid,calbilltype,auditdate,costaccount,material,accounttype,entryid,bizbillentryid,bookdate,queuetype）
     * @param entityName 核算单据实体
     * @param actionName 触发的操作
     * @param isCalIng 放入时即为核算中状态
     */
    public IntimeBufferPoolHandle(DynamicObjectCollection coll, String entityName, String actionName, boolean isCalIng) {
        this.coll = coll;
        this.entityName = entityName;
        this.actionName = actionName;
        this.isCalIng = isCalIng;
    }

    /**
     * 放入缓冲池，同一操作下已在池中的分录不重复放入
     */
    public void insertIntoPool() {
        // Empty input returns before any query, and no bill ids are recorded.
        if (coll.isEmpty()) {
            return;
        }
        Set<Long> entryIds = new HashSet<>(coll.size());
        for (DynamicObject row : coll) {
            entryIds.add(row.getLong("entryid"));
        }
        // One query covers all entry ids; a pool row for the same entry under another entity or
        // action does not stop insertion.
        QFilter filter = new QFilter("entryid", "in", entryIds);
        filter.and("entityobject", "=", entityName);
        filter.and("actionname", "=", actionName);
        Set<Long> pooledEntryIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(POOL_ENTITY, "entryid", filter.toArray())) {
            pooledEntryIds.add(row.getLong("entryid"));
        }
        List<DynamicObject> pools = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            bufferPoolBizBillids.add(row.getLong("bizbillid"));
            // add returns false for an entry already pooled or already seen earlier in coll, so
            // duplicates inside coll also yield one record; e.g. two rows with entryid 7 and none
            // pooled give one new record. The bizbillid is recorded before this check.
            if (!pooledEntryIds.add(row.getLong("entryid"))) {
                continue;
            }
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL_ENTITY);
            pool.set("entityobject", entityName);
            pool.set("billid", row.getLong("id"));
            for (String field : new String[]{"entryid", "bizbillid", "bizbillentryid", "costaccount", "material"}) {
                pool.set(field, row.getLong(field));
            }
            for (String field : new String[]{"calbilltype", "accounttype", "queuetype"}) {
                pool.set(field, row.getString(field));
            }
            pool.set("auditdate", row.getDate("auditdate"));
            pool.set("bookdate", row.getDate("bookdate"));
            pool.set("actionname", actionName);
            pool.set("status", isCalIng ? "B" : "A");
            pool.set("createtime", TimeServiceHelper.now());
            pools.add(pool);
        }
        // Nothing is saved when every row was already pooled.
        if (!pools.isEmpty()) {
            SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
        }
    }

    public Set<Long> getBufferPoolBizBillids() {
        return bufferPoolBizBillids;
    }
}
