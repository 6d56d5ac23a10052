/*
 * Reconciles cost between grouped source and target cost record entries in each cost account's
 * current period, and writes the differences as cost adjustment bills or as standard cost
 * difference details. autoAdj groups accounts by their current period and runs
 * GroupBillCostDataCheck once per period. Each resulting exception carries a "groupentids" map
 * that pairs a source entry id set (key "0") with a target set (key "1") for each group.
 * Exceptions are handled in batches. Each batch loads cost record sub-entry rows, joined with
 * prior adjustment and difference sums, skips groups that fail the checks, and computes
 * per-sub-element source minus target. Results are buffered in adjustInfoMap and orderDiffHolder,
 * which are flushed and reset at the end of every batch. The period's book date filters and
 * curAcctIds are instance state set before its batches run, so every query depends on that order.
 */
package kd.fi.cal.business.adjbill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.item.GroupBillCostDataCheck;
import kd.fi.cal.business.groupacct.ExFieldHelper;
import kd.fi.cal.business.groupacct.StdOrderDiffHolder;
import kd.fi.cal.business.groupacct.SubEleInfo;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

public class GroupCostAutoAdj {
    /**
     * Replaced by the constructor argument; inside autoAdj a local of the same name holds only the
     * accounts of the period being processed.
     */
    private Set<Long> acctIds=new HashSet<>(16);
    /**
     * Lazy cache filled by getCurPeriodIdByCache, with 0 stored for accounts that have no current
     * period; it lives as long as this object and is shared by all batches.
     */
    private Map<Long,Long> costAcctIdCurPeriodIdMap=new HashMap<>(16);
    /**
     * Adjustment bills buffered by createAdjBill, keyed by cost adjust entry id; flushed and
     * cleared at the end of each batch.
     */
    private Map<Long,CostAdjustInfo> adjustInfoMap=new HashMap<>(16);
    /**
     * Collects standard cost difference heads, entries and details; a fresh holder replaces it
     * after each batch is written.
     */
    private StdOrderDiffHolder orderDiffHolder=new StdOrderDiffHolder();
    /**
     * One row per cost record sub-entry (cost sub-element). Later code reads these aliases by name
     * through getFieldIndex, so renaming an alias breaks those lookups.
     */
    public static final String COSTRECORD_SELECT_FIELDS="billno,costaccount,costaccount.number as costaccountnum,localcurrency.amtprecision as amtprecision," +
            "entry.id as entryid,entry.material.number as matnum,entry.materialcost as materialcost,entry.fee as fee," +
            "entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource, entry.actualcost as actualcost," +
            "entry.subentrycostelement.costsubelement.name as costsubelementname,entry.subentrycostelement.costsubelement as costsubelement," +
            "entry.subentrycostelement.costelement as costelement," +
            "entry.subentrycostelement.sub_actualcost as sub_actualcost,"+
            "period,"+
            "entry.baseqty as baseqty,billstatus,entry.costpricesource as costpricesource,"+
            "entry.bizbillentryid as bizbillentryid,bookdate,id,calbilltype,entry.accounttype as accounttype";

    /**
     * Maps adjustment bill columns onto the cost record aliases; after the groupBy in
     * getCostRecAdjDiffDs only entryid, costsubelement and the summed sub_adjustamt are used.
     */
    public static final String ADJUST_SELECT_FIELDS="entryentity.invbillnum as billno,costaccount,costaccount.number as costaccountnum," +
            "currency.amtprecision as amtprecision,"+
            "entryentity.invbillentryid as entryid,entryentity.material.number as matnum,"+
            "entryentity.adjustamt as materialcost,"+
            "0 as fee,0 as processcost,0 as manufacturecost,0 as resource, "+
            "entryentity.adjustamt as actualcost,entryentity.subentryentity.costsubelement.name as costsubelementname," +
            "entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt,period";
    /**
     * Same shape as ADJUST_SELECT_FIELDS, for rows of standard cost difference bills.
     */
    public static final String STDDIFF_SELECT_FIELDS= "entryentity.invbillnum as billno,costaccount as costaccount,costaccount.number as costaccountnum," +
            "currency.amtprecision as amtprecision,"+
            "entryentity.invbillentryid as entryid,entryentity.material.number as matnum,"+
            "entryentity.adjustamt as materialcost,"+
            "0 as fee,0 as processcost,0 as manufacturecost,0 as resource, "+
            "entryentity.adjustamt as actualcost,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt,period as period";

    /**
     * Book date bounds taken from the data check of the current period. getCostRecDs applies both
     * bounds; getAdjDs and getDiffDs apply only the lower one.
     */
    private QFilter curMinBookDateFilter=null;
    private QFilter curMaxBookDateFilter=null;
    /**
     * Accounts of the period being processed; every batch query filters costaccount by this set.
     */
    private Set<Long> curAcctIds=new HashSet<>(16);
    /**
     * Optional restriction: when null or empty, materials are not limited and no group is dropped
     * by bill number.
     */
    private Set<String> billNums;
    /**
     * Balance dimension fields plus extension fields; each is added as an aliased column when the
     * cost record is reloaded for standard cost differences.
     */
    private final Set<String> dimField;
    /**
     * Materials of the cost records named in billNums, or null when billNums is unset or empty.
     */
    private Set<Long> matIds;

    /**
     * Builds the dimension field set once here, so getCostRec4StdDiff reuses it for every
     * difference bill.
     */
    public GroupCostAutoAdj(Set<Long> acctIds){
        this.acctIds=acctIds;
        this.dimField=getBalDimAndExFieldSet();
    }

