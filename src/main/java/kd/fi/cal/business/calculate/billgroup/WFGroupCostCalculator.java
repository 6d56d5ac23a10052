/*
 * Moves the cost of one group's source bill lines onto its target lines. calculateCost reads the
 * group record's entries and splits this group's lines into targets (type "1", with weights) and
 * sources, noting how much of each line other groups occupy. It then queries the cost records of
 * those lines and turns them into GroupRow objects with buildRows. getSrcTotalCost sums the source
 * cost per sub-element or per cost column, and calculateTargetCost splits that sum over the
 * targets by weight. The result is keyed "costAccount|calentryid|element-or-column".
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 委外单成本计算器
 *
 */
public class WFGroupCostCalculator {
    /**
     * Read when the calculator is constructed; it picks which field of a group record entry holds
     * the line id that the cost record query matches on.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";

    /**
     * groupNo selects which entries of the record take part, costAccountId decides which cost
     * accounts are searched, and srcBillNoMap may be null.
     */
    public Map<String, BigDecimal> calculateCost(DynamicObject groupRecord, Long groupNo, Long costAccountId, Map<String, Set<String>> srcBillNoMap) {
        // 成本要素
        String[] groupElementIds = (String[]) CostElementHelper.getAllSubelements().stream().map(String::valueOf)
            .toArray(String[]::new);
        // Every sub-element id as a string; in element mode each one is visited for every source
        // line, and ids with no cost on a line add zero.
        List<String> elementList = Arrays.asList(groupElementIds);
        String groupColumnStr = groupRecord.getString("costcolumn");
        // The stored column list may begin with a comma, which is stripped so split yields no
        // empty first name, e.g. ",materialcost,fee" becomes [materialcost, fee].
        if (groupColumnStr.startsWith(",")) {
            groupColumnStr = groupColumnStr.substring(1);
        }
        // 计算的成本列
        List<String> columnList = Arrays.asList(groupColumnStr.split(","));
        DynamicObjectCollection groupRecordEntrys = groupRecord.getDynamicObjectCollection("entryentity");
        Set<Long> calentryidSet = new HashSet<>(groupRecordEntrys.size());
        // Per line id, the quantities that groups other than this one already occupy;
        // getSrcTotalCost uses them to decide whether this group takes the remainder.
        Map<Long, List<BigDecimal>> billAccumulatedQty = new HashMap<>(groupRecordEntrys.size());
        Map<Long, BigDecimal> weightMap = new HashMap<>(groupRecordEntrys.size());
        BigDecimal totalWeight = BigDecimal.ZERO;
        Map<Long, BigDecimal> srcOccupiedqtyMap = new HashMap<>(groupRecordEntrys.size());
        Map<Long, BigDecimal> destOccupiedqtyMap = new HashMap<>(groupRecordEntrys.size());
        // Entries of this groupNo become either target lines (type "1", carrying weight and
        // occupied quantity) or source lines, while entries of other groups only record their
        // occupied quantity per line.
        for (DynamicObject recordEntry : groupRecordEntrys) {
            Long calentryid = recordEntry.getLong(this.calEntryIdKey);
            if (groupNo.equals(recordEntry.getLong("groupno"))) {
                String type = recordEntry.getString("type");
                if ("1".equals(type)) { // 目标单据
                    destOccupiedqtyMap.put(calentryid, recordEntry.getBigDecimal("occupiedqty"));
                    // 权重
                    BigDecimal weight =  recordEntry.getBigDecimal("weight");
                    weightMap.put(calentryid, weight);
                    totalWeight = totalWeight.add(weight);
                } else { // 来源单据
                    srcOccupiedqtyMap.put(calentryid, recordEntry.getBigDecimal("occupiedqty"));
                }
                calentryidSet.add(calentryid);
            } else {
                // 同一明细行在其他分组中已占用的数量
                List<BigDecimal> list = billAccumulatedQty.computeIfAbsent(calentryid, k -> new ArrayList<>());
                list.add(recordEntry.getBigDecimal("occupiedqty"));
            }
        }
        // Only cost records of this group's lines are loaded, across the same-type cost accounts
        // and excluding split-created records.
        QFilter filter = new QFilter("entry.calentryid", "in", calentryidSet);
        // 成本账簿
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount","calpolicy.currency,calpolicy.exratetable,calpolicy.convertmode,booktype");
        filter.and("costaccount", "in", getSameTypeCostAccount(costAccount));
        filter.and("issplitcreate", "=", false);
        // Each result row is one sub-element line of a cost record entry, so one entry spans
        // several rows.
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(WFGroupCostCalculator.class.getName(), "cal_costrecord_subentity"
            , "billno,costaccount,bizentityobject,costaccount.calpolicy as calpolicy,costaccount.calpolicy.calbycostelement as calbycostelement"
                + ",localcurrency,localcurrency.amtprecision as amtprecision"
                + ",entry.calentryid as calentryid,entry.baseqty as baseqty,entry.id as entryid"
                + ",entry.materialcost as materialcost,entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost"
                + ",entry.resource as resource,entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost"
                + ",entry.material as material"
                +",calorg",filter.toArray(), null);

        // Sorting by entryid keeps all rows of an entry consecutive, which buildRows needs to
        // start a new GroupRow only when entryid changes.
        costRecordDataSet =  costRecordDataSet.orderBy(new String[]{"entryid"});

        // 根据目标单据和来源单据id 分类
        Map<Long, GroupRow> rowMap = buildRows(costRecordDataSet,weightMap);
        // 判断现付物料按照哪种模式计算
        boolean isCalByCostElement = isCalByCostElement(rowMap);
        // Organisation and material come from a target row (the last one met in HashMap order) and
        // stay 0 when no target row was loaded; they select the default sub-element used for
        // pooled costs.
        Long calorgId = 0L;
        Long materialId = 0L;
        Set<String> srcBillNos = new HashSet<>(16);
        for(GroupRow row : rowMap.values()) {
            boolean isDestBill = row.isDestBill;
            if(isDestBill) {
                calorgId = row.getCalorgId();
                materialId = row.getMaterialId();
            } else {
                srcBillNos.add(row.getBillNo());
            }
        }
        //查询默认现付要素id
        Long defaultSubElementId = CostElementHelper.getImospDefMatEleId4MatWf(calorgId,materialId);
        // 计算来源单据总成本
        Map<String, BigDecimal> srcBillTotalCost = getSrcTotalCost(elementList,columnList,billAccumulatedQty, srcOccupiedqtyMap,rowMap,isCalByCostElement,defaultSubElementId);
        // 计算目标单据成本
        Map<String, BigDecimal> targetCost = calculateTargetCost(destOccupiedqtyMap,weightMap,totalWeight,rowMap,srcBillTotalCost,defaultSubElementId);

        // When given, the caller's map is filled so that every resulting cost key points to the
        // same set of source bill numbers.
        if (srcBillNoMap != null) {
            for (String key : targetCost.keySet()) {
                srcBillNoMap.put(key, srcBillNos);
            }
        }
        return targetCost;
    }

