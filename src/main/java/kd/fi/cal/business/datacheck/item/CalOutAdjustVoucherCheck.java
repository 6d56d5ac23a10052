/*
 * Reports cost adjustment bills with difftype "B" and a creation type listed in
 * ADJUSTBILL_CREATETYPE that already have a voucher generated. Like the status check, it queries
 * either one range per parameter, unioned, or one range built from analyseBizRangeFilter. The list
 * form can also restrict bills by calculation range. dealExceptionObject then emits one exception
 * per bill number whose row has isvoucher set, with no current-period restriction.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 前期出库成本调整单生成过凭证
 */
public class CalOutAdjustVoucherCheck extends DataEntityDataCheck {

    /**
     * The query builders use these types with "in", the reverse of the status check's exclusion
     * list, so only bills of these four creation types are examined.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = { "F", "N", "V", "B-A2" };

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(paramList);

        // An empty result gives null, so callers must handle both null and an empty list.
        if (costAdjustDataSet.isEmpty()) {
            return null;
        }
        return dealExceptionObject(costAdjustDataSet);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet costAdjustDataSet = createCostAdjustBizDataSet(param);

        if (costAdjustDataSet.isEmpty()) {
            return null;
        }

        return dealExceptionObject(costAdjustDataSet);
    }

    public DataSet createCostAdjustBizDataSet(List<DataCheckParam> paramList) {

        List<OrmInput> rangesIO = new ArrayList<OrmInput>(paramList.size());
        for (DataCheckParam param : paramList) {
            Long periodId = param.getPeriodId();
            Set<Long> costAccountIdSet = param.getCostAccount();
            QFilter filter = null;
            if (param.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", periodId);
            } else {
                filter = new QFilter("period.id", "=", periodId);
            }
            filter.and("costaccount.id", "in", costAccountIdSet);
            // A calculation range condition is applied only for a positive id; null or 0 leaves
            // the entry rows unrestricted.
            Long calRangeId = param.getCalRangeId();
            if (calRangeId != null && calRangeId > 0) {
                filter.and("entryentity.calrange", "=", calRangeId);
            }
            // The creation type list is applied before the material choice below, so the type and
            // difftype conditions hold on both branches.
            filter.and("createtype", "in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");
            OrmInput rangeIO = null;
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
     * @param Param 校验条件
     */
    public DataSet createCostAdjustBizDataSet(DataCheckParam Param) {
        // The inherited range filters are extended with the same creation type and difftype
        // conditions as the list overload.
        List<QFilter> fList = analyseBizRangeFilter(Param);
        fList.add(new QFilter("createtype", "in", ADJUSTBILL_CREATETYPE));
        fList.add(new QFilter("difftype", "=", "B"));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), fList.toArray(new QFilter[0]), null);
    }

    /**
     * 统计已生成凭证的成本调整单异常对象
     * @param dataSet 成本调整单数据
     */
    private List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        // Keyed by bill number alone, so a bill number met under two cost accounts is reported
        // only once, with the account of the first row seen.
        Set<String> billNoSet = new HashSet<>(32);
        for (Row row : dataSet) {
            String billno = row.getString("billno");
            String costaccountName = row.getString("costaccountnumber");
            // The key is recorded only when a voucher is found, so a bill whose first row has
            // isvoucher false can still be reported from a later row.
            if (billNoSet.contains(billno)) {
                continue;
            }
            if (row.getBoolean("isvoucher")) {
                billNoSet.add(billno);
                String errorMsg = String
                    .format(ResManager.loadKDString("成本账簿“%1$s”存在已生成凭证的前期出库成本调整或成组成本调整类型的成本调整单“%2$s”。",
                        "CalOutAdjustVoucherCheck_1", "fi-cal-business", new Object[0]),
                        costaccountName, billno);
                // The exception carries the bill id and a message built from the account number
                // and the bill number.
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costadjust_subentity");
                exceptionObj.setDescription(errorMsg);
                exceptiodObjList.add(exceptionObj);
            }
        }

        return exceptiodObjList;
    }

    private String getCostAdjustBizField() {
        // Adds createtype and isvoucher to the fields of the status check; isvoucher drives the
        // test in dealExceptionObject.
        return "id,costaccount,period as periodid,billstatus,costaccount.name as costaccountname,costaccount.number as costaccountnumber,billno,createtype,isvoucher";
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costadjust_subentity";
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }
}
