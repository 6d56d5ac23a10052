/*
 * Holds the parameters and derived ID sets for one group accounting generation run, and is passed
 * between the dispatcher and its tasks as the JSON string from serialStr. Call setGroupAcctId
 * first: it loads the group cost account's number and name, and both analyzeMainAcctIds and
 * buildParamCache read the stored ID. analyzeMainAcctIds fills the range, main account, internal
 * supplier, internal customer and owner sets from queries. buildParamCache stores the group
 * account's current period, which the begin date, end date and period ID getters read back.
 */
package kd.fi.cal.business.groupacct;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 描述：
 * 集团核算生成过程上下文
 */
public class GroupAcctGenContext  implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -4253450901633919773L;
    /**
     * 集团核算引擎ID
     */
    private Long groupAcctId;

    /**
     * 集团核算引擎实体编码
     */
    private String groupAcctNum = "";

    /**
     * 集团核算引擎实体名称
     */
    private String groupAcctName = "";

    /**
     * 子核算引擎IDs，为空时取核算范围内的全部
     */
    private Set<Long> mainAcctIds = new HashSet<>(16);

    /**
     * 主核算引擎核算组织IDs
     */
    private Set<Long> mainAcctCalOrdIds = new HashSet<>(16);

    /**
     *  核算数据开始日期
     */
    private Date starDate;

    /**
     * 核算数据结束日期
     */
    private Date endDate;

    /**
     *  来源单据实体
     */
    private Set<String> billEntities = new HashSet<>(16);

    /**
     *  来源业务对象实体
     */
    private Set<String> bizObjEntities = new HashSet<>(16);

    /**
     * 创建选项
     */
    private Set<String> createTypes = new HashSet<>(16);

    /**
     * 单据编号
     */
    private Set<String> billNos = new HashSet<>(16);

    /**
     * 是子任务
     */
    private boolean groupSubTask = false;

    /**
     * 参数对象
     */
    private Map<String,Object> paramCache = new HashMap<>(16);

    /**
     * 选择的组织范围IDs
     */
    private Set<Long> rangeOrgIds;

    /**
     * 选择的核算组织范围IDs
     */
    private Set<Long> rangeCostAcctIds;

    /**
     * 日志追踪ID
     */
    private String traceId;

    /**
     * 标记是不是并发执行的
     */
    private boolean concurrency;


    /**
     * 是否写报表
     */
    private boolean writeRpt;

    /**
     * 内部供应商ids
     */
    private final Set<Long> innerSupIds = new HashSet<>(16);

    /**
     * 内部客户ids
     */
    private final Set<Long> innerCusIds = new HashSet<>(16);

    /**
     * 核算范围内成本账簿关联的货主ids
     */
    private final Set<Long> allRelOwnerIds = new HashSet<>(16);

    public Long getGroupAcctId() {
        return groupAcctId;
    }

    /**
     * Stores the ID and then reads number and name from the matching cal_bd_costaccount record. If
     * no record matches, the previous number and name stay, which are empty strings on a new
     * context. The dispatcher appends this number to the trace ID, so call this before
     * dispatching.
     */
    public void setGroupAcctId(Long groupAcctId) {
        this.groupAcctId = groupAcctId;
        QFilter acctIdF = new QFilter("id","=",groupAcctId);
        DynamicObject groupAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount","id,number,name",acctIdF.toArray());
        if (groupAcctDyc != null){
            groupAcctNum = groupAcctDyc.getString("number");
            groupAcctName = groupAcctDyc.getString("name");
        }
    }

    public Set<Long> getMainAcctIds() {
        return mainAcctIds;
    }

    public void setMainAcctIds(Set<Long> mainAcctIds) {
        this.mainAcctIds = mainAcctIds;
    }

    /**
     * Keys of the range map become the cost account range and its values the organization range.
     * When no main accounts were given, the range sets themselves are assigned, so mainAcctIds and
     * rangeCostAcctIds, and likewise mainAcctCalOrdIds and rangeOrgIds, then refer to the same set
     * objects. Otherwise the accounting orgs are read from the chosen accounts and the cost
     * account range is narrowed to them: range {1,2,3} with main {2,4} leaves {2}, while
     * rangeOrgIds stays whole. The supplier, customer and owner sets are only added to here, never
     * cleared, so a second call accumulates into them.
     */
    public void analyzeMainAcctIds(){
        Map<Long, Long> rangeAcctIdOrgIdMap = AccountingSysHelper.getRangeAcctIdOrgIdMap(getGroupAcctId());
        rangeOrgIds = new HashSet<>(rangeAcctIdOrgIdMap.values());
        rangeCostAcctIds = new HashSet<>(rangeAcctIdOrgIdMap.keySet());
        if (mainAcctIds == null || mainAcctIds.isEmpty()){
            mainAcctIds = rangeCostAcctIds;
            mainAcctCalOrdIds = rangeOrgIds;
        } else {
            mainAcctCalOrdIds = new HashSet<>(16);
            QFilter acctIdF = new QFilter("id","in",mainAcctIds);
            // Each chosen account found in cal_bd_costaccount adds its calorg, and the try block
            // closes the DataSet afterwards.
            try ( DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","id,number,name,calorg",acctIdF.toArray(),null)){
                for (Row row : acctDs){
                    Long calOrgId = row.getLong("calorg");
                    mainAcctCalOrdIds.add(calOrgId);
                }
            }

            // 取交集
            rangeCostAcctIds.retainAll(mainAcctIds);
        }
        // 查询所有的内部供应商
        QFilter innerSupFilter = new QFilter("internal_company","in",rangeOrgIds);
        // Internal suppliers are matched against the full organization range, not the narrowed
        // cost account range.
        try ( DataSet innerSupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_supplier","id,internal_company",innerSupFilter.toArray(),null)){
            for (Row row : innerSupDs){
                innerSupIds.add(row.getLong("id"));
            }
        }

        // 查询所有的内部客户
        QFilter innerCusFilter = new QFilter("internal_company","in",rangeOrgIds);
        try ( DataSet innerCusDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_customer","id,internal_company",innerCusFilter.toArray(),null)){
            for (Row row : innerCusDs){
                innerCusIds.add(row.getLong("id"));
            }
        }

        // Owners are gathered only for cost accounts left after narrowing, and owners shared by
        // several accounts collapse into one entry in the set.
        for (Long rangeCostAcctId : rangeCostAcctIds) {
            Long[] owners = AccountingSysHelper.getOwners(rangeCostAcctId);
            allRelOwnerIds.addAll(Arrays.asList(owners));
        }
    }


    public Date getStarDate() {
        return starDate;
    }

    public void setStarDate(Date starDate) {
        this.starDate = starDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<String> getBillEntities() {
        return billEntities;
    }

    public void setBillEntities(Set<String> billEntities) {
        this.billEntities = billEntities;
    }

    public Set<String> getCreateTypes() {
        return createTypes;
    }

    public void setCreateTypes(Set<String> createTypes) {
        this.createTypes = createTypes;
    }

    /**
     * Set true only on the last sub-task that GroupAcctGenMainTask creates, the one that covers
     * the whole date range.
     */
    public boolean isGroupSubTask() {
        return groupSubTask;
    }

    public void setGroupSubTask(boolean groupSubTask) {
        this.groupSubTask = groupSubTask;
    }

    public Set<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Set<String> billNos) {
        this.billNos = billNos;
    }

    public Set<String> getBizObjEntities() {
        return bizObjEntities;
    }

    public void setBizObjEntities(Set<String> bizObjEntities) {
        this.bizObjEntities = bizObjEntities;
    }

    /**
     * Stores the group account's current period under groupAcctCurrentPeriod. Sub-tasks call this
     * after deserializing, and the three period getters below depend on it.
     */
    public void buildParamCache(){
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(groupAcctId);
        paramCache.put("groupAcctCurrentPeriod",currentPeriod);
    }

    public Set<Long> getMainAcctCalOrdIds() {
        return mainAcctCalOrdIds;
    }

    public Map<String, Object> getParamCache() {
        return paramCache;
    }

    public Date getGroupAcctBeginDate() {
        // Returns null when the cache holds no period, either because buildParamCache has not run
        // or because it stored null; the end date and period ID getters behave the same way.
        DynamicObject groupAcctPeriodDyc = (DynamicObject) paramCache.get("groupAcctCurrentPeriod");
        if (groupAcctPeriodDyc == null){
            return null;
        }
        Date beginDate = groupAcctPeriodDyc.getDate("begindate");
        return beginDate;
    }

    public Date getGroupAcctEndDate() {
        DynamicObject groupAcctPeriodDyc = (DynamicObject) paramCache.get("groupAcctCurrentPeriod");
        if (groupAcctPeriodDyc == null){
            return null;
        }
        Date endDate = groupAcctPeriodDyc.getDate("enddate");
        return endDate;
    }

    public Long getGroupPeriodId() {
        DynamicObject groupAcctPeriodDyc = (DynamicObject) paramCache.get("groupAcctCurrentPeriod");
        if (groupAcctPeriodDyc == null){
            return null;
        }
        Long groupAcctPeriodId = groupAcctPeriodDyc.getLong("id");
        return groupAcctPeriodId;
    }

    /**
     * 序列化成字符串
     * @return json字符串
     */
    public String serialStr(){
        // Lets the task framework carry the context as a string parameter. GroupAcctGenMainTask
        // and GroupAcctGenSubTask rebuild it with SerializationUtils.fromJsonString.
        String ctxStr = SerializationUtils.toJsonString(this);
        return ctxStr;
    }

    public String getGroupAcctNum() {
        return groupAcctNum;
    }

    public String getGroupAcctName() {
        return groupAcctName;
    }

    public Set<Long> getRangeOrgIds() {
        return rangeOrgIds;
    }

    public void setRangeOrgIds(Set<Long> rangeOrgIds) {
        this.rangeOrgIds = rangeOrgIds;
    }

    public Set<Long> getRangeCostAcctIds() {
        return rangeCostAcctIds;
    }

    public void setRangeCostAcctIds(Set<Long> rangeCostAcctIds) {
        this.rangeCostAcctIds = rangeCostAcctIds;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setConcurrency(boolean concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * concurrency and writeRpt are set by GroupAcctGenMainTask from scheme parameters before each
     * sub-task context is serialized.
     */
    public boolean getConcurrency() {
        return this.concurrency;
    }


    public void setWriteRpt(boolean writeRpt) {
        this.writeRpt = writeRpt;
    }

    public boolean getWriteRpt() {
        return this.writeRpt;
    }

    /**
     * Filled by analyzeMainAcctIds and empty before that call.
     */
    public Set<Long> getInnerSupIds() {
        return innerSupIds;
    }

    public Set<Long> getInnerCusIds() {
        return innerCusIds;
    }

    public Set<Long> getAllRelOwnerIds() {
        return allRelOwnerIds;
    }
}
