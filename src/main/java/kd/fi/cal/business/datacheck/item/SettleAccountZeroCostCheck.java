/*
 * Finds posted cost subentity lines in each cost account's current period whose unit actual cost
 * compares to zero by the operator from getErrorFilter, and reports each one as an ExceptionObj.
 * collectExceptionObj resolves the accounts and builds one filtered ORM input per account period.
 * It then merges those inputs into a single DataSet through Algo. getExceptionObj turns the rows
 * into deduplicated messages, and subclasses change the operator, the gift-line filter and the
 * message.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 核算成本数据检查：成本账簿-->是否存在行号=?，物料非赠品（除入库赠品行外）单位实际成本=0的单据
 *
 */
public class SettleAccountZeroCostCheck extends DataEntityDataCheck{

    /**
     * Returns null rather than a list when no cost account can be resolved; otherwise returns a
     * list that may be empty.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<ExceptionObj> exceptionObjs = new LinkedList<>();
        Set<Long> accountIdSet = getCostAccountIdSet(param);
        if (accountIdSet == null || accountIdSet.isEmpty()) {// 成本账簿为空，不检查
            return null;
        }
        //1、找到当前核算期间，1个账簿只有一个
        Map<Long, DynamicObject> accountPeriodMap = PeriodHelper.getCurrentPeriods(accountIdSet);
        List<OrmInput> accountsIO = new ArrayList(16);
        // Only accounts that appear as keys in the period map get an input and are checked.
        for (Map.Entry<Long, DynamicObject> entry : accountPeriodMap.entrySet()) {
            Long costAccountId = entry.getKey();
            //2、找到这些不同成本账簿的核算子单据
            QFilter checkQ = getCheckQ(costAccountId, entry.getValue());
            // The material limit applies only when not all materials are chosen and a nonempty
            // material set is given; otherwise every material passes.
            if (!param.isAllMaterial() && (param.getMaterial() != null && !param.getMaterial().isEmpty())) {// 只检查物料范围
                checkQ.and("entry.material.id", "in", param.getMaterial());
            }
            Long calRangeId = param.getCalRangeId();
            // A null or zero range id means no calculation range limit.
            if (calRangeId != null && calRangeId != ((long) 0L)) { // 只检查核算范围
                checkQ.and("entry.calrange.id", "=", calRangeId);
            }
            // Material number and line seq are aliased so getExceptionObj can read them by those
            // column names.
            OrmInput accountIO = new OrmInput(this.getClass().getName(), getDataEntityType(), "id,billno,costaccount.number,entry.material.number as materialnumber,entry.seq as seq", new QFilter[]{checkQ});
            accountsIO.add(accountIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet dataSet = algo.createDataSet(accountsIO.toArray(new OrmInput[accountsIO.size()]));
        // An empty DataSet leaves the empty list to be returned.
        if (!dataSet.isEmpty()){
            exceptionObjs = this.getExceptionObj(dataSet,getDataEntityType(),exceptionObjs);
        }
        return exceptionObjs;
    }


    /**
     * 找到核算子单据
     */
    private QFilter getCheckQ(Long costAccountId,DynamicObject currentPeriod){
        // The period's begin and end dates bound bookdate inclusively at both ends.
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        QFilter q = new QFilter("bookdate", ">=",beginDate);
        q.and("bookdate", "<=",endDate);
        q.and("costaccount", "=",costAccountId);
        // With "=" this matches a unit actual cost of exactly 0; with the subclass's "<" it
        // matches only negative costs.
        q.and("entry.unitactualcost", this.getErrorFilter(),0);// 单位实际成本与0比较，比较符由子类决定

        QFilter presentQ = getPresentQFilter();
        q.and(presentQ);

        Object[] zeroInOutBizTypeIds = CommonSettingHelper.getZeroInOutBizTypeIds(); // 零成本出入库业务类型
        // An empty setting skips the not-in clause, so no business type is excluded.
        if (zeroInOutBizTypeIds.length > 0) {
            q.and("biztype", "not in", zeroInOutBizTypeIds);
        }
        q.and("invscheme.zerocost", "=", Boolean.FALSE); // 库存事务未设置零成本
        q.and("issplitcreate", "=", Boolean.FALSE); // 没有拆单成本核算子单据
        // Only bills whose billstatus is C are checked.
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        QFilter costPriceSourceFilter = new QFilter("entry.costpricesource", "=", QEmptyValue.value);
        q.and(costPriceSourceFilter); // 只检查成本价来源为空的分录
        return q;
    }




