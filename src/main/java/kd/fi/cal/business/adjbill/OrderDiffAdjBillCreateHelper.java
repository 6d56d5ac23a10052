/*
 * Creates cost adjustment bills that move cost record entries to the cost their group relation
 * assigns. Qualifying entries are collected and grouped by cost account and period, and
 * GroupRelationCostCalculator runs once per group. Each entry's target cost per sub-element is
 * then compared with its detail rows. Nonzero differences become one CostAdjustInfo per entry, and
 * all of them are flushed together at the end.
 */
package kd.fi.cal.business.adjbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 订单差价成本调整单：成组目标单的成本记录分录按成组关系应得的成本与分录现有成本不同时，
 * 按成本子要素差额生成成本调整单（生成方式 F）并审核。
 */
public class OrderDiffAdjBillCreateHelper {

    private final boolean isAudit;

    private final DynamicObject[] costRecords;

    /**
     * @param isAudit     单据审核同步时为是：调整单随同步事务保存；否则在新事务中保存
     * @param costRecords 成本记录（含分录 entry）
     */
    public OrderDiffAdjBillCreateHelper(boolean isAudit, DynamicObject[] costRecords) {
        this.isAudit = isAudit;
        this.costRecords = costRecords;
    }

    /**
     * @param tgCalentryIdGroupIdMap    < 目标核算分录id , 成组id >，为 null 时取全部分录
     * @param groupIdSrcBillValueStrMap < 成组id , 源单"期间_数量符号" >，只处理源单已同步的成组
     * @return 生成了调整单的成本记录分录id
     */
    public Set<Long> createCostAdjustBill(Map<Long, String> tgCalentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        Set<Long> adjustedEntryIds = new HashSet<>(16);
        // Keyed account|calentryid so equal calentry ids of different accounts stay apart;
        // acctPeriodCalEntryIds groups the same entries by account|period for the calculator.
        Map<String, DynamicObject> calEntryMap = new HashMap<>(16);
        Map<String, Set<Long>> acctPeriodCalEntryIds = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            if (costRecord == null) {
                continue;
            }
            long acctId = costRecord.getDynamicObject("costaccount").getLong("id");
            DynamicObject period = costRecord.getDynamicObject("period");
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                long calEntryId = entry.getLong("calentryid");
                // An entry is skipped when its record has no period, when it is costed at standard
                // cost, or when its group's source bill is not synced.
                if (period == null || AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))
                        || !isSrcSynced(calEntryId, tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap)) {
                    continue;
                }
                calEntryMap.put(acctId + "|" + calEntryId, entry);
                acctPeriodCalEntryIds.computeIfAbsent(acctId + "|" + period.getLong("id"), k -> new HashSet<>(16)).add(calEntryId);
            }
        }
        Map<String, BigDecimal> groupCostMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : acctPeriodCalEntryIds.entrySet()) {
            String[] acctPeriod = entry.getKey().split("\\|");
            // Only the first map of each result is used; its keys carry account|calentryid| plus a
            // sub-element id, merged over all account and period groups.
            groupCostMap.putAll(GroupRelationCostCalculator.calculateCost(Long.valueOf(acctPeriod[0]),
                    Long.parseLong(acctPeriod[1]), entry.getValue())[0]);
        }
        Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> calEntry : calEntryMap.entrySet()) {
            DynamicObject entry = calEntry.getValue();
            Map<Long, BigDecimal> diffMap = new HashMap<>(8);
            Map<Long, Long> subEleEleMap = new HashMap<>(8);
            // The trailing | keeps calentry 20 from matching keys of calentry 200. With prefix
            // 10|20|, key 10|20|30 yields sub-element 30, and a rest that is not all digits is
            // ignored.
            String keyPrefix = calEntry.getKey() + "|";
            for (Map.Entry<String, BigDecimal> cost : groupCostMap.entrySet()) {
                String field = cost.getKey().startsWith(keyPrefix) ? cost.getKey().substring(keyPrefix.length()) : "";
                if (!field.isEmpty() && field.chars().allMatch(Character::isDigit)) {
                    diffMap.put(Long.valueOf(field), cost.getValue());
                }
            }
            if (diffMap.isEmpty()) {
                continue;
            }
            // 成本记录（cal_costrecord）不带子要素明细：明细取 cal_costrecord_detail
            for (DynamicObject sub : QueryServiceHelper.query("cal_costrecord_detail", "costelement,costsubelement,actualcost",
                    new QFilter("entryid", "=", entry.getLong("id")).toArray())) {
                Long subEleId = sub.getLong("costsubelement");
                // Detail rows without a sub-element are ignored, and a cost element of 0 is stored
                // as null.
                if (subEleId == 0L) {
                    continue;
                }
                subEleEleMap.put(subEleId, sub.getLong("costelement") == 0L ? null : sub.getLong("costelement"));
                BigDecimal groupCost = diffMap.get(subEleId);
                if (groupCost != null) {
                    // The target is replaced by its difference from the recorded actual cost: 120
                    // against 100 leaves 20. A sub-element with a target but no detail row keeps
                    // its whole target as the difference.
                    diffMap.put(subEleId, groupCost.subtract(sub.getBigDecimal("actualcost")));
                }
            }
            // Zero differences are dropped, so an entry already at its group cost gets no bill.
            diffMap.values().removeIf(diff -> diff.signum() == 0);
            if (diffMap.isEmpty()) {
                continue;
            }
            DynamicObject costRecord = (DynamicObject) entry.getParent();
            // Records whose calbilltype is IN use type A; all others use B.
            String callBillType = "IN".equals(costRecord.getString("calbilltype")) ? "A" : "B";
            CostAdjustInfo adjustInfo = CostAdjustInfo.createCostAdjustByRecord(costRecord.getLong("id"), entry.getLong("id"),
                    callBillType, CostAdjustInfo.CREATETYPE_GROUPBILL, null);
            for (Map.Entry<Long, BigDecimal> diff : diffMap.entrySet()) {
                adjustInfo.setAdjustCost(diff.getKey(), subEleEleMap.get(diff.getKey()), diff.getValue());
            }
            // Keyed by the adjust info's entry id, so each entry contributes at most one
            // adjustment.
            adjustInfoMap.put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
            // The returned set holds the cost record entry id, not the calentryid used for
            // matching.
            adjustedEntryIds.add(entry.getLong("id"));
        }
        if (isAudit) {
            CostAdjustInfo.flushCostAdjust(adjustInfoMap);
        } else {
            CostAdjustInfo.flushCostAdjustByTx(adjustInfoMap);
        }
        return adjustedEntryIds;
    }

    private static boolean isSrcSynced(long calEntryId, Map<Long, String> tgCalentryIdGroupIdMap,
                                       Map<String, String> groupIdSrcBillValueStrMap) {
        // A null mapping means no group filter, so every entry qualifies; otherwise the entry
        // needs a group id that appears in the synced-source map.
        if (tgCalentryIdGroupIdMap == null) {
            return true;
        }
        String groupId = tgCalentryIdGroupIdMap.get(calEntryId);
        return groupId != null && groupIdSrcBillValueStrMap != null && groupIdSrcBillValueStrMap.containsKey(groupId);
    }
}
