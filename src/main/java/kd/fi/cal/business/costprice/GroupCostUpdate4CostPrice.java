/*
 * Writes group costs onto target cost record entries. GroupRelationCostCalculator runs once per
 * account-and-period key on that key's calculation entry ids, and the first map of each result is
 * merged into one cost map. The matching cost record entries of the given business bills and
 * accounts are then loaded, and setGroupCost applies each entry's costs, either per cost
 * sub-element or per cost column. It also recomputes the actual and unit costs and marks the price
 * source. Only changed records are saved, and the returned text gives the number of priced entries
 * followed by the ids left unpriced.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 分组成本取价：源单取价后，按成组关系把源单成本分到组内目标单的成本记录分录
 */
public class GroupCostUpdate4CostPrice {

    private static final Log log = LogFactory.getLog(GroupCostUpdate4CostPrice.class);

    /**
     * These entry cost columns are summed into actualcost when no sub-element costs are given;
     * each one has a unit column named with the prefix "unit".
     */
    private static final String[] COST_FIELDS = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};

    /**
     * @param entity2BizBillIds       < 业务单据实体 , 目标业务单据id >
     * @param acctPeriod2CalEntryIds  < "成本账簿id#期间id" , 目标核算分录id >
     * @param costAccountIds          成本账簿
     * @return 结果说明：取到组成本的分录数及未取到的核算分录id
     */
    public static String update(Map<String, Set<Long>> entity2BizBillIds, Map<String, Set<Long>> acctPeriod2CalEntryIds,
                                Set<Long> costAccountIds) {
        Map<String, BigDecimal> groupCostMap = new HashMap<>(16);
        Set<Long> allCalEntryIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : acctPeriod2CalEntryIds.entrySet()) {
            // Each key must be "accountId#periodId" with numeric parts; a key without "#" or with
            // a non-number makes the split or parse throw.
            String[] acctPeriod = entry.getKey().split("#");
            // Results are merged with putAll, so a key returned twice keeps the later value. The
            // entry ids of every key are collected even if their calculation returned nothing.
            groupCostMap.putAll(GroupRelationCostCalculator.calculateCost(Long.valueOf(acctPeriod[0]),
                    Long.parseLong(acctPeriod[1]), entry.getValue())[0]);
            allCalEntryIds.addAll(entry.getValue());
        }
        Set<Long> bizBillIds = new HashSet<>(16);
        for (Set<Long> ids : entity2BizBillIds.values()) {
            bizBillIds.addAll(ids);
        }
        // Returns "0" without loading or saving when no cost was calculated or no business bill id
        // was given.
        if (groupCostMap.isEmpty() || bizBillIds.isEmpty()) {
            return "0";
        }
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("costaccount", "in", costAccountIds);
        filter.and("entry.calentryid", "in", allCalEntryIds);
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                "id,costaccount,entry.calentryid,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.costpricesource,"
                        + "entry.materialcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,"
                        + "entry.unitmaterialcost,entry.unitfee,entry.unitprocesscost,entry.unitmanufacturecost,entry.unitresource,"
                        + "entry.subentrycostelement.costelement,entry.subentrycostelement.costsubelement,"
                        + "entry.subentrycostelement.sub_actualcost,entry.subentrycostelement.sub_unitactualcost",
                filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(costRecords.length);
        Set<Long> pricedCalEntryIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            String acctId = String.valueOf(costRecord.getDynamicObject("costaccount").getLong("id"));
            boolean isChanged = false;
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                long calEntryId = entry.getLong("calentryid");
                // Only target entries are priced. The prefix "accountId|calEntryId|" picks this
                // entry's costs from the merged map, with the account taken from the record.
                if (allCalEntryIds.contains(calEntryId) && setGroupCost(entry, acctId + "|" + calEntryId + "|", groupCostMap)) {
                    pricedCalEntryIds.add(calEntryId);
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(costRecord);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        allCalEntryIds.removeAll(pricedCalEntryIds);
        // Example: if target entries 11 and 12 are priced and 13 is not, the result is "2 [13]";
        // when all are priced it is just the count.
        String result = pricedCalEntryIds.size() + (allCalEntryIds.isEmpty() ? "" : " " + allCalEntryIds);
        log.info("GroupCostUpdate4CostPrice-组成本取价结果：" + result);
        return result;
    }

    /**
     * 结果键"账簿|核算分录|字段"：字段为数字时是成本子要素，否则为分录上的成本列
     */
    private static boolean setGroupCost(DynamicObject entry, String keyPrefix, Map<String, BigDecimal> groupCostMap) {
        Map<Long, BigDecimal> subCosts = new HashMap<>(8);
        Map<String, BigDecimal> fieldCosts = new HashMap<>(8);
        // Example: with prefix "1001|7|", key "1001|7|802" goes to subCosts as 802 and key
        // "1001|7|fee" goes to fieldCosts as fee.
        for (Map.Entry<String, BigDecimal> cost : groupCostMap.entrySet()) {
            if (!cost.getKey().startsWith(keyPrefix)) {
                continue;
            }
            String field = cost.getKey().substring(keyPrefix.length());
            if (field.chars().allMatch(Character::isDigit)) {
                subCosts.put(Long.valueOf(field), cost.getValue());
            } else {
                fieldCosts.put(field, cost.getValue());
            }
        }
        // An entry with no cost is left unchanged and unmarked.
        if (subCosts.isEmpty() && fieldCosts.isEmpty()) {
            return false;
        }
        BigDecimal qty = entry.getBigDecimal("baseqty");
        BigDecimal actualCost = BigDecimal.ZERO;
        // Sub-element costs take precedence: when any are present, the column costs for the entry
        // are not applied.
        if (!subCosts.isEmpty()) {
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentrycostelement")) {
                BigDecimal cost = subCosts.remove(sub.getDynamicObject("costsubelement").getLong("id"));
                if (cost != null) {
                    sub.set("sub_actualcost", cost);
                    sub.set("sub_unitactualcost", unitCost(cost, qty));
                }
                // Sub-entries without a new cost keep their stored value and still count toward
                // the total.
                actualCost = actualCost.add(sub.getBigDecimal("sub_actualcost"));
            }
            // Ids left after the loop have no sub-entry yet, so a new one is added, with its cost
            // element looked up from the sub-element. Example: qty 4, an existing 800 at 10 and a
            // new cost of 100 for 802 give actualcost 110 and unitactualcost 27.5.
            for (Map.Entry<Long, BigDecimal> cost : subCosts.entrySet()) {
                DynamicObject sub = entry.getDynamicObjectCollection("subentrycostelement").addNew();
                sub.set("costelement", CostElementHelper.getCostElementBySub(cost.getKey()));
                sub.set("costsubelement", cost.getKey());
                sub.set("sub_actualcost", cost.getValue());
                sub.set("sub_unitactualcost", unitCost(cost.getValue(), qty));
                actualCost = actualCost.add(cost.getValue());
            }
        } else {
            for (String field : COST_FIELDS) {
                BigDecimal cost = fieldCosts.get(field);
                if (cost != null) {
                    entry.set(field, cost);
                    entry.set("unit" + field, unitCost(cost, qty));
                }
                // Columns without a new value keep their stored amount in the total; a null column
                // counts as zero.
                BigDecimal value = entry.getBigDecimal(field);
                actualCost = actualCost.add(value == null ? BigDecimal.ZERO : value);
            }
        }
        // Both branches set the total and its unit cost, and the price source is marked as group
        // cost.
        entry.set("actualcost", actualCost);
        entry.set("unitactualcost", unitCost(actualCost, qty));
        entry.set("costpricesource", CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
        return true;
    }

    private static BigDecimal unitCost(BigDecimal cost, BigDecimal qty) {
        // A zero or missing quantity gives a unit cost of 0 instead of a division error. Otherwise
        // the result keeps ten decimals, rounded half up, so 100 over 3 gives 33.3333333333.
        return qty == null || qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }
}
