/*
 * Allocates cost from the source entries of cost-group records to their destination entries for
 * one cost account and period, and returns two maps keyed "account|calentryid|costField": one
 * holds the allocated amounts and the other a short label of source bill numbers. calculateCost
 * loads the group records, either through the business bills behind the cost records or directly
 * by calc entry id. cacheGroupRows turns the matching cost-record subentities into GroupRow
 * objects through buildRows and setGroupInfo, and getCurGroupRows picks out each record's rows.
 * Per record, the source cost minus the cost of destinations already settled is converted to the
 * destination currency by exchangeAmt and split by quantity or by weight.
 * setIsMaterialInterSettleCost then recomputes internal settlement prices, batch-updates them on
 * the cost record entries and can overwrite material or processing cost in the result map.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Has only static members; results are built in maps handed from method to method rather than kept
 * in fields.
 */
public class GroupRelationCostCalculator {

    /**
     * Role suffixes appended to the account id and calc entry id in cache keys, so one calc entry
     * that is both a source and a destination gets two distinct keys in cacheGroupRows and
     * getCurGroupRows.
     */
    private static String srcSuffix = "src";
    private static final String destSuffix = "dest";
    private static final Log logger = LogFactory.getLog(GroupRelationCostCalculator.class);
    // 核算参数串的字段顺序
    private static final String CAL_PARAM_KEYS = "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype";

