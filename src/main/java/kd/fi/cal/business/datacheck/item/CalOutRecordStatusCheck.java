/*
 * Reports cost record entries (cal_costrecord_subentity) in the current period of their cost
 * account whose billstatus is "A" or "B", one ExceptionObj per bill number and cost account pair.
 * Each collectExceptionObj builds a DataSet of records whose status is not "C" and resolves a set
 * of cost accounts. It hands both to dealExceptionObject, which looks up each account's current
 * period and drops rows outside it. Submitted bills that form a submitted charge-off pair are
 * excluded through getIgnoreChargeOffBills and its two helper queries on cal_costrecord.
 * desc_entity_ids separately maps source entity IDs to related cal_businesslog IDs within an
 * optional bookdate window.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * 检查当期核算成本记录是否存在暂存或提交状态的单据
 */
public class CalOutRecordStatusCheck extends DataEntityDataCheck {

    private static final Log logger = LogFactory.getLog(CalOutRecordStatusCheck.class);

    /**
     * Gathers the cost accounts of every param so current periods are looked up for all of them in
     * one call; returns null rather than an empty list when no record matches.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        DataSet costRecordDataSet = createCostRecordBizDataSet(paramList);
        if (costRecordDataSet.isEmpty()) {
            return null;
        }
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            costAccountIdSet.addAll(param.getCostAccount());
        }
        return dealExceptionObject(costRecordDataSet, costAccountIdSet);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costRecordDataSet = createCostRecordBizDataSet(param);
        if (costRecordDataSet.isEmpty()) {
            return null;
        }
        Set<Long> costAccountIdSet = param.getCostAccount();
        // 全部成本账簿value
        if (null == costAccountIdSet || costAccountIdSet.isEmpty()) {
            // A null or empty selection stands for every enabled cost account, so current periods
            // are resolved for all enabled accounts.
            costAccountIdSet = new HashSet<>(16);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                    new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
            for (DynamicObject costAccount : costAccounts) {
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }
        return dealExceptionObject(costRecordDataSet, costAccountIdSet);
    }

    /**
     * Builds one OrmInput per param and lets Algo combine them into a single DataSet over the same
     * field list. With isNeedCalculatedLater the bound is open-ended (period ID at least the
     * param's period, bookdate at least the start date, no end date); otherwise the record must
     * sit in exactly that period and date window. Example: a param for period 7 needing later
     * calculation also picks up records with a larger period ID.
     */
    private DataSet createCostRecordBizDataSet(List<DataCheckParam> paramList) {
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        for (DataCheckParam param : paramList) {
            QFilter filter = null;
            if (param.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
            } else {
                filter = new QFilter("period.id", "=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            }
            filter.and("costaccount.id", "in", param.getCostAccount());
            // The calculation range filter applies only when the param names one; otherwise
            // records of every range under the listed cost accounts are read.
            if (param.getCalRangeId() != null) {
                filter.and("entry.calrange", "=", param.getCalRangeId());
            }
            // Initial bills, split-created bills, records outside the costing inventory schemes
            // and types, business types that do not update balances, and status "C" bills are all
            // excluded.
            filter.and("isinitbill", "=", Boolean.FALSE);
            filter.and("issplitcreate", "=", Boolean.FALSE);
            filter.and("invscheme", "in", calInvSchemeIdSet);
            filter.and("entry.invtype", "in", calInvTypeIdSet);
            filter.and("biztype", "not in", noUpdateBalBizTypeSet);
            filter.and("billstatus", "!=", "C");
            OrmInput rangeIO;
            if (param.isAllMaterial()) {
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), filter.toArray());
            } else {
                // The material restriction goes on a copy so the shared filter stays unchanged;
                // when isAllMaterial is true no material filter applies.
                QFilter mFilter = filter.copy();
                mFilter.and("entry.material.id", "in", param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return unionDataSet;
    }

    /**
     * Single-param variant: the range filters come from the parent's analyseBizRangeFilter, and
     * the same exclusion conditions as the batch variant are appended as one extra QFilter.
     */
    private DataSet createCostRecordBizDataSet(DataCheckParam param) {
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();
        List<QFilter> fList = analyseBizRangeFilter(param);
        QFilter otherQ = new QFilter("isinitbill", "=", Boolean.FALSE);
        otherQ.and("issplitcreate", "=", Boolean.FALSE);
        otherQ.and("invscheme", "in", calInvSchemeIdSet);
        otherQ.and("entry.invtype", "in", calInvTypeIdSet);
        otherQ.and("biztype", "not in", noUpdateBalBizTypeSet);
        otherQ.and("billstatus", "!=", "C");
        fList.add(otherQ);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), fList.toArray(new QFilter[0]), null);
    }

    /**
     * Rows whose cost account has no current period, or whose period differs from it, are skipped,
     * including later periods picked up by the open-ended batch filter. accountBillkey joins bill
     * number and cost account ID, so a bill with several entry rows, e.g. bill CR01 on account 100
     * with three rows, yields one exception under key CR01_100.
     */
    private List<ExceptionObj> dealExceptionObject(DataSet dataSet, Set<Long> costAccountIdSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        Set<String> billNoSet = new HashSet<>(32);
        String entityName = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity").getDisplayName().getLocaleValue();
        // 当期成本会计期间集合
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        // 忽略异常的单据（例如有些单据有冲销单据）
        Set<String> allIgnoreChargeOffBills = getIgnoreChargeOffBills(dataSet.copy());
        for (Row row : dataSet) {
            StringBuilder errorMsg = new StringBuilder();
            Long costAccountId = row.getLong("costaccount");
            Long periodId = row.getLong("periodid");
            DynamicObject currentPeriod = currentPeriods.get(costAccountId);
            if (null == currentPeriod) {
                continue;
            }
            Long curPeriodid = currentPeriod.getLong("id");
            boolean isCur = periodId.compareTo(curPeriodid) == 0;
            if (!isCur) {
                continue;
            }
            String billStatus = row.getString("billstatus");
            String costaccountnumber = row.getString("costaccountnumber");
            String billno = row.getString("billno");
            String accountBillkey = billno + "_" + costAccountId;
            // 检查暂存的单据
            if ("A".equals(billStatus)) {
                if (billNoSet.contains(accountBillkey)) {
                    continue;
                }
                billNoSet.add(accountBillkey);
                // The localized template takes the cost account number and the entity's display
                // name, and the bill number is appended after it; errorMsg is new for each row.
                String msg = ResManager.loadKDString("成本账簿【%1$s】下存在暂存的%2$s，单号为：", "CalOutAdjustStatusCheck_3", "fi-cal-business", new Object[0]);
                msg = String.format(msg, costaccountnumber, entityName);
                errorMsg.append(msg).append(billno);
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);
            }
            // 检查提交状态
            if ("B".equals(billStatus) && !billNoSet.contains(accountBillkey) && !allIgnoreChargeOffBills.contains(accountBillkey)) {
                // Reached only when the submitted bill's key is new and not in the ignored
                // charge-off set; recording the key keeps its other entry rows from adding the
                // same exception.
                billNoSet.add(accountBillkey);
                String msg = ResManager.loadKDString("成本账簿【%1$s】下存在提交的%2$s，单号为：", "CalOutAdjustStatusCheck_4", "fi-cal-business", new Object[0]);
                msg = String.format(msg, costaccountnumber, entityName);
                errorMsg.append(msg).append(billno);
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);
            }
        }

