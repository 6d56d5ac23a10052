/*
 * Finds materials whose period-end balance quantity is below zero in the cost-accounting balance
 * table and turns each one into an ExceptionObj with a localized message. A collectExceptionObj
 * entry point builds a balance DataSet (one query per check parameter, unioned, or one query
 * filtered by analyseBizRangeFilter). In the new balance model it first collapses rows sharing the
 * same dimensions. groupByRangeAndDimension then sends rows whose calculation range has no entry
 * lines through handleDivideDataSet and the rest through handleCalRangeDataSet, which sum
 * periodendqty per grouping. dealExceptionObject keeps the negative totals and formats messages;
 * the inherited isNewBalance flag and the balCompress field steer field choice and aggregation
 * throughout.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealCaldimensionCheckFuncion;
import kd.fi.cal.business.datacheck.funtion.DealDividebasisCheckFunction;
import kd.fi.cal.business.datacheck.helper.CalOutBalanceHelper;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 期末结存数量小于零数据检查
 */
public class CalOutBalanceEndQtyCheck extends BalanceDataCheck {

    /**
     * Read once per instance from the database parameter; when true, rows that share every
     * grouping field are summed in the new balance model, otherwise only their largest
     * periodendqty is kept.
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

    /**
     * Returns null rather than an empty list when no grouped data set is built, for example when
     * no balance row carries a non-zero calculation range.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        DataSet balanceDataSet = createBalanceDataSet(param, getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        }
        return dealExceptionObject(balanceDataSet);
    }

    /**
     * Single-parameter variant; besides the no-range case, it also returns null when the parameter
     * has neither cost accounts nor calculation organizations.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet balanceDataSet = createBalanceDataSet(param, getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        }
        return dealExceptionObject(balanceDataSet);
    }

    /*
     * 结存大数据集
     */
    private DataSet createBalanceDataSet(List<DataCheckParam> paramList, String entityName) {
        // Each parameter yields one OrmInput; the inputs are later read together as one unioned
        // data set.
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        Set<Long> periodId = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            periodId.add(param.getPeriodId());
        }
        // Periods are looked up once for all distinct ids so each parameter's period can be turned
        // into the numeric form used by the balance table.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter("id", QCP.in, periodId).toArray(), null);
        Map<Long, Integer> periodNumberMap = new HashMap<>(16);
        for (DynamicObject info : coll) {
            // The numeric period is periodyear * 100 + periodnumber, so period 7 of year Y becomes
            // Y*100+7 and periods compare in time order.
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberMap.put(info.getLong("id"), periodNumber);
        }
        for (DataCheckParam param : paramList) {
            // Every parameter's period id must exist in bd_period; a missing id leaves a null that
            // cannot be unboxed to int.
            int periodNumber = periodNumberMap.get(param.getPeriodId());

            // A balance row covers the half-open span period <= P < endperiod, so exactly the rows
            // valid at period P pass these two conditions.
            QFilter filter = new QFilter("period", QCP.less_equals, periodNumber);
            filter.and("endperiod", QCP.large_than, periodNumber);
            filter.and("costaccount.id", QCP.in, param.getCostAccount());
            if (param.getCalRangeId() != null) {
                filter.and("calrange", QCP.equals, param.getCalRangeId());
            }
            OrmInput rangeIO;
            // When all materials are checked, no material condition is added; otherwise the copied
            // filter also restricts material to the parameter's set.
            if (param.isAllMaterial()) {
                rangeIO = new OrmInput(this.getClass().getName(), entityName, getBalanceField(),
                        filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("material", QCP.in, param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), entityName, getBalanceField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        // In the new balance model several rows can share the same dimension values; this step
        // reduces them to one row per combination before further grouping.
        if (isNewBalance) {
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false)
                    + ",calorg,caldimension,caldimensionstr,calrange,calrangenumber,costaccountnumber,dividebasis,dividebasisstr,materialnumber").split(",");
            if(!balCompress){
                unionDataSet = unionDataSet.groupBy(groupSelect).max("periodendqty").finish();
            }else{
                unionDataSet = unionDataSet.groupBy(groupSelect).sum("periodendqty").finish();
            }
        }
        // May return null, which makes the caller return null as well.
        return groupByRangeAndDimension(unionDataSet);
    }