    public void autoAdj(){
        // Resolved first because createDataCheckParam passes matIds to every period's check.
        this.matIds=getMatIdsByBillNum();
        Map<Long, DynamicObject> acctIdCurrentPeriodMap= PeriodHelper.getCurrentPeriods(acctIds);
        Iterator<Map.Entry<Long, DynamicObject>> acctIdCPIterator = acctIdCurrentPeriodMap.entrySet().iterator();
        // Accounts without a current period are dropped here; otherwise the later getLong("id")
        // calls would dereference a null period.
        while(acctIdCPIterator.hasNext()){
            Map.Entry<Long, DynamicObject> acctIdCPEnt = acctIdCPIterator.next();
            if(acctIdCPEnt.getValue()==null){
                acctIdCPIterator.remove();
            }
        }
        // Several accounts can share one period object; this map keeps one object per period id,
        // so the loop can fetch dates for a period key.
        Map<Long,DynamicObject> periodIdDycMap=new HashMap<>(16);
        for(DynamicObject periodDyc:acctIdCurrentPeriodMap.values()){
            periodIdDycMap.put(periodDyc.getLong("id"),periodDyc);
        }

        // Grouping by period lets each period run a single data check that covers all of its
        // accounts.
        Map<Long, Set<Long>> periodIdAcctIdsMap=getPeriodIdAcctIdsMap(acctIdCurrentPeriodMap);
        for(Map.Entry<Long, Set<Long>> entry:periodIdAcctIdsMap.entrySet()){
            Long periodId=entry.getKey();
            DynamicObject currentPeriod = periodIdDycMap.get(periodId);
            Set<Long> acctIds = entry.getValue();

            List<ExceptionObj> exceptionObjs=null;
            try(TraceSpan span = Tracer.create("GroupCostAutoAdj-GroupBillCostDataCheck-"
                    + RequestContext.get().getTraceId(),"GroupCostAutoAdj-GroupBillCostDataCheck")) {
                GroupBillCostDataCheck groupCheck =new GroupBillCostDataCheck();
                DataCheckParam param=createDataCheckParam(currentPeriod,acctIds);
                exceptionObjs = groupCheck.collectExceptionObj(param);
                // These filters are read by the batch queries below, so they must be captured
                // before the batches run.
                this.curMinBookDateFilter=groupCheck.getMinBookDateFilter();
                this.curMaxBookDateFilter=groupCheck.getMaxBookDateFilter();
            }
            // Set before the batches for the same reason: getCostRecDs, getAdjDs and getDiffDs all
            // filter by curAcctIds.
            this.curAcctIds=acctIds;
            // Exceptions without a group map are removed so that every later cast and iteration
            // over "groupentids" sees a non-null map.
            removeInvalidData(exceptionObjs);

            // Batches of at most 1000 exceptions, each written on its own; for example, 2500
            // exceptions run as 1000, 1000 and 500.
            Lists.partition(exceptionObjs,1000).forEach(checkResults->{
                try(TraceSpan span = Tracer.create("GroupCostAutoAdj-autoAdj-" + RequestContext.get().getTraceId(),"GroupCostAutoAdj-autoAdj")) {
                    dealGroupDiffByBatch(checkResults);
                }
            });


        }



    }

    /**
     * Inverts account to period. For example, accounts 1 and 2 on period 10 and account 3 on
     * period 11 give {10: [1, 2], 11: [3]}.
     */
    private Map<Long, Set<Long>> getPeriodIdAcctIdsMap(Map<Long, DynamicObject> acctIdCurrentPeriodMap) {
        Map<Long, Set<Long>> periodIdAcctIdsMap=new HashMap<>(16);
        for(Map.Entry<Long, DynamicObject> entry:acctIdCurrentPeriodMap.entrySet()){
            Long acctId=entry.getKey();
            DynamicObject periodDyc=entry.getValue();
            Set<Long> acctIds = periodIdAcctIdsMap.computeIfAbsent(periodDyc.getLong("id"), k -> new HashSet<>(16));
            acctIds.add(acctId);
        }
        return periodIdAcctIdsMap;

    }

    /**
     * The check covers the period's begin to end dates for the given accounts; matIds may be null,
     * which leaves material unrestricted in the parameter.
     */
    private DataCheckParam createDataCheckParam(DynamicObject currentPeriod,Set<Long> acctIds){
        DataCheckParam param=new DataCheckParam();
        param.setCostAccount(acctIds);
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        param.setStartDate(beginDate);
        param.setEndDate(endDate);
        param.setMaterial(matIds);
        return param;

    }

    /**
     * Returns null, not an empty set, when no bill numbers are set; duplicate materials across
     * entries collapse in the set.
     */
    private Set<Long> getMatIdsByBillNum() {
        Set<Long> matIds=null;
        if(this.billNums!=null&&this.billNums.size()>0){
            matIds=new HashSet<>(16);
            QFilter billNoF=new QFilter("billno","in",this.billNums);
            DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.material material", billNoF.toArray(), null);
            for(Row row:costRecDs){
                matIds.add(row.getLong("material"));
            }
        }
        return matIds;
    }

    /**
     * Order matters: rows for every entry id of the batch are loaded once, groups are evaluated
     * against them, and only then are the buffered bills written.
     */
    private void dealGroupDiffByBatch(List<ExceptionObj> checkResults){
        Set<Long> allSrcTgtEntIds=getAllSrcTgtEntIds(checkResults);
        DataSet costRecDs = getCostRecAdjDiffDs(allSrcTgtEntIds);
        RowMeta rowMeta = costRecDs.getRowMeta();
        Map<Long, Map<Long, RowX>> costRecEIdAdjMap = getCostRecEidAdjMap(costRecDs, rowMeta);
        dealGroupDiff(checkResults, rowMeta, costRecEIdAdjMap);
        // Written with the holder's true flag, then replaced so the next batch does not write
        // these rows again.
        orderDiffHolder.doWrite2Db(true);
        //提交完成后，需要将ordhodiffholder重新初始化
        orderDiffHolder=new StdOrderDiffHolder();
        // Cleared after the flush so the next batch starts with an empty buffer.
        CostAdjustInfo.flushCostAdjustByTx(adjustInfoMap);
        adjustInfoMap.clear();

    }