    /**
     * Spreads each source total over the target lines in proportion to weight, then scales each
     * share by base quantity over occupied quantity. Shares are rounded to the target row's amount
     * precision.
     */
    private Map<String, BigDecimal> calculateTargetCost(Map<Long, BigDecimal> occupiedqtyMap, Map<Long, BigDecimal> weightMap
        , BigDecimal totalWeight, Map<Long, GroupRow> rowMap, Map<String, BigDecimal> srcBillTotalCost,Long defaultSubElementId) {
        Map<String, BigDecimal> targetCostMap = new HashMap<>();
        // 已经分摊了多少
        Map<String, BigDecimal> alreadyDividedCost = new HashMap<>(srcBillTotalCost.size());
        // Counts targets processed so far; targets skipped for lacking a cost record do not
        // advance it.
        int i = 0;
        for (Map.Entry<Long, BigDecimal> weightEntry : weightMap.entrySet()) {
            // 计算目标单据成本
            Long calentryid = weightEntry.getKey();
            // 权重
            BigDecimal weight = weightEntry.getValue();
            GroupRow row = rowMap.get(calentryid);
            if (row == null) {
                continue;
            }
            Long costAccountId = row.getCostaccount();
            BigDecimal occupiedQty = occupiedqtyMap.get(calentryid);
            for(Map.Entry<String, BigDecimal> costEntry : srcBillTotalCost.entrySet()) {
                BigDecimal srcTotalCost = costEntry.getValue();
                String key = costEntry.getKey();
                BigDecimal thisCost = null;
                // The target processed last gets the total minus what earlier targets took, so the
                // shares add up exactly: total 100, weights 1, 1 and 1, precision 2 gives 33.33,
                // 33.33 and 33.34.
                if (i == weightMap.size() - 1) {
                    BigDecimal alreadyCost = alreadyDividedCost.get(key);
                    thisCost = srcTotalCost.subtract(alreadyCost == null ? BigDecimal.ZERO : alreadyCost);
                } else {
                    thisCost =  srcTotalCost.multiply(weight).divide(totalWeight, row.getAmtprecision(), RoundingMode.HALF_UP);
                    // alreadyDividedCost keeps, per cost key, the running sum handed to earlier
                    // targets for the remainder step.
                    BigDecimal alreadyCost = alreadyDividedCost.computeIfAbsent(key, k->BigDecimal.ZERO);
                    alreadyDividedCost.put(key, alreadyCost.add(thisCost));
                }

                // Converts the share for the occupied quantity into a cost for the line's whole
                // base quantity, e.g. share 50, baseqty 10, occupied 5 gives 100. occupiedQty must
                // be non-zero, or divide throws ArithmeticException.
                thisCost = thisCost.multiply(row.getBaseqty()).divide(occupiedQty, row.getAmtprecision(), RoundingMode.HALF_UP);
                String targetKey = key;
                // 现付物料 按照现付要素处理
                if(("im_mdc_ominbill".equals(row.getBizentityobject()) && row.getBaseqty().compareTo(BigDecimal.ZERO) > 0 )
                        || ("im_ospurinbill".equals(row.getBizentityobject()) && row.getBaseqty().compareTo(BigDecimal.ZERO) > 0 )){
                    if(row.isCalByCostElement()){
                        targetKey = defaultSubElementId.toString();
                    }else {
                        targetKey = "materialcost";
                    }
                }
                // Keys look like "1001|2002|materialcost" (cost account, line id, element id or
                // column), and amounts for the same key accumulate.
                BigDecimal targetCost = targetCostMap.computeIfAbsent(costAccountId + "|" + calentryid + "|" + targetKey, k->BigDecimal.ZERO);
                targetCostMap.put(costAccountId + "|" + calentryid + "|" + targetKey, targetCost.add(thisCost));
            }
            i++;
        }
        return targetCostMap;
    }

