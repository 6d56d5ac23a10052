/*
 * Rebuilds old-model balance rows for the dimensions touched by given cost record or cost
 * adjustment entries. Each entry point turns its entry ids into a map of dimension keys through
 * getDimKeys. rebuild then reads every audited cost record and cost-updating adjustment for the
 * touched accounts and materials, and collect folds them into PeriodBal buckets per dimension and
 * period. The matching existing rows are deleted and fresh ones from createBalances are saved. One
 * key string, built by getKey over the parser's dimension fields, ties the source rows, the rows
 * to delete and the rows to build together.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 旧余额模型（cal_balance）更新：找出单据分录所在的余额维度，按这些维度下全部已审核的成本记录和更新成本的
 * 成本调整单重算余额。每个维度在有发生额的期间各有一行，period 为起始期间，endperiod 为下一个有发生额的
 * 期间（最后一行为 999999），期初取上一行期末，本年累计跨年清零；成本子要素明细记在 entryentity。
 */
public class BalanceCalculator {

    private static final Log logger = LogFactory.getLog(BalanceCalculator.class);

    /**
     * Endperiod of the last row of a dimension, so that row applies from its period onward.
     */
    private static final int OPEN_END_PERIOD = 999999;

    private final BalanceDimFieldParser parser = new BalanceDimFieldParser();

    /**
     * The same set instance is iterated by getKey, presentDims and the delete query, so keys built
     * from different entities use one field order and can be compared.
     */
    private final Set<String> dimFields = parser.getDimFields();