        return exceptiodObjList;
    }

    /**
     * 获取忽略的提交冲销单据
     *
     * @param dataSet 构成数据集，包含了相关的提交单据
     * @return 忽略的提交冲销单据
     */
    private Set<String> getIgnoreChargeOffBills(DataSet dataSet) {
        // Only submitted ("B") rows take part. Rows flagged ischargeoff go into one set and rows
        // flagged ischargeoffed into another, each recorded with its bill number and cost account
        // key. A charged-off bill is ignored when a submitted charge-off record points at it
        // through entry.srcbillid. A charge-off bill is ignored when its source is a submitted,
        // charged-off record. The union of both is returned as keys.
        Map<Long, String> billIdAndAccountKeyMap = new HashMap<>(16);
        Set<Long> chargeOffBillSet = new HashSet<>(16);
        Set<Long> chargeOffedBillSet = new HashSet<>(16);
        Set<String> allIgnoreChargeOffBills = new HashSet<>(16);
        for (Row row : dataSet) {
            String billStatus = row.getString("billstatus");
            if (!"B".equals(billStatus)) {
                continue;
            }
            Long billId = row.getLong("id");
            Boolean isChargeOff = row.getBoolean("ischargeoff");
            Boolean isChargeOffed = row.getBoolean("ischargeoffed");
            if (!isChargeOff && !isChargeOffed) {
                continue;
            }
            if (isChargeOff) {
                chargeOffBillSet.add(billId);
            }
            if (isChargeOffed) {
                chargeOffedBillSet.add(billId);
            }
            String billNo = row.getString("billno");
            Long costAccountId = row.getLong("costaccount");
            String accountBillkey = billNo + "_" + costAccountId;
            billIdAndAccountKeyMap.put(billId, accountBillkey);
        }
        Set<Long> fatherBillIdSet = hasSubmitSonBillIdset(chargeOffedBillSet);
        Set<Long> sonBillIdSet = hasSubmitFatherBillIdset(chargeOffBillSet);
        fatherBillIdSet.addAll(sonBillIdSet);
        for (Long billId : fatherBillIdSet) {
            // Every ID returned by the two helpers came from one of the two sets above, so each
            // has a key in billIdAndAccountKeyMap.
            allIgnoreChargeOffBills.add(billIdAndAccountKeyMap.get(billId));
        }
        return allIgnoreChargeOffBills;
    }

    /**
     * 查询已冲销且提交的父单据ID
     *
     * @param idSet 提交冲销的父单据ID集合
     * @return 父单据ID
     */
    private Set<Long> hasSubmitSonBillIdset(Set<Long> idSet) {
        // Returns those IDs from idSet that appear as entry.srcbillid of at least one submitted
        // charge-off record; an empty idSet returns at once without querying.
        Set<Long> fatherBillIdSet = new HashSet<>(16);
        if (idSet.isEmpty()) {
            return fatherBillIdSet;
        }
        QFilter q = new QFilter("entry.srcbillid", "in", idSet);
        q.and("ischargeoff", "=", Boolean.TRUE);
        q.and("billstatus", "=", "B");
        DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord",
                "entry.srcbillid", q.toArray());
        for (DynamicObject info : chargeOffRecordColl) {
            fatherBillIdSet.add(info.getLong("entry.srcbillid"));
        }
        return fatherBillIdSet;
    }

    /**
     * 查询冲销父单据提交且对应的子单据ID
     *
     * @param idSet 提交的冲销父单据ID集合
     * @return 子单据ID
     */
    private Set<Long> hasSubmitFatherBillIdset(Set<Long> idSet) {
        // Works in two steps: it loads the given charge-off records to map each source bill ID to
        // the charge-off record ID, then keeps only sources that are charged off and submitted and
        // returns their charge-off IDs. Example: charge-off 9 with source 4 is returned when
        // record 4 has ischargeoffed true and status "B".
        Set<Long> sonBillIdSet = new HashSet<>(16);
        if (idSet.isEmpty()) {
            return sonBillIdSet;
        }
        QFilter q = new QFilter("id", "in", idSet);
        Map<Long, Long> srcBillAndSonBillIdMap = new HashMap<>(16);
        DynamicObjectCollection chargeOffRecordColl = QueryServiceHelper.query("cal_costrecord",
                "id,entry.srcbillid", q.toArray());
        for (DynamicObject info : chargeOffRecordColl) {
            srcBillAndSonBillIdMap.put(info.getLong("entry.srcbillid"), info.getLong("id"));
        }
        // With no source links there is nothing to match, so the second query is skipped.
        if (srcBillAndSonBillIdMap.isEmpty()) {
            return sonBillIdSet;
        }
        QFilter chargeoffedQ = new QFilter("id", "in", srcBillAndSonBillIdMap.keySet());
        chargeoffedQ.and("ischargeoffed", "=", Boolean.TRUE);
        chargeoffedQ.and("billstatus", "=", "B");
        DynamicObjectCollection chargeOffedRecordColl = QueryServiceHelper.query("cal_costrecord",
                "id", chargeoffedQ.toArray());
        for (DynamicObject info : chargeOffedRecordColl) {
            Long sonBillId = srcBillAndSonBillIdMap.get(info.getLong("id"));
            sonBillIdSet.add(sonBillId);
        }
        return sonBillIdSet;
    }

    /**
     * Aliases period to periodid and the cost account number to costaccountnumber, the names
     * dealExceptionObject and getIgnoreChargeOffBills read from each row; both DataSet builders
     * use this list.
     */
    private String getCostRecordBizField() {
        return "id,ischargeoff,ischargeoffed,costaccount,period as periodid,billstatus,costaccount.number as costaccountnumber,billno";
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }


    /**
     * Maps source entity IDs to the IDs of related cal_businesslog rows, gathered under the single
     * key "cal_businesslog"; a null input gives an empty map and blank entity names are skipped.
     * For cost record entries the business bill IDs are looked up first, limited to the given cost
     * accounts and bookdate window. For cal_costestimatebill and entities whose name starts with
     * ap_, ar_ or im_, the given IDs are used as bizbillid directly. Any other entity adds
     * nothing.
     */
    @Override
    protected Map<String, Set<Long>> desc_entity_ids(Map<String, Set<Long>> src_entity_ids, List<Long> costaccounts, Date bookdate_start, java.util.Date bookdate_end) {
        Map<String, Set<Long>> target = new HashMap<>();
        if (src_entity_ids == null) {
            return target;
        }
        for (Map.Entry<String, Set<Long>> entry : src_entity_ids.entrySet()) {
            String src_entity = entry.getKey();
            if (StringUtils.isEmpty(src_entity)) {
                continue;
            }
            Set<Long> ids = src_entity_ids.get(src_entity);
            try {
                if ("cal_costrecord_subentity".equals(src_entity)) {
                    Set<Long> bizbillids = new HashSet<>();
                    QFilter q = new QFilter("costaccount", "in", costaccounts);
                    q.and("id", "in", ids);
                    // Each bookdate bound is applied only when given, so a null start or end
                    // leaves that side open.
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }

                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), src_entity, "id,bizbillid", new QFilter[]{
                            q
                    }, null);
                    for (Row row : dataSet) {
                        bizbillids.add(row.getLong("bizbillid"));
                    }
                    // The second query matches business logs by the collected bizbillid values,
                    // with the same optional bookdate bounds.
                    q = new QFilter("bizbillid", "in", bizbillids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog", "id", new QFilter[]{
                            q
                    }, null);
                    // The set is created once and reused, so logs from several source entities
                    // accumulate in one set and duplicates collapse.
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                } else if ("cal_costestimatebill".equals(src_entity) || src_entity.startsWith("ap_") || src_entity.startsWith("ar_") || src_entity.startsWith("im_")) {
                    QFilter q = new QFilter("bizbillid", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog", "id", new QFilter[]{
                            q
                    }, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                }
            } catch (Exception e) {
                // The failure is logged at info level and rethrown, so one failing entity ends the
                // whole mapping.
                logger.info("datacheck plugin error : ", e);
                throw e;
            }
        }
        return target;
    }
}
