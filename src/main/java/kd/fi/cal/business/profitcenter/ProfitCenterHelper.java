/*
 * Helper routines for cost-record processing around profit centers and internal settlement prices.
 * isGetProfitCenterAmountQty, with getNewParamProMaps, decides for one cost-record entry whether
 * agreed amounts must be fetched. It appends bill/entry request maps and the entry id to lists and
 * a set owned by the caller. getCalInnersettleParamByFieldName picks a constant from
 * settlement-parameter maps, testing each serialized FilterCondition against the record by walking
 * its entry levels recursively. The rest maps business-group records, copies DynamicObject fields,
 * extracts price parameters from "##"-joined strings and builds a default parameter string. The
 * class keeps no state; every result flows through arguments and return values.
 */
package kd.fi.cal.business.profitcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.process.impl.SyncConditionCompiler;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;

public class ProfitCenterHelper {

    /**
     * Returns true when the entry qualifies, even if nothing is appended because the record is a
     * charge-off; a null param returns false. In the first two appending branches the same map
     * instance goes into both paramOrgMaps and paramProMaps, so changing one list's entry changes
     * the other's. needGetPriceEidSet is a set, so an entry id reached by several branches is
     * stored once.
     */
    public static boolean isGetProfitCenterAmountQty(ProfitCenterCheckParam param, List<Map<String, Object>> paramOrgMaps, List<Map<String, Object>> paramProMaps, Set<Long> needGetPriceEidSet){
        boolean isGetProfitCenter = false;
        if(param != null) {
            boolean isProfitCenter = param.isProfitCenter();
            String accountcosttype = param.getAccountcosttype();
            String bizEntityObject = param.getBizbilltype();
            Boolean isVirtualBill = param.isVirtualBill();
            Boolean isInternalSupplierCompany = param.isInternalSupplierCompany();
            String calbilltype = param.getCalbilltype();
            boolean calProfitCenter = param.isCalProfitCenter();

            Long bizbillId = param.getBizBillId();
            Long bizbillentryid = param.getBizBillEntryId();
            if(isProfitCenter){
                //启用利润中心
                Long profitCenter = param.getProfitCenter();
                // A missing profit center is treated as 0, which every comparison below reads as
                // "not set".
                if(null == profitCenter){
                    profitCenter = 0L;
                }
                Long cprofitCenter = param.getCprofitCenter();
                if(null == cprofitCenter){
                    cprofitCenter = 0L;
                }
                if(calProfitCenter){
                    // Only accountcosttype "A" and "C" are handled; any other value leaves the
                    // result false. Under "A" here, only a virtual purchase in-bill from an
                    // internal supplier qualifies.
                    if("A".equals(accountcosttype)){
                        if("im_purinbill".equals(bizEntityObject) && isVirtualBill && isInternalSupplierCompany){
                            //采购单（内部供货方为核算组织）
                            isGetProfitCenter = true;
                            Map<String, Object> paramMap = new HashMap<>(16);
                            paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                            if(!paramMap.isEmpty() && !param.isChargeOff()){
                                paramOrgMaps.add(paramMap);
                                paramProMaps.add(paramMap);
                                needGetPriceEidSet.add(param.getCostRecordEntryId());
                            }
                        }
                    }else if("C".equals(accountcosttype)){
                        //分摊 利润中心不一致 需要取利润中心金额、数量
                        if(profitCenter.longValue() != 0L && cprofitCenter.longValue() != 0L && !profitCenter.equals(cprofitCenter)){
                            isGetProfitCenter = true;
                            Map<String, Object> paramMap = new HashMap<>(16);
                            paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                            if(!paramMap.isEmpty() && !param.isChargeOff()) {
                                paramOrgMaps.add(paramMap);
                                paramProMaps.add(paramMap);
                                needGetPriceEidSet.add(param.getCostRecordEntryId());
                            }
                        }
                        // getNewParamProMaps only acts when both centers are equal and non-zero or
                        // exactly one is set, the complement of the test above minus the both-zero
                        // case. So at most one of the two paths appends here. Passing the current
                        // flag in keeps an earlier true.
                        isGetProfitCenter = getNewParamProMaps(param, isGetProfitCenter, paramProMaps, needGetPriceEidSet);
                    }
                }else {
                    // 不启用分摊
                    if("A".equals(accountcosttype)) {
                        if (profitCenter.longValue() != 0L && cprofitCenter.longValue() != 0L && !profitCenter.equals(cprofitCenter)) {
                            isGetProfitCenter = true;
                            Map<String, Object> paramMap = new HashMap<>(16);
                            paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                            if(!paramMap.isEmpty() && !param.isChargeOff()) {
                                paramOrgMaps.add(paramMap);
                                paramProMaps.add(paramMap);
                                needGetPriceEidSet.add(param.getCostRecordEntryId());
                            }
                        }
                        // Same follow-up as in the apportioned branch, applied to actual cost
                        // ("A") without apportionment.
                        isGetProfitCenter = getNewParamProMaps(param, isGetProfitCenter, paramProMaps, needGetPriceEidSet);
                        // 实际 增加判断：在进销业务链一致的情况下
                        if((profitCenter.longValue() == 0L || cprofitCenter.longValue() == 0L || profitCenter.equals(cprofitCenter))) {
                            if ("im_purinbill".equals(bizEntityObject) && isVirtualBill && isInternalSupplierCompany) {
                                //采购单（内部供货方为核算组织）
                                isGetProfitCenter = true;
                                Map<String, Object> paramMap = new HashMap<>(16);
                                paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                                if (!paramMap.isEmpty() && !param.isChargeOff()) {
                                    paramOrgMaps.add(paramMap);
                                    // Unlike the branches above, this map goes only to the
                                    // organisation list.
                                    needGetPriceEidSet.add(param.getCostRecordEntryId());
                                }
                            }
                        }
                    }
                }

            }else {
                //没启用利润中心
                if("A".equals(accountcosttype)){
                    // 不启用利润中心和分摊 的实际
                    // 采购挂调的跨集团采购单（供货方及成本核算组织都为内部）也要调用公式
                    if("im_purinbill".equals(bizEntityObject) && isVirtualBill && isInternalSupplierCompany){
                        // With profit centers disabled, only the organisation list is filled, and
                        // only for virtual internal-supplier purchase in-bills.
                        isGetProfitCenter = true;
                        Map<String, Object> paramMap = new HashMap<>(16);
                        paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                        if(!paramMap.isEmpty() && !param.isChargeOff()){
                            paramOrgMaps.add(paramMap);
                            needGetPriceEidSet.add(param.getCostRecordEntryId());
                        }
                    }
                }

            }
        }
        return isGetProfitCenter;
    }