    /**
     * 审核同步后按成本记录分录更新余额
     */
    public void updateBalance4CostRecord(Set<Long> entryIds, Set<Long> ids) {
        // Entry ids are passed on as an array, and the header ids, when non-empty, narrow the
        // source query to those cost records.
        updateBalance4Others(entryIds.toArray(), BalanceSourceEnum.COSTRECORD_CREATE, ids);
    }

    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source) {
        updateBalance4Others(entryIds, source, null);
    }

    /**
     * 成本记录金额变动（核销、费用分摊、返工取价等）后按成本记录分录更新余额
     *
     * @param entryIds 成本记录分录id
     * @param ids      成本记录id，可为 null
     */
    public void updateBalance4Others(Object[] entryIds, BalanceSourceEnum source, Set<Long> ids) {
        // An empty or null id array runs no query and changes no balance.
        if (entryIds == null || entryIds.length == 0) {
            return;
        }
        logger.info("BalanceCalculator-更新余额，来源：" + source.getValue() + "，分录数：" + entryIds.length);
        QFilter filter = new QFilter("entry.id", "in", entryIds);
        if (ids != null && !ids.isEmpty()) {
            filter.and("id", "in", ids);
        }
        // Only dimensions found on these entries are rebuilt, but rebuild then reads every
        // document in those dimensions, not just these entries.
        rebuild(getDimKeys("cal_costrecord_subentity", parser.getCostRecordFields(), filter));
    }

    /**
     * 成本调整单审核后按调整单分录更新余额
     */
    public void updateBalance4CostAdjust(Object[] adjEntryIds) {
        if (adjEntryIds == null || adjEntryIds.length == 0) {
            return;
        }
        QFilter filter = new QFilter("entryentity.id", "in", adjEntryIds);
        rebuild(getDimKeys("cal_costadjustbill", parser.getCostAdjustFields(), filter));
    }

    /**
     * 单据分录所在的余额维度 < 维度键 , 维度值 >
     */
    private Map<String, Map<String, Object>> getDimKeys(String entity, String dimSelects, QFilter filter) {
        Map<String, Map<String, Object>> keys = new HashMap<>(16);
        // The parser's select list ends with a comma, which the substring trims before querying.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity,
                dimSelects.substring(0, dimSelects.length() - 1), filter.toArray(), null)) {
            List<String> fields = presentDims(dataSet.getRowMeta());
            for (Row row : dataSet) {
                // The first row seen for a key supplies the dimension values later written onto
                // new balance rows.
                keys.putIfAbsent(getKey(row, fields), getDimValues(row, fields));
            }
        }
        return keys;
    }

    private void rebuild(Map<String, Map<String, Object>> dimKeys) {
        if (dimKeys.isEmpty()) {
            return;
        }
        // Account and material ids only narrow the queries; collect and deleteOldBalance still
        // match by full key, because one account and material can span dimensions that were not
        // touched.
        Set<Object> acctIds = new HashSet<>(16);
        Set<Object> materialIds = new HashSet<>(16);
        for (Map<String, Object> dimValues : dimKeys.values()) {
            acctIds.add(dimValues.get("costaccount"));
            materialIds.add(dimValues.get("material"));
        }
        Map<String, TreeMap<Integer, PeriodBal>> balMap = new HashMap<>(16);
        // 成本记录：入库计收入，出库计发出
        QFilter recordFilter = new QFilter("costaccount", "in", acctIds);
        recordFilter.and("entry.material", "in", materialIds);
        // Only audited documents (status C) count toward balances.
        recordFilter.and("billstatus", "=", "C");
        // Business types configured as not updating balances are excluded, and an empty set adds
        // no condition.
        Set<Long> notUpdBizTypes = CommonSettingHelper.getNotUpdBalBizType();
        if (!notUpdBizTypes.isEmpty()) {
            recordFilter.and("biztype", "not in", notUpdBizTypes);
        }
        // Dimension selects come first and the fixed aliases that collect reads follow; inorout is
        // taken from calbilltype, so only a value of IN counts as receipt.
        collect(balMap, dimKeys, "cal_costrecord_subentity", parser.getCostRecordFields()
                + "calorg,calbilltype as inorout,period.periodyear as periodyear,period.periodnumber as periodnumber,"
                + "entry.id as entryid,entry.baseunit as baseunit,entry.baseqty as baseqty,entry.actualcost as actualcost,"
                + "entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,"
                + "entry.subentrycostelement.sub_actualcost as subcost", recordFilter);
        // 更新成本的成本调整单：业务类型 A 计收入，其余计发出，只有金额
        QFilter adjustFilter = new QFilter("costaccount", "in", acctIds);
        adjustFilter.and("entryentity.material", "in", materialIds);
        adjustFilter.and("billstatus", "=", "C");
        adjustFilter.and("isupdatecost", "=", Boolean.TRUE);
        // Adjustments add amounts only: baseqty is the constant 0, so quantities never change, and
        // biztype A maps to IN while every other type is issue.
        collect(balMap, dimKeys, "cal_costadjustbill", parser.getCostAdjustFields()
                + "calorg,case when biztype = 'A' then 'IN' else 'OUT' end as inorout,period.periodyear as periodyear,"
                + "period.periodnumber as periodnumber,entryentity.id as entryid,entryentity.baseunit as baseunit,"
                + "0 as baseqty,entryentity.adjustamt as actualcost,entryentity.subentryentity.costelement as costelement,"
                + "entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as subcost",
                adjustFilter);

        // Deletion follows both queries and precedes saving, so rebuilt rows replace all existing
        // rows of the touched dimensions; a dimension with no documents left loses its rows and
        // gets none back.
        deleteOldBalance(dimKeys, acctIds, materialIds);
        List<DynamicObject> balances = new ArrayList<>(16);
        for (Map.Entry<String, TreeMap<Integer, PeriodBal>> entry : balMap.entrySet()) {
            // Keys in balMap all come from dimKeys because collect skips other keys, so the
            // dimension values are always found.
            createBalances(dimKeys.get(entry.getKey()), entry.getValue(), balances);
        }
        if (!balances.isEmpty()) {
            SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Adds one entity's rows into balMap by dimension key and period; the query joins each entry
     * with its cost element subentries, so an entry with several subentries is read once per
     * subentry.
     */
    private void collect(Map<String, TreeMap<Integer, PeriodBal>> balMap, Map<String, Map<String, Object>> dimKeys,
                         String entity, String selects, QFilter filter) {
        // Quantities must be added once per entry even though the join repeats the entry per
        // subentry row; this set is local to one call, so the two entities' entry ids never meet.
        Set<Long> countedEntryIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selects, filter.toArray(), null)) {
            List<String> fields = presentDims(dataSet.getRowMeta());
            for (Row row : dataSet) {
                String key = getKey(row, fields);
                // Rows of other dimensions that share the account and material are ignored.
                if (!dimKeys.containsKey(key)) {
                    continue;
                }
                // Periods are encoded as year*100+number, for example year 5 number 12 gives 512
                // and year 6 number 1 gives 601, so the TreeMap orders them in time.
                int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                PeriodBal bal = balMap.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(period, k -> new PeriodBal());
                // Each row overwrites calorg and baseunit, so the last row read for the period
                // wins.
                bal.calorg = row.get("calorg");
                bal.baseunit = row.get("baseunit");
                // Any value other than exactly IN, including null, is counted as issue.
                boolean isIn = "IN".equals(row.getString("inorout"));
                if (countedEntryIds.add(row.getLong("entryid"))) {
                    BigDecimal qty = nvl(row.getBigDecimal("baseqty"));
                    if (isIn) {
                        bal.inQty = bal.inQty.add(qty);
                    } else {
                        bal.issueQty = bal.issueQty.add(qty);
                    }
                }
                Long subElement = row.getLong("costsubelement");
                Long element = row.getLong("costelement");
                BigDecimal cost = nvl(row.getBigDecimal("subcost"));
                // Without a sub element (null or 0) the whole entry cost, taken from actualcost
                // instead of subcost, goes to the default material sub element and element.
                if (subElement == null || subElement == 0L) {
                    subElement = CostElementHelper.getDefaultMatSubElementId();
                    element = CostElementHelper.getDefalutMaterialId();
                    cost = nvl(row.getBigDecimal("actualcost"));
                }
                // Index 0 accumulates the receipt amount and index 1 the issue amount for the
                // period.
                BigDecimal[] subCost = bal.subCosts.computeIfAbsent(subElement, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                // The element is remembered per sub element for the detail row, and a later row
                // overwrites it.
                bal.subElements.put(subElement, element);
                subCost[isIn ? 0 : 1] = subCost[isIn ? 0 : 1].add(cost);
            }
        }
    }

    /**
     * Reads existing cal_balance rows by account and material, keeps only ids whose key matches a
     * touched dimension, and deletes those ids in one call.
     */
    private void deleteOldBalance(Map<String, Map<String, Object>> dimKeys, Set<Object> acctIds, Set<Object> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", acctIds);
        filter.and("material", "in", materialIds);
        Set<Long> balIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance",
                "id," + String.join(",", dimFields), filter.toArray(), null)) {
            List<String> fields = presentDims(dataSet.getRowMeta());
            for (Row row : dataSet) {
                if (dimKeys.containsKey(getKey(row, fields))) {
                    balIds.add(row.getLong("id"));
                }
            }
        }
        if (!balIds.isEmpty()) {
            DeleteServiceHelper.delete("cal_balance", new QFilter("id", "in", balIds).toArray());
        }
    }

    /**
     * Walks one dimension's periods in ascending order, chaining each row's begin values to the
     * previous row's end values. Each period becomes one cal_balance row with a detail entry for
     * every sub element seen so far.
     */
    private void createBalances(Map<String, Object> dimValues, TreeMap<Integer, PeriodBal> periods, List<DynamicObject> balances) {
        BigDecimal beginQty = BigDecimal.ZERO;
        BigDecimal yearInQty = BigDecimal.ZERO;
        BigDecimal yearIssueQty = BigDecimal.ZERO;
        // Per sub element: [0] running end amount, [1] year receipt amount, [2] year issue amount;
        // insertion order fixes detail order, and a sub element once seen stays in every later
        // row.
        Map<Long, BigDecimal[]> subBegins = new LinkedHashMap<>(16);
        // Starting at 0 makes the first period always reset the yearly totals.
        int lastYear = 0;
        for (Map.Entry<Integer, PeriodBal> entry : periods.entrySet()) {
            int period = entry.getKey();
            PeriodBal bal = entry.getValue();
            Integer nextPeriod = periods.higherKey(period);
            // A year change restarts the yearly quantities and amounts while begin quantity and
            // running amounts carry over; for example going from 512 to 601, 601/100 is 6, not 5,
            // so yearly totals reset.
            if (period / 100 != lastYear) {
                yearInQty = BigDecimal.ZERO;
                yearIssueQty = BigDecimal.ZERO;
                for (BigDecimal[] values : subBegins.values()) {
                    values[1] = BigDecimal.ZERO;
                    values[2] = BigDecimal.ZERO;
                }
                lastYear = period / 100;
            }
            yearInQty = yearInQty.add(bal.inQty);
            yearIssueQty = yearIssueQty.add(bal.issueQty);
            BigDecimal endQty = beginQty.add(bal.inQty).subtract(bal.issueQty);

            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("cal_balance");
            for (Map.Entry<String, Object> dim : dimValues.entrySet()) {
                balance.set(dim.getKey(), dim.getValue());
            }
            balance.set("calorg", bal.calorg);
            balance.set("baseunit", bal.baseunit);
            balance.set("period", period);
            // Endperiod is the next period with movement: rows at 103 and 107 get 107 and 999999,
            // so the first row also covers 104 to 106.
            balance.set("endperiod", nextPeriod == null ? OPEN_END_PERIOD : nextPeriod);
            balance.set("year", period / 100);
            balance.set("month", period % 100);
            balance.set("periodbeginqty", beginQty);
            balance.set("periodinqty", bal.inQty);
            balance.set("periodissueqty", bal.issueQty);
            balance.set("periodendqty", endQty);
            balance.set("yearinqty", yearInQty);
            balance.set("yearissueqty", yearIssueQty);

            // Sub elements that first appear in this period are registered before the detail loop.
            for (Long subElement : bal.subCosts.keySet()) {
                subBegins.putIfAbsent(subElement, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            }
            BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            DynamicObjectCollection details = balance.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Long, BigDecimal[]> sub : subBegins.entrySet()) {
                // A sub element with no movement this period gets zero receipt and issue, so its
                // end amount equals its begin amount.
                BigDecimal[] cost = bal.subCosts.getOrDefault(sub.getKey(), new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                BigDecimal[] acc = sub.getValue();
                BigDecimal subBegin = acc[0];
                // For example begin 100, receipt 30 and issue 50 give end 80, which is stored back
                // as the next period's begin.
                BigDecimal subEnd = subBegin.add(cost[0]).subtract(cost[1]);
                acc[0] = subEnd;
                acc[1] = acc[1].add(cost[0]);
                acc[2] = acc[2].add(cost[1]);
                DynamicObject detail = details.addNew();
                // When this period has no row for the sub element, its element is looked up by sub
                // element instead.
                detail.set("costelement", bal.subElements.getOrDefault(sub.getKey(), CostElementHelper.getCostElementBySub(sub.getKey())));
                detail.set("costsubelement", sub.getKey());
                // Quantities are not split by sub element, so every detail entry repeats the head
                // quantities.
                detail.set("sub_periodbeginqty", beginQty);
                detail.set("sub_periodinqty", bal.inQty);
                detail.set("sub_periodissueqty", bal.issueQty);
                detail.set("sub_periodendqty", endQty);
                detail.set("sub_yearinqty", yearInQty);
                detail.set("sub_yearissueqty", yearIssueQty);
                detail.set("sub_periodbeginactualcost", subBegin);
                detail.set("sub_periodinactualcost", cost[0]);
                detail.set("sub_periodissueactualcost", cost[1]);
                detail.set("sub_periodendactualcost", subEnd);
                detail.set("sub_yearinactualcost", acc[1]);
                detail.set("sub_yearissueactualcost", acc[2]);
                // Head amounts are sums of the detail amounts, so head and details always agree.
                totals[0] = totals[0].add(subBegin);
                totals[1] = totals[1].add(cost[0]);
                totals[2] = totals[2].add(cost[1]);
                totals[3] = totals[3].add(subEnd);
            }
            balance.set("periodbeginactualcost", totals[0]);
            balance.set("periodinactualcost", totals[1]);
            balance.set("periodissueactualcost", totals[2]);
            balance.set("periodendactualcost", totals[3]);
            balances.add(balance);
            // The next period's begin quantity is this period's end.
            beginQty = endQty;
        }
    }

    /**
     * Keeps only the dimension fields the query result has; getKey writes 0 for the rest.
     */
    private List<String> presentDims(RowMeta rowMeta) {
        List<String> fields = new ArrayList<>(dimFields.size());
        for (String dimField : dimFields) {
            if (rowMeta.getFieldIndex(dimField, false) >= 0) {
                fields.add(dimField);
            }
        }
        return fields;
    }

    /**
     * 维度键：按全部维度字段顺序以"|"连接各值，单据上没有的维度和空值按 0
     */
    private String getKey(Row row, List<String> fields) {
        // Every dimension field is written in set order, present or not, so sources lacking
        // different fields still give comparable keys: if fields are A, B, C and a row has A=1, B
        // null and no C, the key is 1|0|0|.
        StringBuilder key = new StringBuilder();
        for (String field : dimFields) {
            Object value = fields.contains(field) ? row.get(field) : null;
            key.append(value == null ? "0" : String.valueOf(value)).append('|');
        }
        return key.toString();
    }

    /**
     * Only present fields are copied, so a dimension the source entity lacks stays unset on the
     * new balance row.
     */
    private static Map<String, Object> getDimValues(Row row, List<String> fields) {
        Map<String, Object> values = new LinkedHashMap<>(fields.size() * 2);
        for (String field : fields) {
            values.put(field, row.get(field));
        }
        return values;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Movements of one dimension in one period: quantities are summed once per entry, and amounts
     * are split by sub element.
     */
    private static class PeriodBal {
        private Object calorg;
        private Object baseunit;
        private BigDecimal inQty = BigDecimal.ZERO;
        private BigDecimal issueQty = BigDecimal.ZERO;
        /** < 成本子要素 , { 收入金额 , 发出金额 } > */
        private final Map<Long, BigDecimal[]> subCosts = new LinkedHashMap<>(8);
        /** < 成本子要素 , 成本要素 > */
        private final Map<Long, Long> subElements = new HashMap<>(8);
    }
}
