/*
 * Replaces the actual cost on standard-cost entries of cost records with group costs supplied
 * through putGroupCost, then saves the records. Callers put group costs first and then call
 * calculate. Keys are "costaccount|calentryid|field", where field is a cost column name or a
 * sub-element id. An entry qualifies only if its id is in entryIds, its account type is standard
 * cost, and both its inventory scheme and inventory type forward amounts. Under a by-cost-element
 * policy the sub-element rows are overwritten, otherwise the five cost columns are, and actualcost
 * becomes their sum.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.DiffSubelementsHelper;

/**
 * 标准成本核算分录的成组成本：成组目标分录的实际成本改为成组成本（按成本要素时按子要素，否则按成本项），
 * 没有成组成本的分录保持标准成本。
 */
public class StandardCostCalculate {

    /**
     * These columns are summed into actualcost when the policy is not by cost element; they also
     * separate column keys from sub-element id keys.
     */
    private static final String[] COST_COLUMNS = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};

    private final Set<Long> costRecordIds;
    private final Set<Long> entryIds;
    /**
     * A later putGroupCost overwrites an earlier amount that has the same key.
     */
    private final Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    public StandardCostCalculate(Set<Long> costRecordIds, Set<Long> entryIds) {
        this.costRecordIds = costRecordIds;
        this.entryIds = entryIds;
    }

    /**
     * 成组成本，key：成本账簿|核算分录|子要素id或成本项
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }

    public void calculate() {
        // With no group costs or no record ids, nothing is loaded or saved.
        if (billGroupMap.isEmpty() || costRecordIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", costRecordIds);
        // This narrows which records are loaded; each entry is still checked below by id, account
        // type and forward-amount flags.
        filter.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                "costaccount,costaccount.calpolicy.calbycostelement,invscheme.isforwardamount,entry.id,entry.calentryid,entry.baseqty,entry.accounttype,"
                        + "entry.invtype.isforwardamount,entry.actualcost,entry.unitactualcost,entry.materialcost,entry.unitmaterialcost,entry.fee,entry.unitfee,"
                        + "entry.processcost,entry.unitprocesscost,entry.manufacturecost,entry.unitmanufacturecost,entry.resource,entry.unitresource,"
                        + "subentrycostelement.costelement,subentrycostelement.costsubelement,subentrycostelement.sub_actualcost,subentrycostelement.sub_unitactualcost",
                filter.toArray());
        // 补齐有成组成本但缺少的子要素行
        Map<Long, Set<Long>> entryIdSubEleIdsMap = new HashMap<>(16);
        // Record and entry pairs are held until the missing sub-element rows have been added,
        // because amounts can only be written into rows that exist.
        List<DynamicObject[]> targets = new ArrayList<>(16);
        for (DynamicObject costRecord : costRecords) {
            long acctId = costRecord.getLong("costaccount_id");
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                if (!entryIds.contains(entry.getLong("id"))
                        || !AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))
                        || !costRecord.getDynamicObject("invscheme").getBoolean("isforwardamount")
                        || !entry.getDynamicObject("invtype").getBoolean("isforwardamount")) {
                    continue;
                }
                // E.g. account 100 and calentryid 5 give "100|5|", which matches "100|5|fee" and
                // "100|5|3001".
                String prefix = acctId + "|" + entry.getLong("calentryid") + "|";
                boolean hasGroupCost = false;
                for (Map.Entry<String, BigDecimal> item : billGroupMap.entrySet()) {
                    if (item.getKey().startsWith(prefix)) {
                        hasGroupCost = true;
                        String field = item.getKey().substring(prefix.length());
                        // A non-column key with a nonzero amount is parsed as a sub-element id and
                        // collected, so a row can be added for it; a zero amount does not force a
                        // new row.
                        if (!Arrays.asList(COST_COLUMNS).contains(field) && item.getValue().signum() != 0) {
                            entryIdSubEleIdsMap.computeIfAbsent(entry.getLong("id"), k -> new HashSet<>(8)).add(Long.valueOf(field));
                        }
                    }
                }
                // An entry with any matching key is updated, even when all of its amounts are
                // zero.
                if (hasGroupCost) {
                    targets.add(new DynamicObject[]{costRecord, entry});
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        // This runs on all loaded records before any amounts are set, so the detail rows for the
        // collected sub-elements exist in the loop below.
        DiffSubelementsHelper.completeCostRecordSubentryDyc(Arrays.asList(costRecords), entryIdSubEleIdsMap);
        for (DynamicObject[] target : targets) {
            DynamicObject costRecord = target[0];
            DynamicObject entry = target[1];
            BigDecimal qty = entry.getBigDecimal("baseqty");
            String prefix = costRecord.getLong("costaccount_id") + "|" + entry.getLong("calentryid") + "|";
            BigDecimal total = BigDecimal.ZERO;
            // The account's policy picks the key set: column keys are ignored under
            // by-cost-element, and sub-element keys are ignored otherwise.
            if (costRecord.getDynamicObject("costaccount").getDynamicObject("calpolicy").getBoolean("calbycostelement")) {
                for (DynamicObject detail : entry.getDynamicObjectCollection("subentrycostelement")) {
                    BigDecimal cost = billGroupMap.get(prefix + detail.getLong("costsubelement_id"));
                    if (cost != null) {
                        detail.set("sub_actualcost", cost);
                        detail.set("sub_unitactualcost", unitCost(cost, qty));
                    }
                    // Rows without a group cost keep their current amount and still count; e.g. a
                    // group cost of 60 on one row plus an existing 40 on another gives an
                    // actualcost of 100.
                    total = total.add(detail.getBigDecimal("sub_actualcost"));
                }
            } else {
                for (String column : COST_COLUMNS) {
                    BigDecimal cost = billGroupMap.get(prefix + column);
                    if (cost != null) {
                        entry.set(column, cost);
                        entry.set("unit" + column, unitCost(cost, qty));
                    }
                    // Columns without a group cost keep their current value in the total, as with
                    // the sub-element rows.
                    total = total.add(entry.getBigDecimal(column));
                }
            }
            entry.set("actualcost", total);
            entry.set("unitactualcost", unitCost(total, qty));
        }
        // Every loaded record is saved, including records that had no target entry.
        SaveServiceHelper.save(costRecords);
    }

    /**
     * The result is rounded to 10 decimals, half up, e.g. 100 / 3 = 33.3333333333; a zero quantity
     * gives a zero unit cost.
     */
    private static BigDecimal unitCost(BigDecimal cost, BigDecimal qty) {
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }
}
