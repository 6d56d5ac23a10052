/*
 * Resolves the cost account, division basis and calc range for the calc orgs found in parameter
 * rows keyed by entry id, and supports taking prices by external parameters. The constructor loads
 * these lookups once, and every later method reads them. createDestDataSet turns each row whose
 * org has an account into a dataset row. getPriceDimension builds dimension level A, B or C, and
 * getRecentCostFilter turns those dimensions into equality filters. Entry ids are parsed as longs
 * from the key's string form.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 外部参数取价的维度辅助：由参数行（分录键 -> 维度值：calorg、material、storageorgunit、bookdate、entityobject、
 * currency 及其他维度）找出核算组织的成本账簿、划分依据和核算维度，构造目标分录数据集。
 */
public class PriceDimensionHelperNew {

    /**
     * These dimensions are always columns of the dataset, together with the fields from
     * CalBalanceModelHelper.getDimField.
     */
    private static final List<String> BASE_DIMS = Arrays.asList("owner", "storageorgunit", "warehouse", "location", "lot",
            "project", "assist");

    /**
     * The map is kept by reference, so changes the caller makes later show up in every method.
     */
    private final Map<Object, Map<String, Object>> params;

    /** < 核算组织 , 成本账簿 > */
    private final Map<Object, Object> calOrgCostAccountMap = new HashMap<>(16);

    /** < 成本账簿 , 划分依据字段串 > */
    private final Map<Long, String> acctDivideBasisMap = new HashMap<>(16);

    /** < 成本账簿 , 核算范围 { id , 核算维度字段串 } >，无条件分录的范围优先 */
    private final Map<Long, Object[]> acctCalRangeMap = new HashMap<>(16);