    /**
     * Default gift-line filter: not-present lines of calbilltype IN, chained by or with
     * calbilltype OUT; subclasses replace it.
     */
    protected  QFilter getPresentQFilter(){
        QFilter presentQ = new QFilter("entry.ispresent", "=", Boolean.FALSE);
        presentQ.and("calbilltype", "=", "IN");
        presentQ.or("calbilltype", "=", "OUT");
        return presentQ;
    }

    /**
     * 核算子单据-->实际成本单价<0,=0的条件过滤
     */
    protected String getErrorFilter() {
        return "=";
    }

    /**
     * 存储异常信息
     */
    private List<ExceptionObj> getExceptionObj(DataSet dataSet, String entity, List<ExceptionObj> exceptionObjs) {
        // Holds keys of account number, bill number, material number and seq joined by #, so each
        // such combination yields one exception even if rows repeat.
        Set<String> caBillNoSet = new HashSet(16);
        for (Row row : dataSet) {
            String costAccountNumber = row.getString("costaccount.number");
            String billNo = row.getString("billno");
            String materialnumber = row.getString("materialnumber");
            int seq = row.getInteger("seq");

            if (caBillNoSet.contains(costAccountNumber + "#" + billNo+ "#" + materialnumber+ "#" + seq)) {
                continue;
            }

            StringBuilder sBuilder = new StringBuilder();
            // The template uses positional placeholders, e.g. account A1, seq 2, material M9 and
            // bill B5 fill %1$s to %4$s in that order.
            sBuilder.append(String.format(getErrorMsg(), costAccountNumber,seq,materialnumber,billNo));
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), entity);
            exceptionObj.setDescription(sBuilder.toString());
            exceptionObjs.add(exceptionObj);
            caBillNoSet.add(costAccountNumber + "#" + billNo+ "#" + materialnumber+ "#" + seq);
        }
        return exceptionObjs;
    }



    /**
     * 成本核算子单据-->是否存在行号=?，物料非赠品单据的单位实际成本=0的单据
     */
    protected String getErrorMsg() {
        return ResManager.loadKDString("成本账簿：%1$s 存在行号“%2$s” 物料编码“%3$s”（除入库赠品行外）单位实际成本=0的单据“%4$s”", "SettleAccountZeroCostCheck_1", "fi-cal-business", new Object[0]);
    }


    /**
     * 根据 成本账簿与组织的关系，确定待检查的成本账簿范围。
     *
     * @return 返回成本账簿ID集合
     */
    private Set<Long> getCostAccountIdSet(DataCheckParam param) {
        Set<Long> accountIdSet = param.getCostAccount();
        Set<Long> orgIdSet = param.getCalorg();
        // An explicit account set takes precedence; org ids are used only when it is null or
        // empty.
        if (accountIdSet == null || accountIdSet.isEmpty()) {// 成本账簿为空，根据核算组织筛选
            if (orgIdSet == null || orgIdSet.isEmpty()) {// 没有指定成本账簿 也没有指定核算组织，直接返回空，不检查
                return null;
            }
            // Enabled accounts of the given calculation orgs are loaded from cal_bd_costaccount.
            QFilter accountQ = new QFilter("calorg", "in", orgIdSet);
            accountQ.and("enable", "=", "1");
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id", accountQ.toArray());
            accountIdSet = new HashSet(16);
            for (DynamicObject costAccount : costAccounts) {
                accountIdSet.add(costAccount.getLong("id"));
            }
        }
        return accountIdSet;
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
        // This overload returns null; the check runs through collectExceptionObj(DataCheckParam).
        return null;
    }


}