    private DataSet createBalanceDataSet(DataCheckParam param, String entityName) {
        Set<Long> costAccountIdSet = param.getCostAccount();
        Set<Long> calOrgIdSet = param.getCalorg();
        // Without explicit cost accounts, the enabled accounts of the given calculation
        // organizations are used instead; with neither there is nothing to check.
        if (costAccountIdSet == null || costAccountIdSet.isEmpty()) {
            if (calOrgIdSet == null || calOrgIdSet.isEmpty()) {
                return null;
            }
            QFilter calOrgFilter = new QFilter("calorg", QCP.in, calOrgIdSet);
            calOrgFilter.and("enable", QCP.equals, Character.valueOf('1'));
            DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id",
                    calOrgFilter.toArray(), null);
            costAccountIdSet = new HashSet<>(16);
            for (Row account : accountSet) {
                costAccountIdSet.add(account.getLong("id"));
                // The parameter is only updated when at least one enabled account is found; with
                // none, it keeps its empty or null account set.
                param.setCostAccount(costAccountIdSet);
            }
        }
        // Unlike the list variant, the period and range conditions come from the inherited
        // business-range analysis.
        List<QFilter> fList =  analyseBizRangeFilter(param);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                getBalanceField(), fList.toArray(new QFilter[0]), null);
        if (isNewBalance) {
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false)
                    + ",calorg,caldimension,caldimensionstr,calrange,calrangenumber,costaccountnumber,dividebasis,dividebasisstr,materialnumber").split(",");
            if(!balCompress){
                dataSet = dataSet.groupBy(groupSelect).max("periodendqty").finish();
            }else {
                dataSet = dataSet.groupBy(groupSelect).sum("periodendqty").finish();
            }
        }
        return groupByRangeAndDimension(dataSet);
    }

    private DataSet groupByRangeAndDimension(DataSet dataSet) {
        Set<Long> calRangeSet = new HashSet<>(16);
        DataSet divideDataSet;
        DataSet calRangeDataSet;
        DataSet finalDataSet = null;
        Set<Long> auxptyIds = new HashSet<>(16);
        // Iterates a copy so that dataSet itself remains available for the later filters and
        // grouping.
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            // Zero means no calculation range or no auxiliary property, so such ids are not
            // collected.
            if (calRangeId != 0) {
                calRangeSet.add(calRangeId);
            }
            Long auxptyId = row.getLong("assist");
            if(auxptyId != 0L){
                auxptyIds.add(auxptyId);
            }
        }
        // Without any calculation range there is nothing to group, and null is returned.
        if (calRangeSet.isEmpty()) {
            return finalDataSet;
        }
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        CalHugeInQueryHelper inQueryHelper = new CalHugeInQueryHelper();
        int batchSize = inQueryHelper.getBatchSize();
        // Auxiliary ids are resolved in chunks of the helper's batch size; with 2500 ids and a
        // batch size of 1000, three lookups run and their maps are merged.
        List<List<Long>> partition = Lists.partition(new ArrayList<>(auxptyIds), batchSize);
        partition.forEach(list -> {
            Map<Long, String> curAuxValueNameMap = CalOutBalanceHelper.getAuxValueNameMap(new HashSet<>(list));
            auxValueNameMap.putAll(curAuxValueNameMap);
        });

        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id",
                new QFilter("id", QCP.in, calRangeSet).toArray());
        // The set is reused: after clearing it holds only ranges whose entry collection is empty.
        calRangeSet.clear();
        for (DynamicObject calRange : calRanges) {
            if (calRange.getDynamicObjectCollection("entry").isEmpty()) {
                calRangeSet.add(calRange.getLong("id"));
            }
        }
        if (!calRangeSet.isEmpty()) {
            // Rows of entry-less ranges are grouped by divide basis, all other rows by calculation
            // range; the copy keeps dataSet usable for the second filter.
            divideDataSet = dataSet.copy().filter((new QFilter("calrange", QCP.in, calRangeSet)).toString());
            calRangeDataSet = dataSet.filter((new QFilter("calrange", QCP.not_in, calRangeSet)).toString());
            divideDataSet = handleDivideDataSet(divideDataSet, auxValueNameMap);
            calRangeDataSet = handleCalRangeDataSet(calRangeDataSet, auxValueNameMap);
            // Either branch may return null when its subset is empty, so only the non-null results
            // are combined.
            if (divideDataSet != null && calRangeDataSet != null) {
                finalDataSet = calRangeDataSet.union(divideDataSet);
            } else if (divideDataSet != null) {
                finalDataSet = divideDataSet;
            } else {
                finalDataSet = calRangeDataSet;
            }
        } else {
            finalDataSet = handleCalRangeDataSet(dataSet, auxValueNameMap);
        }
        return finalDataSet;
    }

    private DataSet handleDivideDataSet(DataSet dataSet, Map<Long, String> auxValueNameMap) {
        // Lists each distinct combination of divide basis and calculation dimension, with the
        // field lists stored in their string columns.
        DataSet divideDataSet = dataSet.copy().groupBy(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"})
                .finish().select(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
        DataSet unionDataSet = null;
        List<DataSet> allDataSet = new ArrayList<>(16);
        for (Row row : divideDataSet) {
            DataSet copyDivideDataSet = dataSet.copy();
            long caldimensionid = row.getLong("caldimension");
            long dividebasisid = row.getLong("dividebasis");
            String caldimensionStr = row.getString("caldimensionstr");
            String dividebasisStr = row.getString("dividebasisstr");
            // Restricts a fresh copy of the input to one combination; the source set is copied
            // each time because it is reused for every combination.
            copyDivideDataSet = copyDivideDataSet.filter("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);
            StringBuilder groupFields = new StringBuilder();
            groupFields.append("costaccount,costaccountnumber,calrangenumber,material,materialnumber,caldimensionstr,dividebasisstr,");
            // The divide-basis and dimension strings hold comma-separated field names, which
            // become extra grouping keys so quantities are summed per value of those fields.
            groupFields.append(CommonUtils.trimComma(dividebasisStr));
            // A zero dimension id or null dimension string adds no dimension fields, so such rows
            // are summed per account, material and divide basis only.
            if (caldimensionid != 0 && caldimensionStr != null) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            copyDivideDataSet = copyDivideDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").finish();
            // Projects to the eight-column layout shared with handleCalRangeDataSet and
            // dealExceptionObject so the results can be unioned.
            copyDivideDataSet = copyDivideDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,dividebasisstr");
            // The first grouped set becomes the base and the rest are unioned onto it in a single
            // call after the loop.
            if (unionDataSet == null) {
                unionDataSet = copyDivideDataSet;
                continue;
            }
            allDataSet.add(copyDivideDataSet);
        }
        if (unionDataSet != null && !allDataSet.isEmpty()) {
            unionDataSet = unionDataSet.union((allDataSet.toArray(new DataSet[0])));
        }
        if(unionDataSet != null){
            // The localized empty-value text and the auxiliary-name map are passed to the mapping
            // functions that rewrite dimension and divide-basis values for display.
            String nullstr =  ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02", "fi-cal-business", new Object[0]);
            unionDataSet = unionDataSet.map(new DealCaldimensionCheckFuncion(unionDataSet.getRowMeta(), nullstr, auxValueNameMap));
            unionDataSet = unionDataSet.map(new DealDividebasisCheckFunction(unionDataSet.getRowMeta(), nullstr, auxValueNameMap));
        }
        return unionDataSet;
    }

    private DataSet handleCalRangeDataSet(DataSet dataSet, Map<Long, String> auxValueNameMap) {
        // Distinct calculation dimensions present in the rows; each one is grouped separately
        // because its field list differs.
        DataSet dimensionDataSet = dataSet.copy().groupBy(new String[]{"caldimension", "caldimensionstr"}).finish().select(new String[]{"caldimension", "caldimensionstr"});
        DataSet unionDataSet = null;
        List<DataSet> allDataSet = new ArrayList<>(16);

        for (Row row : dimensionDataSet) {
            DataSet copyCalRangeDataSet = dataSet.copy();
            long caldimensionid = row.getLong("caldimension");
            String caldimensionStr = row.getString("caldimensionstr");
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);
            StringBuilder groupFields = new StringBuilder();
            // Unlike the divide-basis path, calrange is a grouping key here, so totals are kept
            // per calculation range.
            groupFields.append("costaccount,costaccountnumber,calrange,calrangenumber,material,materialnumber,caldimensionstr");
            if (caldimensionid != 0 && caldimensionStr != null) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            copyCalRangeDataSet = copyCalRangeDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").finish();
            // The constant '0' as dividebasisstr marks these rows as having no divide basis, which
            // dealExceptionObject skips when building messages.
            copyCalRangeDataSet = copyCalRangeDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,'0' as dividebasisstr");
            if (unionDataSet == null) {
                unionDataSet = copyCalRangeDataSet;
            } else {
                allDataSet.add(copyCalRangeDataSet);
            }
        }
        if (unionDataSet != null && !allDataSet.isEmpty()) {
            unionDataSet = unionDataSet.union((allDataSet.toArray(new DataSet[0])));
        }
        if(unionDataSet != null){
            String nullstr =  ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02", "fi-cal-business", new Object[0]);
            unionDataSet = unionDataSet.map(new DealCaldimensionCheckFuncion(unionDataSet.getRowMeta(), nullstr, auxValueNameMap));
        }
        return unionDataSet;
    }

    /**
     * 分析成本账簿过滤条件
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        // Only balance entities get the per-account current-period filter; other entity types use
        // the inherited logic.
        if (!"cal_balance".equals(entityType.getName())
                && !"cal_bal".equals(entityType.getName())) {
            return super.analyseCostAccountFilter(param);
        }
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        if (accountProperty == null) {
            return null;
        }
        if (costaccount == null || costaccount.isEmpty()) {
            // An empty account selection means every valid cost account is checked.
            costaccount = getAllValidCostAccount();
        }
        List<QFilter> fList = new ArrayList<>(costaccount.size());
        String costAccountName = analyseFieldName(accountProperty);
        for (Long costAccountId : costaccount) {
            QFilter filter = new QFilter(costAccountName, QCP.equals, costAccountId);
            // 获取账簿当前期间
            DynamicObject period = this.getCurrentPeriod(costAccountId);
            // Accounts without a current period add no condition and are left out of the result.
            if (period == null) {
                continue;
            }
            // Same half-open span as in createBalanceDataSet, but using each account's own current
            // period, e.g. Y*100+7 for period 7.
            filter = filter.and("period", QCP.less_equals,
                    period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            filter = filter.and("endperiod", QCP.large_than,
                    period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            fList.add(filter);
        }
        // With no usable account an id = 0 condition is returned instead of null, so the caller
        // still receives a filter.
        if (fList.isEmpty()) {
            return new QFilter("id", QCP.equals, 0);
        }
        // The per-account conditions are OR-ed so each account is matched only with its own
        // period.
        QFilter firstFilter = fList.get(0);
        for (int i = 1; i < fList.size(); i++) {
            firstFilter = firstFilter.or(fList.get(i));
        }

        return firstFilter;
    }

    private List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        // The entity is chosen from the helper rather than the inherited flag; its metadata is
        // used to render dimension strings as readable text.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal"
                : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        dataSet = dataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,dividebasisstr");
        // Only totals below zero are reported; zero and positive quantities produce no exception.
        dataSet = dataSet.filter("periodendqty < 0");

        String nullstr =  ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02", "fi-cal-business", new Object[0]);
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndQty = row.getBigDecimal("periodendqty");

            String caldimensionstr = row.getString("caldimensionstr");
            StringBuilder caldimensionSb = new StringBuilder();
            // Empty strings and the '0' placeholder mean the row has no dimension, so no display
            // text is built.
            if (StringUtils.isNotEmpty(caldimensionstr) && !"0".equals(caldimensionstr)) {
                String caldimensionDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(caldimensionstr,entitytype,nullstr);
                caldimensionSb.append(caldimensionDisplay);
            }
            String dividebasisstr = row.getString("dividebasisstr");
            StringBuilder dividebasisSb = new StringBuilder();
            if (StringUtils.isNotEmpty(dividebasisstr) && !"0".equals(dividebasisstr)) {
                String dividebasisDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(dividebasisstr,entitytype,nullstr);
                dividebasisSb.append(dividebasisDisplay);
            }
            String errmsg =" ";
            // Picks one of four message templates depending on which of dimension and divide-basis
            // text is present, falling back to account and range only.
            if (caldimensionSb.length() > 0 && dividebasisSb.length() > 0) {
                errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”划分依据“%4$s”下存在期末结存数量“%5$s”小于0的物料“%6$s”。", "CalOutBalanceEndQtyCheck_5", "fi-cal-business", new Object[0]), costaccountnumber, calrangenumber, caldimensionSb.toString(), dividebasisSb.toString(), periodEndQty, materialnumber);
            } else if (caldimensionSb.length() > 0) {
                errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”下存在期末结存数量“%4$s”小于0的物料“%5$s”。", "CalOutBalanceEndQtyCheck_3","fi-cal-business", new Object[0]), costaccountnumber, calrangenumber, caldimensionSb.toString(), periodEndQty, materialnumber);
            } else if (dividebasisSb.length() > 0) {
                errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”划分依据“%3$s”下存在期末结存数量“%4$s”小于0的物料“%5$s”。", "CalOutBalanceEndQtyCheck_4", "fi-cal-business", new Object[0]), costaccountnumber, calrangenumber, dividebasisSb.toString(), periodEndQty, materialnumber);
            }else{
                errmsg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存数量“%3$s”小于0的物料“%4$s”。", "CalOutBalanceEndQtyCheck_0", "fi-cal-business", new Object[0]), costaccountnumber, calrangenumber, periodEndQty, materialnumber);
            }
            // Each message is attached to a new ExceptionObj with id 0 and the checked entity name
            // rather than to a specific balance record.
            ExceptionObj exceptionObj = new ExceptionObj(0L, getDataEntityType());
            exceptionObj.setDescription(errmsg);
            exceptiodObjList.add(exceptionObj);
        }
        return exceptiodObjList;
    }

    private String getBalanceField() {
        String selectFields = "";
        // Aliases give the grouping steps flat columns such as calrangenumber, and dividebasisstr
        // and caldimensionstr carry the field lists used as extra grouping keys.
        String moreFields = ",calorg,caldimension,caldimension.caldimension as caldimensionstr,calrange,calrange.number as calrangenumber,costaccount.number as costaccountnumber,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,material.number as materialnumber,periodendqty";
        if (isNewBalance) {
            // In the new model the quantity column is baseqty_bal, aliased so later steps can keep
            // using periodendqty.
            moreFields = moreFields.replaceAll("periodendqty", "baseqty_bal as periodendqty");
            selectFields = CalBalanceModelHelper.getDimFields(true) + moreFields;
        } else {
            selectFields = String.join(",",CalBalanceModelHelper.getAllDimField()) + moreFields;
        }
        return selectFields;
    }

    /**
     * 获取检查表名
     */
    @Override
    protected String getDataEntityType() {
        // Both the query entity and the entity stored on each ExceptionObj follow the inherited
        // balance-model flag.
        if (isNewBalance) {
            return "cal_bal";
        } else {
            return "cal_balance";
        }
    }

    /**
     * This overload produces no exceptions and always returns null; checks run through the
     * parameter-based overloads.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet,DataCheckParam param) {
        return null;
    }
}