    /**
     * Unions both the source and target sets of every group, so one IN query loads all rows the
     * batch needs.
     */
    private Set<Long> getAllSrcTgtEntIds(List<ExceptionObj> checkResults) {
        Set<Long> allSrcTgtEntIds=new HashSet<>(16);
        for(ExceptionObj exceptionObj:checkResults){
            Map<String, Object> keyCustomInfoMap = exceptionObj.getKeyCustomInfoMap();
            Map<Object,Map<String,Set<Long>>> groupIdTypeEntIdsMap=(Map<Object,Map<String,Set<Long>>>)keyCustomInfoMap.get("groupentids");
            for(Map<String,Set<Long>> typeEntIdsMap:groupIdTypeEntIdsMap.values()){

                for(Set<Long> entIds:typeEntIdsMap.values()){
                    allSrcTgtEntIds.addAll(entIds);
                }
            }
        }
        return allSrcTgtEntIds;
    }

    /**
     * Removes through the iterator, so the caller's list is modified in place.
     */
    private void removeInvalidData(List<ExceptionObj> exceptionObjs) {
        Iterator<ExceptionObj> iterator = exceptionObjs.iterator();
        while(iterator.hasNext()){
            ExceptionObj exceptionObj=iterator.next();
             Map<String, Object> keyCustomInfoMap = exceptionObj.getKeyCustomInfoMap();
             Map<Object,Map<String,Set<Long>>> groupIdTypeEntIdsMap=(Map<Object,Map<String,Set<Long>>>)keyCustomInfoMap.get("groupentids");
             if(groupIdTypeEntIdsMap==null){
                iterator.remove();
            }
        }
    }

    /**
     * The sub-element to element map is built once per batch and shared by every group.
     */
    private void dealGroupDiff(List<ExceptionObj> checkResults,RowMeta rowMeta,Map<Long, Map<Long, RowX>> costRecEIdAdjMap) {
        Map<Long, Long> subEleIdEleIdMap=getSubEleIdEleIdMap(rowMeta,costRecEIdAdjMap);
        for(ExceptionObj exceptionObj:checkResults){
            Map<String, Object> keyCustomInfoMap = exceptionObj.getKeyCustomInfoMap();
            Map<Object,Map<String,Set<Long>>> groupIdTypeEntIdsMap=(Map<Object,Map<String,Set<Long>>>)keyCustomInfoMap.get("groupentids");
            Map<Object,String> groupIdGroupFieldsMap=(Map<Object,String>)exceptionObj.getKeyCustomInfoMap().get("groupidgroupfields");
            for(Map.Entry<Object,Map<String,Set<Long>>> groupIdTypeEntIdsEntry:groupIdTypeEntIdsMap.entrySet()){
                // A failing group is skipped without writing anything; other groups of the same
                // exception are still processed.
                boolean checkFail=checkFail(rowMeta, costRecEIdAdjMap, groupIdTypeEntIdsEntry);
                if (checkFail){
                    continue;
                }

                Object groupId=groupIdTypeEntIdsEntry.getKey();
                String groupFields= groupIdGroupFieldsMap.get(groupId);
                //groupFields不可能为空
                boolean isGroupByCostElement=isGroupByCostElement(groupFields);
                if(isGroupByCostElement){
                    dealGroupDiffByEle(rowMeta, costRecEIdAdjMap,subEleIdEleIdMap, groupIdGroupFieldsMap, groupIdTypeEntIdsEntry);
                }else {
                    dealGroupDiffByCostField(rowMeta, costRecEIdAdjMap,subEleIdEleIdMap, groupIdGroupFieldsMap, groupIdTypeEntIdsEntry);

                }
            }

        }

    }

    /**
     * Needs both the "0" and "1" sets in the map, since addAll on a null set throws. All three
     * checks run, and any one of them failing skips the group.
     */
    private boolean checkFail(RowMeta rowMeta, Map<Long, Map<Long, RowX>> costRecEIdAdjMap,Map.Entry<Object,Map<String,Set<Long>>> groupIdTypeEntIdsEntry) {
        boolean result = false;
        Map<String, Set<Long>> typeEntIdsMap = groupIdTypeEntIdsEntry.getValue();
        Set<Long> allEntIds = new HashSet<>(16);
        Set<Long> srcEntIds = typeEntIdsMap.get("0");
        Set<Long> tgtEntIds = typeEntIdsMap.get("1");
        allEntIds.addAll(srcEntIds);
        allEntIds.addAll(tgtEntIds);
        boolean isHasBillNotAuditOrDel = isHasBillNotAuditOrDel(rowMeta, costRecEIdAdjMap, allEntIds);

        //过滤分录如没有过滤的单据则去掉
        boolean isNotHasFilterBillNo = isNotHasFilterBillNo(rowMeta, costRecEIdAdjMap, allEntIds);
        boolean isHasEmptyCostPriceSrc = isHasEmptyCostPriceSrc(rowMeta, costRecEIdAdjMap, allEntIds);

        result = isHasBillNotAuditOrDel || isNotHasFilterBillNo || isHasEmptyCostPriceSrc;
        return result;
    }

