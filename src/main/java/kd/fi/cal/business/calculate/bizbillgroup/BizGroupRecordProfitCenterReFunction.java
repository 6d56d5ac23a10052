/*
 * Reduce function that fans group-record rows out over cost accounts. Each row's values are
 * copied. If the row's business entry maps to a profit center that has cost accounts, one copy per
 * account is emitted with costaccount, booktype and isingroup replaced from the per-account map.
 * Otherwise the copy goes out unchanged. The output keeps the input row meta.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按利润中心重新分配成组记录的成本账簿：业务分录有利润中心时，每行改为利润中心下的各成本账簿各一行
 * （账簿类型、是否参与分组取该账簿的值），否则原样输出。重复行由调用方去重。
 */
public class BizGroupRecordProfitCenterReFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    private final Map<Long, Long> bizEntryProfitCenterIdMap;
    private final Map<Long, Set<Long>> profitCenterCostAccountIdsMap;
    /**
     * Per cost account, the booktype and isingroup values. Every account listed under a profit
     * center needs an entry here.
     */
    private final Map<Long, Map<String, Object>> costAccountIdTypeValueMap;

    public BizGroupRecordProfitCenterReFunction(RowMeta rowMeta, Map<Long, Long> bizEntryProfitCenterIdMap,
            Map<Long, Set<Long>> profitCenterCostAccountIdsMap, Map<Long, Map<String, Object>> costAccountIdTypeValueMap) {
        this.rowMeta = rowMeta;
        this.bizEntryProfitCenterIdMap = bizEntryProfitCenterIdMap;
        this.profitCenterCostAccountIdsMap = profitCenterCostAccountIdsMap;
        this.costAccountIdTypeValueMap = costAccountIdTypeValueMap;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // Column indexes are looked up once per reduce call. The input meta must contain
        // costaccount, booktype, isingroup and bizentryid.
        int count = rowMeta.getFieldCount();
        int acctIdx = rowMeta.getFieldIndex("costaccount");
        int typeIdx = rowMeta.getFieldIndex("booktype");
        int inGroupIdx = rowMeta.getFieldIndex("isingroup");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            Long profitCenterId = bizEntryProfitCenterIdMap.get(row.getLong("bizentryid"));
            Set<Long> acctIds = profitCenterId == null ? null : profitCenterCostAccountIdsMap.get(profitCenterId);
            if (acctIds == null || acctIds.isEmpty()) {
                collector.collect(values);
                continue;
            }
            for (Long acctId : acctIds) {
                // A shallow clone per account keeps each emitted array separate. For example, a
                // profit center with accounts 1 and 2 turns one row into two rows that differ only
                // in those three columns.
                Object[] newValues = values.clone();
                Map<String, Object> typeValue = costAccountIdTypeValueMap.get(acctId);
                newValues[acctIdx] = acctId;
                newValues[typeIdx] = typeValue.get("booktype");
                newValues[inGroupIdx] = typeValue.get("isingroup");
                collector.collect(newValues);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
