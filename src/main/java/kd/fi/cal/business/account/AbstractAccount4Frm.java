/*
 * Collects, for a set of inventory cost bills, which vouchers were generated for them, and exposes
 * the result as the id of a cached, distinct dataset. An instance takes org, period, bill type,
 * bill ids and an operation log key from a parameter map. Its query helpers read the voucher
 * tracker and payable business bills in id batches of a configured size, and queryOtherBillVoucher
 * appends (billType, voucherid, calBillId) rows to a shared builder. getDataSetCacheId then
 * builds, de-duplicates and caches those rows. The static methods produce a cache id either for an
 * empty dataset or straight from the tracker rows of the given bills.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

public class AbstractAccount4Frm {

    /**
     * Column layout shared by the builder and the empty cached dataset, so both kinds of cached
     * dataset read with the same three columns.
     */
    protected static RowMeta rowMeta = new RowMeta(new Field[]{new Field("entity", DataType.StringType),
            new Field("voucherid", DataType.LongType), new Field("sourcebillid", DataType.LongType)});

    /**
     * Rows appended to this builder stay there until getDataSetCacheId builds them into a dataset.
     */
    protected DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

    /*一次从表中读取的条数*/
    protected int split_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_SPLIT_SIZE);
    /*生成的cache时间限制*/
    protected int cache_time_out = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT);

    /**
     * Filled lazily by getDisChargeType.
     */
    protected String dischargeType = null;

    protected Long orgId = 0L;
    protected Long periodId = 0L;
    protected String billType = null;
    protected Set<Long> billIds = null;

    /*操作日志缓存的键*/
    protected String opKey = null;
    /**
     * Application cache that holds the operation log text, keyed by opKey.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Each field is read from the map with an unchecked cast, so a missing key leaves it null,
     * which also replaces the 0L defaults of orgId and periodId.
     */
    public AbstractAccount4Frm(Map<String, Object> paramMap) {
        orgId = (Long) paramMap.get("org");
        periodId = (Long) paramMap.get("period");
        billType = (String) paramMap.get("billType");
        billIds = (Set<Long>) paramMap.get("billIds");
        opKey = (String) paramMap.get("opKey");
    }


    /**
     * Gives callers with nothing to report a cache id for an empty dataset that still has the
     * entity, voucherid and sourcebillid columns. Its timeout is the same configured value that
     * instances use.
     */
    public static Set<String> getEmptyDataSetCacheId() {

        DataSet billDS = Algo.create(AbstractAccount4Frm.class.getName()).createDataSet(new ArrayList(4), rowMeta);
        billDS = billDS.distinct();
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = billDS.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return Collections.singleton(cacheId);
    }

    /**
     * The first non-empty value is kept for the instance, so later calls return it whatever
     * calorgid they pass. An empty parameter value is queried again on every call.
     */
    protected String getDisChargeType(Long calorgid) {

        if (StringUtils.isEmpty(this.dischargeType)) {
            this.dischargeType = (String) ParamsHelper.getAppParam(calorgid, "dischargetype");
        }

        return this.dischargeType;
    }

    /**
     * distinct drops duplicate rows, such as the same voucher and bill appended twice, before
     * caching. Each call builds from the same builder.
     */
    protected Set<String> getDataSetCacheId() {
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(cache_time_out, TimeUnit.SECONDS);
        DataSet dataSet = builder.build();
        dataSet = dataSet.distinct();
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return Collections.singleton(cacheId);
    }

    public Set<String> getCacheId() {
        return null;
    }


    /**
     * Reads the voucher tracker directly for the given bills of one org, period and bill type.
     * billtype is aliased to entity so the cached columns are entity, sourcebillid and voucherid.
     */
    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        Long orgId = (Long) paramMap.get("org");
        Long periodId = (Long) paramMap.get("period");
        String billType = (String) paramMap.get("billType");
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");

        String selectFields = "billtype entity, sourcebillid, voucherid";
        QFilter dapFilter = new QFilter("org", "=", orgId);
        dapFilter.and("period", "=", periodId);
        dapFilter.and("billtype", "=", billType);

        ArrayList<Input> inputList = new ArrayList<>();
        int splitsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_SPLIT_SIZE);
        // With a split size of 5000, 12000 bill ids become three ORM inputs of 5000, 5000 and 2000
        // ids, each restricted by the org, period and bill type filter.
        Lists.partition(Arrays.asList(billIds.toArray(new Long[0])), splitsize)
                .forEach((list)-> {
                    OrmInput input = new OrmInput(AbstractAccount4Frm.class.getName(), "ai_daptracker", selectFields,
                            new QFilter[]{new QFilter("sourcebillid", "in", list), dapFilter});

                    inputList.add(input);
                });

        DataSet dapTracker;
        // No bill ids means no inputs, so an empty dataset with the tracker's row layout is cached
        // instead, and a cache id is still returned.
        if(inputList.isEmpty()){
            RowMeta rowMeta = ORM.create().createRowMeta("ai_daptracker", selectFields);
            dapTracker = Algo.create(AbstractAccount4Frm.class.getName()).createDataSet(new ArrayList(16), rowMeta);
        } else {
            dapTracker = Algo.create(AbstractAccount4Frm.class.getName())
                    .createDataSet(inputList.toArray(new OrmInput[0]));
        }

        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT),
                TimeUnit.SECONDS);
        CachedDataSet cache = dapTracker.cache(cacheHint);
        String cacheId = cache.getCacheId();

        return Collections.singleton(cacheId);
    }

    /**
     * 从财务云凭证跟踪表查询外部单据
     */
    protected void queryOtherBillVoucher(Map<String, Set<Long>> apEntity2ApBillidsMap,
                                         Map<Long, Set<Long>> apBill2calBillIdsMap) {


        // Both maps are logged before any query runs, so the log shows the input even when nothing
        // is found.
        appendOpKeyLog("entity2BillidsMap", apEntity2ApBillidsMap);
        appendOpKeyLog("otherBill2calBillIdsMap", apBill2calBillIdsMap);
        QFilter dapFilter = new QFilter("org", "=", orgId);
        dapFilter.and("period", "=", periodId);

        List<Input> inputs = new ArrayList<Input>(4);
        for (Map.Entry<String, Set<Long>> entry : apEntity2ApBillidsMap.entrySet()) {
            String apentity = entry.getKey();
            Set<Long> apBillIds = entry.getValue();

            // One tracker query per batch of external bill ids, matched on that bill's own entity
            // as billtype and on this instance's org and period.
            Lists.partition(Arrays.asList(apBillIds.toArray(new Long[0])), split_size).forEach((list) -> {
                QFilter filter1 = new QFilter("sourcebillid", "in", list);
                filter1.and("billtype", "=", apentity);
                filter1.and(dapFilter);

                Input input = new OrmInput(this.getClass().getName(), "ai_daptracker",
                        "sourcebillid,voucherid", filter1.toArray());
                inputs.add(input);
            });
        }

        if (inputs.isEmpty()) {
            return;
        }

        // distinct removes repeated (sourcebillid, voucherid) pairs so each voucher is appended
        // once per cost bill.
        DataSet dapTracker = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0])).distinct();
        Iterator<Row> iterator = dapTracker.iterator();

        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long sourcebillid = row.getLong("sourcebillid");
            Long voucherid = row.getLong("voucherid");
            // Tracker rows whose external bill has no mapped cost bills add nothing.
            Set<Long> calBillIds = apBill2calBillIdsMap.get(sourcebillid);

            if (calBillIds == null || calBillIds.isEmpty()) {
                continue;
            }

            // One builder row per mapped cost bill, so external bill 10 with voucher 7 mapped to
            // cost bills {1, 2} adds (billType, 7, 1) and (billType, 7, 2). The entity column is
            // always this instance's billType.
            for (Long calBillId : calBillIds) {
                this.builder.append(new Object[]{this.billType, voucherid, calBillId});
            }

        }
    }

    /**
     * Re-keys the mapping from financial payable ids to the ids of the payable business bills
     * whose srcfinbillid points at them, limited to this org. If payable 100 maps to {5} and
     * business bills 200 and 201 both have srcfinbillid 100, the result is {200: {5}, 201: {5}}.
     * An empty input map returns an empty map.
     */
    protected Map<Long, Set<Long>> queryApChareBusBill(Map<Long, Set<Long>> apBill2calBillIdsMap) {


        QFilter orgFilter = new QFilter("org", "=", this.orgId);
        List<Input> inputs = new ArrayList<>(4);

        Lists.partition(Arrays.asList(apBill2calBillIdsMap.keySet().toArray(new Long[0])), split_size)
                .forEach((list) -> {

                    QFilter filter = new QFilter("srcfinbillid", "in", list);
                    filter.and(orgFilter);
                    Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,srcfinbillid",
                            filter.toArray());
                    inputs.add(input);
                });

        Map<Long, Set<Long>> apBusBill2calBillIdsMap = new HashMap<>(4);
        if (inputs.isEmpty()) {
            return apBusBill2calBillIdsMap;
        }

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        Iterator<Row> iterator = billDS.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long bizbill = row.getLong("srcfinbillid");
            Long apBillId = row.getLong("id");
            Set<Long> calBillIds = apBill2calBillIdsMap.get(bizbill);
            // Several source rows for one business bill id merge their cost bill ids into one set.
            Set<Long> curCalBillIds = apBusBill2calBillIdsMap.computeIfAbsent(apBillId, (v) -> new HashSet(4));
            curCalBillIds.addAll(calBillIds);
        }

        return apBusBill2calBillIdsMap;
    }

    /**
     * Loads the given fields of an entity by id in batches of split_size and returns one combined
     * dataset.
     */
    protected DataSet getDataSetByPartition(Set<Long> billIds, String selectFields, String entity) {
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(billIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
            QFilter filter = new QFilter("id", "in", list);
            Input input = new OrmInput(this.getClass().getName(), entity, selectFields, filter.toArray());
            inputs.add(input);
        });
        DataSet billDS = null;
        // An empty id set returns an empty dataset with the entity's row layout, so callers can
        // iterate it the same way.
        if (inputs.isEmpty()) {
            RowMeta rowMeta = ORM.create().createRowMeta(entity, selectFields);
            billDS = Algo.create(this.getClass().getName()).createDataSet(new ArrayList(16), rowMeta);
        } else {
            billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        }

        return billDS;
    }

    /**
     * Each call adds a line "key:value" to the text stored under opKey, with the value rendered by
     * its toString. The call does nothing when opKey is empty.
     */
    void appendOpKeyLog(String key, Object value) {
        if (StringUtils.isEmpty(opKey)) {
            return;
        }
        // The stored text is read, extended and written back whole, so the log grows with each
        // call.
        String str = CACHE.get(opKey, String.class);
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(str)) {
            stringBuilder.append(str);
        }

        stringBuilder.append(key);
        stringBuilder.append(":");
        stringBuilder.append(value);
        stringBuilder.append("\n");

        CACHE.put(opKey, stringBuilder.toString());
    }
}