    /**
     * Returns two maps: the first maps "costAccountId|calentryid|costField" to the allocated
     * destination cost, the second maps the same key to the source bill label. Both are empty when
     * no group record applies. costField is a sub-element id when the destination rows calculate
     * by cost element, otherwise a column name such as materialcost. The method throws
     * KDBizException when destination costs are specified inconsistently, when a weight total is
     * zero, or when an exchange rate is missing.
     */
    public static Map[] calculateCost(Object costAccountId, long periodId, Set<Long> calentryids) {

        Map<String, BigDecimal> resultMap = new HashMap<>();
        Map<String, String> srcBillNoMap = new HashMap<>();
        Map<Long, DynamicObject> policyIdDycMap = new HashMap<>(16);
        // Sub-element id mapped to CostSubElement, read once per call; setProfitCenterMaterialcost
        // uses it to tell material elements (type 001) from processing elements (type 005).
        Map<Long, CostSubElement> elementMap = getElementMap();
        DynamicObject[] groupRecords;
        // The biz-group model reaches group records through the business bills of the cost records
        // found for the given calc entries. The other model matches group record entries by calc
        // entry id directly.
        if(AcctGroupModelHelper.isBizGroupModel()){
            // 根据帐簿、期间、成本记录分录id找到单据id，再查询单据的成组记录
            if(costAccountId instanceof String){
                // The account id may arrive as a String. It is turned into a Long here because the
                // filter below and the cast in the non-cross-group check compare it as a Long.
                costAccountId = Long.valueOf(costAccountId.toString());
            }
            String entityName = "bd_period";
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            DynamicObject periodDyc = BusinessDataServiceHelper.loadSingle(periodId, type);
            // A cost record must fall inside the period's date range by bookdate and also carry
            // the period id.
            Date beginDate = periodDyc.getDate("begindate");
            Date endDate = periodDyc.getDate("enddate");
            QFilter costRecordFilter = new QFilter("costaccount", "=", costAccountId);
            costRecordFilter.and("bookdate", ">=", beginDate);
            costRecordFilter.and("bookdate", "<=", endDate);
            costRecordFilter.and("period", "=", periodId);
            costRecordFilter.and("entry.calentryid", "in", calentryids);
            Map<String, Set<Long>> formId2BizbillidMap = new HashMap<>(4);
            boolean isIngroup = false;
            Long booktype =0L;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
                    "cal_costrecord", "costaccount.booktype,costaccount.booktype.isingroup,bizentityobject,bizbillid", costRecordFilter.toArray(), null)) {
                // Each row overwrites isIngroup and booktype, so the values kept are those of the
                // last row. The filter pins a single cost account, so the rows agree on the book
                // type.
                for (Row row : dataSet) {
                    String formid = row.getString("bizentityobject");
                    Long bizbillid = row.getLong("bizbillid");
                    // Business bill ids are grouped by form, so the builder can fetch group
                    // records form by form; duplicate ids collapse in the set.
                    Set<Long> bizbillids = formId2BizbillidMap.computeIfAbsent(formid, k -> new HashSet<Long>(16));
                    bizbillids.add(bizbillid);
                    isIngroup = row.getBoolean("costaccount.booktype.isingroup");
                    booktype = row.getLong("costaccount.booktype");
                }
            }
            //按单据查询成组记录
            BizGroupRecordBuilder bizGroupRecordBuilder = new BizGroupRecordBuilder();
            // The builder returns the group records of those bills; the filtering below narrows
            // them to the current account or book type.
            groupRecords = bizGroupRecordBuilder.getAllGroupRecordByBizBillIds(formId2BizbillidMap);
            //查询启用的注销成组设置
            Set<Long> wfGroupSettingIds = new HashSet<>(4);
            // Ids of the enabled write-off group settings. Records built from these settings are
            // dropped from the calculation below.
            try (DataSet ds = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
                    "cal_writeoffgroupsetting", "id", new QFilter[] {new QFilter("enable", "=","1")}, null)) {
                for (Row row : ds) {
                    wfGroupSettingIds.add(row.getLong("id"));
                }
            }
            // A record is kept in one of two cases. Under a cross-group book type, its
            // costaccounttype must equal the current book type. Otherwise it needs more than one
            // entry, and its first entry's cost account must be the current account, so a
            // single-entry record is dropped in that case.
            if(groupRecords != null && groupRecords.length > 0){
                Set<DynamicObject> filterGroupRecords = new HashSet<>(16);
                for (DynamicObject groupRecord : groupRecords) {
                    Long settingid = groupRecord.getLong("groupsetting_id");
                    if(wfGroupSettingIds.contains(settingid)){
                        continue;
                    }
                    if(isIngroup){
                        if(booktype.compareTo(groupRecord.getLong("costaccounttype_id")) != 0 ) {
                            //跨组帐簿下，必须要本账簿类型的成组记录
                            continue;
                        }
                        filterGroupRecords.add(groupRecord);
                    }else{
                        DynamicObjectCollection entry = groupRecord.getDynamicObjectCollection("entryentity");
                        if(entry != null && entry.size()>1) {
                            //非跨组帐簿下：首条分录的成本帐簿须与当前成本帐簿一致
                            if(((Long)costAccountId).compareTo(entry.get(0).getLong("costaccount_id")) == 0) {
                                filterGroupRecords.add(groupRecord);
                            }
                        }
                    }

                }
                // The set merges records returned for more than one bill, but the array it yields
                // has no fixed order.
                groupRecords = filterGroupRecords.toArray(new DynamicObject[0]);
            }
        }else {
            // Without the biz-group model, only records of bill-group settings are loaded, with
            // just the fields the later loops read.
            QFilter groupRecordFilter = new QFilter("entryentity." + AcctGroupModelHelper.getCalEntryIdKey(), "in", calentryids);
            groupRecordFilter.and("groupsettingtype", "=", "cal_billgroupsetting");
            groupRecords = BusinessDataServiceHelper.load(AcctGroupModelHelper.getGroupRecKey(),
                    "id,iscompleted,groupsettingtype,groupsetting,costfields,costcolumn,entryentity." + AcctGroupModelHelper.getCalEntryIdKey() + ",entryentity.type,entryentity.baseqty,entryentity.weight,entryentity.bizbillid",
                    groupRecordFilter.toArray());
        }

        // Even when nothing is allocated, the caller still receives the two-map array.
        if(groupRecords == null || groupRecords.length == 0){
            return new Map[]{resultMap, srcBillNoMap};
        }

        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount","id,calpolicy.currency,calpolicy.exratetable,calpolicy.convertmode,booktype,accountcosttype");
        // The account set holds the current account alone, or every enabled account of the same
        // book type when that type is cross-group.
        Set<Object> sameTypeCostAccount = getSameTypeCostAccount(costAccount);
        // Rows for all records are cached once, keyed by account, calc entry id and role, so each
        // record's loop below only does map lookups.
        Map<String, GroupRow> acctIdCalEntryIdRowMap = cacheGroupRows(groupRecords,costAccount);
        // When the current account is of cost type C, this adds the type A accounts found in the
        // records' entries to sameTypeCostAccount. getCurGroupRows then also looks up rows under
        // those accounts.
        getActCostAccountId(costAccount, groupRecords, sameTypeCostAccount);
        // Form numbers treated as outsourced-receipt forms; for these rows
        // setProfitCenterMaterialcost posts the settle amount to processing cost instead of
        // material cost.
        Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // Business types returned as zero in/out types. Destinations of these types decide whether
        // the all-destinations-specified check below throws.
        Object[] bizTypes = CommonSettingHelper.getZeroInOutBizTypeIds();
        Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
        for (Object bizType : bizTypes) {
            zeroInOutBizTypeIds.add((Long) bizType);
        }
        for (DynamicObject groupRecord : groupRecords) {
            // costfields holds comma-separated sub-element ids and costcolumn comma-separated
            // column names. A leading comma is stripped from costcolumn, because split on ",a"
            // would otherwise yield an empty first name.
            String[] groupElementIds = groupRecord.getString("costfields").split(",");
            String groupColumnStr = groupRecord.getString("costcolumn");
            if(groupColumnStr.startsWith(",")){
                groupColumnStr = groupColumnStr.substring(1);
            }
            String[] groupColumns = groupColumnStr.split(",");
            List<String> elementList = Arrays.asList(groupElementIds);
            List<String> columnList = Arrays.asList(groupColumns);
            Map<Long,BigDecimal> srcCalBillEntryIdMap = new HashMap<>();
            Map<Long,BigDecimal> destCalBillEntryIdMap = new HashMap<>();
            for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
                // Entries of type 0 are sources, kept with their base quantity; any other type is
                // a destination, kept with its weight. A calc entry repeated in the same role
                // keeps the last value.
                if ("0".equals(recordEntry.getString("type"))) {
                    srcCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),recordEntry.getBigDecimal("baseqty"));
                }else {
                    destCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),recordEntry.getBigDecimal("weight"));
                }
            }

            Map<String, BigDecimal> srcBillTotalCost = new HashMap<>();
            BigDecimal srcTotalQty = BigDecimal.ZERO;
            BigDecimal destTotalWeight = BigDecimal.ZERO;
            Map<Long, BigDecimal> destBillQtyMap = new HashMap<>();
            Map<Long, BigDecimal> destBillWeightMap = new HashMap<>();
            Long srcCurrencyId = null;
            Long srcCalPolicyId = null;
            Date srcDate = null;
            // The list is empty when the record has no destination row for the accounts in scope,
            // or when an unaudited source belongs to another business bill than the destinations.
            // Such a record is skipped.
            List<GroupRow> rowList = getCurGroupRows(acctIdCalEntryIdRowMap, srcCalBillEntryIdMap,
                    destCalBillEntryIdMap, sameTypeCostAccount);  //只匹配对应的成本账簿的key
            if (rowList.isEmpty()) {
                continue;
            }
            //1.根据rowList中数据构造所有源单成本和数量、判断是否有未生成成本完整的目标单据
            boolean calbycostelement = isCalByCostElement(rowList);
            // Whether allocation runs by cost element is decided by the first destination row
            // alone. iscompleted chooses weight over quantity allocation and marks destinations of
            // other periods as settled.
            boolean isCompleted = groupRecord.getBoolean("iscompleted");
            boolean isDestSameSignum = true;
            boolean isSrcDestSameSignum = true;
            // Sign trackers. destQtySignumOld keeps the first destination quantity sign, and
            // srcOrDestQtySignum the first sign across all rows in list order, with sources before
            // destinations. A later row with a different sign, including a zero quantity, clears
            // isDestSameSignum or isSrcDestSameSignum. A first quantity of zero leaves a tracker
            // at 0, so the next row sets it.
            int srcOrDestQtySignum = 0;
            int destQtySignumOld = 0;
            // hasOtherDesNotCal marks an uncalculated destination of a business bill outside this
            // run, and hasOtherDesEntryNotCal an uncalculated destination entry outside this run.
            // hasOtherNotHandCost marks a destination outside this run whose cost price source is
            // not handled, or any destination that is not a disassembly or adjust bill.
            boolean hasOtherDesNotCal = false;
            boolean hasOtherDesEntryNotCal =  false;
            boolean hasOtherNotHandCost = false;
            // Business bills behind the calc entries of this run; an uncalculated destination of
            // any other bill sets hasOtherDesNotCal.
            Set<Long> currentBizBillIds = getCurrentBizBillIds(calentryids, rowList);
            Set<Long> destBillDocumentEntryIds =  new HashSet<>(16);
            Set<Long> destBillAllEntryIds =  new HashSet<>(16);
            // destTotalCost and srcTotalCost are raw sums in each row's own currency. They feed
            // the over-specification check and setIsMaterialInterSettleCost, not the allocation
            // itself.
            BigDecimal destTotalCost = BigDecimal.ZERO;
            BigDecimal srcTotalCost = BigDecimal.ZERO;
            Set<Long> zeroInOutEntryIds = new HashSet<>(16);
            // First pass: gathers totals and flags only. srcBillTotalCost is built in the second
            // pass.
            for (GroupRow groupRow : rowList) {
                if(groupRow.isDestBill()){
                    String bizentityobject = groupRow.getBizentityobject();
                    String costpricesource = groupRow.getCostpricesource();
                    String accounttype = groupRow.getAccounttype();
                    destBillAllEntryIds.add(groupRow.getCalentryid());
                    Long biztypeid = groupRow.getBiztypeid();
                    if (zeroInOutBizTypeIds.contains(biztypeid)) {
                        zeroInOutEntryIds.add(groupRow.getCalentryid());
                    }
                    // A destination whose cost price source is one specified for disassembly or
                    // adjust bills, and whose account type is not one of the three excluded types,
                    // has a specified cost. Its cost over the group's fields goes into
                    // destTotalCost, and later it is subtracted from the source cost rather than
                    // allocated.
                    if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizentityobject, costpricesource) && !checkUnCalTimeAccounttype(accounttype)) {
                        destBillDocumentEntryIds.add(groupRow.getCalentryid());
                        if (calbycostelement) {
                            for (String elementId : elementList) {
                                BigDecimal cost = groupRow.getElementCost(Long.valueOf(elementId));
                                if (cost != null) {
                                    destTotalCost = destTotalCost.add(cost);
                                }
                            }
                        } else {
                            for (String column : columnList) {
                                BigDecimal cost = groupRow.getColumnCost(column);
                                if (cost != null) {
                                    destTotalCost = destTotalCost.add(cost);
                                }
                            }
                        }
                    }
                    if(!groupRow.isCalculated() && !currentBizBillIds.contains(groupRow.getBizBillId())){
                        hasOtherDesNotCal = true;
                    }
                    // Unlike the check above, this compares the calc entry itself with the entries
                    // of this run, not its business bill.
                    if(!groupRow.isCalculated() && !calentryids.contains(groupRow.getCalentryid())){
                        hasOtherDesEntryNotCal = true;
                    }
                    // A destination outside this run counts as unhandled when its cost price
                    // source fails checkCostpricesource.
                    if(!calentryids.contains(groupRow.getCalentryid()) && !CostPriceSourceTypeHelper.checkCostpricesource(costpricesource)){
                        hasOtherNotHandCost = true;
                    }
                    // Any destination that is not a disassembly or adjust bill also sets
                    // hasOtherNotHandCost; divideByWeight reads this flag.
                    if(!checkDisassAdjustBill(bizentityobject)){
                        hasOtherNotHandCost = true;
                    }
                    int destQtySignumNew = groupRow.getBaseqty().signum();
                    if(destQtySignumOld == 0){
                        destQtySignumOld = destQtySignumNew;
                    }else {
                        if(destQtySignumNew != destQtySignumOld){
                            isDestSameSignum = false;
                        }
                    }
                    if(srcOrDestQtySignum == 0){
                        srcOrDestQtySignum = groupRow.getBaseqty().signum();
                    }else {
                        if(srcOrDestQtySignum != groupRow.getBaseqty().signum() ){
                            isSrcDestSameSignum = false;
                        }
                    }
                }else {
                    if (calbycostelement) {
                        for (String elementId : elementList) {
                            BigDecimal cost = groupRow.getElementCost(Long.valueOf(elementId));
                            if (cost != null) {
                                srcTotalCost = srcTotalCost.add(cost);
                            }
                        }
                    } else {
                        for (String column : columnList) {
                            BigDecimal cost = groupRow.getColumnCost(column);
                            if (cost != null) {
                                srcTotalCost = srcTotalCost.add(cost);
                            }
                        }
                    }
                    if(srcOrDestQtySignum == 0){
                        srcOrDestQtySignum = groupRow.getBaseqty().signum();
                    }else {
                        if(srcOrDestQtySignum != groupRow.getBaseqty().signum() ){
                            isSrcDestSameSignum = false;
                        }
                    }
                }
            }

            // Rejects a group in which every destination has a specified cost, unless all of them
            // are zero in/out types. Example: two destinations, both specified, none zero in/out:
            // 2 == 2 and 2 != 0, so it throws. If both were zero in/out, the sizes 2 and 2 would
            // be equal and nothing is thrown.
            if (!destBillDocumentEntryIds.isEmpty() && destBillAllEntryIds.size() == destBillDocumentEntryIds.size()
                    && destBillAllEntryIds.size() != zeroInOutEntryIds.size()) {
                throw new KDBizException(ResManager.loadKDString("所有的目标单不允许都指定成本，请重新设置目标单的成本。",
                        "GroupRelationCostCalculator_10", "fi-cal-business"));
            }

            // Second pass, builds srcBillTotalCost per cost field. Source rows add their cost;
            // settled or specified-cost destinations subtract theirs; the remaining destinations
            // are gathered for allocation with their absolute quantity and their weight.
            Map<Long, Integer> destQtySignumMap = new HashMap<>(16);
            int srcQtySignum = 0;
            Set<String> srcBillNos = new HashSet<>();
            // Set by each source row. Because sources precede destinations in rowList,
            // destinations read the source form in the step-transfer checks.
            String srcFormid = null;
            for (GroupRow row : rowList) {
                // True only when the row's group setting id equals this fixed id, which the code
                // names a step-transfer setting.
                boolean isStepTransGroupNo = row.getGroupSettingId() != null && row.getGroupSettingId() == 1668142027407135744L;
                long calentryid = row.getCalentryid();
                long thisPeroidId = row.getPeriod();
                if (row.isDestBill()) {
                    // Each destination's quantity sign is stored so the allocation methods can
                    // flip amounts whose sign is opposite to the source sign.
                    destQtySignumMap.put(calentryid, row.getBaseqty().signum());
                    //下游成组类型单据是否完工
                    boolean peroidCompleted = isCompleted && (thisPeroidId != periodId || !calentryids.contains(row.getCalentryid())) && !hasOtherDesEntryNotCal;
                    // A destination is settled only when the record is completed, the row is from
                    // another period or is not being calculated now, and no other destination
                    // entry is uncalculated. Example: completed record, row of this period and in
                    // calentryids gives false, so the row goes to allocation unless its cost is
                    // specified.
                    if(peroidCompleted || destBillDocumentEntryIds.contains(row.getCalentryid())){
                        if (calbycostelement) {
                            for (String elementId : elementList) {
                                // When all destinations share one sign but sources and
                                // destinations do not, the absolute destination cost is used, so a
                                // negative destination still reduces the source total. A field
                                // with no total yet starts at the negated cost.
                                BigDecimal cost = isDestSameSignum && !isSrcDestSameSignum ?  row.getElementCost(Long.valueOf(elementId)).abs():row.getElementCost(Long.valueOf(elementId));
                                BigDecimal elementTotalCost = srcBillTotalCost.get(elementId);
                                if (elementTotalCost == null) {
                                    elementTotalCost = cost.negate();
                                    // 步骤转移的目标单只要调整值不为零，那么源单调整的成本置为二次调整后的最新值的负数
                                    if (srcFormid != null && srcFormid.equals(row.getBizentityobject()) && isStepTransGroupNo && cost.compareTo(BigDecimal.ZERO) != 0) {
                                        // Uses the row's signed cost, not the absolute value
                                        // picked above.
                                        elementTotalCost = row.getElementCost(Long.valueOf(elementId)).negate();
                                    }
                                } else {
                                    // 步骤转移的目标单只要调整值不为零，那么源单调整的成本置为二次调整后的最新值
                                    if (srcFormid != null && srcFormid.equals(row.getBizentityobject()) && isStepTransGroupNo && cost.compareTo(BigDecimal.ZERO) != 0) {
                                        // cost becomes the negated signed cost, so the subtraction
                                        // below adds the row's own cost to the total.
                                        cost = row.getElementCost(Long.valueOf(elementId)).negate();
                                    }
                                    // A charged-off destination leaves an existing field total
                                    // unchanged.
                                    if(!row.getChargeOffed()) {
                                        elementTotalCost = elementTotalCost.subtract(cost);
                                    }
                                }

                                srcBillTotalCost.put(elementId, elementTotalCost);
                            }
                        } else {
                            for (String column : columnList) {
                                BigDecimal cost = isDestSameSignum && !isSrcDestSameSignum ?  row.getColumnCost(column).abs():row.getColumnCost(column);
                                BigDecimal elementTotalCost = srcBillTotalCost.get(column);
                                if (elementTotalCost == null) {
                                    elementTotalCost = cost.negate();
                                    if (srcFormid != null && srcFormid.equals(row.getBizentityobject()) && isStepTransGroupNo && cost.compareTo(BigDecimal.ZERO) != 0) {
                                        elementTotalCost = row.getColumnCost(column).negate();
                                    }
                                } else {
                                    if (srcFormid != null && srcFormid.equals(row.getBizentityobject()) && isStepTransGroupNo && cost.compareTo(BigDecimal.ZERO) != 0) {
                                        cost = row.getColumnCost(column).negate();
                                    }
                                    if(!row.getChargeOffed()) {
                                        elementTotalCost = elementTotalCost.subtract(cost);
                                    }
                                }
                                srcBillTotalCost.put(column, elementTotalCost);
                            }
                        }
                        // The settled quantity also leaves the quantity pool: its absolute value
                        // when all destinations share a sign, else the signed value. Example:
                        // sources 10 and 5 give 15. A settled destination of -4 then gives 11 when
                        // all destinations share one sign, or 15 - (-4) = 19 otherwise.
                        srcTotalQty = isDestSameSignum?srcTotalQty.subtract(row.getBaseqty().abs()):srcTotalQty.subtract(row.getBaseqty());
                    } else {
                        // Destinations left for allocation keep their absolute quantity;
                        // allocation restores the sign from destQtySignumMap.
                        destBillQtyMap.put(calentryid, row.getBaseqty().abs());
                        destTotalWeight = destTotalWeight.add(row.getWeight());
                        destBillWeightMap.put(calentryid, row.getWeight());
                    }
                } else {
                    //源单数量
                    srcFormid = row.getBizentityobject();
                    // srcQtySignum is kept from the first source row with a non-zero quantity. The
                    // currency, policy and date set below are overwritten by each source row, so
                    // the last source row drives currency conversion.
                    if (srcQtySignum ==0) {
                        srcQtySignum = row.getBaseqty().signum();
                    }
                    srcCurrencyId = row.getCurrency();
                    srcCalPolicyId = row.getCalpolicy();
                    srcDate = row.getAuditdate();
                    // Source quantities are added as absolute values, so sources of opposite sign
                    // do not cancel out.
                    srcTotalQty = srcTotalQty.add(row.getBaseqty().abs());
                    if (calbycostelement) {
                        for (String elementId : elementList) {
                            BigDecimal cost = row.getElementCost(Long.valueOf(elementId));
                            BigDecimal elementTotalCost = srcBillTotalCost.get(elementId);
                            if (elementTotalCost == null) {
                                elementTotalCost = cost;
                            } else {
                                elementTotalCost = elementTotalCost.add(cost);
                            }
                            srcBillTotalCost.put(elementId, elementTotalCost);
                        }
                    } else {
                        for (String column : columnList) {
                            BigDecimal cost = row.getColumnCost(column);
                            BigDecimal elementTotalCost = srcBillTotalCost.get(column);
                            if (elementTotalCost == null) {
                                elementTotalCost = cost;
                            } else {
                                elementTotalCost = elementTotalCost.add(cost);
                            }
                            srcBillTotalCost.put(column, elementTotalCost);
                        }
                    }
                    // Bill numbers go into a set, so a bill with several entries is listed once.
                    srcBillNos.add(row.getBillno());
                }
            }
            //2.计算目标单应分摊金额=源单成本总额*目标单数量/源单总数量
            StringBuilder groupsrcbillnoSb = new StringBuilder();
            String groupSrcBillnos = "";
            // Builds a label of at most three source bill numbers, adding "..." when there are
            // more. Example: A, B, C, D gives "A,B,C,", then at the fourth the trailing comma is
            // removed and "...," appended, and the final trim leaves "A,B,C...". A and B give
            // "A,B". The set has no fixed order, so which three are shown is not fixed.
            if(!srcBillNos.isEmpty()){
                int i = 0;
                for (String groupsrcbillno : srcBillNos) {
                    if(++i > 3){
                        groupsrcbillnoSb.deleteCharAt(groupsrcbillnoSb.length() - 1).append("...").append(",");
                        break;
                    }else{
                        groupsrcbillnoSb.append(groupsrcbillno);
                        groupsrcbillnoSb.append(",");
                    }
                }
                if (groupsrcbillnoSb.length() != 0) {
                    groupSrcBillnos = groupsrcbillnoSb.substring(0, groupsrcbillnoSb.length() - 1);
                }
            }

            // No source row was matched, so this record is skipped.
            if(srcCurrencyId == null){
                continue;
            }

            // Destination currency and amount precision come from the current account's calc
            // policy.
            DynamicObject destCurrency = costAccount.getDynamicObject("calpolicy").getDynamicObject("currency");
            DynamicObject srcCalPolicy = policyIdDycMap.get(srcCalPolicyId);
            if(srcCalPolicy == null){
                // Each source calc policy is loaded once per id and cached for the later records
                // of this call.
                srcCalPolicy = BusinessDataServiceHelper.loadSingle(srcCalPolicyId,"cal_bd_calpolicy");
                policyIdDycMap.put(srcCalPolicyId,srcCalPolicy);
            }
            DynamicObject extable = srcCalPolicy.getDynamicObject("exratetable");

            // Policy mode A becomes 1 and B becomes 2. exchangeAmt recomputes the mode from the
            // rate conversion config, so this value does not change its arithmetic.
            String convertmode = srcCalPolicy.getString("convertmode");
            if ("A".equals(convertmode)) {
                convertmode = "1";
            } else if ("B".equals(convertmode)){
                convertmode = "2";
            }

            // 源单的位币与目标单不一致，则需要根据目标单的币别汇率表，进行成本的转换。
            if (!srcCurrencyId.equals(destCurrency.getPkValue())) {
                // 上游成组类型单据折算本位币
                exchangeAmt(srcBillTotalCost, srcCurrencyId, destCurrency, extable, convertmode, srcDate,null,false);
            }

            // Rejects specified destination costs whose absolute total exceeds the absolute source
            // total, e.g. source 100 against specified destinations 120. Both sides are the raw
            // first-pass sums; a zero source total skips the check.
            if (!destBillDocumentEntryIds.isEmpty() && srcTotalCost !=null && srcTotalCost.compareTo(BigDecimal.ZERO) != 0 && destTotalCost.abs().compareTo(srcTotalCost.abs()) > 0) {
                throw new KDBizException(ResManager.loadKDString("目标单指定总成本大于源单的总成本，请重新指定目标单的成本。",
                        "GroupRelationCostCalculator_11", "fi-cal-business"));
            }

            // Operator precedence reads this as (record not completed and quantity left) or an
            // uncalculated destination of another bill. Such groups are costed by quantity, all
            // others by weight.
            if (!isCompleted && srcTotalQty.compareTo(BigDecimal.ZERO) != 0 || hasOtherDesNotCal) {
                //根据数量分摊
                mutiplyByUnitCost(resultMap, srcBillNoMap,groupSrcBillnos, srcBillTotalCost, destBillQtyMap, srcTotalQty
                        , destCurrency.getInt("amtprecision"), costAccountId, destQtySignumMap, srcQtySignum);
            } else {
                //根据权重分摊
                divideByWeight(resultMap, srcBillNoMap,groupSrcBillnos, srcBillTotalCost, destBillWeightMap, destTotalWeight, destCurrency.getInt("amtprecision"),
                        costAccountId,destQtySignumMap,srcQtySignum,hasOtherDesEntryNotCal,hasOtherNotHandCost);
            }

            // accountcosttype controls whether profit-center prices overwrite destination material
            // cost in setIsMaterialInterSettleCost.
            String accountcosttype = null;
            if(costAccount!=null){
                accountcosttype = costAccount.getString("accountcosttype");
            }
            // 根据内部结算参数更新内部结算价，并按料、工成本要素确定目标单成本
            setIsMaterialInterSettleCost(srcTotalCost,srcTotalQty,rowList,destCurrency.getInt("amtprecision"),ominBizEntityNumSet,
                    calbycostelement, resultMap, elementMap,elementList,costAccountId,accountcosttype,srcCurrencyId,destCurrency,extable,convertmode,srcDate);
        }

        // When keys repeat across records, the record handled later overwrites the earlier amount.
        return new Map[]{resultMap, srcBillNoMap};
    }

    /**
     * Collects a record's cached rows for each account in scope, adding sources first and
     * destinations second, an order the calculation loops rely on. The list is cleared when no
     * destination row was found, or when some source is not in status C and the last such source's
     * business bill differs from the last destination's bill.
     */
    private static List<GroupRow> getCurGroupRows(Map<String, GroupRow> acctIdCalEntryIdRowMap, Map<Long, BigDecimal> srcCalBillEntryIdMap, Map<Long, BigDecimal> destCalBillEntryIdMap, Set<Object> sameTypeCostAccountId) {
        List<GroupRow> curGroupRows = new ArrayList<>(16);
        boolean existDestRows = false;
        boolean srcRowIsAudit = true;
        long srcBizBillId = 0;
        long destBizBillId = 0;

        for (Long calEntryId : srcCalBillEntryIdMap.keySet()) {
            for (Object costAccountIdObj : sameTypeCostAccountId) {
                Long costAccountId = (Long) costAccountIdObj;
                String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, srcSuffix);
                GroupRow groupRow = acctIdCalEntryIdRowMap.get(key);
                if (groupRow != null) {
                    curGroupRows.add(groupRow);
                    if (!"C".equals(groupRow.getBillStatus())) {
                        srcRowIsAudit = false;
                        srcBizBillId = groupRow.getBizBillId();
                    }
                }
            }
        }

        for (Long calEntryId : destCalBillEntryIdMap.keySet()) {
            for (Object costAccountIdObj : sameTypeCostAccountId) {
                Long costAccountId = (Long) costAccountIdObj;
                String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, destSuffix);
                GroupRow groupRow = acctIdCalEntryIdRowMap.get(key);
                if (groupRow != null) {
                    curGroupRows.add(groupRow);
                    existDestRows = true;
                    destBizBillId = groupRow.getBizBillId();
                }
            }
        }

        if (!existDestRows || (!srcRowIsAudit && srcBizBillId != destBizBillId)) {
            curGroupRows.clear();
        }

        return curGroupRows;
    }

    /**
     * Joins the parts without separators, e.g. account 12, entry 345 and role src give "12345src".
     * Cache and lookup must build keys the same way.
     */
    private static String getAcctIdCalEntryIdSuffixKey(Long costAccountId, Long calEntryId, String suffix) {
        return String.valueOf(costAccountId) + calEntryId + suffix;
    }

    /**
     * Queries the cost record subentities for every entry of every record in one call. The query
     * is limited to the accounts in scope, to records not created by splitting and to the records'
     * business bills, and is ordered by entry id so buildRows can fold consecutive rows of one
     * entry. Returns the rows keyed by account, calc entry id and role; a later row with the same
     * key replaces an earlier one.
     */
    private static Map<String, GroupRow> cacheGroupRows(DynamicObject[] groupRecords, DynamicObject costAccountDyc) {

        Map<String, GroupRow> acctIdCalEntryIdRowMap = new HashMap<>(16);
        Set<Object> sameTypeCostAccount = getSameTypeCostAccount(costAccountDyc);
        // Group settings under which destination rows of account type D are skipped in buildRows.
        Set<Long> isReturnBillGroupBillSetting = new CostAccountGroupRecordHelper().getIsReturnBillGroupBillSetting();
        Map<String, Long> calEntryIdSuffixGroupSettingIdMap = new HashMap<>(16);

        Set<Long> calEntryIds = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Map<Long, BigDecimal> destCalBillEntryIdMap = new HashMap<>(16);
        Map<Long, BigDecimal> srcCalBillEntryIdMap = new HashMap<>(16);

        //补充成组记录分录中类型为A的其他成本帐簿
        getActCostAccountId(costAccountDyc, groupRecords, sameTypeCostAccount);
        for (DynamicObject groupRecord : groupRecords) {
            for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
                long calEntryId = recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey());
                calEntryIds.add(calEntryId);
                bizBillIds.add(recordEntry.getLong("bizbillid"));
                // The setting id is stored per calc entry and role, so buildRows can tag each row
                // with its record's setting. When the same entry appears in several records, the
                // last record read wins.
                Long groupSettingId = groupRecord.getLong("groupsetting_id");
                if ("0".equals(recordEntry.getString("type"))) {
                    calEntryIdSuffixGroupSettingIdMap.put(calEntryId + srcSuffix, groupSettingId);
                    srcCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),recordEntry.getBigDecimal("baseqty"));
                }else {
                    destCalBillEntryIdMap.put(recordEntry.getLong(AcctGroupModelHelper.getCalEntryIdKey()),recordEntry.getBigDecimal("weight"));
                    calEntryIdSuffixGroupSettingIdMap.put(calEntryId + destSuffix, groupSettingId);
                }
            }
        }

        QFilter filter = new QFilter("entry.calentryid", "in", calEntryIds);
        filter.and("costaccount", "in", sameTypeCostAccount);
        filter.and("issplitcreate", "=", false);
        filter.and("bizbillid", "in", bizBillIds);
        List<GroupRow> rowList;
        try (DataSet queriedEntrys = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
                "cal_costrecord_subentity", "billno,ischargeoffed,calorg,costaccount,costaccount.calpolicy as calpolicy,costaccount.calpolicy.calbycostelement as calbycostelement," +
                        "period,auditdate,billstatus,bizbillid,localcurrency,biztype,entry.baseqty as baseqty,entry.calentryid as calentryid,entry.id as entryid,entry.accounttype as accounttype,"
                        + "entry.materialcost as materialcost,entry.fee as fee,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.processcost as processcost,"
                        + "entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost,entry.iscalculated as iscalculated,entry.costpricesource as costpricesource," +
                        "bizentityobject,entry.calparamstr as calparamstr,entry.unitactualcost as unitactualcost,datatype,calbilltype,entry.bizbillentryid as bizbillentryid," +
                        "entry.intersettleprice as intersettleprice,entry.localsettleamount as localsettleamount",
                filter.toArray(), null);
             DataSet recordentrys = queriedEntrys.orderBy(new String[] {"entryid"})) {
            rowList = buildRows(recordentrys, destCalBillEntryIdMap, srcCalBillEntryIdMap, calEntryIdSuffixGroupSettingIdMap, isReturnBillGroupBillSetting);
        }

        // isDestBill is read straight from the field; the role picks the key suffix.
        for (GroupRow groupRow : rowList) {
            boolean isDestBill = groupRow.isDestBill;
            String suffix = isDestBill ? destSuffix : srcSuffix;
            Long costAccountId = groupRow.getCostAccountId();
            long calEntryId = groupRow.getCalentryid();
            String key = getAcctIdCalEntryIdSuffixKey(costAccountId, calEntryId, suffix);
            acctIdCalEntryIdRowMap.put(key, groupRow);
        }

        return acctIdCalEntryIdRowMap;
    }

    /**
     * Acts only when the current account has cost type C. Each entry's cost account, read from a
     * loaded object or a raw id, is loaded separately and added when its type is A. The current
     * account is skipped. The given set is changed in place, which is how callers widen the
     * accounts they search.
     */
    private static void getActCostAccountId(DynamicObject costAccountDyc, DynamicObject[] groupRecords, Set<Object> sameTypeCostAccount) {
        String accountcosttype = costAccountDyc.getString("accountcosttype");
        long proCostAccountId = costAccountDyc.getLong("id");
        if ("C".equals(accountcosttype)) {
            for (DynamicObject groupRecord : groupRecords) {
                DynamicObjectCollection entryEntitys = groupRecord.getDynamicObjectCollection("entryentity");
                for (DynamicObject recordEntry : entryEntitys) {
                    long costAccountId = 0;
                    Object objValue = recordEntry.get("costaccount");
                    if (objValue != null) {
                        if (objValue instanceof DynamicObject) {
                            if (recordEntry.getDynamicObject("costaccount") != null){
                                costAccountId = recordEntry.getDynamicObject("costaccount").getLong("id");
                            }
                        } else {
                            costAccountId = recordEntry.getLong("costaccount");
                        }
                    }
                    if (proCostAccountId == costAccountId) {
                        continue;
                    }
                    DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "accountcosttype");
                    if (costAccount != null) {
                        accountcosttype = costAccount.getString("accountcosttype");
                        if ("A".equals(accountcosttype)) {
                            sameTypeCostAccount.add(costAccountId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes the flag from the first destination row; with no destination it returns false.
     */
    private static boolean isCalByCostElement(List<GroupRow> rowList) {
        for (GroupRow row : rowList) {
            if(row.isDestBill()){
                return row.isCalByCostElement();
            }
        }
        return false;
    }

    /**
     * Converts source amounts to the destination currency on the given date. srcBillTotalCost
     * values are replaced in place at the destination amount precision. sourceTotalCost is
     * converted and returned, or returned unchanged when null or zero; isUnitCost sets its scale
     * to 10. A direct rate is used when one exists. Otherwise the amount goes through currency id
     * 6, which the error messages name US dollars, and a missing leg throws KDBizException.
     */
    private static BigDecimal exchangeAmt(Map<String, BigDecimal> srcBillTotalCost,Long srcCurrencyId, DynamicObject destCurrency,
                                          DynamicObject extable, String convertMode, Date date, BigDecimal sourceTotalCost, boolean isUnitCost) {

        boolean isIndirect =  BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrency.getLong("id"), date);
        // Mode 1 multiplies by the rate and mode 2 divides, chosen from the indirect-quote setting
        // for this currency pair. Example: 100 at rate 7 gives 700.00 in mode 1 and 14.29 in mode
        // 2 with two decimals.
        convertMode = "1";
        if (isIndirect) {
            convertMode = "2";
        }
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrencyId, destCurrency.getLong("id"), extable.getLong("id"), date, isIndirect);
        int destAmtPrecision = destCurrency.getInt("amtprecision");
        //判断是否存在直接汇率，否则经美元取间接汇率
        if (exchangeRate == null) {
            //根据汇率表的转换方式，查询源单本位币到美元的汇率。
            boolean isIndirect4TargetUSD =  BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, 6L, date);
            // Each leg of the two-step conversion picks its own mode, and the amount is rounded
            // after each leg.
            String convertMode4TargetUSD = "1";
            if (isIndirect4TargetUSD) {
                convertMode4TargetUSD = "2";
            }
            BigDecimal exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrencyId, 6L, extable.getLong("id"), date, isIndirect4TargetUSD);
            //根据汇率表的转换方式，查询美元到目标单本位币的汇率。
            boolean isIndirect4sourceUSD =  BaseDataServiceHelper.getRateConversionConfig(6L,destCurrency.getLong("id") , date);
            String convertMode4sourceUSD = "1";
            if (isIndirect4sourceUSD) {
                convertMode4sourceUSD = "2";
            }
            BigDecimal exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, destCurrency.getLong("id"), extable.getLong("id"), date, isIndirect4sourceUSD);
            //如果源单本位币与美元没有汇率，则报错。
            if (exchangeRate4TargetUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
                String msg = String.format(ResManager.loadKDString("源单本位币“%1$s”与目标单本位币“%2$s”没有汇率关系，并且源单本位币“%3$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。",
                        "GroupRelationCostCalculator_7", "fi-cal-business"), currency.getString("name"), destCurrency.getString("name"), currency.getString("name"));
                throw new KDBizException(msg);
            }
            //如果美元与目标单本位币没有汇率，则报错。
            if (exchangeRate4sourceUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
                String msg = String.format(ResManager.loadKDString("源单本位币“%1$s”与目标单本位币“%2$s”没有汇率关系，并且“美元”与目标单本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。",
                        "GroupRelationCostCalculator_8", "fi-cal-business"), currency.getString("name"), destCurrency.getString("name"), destCurrency.getString("name"));
                throw new KDBizException(msg);
            }

            if (srcBillTotalCost != null && !srcBillTotalCost.isEmpty()) {
                for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal cost = entry.getValue();
                    //根据转换方式运算
                    if ("1".equals(convertMode4TargetUSD)) {
                        cost = cost.multiply(exchangeRate4TargetUSD).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        cost = cost.divide(exchangeRate4TargetUSD, destAmtPrecision, RoundingMode.HALF_UP);
                    }
                    //根据转换方式运算
                    if ("1".equals(convertMode4sourceUSD)) {
                        cost = cost.multiply(exchangeRate4sourceUSD).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        cost = cost.divide(exchangeRate4sourceUSD, destAmtPrecision, RoundingMode.HALF_UP);
                    }
                    srcBillTotalCost.put(key, cost);
                }
            }

            // A unit cost keeps 10 decimals rather than the amount precision.
            if(sourceTotalCost !=null && sourceTotalCost.compareTo(BigDecimal.ZERO) != 0){
                if(isUnitCost){
                    destAmtPrecision = 10;
                }
                if ("1".equals(convertMode4TargetUSD)) {
                    sourceTotalCost = sourceTotalCost.multiply(exchangeRate4TargetUSD).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                } else {
                    sourceTotalCost = sourceTotalCost.divide(exchangeRate4TargetUSD, destAmtPrecision, RoundingMode.HALF_UP);
                }
                //根据转换方式运算
                if ("1".equals(convertMode4sourceUSD)) {
                    sourceTotalCost = sourceTotalCost.multiply(exchangeRate4sourceUSD).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                } else {
                    sourceTotalCost = sourceTotalCost.divide(exchangeRate4sourceUSD, destAmtPrecision, RoundingMode.HALF_UP);
                }
            }

        } else {
            if (srcBillTotalCost != null && !srcBillTotalCost.isEmpty()) {
                for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal cost = entry.getValue();
                    //根据转换方式运算
                    if ("1".equals(convertMode)) {
                        cost = cost.multiply(exchangeRate).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        cost = cost.divide(exchangeRate, destAmtPrecision, RoundingMode.HALF_UP);
                    }
                    srcBillTotalCost.put(key, cost);
                }
            }
            if(sourceTotalCost !=null && sourceTotalCost.compareTo(BigDecimal.ZERO) != 0){
                if(isUnitCost){
                    destAmtPrecision = 10;
                }
                //根据转换方式运算
                if ("1".equals(convertMode)) {
                    sourceTotalCost = sourceTotalCost.multiply(exchangeRate).setScale(destAmtPrecision, RoundingMode.HALF_UP);
                } else {
                    sourceTotalCost = sourceTotalCost.divide(exchangeRate, destAmtPrecision, RoundingMode.HALF_UP);
                }
            }
        }
        return sourceTotalCost;
    }

    /**
     * Returns the ids of every enabled account with the same book type when that type is flagged
     * cross-group, otherwise only this account's id. The set stays mutable so getActCostAccountId
     * can add to it.
     */
    private static Set<Object> getSameTypeCostAccount(DynamicObject costAccount) {
        Set<Object> costAccountIds = new HashSet<>();
        Long costAccountTypeId = costAccount.getDynamicObject("booktype").getLong("id");
        DynamicObject costAccountType = BusinessDataServiceHelper.loadSingle(costAccountTypeId, "cal_bd_costaccounttype");
        boolean isCrossAccountGroup = costAccountType.getBoolean("isingroup");
        if (isCrossAccountGroup) {
            QFilter filter = new QFilter("booktype", "=", costAccountTypeId);
            filter.and("enable", "=", true);
            DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount","id", filter.toArray());
            for (DynamicObject otherCostAccount : costAccountCol) {
                costAccountIds.add(otherCostAccount.get("id"));
            }
        } else{
            costAccountIds.add(costAccount.getPkValue());
        }
        return costAccountIds;
    }

    /**
     * Splits each cost field by destination weight, rounded to the amount precision. The entry
     * visited last gets the field total minus the earlier shares, so the parts add up exactly.
     * That last entry is also proportional when hasOtherDesEntryNotCal and hasOtherNotHandCost
     * both hold. Example: 100 over weights 1, 1, 1 gives 33.33, 33.33, then 100 - 66.66 = 33.34.
     * Which entry is last follows HashMap order.
     */
    private static void divideByWeight(Map<String, BigDecimal> resultMap,Map<String, String> srcBillNoMap,String groupSrcBillnos,
                                       Map<String, BigDecimal> srcBillTotalCost, Map<Long, BigDecimal> destWeightMap,
                                       BigDecimal totalDestQty, int destAmtprecision, Object costAccountId,
                                       Map<Long,Integer> destQtySignumMap,int srcQtySignum, boolean hasOtherDesEntryNotCal,
                                       boolean hasOtherNotHandCost) {
        Map<String, BigDecimal> currentTotalCostMap = new HashMap<>();
        int destSize = destWeightMap.size();
        int i = 0;
        for( Map.Entry<Long, BigDecimal> destentry : destWeightMap.entrySet()){
            Long calbillentryid = destentry.getKey();
            int destQtySignum  = destQtySignumMap.get(calbillentryid);
            // The amount flips only when one sign is +1 and the other -1; a zero sign on either
            // side leaves it as computed.
            boolean isNegate = (destQtySignum*srcQtySignum) == -1;
            BigDecimal qty = destentry.getValue();
            if (i == destSize - 1 && (!hasOtherDesEntryNotCal ||  !hasOtherNotHandCost)) {
                for (Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()) {
                    String costField = entry.getKey();
                    BigDecimal cost = currentTotalCostMap.get(costField);
                    cost = cost == null ? BigDecimal.ZERO : cost;
                    cost = entry.getValue().subtract(cost);
                    if(isNegate){
                       cost = cost.negate();
                    }
                    resultMap.put(costAccountId + "|" + calbillentryid + "|" + costField, cost);
                    srcBillNoMap.put(costAccountId + "|" + calbillentryid + "|" + costField, groupSrcBillnos);
                }
            } else {
                for( Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()){
                    String costField = entry.getKey();
                    // A zero weight total is rejected only on the proportional path, so a lone
                    // destination that takes the remainder never divides.
                    if (BigDecimal.ZERO.compareTo(totalDestQty) == 0) {
                        throw new KDBizException(ResManager.loadKDString("成组关系权重为零，请检查成组关系记录以及成组关系配置。",
                                "GroupRelationCostCalculator_6", "fi-cal-business"));
                    }
                    // Running totals keep the unsigned share, so the remainder for the last entry
                    // is taken before any sign flip.
                    BigDecimal cost = entry.getValue().multiply(qty).divide(totalDestQty, destAmtprecision,RoundingMode.HALF_UP);
                    BigDecimal currentTotalCost = currentTotalCostMap.get(costField);
                    if (currentTotalCost == null) {
                        currentTotalCost = cost;
                    } else {
                        currentTotalCost = currentTotalCost.add(cost);
                    }
                    if(isNegate){
                        cost = cost.negate();
                    }
                    resultMap.put(costAccountId + "|" + calbillentryid + "|" + costField, cost);
                    srcBillNoMap.put(costAccountId + "|" + calbillentryid + "|" + costField, groupSrcBillnos);
                    currentTotalCostMap.put(costField, currentTotalCost);
                }
            }
            i++;
        }
    }

    /**
     * Gives each destination field cost × destination quantity ÷ remaining source quantity,
     * rounded to the amount precision, with no remainder correction. Example: field total 1000,
     * remaining source quantity 40 and destination quantity 10 give 250.00. The sign flips when
     * the destination and source quantity signs are opposite.
     */
    private static void mutiplyByUnitCost(Map<String, BigDecimal> resultMap,Map<String, String> srcBillNoMap,String groupSrcBillnos,
                                          Map<String, BigDecimal> srcBillTotalCost, Map<Long, BigDecimal> destQtyMap,
                                          BigDecimal totalSrcQty, int destAmtprecision, Object costAccountId,
                                          Map<Long,Integer> destQtySignumMap,int srcQtySignum) {

        for( Map.Entry<Long, BigDecimal> destentry : destQtyMap.entrySet()){
            int destQtySignum  = destQtySignumMap.get(destentry.getKey());
            boolean isNegate = (destQtySignum*srcQtySignum) == -1;
            for( Map.Entry<String, BigDecimal> entry : srcBillTotalCost.entrySet()){
                String costField = entry.getKey();
                BigDecimal cost = entry.getValue().multiply(destentry.getValue()).divide(totalSrcQty, destAmtprecision,RoundingMode.HALF_UP);
                if(isNegate){
                    cost = cost.negate();
                }
                resultMap.put(costAccountId +"|"+destentry.getKey()+"|"+costField, cost);
                srcBillNoMap.put(costAccountId +"|"+destentry.getKey()+"|"+costField, groupSrcBillnos);
            }
        }
    }

    /**
     * Folds the ordered subentity rows into GroupRow objects. Consecutive rows with the same entry
     * id are sub-elements of one entry and add element costs to the same object. A calc entry that
     * is both a source and a destination yields one object per role.
     */
    private static List<GroupRow> buildRows(DataSet dataSet, Map<Long, BigDecimal> destCalBillEntryIdMap,
                                            Map<Long, BigDecimal> srcCalBillEntryIdMap, Map<String, Long> calEntryIdGroupSettingIdMap, Set<Long> isReturnBillGroupBillSetting) {
        List<GroupRow> rowList = new ArrayList<>();
        GroupRow groupRow = null;
        GroupRow destRow = null;
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            long entryid = row.getLong("entryid");
            long calentrid = row.getLong("calentryid");
            Long groupSettingId = calEntryIdGroupSettingIdMap.get(calentrid + destSuffix);
            BigDecimal srcQty = srcCalBillEntryIdMap.get(calentrid);
            boolean isSrc = srcQty != null;
            if (isSrc && (groupRow == null || groupRow.getEntryid() != entryid)) {
                groupRow = new GroupRow();
                rowList.add(groupRow);
                groupRow.setDestBill(false);
                setGroupInfo(groupRow, row, entryid, calentrid);
                groupRow.setGroupSettingId(groupSettingId);
            }
            // Each subentity row adds one sub-element cost; a repeated sub-element id keeps the
            // last value.
            if (isSrc && groupRow != null) {
                groupRow.setElementCost(row.getLong("costsubelement"), row.getBigDecimal("sub_actualcost"));
            }
            BigDecimal destWeight = destCalBillEntryIdMap.get(calentrid);
            boolean isDest = destWeight != null;
            String accounttype = row.getString("accounttype");
            if (isDest && (destRow == null || destRow.getEntryid() != entryid)) {
                // The continue also skips the rest of this row. Because destRow still holds an
                // older entry, each later row of the skipped entry fails the same check and is
                // skipped too.
                if ("D".equals(accounttype) && isReturnBillGroupBillSetting.contains(groupSettingId)) {
                    continue;
                }
                destRow = new GroupRow();
                rowList.add(destRow);
                destRow.setWeight(destWeight);
                destRow.setDestBill(isDest);
                setGroupInfo(destRow, row, entryid, calentrid);
                destRow.setGroupSettingId(groupSettingId);
            }

            if (isDest && destRow != null) {
                destRow.setElementCost(row.getLong("costsubelement"), row.getBigDecimal("sub_actualcost"));
                // A destination counts as calculated when it is flagged so, or when its account
                // type is D and its bill status is C. The last row of the entry sets the value.
                destRow.setCalculated(row.getBoolean("iscalculated") || "D".equals(accounttype) && "C".equals(row.getString("billstatus")));
            }
        }
        return rowList;
    }

    /**
     * Copies one subentity row's entry-level values onto a GroupRow. The five cost columns are
     * stored by name for non-element calculation, and the cost price source is normalized through
     * CostPriceSourceTypeEnum.getLastByCostPriceSource.
     */
    private static void setGroupInfo(GroupRow groupRow, Row row, long entryid, long calentrid) {
        groupRow.setBilNo(row.getString("billno"));
        groupRow.setCalorg(row.getLong("calorg"));
        groupRow.setCalByCostElement(row.getBoolean("calbycostelement"));
        groupRow.setEntryid(entryid);
        groupRow.setCalentryid(calentrid);
        groupRow.setAuditdate(row.getDate("auditdate"));
        groupRow.setBaseqty(row.getBigDecimal("baseqty"));
        groupRow.setCalpolicy(row.getLong("calpolicy"));
        groupRow.setCurrency(row.getLong("localcurrency"));
        groupRow.setPeriod(row.getLong("period"));
        groupRow.setColumnCost("materialcost", row.getBigDecimal("materialcost"));
        groupRow.setColumnCost("fee", row.getBigDecimal("fee"));
        groupRow.setColumnCost("manufacturecost", row.getBigDecimal("manufacturecost"));
        groupRow.setColumnCost("resource", row.getBigDecimal("resource"));
        groupRow.setColumnCost("processcost", row.getBigDecimal("processcost"));
        groupRow.setCostAccountId(row.getLong("costaccount"));
        groupRow.setBillStatus(row.getString("billstatus"));
        groupRow.setBizBillId(row.getLong("bizbillid"));
        groupRow.setChargeOffed(row.getBoolean("ischargeoffed"));
        String costpricesource = row.getString("costpricesource");
        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        groupRow.setCostpricesource(costpricesource);
        String bizentityobject = row.getString("bizentityobject");
        groupRow.setBizentityobject(bizentityobject);
        String accounttype = row.getString("accounttype");
        groupRow.setAccounttype(accounttype);

        String calparamstr = row.getString("calparamstr");
        BigDecimal unitactualcost = row.getBigDecimal("unitactualcost");
        // A missing unit cost becomes zero, which setIsMaterialInterSettleCost reads as a cue to
        // use the source total instead.
        if(null == unitactualcost){
            unitactualcost = BigDecimal.ZERO;
        }
        groupRow.setUnitactualcost(unitactualcost);
        String datatype = row.getString("datatype");
        groupRow.setDatatype(datatype);
        String calbilltype = row.getString("calbilltype");
        groupRow.setCalbilltype(calbilltype);
        Long bizbillentryid = row.getLong("bizbillentryid");
        groupRow.setBizbillentryid(bizbillentryid);
        BigDecimal intersettleprice = row.getBigDecimal("intersettleprice");
        groupRow.setIntersettleprice(intersettleprice);
        BigDecimal localsettleamount = row.getBigDecimal("localsettleamount");
        groupRow.setLocalsettleamount(localsettleamount);
        groupRow.setBiztypeid(row.getLong("biztype"));
        List<Object> paramOrgValuesList = new ArrayList<>(16);
        List<Object> paramProValuesList = new ArrayList<>(16);
        // calparamstr can hold several parameter strings joined by "##". Each is parsed, and the
        // last one recognized as an inner-org settle price and the last recognized as a
        // profit-center price are kept. A string such as "x##" splits into one part and leaves
        // both lists empty; a string without "##" is parsed whole.
        if (!StringUtils.isEmpty(calparamstr)) {
            if(calparamstr.contains("##")){
                String[] calparamstrAlls = calparamstr.split("##");
                if(calparamstrAlls != null && calparamstrAlls.length > 1){
                    for (String calparamstrAll : calparamstrAlls) {
                        if(!StringUtils.isEmpty(calparamstrAll)){
                            List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstrAll);
                            if (CostRecCalParamHelper.isInnerOrgSettlePrice(CAL_PARAM_KEYS, priceParamValues)) {
                                paramOrgValuesList = priceParamValues;
                            }
                            if (CostRecCalParamHelper.isProfitPrice(CAL_PARAM_KEYS, priceParamValues)) {
                                paramProValuesList = priceParamValues;
                            }
                        }
                    }
                }
            }else {
                List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
                if (CostRecCalParamHelper.isInnerOrgSettlePrice(CAL_PARAM_KEYS, priceParamValues)) {
                    paramOrgValuesList = priceParamValues;
                }
                if (CostRecCalParamHelper.isProfitPrice(CAL_PARAM_KEYS, priceParamValues)) {
                    paramProValuesList = priceParamValues;
                }
            }
        }
        groupRow.setParamOrgValuesList(paramOrgValuesList);
        groupRow.setParamProValuesList(paramProValuesList);
    }

    /**
     * One cost record entry in one group role. It holds the entry's quantity, currency, period,
     * cost by column and by sub-element, and the parsed price parameter lists. Only buildRows and
     * setGroupInfo fill it; the calculation methods read it.
     */
    private static class GroupRow {
        private long calorg;
        private boolean isCalByCostElement;
        private long calpolicy;
        private long period;
        private Date auditdate;
        private long currency;
        private BigDecimal baseqty;
        private long calentryid;
        private long entryid;
        private boolean isDestBill;
        private BigDecimal weight;
        /**
         * Cost by column name: materialcost, fee, manufacturecost, resource and processcost.
         */
        private Map<String, BigDecimal> columnCost = new HashMap<>();
        /**
         * Cost by sub-element id, filled one subentity row at a time.
         */
        private Map<Long, BigDecimal> elementCost = new HashMap<>();
        private Long costAccountId;
        private String billStatus;
        private Long bizBillId;
        /**
         * Boxed flag, set only for destination rows in buildRows.
         */
        private Boolean calculated;
        private Boolean chargeOffed;
        private String costpricesource;
        private String bizentityobject;
        private String accounttype;
        /**
         * Parameter values in the calc parameter key order, for the inner-org settle price and the
         * profit-center price; an empty list means the entry has no such price.
         */
        private List<Object> paramOrgValuesList = new ArrayList<>(16);
        private List<Object> paramProValuesList = new ArrayList<>(16);
        private BigDecimal unitactualcost;
        private String datatype;
        private String calbilltype;
        private Long bizbillentryid;
        private BigDecimal intersettleprice;
        private BigDecimal localsettleamount;
        private String billno;
        private Long biztypeid;
        private Long groupSettingId;

        public Boolean getChargeOffed() {
            return chargeOffed;
        }

        public void setChargeOffed(Boolean chargeOffed) {
            this.chargeOffed = chargeOffed;
        }

        public long getCalpolicy() {
            return calpolicy;
        }

        public void setCalpolicy(long calpolicy) {
            this.calpolicy = calpolicy;
        }

        public long getPeriod() {
            return period;
        }

        public void setPeriod(long period) {
            this.period = period;
        }

        public Date getAuditdate() {
            return auditdate;
        }

        public void setAuditdate(Date auditdate) {
            this.auditdate = auditdate;
        }

        public long getCurrency() {
            return currency;
        }

        public void setCurrency(long currency) {
            this.currency = currency;
        }

        public BigDecimal getBaseqty() {
            return baseqty;
        }

        public void setBaseqty(BigDecimal baseqty) {
            this.baseqty = baseqty;
        }

        public long getCalentryid() {
            return calentryid;
        }

        public void setCalentryid(long calentryid) {
            this.calentryid = calentryid;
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
         * Returns zero for an unknown sub-element, so element loops can add without null checks.
         */
        public BigDecimal getElementCost(Long elementId) {
            BigDecimal cost = elementCost.get(elementId);
            return cost == null ? BigDecimal.ZERO : cost;
        }

        public void setColumnCost(String column, BigDecimal cost) {
            columnCost.put(column, cost);
        }

        /**
         * Returns null for a column never set.
         */
        public BigDecimal getColumnCost(String column) {
            return columnCost.get(column);
        }

        public long getCalorg() {
            return calorg;
        }

        public void setCalorg(long calorg) {
            this.calorg = calorg;
        }

        public boolean isCalByCostElement() {
            return isCalByCostElement;
        }

        public void setCalByCostElement(boolean calByCostElement) {
            isCalByCostElement = calByCostElement;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public void setWeight(BigDecimal weight) {
            this.weight = weight;
        }

        public void setCostAccountId(Long costAccountId){
            this.costAccountId = costAccountId;
        }

        public Long getCostAccountId(){
            return this.costAccountId;
        }

        public void setBillStatus(String billStatus) {
            this.billStatus = billStatus;
        }

        public String getBillStatus() {
            return billStatus;
        }

        public void setBizBillId(Long bizBillId) {
            this.bizBillId = bizBillId;
        }

        public Long getBizBillId() {
            return bizBillId;
        }

        public void setCalculated(Boolean calculated) {
            this.calculated = calculated;
        }

        public Boolean isCalculated() {
            return calculated;
        }

        public String getCostpricesource() {
            return costpricesource;
        }

        public void setCostpricesource(String costpricesource) {
            this.costpricesource = costpricesource;
        }

        public String getBizentityobject() {
            return bizentityobject;
        }

        public void setBizentityobject(String bizentityobject) {
            this.bizentityobject = bizentityobject;
        }

        public String getAccounttype() {
            return accounttype;
        }

        public void setAccounttype(String accounttype) {
            this.accounttype = accounttype;
        }

        public List<Object> getParamOrgValuesList() {
            return paramOrgValuesList;
        }

        public void setParamOrgValuesList(List<Object> paramOrgValuesList) {
            this.paramOrgValuesList = paramOrgValuesList;
        }

        public List<Object> getParamProValuesList() {
            return paramProValuesList;
        }

        public void setParamProValuesList(List<Object> paramProValuesList) {
            this.paramProValuesList = paramProValuesList;
        }

        public BigDecimal getUnitactualcost() {
            return unitactualcost;
        }

        public void setUnitactualcost(BigDecimal unitactualcost) {
            this.unitactualcost = unitactualcost;
        }

        public String getDatatype() {
            return datatype;
        }

        public void setDatatype(String datatype) {
            this.datatype = datatype;
        }

        public String getCalbilltype() {
            return calbilltype;
        }

        public void setCalbilltype(String calbilltype) {
            this.calbilltype = calbilltype;
        }

        public Long getBizbillentryid() {
            return bizbillentryid;
        }

        public void setBizbillentryid(Long bizbillentryid) {
            this.bizbillentryid = bizbillentryid;
        }

        public BigDecimal getIntersettleprice() {
            return intersettleprice;
        }

        public void setIntersettleprice(BigDecimal intersettleprice) {
            this.intersettleprice = intersettleprice;
        }

        public BigDecimal getLocalsettleamount() {
            return localsettleamount;
        }

        public void setLocalsettleamount(BigDecimal localsettleamount) {
            this.localsettleamount = localsettleamount;
        }

        public void setBilNo(String billno) {
            this.billno = billno;
        }

        public String getBillno() {
            return billno;
        }

        public Long getBiztypeid() {
            return biztypeid;
        }

        public void setBiztypeid(Long biztypeid) {
            this.biztypeid = biztypeid;
        }

        public Long getGroupSettingId() {
            return groupSettingId;
        }

        public void setGroupSettingId(Long groupSettingId) {
            this.groupSettingId = groupSettingId;
        }
    }

    /**
     * Business bills of the rows whose calc entry is part of this run.
     */
    private static Set<Long>  getCurrentBizBillIds(Set<Long> calEntryIds, List<GroupRow> rowList) {
        Set<Long> currentBizBillIds = new HashSet<>(16);
        for (GroupRow groupRow : rowList) {
            boolean isCurrentCalEntryId = calEntryIds.contains(groupRow.getCalentryid());
            if(isCurrentCalEntryId){
                Long bizBillId = groupRow.getBizBillId();
                currentBizBillIds.add(bizBillId);
            }
        }
        return currentBizBillIds;
    }

    /**
     * True only for the disassembly and adjust bill forms.
     */
    private static boolean checkDisassAdjustBill(String bizentityobject) {
        return "im_disassemblebill".equals(bizentityobject) || "im_adjustbill".equals(bizentityobject);
    }

    /**
     * True for the ADD_AVERAGE, SPECIAL_ACCT and FIN_FOUT_PERIOD account types. Rows of these
     * types are left out of the specified-cost destinations and out of settle-price cost
     * adjustment.
     */
    private static boolean checkUnCalTimeAccounttype(String accounttype) {
       return  AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype) ||
                AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype) ||
                AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accounttype);
    }


    /**
     * Derives a source unit cost, then prices each row that has settle parameters at unit cost ×
     * (1 + ratio/100) + fixed price, with amount = quantity × price. Example: unit cost 10, ratio
     * 5, fixed 2 give 10.5 + 2 = 12.5, and quantity 4 gives 50.00. Material-cost settings also
     * overwrite result entries. Collected updates are written in one batch at the end.
     */
    private static void setIsMaterialInterSettleCost(BigDecimal srcTotalCost, BigDecimal srcTotalQty, List<GroupRow> rowList, int amtprecision, Set<String> ominBizEntityNumSet,
                                                     boolean calbycostelement, Map<String, BigDecimal> resultMap, Map<Long, CostSubElement> elementMap, List<String> elementList,
                                                     Object costAccountId, String accountcosttype, Long srcCurrencyId, DynamicObject destCurrency,
                                                     DynamicObject extable,String convertmode,Date srcDate) {

        // srcTotalCost is the raw first-pass sum, so it is converted here apart from
        // srcBillTotalCost.
        if (!srcCurrencyId.equals(destCurrency.getPkValue())) {
            // 上游成组类型单据折算本位币
            srcTotalCost = exchangeAmt(null, srcCurrencyId, destCurrency, extable, convertmode, srcDate,srcTotalCost,false);
        }

        List<Object[]> updateInterSettleParams = new ArrayList<>(16);
        Set<Long> srcEntryIdSet = new HashSet<>(16);
        BigDecimal srcUnitActualCost =  BigDecimal.ZERO;
        Map<String, BigDecimal> destCostMap = new HashMap<>(16);
        Map<Long, GroupRow> transInBizEntryRowMap = new HashMap<>(16);
        Set<Long> transInEntryIds = new HashSet<>(16);
        BigDecimal srcIntersettleprice = BigDecimal.ZERO;
        BigDecimal srcLocalsettleamount= BigDecimal.ZERO;
        Set<String> sourceElementKeys = new HashSet<>(16);
        // First loop. Destination element costs go into destCostMap under comma keys, and source
        // element keys go into sourceElementKeys with pipes. The last source row supplies the unit
        // cost and the settle price and amount used for charged-off transfers. Transfer-in rows of
        // data type A and bill type IN are indexed by business entry id.
        for(GroupRow row : rowList){
            boolean isDestBill = row.isDestBill();
            if(isDestBill) {  //目标单的成本
                if(calbycostelement){
                    for (String elementId : elementList) {
                        Long tmpSubEleId = Long.parseLong(elementId);
                        BigDecimal cost = row.getElementCost(tmpSubEleId);
                        // The key uses the account passed in, while setProfitCenterMaterialcost
                        // builds its own key from the row's account.
                        String key = costAccountId +","+row.getCalentryid()+","+tmpSubEleId;
                        destCostMap.put(key, cost);
                    }
                }
            }else { //源单成组的成本
                if(calbycostelement){
                    for (String elementId : elementList) {
                        Long tmpSubEleId = Long.parseLong(elementId);
                        String key = costAccountId +"|"+row.getCalentryid()+"|"+tmpSubEleId;
                        sourceElementKeys.add(key);
                    }
                }

                srcEntryIdSet.add(row.getEntryid());
                srcUnitActualCost = row.getUnitactualcost();
                if (!srcCurrencyId.equals(destCurrency.getPkValue())) {
                    // 上游成组类型单据折算本位币
                    srcUnitActualCost = exchangeAmt(null, srcCurrencyId, destCurrency, extable, convertmode, srcDate,srcUnitActualCost,true);
                }
                //源单据缓存
                srcIntersettleprice = row.getIntersettleprice();
                srcLocalsettleamount = row.getLocalsettleamount();
            }

            /*数据类型为A的调入单*/
            boolean isProfitTransInBill = "A".equals(row.getDatatype()) && "IN".equals(row.getCalbilltype()) && "im_transinbill".equals(row.getBizentityobject());
            if(isProfitTransInBill){
                transInBizEntryRowMap.put(row.getBizbillentryid(),row);
                transInEntryIds.add(row.getEntryid());
            }
        }
        //源单成本处理
        BigDecimal srcTotalActualCost = BigDecimal.ZERO;
        if(srcTotalCost !=null && srcTotalCost.compareTo(BigDecimal.ZERO) != 0){
            srcTotalActualCost = srcTotalCost;
        }
        // The unit cost starts from the last source row's own value. With more than one source
        // entry it is replaced by total cost ÷ quantity at 10 decimals, and if it is still null or
        // zero, by the total cost itself. Example: two source entries, total 300, quantity 40 give
        // 7.5.
        if(srcTotalQty !=null && srcTotalQty.compareTo(BigDecimal.ZERO) != 0 && srcEntryIdSet.size()>1){
             srcUnitActualCost = srcTotalActualCost.divide(srcTotalQty,10, RoundingMode.HALF_UP);
        }
        if(null == srcUnitActualCost || srcUnitActualCost.compareTo(BigDecimal.ZERO) == 0){
            srcUnitActualCost = srcTotalCost;
        }

        //根据源单的条件更新内部结算价
        Set<Long> bizbillIdSets = new HashSet<>(16);
        // Second loop, collects (price, amount, entry id) updates and the business bill ids whose
        // records they touch.
        for(GroupRow row : rowList){
            boolean omInBill = false;
            if(ominBizEntityNumSet != null &&!ominBizEntityNumSet.isEmpty() && ominBizEntityNumSet.contains(row.getBizentityobject())){
                omInBill = true;
            }
            if(row.isDestBill()){
                /*调拨的目标单*/
                Boolean chargeOffed = row.getChargeOffed();
                // A charged-off transfer-in or transfer-out destination of data type A takes the
                // source settle price and the negated source settle amount.
                if("A".equals(row.getDatatype()) && chargeOffed !=null && chargeOffed && ("im_transinbill".equals(row.getBizentityobject()) || "im_transoutbill".equals(row.getBizentityobject())) ){
                    updateInterSettleParams.add(new Object[]{srcIntersettleprice,srcLocalsettleamount.negate(),row.getEntryid()});
                    bizbillIdSets.add(row.getBizBillId());
                }

                /*内部组织结算价的目标单*/
                List<Object> paramOrgValuesList = row.getParamOrgValuesList();
                // An inner-org settle price changes cost only when ismaterialcost is set; its
                // price is not written to the entry.
                if(paramOrgValuesList !=null && paramOrgValuesList.size()>0){
                    /*按源单的单位成本计算目标单的内部结算价*/
                    Boolean ismaterialcost = (Boolean) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramOrgValuesList, "ismaterialcost");
                    if(ismaterialcost != null && ismaterialcost ){
                        BigDecimal addRatio = (BigDecimal)CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramOrgValuesList, "ratio");
                        if(null == addRatio){
                            addRatio = BigDecimal.ZERO;
                        }
                        BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramOrgValuesList, "fixedprice");
                        if(null == addFixedPrice){
                            addFixedPrice = BigDecimal.ZERO;
                        }
                        // The ratio is a percentage divided at 10 decimals, and the price is
                        // rounded to 10 decimals before the fixed price is added.
                        BigDecimal innerSettlePrice = srcUnitActualCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_UP))).setScale(10,RoundingMode.HALF_UP).add(addFixedPrice);
                        BigDecimal innerSettleAmt = row.getBaseqty().multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);

                        // 非计算时点核算类型的单据才调整成本
                        String accounttype = row.getAccounttype();
                        if(!checkUnCalTimeAccounttype(accounttype)) {
                            setProfitCenterMaterialcost(calbycostelement, omInBill, row, resultMap, elementMap, innerSettleAmt,destCostMap,sourceElementKeys,true);
                        }
                    }
                }

                /*利润中心结算价的目标单*/
                List<Object> paramProValuesList = row.getParamProValuesList();
                if(paramProValuesList !=null && paramProValuesList.size()>0){
                    /*按源单的单位成本计算目标单的内部结算价*/
                    BigDecimal addRatio = (BigDecimal)CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "ratio");

                    if(null == addRatio){
                        addRatio = BigDecimal.ZERO;
                    }
                    BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "fixedprice");
                    if(null == addFixedPrice){
                        addFixedPrice = BigDecimal.ZERO;
                    }
                    BigDecimal innerSettlePrice = srcUnitActualCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_UP))).setScale(10,RoundingMode.HALF_UP).add(addFixedPrice);
                    BigDecimal innerSettleAmt = row.getBaseqty().multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
                    //更新内部结算价
                    Boolean isintersettle = (Boolean) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "isintersettle");
                    Long entryid = row.getEntryid();
                    if(isintersettle != null && isintersettle ){
                        // Transfer-in entries are skipped here; the source-row branch below
                        // updates them from their matching source.
                        if(!transInEntryIds.contains(entryid)) {
                            updateInterSettleParams.add(new Object[]{innerSettlePrice, innerSettleAmt, entryid});
                            bizbillIdSets.add(row.getBizBillId());
                        }
                    }

                    Boolean ismaterialcost = (Boolean) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "ismaterialcost");
                    if(ismaterialcost != null && ismaterialcost){
                        // Profit-center prices overwrite destination material cost only in
                        // accounts of cost type C.
                        if("C".equals(accountcosttype)){
                            if(!transInEntryIds.contains(entryid)){
                                // 非计算时点核算类型的单据才调整成本
                                String accounttype = row.getAccounttype();
                                if(!checkUnCalTimeAccounttype(accounttype)) {
                                    setProfitCenterMaterialcost(calbycostelement, omInBill, row, resultMap, elementMap, innerSettleAmt,destCostMap,sourceElementKeys,true);
                                }
                            }
                        }
                    }
                }
            } else {
                /*利润中心结算价的源单*/
                List<Object> paramProValuesList = row.getParamProValuesList();
                if(paramProValuesList !=null && paramProValuesList.size()>0){
                    // A source row prices from its own unit cost, or from the source total when
                    // that is zero; a missing quantity counts as zero.
                    BigDecimal srctTempUnitCost = row.getUnitactualcost();
                    if(null == srctTempUnitCost || srctTempUnitCost.compareTo(BigDecimal.ZERO) == 0){
                        srctTempUnitCost = srcTotalCost;
                    }
                    BigDecimal srcTempQty = row.getBaseqty();
                    if(null == srcTempQty){
                        srcTempQty = BigDecimal.ZERO;
                    }
                    Boolean isintersettle = (Boolean) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "isintersettle");
                    if(isintersettle != null && isintersettle){
                        BigDecimal addRatio = (BigDecimal)CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "ratio");
                        if(null == addRatio){
                            addRatio = BigDecimal.ZERO;
                        }
                        BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue(CAL_PARAM_KEYS, paramProValuesList, "fixedprice");
                        if(null == addFixedPrice){
                            addFixedPrice = BigDecimal.ZERO;
                        }
                        Long entryid = row.getEntryid();
                        BigDecimal innerSettlePrice = srctTempUnitCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_UP))).setScale(10,RoundingMode.HALF_UP).add(addFixedPrice);
                        BigDecimal innerSettleAmt = srcTempQty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
                        Long bizbillentryid = row.getBizbillentryid();
                        GroupRow inRow = transInBizEntryRowMap.get(bizbillentryid);
                        String accounttype = null;
                        // With a matching transfer-in row and a non-zero amount, the source entry
                        // gets the price in the source currency. The transfer-in entry gets the
                        // price converted to the destination currency, with the amount recomputed
                        // from the source quantity. The transfer-in row's cost is then set with
                        // isDesc false, so source element keys are not zeroed.
                        if(inRow !=null){
                            accounttype = inRow.getAccounttype();
                            if(innerSettleAmt !=null && innerSettleAmt.compareTo(BigDecimal.ZERO) !=0 && !checkUnCalTimeAccounttype(accounttype)){
                                updateInterSettleParams.add(new Object[]{innerSettlePrice,innerSettleAmt,entryid});
                                bizbillIdSets.add(inRow.getBizBillId());
                                if (!srcCurrencyId.equals(destCurrency.getPkValue())) {
                                    // 上游成组类型单据折算本位币
                                    innerSettlePrice = exchangeAmt(null,srcCurrencyId, destCurrency, extable, convertmode, srcDate,innerSettlePrice,true);
                                    innerSettleAmt   = srcTempQty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
                                }
                                updateInterSettleParams.add(new Object[]{innerSettlePrice,innerSettleAmt,inRow.getEntryid()});
                                setProfitCenterMaterialcost(calbycostelement, omInBill, inRow, resultMap, elementMap, innerSettleAmt,destCostMap,sourceElementKeys,false);
                                bizbillIdSets.add(row.getBizBillId());
                            }
                        }else {
                            // With no matching transfer-in row, accounttype stays null and matches
                            // none of the three types, so the source entry is updated.
                            if (!checkUnCalTimeAccounttype(accounttype)) {
                                updateInterSettleParams.add(new Object[]{innerSettlePrice, innerSettleAmt, entryid});
                                bizbillIdSets.add(row.getBizBillId());
                            }
                        }

                    }
                }
            }
        }
        // The hint limits the update on the sharded cost record table to the collected business
        // bill ids. finally closes the context even when the batch throws.
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord", new HintCondition[] {new HintCondition("fbizbillid", FilterType.in_range, bizbillIdSets)});
        try {
            if (!updateInterSettleParams.isEmpty()) {
                // Each parameter array binds price, amount and entry id in that order.
                String updatesql = "update t_cal_calcostrecordentry set fintersettleprice = ?,flocalsettleamount = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatesql, updateInterSettleParams);
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }


    /**
     * Writes the settle amount into a row's result entries. By element, a destination call (isDesc
     * true) first zeroes every source element key. The amount then goes to the default processing
     * element for an outsourced receipt, else to the default material element. Other elements of
     * the same type (005 or 001) are zeroed, and the rest take their destination cost. Without
     * elements the amount goes to processcost or materialcost.
     */
    private static void setProfitCenterMaterialcost(boolean calbycostelement, boolean omInBill, GroupRow row, Map<String, BigDecimal> resultMap, Map<Long, CostSubElement> elementMap, BigDecimal innerSettleAmt, Map<String, BigDecimal> destCostMap,Set<String> sourceElementKeys,boolean isDesc) {
        if(calbycostelement) {
            if(isDesc){
                for (String key : sourceElementKeys) {
                    resultMap.put(key, BigDecimal.ZERO);
                }
            }
            //存在委外/生产类型的源单时--确认分摊的加工费
            if (omInBill) {
                Long processEleId = CostElementHelper.getDefProcessEleId4MatWf();
                String key = row.getCostAccountId() + "|" + row.getCalentryid() + "|" + processEleId;
                resultMap.put(key, innerSettleAmt);
                // destCostMap holds every destination of the group, so these writes reach other
                // destinations' keys too. Its comma keys are rewritten with pipes to match
                // resultMap.
                for (Map.Entry<String, BigDecimal> entry : destCostMap.entrySet()) {
                    String subkey = entry.getKey();
                    if (StringUtils.isEmpty(subkey)){
                        continue;
                    }
                    String[] keys = subkey.split(",");
                    Long tmpSubEleId = Long.parseLong(keys[2]);
                    key = keys[0] + "|" + keys[1] + "|" + keys[2];
                    // 其他加工类要素，置为零
                    boolean isProcessEle = "005".equals(elementMap.get(tmpSubEleId).getType());
                    // Processing elements other than the default one are zeroed, so the whole
                    // amount sits on one element.
                    if (isProcessEle && !tmpSubEleId.equals(processEleId)) {
                        resultMap.put(key, BigDecimal.ZERO);
                        continue;
                    }
                    if (!tmpSubEleId.equals(processEleId)) {
                        resultMap.put(key, entry.getValue());
                    }
                }
            } else {
                //生产与委外  以外的类型源单时--确认分摊的材料费
                Long matEleId = CostElementHelper.getDefMatEleId4MatWf();
                String key = row.getCostAccountId() + "|" + row.getCalentryid() + "|" + matEleId;
                resultMap.put(key, innerSettleAmt);
                for (Map.Entry<String, BigDecimal> entry : destCostMap.entrySet()) {
                    String subkey = entry.getKey();
                    if (StringUtils.isEmpty(subkey)){
                        continue;
                    }
                    String[] keys = subkey.split(",");
                    Long tmpSubEleId = Long.parseLong(keys[2]);
                    key = keys[0] + "|" + keys[1] + "|" + keys[2];
                    // 其他材料类要素，置为零
                    boolean isMatEle = "001".equals(elementMap.get(tmpSubEleId).getType());
                    // Material elements other than the default one are zeroed; non-material
                    // elements keep the destination's own cost.
                    if (isMatEle && !tmpSubEleId.equals(matEleId)) {
                        resultMap.put(key, BigDecimal.ZERO);
                        continue;
                    }
                    if (!tmpSubEleId.equals(matEleId)) {
                        resultMap.put(key, entry.getValue());
                    }
                }
            }
        }else {
            if (omInBill) {
                String key = row.getCostAccountId() + "|" + row.getCalentryid() + "|processcost";
                resultMap.put(key, innerSettleAmt);
            } else {
                String key = row.getCostAccountId() + "|" + row.getCalentryid() + "|materialcost";
                resultMap.put(key, innerSettleAmt);
            }
        }
    }

    /**
     * Reads sub-elements whose syncflag is 1, joined to their parent element and ordered by
     * number; the linked map keeps that order. A sub-element linked to several elements keeps the
     * last pair read.
     */
    private static Map<Long, CostSubElement> getElementMap() {
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
                "cad_subelement", "id,number,name,type", q.toArray(), null)) {
            try (DataSet relationSet = QueryServiceHelper.queryDataSet(GroupRelationCostCalculator.class.getName(),
                    "cad_elementdetail", "element,subelement", null, null)) {
                try (DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement").select(new String[] {"id", "number", "name", "type", "element"}).finish().orderBy(new String[] {"number"})) {
                    Map<Long, CostSubElement> map = new LinkedHashMap<>(16);
                    while (finalSet.hasNext()) {
                        Row row = finalSet.next();
                        Long id = row.getLong("id");
                        map.put(id, new CostSubElement(id, row.getLong("element"), row.getString("name"), row.getString("type")));
                    }
                    return map;
                }
            }
        }
    }
}
