/*
 * Checks that, for split purchase-in and sales-out cost records in each cost account's current
 * period, the cost of every parent entry equals the summed cost of the child records that name it
 * as ancestor entry. analyseCostAccountFilter builds the per-account period filter and, as a side
 * effect, fills accountPeriodMap. collectExceptionObj reads that map to decide which accounts to
 * query for children, so the filter step has to run first on the same instance. Parent rows come
 * from getSelectedFields and addDataCheckFilter. Child costs are queried in batches, summed per
 * ancestor entry and left-joined to the parents, and each mismatch becomes an ExceptionObj with a
 * localized description.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.common.constant.DataCheckConstant;
import kd.fi.cal.common.enums.BosEntityObjEnum;

/**
 * <p>成本核算单数据准确性
 *   成本核算单生成的结转单子级的金额之和等于对应父单的金额
 */
public class RecordCostCheckPlugin extends DataEntityDataCheck {
    /**
     * 缓存会计期间数据
     */
    private Map<Long,DynamicObject> accountPeriodMap = new HashMap<>(16);
   
    /**
     * Both the parent rows and the exceptions raised below are tied to the cost record entity
     * returned here.
     */
    @Override
    protected String getDataEntityType() {
        return "cal_costrecord";
    }

    /**
     * Returns null rather than an empty list when the input dataset has no rows, and an empty list
     * when rows exist but every cost matches.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet,DataCheckParam param) {
        List<ExceptionObj> exceptionObjs = new LinkedList<>(); //保存结果
        // Maps each cost account id to the ids of its parent records; accounts absent from this
        // map get no child queries.
        Map<Long, Set<Long>> accountSrcBillIdMap = new HashMap<>(16);

        // 按核算单据创建各成本核算单对应的核算核算单的id集合
        DataSet dataSetCopy = dataSet.copy();
        // Grouping on id and costaccount collapses the entry-level rows to one row per record, so
        // each record id is added once; working on a copy keeps the original dataset for the join
        // further down.
        dataSetCopy = dataSetCopy.groupBy(new String[]{"id","costaccount"}).finish();
        for(Row row : dataSetCopy){
            Long costAccountId = row.getLong("costaccount");
            Long billId = row.getLong("id");
            Set<Long> scrBillIdSet = accountSrcBillIdMap.get(costAccountId);
            if(scrBillIdSet == null){
                scrBillIdSet = new HashSet<>(16);
            }
            scrBillIdSet.add(billId);
            accountSrcBillIdMap.put(costAccountId,scrBillIdSet);
        }
        if(accountSrcBillIdMap.isEmpty()){
            return null;
        }
        //按核算单据的核算账簿查询各核算单据的子级
        List<Input> subBillAIOs = new ArrayList<>(accountPeriodMap.size());
        // Iterates accountPeriodMap, so an account is queried only if analyseCostAccountFilter
        // recorded a current period for it and it has at least one parent record.
        for(Map.Entry<Long, DynamicObject> accountPeriodEntry: accountPeriodMap.entrySet()){
            Long accountId = accountPeriodEntry.getKey();
            DynamicObject crtPeriod = accountPeriodEntry.getValue();
            Long crtPeriodId = crtPeriod.getLong("id");
            Set<Long> scrBillIdSet = accountSrcBillIdMap.get(accountId);
            if(scrBillIdSet == null || scrBillIdSet.isEmpty()){
                continue;
            }

            // 本期核算A级数据中ancestorbillid in scrBillIdSet
            QFilter q = new QFilter("costaccount","=",accountId);
            // Base child filter: same account, purchase-in or sales-out business entity, and a
            // write-off period equal to the account's current period.
            q.and("bizentityobject","in",new String[]{"im_purinbill","im_saloutbill"});
            q.and("writeoffperiod.id", "=", crtPeriodId);
            // Lower bound taken from the smallest parent id, e.g. parents {105, 230} give id >=
            // 105.
            q.and("id",">=",Collections.min(scrBillIdSet));

            // 核算A级
            QFilter billAQ = q.copy().and("writeoffstatus","=", Character.valueOf('A'));
            // 核算A级查询条件
            QFilter billAInQFilter = new QFilter("entry.ancestorbillid","in",scrBillIdSet);
            // Status A children are matched by their entry's ancestor bill id; billAInQFilter
            // carries the same in-list separately so the helper can split a large id set into
            // several queries.
            billAQ.and("entry.ancestorbillid","in",scrBillIdSet);

            // 核算B级
            QFilter billBQ = q.copy().and("writeoffstatus","=",Character.valueOf('B'));
            // bill父id
            QFilter idQFilter = new QFilter("id","in",scrBillIdSet);
            // bill父id
            QFilter ancIdQFilter = new QFilter("entry.ancestorbillid","in",scrBillIdSet);

            // 字段
            String selectFields = getSubBillSelectedFields();

            // Each helper call splits its in-filter into batches and returns a list of query
            // inputs against cal_costrecord_subentity with the child fields; all lists are merged
            // below.
            List<Input> billAIOs = new CalHugeInQueryHelper().
                    splitInputByInFilter(getClass().getName(),"cal_costrecord_subentity",selectFields, billAQ.toArray(),billAInQFilter);

            // Status B rows are fetched twice under billBQ: once with the in-list on the record id
            // itself, once with the in-list on the entry's ancestor bill id.
            List<Input> ancIdBIOs = new CalHugeInQueryHelper().splitInputByInFilter(getClass().getName(),"cal_costrecord_subentity",selectFields, billBQ.toArray(),idQFilter);

            List<Input> idBIOs = new CalHugeInQueryHelper().splitInputByInFilter(getClass().getName(),"cal_costrecord_subentity",selectFields, billBQ.toArray(),ancIdQFilter);

            subBillAIOs.addAll(billAIOs);
            subBillAIOs.addAll(ancIdBIOs);
            subBillAIOs.addAll(idBIOs);

        }
        // Inputs from every account feed one dataset, so the sum below spans all accounts at once.
        Algo algo = Algo.create(this.getClass().getName());
        DataSet subBillDataSet = algo.createDataSet(subBillAIOs.toArray(new OrmInput[subBillAIOs.size()]));
        // subcost comes from a case expression choosing material or actual cost, so its type is
        // set to BigDecimal before summing.
        subBillDataSet.getRowMeta().getField("subcost").setDataType(new BigDecimalType());
        // One row per ancestor entry with the total child cost, e.g. two children of entry 7
        // costing 40 and 60 give entry 7 → 100.
        subBillDataSet = subBillDataSet.groupBy(new String[]{"ancestorentryid"}).sum("subcost").finish();

        // A left join keeps parent entries that have no children; their subcost comes back null.
        dataSet = dataSet.leftJoin(subBillDataSet).on("entryid","ancestorentryid")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"subcost"}).finish();

        // A null subcost becomes 0, so a childless parent costing 50 compares 50 against 0 and is
        // reported.
        dataSet = dataSet.select("entryid,bizentityobject,calorgnumber,costaccountnumber,billno,materialnumber,cost,case when "
                + "subcost = null then 0 else subcost end as subcost");

        // The type is set again after the case expression so the filter below compares decimals.
        dataSet.getRowMeta().getField("subcost").setDataType(new BigDecimalType());

        // 找出核算单记录子单金额和父单不相等的数据
        dataSet = dataSet.filter("cost != subcost");

        // Each remaining row is a parent entry whose cost differs from its children's total.
        for(Row row : dataSet) {
            String bizEntity = row.getString("bizentityobject");
            BigDecimal subCostSum = row.getBigDecimal("subcost");
            BigDecimal parentBillCost = row.getBigDecimal("cost");


            StringBuilder desc = new StringBuilder();
            desc.append(DataCheckConstant.CAL_ORG).append(row.getString("calorgnumber"))
                    .append(DataCheckConstant.SEPERATOR)
                    .append(DataCheckConstant.COSTACCOUNT).append(row.getString("costaccountnumber"))
                    .append(DataCheckConstant.SEPERATOR)
                    .append(DataCheckConstant.BILLNO).append(row.getString("billno"))
                    .append(DataCheckConstant.SEPERATOR)
                    .append(DataCheckConstant.MATERIAL_NAME).append(row.getString("materialnumber"))
                    .append(DataCheckConstant.SEPERATOR);

            // 区分父单类型
            if(BosEntityObjEnum.IM_PURINBILL.getValue().equals(bizEntity)){
                // Purchase-in parents are described with material cost wording, and all other
                // parents (only sales-out pass the filters) with actual cost wording;
                // stripTrailingZeros prints 100.00 as 100.
                desc.append(ResManager.loadKDString("父单材料成本：","RecordCostCheckPlugin_2","fi-cal-business", new Object[0]))
                        .append(parentBillCost.stripTrailingZeros().toPlainString())
                        .append(DataCheckConstant.SEPERATOR)
                        .append(ResManager.loadKDString("子单材料成本之和：","RecordCostCheckPlugin_3","fi-cal-business", new Object[0]))
                        .append(subCostSum.stripTrailingZeros().toPlainString());
            }else{
                desc.append(ResManager.loadKDString("父单实际成本：","RecordCostCheckPlugin_0","fi-cal-business", new Object[0]))
                        .append(parentBillCost.stripTrailingZeros().toPlainString())
                        .append(DataCheckConstant.SEPERATOR)
                        .append(ResManager.loadKDString("子单实际成本之和：","RecordCostCheckPlugin_1","fi-cal-business", new Object[0]))
                        .append(subCostSum.stripTrailingZeros().toPlainString());
            }


            // The exception is keyed by the parent entry id, not the record id.
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("entryid"), getDataEntityType(), desc.toString());
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    @Override
    protected Set<String> getSelectedFields() {
        // cost uses materialcost for bill type 'IN' and actualcost otherwise, the same expression
        // as subcost in the child query, so both sides compare the same kind of amount.
        String selectedFields = "id,entry.id as entryid,costaccount,costaccount.number as costaccountnumber,calorg.number as calorgnumber,"
                + "billno,entry.material.number as materialnumber,bizentityobject," +
                "case when calbilltype = 'IN' then entry.materialcost else entry.actualcost end as cost";
        // Splitting on commas works only because no field expression here contains a comma.
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    /**
     * The aliases ancestorentryid and subcost are the names the grouping and join in
     * collectExceptionObj depend on.
     */
    private String getSubBillSelectedFields(){
        return "entry.ancestorentryid as ancestorentryid,case when calbilltype = 'IN' then entry.materialcost else entry.actualcost end as subcost";
    }