    /**
     * Returns true as soon as any row of the group has an empty cost price source after
     * getLastByCostPriceSource normalises it. Entries with no loaded rows are passed over here;
     * isHasBillNotAuditOrDel already fails them.
     */
    private boolean isHasEmptyCostPriceSrc(RowMeta rowMeta,Map<Long, Map<Long, RowX>> costRecEIdAdjMap, Set<Long> allEntIds) {
        boolean isHasEmptyCostPriceSrc=false;

        for(Long srcEntId:allEntIds){
            Map<Long, RowX> eleSrcRowInfoMap = costRecEIdAdjMap.get(srcEntId);
            if(eleSrcRowInfoMap==null){
                continue;
            }
            for(RowX checkRow:eleSrcRowInfoMap.values()){
                String costPriceSrc = checkRow.getString(rowMeta.getFieldIndex("costpricesource"));
                costPriceSrc= CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSrc);
                if(StringUtils.isEmpty(costPriceSrc)){
                    isHasEmptyCostPriceSrc=true;
                    break;
                }
            }
            if(isHasEmptyCostPriceSrc){
                break;
            }
        }
        return isHasEmptyCostPriceSrc;
    }

    /**
     * True only when billNums is non-empty and no row of the group carries one of its bill
     * numbers. For example, with billNums {X} and rows billed Y and Z it returns true and the
     * group is skipped; with billNums null it returns false.
     */
    private boolean isNotHasFilterBillNo(RowMeta rowMeta,Map<Long, Map<Long, RowX>> costRecEIdAdjMap, Set<Long> allEntIds){
        boolean isNotHasFilterBillNo=false;
        boolean hasBillNums=false;
        for(Long srcEntId:allEntIds){
            Map<Long, RowX> eleSrcRowInfoMap = costRecEIdAdjMap.get(srcEntId);
            if(eleSrcRowInfoMap==null){
                continue;
            }
            for(RowX checkRow:eleSrcRowInfoMap.values()){
                String billNo = checkRow.getString(rowMeta.getFieldIndex("billno"));
                if(billNums!=null&&billNums.contains(billNo)){
                    hasBillNums=true;
                    break;
                }
            }
            if(hasBillNums){
                break;
            }
        }

        isNotHasFilterBillNo=billNums!=null&&billNums.size()>0&&(!hasBillNums);
        return isNotHasFilterBillNo;

    }

    /**
     * An entry id with no loaded rows counts as a failure; that happens when the entry lies
     * outside curAcctIds or the book date bounds. Any row whose billstatus is not "C" also fails
     * the group.
     */
    private boolean isHasBillNotAuditOrDel(RowMeta rowMeta,Map<Long, Map<Long, RowX>> costRecEIdAdjMap, Set<Long> allEntIds){
        boolean isHasBillNotAuditOrDel=false;
        for(Long srcEntId:allEntIds){
            Map<Long, RowX> eleSrcRowInfoMap = costRecEIdAdjMap.get(srcEntId);
            if(eleSrcRowInfoMap==null){
                isHasBillNotAuditOrDel=true;
                break;
            }

            //任一源单据未审核或已删除，就不处理
            for(RowX checkRow:eleSrcRowInfoMap.values()){
                String billStatus = checkRow.getString(rowMeta.getFieldIndex("billstatus"));
                if(!"C".equals(billStatus)){
                    isHasBillNotAuditOrDel=true;
                    break;
                }
            }
            if(isHasBillNotAuditOrDel){
                break;
            }
        }

        return isHasBillNotAuditOrDel;
    }

    /**
     * Here groupFields is a comma-separated list of cost field names, each of which must be a
     * column alias of COSTRECORD_SELECT_FIELDS. Sums are keyed by the sub-element of the row taken
     * for each entry.
     */
    private void dealGroupDiffByCostField(RowMeta rowMeta, Map<Long, Map<Long, RowX>> costRecEIdAdjMap,
                                          Map<Long,Long> subEleIdEleIdMap,Map<Object,String> groupidGroupFieldsMap,Map.Entry<Object,Map<String,Set<Long>>> groupIdTypeEntIdsEntry) {
        Object groupId=groupIdTypeEntIdsEntry.getKey();
        String groupFields=groupidGroupFieldsMap.get(groupId);
        Map<String, Set<Long>> typeEntIdsMap = groupIdTypeEntIdsEntry.getValue();

        Set<Long> srcEntIds = typeEntIdsMap.get("0");
        Set<Long> tgtEntIds = typeEntIdsMap.get("1");

        Map<Long,BigDecimal> srcCostMap=new HashMap<>(16);
        Map<Long,BigDecimal>tgtCostMap=new HashMap<>(16);
        Map<Long,BigDecimal>diffCostMap=new HashMap<>(16);
        BigDecimal sumSrcBaseQty=BigDecimal.ZERO;//必定不为空
        BigDecimal sumTgtBaseQty=BigDecimal.ZERO;
        RowX diffTgtRowX=null;//差异单生成需要按照该行来处理

        // Ensures the target's adjcost and diffcost are added once per target row, on the first
        // field only, and not once per field.
        int costFieldIndex=0;
        String[] costFields = groupFields.split(",");
        for(String costFieldStr:costFields){
            if(StringUtils.isEmpty(costFieldStr)){
                continue;
            }
            // Rows are present for every entry here because checkFail already rejected groups with
            // missing entries. Base quantities are summed again for each field, but only the sign
            // of the sum is used, so the repetition does not change the result.
            for(Long srcEntId:srcEntIds){
                Map<Long, RowX> eleSrcRowInfoMap = costRecEIdAdjMap.get(srcEntId);
                // Takes whichever row the entry's sub-element map yields first; its costsubelement
                // is the key that the field's cost is added to.
                RowX srcRowX=eleSrcRowInfoMap.values().iterator().next();
                Long eleId = srcRowX.getLong(rowMeta.getFieldIndex("costsubelement"));
                BigDecimal tmpSrcCost = srcCostMap.computeIfAbsent(eleId, k -> BigDecimal.ZERO);
                BigDecimal srcCostRecCost = srcRowX.getBigDecimal(rowMeta.getFieldIndex(costFieldStr));
                tmpSrcCost=tmpSrcCost.add(srcCostRecCost);
                srcCostMap.put(eleId,tmpSrcCost);
                sumSrcBaseQty=sumSrcBaseQty.add(srcRowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
            }

            for(Long tgtEntId:tgtEntIds){
                Map<Long, RowX> eleTgtRowInfoMap = costRecEIdAdjMap.get(tgtEntId);
                RowX tgtRowX=eleTgtRowInfoMap.values().iterator().next();
                Long eleId = tgtRowX.getLong(rowMeta.getFieldIndex("costsubelement"));
                Long billPeriodId = tgtRowX.getLong(rowMeta.getFieldIndex("period"));
                String costPriceSrc = tgtRowX.getString(rowMeta.getFieldIndex("costpricesource"));
                Long costAccountId = tgtRowX.getLong(rowMeta.getFieldIndex("costaccount"));
                // The period id is 0 for an account with no current period, so rows of such
                // accounts never match and are never chosen.
                long curPeriodId=getCurPeriodIdByCache(this.costAcctIdCurPeriodIdMap,costAccountId);
                boolean isCurPeriod=billPeriodId.longValue()==curPeriodId;
                costPriceSrc= CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSrc);
                boolean isNotDesign = !CostPriceSourceTypeHelper.checkCostpricesource(costPriceSrc);
                int entryIdIndex = rowMeta.getFieldIndex("bizbillentryid");
                // Among target rows that are in the current period and not design priced, the row
                // with the largest bizbillentryid wins. For example, eligible rows with 5 and 9
                // end on 9.
                boolean newBill=diffTgtRowX==null||diffTgtRowX.getLong(entryIdIndex).compareTo(tgtRowX.getLong(entryIdIndex))<0;
                if(isCurPeriod&&isNotDesign&&newBill){
                    diffTgtRowX=tgtRowX;
                }

                BigDecimal tmpTgtCost = tgtCostMap.computeIfAbsent(eleId, k -> BigDecimal.ZERO);
                BigDecimal tgtCostRecCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex(costFieldStr));
                if(costFieldIndex==0){
                    // adjcost and diffcost come from the left joins in getCostRecAdjDiffDs and are
                    // null when nothing matched, hence the zero defaults.
                    BigDecimal tgtAdjCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex("adjcost"));
                    tgtAdjCost=tgtAdjCost==null?BigDecimal.ZERO:tgtAdjCost;
                    BigDecimal tgtDiffCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex("diffcost"));
                    tgtDiffCost=tgtDiffCost==null?BigDecimal.ZERO:tgtDiffCost;
                    tmpTgtCost=tmpTgtCost.add(tgtAdjCost).add(tgtDiffCost);
                }



                tmpTgtCost=tmpTgtCost.add(tgtCostRecCost);
                tgtCostMap.put(eleId,tmpTgtCost);
                sumTgtBaseQty=sumTgtBaseQty.add(tgtRowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
            }
            costFieldIndex++;
        }

        // Same sign only when the product of the two signums is 1. Source 10 with target -10 gives
        // -1, and a zero sum on either side gives 0; both cases negate the source cost.
        boolean isSrcTgtQtySameSign=sumSrcBaseQty.signum()*sumTgtBaseQty.signum()==1;

        // A sub-element that only the target side carries is subtracted from a zero source cost.
        for(Long eleId:tgtCostMap.keySet()){
            srcCostMap.putIfAbsent(eleId,BigDecimal.ZERO);
        }
        // Each difference is source minus target. Source 100 and target 80 give 20 with same-sign
        // quantities, and -100 - 80 = -180 with opposite signs.
        for(Map.Entry<Long,BigDecimal> eleIdCostEntry:srcCostMap.entrySet()){
            Long eleId = eleIdCostEntry.getKey();
            BigDecimal srcCost= eleIdCostEntry.getValue();
            BigDecimal tgtCost = tgtCostMap.get(eleId);
            tgtCost=tgtCost==null?BigDecimal.ZERO:tgtCost;
            if(!isSrcTgtQtySameSign){
                srcCost=srcCost.negate();
            }
            diffCostMap.put(eleId,srcCost.subtract(tgtCost));
        }

        // At most one of these acts: createAdjBill returns for standard cost rows, createDiffBill
        // returns for all others, and both return when no target row was chosen.
        createAdjBill(rowMeta, subEleIdEleIdMap, diffCostMap, diffTgtRowX);
        createDiffBill(rowMeta, subEleIdEleIdMap, diffCostMap, diffTgtRowX);//在diffCostMap的键没变动情况下可以调用

    }

    /**
     * Here groupFields is a comma-separated list of cost sub-element ids; a part that is not
     * numeric makes Long.valueOf throw NumberFormatException.
     */
    private void dealGroupDiffByEle(RowMeta rowMeta,Map<Long, Map<Long, RowX>> costRecEIdAdjMap,
                                    Map<Long,Long> subEleIdEleIdMap,Map<Object,String> groupidGroupFieldsMap,Map.Entry<Object,Map<String,Set<Long>>> groupIdTypeEntIdsEntry) {
        Object groupId=groupIdTypeEntIdsEntry.getKey();
        String groupFields=groupidGroupFieldsMap.get(groupId);
        Map<String, Set<Long>> typeEntIdsMap = groupIdTypeEntIdsEntry.getValue();

        Set<Long> srcEntIds = typeEntIdsMap.get("0");
        Set<Long> tgtEntIds = typeEntIdsMap.get("1");

        Map<Long,BigDecimal> srcCostMap=new HashMap<>(16);
        Map<Long,BigDecimal>tgtCostMap=new HashMap<>(16);
        Map<Long,BigDecimal>diffCostMap=new HashMap<>(16);
        BigDecimal sumSrcBaseQty=BigDecimal.ZERO;//必定不为空
        BigDecimal sumTgtBaseQty=BigDecimal.ZERO;
        RowX diffTgtRowX=null;//差异单生成需要按照该行来处理

            String[] eleIdArr = groupFields.split(",");

            for(String eleIdStr:eleIdArr){
                if(StringUtils.isEmpty(eleIdStr)){
                    continue;
                }
                Long eleId = Long.valueOf(eleIdStr);
                for(Long srcEntId:srcEntIds){
                    Map<Long, RowX> eleSrcRowInfoMap = costRecEIdAdjMap.get(srcEntId);
                    // An entry without a row for this sub-element adds nothing to that side.
                    RowX srcRowX=eleSrcRowInfoMap.get(eleId);
                    if(srcRowX==null){
                        continue;
                    }
                    BigDecimal tmpSrcCost = srcCostMap.computeIfAbsent(eleId, k -> BigDecimal.ZERO);
                    BigDecimal srcCostRecCost = srcRowX.getBigDecimal(rowMeta.getFieldIndex("sub_actualcost"));
                    tmpSrcCost=tmpSrcCost.add(srcCostRecCost);
                    srcCostMap.put(eleId,tmpSrcCost);
                    sumSrcBaseQty=sumSrcBaseQty.add(srcRowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
                }

                for(Long tgtEntId:tgtEntIds){
                    Map<Long, RowX> eleTgtRowInfoMap = costRecEIdAdjMap.get(tgtEntId);
                    RowX tgtRowX=eleTgtRowInfoMap.get(eleId);
                    if(tgtRowX==null){
                        continue;
                    }

                    Long billPeriodId = tgtRowX.getLong(rowMeta.getFieldIndex("period"));
                    String costPriceSrc = tgtRowX.getString(rowMeta.getFieldIndex("costpricesource"));
                    Long costAccountId = tgtRowX.getLong(rowMeta.getFieldIndex("costaccount"));
                    long curPeriodId=getCurPeriodIdByCache(this.costAcctIdCurPeriodIdMap,costAccountId);
                    boolean isCurPeriod=billPeriodId.longValue()==curPeriodId;
                    costPriceSrc= CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSrc);
                    boolean isNotDesign = !CostPriceSourceTypeHelper.checkCostpricesource(costPriceSrc);
                    int entryIdIndex = rowMeta.getFieldIndex("bizbillentryid");
                    boolean newBill=diffTgtRowX==null||diffTgtRowX.getLong(entryIdIndex).compareTo(tgtRowX.getLong(entryIdIndex))<0;
                    if(isCurPeriod&&isNotDesign&&newBill){
                        diffTgtRowX=tgtRowX;
                    }

                    BigDecimal tmpTgtCost = tgtCostMap.computeIfAbsent(eleId, k -> BigDecimal.ZERO);
                    BigDecimal tgtCostRecCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex("sub_actualcost"));
                    // Each target row's own sub-element cost is combined with its summed prior
                    // adjustments and differences, so target cost already counts past corrections.
                    BigDecimal tgtAdjCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex("adjcost"));
                    tgtAdjCost=tgtAdjCost==null?BigDecimal.ZERO:tgtAdjCost;
                    BigDecimal tgtDiffCost = tgtRowX.getBigDecimal(rowMeta.getFieldIndex("diffcost"));
                    tgtDiffCost=tgtDiffCost==null?BigDecimal.ZERO:tgtDiffCost;
                    tmpTgtCost=tmpTgtCost.add(tgtCostRecCost).add(tgtAdjCost).add(tgtDiffCost);
                    tgtCostMap.put(eleId,tmpTgtCost);
                    sumTgtBaseQty=sumTgtBaseQty.add(tgtRowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
                }

            }
        // Without an eligible target row nothing can be written, so the group ends here before the
        // difference maps are built.
        if(diffTgtRowX==null){
            return;
        }
        // Sub-element ids are collected from every row of the whole batch, not only from this
        // group.
        Set<Long> allSubEleIds=new HashSet<>(16);
        for(Map<Long, RowX> eleRowMap:costRecEIdAdjMap.values()){
            for(Map.Entry<Long, RowX> entry:eleRowMap.entrySet()){
                Long subEleId = entry.getKey();
                allSubEleIds.add(subEleId);
            }
        }

        // Same sign rule as in dealGroupDiffByCostField; sums include only rows that exist for the
        // listed sub-elements.
        boolean isSrcTgtQtySameSign=sumSrcBaseQty.signum()*sumTgtBaseQty.signum()==1;
        for(Map.Entry<Long,BigDecimal> eleIdCostEntry:srcCostMap.entrySet()){
            Long eleId = eleIdCostEntry.getKey();
            BigDecimal srcCost= eleIdCostEntry.getValue();
            BigDecimal tgtCost = tgtCostMap.get(eleId);
            tgtCost=tgtCost==null?BigDecimal.ZERO:tgtCost;
            if(!isSrcTgtQtySameSign){
                srcCost=srcCost.negate();
            }
            diffCostMap.put(eleId,srcCost.subtract(tgtCost));
        }
        // Every batch sub-element missing from the differences gets a zero. For example,
        // differences {A: 20} over batch sub-elements A and B become {A: 20, B: 0}, so the bills
        // carry a line for each.
        for(Long curSubEleId:allSubEleIds){
            diffCostMap.computeIfAbsent(curSubEleId,k->BigDecimal.ZERO);
        }


        createAdjBill(rowMeta, subEleIdEleIdMap, diffCostMap, diffTgtRowX);
        createDiffBill(rowMeta, subEleIdEleIdMap, diffCostMap, diffTgtRowX);//在diffCostMap的键没变动情况下可以调用
    }

    /**
     * Acts only for standard cost account rows. It reloads the chosen cost record entry with its
     * dimension fields and adds one head, one entry and one "T" detail per sub-element to
     * orderDiffHolder.
     */
    private void createDiffBill(RowMeta rowMeta, Map<Long, Long> subEleIdEleIdMap, Map<Long, BigDecimal> diffCostMap,RowX diffTgtRowX) {
        if(diffTgtRowX==null){
            return;
        }
        String acctType = diffTgtRowX.getString(rowMeta.getFieldIndex("accounttype"));
       boolean stdAcct= AccountTypeEnum.STANDARDCOST.getValue().equals(acctType);
       if(!stdAcct){
           return;
       }
        Long costRecordId = diffTgtRowX.getLong(rowMeta.getFieldIndex("id"));
        Long costRecordEId= diffTgtRowX.getLong(rowMeta.getFieldIndex("entryid"));
        DataSet costRecDs=getCostRec4StdDiff(costRecordId, costRecordEId);

        for(Row row:costRecDs){
            // Head key and create type are set again for each row because createHead reads them
            // from the holder.
            orderDiffHolder.setHeadKey(new String[]{"costrecordentryid"} );
            orderDiffHolder.setCreateType(CostAdjustBilCreateTypeEnum.CAL_OUT.getValue());
            orderDiffHolder.createHead(row);
            orderDiffHolder.createEntry(row);
            String diffType="T";
            for(Map.Entry<Long,BigDecimal> entry:diffCostMap.entrySet()){
                Long subEleId = entry.getKey();
                SubEleInfo subEleInfo=new SubEleInfo();
                subEleInfo.setCostElement(subEleIdEleIdMap.get(subEleId));
                subEleInfo.setCostSubElement(subEleId);
                subEleInfo.setDiffType(diffType);
                BigDecimal curDiff = entry.getValue();
                subEleInfo.setDiffAmt(curDiff);
                orderDiffHolder.createDetail(row,subEleInfo);
            }

        }

    }

    /**
     * The filter on record id, entry id and standard cost account type narrows the query to the
     * chosen entry's standard cost row.
     */
    private DataSet getCostRec4StdDiff(Long costRecordId, Long costRecordEId) {
        QFilter filter=new QFilter("id","=",costRecordId);
        filter.and("entry.id","=",costRecordEId);
        filter.and("entry.accounttype","=",AccountTypeEnum.STANDARDCOST.getValue());

        StringBuilder costRecSelSB=new StringBuilder(16);
        costRecSelSB.append("id costrecordid,").append("period,calorg,costaccount,").
                append("calbilltype,bookdate,billtype,").
                append("costaccount.calpolicy.currency currency,").
                append("adminorg,supplier,customer,").
                append("entry.id costrecordentryid,").
                append("entry.baseunit baseunitid,entry.calrange calrange,").
                append("entry.caldimension caldimension,entry.caldimension,").
                append("entry.accounttype accounttype,billno costrecordbillno,entry.seq costrecordseq,auditdate,").
                append("biztype,transtype,entry.queuetype queuetype,entry.signnum signnum,entry.ecostcenter ecostcenter,entry.productline productline,entry.noupdatecalfields noupdatecalfields,").
                append("entry.stocktype stocktype,isinitbill,bizentityobject,invscheme,");
        // Each dimension is appended as "path as name,". The fixed list also ends with a comma, so
        // the deleteCharAt below always strips exactly one trailing comma, even when dimField is
        // empty.
        for(String dim:dimField){
            String fieldPath = CommonUtils.getFieldPath("cal_costrecord", dim);
            costRecSelSB.append(fieldPath).append(" as ").append(dim).append(",");
        }
        costRecSelSB=costRecSelSB.deleteCharAt(costRecSelSB.length()-1);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                costRecSelSB.toString()
                    , filter.toArray(), null);
        return costRecDs;
    }

    /**
     * Extension fields are added into the set returned by getDimField; duplicates collapse because
     * it is a Set.
     */
    private Set<String> getBalDimAndExFieldSet() {
        Set<String> dimField = CalBalanceModelHelper.getDimField();
        List<String> exFieldSet = new ExFieldHelper().getExFieldSet();
        dimField.addAll(exFieldSet);
        return dimField;
    }

    /**
     * Built from every row of the batch. If one sub-element appeared under two elements, the row
     * read last would win.
     */
    private Map<Long,Long> getSubEleIdEleIdMap(RowMeta rowMeta, Map<Long, Map<Long, RowX>> costRecEIdAdjMap) {
        Map<Long,Long> subEleIdEleIdMap=new HashMap<>(16);

        for(Map<Long, RowX> eleRowMap:costRecEIdAdjMap.values()){
            for(Map.Entry<Long, RowX> entry:eleRowMap.entrySet()){
                RowX rowX=entry.getValue();
                Long costEleId = rowX.getLong(rowMeta.getFieldIndex("costelement"));
                subEleIdEleIdMap.put(entry.getKey(),costEleId);
            }
        }
        return subEleIdEleIdMap;
    }

    /**
     * Nests rows as entry id, then cost sub-element, then row. A repeated pair replaces the
     * earlier row. Values are copied into RowX so they remain usable after the DataSet has been
     * iterated.
     */
    private Map<Long, Map<Long, RowX>> getCostRecEidAdjMap(DataSet costRecDs, RowMeta rowMeta) {
        Map<Long, Map<Long, RowX>> costRecEIdAdjMap=new HashMap<>(16);

        for(Row row: costRecDs){
            Object[] newRow=createNewRow(row,rowMeta);
            RowX rowX=new RowX(newRow);
            Map<Long, RowX> eleRowXMap = costRecEIdAdjMap.computeIfAbsent(row.getLong("entryid"), k -> new HashMap<>(16));
            eleRowXMap.put(row.getLong("costsubelement"),rowX);


        }

        return  costRecEIdAdjMap;
    }

    /**
     * Left joins keep cost rows that have no adjustments or differences; adjcost and diffcost are
     * then null, which the handlers treat as zero.
     */
    private DataSet getCostRecAdjDiffDs(Set<Long> allSrcTgtEntIds) {
        DataSet costRecDs=getCostRecDs(allSrcTgtEntIds);


        DataSet adjDs=getAdjDs(allSrcTgtEntIds);
        // Adjustment amounts are summed per entry and sub-element before joining, so several
        // adjustment bills for one sub-entry add up to a single adjcost.
        adjDs = adjDs.groupBy(new String[]{"entryid", "costsubelement"}).sum("sub_adjustamt", "adjcost").finish();
        costRecDs=costRecDs.leftJoin(adjDs).on("entryid","entryid").on("costsubelement","costsubelement").
                select(costRecDs.getRowMeta().getFieldNames(),new String[]{"adjcost"}).
                finish();

        DataSet diffDs=getDiffDs(allSrcTgtEntIds);
        diffDs = diffDs.groupBy(new String[]{"entryid", "costsubelement"}).sum("sub_adjustamt", "diffcost").finish();
        costRecDs=costRecDs.leftJoin(diffDs).on("entryid","entryid").on("costsubelement","costsubelement").
                select(costRecDs.getRowMeta().getFieldNames(),new String[]{"diffcost"}).
                finish();
        return costRecDs;

    }

    /**
     * Acts only for rows that are not standard cost. calbilltype "IN" maps to "A" and anything
     * else to "B". Each sub-element's difference becomes an adjust cost line, and a later bill
     * with the same entry id replaces an earlier one in the buffer.
     */
    private void createAdjBill(RowMeta rowMeta, Map<Long, Long> subEleIdEleIdMap, Map<Long, BigDecimal> diffCostMap,RowX diffTgtRowX) {
        if(diffTgtRowX==null){
            return;
        }
        String acctType = diffTgtRowX.getString(rowMeta.getFieldIndex("accounttype"));
        boolean stdCost= AccountTypeEnum.STANDARDCOST.getValue().equals(acctType);
        if(stdCost){
            return;
        }
        String costRecCalBillType = diffTgtRowX.getString(rowMeta.getFieldIndex("calbilltype"));
        Long costRecordId = diffTgtRowX.getLong(rowMeta.getFieldIndex("id"));
        Long costRecordEId= diffTgtRowX.getLong(rowMeta.getFieldIndex("entryid"));
        String calBillType="IN".equals(costRecCalBillType)?"A":"B";
        CostAdjustInfo adjustInfo=CostAdjustInfo.createCostAdjustByRecord(costRecordId,costRecordEId, calBillType, "F",null);
        for(Map.Entry<Long,BigDecimal> entry:diffCostMap.entrySet()){
            Long subEleId = entry.getKey();
            adjustInfo.setAdjustCost(subEleId,subEleIdEleIdMap.get(subEleId),entry.getValue());
        }
        adjustInfoMap.put(adjustInfo.getCostAdjustEntryId(),adjustInfo);

    }

    /**
     * A substring test: "materialcost,fee" gives false (field handler), while "1001,1002" contains
     * none of the words and gives true (element handler).
     */
    private boolean isGroupByCostElement(String groupFields){
        boolean result=true;
        if(groupFields.contains("cost")||groupFields.contains("fee")||groupFields.contains("resource")){
            result=false;
        }
        return result;
    }

    /**
     * Only difference bills with status "C", create type "WW-A5" and the current accounts count,
     * and only the lower book date bound is applied; rows come from the JSON sub-entries.
     */
    private DataSet getDiffDs(Set<Long> allSrcTgtEntIds) {
        QFilter stddiffFilter=new QFilter("entryentity.invbillentryid","in",allSrcTgtEntIds);
        stddiffFilter.and("createtype","=","WW-A5");
        stddiffFilter.and("billstatus","=",'C');
        stddiffFilter.and("costaccount","in",curAcctIds);
        stddiffFilter.and(curMinBookDateFilter);


        DataSet costdiffbillDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                STDDIFF_SELECT_FIELDS,"entryentity.subentryentity", stddiffFilter.toArray(), null);
        return costdiffbillDataSet;
    }

    /**
     * Only adjustment bills with status "C" of the CAL_OUT_GROUP create type for the current
     * accounts count, with only the lower book date bound applied.
     */
    private DataSet getAdjDs(Set<Long> allSrcTgtEntIds) {
        QFilter adjustFilter=new QFilter("entryentity.invbillentryid","in",allSrcTgtEntIds);
        adjustFilter.and("createtype","=",CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
        adjustFilter.and("billstatus","=",'C');
        adjustFilter.and("costaccount","in",curAcctIds);
        adjustFilter.and(curMinBookDateFilter);

        DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", ADJUST_SELECT_FIELDS, adjustFilter.toArray(), null);
        return adjDs;
    }

    /**
     * Both book date bounds apply here, so cost records outside the checked period range are not
     * loaded, and their groups later fail in isHasBillNotAuditOrDel.
     */
    private DataSet getCostRecDs(Set<Long> allSrcTgtEntIds) {
        QFilter filter=new QFilter("entry.id","in",allSrcTgtEntIds);
        filter.and("costaccount","in",curAcctIds);
        filter.and(curMinBookDateFilter);
        filter.and(curMaxBookDateFilter);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", COSTRECORD_SELECT_FIELDS, filter.toArray(), null);
        return costRecDs;
    }

    /**
     * Values are copied by field name in rowMeta order, so an index from rowMeta.getFieldIndex
     * reads the matching value from the RowX.
     */
    private Object[] createNewRow(Row row, RowMeta rowMeta) {
        int resultFieldCount = rowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];

        Field[] srcFields=rowMeta.getFields();
        for(int i=0;i<rowMeta.getFieldCount();i++){
            newValues[i]=row.get(srcFields[i].getName());
        }
        return newValues;
    }

    /**
     * Returns 0 for a null account or an account with no current period. The 0 is cached as well,
     * so PeriodHelper is queried at most once per account.
     */
    private long getCurPeriodIdByCache(Map<Long, Long> costAcctIdCurPeriodIdMap, Long destCostAccountId) {
        long curPeriodId = 0;
        if (destCostAccountId != null) {
            Long cacheCurPeriodId = costAcctIdCurPeriodIdMap.get(destCostAccountId);
            if (cacheCurPeriodId == null) {
                DynamicObject curPeriodDyc = PeriodHelper.getCurrentPeriod(destCostAccountId);
                if (curPeriodDyc != null) {
                    curPeriodId = curPeriodDyc.getLong("id");
                }
                costAcctIdCurPeriodIdMap.put(destCostAccountId, curPeriodId);
            } else {
                curPeriodId = cacheCurPeriodId;
            }
        }
        return curPeriodId;
    }

    /**
     * Must be set before autoAdj, because getMatIdsByBillNum reads it there; isNotHasFilterBillNo
     * also reads it for every group.
     */
    public void setBillNums(Set<String> billNums) {
        this.billNums = billNums;
    }

    public Set<String> getBillNums() {
        return billNums;
    }
}