    public PriceDimensionHelperNew(Map<Object, Map<String, Object>> params, CostPriceRangeHelper costPriceRangeHelper) {
        this.params = params;
        Set<Object> calOrgIds = new HashSet<>(16);
        for (Map<String, Object> param : params.values()) {
            if (param.get("calorg") != null) {
                calOrgIds.add(param.get("calorg"));
            }
        }
        // Without any calorg, all lookups stay empty, and every row is later skipped as having no
        // account.
        if (calOrgIds.isEmpty()) {
            return;
        }
        // The profit center pairs are put in first, so the putIfAbsent below cannot replace them;
        // a null flag counts as false.
        if (Boolean.TRUE.equals(costPriceRangeHelper.isPriceOut_profitCenter())) {
            calOrgCostAccountMap.putAll(costPriceRangeHelper.getProfitcenterId_calorg_costaccount_cache());
        }
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        filter.and("enable", "=", Boolean.TRUE);
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,dividebasis.dividebasis",
                filter.toArray(), "id")) {
            // Accounts come in id order, so when an org has several enabled accounts and no profit
            // center pair, the lowest id is kept.
            calOrgCostAccountMap.putIfAbsent(acct.getLong("calorg"), acct.getLong("id"));
            // The division basis is stored for every enabled account, even one not chosen for its
            // org; null becomes "".
            acctDivideBasisMap.put(acct.getLong("id"), CommonUtils.trimComma(nvl(acct.getString("dividebasis.dividebasis"))));
        }
        // Only the accounts found by the query above have their ranges loaded, not accounts that
        // came only from the profit center cache.
        QFilter rangeFilter = new QFilter("costaccount", "in", acctDivideBasisMap.keySet());
        rangeFilter.and("enable", "=", "1");
        rangeFilter.and("status", "=", "C");
        for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange", "id,costaccount,caldimension.caldimension,entry.id",
                rangeFilter.toArray())) {
            Object[] rangeInfo = {range.getLong("id"), CommonUtils.trimComma(nvl(range.getString("caldimension.caldimension")))};
            // One row comes back per range entry, and an entry id of 0 marks a range with no
            // entries. Such a range overwrites the slot, while ranges with entries only fill an
            // empty slot; e.g. range 11 with entries read first and range 12 without entries read
            // next leaves 12.
            if (range.getLong("entry.id") == 0L) {
                acctCalRangeMap.put(range.getLong("costaccount"), rangeInfo);
            } else {
                acctCalRangeMap.putIfAbsent(range.getLong("costaccount"), rangeInfo);
            }
        }
    }

    /**
     * 目标分录：entryid,calorg,costaccount,material,bookdate,bizbillid,dividebasis,caldimension,calrange 及维度字段
     */
    public DataSet createDestDataSet() {
        // A fixed insertion order keeps the dimension columns in the same order as the values
        // appended to each row.
        Set<String> dims = new LinkedHashSet<>(BASE_DIMS);
        dims.addAll(CalBalanceModelHelper.getDimField());
        // These names are already fixed columns, so removing them avoids duplicate fields.
        dims.removeAll(Arrays.asList("calorg", "costaccount", "material", "calrange"));
        List<Field> fields = new ArrayList<>(16);
        for (String name : new String[] {"entryid", "calorg", "costaccount", "material", "bizbillid", "calrange"}) {
            fields.add(new Field(name, DataType.LongType));
        }
        fields.add(new Field("bookdate", DataType.DateType));
        fields.add(new Field("dividebasis", DataType.StringType));
        fields.add(new Field("caldimension", DataType.StringType));
        for (String dim : dims) {
            fields.add(new Field(dim, DataType.LongType));
        }
        // The column order is the six long fields, then bookdate, dividebasis and caldimension,
        // then the dimensions, and each row below is appended in that same order.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
            Map<String, Object> param = entry.getValue();
            Long costAccountId = getCostAccountId(param);
            if (costAccountId == null) {
                continue;
            }
            // An account without a range gets range id 0 and an empty dimension string.
            Object[] rangeInfo = acctCalRangeMap.getOrDefault(costAccountId, new Object[] {0L, ""});
            List<Object> row = new ArrayList<>(fields.size());
            // A key whose string form is not numeric throws NumberFormatException here.
            row.add(Long.valueOf(entry.getKey().toString()));
            row.add(toLong(param.get("calorg")));
            row.add(costAccountId);
            row.add(toLong(param.get("material")));
            row.add(toLong(param.get("bizbillid")));
            // A calrange given in the parameters takes the place of the account's range id.
            row.add(param.get("calrange") != null ? toLong(param.get("calrange")) : rangeInfo[0]);
            row.add(param.get("bookdate"));
            row.add(acctDivideBasisMap.getOrDefault(costAccountId, ""));
            row.add(rangeInfo[1]);
            for (String dim : dims) {
                // Missing or empty dimension values become null.
                row.add(toLong(param.get(dim)));
            }
            builder.append(row.toArray());
        }
        return builder.build();
    }

    /**
     * 核算组织找到成本账簿的分录
     */
    public Set<Long> getEntryids() {
        // Uses the same skip rule as createDestDataSet, so the ids match the dataset rows.
        Set<Long> entryIds = new HashSet<>(16);
        for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
            if (getCostAccountId(entry.getValue()) != null) {
                entryIds.add(Long.valueOf(entry.getKey().toString()));
            }
        }
        return entryIds;
    }

    public Map<Object, Object> getEntryIdCurrencyIdMap() {
        Map<Object, Object> map = new HashMap<>(16);
        for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
            // Every entry is included, even one without a cost account; the currency may be null.
            map.put(entry.getKey(), entry.getValue().get("currency"));
        }
        return map;
    }

    public Set<Object> getMaterialIds() {
        return getValues("material");
    }

    public Set<Object> getStorageorgunitIds() {
        return getValues("storageorgunit");
    }

    public Set<Long> getCostAccountIds() {
        Set<Long> ids = new HashSet<>(16);
        for (Object id : calOrgCostAccountMap.values()) {
            ids.add((Long) id);
        }
        return ids;
    }

    public Map<Object, Object> getCalOrgCostAccountMap() {
        // Returns the live map, so changes made by the caller affect later account lookups.
        return calOrgCostAccountMap;
    }

    public Date getMaxBookdate() {
        Date max = null;
        for (Object bookdate : getValues("bookdate")) {
            // Values that are not Dates are ignored; null is returned when there are none.
            if (bookdate instanceof Date && (max == null || ((Date) bookdate).after(max))) {
                max = (Date) bookdate;
            }
        }
        return max;
    }

    public Set<String> getEntityObjects() {
        Set<String> entityObjects = new HashSet<>(16);
        for (Object entityObject : getValues("entityobject")) {
            entityObjects.add(entityObject.toString());
        }
        return entityObjects;
    }

    /**
     * 取价维度：A 核算组织+物料；B 再加划分依据；C 再加核算范围的核算维度
     */
    public Set<String> getPriceDimension(Map<String, Object> paramMap, String priceDimension) {
        Set<String> dims = new LinkedHashSet<>(Arrays.asList("calorg", "material"));
        Long costAccountId = getCostAccountId(paramMap);
        // A missing account, or a level other than B or C, gives only calorg and material. B adds
        // the division basis fields, and C also adds the range's dimension fields; the set drops
        // repeated names.
        if (costAccountId == null || (!"B".equals(priceDimension) && !"C".equals(priceDimension))) {
            return dims;
        }
        addFields(dims, acctDivideBasisMap.get(costAccountId));
        if ("C".equals(priceDimension)) {
            Object[] rangeInfo = acctCalRangeMap.get(costAccountId);
            addFields(dims, rangeInfo == null ? null : (String) rangeInfo[1]);
        }
        return dims;
    }

    /**
     * 即时成本的过滤条件：取价维度中即时成本上有、参数有值的字段相等
     */
    public QFilter getRecentCostFilter(Map<String, Object> paramMap, String priceDimension, RowMeta rowMeta) {
        // Starts from an always-true condition so each dimension can be appended. A dimension
        // without a value, or one not present in rowMeta, is skipped, so an empty result matches
        // every row.
        QFilter filter = QFilter.of("1 = 1");
        for (String dim : getPriceDimension(paramMap, priceDimension)) {
            Object value = paramMap.get(dim);
            if (value != null && !"".equals(value) && rowMeta.getFieldIndex(dim, false) >= 0) {
                filter.and(dim, "=", value);
            }
        }
        return filter;
    }

    private Long getCostAccountId(Map<String, Object> param) {
        // The calorg is converted to a Long before the lookup; a null or empty calorg finds no
        // account.
        Object costAccountId = calOrgCostAccountMap.get(toLong(param.get("calorg")));
        return costAccountId == null ? null : (Long) costAccountId;
    }

    private Set<Object> getValues(String key) {
        Set<Object> values = new HashSet<>(16);
        for (Map<String, Object> param : params.values()) {
            if (param.get(key) != null) {
                values.add(param.get(key));
            }
        }
        return values;
    }

    private static void addFields(Set<String> dims, String fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                dims.add(field.trim());
            }
        }
    }

    private static Long toLong(Object value) {
        // Null and "" become null; anything else is parsed from its string form, and a non-numeric
        // value throws.
        return value == null || "".equals(value) ? null : Long.valueOf(value.toString());
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
