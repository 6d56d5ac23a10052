/*
 * Finds cost-difference rows that still need a voucher and turns them into exception objects. The
 * database parameter ISGROUPDIFFBILL selects one of two paths. When it is off, input rows are
 * deduplicated and passed through the DapN helper's cost-difference filter. When it is on,
 * standard cost difference bill entries are left-joined to difference group bills for the same
 * cost accounts, calculation orgs and date range. Only difference ids that have no group bill, or
 * whose group bill has isvoucher false, are kept; the input is then narrowed to those ids,
 * filtered by the group variant of the helper and deduplicated.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DapNCheckHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostDiffVouCustomDataCheck extends CustomDataCheck{

    protected static final Log logger = LogFactory.getLog(CostDiffVouCustomDataCheck.class);

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        String[] srcFields = dataSet.getRowMeta().getFieldNames();
        //参数-是否启用差异分组单
        Boolean isEnableGroupDiffBill = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISGROUPDIFFBILL);
        List<ExceptionObj> exceptionObjs = null;
        //未启用差异分组单
        if(!isEnableGroupDiffBill){
            // A groupBy on every field with no aggregate collapses identical rows into one.
            dataSet = dataSet.groupBy(srcFields).finish();
            dataSet = new DapNCheckHelper(param.getCalorg()).filterVouDapN4CostDiff(dataSet);
            //设置异常对象
            exceptionObjs = doCollectExceptionObj(dataSet);
        }else {
            //标准成本差异单数据
            DataSet stdDiffDs = getStdDiffDs(param);
            //差异分组单数据
            DataSet diffGroupDs = getDiffGroupDs(param);
            //没有差异分组单/提凭证为否的结果集
            DataSet stdDiffJoinDiffGroupDs = getNoDiffGroupOrNoVou(stdDiffDs, diffGroupDs);
            //从原始的差异结果集中只保留没有差异分组单/提凭证为否的差异
            dataSet = dataSet.join(stdDiffJoinDiffGroupDs).on("id", "id").
                    select(dataSet.getRowMeta().getFieldNames(), new String[]{"groupdiffbillid"}).finish();
            // The inner join drops input rows whose id was not kept and adds groupdiffbillid next
            // to the original fields.
            dataSet = new DapNCheckHelper(param.getCalorg()).filterVouDapN4CostDiffGroup(dataSet);
            // Grouping on the original field names drops the added groupdiffbillid column. It also
            // merges the duplicate rows the join produces when one bill has several entries.
            dataSet = dataSet.groupBy(srcFields).finish();
            //设置异常对象
            exceptionObjs = doCollectExceptionObj(dataSet);
        }
        return exceptionObjs;
    }

    /**
     * The left join keeps every standard-difference entry row. Where no group bill matches,
     * groupdiffbillid and isvoucher come back null from the right side, so the null test also
     * catches entries that never had a group id.
     */
    private DataSet getNoDiffGroupOrNoVou(DataSet stdDiffDs, DataSet diffGroupDs){
        //没有差异分组单的
        DataSet stdDiffJoinDiffGroupDs = stdDiffDs.leftJoin(diffGroupDs).on("groupdiffbillid", "groupdiffbillid").
                select(new String[]{"id"},new String[]{"groupdiffbillid", "isvoucher"}).finish();
        // An entry whose group bill exists with isvoucher true is removed, because its voucher is
        // the group bill's concern.
        stdDiffJoinDiffGroupDs = stdDiffJoinDiffGroupDs.filter("groupdiffbillid is null or isvoucher=false");
        return stdDiffJoinDiffGroupDs;
    }

    private DataSet getDiffGroupDs(DataCheckParam param){
        Set<Long> acctIds = param.getCostAccount();
        if (acctIds == null || acctIds.isEmpty()) {
            // With no cost accounts in the parameter, every valid cost account is queried instead.
            acctIds = getAllValidCostAccount();
        }
        Set<Long> calOrgIds = param.getCalorg();
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();
        Set<Long> periodIds = new HashSet<>(16);
        for (Long acctId : acctIds) {
            // A date with no period for this account throws, and the exception is logged and
            // skipped. The loop continues, so one account without periods does not stop the
            // others.
            try{
                long startPeriodId = PeriodHelper.getPeriodByDate(startDate, acctId).getLong("id");
                periodIds.add(startPeriodId);
            }catch (Throwable e){
                logger.info("CostDiffVouCustomDataCheck-noStartPeriodId-acctId==>{}-startDate==>{}", acctId, startDate);
            }
            try{
                long endPeriodId = PeriodHelper.getPeriodByDate(endDate, acctId).getLong("id");
                periodIds.add(endPeriodId);
            }catch (Throwable e){
                logger.info("CostDiffVouCustomDataCheck-noEndPeriodId-acctId==>{}-endDate==>{}", acctId, endDate);
            }
        }

        //检查是否注册了 bookdate 字段
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costdiffgroupbill");
        // When the bill type has no registered bookdate property, the lookup returns null and the
        // bookdate range below is left out.
        IDataEntityProperty bookdateProp = entityType.findProperty("bookdate");

        QFilter diffGroupF = new QFilter("costaccount", "in", acctIds);
        // One distinct period is matched exactly. For example, start and end dates in the same
        // period for every account give a set of one id.
        if(periodIds.size() == 1){
            diffGroupF.and("period", "=", periodIds.toArray()[0]);
        }else if(periodIds.size() > 1){
            Long minPeriod = Collections.min(periodIds);
            Long maxPeriod = Collections.max(periodIds);
            diffGroupF.and("period", ">=", minPeriod);
            diffGroupF.and("period", "<=", maxPeriod);
        }else if(periodIds.size() == 0 && (param.getStartDate() != null || param.getEndDate() != null)){
            diffGroupF.and("id", "=", -1L);
        }
        if(calOrgIds != null && calOrgIds.size() > 0){
            diffGroupF.and("calorg", "in", calOrgIds);
        }

        // The bookdate range is added only when both dates exist, matching the standard-difference
        // query.
        if(bookdateProp != null && startDate != null && endDate != null){
            diffGroupF.and("bookdate", ">=", startDate);
            diffGroupF.and("bookdate", "<=", endDate);
        }

        // The id is aliased groupdiffbillid so it lines up with the join key of the
        // standard-difference rows.
        DataSet diffGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costdiffgroupbill", "id as groupdiffbillid,isvoucher",
                diffGroupF.toArray(), null);
        return diffGroupDs;
    }

    /**
     * Queries one row per entry of each standard cost difference bill, with that entry's group
     * bill id. It uses the same account fallback, calculation org filter and both-dates bookdate
     * filter as the group bill query.
     */
    private DataSet getStdDiffDs(DataCheckParam param){
        Set<Long> acctIds = param.getCostAccount();
        if (acctIds == null || acctIds.isEmpty()) {
            acctIds = getAllValidCostAccount();
        }
        Set<Long> calOrgIds = param.getCalorg();
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();

        QFilter stdDiffF = new QFilter("costaccount", "in", acctIds);
        if(calOrgIds != null && calOrgIds.size() > 0){
            stdDiffF.and("calorg", "in", calOrgIds);
        }
        if(startDate != null &&  endDate != null){
            stdDiffF.and("bookdate", ">=", startDate);
            stdDiffF.and("bookdate", "<=", endDate);
        }
        DataSet stdDiffDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill", "id,entryentity.groupdiffbillid as groupdiffbillid",
                stdDiffF.toArray(), null);
        return stdDiffDs;
    }
}