    /**
     * Adds up, per sub-element id or per cost column, the part of each source line's cost that
     * this group occupies. The mode flag comes from a target row, so sources are read in the same
     * form the target is charged in.
     */
    private Map<String, BigDecimal> getSrcTotalCost(List<String> elementList, List<String> columnList
        , Map<Long, List<BigDecimal>> billAccumulatedQty, Map<Long, BigDecimal> occupiedqtyMap, Map<Long, GroupRow> rowMap
            , boolean isCalByCostElement, Long defaultSubElementId) {
        Map<String, BigDecimal> srcBillTotalCost = new HashMap<>();
        for (Map.Entry<Long, BigDecimal> occupiedQtyEntry : occupiedqtyMap.entrySet()) {
            Long calentryid = occupiedQtyEntry.getKey();
            BigDecimal occupiedQty = occupiedQtyEntry.getValue();
            GroupRow row = rowMap.get(calentryid);
            if (row == null) {
                continue;
            }
            String bizEntityObject = row.getBizentityobject();
            List<BigDecimal> accumulatedQtyList = billAccumulatedQty.get(calentryid);
            // Completed means this group and the others together occupy exactly the base quantity.
            // This group then takes the line's full cost minus the rounded shares of the others,
            // leaving no rounding residue: cost 100, baseqty 3, others occupied 1 and 1 at 33.33
            // each, this group gets 33.34. Otherwise it takes cost × occupiedQty / baseqty rounded
            // to the amount precision.
            boolean isCompleted = isCompleted(occupiedQty, row.getBaseqty(), billAccumulatedQty.get(calentryid));
            if (isCalByCostElement) { // 按照成本要素
                for (String subElementId : elementList) {
                    Long subElementid = Long.valueOf(subElementId);
                    String tgtElementKey = subElementId;
                    // 委外订单、委外领料单的成本统一归入默认现付要素
                    if("im_mdc_omproorder".equals(bizEntityObject) || "im_osmaterialreqoutbill".equals(bizEntityObject)){
                        tgtElementKey = String.valueOf(defaultSubElementId);
                    }
                    BigDecimal totalCost = srcBillTotalCost.computeIfAbsent(tgtElementKey, k->BigDecimal.ZERO);
                    BigDecimal elementCost = row.getElementCost(subElementid);
                    if (isCompleted) {
                        BigDecimal accumulatedCost = BigDecimal.ZERO;
                        if(accumulatedQtyList != null) {
                            for (BigDecimal accumulatedQty : accumulatedQtyList) {
                                accumulatedCost = accumulatedCost.add(elementCost.multiply(accumulatedQty)
                                        .divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP));
                            }
                        }
                        totalCost = totalCost.add(elementCost.subtract(accumulatedCost));
                    } else {
                        totalCost = totalCost.add(elementCost.multiply(occupiedQty)
                                .divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP));
                    }
                    srcBillTotalCost.put(tgtElementKey, totalCost);
                }

            } else { // 按照成本费用
                for (String column : columnList) {
                    BigDecimal totalCost = srcBillTotalCost.computeIfAbsent(column, k -> BigDecimal.ZERO);
                    // Column costs come from the five columns stored by buildRows; any other name
                    // in the column list returns null.
                    BigDecimal columnCost = row.getColumnCost(column);
                    if (isCompleted) {
                        BigDecimal accumulatedCost = BigDecimal.ZERO;
                        if(accumulatedQtyList != null) {
                            for (BigDecimal accumulatedQty : accumulatedQtyList) {
                                accumulatedCost = accumulatedCost.add(columnCost.multiply(accumulatedQty)
                                        .divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP));
                            }
                        }
                        totalCost = totalCost.add(columnCost.subtract(accumulatedCost));
                    } else {
                        totalCost = totalCost.add(columnCost.multiply(occupiedQty)
                                .divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP));
                    }
                    srcBillTotalCost.put(column, totalCost);
                }
            }
        }
        return srcBillTotalCost;
    }

    /**
     * 判断该明细行的数量是否已全部占用
     * @param occupiedQty 本组占用数量
     * @param baseqty 基本数量
     * @param list 同一明细行在其他分组中的占用数量
     * @return 是否已经完结该明细行
     */
    private boolean isCompleted(BigDecimal occupiedQty, BigDecimal baseqty, List<BigDecimal> list) {
        BigDecimal accumulatedQty = BigDecimal.ZERO;
        if (list != null && !list.isEmpty()) {
            for (BigDecimal qty : list) {
                accumulatedQty = accumulatedQty.add(qty);
            }
        }
        // compareTo ignores scale, so 3.00 and 3 count as equal; occupying more than baseqty in
        // total does not count as completed.
        return occupiedQty.add(accumulatedQty).compareTo(baseqty) == 0;
    }

    /**
     * Takes the flag of the first target row in HashMap iteration order, and false when no target
     * row exists.
     */
    private static boolean isCalByCostElement(Map<Long, GroupRow> rowMap) {
        for (GroupRow row : rowMap.values()) {
            if (row.isDestBill()) {
                return row.isCalByCostElement();
            }
        }
        return false;
    }

    /**
     * Returns the ids of all enabled cost accounts of the same book type when that type's
     * isingroup flag is set, otherwise only the given account's key. The cost record query then
     * covers every account in that set.
     */
    private static Set<Object> getSameTypeCostAccount(DynamicObject costAccount) {
        Set<Object> costAccountIds = new HashSet<>();
        Long costAccountTypeId = costAccount.getDynamicObject("booktype").getLong("id");
        DynamicObject costAccountType = BusinessDataServiceHelper.loadSingle(costAccountTypeId,"cal_bd_costaccounttype");
        boolean isCrossAccountGroup = costAccountType.getBoolean("isingroup");

        if (isCrossAccountGroup) {
            QFilter filter = new QFilter("booktype","=",costAccountTypeId);
            filter.and("enable","=",true);
            DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount","id",filter.toArray());
            for (DynamicObject otherCostAccount : costAccountCol) {
                costAccountIds.add(otherCostAccount.get("id"));
            }
        } else {
            costAccountIds.add(costAccount.getPkValue());
        }
        return costAccountIds;
    }

    /**
     * Walks the sorted dataset once. A new GroupRow starts at each change of entryid and takes its
     * header fields from that first row, while every row adds its sub-element cost. Rows are keyed
     * by calentryid, so a later entry with the same calentryid replaces an earlier one in the map.
     */
    private static Map<Long, GroupRow> buildRows(DataSet dataSet,Map<Long, BigDecimal> weightMap) {
        Map<Long, GroupRow> rowMap = new HashMap<>();
        GroupRow groupRow = null;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            long entryid = row.getLong("entryid");
            Long calentrid = row.getLong("calentryid");
            if (groupRow == null || groupRow.getEntryid() != entryid) {
                groupRow = new GroupRow();
                rowMap.put(calentrid, groupRow);
                groupRow.setBizentityobject(row.getString("bizentityobject"));
                // A line counts as a target exactly when it had a weight, that is, when it was
                // type "1" in this group.
                groupRow.setDestBill(weightMap.containsKey(calentrid));
                groupRow.setCalByCostElement(row.getBoolean("calbycostelement"));
                groupRow.setEntryid(entryid);
                groupRow.setCostaccount(row.getLong("costaccount"));
                groupRow.setBaseqty(row.getBigDecimal("baseqty"));
                groupRow.setColumnCost("materialcost",row.getBigDecimal("materialcost"));
                groupRow.setColumnCost("fee",row.getBigDecimal("fee"));
                groupRow.setColumnCost("manufacturecost",row.getBigDecimal("manufacturecost"));
                groupRow.setColumnCost("resource",row.getBigDecimal("resource"));
                groupRow.setColumnCost("processcost",row.getBigDecimal("processcost"));
                groupRow.setAmtprecision(row.getInteger("amtprecision"));
                groupRow.setCalorgId(row.getLong("calorg"));
                groupRow.setMaterialId(row.getLong("material"));
                groupRow.setBillNo(row.getString("billno"));
            }
            // Runs for every row, including the first of an entry, so each sub-element line of the
            // entry lands in the same GroupRow.
            groupRow.setElementCost(row.getLong("costsubelement"), row.getBigDecimal("sub_actualcost"));

        }
        return rowMap;
    }

    /**
     * Holds one cost record entry: its header fields, the five cost column amounts and the actual
     * cost per sub-element.
     */
    private static class GroupRow {
        private Long costaccount;
        private boolean isCalByCostElement;
        private BigDecimal baseqty;
        private long entryid;
        private boolean isDestBill;
        private Map<String, BigDecimal> columnCost = new HashMap<>();
        private Map<Long, BigDecimal> elementCost = new HashMap<>();
        private int amtprecision;
        private String bizentityobject;
        private Long calorgId;
        private Long materialId;
        private String billNo;

        public BigDecimal getBaseqty() {
            return baseqty;
        }

        public void setBaseqty(BigDecimal baseqty) {
            this.baseqty = baseqty;
        }

        public long getEntryid() {
            return entryid;
        }

        public void setEntryid(long entryid) {
            this.entryid = entryid;
        }

        public boolean isDestBill() {
            return isDestBill;
        }

        public void setDestBill(boolean isDestBill) {
            this.isDestBill = isDestBill;
        }

        public void setElementCost(long elementId, BigDecimal cost) {
            elementCost.put(elementId, cost);
        }

        /**
         * Sub-elements without a row on this entry count as zero, so element mode can visit every
         * known sub-element id.
         */
        public BigDecimal getElementCost(Long elementId) {
            BigDecimal cost = elementCost.get(elementId);
            return cost == null ? BigDecimal.ZERO : cost;
        }

        public void setColumnCost(String column, BigDecimal cost) {
            columnCost.put(column, cost);
        }
        public BigDecimal getColumnCost(String column) {
            return columnCost.get(column);
        }

        public boolean isCalByCostElement() {
            return isCalByCostElement;
        }

        public void setCalByCostElement(boolean calByCostElement) {
            isCalByCostElement = calByCostElement;
        }

        public int  getAmtprecision() {
            return amtprecision;
        }

        public void setAmtprecision(int amtprecision) {
            this.amtprecision = amtprecision;
        }

        public Long getCostaccount() {
            return costaccount;
        }

        public void setCostaccount(Long costaccount) {
            this.costaccount = costaccount;
        }

        public String getBizentityobject() {
            return bizentityobject;
        }

        public void setBizentityobject(String bizentityobject) {
            this.bizentityobject = bizentityobject;
        }

        public String getBillNo() {
            return billNo;
        }

        public Long getCalorgId() {
            return calorgId;
        }

        public void setCalorgId(Long calorgId) {
            this.calorgId = calorgId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Long materialId) {
            this.materialId = materialId;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

    }
}
