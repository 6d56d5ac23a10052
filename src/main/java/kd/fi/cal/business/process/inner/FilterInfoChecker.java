/*
 * Checks a batch of business bills against a sync filter condition parsed from JSON. It walks from
 * each bill head down to the deepest entry level that the filter's fields belong to, and evaluates
 * the compiled filter script on every row there. Bills must be loaded through loadSyncBillsByID or
 * setInvBills before doCheckFilterResult or doCheckErrorInfo is called, because both read
 * invBills. doCheckErrorInfo turns bills with no passing row into error messages, and reports ids
 * that failed to load as deleted. It remembers those ids in deletedBillIds, so repeated calls on
 * one instance report each deletion once.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.cal.business.process.impl.SyncConditionCompiler;

public class FilterInfoChecker {
    //单据标识
    private String entity = "";
	//配置过滤条件
    private String filterStr = "";
    //过滤对象
    private FilterCondition filterCondition;
    //过滤单据类型
    private MainEntityType bizbillentitytype;
    //需要检查的业务单据
    private DynamicObject[] invBills;
    //已经删除的单据id
    private HashSet<Long> deletedBillIds = new HashSet<>(16);

    //初始化时的单据id集合
    private Set<Long> bizBillIds;
    //多单据同步列表，选择单据类型的selector
    private String bizSelector;

    /**
     * Leaves filterCondition null until setFilterStr is called; while it is null, doCheckErrorInfo
     * returns an empty map.
     */
    public FilterInfoChecker(String entity, Set<Long> bizBillIds){
    	this.bizBillIds = bizBillIds;
    	this.entity = entity;
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(this.entity);
    }

    public FilterInfoChecker(String entity, Set<Long> bizBillIds, String filterStr){
    	this.entity = entity;
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(this.entity);
        this.filterStr = filterStr;
        this.bizBillIds = bizBillIds;
        // The JSON is parsed once here; setFilterStr parses it again whenever the filter text is
        // replaced.
        this.filterCondition = (FilterCondition) SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }

    /**
     * 处理过滤条件信息
     * @return
     */
    public List<FilterResult> doCheckFilterResult() {
        // The prefix says how deep the check descends, for example "" for head fields only,
        // "entry." for one entry level, or "entry.subentry." for a sub-entry.
        String entryPrefix = this.getMaxEntryPrefix();
        //校验单据过滤条件是否符合同步规则，过滤条件需要对单据分录行一个个过滤，因此需要通过校验的结果
        List<FilterResult> checkRs = checkBizBillsByRule(entryPrefix, this.invBills);
        return checkRs;
    }

    /**
     * Returns bill id mapped to an error message, covering both bills with no row passing the
     * filter and bills that could no longer be loaded.
     */
    public Map<Long, String> doCheckErrorInfo(){
        Map<Long, String> unValidIdMap = new HashMap<Long, String>(16);

        // With no filter (or no filter rows), the method returns at once, so deleted bills are
        // not reported either.
        if (this.filterCondition == null || this.filterCondition.getFilterRow().isEmpty()){
            return unValidIdMap;
        }
        String commonErr = ResManager.loadKDString("业务单据不满足核算单配置的过滤条件，请到“财务云>存货核算>基础配置>核算单同步配置” " +
                        "确认当前单据的过滤条件设置是否满足同步要求，必要时调整过滤条件", "SyncBizBill4AuditServiceProcess_4", "fi-cal-business");

        List<FilterResult> filterResults = doCheckFilterResult();
        for (FilterResult rs : filterResults){

            // A bill lands here when no row at the checked level passed, which includes a bill
            // that has no rows at that level at all.
            if (!rs.hasValidEntry()){
                String errorInfo = rs.getErrorInfo() + "\n" + commonErr;
                unValidIdMap.put(rs.getBillHead().getLong("id"), errorInfo);
            }
        }

        //初始化时的业务单据id与加载出的业务单据id比较，加载不到的单据已被删除
        Set<Long> existBillIds = new HashSet<>(16);
        // Requires invBills to be loaded already, and each primary key must be a Long for the cast
        // and the set comparison to work.
        for (DynamicObject invBillDyc : this.invBills) {
            existBillIds.add((Long) invBillDyc.getPkValue());
        }
        //此次执行中删除的单据
        HashSet<Long> curDeletedBillIds = new HashSet<>(this.bizBillIds);
        curDeletedBillIds.removeAll(existBillIds);
        //跟之前执行的比较，去重
        curDeletedBillIds.removeAll(deletedBillIds);//避免重复记录
        deletedBillIds.addAll(curDeletedBillIds);
        //新增处理失败日志
        String notExistLog = ResManager.loadKDString("业务单据已删除。",
                "CalServiceReExcuteOP_5", "fi-cal-opplugin");
        for (Long item : curDeletedBillIds){
            unValidIdMap.put(item, notExistLog);
        }

        return unValidIdMap;
    }

    /**
     * 核算单同步配置过滤条件信息
     * 检查存货单据内容的过滤
     * @param entryPrefix
     * @param billDycs
     * @return
     */
    private List<FilterResult> checkBizBillsByRule(String entryPrefix, DynamicObject[] billDycs){
        // An empty bill array yields an empty result, so mainType is never read from a missing
        // element.
        if (billDycs.length < 1){
            return new ArrayList<>(0);
        }
        MainEntityType mainType = (MainEntityType) billDycs[0].getDataEntityType();

        // Builds the descent path, for example entity "bill" with prefix "entry.subentry." gives
        // [bill, entry, subentry]; split drops the trailing empty piece left by the final dot.
        List<String> entryKeyList = new ArrayList<>(3);
        entryKeyList.add(this.entity);
        if (!StringUtils.isEmpty(entryPrefix)){
            String[] entryArr = entryPrefix.split("\\.");
            for (String entryKey : entryArr){
                entryKeyList.add(entryKey);
            }
        }

        // Only the first element of the built script is evaluated below.
        FilterBuilder builder = new FilterBuilder(this.bizbillentitytype, this.filterCondition);
        //校验表达式字符串
        String[] script = builder.buildFilterScript();
        //校验传入的业务单据是否通过
        BOSExpression expr = new BOSExpression(script[0]);

        // The row model is bound to the deepest key in the path, and this single context is reused
        // for every row of every bill; checkValid rebinds it to each row before evaluating.
        RowDataModel rowModel = new RowDataModel(entryKeyList.get(entryKeyList.size()-1),mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);

        List<FilterResult> resultList = new ArrayList<>(billDycs.length);
        for (DynamicObject bill : billDycs){
            FilterResult result = new FilterResult(bill);
            resultList.add(result);
            this.recursionCheck(entryKeyList, bill, this.filterCondition, expr, expContext, result);
        }
        return resultList;
    }

    public DynamicObject[] loadSyncBillsByID(){
        this.invBills = BusinessDataServiceHelper.load(this.bizBillIds.toArray(), this.bizbillentitytype);
        return this.invBills;
    }

    /**
     * Takes the longest entry prefix among all filter rows, so the check descends to the deepest
     * level any filter field sits at; on equal length the first one found is kept.
     */
    private String getMaxEntryPrefix() {
        String maxEntryPrefix = "";
        List<SimpleFilterRow> filterRows = this.filterCondition.getFilterRow();
        for (SimpleFilterRow row : filterRows){
            //FIXME 暂不支持多个分录分别就行过滤的情况，默认只有同一个单据内同一个分录行的过滤
            String fieldName = row.getFieldName();
            // A field path such as "material.number" is reduced to "material" so its owning entity
            // can be looked up.
            String firstKey = fieldName.contains(".") ? fieldName.split("\\.")[0] : fieldName;

            String entryPrefix = this.getParentEntryName(firstKey);
            if(entryPrefix.length() > maxEntryPrefix.length()){
                maxEntryPrefix = entryPrefix;
            }
        }
        return maxEntryPrefix;
    }

    private String getParentEntryName(String fieldKey) {
        // A sub-entry field yields "entry.subentry.", an entry field yields "entry.", and a head
        // field yields "" because its parent is neither entry type.
        IDataEntityType parentProperty = this.bizbillentitytype.findProperty(fieldKey).getParent();
        if (parentProperty instanceof SubEntryType){
            return parentProperty.getParent().getName() + "." + parentProperty.getName() + ".";
        }else if (parentProperty instanceof EntryType){
            return parentProperty.getName() + ".";
        }
        return "";
    }

    private void recursionCheck(List<String> entryKeyList, DynamicObject bill, FilterCondition filterCondition,
                                BOSExpression expr, BOSExpressionContext expContext, FilterResult result){
        // The recursion stops when the current object's entity name equals the last path key, and
        // only rows at that level are evaluated.
        String lastEntryKey = entryKeyList.get(entryKeyList.size() - 1);
        //逐级进入分录，直到最深一级的过滤分录再做检查
        String currentEntry = bill.getDataEntityType().getName();
        if (currentEntry.equals(lastEntryKey)){
            this.checkValid(filterCondition, expr, expContext, result, bill);
        }else {
            // Relies on each object's entity type name appearing in entryKeyList, so the next key
            // after it names the child collection to descend into.
            String nextEntry = entryKeyList.get(entryKeyList.indexOf(currentEntry) +1 );
            for(DynamicObject entry : bill.getDynamicObjectCollection(nextEntry)){
                this.recursionCheck(entryKeyList, entry, filterCondition, expr, expContext, result);
            }
        }
    }

    private void checkValid(FilterCondition filterCondition, BOSExpression expr,
                            BOSExpressionContext expContext, FilterResult result, DynamicObject entry){
        // Points the shared context at this row before evaluation, otherwise the expression would
        // read the previously checked row.
        expContext.getRowDataModel().setRowContext(entry, 0);
        //计算出表达式的值
        Boolean exprValue = (Boolean) CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());

        // On failure the condition is split into sub-conditions and evaluated one by one. Only the
        // first failing sub-condition's description is appended before returning. If none fails on
        // its own, no message is added and the row still does not count as valid.
        if (!exprValue){
            //若表达式失败，重新将表达式编译拆解后，一个个检查，然后记录失败的原因
            SyncConditionCompiler compiler = new SyncConditionCompiler();
            compiler.compileSubCondition(filterCondition, this.bizbillentitytype);
            //break down through and or or
            List<SyncConditionCompiler> rs = compiler.getSubCondCompilers();
            for (SyncConditionCompiler syncConditionCompiler : rs) {
                Boolean rowCheckRs = (Boolean) CalcExprParser.getExpressionValue(
                        syncConditionCompiler.getFullExpression(), expContext, FunctionManage.get());
                if (!rowCheckRs){
                    String errorMsg = syncConditionCompiler.getDescription();
                    result.appendErrorInfo(errorMsg);
                    return;
                }
            }
        }else {
            //表达式为true,此处为同一个业务单据中检查每一行分录是否生效，以决定是否要有效分录才生效
            result.addValidEntry(entry);
        }
    }
    public DynamicObject[] getInvBills() {
        return invBills;
    }

    public void setInvBills(DynamicObject[] invBills) {
        this.invBills = invBills;
    }

    public Set<Long> getBizBillIds() {
        return bizBillIds;
    }

    public void setBizBillIds(Set<Long> bizBillIds) {
        this.bizBillIds = bizBillIds;
    }

    public void setBizSelector(String bizSelector) {
        this.bizSelector = bizSelector;
    }

	public String getFilterStr() {
		return filterStr;
	}

    public String getBizSelector() {
        return bizSelector;
    }

    /**
     * Setting the text also re-parses filterCondition, keeping the two fields consistent.
     */
    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
        this.filterCondition = (FilterCondition) SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }
}
