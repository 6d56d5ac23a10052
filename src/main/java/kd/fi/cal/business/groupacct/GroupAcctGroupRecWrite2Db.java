/*
 * Group reduce step that turns the rows of one group into cal_account_grouprecord documents and
 * saves them. Rows are sorted by id so that each record is built from adjacent rows. Header fields
 * are copied once per id, and an entry row is added for each distinct group number and accounting
 * entry. Saving happens in batches, each in its own new transaction.
 */
package kd.fi.cal.business.groupacct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 描述：
 * 核算记录分组写入数据库
 */
public class GroupAcctGroupRecWrite2Db extends GroupReduceFunction {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -1741872963367236296L;

    /**
     * 数据结构信息
     */
    private final RowMeta rowMeta;

    /**
     * 上下文
     */
    private final GroupAcctGenContext ctx;

    /**
     * 构造方法
     * @param rowMeta 数据结构信息
     * @param ctx 上下文
     */
    public GroupAcctGroupRecWrite2Db(RowMeta rowMeta, GroupAcctGenContext ctx){
        this.rowMeta = rowMeta;
        this.ctx = ctx;
    }

    /**
     * 重写父类方法：将数据集分组写入数据库
     * @param iter 特殊行迭代器
     * @param collector 收集器
     */
    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // 【1】按id排序
        DataSet dataSet = RowXIterator.createDataSet(iter, rowMeta);
        // Sorting makes rows with the same id adjacent, which the batch switch below relies on so
        // that one record is never split across two saves.
        dataSet = dataSet.orderBy(new String[]{"id"});
        // 【2】将同组数据合并后写入库表中
        Map<Long,DynamicObject> mainGroupIdDycMap = new HashMap<>(16);
        MainEntityType entityType =  EntityMetadataCache.getDataEntityType("cal_account_grouprecord");
        // Fields are copied by matching names between the entity metadata and the row columns, so
        // the row meta is expected to carry columns under these field names.
        Set<String> headKeys = ((EntityType)entityType.getAllEntities().get("cal_account_grouprecord")).getFields().keySet();
        Set<String> entryKeys =  ((EntityType)entityType.getAllEntities().get("entryentity")).getFields().keySet();
        Set<String> groupIdCalEIds = new HashSet<>(16);
        Long beforeOldGroupId = null;
        int size = 50000 ;
        for (Row row : dataSet) {
            Long oldGroupId = row.getLong("id");
            // 只在分组id切换时分批写入，避免同一分组的数据被拆到不同批次
            boolean isDiffGroupId = beforeOldGroupId != null && !beforeOldGroupId.equals(oldGroupId);
            beforeOldGroupId = oldGroupId;
            // A batch is written only when the id changes and more than 50000 records are pending,
            // so a batch can exceed the limit by one record. The dedup keys are reset along with
            // it, which is harmless because each key contains the group id.
            if (isDiffGroupId && mainGroupIdDycMap.size() > size) {
                write2Db(mainGroupIdDycMap);
                beforeOldGroupId = null;
                mainGroupIdDycMap = new HashMap<>(16);
                groupIdCalEIds = new HashSet<>(16);
            }
            DynamicObject hasGroupRecDyc = mainGroupIdDycMap.get(oldGroupId);
            if (hasGroupRecDyc == null) {
                DynamicObject newDyc = new DynamicObject(entityType);
                mainGroupIdDycMap.put(oldGroupId,newDyc);
                for (String key : headKeys){
                    newDyc.set(key,row.get(key));
                }
                hasGroupRecDyc = newDyc;
                // costaccounttype and createtime overwrite whatever the header copy set; the type
                // comes from booktype_rec.
                newDyc.set("costaccounttype",row.getLong("booktype_rec"));
                newDyc.set("createtime",TimeServiceHelper.now());
            }

            // 同一分组、组号和核算分录只写一条分录
            String groupNo = row.getString("groupno");
            // For example, id 7, group number A and entry 55 give 7-A-55, and a second row with
            // that key adds no entry.
            String groupIdCalEId = oldGroupId + "-" + groupNo + "-"+row.getLong("calentryid");
            boolean addSuccess = groupIdCalEIds.add(groupIdCalEId);
            if (addSuccess){
                DynamicObjectCollection entryDycs = hasGroupRecDyc.getDynamicObjectCollection("entryentity");
                DynamicObject newEntryDyc = entryDycs.addNew();
                for (String key : entryKeys){
                    newEntryDyc.set(key,row.get(key));
                }
                // These three entry fields come from the _rec columns and replace any values the
                // name-based copy set.
                newEntryDyc.set("costrecordentryid",row.getLong("costrecordentryid_rec"));
                newEntryDyc.set("costaccount",row.getLong("costaccount_rec"));
                newEntryDyc.set("period",row.getLong("period_rec"));
            }
        }

        // Saves the last partial batch; rows are only saved, and none are passed to the collector.
        if (mainGroupIdDycMap.size() > 0){
            write2Db(mainGroupIdDycMap);
        }
    }

    /**
     * 写入数据库
     * @param mainGroupIdDycMap 数据
     */
    private void write2Db(Map<Long, DynamicObject> mainGroupIdDycMap) {
        // Each batch commits in its own new transaction, so a failure in a later batch leaves
        // earlier batches saved.
        try(TXHandle txHandle = TX.requiresNew()){
            try(TraceSpan span = Tracer.create("GroupAcctGroupRecWrite2Db-write2Db","GroupAcctGroupRecWrite2Db-write2Db")){
                SaveServiceHelper.save(mainGroupIdDycMap.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 重写父类方法：获取结果数据结构信息
     * @return RowMeta 结果数据结构信息
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
