/*
 * Finds cost balance rows whose period-end quantity or actual cost is non-zero but whose
 * period-end unit actual cost works out to zero, and reports each as an ExceptionObj. The balance
 * rows valid for the checked period are read from cal_bal or cal_balance, depending on
 * isNewBalance. For the new model they are first merged across cost-element rows. They are then
 * split by calculation range: ranges with an empty entry list are summed per divide-basis and
 * dimension pair, and all other ranges per calculation dimension. Both branches emit the same nine
 * columns so they can be unioned before dealExceptionObject builds the messages.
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
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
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
 * 期末结存数量或实际成本不为0时，期末结存单位实际成本为0的检查
 *
 */
public class CalOutBalanceEndZeroCostCheck extends BalanceDataCheck {

    /**
     * Read once when the check is built. It only decides how quantities are merged for the new
     * balance model: take the maximum when false, add them up when true.
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);


    /**
     * A null result means groupByRangeAndDimension found no row with a non-zero calRange. An empty
     * list means rows were found and none had a zero unit cost.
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
     * Same flow as the list overload, but the filters come from analyseBizRangeFilter in the base
     * class instead of one OrmInput per param.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet balanceDataSet = createBalanceDataSet(param, getDataEntityType());
        if (balanceDataSet == null) {
            return null;
        }
        return dealExceptionObject(balanceDataSet);
    }

    /**
     * Builds one ORM input per param and unions them through Algo. Each input keeps only balance
     * rows whose interval contains that param's period, so several periods or cost-account sets
     * can be checked in one pass.
     */
    private DataSet createBalanceDataSet(List<DataCheckParam> paramList, String entityName) {
        List<OrmInput> rangesIO = new ArrayList<>(paramList.size());
        Set<Long> periodId = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            periodId.add(param.getPeriodId());
        }
        // The period ids of all params are resolved in one query, so bd_period is read once
        // however many params there are.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", (new QFilter("id", "in", periodId)).toArray(), null);
        Map<Long, Integer> periodNumberMap = new HashMap<>(16);
        for (DynamicObject info : coll) {
            // Encodes the period as periodyear * 100 + periodnumber, the same scale as the balance
            // period and endperiod columns. For example, year y with period 7 becomes y*100+7,
            // which sorts after period 6 and before period 8 of the same year.
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberMap.put(info.getLong("id"), periodNumber);
        }
        for (DataCheckParam param : paramList) {
            // Every param's period id must have a bd_period row. The lookup result is unboxed
            // directly, with no fallback.
            int periodNumber = periodNumberMap.get(param.getPeriodId()).intValue();
            // A balance row is taken when its period is at or before the checked period and its
            // endperiod is after it. For a checked value of 305, a row with period 301 and
            // endperiod 310 matches, but one with endperiod 305 does not.
            QFilter filter = new QFilter("period", "<=", Integer.valueOf(periodNumber));
            filter.and("endperiod", ">", Integer.valueOf(periodNumber));
            filter.and("costaccount.id", "in", param.getCostAccount());

            if (param.getCalRangeId() != null) {
                filter.and("calrange", "=", param.getCalRangeId());
            }
            OrmInput rangeIO;
            // With isAllMaterial set, the material filter is left out. Otherwise a copy gets the
            // material restriction, so the shared filter object is not changed.
            if (param.isAllMaterial()) {
                rangeIO = new OrmInput(getClass().getName(), entityName, getBalanceField(), filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("material", "in", param.getMaterial());
                rangeIO = new OrmInput(getClass().getName(), entityName, getBalanceField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(getClass().getName());
        // Creating the DataSet from the array of inputs yields the rows of all of them in a single
        // data set.
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        if (isNewBalance) {
            //分组汇总：未压缩时数量取最大，压缩时数量累加，成本累加
            String[] dimfieldstr = unionDataSet.getRowMeta().getFieldNames();
            StringBuilder dimfieldSb = new StringBuilder();
            if (dimfieldstr != null && dimfieldstr.length > 0) {
                for (String dimfield : dimfieldstr) {
                    if (StringUtils.isNotEmpty(dimfield)
                            && !"periodendqty".equals(dimfield)
                            && !"periodendactualcost".equals(dimfield)
                            && !"costsubelement".equals(dimfield)
                            && !"costsubelementnumber".equals(dimfield)
                            && !"costelement".equals(dimfield)
                            && !"costelementnumber".equals(dimfield)) {
                        dimfieldSb.append(dimfield);
                        dimfieldSb.append(",");

                    }
                }
            }
            // Drops the trailing comma. At least one column must be left after the exclusions,
            // otherwise the substring end becomes -1.
            String dimSelects = dimfieldSb.substring(0, dimfieldSb.length() - 1);
            String[] groupSelect = dimSelects.split(",");
            if (!balCompress) {
                unionDataSet = unionDataSet.groupBy(groupSelect).max("periodendqty").sum("periodendactualcost")
                        .finish();
            } else {
                unionDataSet = unionDataSet.groupBy(groupSelect).sum("periodendqty").sum("periodendactualcost")
                        .finish();
            }
        }
        return groupByRangeAndDimension(unionDataSet);
    }

    /**
     * Reads the balance rows for the ranges built by analyseBizRangeFilter, then applies the same
     * new-model merge as the list overload before grouping by range and dimension.
     */
    private DataSet createBalanceDataSet(DataCheckParam param, String entityName) {
        List<QFilter> fList = analyseBizRangeFilter(param);
        // 查询对应期间的结存数据
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getBalanceField(),
                fList.toArray(new QFilter[0]), null);
        if (isNewBalance) {
            //分组汇总：未压缩时数量取最大，压缩时数量累加，成本累加
            String[] dimfieldstr = dataSet.getRowMeta().getFieldNames();
            StringBuilder dimfieldSb = new StringBuilder();
            if (dimfieldstr != null && dimfieldstr.length > 0) {
                for (String dimfield : dimfieldstr) {
                    if (StringUtils.isNotEmpty(dimfield)
                            && !"periodendqty".equals(dimfield)
                            && !"periodendactualcost".equals(dimfield)
                            && !"costsubelement".equals(dimfield)
                            && !"costsubelementnumber".equals(dimfield)
                            && !"costelement".equals(dimfield)
                            && !"costelementnumber".equals(dimfield)) {
                        dimfieldSb.append(dimfield);
                        dimfieldSb.append(",");

                    }
                }
            }
            // Same trailing-comma removal as the list overload, with the same need for at least
            // one remaining group column.
            String dimSelects = dimfieldSb.substring(0, dimfieldSb.length() - 1);
            String[] groupSelect = dimSelects.split(",");
            if (!balCompress) {
                dataSet = dataSet.groupBy(groupSelect).max("periodendqty").sum("periodendactualcost")
                        .finish();
            } else {
                dataSet = dataSet.groupBy(groupSelect).sum("periodendqty").sum("periodendactualcost")
                        .finish();

            }
        }
        //根据核算范围、核算维度、划分依据进行分组
        return groupByRangeAndDimension(dataSet);
    }


    /**
     * Collects the calculation ranges and auxiliary property ids that are present, loads the
     * auxiliary names in batches, and routes each row to divide-basis or range grouping. Returns
     * null when no row has a non-zero calRange.
     */
    private DataSet groupByRangeAndDimension(DataSet dataSet) {
        Set<Long> calRangeSet = new HashSet<>(16);
        DataSet finalDataSet = null;
        //辅助属性值id
        Set<Long> auxptyIds = new HashSet<>(16);
        // Scans a copy so the original data set can still be split and grouped afterwards.
        for (Row row : dataSet.copy()) {
            long calRangeId = row.getLong("calRange");
            if (calRangeId != 0L) {
                calRangeSet.add(calRangeId);
            }
            // Zero ids are skipped, so only real auxiliary property values are looked up by name.
            Long auxptyId = row.getLong("assist");
            if (auxptyId != 0L) {
                auxptyIds.add(auxptyId);
            }
        }
        if (calRangeSet.isEmpty()) {
            return finalDataSet;
        }
        //<辅助属性id,辅助属性名称>
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        int batchSize = new CalHugeInQueryHelper().getBatchSize();
        // Splits the id list into chunks of the helper's batch size so that no single IN query
        // gets too long. The names from every chunk are merged into one map that both handlers
        // use.
        Lists.partition(new ArrayList<>(auxptyIds), batchSize).forEach(list -> {
            Map<Long, String> curAuxValueNameMap = CalOutBalanceHelper.getAuxValueNameMap(new HashSet<>(list));
            auxValueNameMap.putAll(curAuxValueNameMap);
        });
        // The range ids collected above are reused: after loading, the set holds only ranges whose
        // entry collection is empty.
        DynamicObject[] calRanges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id", new QFilter("id", "in", calRangeSet).toArray());
        calRangeSet.clear();
        for (DynamicObject calRange : calRanges) {
            if (calRange.getDynamicObjectCollection("entry").isEmpty()) {
                calRangeSet.add(calRange.getLong("id"));
            }
        }
        //分录为空的核算范围按划分依据处理，其余按核算范围处理
        if (!calRangeSet.isEmpty()) {
            // The two filters are complementary. Index 0 holds rows of entry-less ranges and goes
            // to divide-basis grouping. Index 1 holds all other rows and goes to range grouping.
            DataSet[] dataSetArray = dataSet.splitByFilter(new String[]{new QFilter("calrange", "in", calRangeSet).toString(), new QFilter("calrange", "not in", calRangeSet).toString()}, false);
            DataSet divideDataSet = dataSetArray[0];
            DataSet calRangeDataSet = dataSetArray[1];
            divideDataSet = handleDivideDataSet(divideDataSet, auxValueNameMap);
            calRangeDataSet = handleCalRangeDataSet(calRangeDataSet, auxValueNameMap);
            // Either handler returns null when its part has no rows, so only the non-null results
            // are unioned.
            if (divideDataSet != null && calRangeDataSet != null) {
                finalDataSet = calRangeDataSet.union(divideDataSet);
            } else if (divideDataSet != null) {
                finalDataSet = divideDataSet;
            } else {
                finalDataSet = calRangeDataSet;
            }
        } else {
            // No range lacks entries, so every row is grouped by calculation range.
            finalDataSet = handleCalRangeDataSet(dataSet, auxValueNameMap);
        }
        return finalDataSet;
    }


    private DataSet handleDivideDataSet(DataSet dataSet, Map<Long, String> auxValueNameMap) {
        // The distinct combinations of divide basis and calculation dimension decide how the data
        // is split. Each combination gets its own filter and its own group columns.
        DataSet divideDataSet = dataSet.copy().groupBy(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"}).finish().select(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
        //序号-核算维度
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        //序号-核算维度数值
        Map<Integer, String> dimensionStrMap = new HashMap<>(16);
        //序号-划分依据
        Map<Integer, String> divideStrMap = new HashMap<>(16);
        //存入核算维度及划分依据字段
        List<String> filterList = new ArrayList<>(16);
        int i = 0;
        for (Row row : divideDataSet) {
            long caldimensionid = row.getLong("caldimension");
            long dividebasisid = row.getLong("dividebasis");
            // Each filter is stored at index i alongside the dimension id, the dimension field
            // list and the divide-basis field list. splitByFilter returns its parts in filter
            // order, and the j counter below depends on that order to find the matching metadata.
            filterList.add(QFilter.of("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid).toString());
            dimensionIdMap.put(i, caldimensionid);
            dimensionStrMap.put(i, row.getString("caldimensionstr"));
            divideStrMap.put(i, row.getString("dividebasisstr"));
            i++;
        }
        //构建核算维度不同,划分依据不同的dataset
        if (filterList.isEmpty()) {
            return null;
        }
        // Gives one data set per combination, in the same order as filterList.
        DataSet[] dataSetArray = dataSet.splitByFilter(filterList.toArray(new String[0]), false);
        String nullstr = ResManager.loadKDString("为空", "CalOutBalanceEndNegCostCheck_02", "fi-cal-business");
        int j = 0;
        DataSet unionDataSet = null;
        for (DataSet elementDataSet : dataSetArray) {
            Long caldimensionid = dimensionIdMap.get(j);
            String caldimensionStr = dimensionStrMap.get(j);
            String dividebasisStr = divideStrMap.get(j);
            // The group key is the fixed identifying columns plus the actual field keys named in
            // dividebasisstr and caldimensionstr. This makes each distinct combination of those
            // field values its own total. An empty dividebasisStr leaves a trailing comma, which
            // split later ignores.
            StringBuilder groupFields = new StringBuilder();
            groupFields.append("costaccount,costaccountnumber,calrangenumber,material,materialnumber,caldimensionstr,dividebasisstr,");
            if (StringUtils.isNotEmpty(dividebasisStr)) {
                groupFields.append(CommonUtils.trimComma(dividebasisStr));
            }
            // A zero calculation dimension or an empty field list adds no dimension columns, so
            // the rows are summed only over the fixed columns and the divide-basis fields.
            if (caldimensionid != 0L && StringUtils.isNotEmpty(caldimensionStr)) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            //处理核算维度的值
            elementDataSet = elementDataSet.map(new DealCaldimensionCheckFuncion(elementDataSet.getRowMeta(), nullstr, auxValueNameMap));
            //处理划分依据的值
            elementDataSet = elementDataSet.map(new DealDividebasisCheckFunction(elementDataSet.getRowMeta(), nullstr, auxValueNameMap));
            // Here quantities are summed, not maximized: each row already represents one dimension
            // combination after the merge step.
            elementDataSet = elementDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").sum("periodendactualcost").finish();
            // The column order must match the select in handleCalRangeDataSet, because the two
            // results are unioned in groupByRangeAndDimension. calrange itself is dropped, so rows
            // of different entry-less ranges with equal values are added together.
            elementDataSet = elementDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,periodendactualcost,dividebasisstr");
            if (unionDataSet == null) {
                unionDataSet = elementDataSet;
            } else {
                unionDataSet = unionDataSet.union(elementDataSet);
            }
            j++;
        }
        return unionDataSet;
    }


    /**
     * 按核算维度拆分并汇总结存数据，划分依据列置为'0'
     *
     * @param dataSet 结存数据
     * @param auxValueNameMap 辅助属性id-辅助属性名称
     * @return 汇总后的数据，无数据时为null
     */
    private DataSet handleCalRangeDataSet(DataSet dataSet, Map<Long, String> auxValueNameMap) {
        // Only the calculation dimension drives the split here. The divide basis is ignored for
        // ranges that have entries.
        DataSet dimensionDataSet = dataSet.copy().groupBy(new String[]{"caldimension", "caldimensionstr"}).finish().select(new String[]{"caldimension", "caldimensionstr"});
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        Map<Integer, String> dimensionStrMap = new HashMap<>(16);
        List<String> filterList = new ArrayList<>(16);
        int i = 0;
        for (Row row : dimensionDataSet) {
            long caldimensionid = row.getLong("caldimension");
            filterList.add(QFilter.of("caldimension = " + caldimensionid).toString());
            dimensionIdMap.put(i, caldimensionid);
            dimensionStrMap.put(i, row.getString("caldimensionstr"));
            i++;
        }
        if (filterList.isEmpty()) {
            return null;
        }
        // One part per dimension, in the same order as filterList, matched to its metadata through
        // the j index.
        DataSet[] dataSetArray = dataSet.splitByFilter(filterList.toArray(new String[0]), false);
        int j = 0;
        DataSet unionDataSet = null;
        String nullstr = ResManager.loadKDString("为空", "CalOutBalanceEndNegCostCheck_02", "fi-cal-business");
        for (DataSet elementDataSet : dataSetArray) {
            Long caldimensionid = dimensionIdMap.get(j);
            String caldimensionStr = dimensionStrMap.get(j);
            StringBuilder groupFields = new StringBuilder();
            // Unlike the divide-basis branch, calrange is part of the key, so totals stay separate
            // per range and never mix across ranges.
            groupFields.append("costaccount,costaccountnumber,calrange,calrangenumber,material,materialnumber,caldimensionstr");
            if (caldimensionid != 0L && StringUtils.isNotEmpty(caldimensionStr)) {
                groupFields.append(',');
                groupFields.append(CommonUtils.trimComma(caldimensionStr));
            }
            //处理核算维度的值
            elementDataSet = elementDataSet.map(new DealCaldimensionCheckFuncion(elementDataSet.getRowMeta(), nullstr, auxValueNameMap));
            elementDataSet = elementDataSet.groupBy(groupFields.toString().split(",")).sum("periodendqty").sum("periodendactualcost").finish();
            // The literal '0' fills dividebasisstr so the columns line up with the divide-basis
            // branch. dealExceptionObject treats "0" as having no divide basis to display.
            elementDataSet = elementDataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,periodendqty,periodendactualcost,'0' as dividebasisstr");
            if (unionDataSet == null) {
                unionDataSet = elementDataSet;
            } else {
                unionDataSet = unionDataSet.union(elementDataSet);
            }
            j++;
        }
        return unionDataSet;
    }

    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        if (!"cal_balance".equals(this.entityType.getName()) && !"cal_bal".equals(this.entityType.getName())) {
            return super.analyseCostAccountFilter(param);
        }
        IDataEntityProperty accountProperty = this.entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        if (accountProperty == null) {
            return null;
        }
        // An empty or missing cost-account set means every valid cost account is checked.
        if (costaccount == null || costaccount.isEmpty()) {
            costaccount = getAllValidCostAccount();
        }
        List<QFilter> fList = new ArrayList<>(costaccount.size());
        String costAccountName = analyseFieldName(accountProperty);
        // Each account gets its own current-period interval, because accounts can be in different
        // periods. An account with no current period is skipped.
        for (Long costAccountId : costaccount) {
            QFilter filter = new QFilter(costAccountName, "=", costAccountId);
            // 按当前期间过滤
            DynamicObject period = getCurrentPeriod(costAccountId);
            if (period == null) {
                continue;
            }
            filter = filter.and("period", "<=", Integer.valueOf(period.getInt("periodyear") * 100 + period.getInt("periodnumber")));
            filter = filter.and("endperiod", ">", Integer.valueOf(period.getInt("periodyear") * 100 + period.getInt("periodnumber")));
            fList.add(filter);
        }
        if (fList.isEmpty()) {
            // When no account has a current period, a filter on id = 0 is returned instead of
            // null, so the caller still applies a restriction.
            return (new QFilter("id", "=", Integer.valueOf(0)));
        }
        //构建or连接的过滤条件
        QFilter firstFilter = fList.get(0);
        // The per-account filters are joined with OR, so a row matches if it fits the interval of
        // its own account.
        for (int i = 1; i < fList.size(); i++) {
            firstFilter = firstFilter.or(fList.get(i));
        }
        return firstFilter;
    }

    protected List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        //过滤期末结存数量或实际成本不为0的数据
        dataSet = dataSet.filter("periodendqty <> 0 or periodendactualcost <> 0");
        //计算出期末结存单位成本,然后进行过滤处理
        dataSet = dataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,dividebasisstr,case when periodendqty != 0 then periodendactualcost/periodendqty else 0 end as periodendprice");
        dataSet = dataSet.filter("periodendprice = 0");
        String nullstr = ResManager.loadKDString("为空", "CalOutBalanceEndNegCostCheck_02", "fi-cal-business");
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndPrice = row.getBigDecimal("periodendprice");
            // A zero with a scale, such as 0.00, is replaced by plain ZERO so the message shows 0
            // whatever the scale of the division.
            if (periodEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                periodEndPrice = BigDecimal.ZERO;
            }
            //处理核算维度的值,格式为:123457:返利,5678:B00021
            String caldimensionstr = row.getString("caldimensionstr");
            StringBuilder caldimensionSb = new StringBuilder();
            // Empty values and the "0" placeholder produce no dimension text. That choice selects
            // a message template without the dimension part.
            if (StringUtils.isNotEmpty(caldimensionstr) && !"0".equals(caldimensionstr)) {
                String caldimensionDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(caldimensionstr, entitytype, nullstr);
                caldimensionSb.append(caldimensionDisplay);
            }
            //处理划分依据的值,格式为:123457:返利,5678:B00021
            String dividebasisstr = row.getString("dividebasisstr");
            StringBuilder dividebasisSb = new StringBuilder();
            // The "0" written by handleCalRangeDataSet lands here, so range-grouped rows never
            // show a divide basis.
            if (StringUtils.isNotEmpty(dividebasisstr) && !"0".equals(dividebasisstr)) {
                String dividebasisDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(dividebasisstr, entitytype, nullstr);
                dividebasisSb.append(dividebasisDisplay);
            }
            String errmsg = " ";
            // One of four templates is chosen, depending on whether dimension text, divide-basis
            // text, both or neither are present. The argument order differs per template to match
            // its numbered placeholders.
            if (caldimensionSb.length() > 0 && dividebasisSb.length() > 0) {
                errmsg =
                        String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”划分依据“%4$s”下存在期末结存单位实际成本“%5$s”等于0的物料“%6$s”。", "CalOutBalanceEndZeroCostCheck_2", "fi-cal-business", new Object[0])
                                , costaccountnumber, calrangenumber, caldimensionSb.toString(), dividebasisSb.toString(), periodEndPrice, materialnumber);
            } else if (caldimensionSb.length() > 0) {
                errmsg =
                        String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”下存在期末结存单位实际成本“%4$s”等于0的物料“%5$s”。", "CalOutBalanceEndZeroCostCheck_0", "fi-cal-business", new Object[0])
                                , costaccountnumber, calrangenumber, caldimensionSb.toString(), periodEndPrice, materialnumber);
            } else if (dividebasisSb.length() > 0) {
                errmsg =
                        String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”划分依据“%3$s”下存在期末结存单位实际成本“%4$s”等于0的物料“%5$s”。", "CalOutBalanceEndZeroCostCheck_1", "fi-cal-business", new Object[0])
                                , costaccountnumber, calrangenumber, dividebasisSb.toString(), periodEndPrice, materialnumber);
            } else {
                errmsg =
                        String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存单位实际成本“%3$s”等于0的物料“%4$s”。", "CalOutBalanceEndQtyCheck_2", "fi-cal-business", new Object[0])
                                , costaccountnumber, calrangenumber, periodEndPrice, materialnumber);
            }
            // Every exception uses id 0, so reports are told apart only by their description text.
            ExceptionObj exceptionObj = new ExceptionObj(0L, getDataEntityType());
            exceptionObj.setDescription(errmsg);
            exceptiodObjList.add(exceptionObj);
        }
        return exceptiodObjList;
    }

    /**
     * Builds the select list: the dimension fields with their basedata numbers, then the fixed
     * range, dimension, divide-basis, quantity and cost columns. The dimension part ends with a
     * comma, so plain concatenation gives a valid list.
     */
    private String getBalanceField() {
        String selectFields = "";
        String moreFields =
                "calorg,caldimension,caldimension.caldimension as caldimensionstr,calrange,calrange.number as calrangenumber,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,periodendqty,periodendactualcost";
        if (isNewBalance) {
            // For the new model, the quantity and cost columns are read from baseqty_bal and
            // actualcost_bal and aliased to the names the rest of the class uses.
            moreFields = moreFields.replaceAll("periodendqty", "baseqty_bal as periodendqty");
            moreFields = moreFields.replaceAll("periodendactualcost",
                    "actualcost_bal as periodendactualcost");
            // The dimension field keys come as a comma-separated string. Empty entries are dropped
            // before the keys are resolved against cal_bal.
            String dimfieldstr = CalBalanceModelHelper.getDimFields(true);
            Set<String> dimfieldSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(dimfieldstr)) {
                String[] dimfields = dimfieldstr.split(",");
                for (String dimfield : dimfields) {
                    if (StringUtils.isNotEmpty(dimfield)) {
                        dimfieldSet.add(dimfield);
                    }
                }
            }
            //拼接维度字段及基础资料编码字段
            String dimSelects = getDetailDimFieldsAndBaseName("cal_bal", dimfieldSet);
            selectFields = dimSelects + moreFields;
        } else {
            String dimSelects = getDetailDimFieldsAndBaseName("cal_balance",
                    CalBalanceModelHelper.getBalanceDimField());
            selectFields = dimSelects + moreFields;
        }
        return selectFields;
    }

    @Override
    protected String getDataEntityType() {
        if (isNewBalance) {
            return "cal_bal";
        } else {
            return "cal_balance";
        }
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    /**
     * Only fields whose parent is the main entity type are selected. For a basedata key k that is
     * not a flex field, the output is "k as k,k.number as knumber,". Every key must exist in the
     * entity metadata, because findProperty is dereferenced directly.
     */
    public String getDetailDimFieldsAndBaseName(String entityType, Set<String> dimFieldSet) {
        StringBuilder fieldsStr = new StringBuilder();
        MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        for (String fieldKey : dimFieldSet) {
            // Entry-level fields are skipped, so only header-level dimension fields reach the
            // select list.
            if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
                fieldsStr.append(fieldKey).append(" as ").append(fieldKey).append(',');
                // Flex fields are excluded from the number lookup, even though they pass the
                // basedata type test.
                if ((detailEntityType.findProperty(fieldKey) instanceof BasedataProp)
                        && !(detailEntityType.findProperty(fieldKey) instanceof FlexProp)) {
                    fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number")
                            .append(',');
                }
            }
        }
        return fieldsStr.toString();
    }

}
