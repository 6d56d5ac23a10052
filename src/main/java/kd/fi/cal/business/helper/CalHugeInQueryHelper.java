/*
 * Runs queries whose single "in" filter may hold very many values by splitting those values into
 * batches of the database-configured batch size. Each batch keeps the other filters, gets its own
 * copy of the in filter holding only that batch's values, and yields a query. The queries'
 * DataSets are unioned into one result, or wrapped as OrmInput objects for the caller to combine.
 * Callers may also pass a bill-header filter and an entry-to-bill id map, so each batch is
 * narrowed by the bills owning its entries.
 */
package kd.fi.cal.business.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * description: 超大in查询分批查询辅助类
 */
public class CalHugeInQueryHelper {

    /**
     * 查询批次大小，取自数据库参数
     */
    private int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.HUGE_IN_BATCH_SIZE);


    /**
     * 按单个in过滤条件进行分批查询，不附加单据头过滤
     *
     * @param algoKey
     * @param entityName
     * @param selectFields
     * @param filters
     * @param orderBys
     * @param inQFilter
     * @return 合并后的查询结果
     **/
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, QFilter inQFilter) {
        // Passing null for the header filter and map means no per-batch bill id filter is derived.
        DataSet resultDs = this.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, inQFilter, null, null);
        return resultDs;
    }


    /**
     * 支持一个inFilter过滤，进行超大集合的分批查询，tips：请不要有多个inFilter，如果有多个inFilter,请手动构造inputList, 参考splitInputByInFilter
     * @param algoKey
     * @param entityName
     * @param selectFields
     * @param filters
     * @param orderBys
     * @param billEIdQFilter
     * @param billIdQFilter
     * @param eIdBillIdMap
     * @return 合并后的查询结果
     **/
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, QFilter billEIdQFilter, QFilter billIdQFilter, Map<Long, Long> eIdBillIdMap) {
        // Null filters become an empty array so Arrays.asList and the later copies work without
        // checks.
        filters = filters == null ? new QFilter[0] : filters;
        DataSet resultDs = null;
        List<QFilter> otherFilters = Arrays.asList(filters);
        // The in filter must be non-null and its value a Collection; any other value type throws
        // ClassCastException here.
        Collection<Object> allValues = (Collection<Object>) billEIdQFilter.getValue();
        if (null != allValues && !allValues.isEmpty()) {
            List<DataSet> allDataSets = new ArrayList<>(16);
            // Lists.partition yields consecutive sublists of at most batchSize; for example, 2500
            // ids with batchSize 1000 give batches of 1000, 1000 and 500, so three queries run. A
            // batchSize below 1 makes partition throw IllegalArgumentException.
            Lists.partition(new ArrayList<>(allValues), batchSize).forEach(list -> {
                List<QFilter> curBatchFilter = new ArrayList<>(16);
                curBatchFilter.addAll(otherFilters);
                // Keeps the original property and compare operator but only this batch's values.
                QFilter curInFilter = new QFilter(billEIdQFilter.getProperty(), billEIdQFilter.getCP(), list);
                curBatchFilter.add(curInFilter);

                // 将批次分录id带来的影响 尝试反映到过滤单据头上去
                QFilter curBillIdFilter = getBillIdFilterByEIdFilter(billIdQFilter, eIdBillIdMap, list);
                curBatchFilter.add(curBillIdFilter);
                DataSet curDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, curBatchFilter.toArray(new QFilter[0]), orderBys);
                allDataSets.add(curDataSet);
            });
            // The value collection is non-empty here, so at least one batch exists and index 0 is
            // present.
            DataSet allDs = allDataSets.get(0);
            if (allDataSets.size() > 1) {
                List<DataSet> otherDs = allDataSets.subList(1, allDataSets.size());
                // orderBys was applied inside each batch query; union joins the batches one after
                // another and does not re-sort across them.
                allDs = allDs.union(otherDs.toArray(new DataSet[0]));
            }
            resultDs = allDs;
        } else {
            // With a null or empty value collection, one query runs with the filters as given.
            List<QFilter> curFilter = new ArrayList<>(16);
            curFilter.addAll(otherFilters);
            curFilter.add(billEIdQFilter);
            curFilter.add(billIdQFilter);
            resultDs = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, curFilter.toArray(new QFilter[0]), orderBys);
        }

        return resultDs;
    }

    /**
     * For each entry id in the batch, looks up its bill id in the map; ids missing from the map
     * become 0L, and the set removes duplicates. For example, batch [11, 12, 13] with map {11→1,
     * 12→1} gives bill ids {1, 0}. Returns null unless both the header filter and the map are
     * given.
     */
    private QFilter getBillIdFilterByEIdFilter(QFilter billIdQFilter, Map<Long, Long> eIdBillIdMap, List list) {
        QFilter curBillIdFilter = null;
        if (null != billIdQFilter && null != eIdBillIdMap) {
            Set<Object> billIds = new HashSet<>(16);
            for (Object value : list) {
                Long billId = eIdBillIdMap.get(value);
                billId =  billId == null? 0L: billId;
                billIds.add(billId);
            }
            curBillIdFilter = new QFilter(billIdQFilter.getProperty(), billIdQFilter.getCP(), billIds);
        }
        return curBillIdFilter;
    }


    /**
     * 将超大in查询转换为input列表，每部分进行单独的input操作
     *
     * @param algoKey
     * @param entityName
     * @param selectFields
     * @param filters
     * @param inQFilter
     * @return
     */
    public List<Input> splitInputByInFilter(String algoKey, String entityName, String selectFields, QFilter[] filters, QFilter inQFilter) {
        // Batches the values like queryDataSet, but builds one OrmInput per batch instead of
        // running queries, and takes no order-by.
        List<Input> inputs = new ArrayList<>(16);
        filters = filters == null ? new QFilter[0] : filters;
        List<QFilter> otherFilters = Arrays.asList(filters);
        Collection allValues = (Collection) inQFilter.getValue();
        if (null != allValues && !allValues.isEmpty()) {
            Lists.partition(new ArrayList<>(allValues), batchSize).forEach(list -> {
                List<QFilter> curBatchFilter = new ArrayList<>(16);
                curBatchFilter.addAll(otherFilters);
                QFilter curInFilter = new QFilter(inQFilter.getProperty(), inQFilter.getCP(), list);
                curBatchFilter.add(curInFilter);
                inputs.add(new OrmInput(algoKey, entityName, selectFields, curBatchFilter.toArray(new QFilter[0])));
            });
        } else {
            List<QFilter> curFilter = new ArrayList<>(16);
            curFilter.addAll(otherFilters);
            curFilter.add(inQFilter);
            inputs.add(new OrmInput(algoKey, entityName, selectFields, curFilter.toArray(new QFilter[0])));
        }
        return inputs;
    }

    /**
     * The batch size is read from the database parameter once, when the helper is constructed.
     */
    public int getBatchSize() {
        return batchSize;
    }
}
