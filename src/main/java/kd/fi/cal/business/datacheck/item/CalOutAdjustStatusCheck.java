/*
 * Reports cost adjustment bills with difftype "B" whose creation type is not one of
 * ADJUSTBILL_CREATETYPE and which are still in status "A" or "B", but only when the bill sits in
 * its cost account's current period. Either collectExceptionObj overload queries the bills: the
 * list form unions one query per parameter, and the single form builds its filters from the
 * inherited analyseBizRangeFilter. Both then pass the rows and a set of cost account ids to
 * dealExceptionObject. That method looks up each account's current period, drops rows from any
 * other period, and emits at most one exception per bill number and cost account pair.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 前期出库成本调整单单据状态异常，请检查单据状态。
 * 只检查成本账簿当前期间的单据。
 */
public class CalOutAdjustStatusCheck extends DataEntityDataCheck {

    /**
     * Both query builders exclude these creation types with "not in", so a bill created with any
     * of these three types is never checked.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = { "G", "H", "K" };

    /**
     * 汇总所有期间的异常对象
     *
     * @param paramList 校验条件
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {

        DataSet costAdjustDataSet = createCostAdjustBizDataSet(paramList);

        // An empty result is closed here because dealExceptionObject, which closes the dataset in
        // its finally block, is not reached; callers then receive null rather than an empty list.
        if (costAdjustDataSet.isEmpty()) {
            costAdjustDataSet.close();
            return null;
        }
        // Accounts from every parameter are merged so that current periods for all of them come
        // from a single PeriodHelper lookup; unlike the single-parameter overload, an empty set is
        // not widened to all enabled accounts here.
        Set<Long> costAccountIdSet = new HashSet<Long>(16);
        for (DataCheckParam param : paramList) {
            costAccountIdSet.addAll(param.getCostAccount());
        }
        return dealExceptionObject(costAdjustDataSet, costAccountIdSet);
    }

    /**
     * 执行规则
     * @param param 校验条件
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(param);

        if (costAdjustDataSet.isEmpty()) {
            costAdjustDataSet.close();
            return null;
        }
        Set<Long> costAccountIdSet = param.getCostAccount();
        // With no cost account given, the ids of every enabled cost account are loaded, so rows
        // from any account can still be matched to a current period.
        if (costAccountIdSet == null || costAccountIdSet.isEmpty()) {
            //如果成本账簿为空就查询所有成本账簿
            costAccountIdSet = new HashSet<Long>(16);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter("enable", "=", Boolean.TRUE).toArray());
            for (DynamicObject costAccount : costAccounts) {
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }

        return dealExceptionObject(costAdjustDataSet, costAccountIdSet);
    }

    /**
     * 处理异常对象
     * @param dataSet 成本调整单数据
     * @param costAccountIdSet 成本账簿
     */
    private List<ExceptionObj> dealExceptionObject(DataSet dataSet, Set<Long> costAccountIdSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        Set<String> billNoSet = new HashSet<>(32);
        // The entity's localized display name fills the %2$s slot of both messages.
        String entityName = EntityMetadataCache.getDataEntityType("cal_costadjust_subentity").getDisplayName().getLocaleValue();
        // Maps cost account id to its current period record; a row whose account has no entry here
        // is skipped.
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        // The finally block closes the dataset even if a lookup or message format throws part way
        // through.
        try {
        for (Row row : dataSet) {
            StringBuilder errorMsg = new StringBuilder();
            Long costAccountId = row.getLong("costaccount");
            Long periodId = row.getLong("periodid");
            DynamicObject currentPeriod = currentPeriods.get(costAccountId);
            if (null == currentPeriod) {
                continue;
            }
            Long curPeriodid = currentPeriod.getLong("id");
            // Only rows in the account's current period count: with a current period id of 1001,
            // rows of period 1000 or 1002 are skipped, and 1002 can appear when
            // isNeedCalculatedLater widened the query to period >= the given one.
            boolean isCur = periodId.compareTo(curPeriodid) == 0;
            if (!isCur) {
                continue;
            }
            String billStatus = row.getString("billstatus");;
            String costaccountnumber = row.getString("costaccountnumber");
            String billno = row.getString("billno");
            // Dedup key of bill number and account id, e.g. bill "X1" in account 7 gives "X1_7",
            // so the same bill in another account is reported separately.
            String accountBillkey = billno + "_" + costAccountId;
            // Status "A" produces the "saved" message; repeated rows for an already reported key
            // are skipped.
            if ("A".equals(billStatus)) {
                if (billNoSet.contains(accountBillkey)) {
                    continue;
                }
                billNoSet.add(accountBillkey);
                String msg = ResManager.loadKDString("成本账簿“%1$s”下存在暂存的%2$s，单号为：%3$s。",
                        "CalOutAdjustStatusCheck_5", "fi-cal-business",
                        new Object[0]);
                msg = String.format(msg, costaccountnumber, entityName, billno);
                errorMsg.append(msg);
                // The exception points at this bill's id in cal_costadjust_subentity, and its
                // description is the formatted message.
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);

            }
            // Status "B" produces the "submitted" message under the same dedup key; any other
            // status adds nothing.
            if ("B".equals(billStatus) && !billNoSet.contains(accountBillkey)) {
                billNoSet.add(accountBillkey);
                String msg = ResManager.loadKDString("成本账簿“%1$s”下存在提交的%2$s，单号为：%3$s。",
                        "CalOutAdjustStatusCheck_6", "fi-cal-business",
                        new Object[0]);
                msg = String.format(msg, costaccountnumber, entityName, billno);
                errorMsg.append(msg);
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);
            }
        }
        } finally {
            dataSet.close();
        }

        // Can be empty when rows existed but none was in its current period with status "A" or
        // "B".
        return exceptiodObjList;
    }

    /**
     * Builds one ORM input per parameter with its own period, account, type and material
     * conditions, then reads all of the inputs into one dataset so that dealExceptionObject sees
     * every parameter's bills together.
     */
    public DataSet createCostAdjustBizDataSet(List<DataCheckParam> paramList) {

        List<OrmInput> rangesIO = new ArrayList<OrmInput>(paramList.size());
        for (DataCheckParam param : paramList) {
            Long periodId = param.getPeriodId();
            Set<Long> costAccountIdSet = param.getCostAccount();
            QFilter filter = null;
            // isNeedCalculatedLater widens the period condition from the given period to that
            // period and every later one.
            if (param.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", periodId);
            } else {
                filter = new QFilter("period.id", "=", periodId);
            }
            filter.and("costaccount.id", "in", costAccountIdSet);
            filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");
            OrmInput rangeIO = null;
            // For all materials the bill-level filter is used as is; otherwise a copy gets an
            // extra entry-level material condition.
            if (param.isAllMaterial()) {
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), filter.toArray());
            } else {
                //过滤物料
                QFilter mFilter = filter.copy();
                mFilter.and("entryentity.material.id", "in", param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return unionDataSet;
    }

    /**
     * @param param 校验条件
     */
    public DataSet createCostAdjustBizDataSet(DataCheckParam param) {
        // The inherited range filters come first, then the same creation type and difftype
        // conditions that the list overload applies.
        List<QFilter> fList = analyseBizRangeFilter(param);
        fList.add(new QFilter("createtype", "not in", ADJUSTBILL_CREATETYPE));
        fList.add(new QFilter("difftype", "=", "B"));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), fList.toArray(new QFilter[0]), null);

    }

    private String getCostAdjustBizField() {
        // The period field is aliased to periodid and the account number to costaccountnumber, the
        // names that dealExceptionObject reads.
        return "id,costaccount,period as periodid,billstatus,costaccount.name as costaccountname,costaccount.number as costaccountnumber,billno";
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costadjust_subentity";
    }

    /**
     * Returns null; the two overloads above run their own queries instead of working from a
     * supplied dataset.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }
}