    /**
     * Restricts parents to records with issplit '1' and issplitcreate '0' whose business entity is
     * purchase-in or sales-out, then adds the base class filters.
     */
    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // issplitcreate=0 and issplit=1
        QFilter qFilter = new QFilter("issplit","=",Character.valueOf('1'));
        qFilter.and("issplitcreate","=", Character.valueOf('0'));

        // 父单是采购/销售
        QFilter bizentityFilter = new QFilter("bizentityobject","in",new String[]{
                "im_purinbill",
                "im_saloutbill"
        });
        
        fList.add(qFilter);
        fList.add(bizentityFilter);
        super.addDataCheckFilter(fList);
    }

    /**
     *
     * 添加过滤条件
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {

        // Returns null when the entity has no costaccount property, before the account set is
        // used.
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        if(accountProperty == null){
            return null;
        }else{
            // With no accounts in the parameter, every account from getAllValidCostAccount is
            // checked.
            if (costaccount == null || costaccount.isEmpty()){
                costaccount = getAllValidCostAccount();
            }
            List<QFilter> fList = new ArrayList<>(costaccount.size());
            IDataEntityProperty periodProperty = entityType.findProperty("period");
            boolean hasPeriod = false;
            String periodName = null;
            if(periodProperty != null){
                hasPeriod = true;
                periodName = analyseFieldName(periodProperty);
            }
            String costAccountName = analyseFieldName(accountProperty);
            for(Long costAccountId : costaccount){
                QFilter filter = new QFilter(costAccountName,"=",costAccountId);
                if(hasPeriod){
                    // An account without a current period is left out of both the filter and
                    // accountPeriodMap, so collectExceptionObj skips it too.
                    DynamicObject period = getCurrentPeriod(costAccountId);
                    if(period == null){
                        continue;
                    }
                    
                    // The period is recorded before the bookdate check, so the account stays in
                    // the map whatever that check finds.
                    accountPeriodMap.put(costAccountId, period);
                    filter = filter.and(periodName,"=", period.getLong("id"));
                    IDataEntityProperty bookdateProperty = entityType.findProperty("bookdate");
                    // Without a bookdate property, the account's filter is not added to fList,
                    // though its period remains in accountPeriodMap.
                    if(bookdateProperty == null){
                        continue;
                    }
                    String bookdateName = analyseFieldName(bookdateProperty);
                    // The book date is bounded inclusively by the period's begin and end dates.
                    filter = filter.and(bookdateName,">=", period.getDate("begindate"));
                    filter = filter.and(bookdateName,"<=", period.getDate("enddate"));
                }
                fList.add(filter);
            }
            // When no filter was collected, an id = 0 filter is returned instead of null.
            if(fList.isEmpty()){
                return new QFilter("id","=",0);
            }else{
                // Per-account filters are OR-ed, e.g. accounts 1 and 2 yield (account 1 and its
                // period) or (account 2 and its period).
                QFilter firstFilter = fList.get(0);
                for(int i = 1;i<fList.size();i++){
                    firstFilter = firstFilter.or(fList.get(i));
                }
                return firstFilter;
            }
        }

    }
}