    /**
     * Builds the request key for one business-bill entry. The map always holds "bid" and "eid",
     * even when those values are null. "type" is "0" for a non-virtual bill, "1" for a virtual OUT
     * bill and "2" for a virtual IN bill; a virtual bill with another calbilltype gets no "type"
     * key.
     */
    private static Map<String, Object> getParamMap(Long bizbillId, Long bizbillentryid, Boolean isVirtualBill, String calbilltype) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("bid", bizbillId);
        paramMap.put("eid", bizbillentryid);
        if(isVirtualBill != null && isVirtualBill){
            if("OUT".equals(calbilltype)){
                paramMap.put("type", "1");
            }else if("IN".equals(calbilltype)){
                paramMap.put("type", "2");
            }
        } else {
            paramMap.put("type", "0");
        }
        return paramMap;
    }



    /**
     * Two-tier lookup: the maps that apply to all levels are searched first, and the narrower
     * calSettleParamMaps only when the first search yields null. A match in the first list
     * therefore hides any match in the second.
     */
    public static Object getCalInnersettleParamByFieldName(List<Map<String, Object>> allCalsettleParamMaps, List<Map<String, Object>> calSettleParamMaps, DynamicObject oldRecordDyc, String fieldName, Boolean isEntryField) {
        //默认先找全部层级有值的map
        Object resultId = getCommonsettleParamFieldValue(allCalsettleParamMaps, isEntryField, oldRecordDyc, fieldName);
        if(null == resultId){
            resultId = getCommonsettleParamFieldValue(calSettleParamMaps, isEntryField, oldRecordDyc, fieldName);
        }
        return resultId;
    }

    /**
     * Matches a map whose "targetfieldkey" equals the field name, or "entry." plus the name for
     * entry fields. The loop does not stop at the first hit, so the last matching map with a
     * non-null "constants" wins. A map without "billfilterstr" applies unconditionally; one with a
     * filter applies only when the filter holds for the record. Null or empty input returns null.
     */
    private static Object getCommonsettleParamFieldValue(List<Map<String, Object>> allCalsettleParamMaps, Boolean isEntryField, DynamicObject oldRecordDyc, String fieldName) {
        Object resultId = null;
        if(null != allCalsettleParamMaps && !allCalsettleParamMaps.isEmpty()){
            String newFieldName = fieldName;
            if(isEntryField){
                newFieldName = "entry." + fieldName;
            }
            for(Map<String, Object> settleParamInMap: allCalsettleParamMaps){
                Object targetfieldkey = settleParamInMap.get("targetfieldkey");
                if(newFieldName.equals(targetfieldkey)){
                    Object billfilterstrObj = settleParamInMap.get("billfilterstr");
                    if(null == billfilterstrObj){
                        Object constantsId = settleParamInMap.get("constants");
                        if(constantsId != null){
                            resultId = constantsId;
                        }
                    }else {
                        // The stored filter string is deserialized and evaluated against the cost
                        // record; only a true result lets this map's constant count.
                        Boolean isInnerSettle = checkCalInnerSettleParam(String.valueOf(billfilterstrObj), oldRecordDyc);
                        if(isInnerSettle != null && isInnerSettle){
                            Object constantsId = settleParamInMap.get("constants");
                            if(constantsId != null){
                                resultId = constantsId;
                            }
                        }
                    }
                }
            }
        }
        return resultId;
    }

    /**
     * Deserializes the FilterCondition and returns true at once when it has no filter rows.
     * Otherwise it finds the deepest entry path any filter field lives in and builds the list of
     * entity keys from the record head down to that level. It compiles the filter into an
     * expression and evaluates it over every row combination along that path; one passing
     * combination is enough.
     */
    private static boolean checkCalInnerSettleParam(String filterStr, DynamicObject bill) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        //反序列化filterCondition对象
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if(filterCondition != null) {
            //如果匹配条件为空，代表是处理所有的入账单，可直接返回true
            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            if(null==filterRows||filterRows.isEmpty()) {
                return true;
            }
        }

        //构造过滤条件表达式
        //匹配条件起始实体都是核算组织（例如单据头、分录2、分录4，则起始实体为单据头，这个与过滤条件无关），
        // 和构造过滤条件表达式建立关系的实体是过滤字段实体，例如过滤字段取自(分录2下的子分录7)，则此处关系实体（即区间实体）取到的是子分录7.
        String maxEntryPrefix = "";
        // Keeps the longest prefix. Example: fields "billno" (prefix "") and "entry.qty" (prefix
        // "entry.") give "entry."; a sub-entry field gives "entry.subentry." and wins over both.
        if(filterCondition != null && filterCondition.getFilterRow() != null && filterCondition.getFilterRow().size()>0) {
            for(SimpleFilterRow row:filterCondition.getFilterRow()) {
                //匹配字段的标识，例如公司.billno或者分录.qty
                String fieldName = row.getFieldName();
                //获取第一级属性的key
                String firstKey = fieldName.contains(".")?fieldName.split("\\.")[0]:fieldName;
                //找到该属性所在的分录层级关系，例如单据内字段与分录字段混合时，需要找到最长分录层级关系
                String entryPrefix = getParentEntryName(firstKey, mainEntityType);
                if(entryPrefix.length()>maxEntryPrefix.length()) {
                    maxEntryPrefix = entryPrefix;
                }
            }
        }
        //需要区间迭代的实体key集合，和entryPrefix命名格式一样
        List<String> entryKeyList = new ArrayList<>(3);

        //固定入账单头
        entryKeyList.add("cal_costrecord");

        //过滤条件带的层级数
        if(!StringUtils.isEmpty(maxEntryPrefix)) {
            // String.split drops the trailing empty piece, so "entry2.subentry7." yields entry2
            // and subentry7, giving the list cal_costrecord, entry2, subentry7.
            String[] entryArr = maxEntryPrefix.split("\\.");
            for(String entryKey: entryArr) {
                entryKeyList.add(entryKey);
            }
        }
        FilterBuilder builder = new FilterBuilder(mainEntityType, filterCondition);
        //构造匹配项集合,由filter条件构造筛选表达式，例如both(amount > 100 and qty >10)，表达式归一到获取第一个就OK
        String[] script = builder.buildFilterScript();
        //由表达式构造执行语法树
        BOSExpression expr = new BOSExpression(script[0]);

        // The row model is bound to the deepest entity in the path, so the expression can reach
        // fields on that row and on its parent levels.
        RowDataModel rowModel = new RowDataModel(entryKeyList.get(entryKeyList.size()-1), mainEntityType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        Boolean resultFlag = recursionCheck(entryKeyList, bill, filterCondition, expr, expContext);
        return resultFlag;
    }

    /**
     * 获取实体对应的分录层级
     * 例如：单据内属性，返回空字符串
     * 分录2属性，返回分录2.
     * 分录2下的子分录7，返回分录2.子分录7.
     */
    private static String getParentEntryName(String fieldKey, MainEntityType bizbillentitytype) {
        // Resolves the first segment of a filter field against the cost-record metadata and
        // reports the entry chain that holds it. A sub-entry field returns
        // "parentEntry.subEntry.", an entry field returns "entry." and a head field returns "".
        IDataEntityType parentProperty = bizbillentitytype.findProperty(fieldKey).getParent();
        if (parentProperty instanceof SubEntryType) {
            return parentProperty.getParent().getName() + "." + parentProperty.getName() + ".";
        } else {
            return parentProperty instanceof EntryType ? parentProperty.getName() + "." : "";
        }
    }

    /**
     * Depth-first walk down entryKeyList. The current level is the row's entity name when the row
     * is an entry, otherwise the head key at index 0. At the last key the row is evaluated.
     * Otherwise each child row of the next key is visited and the results are ORed. A level with
     * no child rows yields false; a head-only list evaluates the head directly.
     */
    private static Boolean recursionCheck(List<String> entryKeyList, DynamicObject bill,FilterCondition filterCondition, BOSExpression expr,
                                       BOSExpressionContext expContext) {
        //处理完了最后一级分录
        String lastEntryKey = entryKeyList.get(entryKeyList.size() - 1);
        String currentEntry = bill.getDataEntityType() instanceof EntryType
                ? bill.getDataEntityType().getName() : entryKeyList.get(0);
        Boolean resultFlag = false;
        if(currentEntry.equals(lastEntryKey)) {
            //至此，entryKeyList的结构必然是  cal_costrecord/分录M/分录N/分录O/...,例如cal_costrecord/分录2/分录B，
            // currentEntry代表表达式实时创建前已赋值的实体；nextEntry代表此刻准备赋值的实体；所以currentEntry始终比nextEntry层级高。

            //至此整个构造结构至少有一级，例如boss、分录2、分录2下的子分录B或者boss、分录2下的分录B、分录2下的子分录C。
            //所以校验相应的条件，上述举例代表 boss且(分录2或分录B或分录C)或等价于(boss且分录2)
            //或boss且分录B或boss且分录C或(boss且分录2且分录B) 或(boss且分录2且分录C) ，逻辑条件
            resultFlag = checkValid(filterCondition,expr,expContext, bill);
        }else{
            //此刻nextEntry必然是最底层currentEntryDY的下一层级，例如 cal_costrecord/entry2/subentry3, currentEntry是entry2，nextEntry是subEntry3()
            //代表添加节点前由subentry3的兄弟节点构造，例如subentry5(<entry2)
            String nextEntry = entryKeyList.get(entryKeyList.indexOf(currentEntry)+1);

            //过滤条件最底层实体，若该实体没有值，则此时currentDcols为空，不执行下层递归函数
            for(DynamicObject entry : bill.getDynamicObjectCollection(nextEntry)) {
                // The || short-circuits, so once one branch is true no further children are
                // recursed into.
                resultFlag = resultFlag || recursionCheck(entryKeyList,entry, filterCondition, expr, expContext);
            }
        }
        return resultFlag;
    }

    /**
     * Binds the context to the given row at index 0 and evaluates the full expression; true
     * returns immediately. On false, the condition is split into OR-ed sub-conditions by
     * SyncConditionCompiler, and the row passes only if every sub-condition evaluates true. This
     * covers conditions spread over sibling sub-entries that a single row context cannot satisfy
     * together.
     */
    private static Boolean checkValid(FilterCondition filterCondition, BOSExpression expr, BOSExpressionContext expContext,
                                      DynamicObject entry) {
        expContext.getRowDataModel().setRowContext(entry, 0);
        //过滤单据
        Boolean exprValue = (Boolean)CalcExprParser.getExpressionValue(expr, expContext,
                FunctionManage.get());
        // The compiler needs the cost-record metadata to resolve the field names in the
        // sub-conditions.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        //表达式不成立，需要重新单独检查一下
        if(!exprValue) {
            //如果条件表达式不成立，再单独检查下每个条件是否成立，为了处理父分录下存在2个子分录的这类复杂条件（如：父分录次数<2或 子分录一期数量<100 或 子分录二金额<100）
            //如果表达式不成立，考虑是两级汇总的。
            SyncConditionCompiler compiler = new SyncConditionCompiler();
            //区分子条件，注意，这里面的条件是or的关系，要包含判断and的条件作为一则条件子项
            compiler.compileSubCondition(filterCondition,mainEntityType);
            List<SyncConditionCompiler> rs = compiler.getSubCondCompilers();
            boolean simpleRowCheckRs = true;
            // The loop does not break on a failure; every sub-condition is still evaluated, but a
            // single false makes the result false.
            for(SyncConditionCompiler syncConditionCompiler: rs) {
                //所有子项条件都要参与判断，只要一个不OK，代表整个次规则是不满足的。
                Boolean rowCheckRs = (Boolean) CalcExprParser.getExpressionValue(syncConditionCompiler.getFullExpression(), expContext,
                        FunctionManage.get());
                if(!rowCheckRs) {
                    simpleRowCheckRs = false;
                }
            }
            return simpleRowCheckRs;
        } else {
            return true;
        }
    }

    /**
     * Precondition: bizBills is non-empty and all elements share the first element's entity type,
     * since only that type is used to query. Group records are read only in business-group mode;
     * otherwise every output stays untouched. Any output map or set passed as null is skipped.
     */
    public static void getBizGroupRecordByBizIds(DynamicObject[] bizBills, Map<Long, Boolean> costRecordGroupTargetMap, Map<Long, Long> sourceIddescIdMap, Map<Long, Long> sourceIdGroupIdMap, Map<Long, Long> bizGroupEIdCostAccountIdMap, Set<Long> sourceBizBillIds) {
        String bizEntity = bizBills[0].getDataEntityType().getName();
        Set<Long> bizBillIds = new HashSet<>(16);
        for(DynamicObject bizBill : bizBills){
            long bizBillId = bizBill.getLong("id");
            bizBillIds.add(bizBillId);
        }
        Map<String, Set<Long>> params = new HashMap<>(16);
        params.put(bizEntity, bizBillIds);
        Map<Long, Map<String, Long>> groupRecordMap = new HashMap<>(16);
        //单据组模式下读取组记录
        if(AcctGroupModelHelper.isBizGroupModel()){
            // Each row is one cost-record entry in a group. Type "1" marks the target ("desc")
            // side; every other type is a source.
            DataSet groupds = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(params);
            for (Row row : groupds) {
                Long costrecordentryid = row.getLong("costrecordentryid");
                String type = row.getString("type");
                Long groupId = row.getLong("id");
                // Rows sharing a group id merge into one map, so the source and target of a group
                // end up together before the link step below.
                Map<String, Long> groupMap = groupRecordMap.get(groupId);
                if(null == groupMap){
                    groupMap = new HashMap<>(16);
                }
                if("1".equals(type)) {
                    if(costRecordGroupTargetMap != null) {
                        costRecordGroupTargetMap.put(costrecordentryid, true);
                    }
                    groupMap.put("desc", costrecordentryid);
                }else {
                    groupMap.put("source", costrecordentryid);
                    if(sourceBizBillIds != null){
                        // Only source rows contribute their business bill id.
                        sourceBizBillIds.add(row.getLong("bizbillid"));
                    }
                }

                //记录入账单分录对应的核算账簿
                Long costaccountid = row.getLong("costaccount");
                // Recorded for every row, source or target, keyed by cost-record entry id.
                if(bizGroupEIdCostAccountIdMap != null){
                    bizGroupEIdCostAccountIdMap.put(costrecordentryid, costaccountid);
                }
                groupRecordMap.put(groupId, groupMap);
            }
        }
        //建立源分录与目标分录、组的对应关系
        if(!groupRecordMap.isEmpty()){
            // Example: group 7 with target entry 100 and source entry 200 gives 200→100 and 200→7.
            // A group with several sources keeps only the last one read, and a group lacking a
            // side stores a null key or value.
            for(Map.Entry<Long, Map<String, Long>> entry : groupRecordMap.entrySet()) {
                Map<String, Long> groupMap = entry.getValue();
                Long source = groupMap.get("source");
                Long desc = groupMap.get("desc");
                if(sourceIddescIdMap != null){
                    sourceIddescIdMap.put(source, desc);
                }
                if(sourceIdGroupIdMap != null){
                    sourceIdGroupIdMap.put(source , entry.getKey());
                }
            }
        }
    }


    /**
     * 将源入账单的字段复制到指定实体的新对象
     * */
    public static DynamicObject cloneCostRecord(DynamicObject oldCostRecordInfo, String entityName,
                                                List<String> fieldList) {
        // Creates an empty object of the target entity and fills it with properties whose names
        // exist on both sides. Properties named in fieldList are read and written through their
        // "_id" form, so the stored id is copied rather than the referenced object.
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(entityName);
        copy(oldCostRecordInfo, newRecord, null, null, fieldList);
        return newRecord;
    }

    /**
     * 复制DynamicObject数据
     */
    private static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap, List<String> fieldList) {
        if (null == fromObj || null == toObj) {
            return;
        }
        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.size() == 0) {
            return;
        }
        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if (toPros == null || toPros.size() == 0) {
            return;
        }
        HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }
        HashSet<String> toPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(String.valueOf(pro.getName()).toLowerCase());
        }

        // The target's primary key is set to null rather than copied, so the new record and its
        // new entry rows do not carry the source ids.
        ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
        String primaryKey = "";
        if (primaryKeyObj != null) {
            primaryKey = primaryKeyObj.getName();
        }
        for (IDataEntityProperty pro : toPros) {
            String toProName = pro.getName();
            String fromProName = toProName;
            // A name mapping, when given, takes precedence, and the ignore set is consulted only
            // when no mapping exists.
            if (transKeyMap != null) {
                //有字段名称映射的情况
                String value =  transKeyMap.get(fromProName);
                if (value!=null) {
                    toProName = value;
                }
            } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                //忽略字段的情况
                continue;
            }

            if (fromPsSet.contains(fromProName) && toPsSet.contains(toProName)) {
                if (toProName.equals(primaryKey)) {
                    //主键字段
                    toObj.set(toProName, null);
                } else {
                    // For a reference field listed in fieldList the value is read from
                    // "<name>_id"; the write side applies the same suffix below.
                    if(fieldList.contains(fromProName)){
                        fromProName = fromProName + "_id";
                    }
                    Object value = fromObj.get(fromProName);
                    if (value instanceof DynamicObjectCollection) {
                        DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
                        DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
                        if (toEntity != null) {
                            // Existing target rows are discarded and rebuilt from the source rows.
                            // Each new row is filled by a recursive copy with the same rules, so
                            // entry primary keys are cleared as well.
                            toEntity.clear();
                            DynamicObjectType entityType = toEntity.getDynamicObjectType();
                            for (DynamicObject baseEntry : formEntity) {
                                DynamicObject newEntry = new DynamicObject(entityType);
                                copy(baseEntry, newEntry, ignoreKeys, transKeyMap, fieldList);
                                toEntity.add(newEntry);
                            }
                        }
                        toObj.set(toProName, toEntity);
                    } else {
                        if(fieldList.contains(toProName)){
                            toProName = toProName + "_id";
                        }
                        toObj.set(toProName, value);
                    }
                }
            }
        }
    }


    /**
     * 获取内部核算内购销金额
     * @param calparamkey 价格参数标识
     * @param calparamstr 存储协定价信息
     * @return 金额和数量
     */
    public static List<Object> getParamOrgValuesList(String calparamkey, String calparamstr) {
        // The string may hold several parameter sets joined by "##". Each non-empty segment is
        // parsed, and the last segment that CostRecCalParamHelper accepts as an
        // internal-organisation settlement price is returned. An empty string or no matching
        // segment yields an empty list.
        List<Object> paramOrgValuesList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(calparamstr)) {
            if (calparamstr.contains("##")) {
                String[] calparamstrAlls = calparamstr.split("##");
                if(calparamstrAlls != null && calparamstrAlls.length > 1){
                    //内部核算和利润中心内关联交易合并返回
                    for(String calparamstrAll : calparamstrAlls){
                        if (!StringUtils.isEmpty(calparamstrAll)) {
                            List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstrAll);
                            if (CostRecCalParamHelper.isInnerOrgSettlePrice(calparamkey, priceParamValues)) {
                                // No break, so with "a##b" where both match, b's values are
                                // returned.
                                paramOrgValuesList = priceParamValues;
                            }
                        }
                    }
                }
            }else{
                //内部核算和利润中心内关联交易未合并 返回单个的
                List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
                if (CostRecCalParamHelper.isInnerOrgSettlePrice(calparamkey, priceParamValues)) {
                    paramOrgValuesList = priceParamValues;
                }
            }
        }
        return paramOrgValuesList;
    }

    /**
     * 获取利润中心内购销金额
     * @param calparamkey 价格参数标识
     * @param calparamstr 存储协定价信息
     * @return 金额和数量
     */
    public static List<Object> getParamProValuesList(String calparamkey, String calparamstr) {
        // Same parsing as getParamOrgValuesList, but the segment is chosen by isProfitPrice, so
        // the same stored string can yield the organisation values and the profit-center values
        // separately.
        List<Object> paramProValuesList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(calparamstr)) {
            if (calparamstr.contains("##")) {
                String[] calparamstrAlls = calparamstr.split("##");
                if(calparamstrAlls != null && calparamstrAlls.length > 1){
                    //内部核算和利润中心内关联交易合并返回
                    for(String calparamstrAll : calparamstrAlls){
                        if (!StringUtils.isEmpty(calparamstrAll)) {
                            List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstrAll);
                            if(CostRecCalParamHelper.isProfitPrice(calparamkey, priceParamValues)) {
                                paramProValuesList = priceParamValues;
                            }
                        }
                    }
                }
            }else{
                //内部核算和利润中心内关联交易未合并 返回单个的
                List<Object> priceParamValues = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
                if(CostRecCalParamHelper.isProfitPrice(calparamkey, priceParamValues)) {
                    paramProValuesList = priceParamValues;
                }
            }
        }
        return paramProValuesList;
    }

    /**
     * 获取新的利润中心金额 数量
     */
    private static boolean getNewParamProMaps(ProfitCenterCheckParam param,
        boolean isGetProfitCenter, List<Map<String, Object>> paramProMaps, Set<Long> needGetPriceEidSet) {
        Long profitCenter = param.getProfitCenter();
        if(null == profitCenter){
            profitCenter = 0L;
        }
        Long cprofitCenter = param.getCprofitCenter();
        if(null == cprofitCenter){
            cprofitCenter = 0L;
        }
        String bizEntityObject = param.getBizbilltype();
        boolean isInternalSupplierCompany = param.isInternalSupplierCompany();
        Long bizbillId = param.getBizBillId();
        Long bizbillentryid = param.getBizBillEntryId();
        boolean isVirtualBill = param.isVirtualBill();
        String calbilltype = param.getCalbilltype();
        boolean internalCustomerCompany = param.isInternalCustomerCompany();

        if(profitCenter.longValue() != 0L && cprofitCenter.longValue() != 0L && profitCenter.equals(cprofitCenter)
            || (profitCenter.longValue() == 0L && cprofitCenter.longValue() != 0L)
            || (profitCenter.longValue() != 0L && cprofitCenter.longValue() == 0L)) {
            //利润中心一致或一方利润中心为空时，按内部供货方、内部客户判断
            if ("im_purinbill".equals(bizEntityObject) && isInternalSupplierCompany) {
                // 取供货方为内部组织的单据
                isGetProfitCenter = true;
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                if(!paramMap.isEmpty() && !param.isChargeOff()) {
                    paramProMaps.add(paramMap);
                    needGetPriceEidSet.add(param.getCostRecordEntryId());
                }
            }
            if ("im_saloutbill".equals(bizEntityObject) && internalCustomerCompany) {
                // 取客户方为内部组织的单据
                isGetProfitCenter = true;
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap = getParamMap(bizbillId, bizbillentryid, isVirtualBill, calbilltype);
                if (!paramMap.isEmpty() && !param.isChargeOff()) {
                    paramProMaps.add(paramMap);
                    needGetPriceEidSet.add(param.getCostRecordEntryId());
                }
            }
        }
        return isGetProfitCenter;
    }

    /**
     * 设置默认的自己承担的金额 数量
     */
    public static String setDefaultCalparamstr() {
        List<Object> paramValues = new ArrayList<>();
        paramValues.add(false);
        paramValues.add(false);
        paramValues.add("1");
        paramValues.add("");
        paramValues.add(BigDecimal.ZERO);
        paramValues.add(BigDecimal.ZERO);
        paramValues.add(0L);
        paramValues.add(0L);
        paramValues.add(BigDecimal.ZERO);
        paramValues.add(BigDecimal.ZERO);
        paramValues.add(null);
        paramValues.add(false);
        paramValues.add(false);
        paramValues.add(0L);
        paramValues.add(0L);
        paramValues.add(0);
        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(paramValues);
        return calParamValueStr;
    }

}
