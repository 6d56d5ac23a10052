/*
 * Checks approved cost record entries for cost consistency and repairs entries that fail. An
 * entry's actual cost must equal material cost plus fee, processing cost, manufacturing cost and
 * resource. Rows that are not split-created purchase-type bills must also have actual and standard
 * cost equal to their sub-element totals. Long date ranges are checked in chunks of a configured
 * number of days, with results joined together. Repair recomputes actual cost from the five
 * components and writes it back with batched SQL.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class CostReocrdDataCheck extends DataEntityDataCheck {

    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {
        // Returning early avoids an IN filter with no values and an empty batch update.
        if (exceptionList.isEmpty()) {
            return;
        }
        List<Object[]> updateActuaCostList = new ArrayList();
        // 实际成本修复为材料成本、加工费、费用、制造费与资源之和
        Set<Long> entryIds = new HashSet<>(16);
        for (ExceptionObj obj : exceptionList) {
            // Exception ids are entry ids, because getResults builds each exception from entry.id.
            entryIds.add(obj.getId());
        }
        String[] costFields = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};
        // String.join yields "entry.id as entryid,entry.materialcost,entry.fee,...". This selects
        // the entry id plus the five cost components for only the failing entries.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), getDataEntityType(),
                "entry.id as entryid,entry." + String.join(",entry.", costFields), new QFilter("entry.id", "in", entryIds).toArray(), null)) {
            BigDecimal cost = BigDecimal.ZERO;
            for (String field : costFields) {
                // Null components count as zero. For example, 100, null, 20, 0 and 5 give an
                // actual cost of 125.
                cost = cost.add(row.getBigDecimal("entry." + field) == null ? BigDecimal.ZERO : row.getBigDecimal("entry." + field));
            }
            // The array order matches the SQL placeholders: the new actual cost first, then the
            // entry id.
            updateActuaCostList.add(new Object[]{cost, row.getLong("entryid")});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), getUpdateCostRecordSql(), updateActuaCostList);
    }

    private String getUpdateCostRecordSql() {
        // Only factualcost is rewritten. The components and sub-element figures are left as
        // stored.
        return " update t_cal_calcostrecordentry set factualcost =  ?   where fentryid = ? ";
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // Sub-element fields make the query return one row per sub-element. The grouping in
        // collectExceptionObj folds these back to one row per entry.
        String str = "id,billno,issplitcreate,bizentityobject,calorg.number,costaccount.number,entry.id,entry.Seq,entry.materialcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.actualcost,entry.subentrycostelement.sub_actualcost,entry.standardcost,entry.subentrycostelement.sub_standardcost";
        return new HashSet(Arrays.asList(str.split(",")));
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        super.addDataCheckFilter(fList);
        // Besides the base filters, only records with bill status C are checked.
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        fList.add(billStatus);
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // Without both dates, the range cannot be split, so one unsplit check runs.
        if(param.getStartDate() == null || param.getEndDate() == null){
            return super.collectExceptionObj(param);
        }
        //按参数配置的天数拆分日期区间，分段检查
        Date beginDate = param.getStartDate();
        Date endDate = param.getEndDate();
        int splitBookdateDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SPILT_BOOKDATE_SIZE);
        // Splits the range into chunks of the configured number of days, each checked in its own
        // AlgoContext so its datasets are released per chunk.
        List<Object[]> startDateEndDateList = DateUtils.getDateSpitDates(beginDate, endDate, splitBookdateDay);
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        for(int i = 0; i < startDateEndDateList.size(); i++){
            try(AlgoContext context = Algo.newContext()) {
                Object[] startDateEndDate = startDateEndDateList.get(i);
                Date curStartDate = (Date)startDateEndDate[0];
                Date curEndDate = (Date)startDateEndDate[1];
                // The base check reads its range from param, so each chunk's dates are written
                // into it. The original range is restored after the loop so callers see the dates
                // they passed.
                param.setStartDate(curStartDate);
                param.setEndDate(curEndDate);
                exceptionObjs.addAll(super.collectExceptionObj(param));
            }
        }
        param.setStartDate(beginDate);
        param.setEndDate(endDate);

        return exceptionObjs;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Grouping on every entry-level field and summing the two sub-element columns gives one
        // row per entry. For example, sub rows with actual 30 and 70 become a sub_actualcost of
        // 100.
        dataSet = dataSet.groupBy(("id,billno,issplitcreate,bizentityobject,calorg.number,costaccount.number,entry.id,entry.Seq,entry.materialcost,"
                + "entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.actualcost,entry.standardcost").split(","))
                .sum("entry.subentrycostelement.sub_actualcost").sum("entry.subentrycostelement.sub_standardcost").finish();
        return getResults(dataSet);
    }

    /**
     * Null amounts are treated as zero before comparing. Each failing row becomes an exception
     * keyed by entry id, with a localized description listing the amounts.
     */
    private List<ExceptionObj> getResults(DataSet dataSet){
        List<ExceptionObj> resultObj = new ArrayList<>();
        BigDecimal materialCost = null;
        BigDecimal fee = null;
        BigDecimal processCost = null;
        BigDecimal manufactureCost = null;
        BigDecimal resource = null;
        BigDecimal actualCost = null;
        BigDecimal subActualcost = null;
        BigDecimal standardCost = null;
        BigDecimal subStandardcost = null;
        for(Row row : dataSet){
            materialCost = row.getBigDecimal("entry.materialcost");
            materialCost = materialCost == null? BigDecimal.ZERO : materialCost;
            fee = row.getBigDecimal("entry.fee");
            fee = fee == null? BigDecimal.ZERO : fee;
            processCost = row.getBigDecimal("entry.processcost");
            processCost = processCost == null? BigDecimal.ZERO : processCost;
            manufactureCost = row.getBigDecimal("entry.manufacturecost");
            manufactureCost = manufactureCost == null? BigDecimal.ZERO : manufactureCost;
            resource = row.getBigDecimal("entry.resource");
            resource = resource == null? BigDecimal.ZERO : resource;
            actualCost = row.getBigDecimal("entry.actualcost");
            actualCost = actualCost == null? BigDecimal.ZERO : actualCost;
            subActualcost = row.getBigDecimal("entry.subentrycostelement.sub_actualcost");
            subActualcost = subActualcost == null? BigDecimal.ZERO : subActualcost;

            // compareTo ignores scale, so 100.00 equals 100. For example, 80+5+10+3+2 against an
            // actual cost of 100 passes.
            boolean isEntryCondition = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource).compareTo(actualCost) == 0 ;
            boolean isDetailEntryCondition = actualCost.compareTo(subActualcost) == 0;
            boolean isPruinBill = getPurinBillCondition(row);
            //【标准成本】=【子要素标准成本合计】
            standardCost = row.getBigDecimal("entry.standardcost");
            standardCost = standardCost == null? BigDecimal.ZERO : standardCost;
            subStandardcost = row.getBigDecimal("entry.subentrycostelement.sub_standardcost");
            subStandardcost = subStandardcost == null? BigDecimal.ZERO : subStandardcost;
            boolean isDetailEntryStandardCondition = standardCost.compareTo(subStandardcost) == 0;

            //采购来源，并且是拆分生成的单据，只看 物料、加工费、手续费、资源费、 制造费用 之和等于实际成本；
            if(!(((isPruinBill && isEntryCondition) || ((!isPruinBill && isEntryCondition && isDetailEntryCondition && isDetailEntryStandardCondition))))){
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("entry.id"),getDataEntityType());
                // stripTrailingZeros with toPlainString prints 100.00 as "100" and avoids exponent
                // notation.
                String errorMsg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，核算成本记录：单据编号(%3$s)，行序号(%4$s),材料成本(%5$s),"
                        + "加工费(%6$s),费用(%7$s),资源(%8$s),制造费(%9$s),实际成本(%10$s),标准成本(%11$s)", "CostReocrdDataCheck_9", "fi-cal-business"),
                        row.getString("calorg.number"), row.getString("costaccount.number"),
                        row.getString("billno"), row.getString("entry.Seq"), materialCost.stripTrailingZeros().toPlainString(), processCost.stripTrailingZeros().toPlainString(), fee.stripTrailingZeros().toPlainString(),
                        resource.stripTrailingZeros().toPlainString(), manufactureCost.stripTrailingZeros().toPlainString(), actualCost.stripTrailingZeros().toPlainString(),
                        standardCost.stripTrailingZeros().toPlainString());
                exceptionObj.setExtralInfo("CostReocrdDataCheck");
                // For rows that are not split purchases, the message is replaced with one that
                // also shows the two sub-element sums, since those took part in the check.
                if(!isPruinBill){
                    // 非拆分生成的采购单据，描述中加上成本子要素实际成本之和与标准成本之和
                    errorMsg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，核算成本记录：单据编号(%3$s)，行序号(%4$s),材料成本(%5$s),"
                                    + "加工费(%6$s),费用(%7$s),资源(%8$s),制造费(%9$s),实际成本(%10$s),标准成本(%11$s),成本子要素实际成本之和(%12$s)，成本子要素标准成本之和(%13$s)"
                                , "CostReocrdDataCheck_8", "fi-cal-business"),row.getString("calorg.number"), row.getString("costaccount.number"),
                            row.getString("billno"), row.getString("entry.Seq"), materialCost.stripTrailingZeros().toPlainString(), processCost.stripTrailingZeros().toPlainString(), fee.stripTrailingZeros().toPlainString(),
                            resource.stripTrailingZeros().toPlainString(), manufactureCost.stripTrailingZeros().toPlainString(), actualCost.stripTrailingZeros().toPlainString(), standardCost.stripTrailingZeros().toPlainString(),
                            subActualcost.stripTrailingZeros().toPlainString(), subStandardcost.stripTrailingZeros().toPlainString());
                }
                exceptionObj.setDescription(errorMsg);
                resultObj.add(exceptionObj);
            }
        }
        return resultObj;
    }

    /**
     * Returns true only when the record is split-created and its source entity is one of the three
     * listed purchase-type entities.
     */
    private boolean getPurinBillCondition(Row row){
        boolean issplitcreate = row.getBoolean("issplitcreate");
        String bizentityobject = row.getString("bizentityobject");
        return issplitcreate && ("im_purinbill".equals(bizentityobject) || "im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject));
    }

}
