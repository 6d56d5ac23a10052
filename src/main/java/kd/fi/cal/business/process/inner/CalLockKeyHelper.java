/*
 * Builds sorted lists of lock keys for cost records, cost adjustment bills, cost initialization
 * bills and business bills, counting only entries whose account type is MOVE_ADD_AVERAGE or
 * FIN_FOUT. Each path gathers range, divide-basis, material and calculation-dimension values per
 * entry, either from one dataset query or, for business bills, from AccountTypeExplainHelper. It
 * then turns each entry into a key made of the range id, plus divide-basis values when the range
 * has no entry rows, plus material and dimension values when the cal_move_lock_mat parameter is
 * on. Every key is also filed in an instance map under the business entity joined with the
 * business bill id. getLockKeyList trims that map to the keys of the latest call, and callers read
 * it through getBizEntityBizBillIdDimsMap, so the map carries over between calls on one instance.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountTypeExplainHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class CalLockKeyHelper {

    /**
     * Maps the business entity concatenated with the business bill id to the lock keys its entries
     * produced; every call on this instance writes here, and getLockKeyList trims it.
     */
    private final Map<String, Set<String>> bizEntityBizBillIdDimsMap = new HashMap<>(16);
    /**
     * Read once per instance; when true, getDimValue appends material and calculation-dimension
     * values, so each key covers one material and dimension combination instead of a whole range.
     */
    private final Boolean calMoveLockMat = CalDbParamServiceHelper.getBoolean("cal_move_lock_mat");
    /**
     * Calculation-dimension records loaded once and keyed by id, so getCalDimensionStr finds a
     * record's field list without a query per entry.
     */
    private Map<Object, DynamicObject> cacheCalDimIdDycMap = BusinessDataServiceHelper.loadFromCache("cal_bd_caldimension", null);

    /**
     * 获取成本记录单锁keyList
     *
     * @param costRecordIds 成本记录单Ids
     */
    public List<String> getCostRecordBillLockKeyList(Collection<Long> costRecordIds) {
        // Empty input returns an empty list and runs no query.
        if (costRecordIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", costRecordIds);
        // Only entries of the lockable account types match, so a bill with no such entries yields
        // no keys.
        filter.and("entry.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costrecord";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        // Sorting means the same set of bills always yields keys in the same order.
        sort(lockKeyList);
        return lockKeyList;
    }

    /**
     * 按业务单据获取成本记录单锁keyList
     *
     * @param bizBillIds 业务单据Ids
     */
    public List<String> getCostRecBillLockKeyListByBizBill(Collection<Long> bizBillIds) {
        if (bizBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Same flow as getCostRecordBillLockKeyList, except that cost records are selected by the
        // business bill they came from.
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("entry.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costrecord";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);
        return lockKeyList;
    }

    /**
     * 获取成本记录单锁keyList,原始业务单据加锁
     *
     * @param entityBizBillIdsMap 业务实体与业务单据Ids
     */
    public void getCostRecBillLockKeyListByBizBill(Map<String, Set<Long>> entityBizBillIdsMap) {
        // This overload reads the business bills themselves rather than cost records and returns
        // nothing; its result is left in bizEntityBizBillIdDimsMap.
        Map<String, Map<String, Object>> allEntryFieldValueMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entBillIdEnt : entityBizBillIdsMap.entrySet()) {
            String entity = entBillIdEnt.getKey();
            Set<Long> bizBillIds = entBillIdEnt.getValue();
            //解释
            AccountTypeExplainHelper accountTypeExplainHelper = new AccountTypeExplainHelper(entity);
            accountTypeExplainHelper.setBillIds(bizBillIds);
            accountTypeExplainHelper.setExplainFromDb(true);
            accountTypeExplainHelper.setAccountIdSplit(true);
            // The explainer is set up to read from the database with account id splitting on; its
            // result holds one field-value map per entry.
            Map<String, Map<String, Object>> entryFieldValueMap = accountTypeExplainHelper.explain();
            //记录需要处理的分录
            for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = entryFieldValueMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map<String, Object>> fieldValueMap = iterator.next();
                String accountType = (String) fieldValueMap.getValue().get("accounttype");
                // Only entries of the two lockable account types are kept, matching the filter
                // used by the query-based paths.
                if (accountType.equals(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue())
                        || accountType.equals(AccountTypeEnum.FIN_FOUT.getValue())) {
                    allEntryFieldValueMap.put(fieldValueMap.getKey(), fieldValueMap.getValue());
                }
            }
        }
        //查询维度范围
        Set<Long> calRangeIds = new HashSet<>(16);
        for (Map<String, Object> entry : allEntryFieldValueMap.values()) {
            Long calRangeId = (Long) entry.get("calrange");
            calRangeIds.add(calRangeId);
        }
        // Loads each referenced range to read its divide-basis field list, a comma-separated list
        // of field names.
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache(calRangeIds.toArray(), "cal_bd_calrange");
        Map<Long, String> calRangeIdDivMap = new HashMap<>(16);
        for (DynamicObject calRangeDyc : calRangeMap.values()) {
            DynamicObject divDyc = calRangeDyc.getDynamicObject("dividebasis");
            calRangeIdDivMap.put(calRangeDyc.getLong("id"), divDyc.getString("dividebasis"));
        }
        //查询空范围
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(calRangeIds);
        Map<Long, Set<String>> rangeIdDivValsMap = new HashMap<>(16);
        //计算锁
        for (Map<String, Object> entry : allEntryFieldValueMap.values()) {
            Long calRangeId = (Long) entry.get("calrange");
            //分摊维度
            String divideBasis = calRangeIdDivMap.get(calRangeId);
            String[] accDivStrs = divideBasis.split(",");
            //分摊维度值
            String divVal = getDivVal(null, accDivStrs, entry);
            //分摊基准对应的锁
            Set<String> divVals = rangeIdDivValsMap.computeIfAbsent(calRangeId, k -> new HashSet<>(16));
            String bizEntity = (String) entry.get("bizentityobject");
            Long bizBillid = (Long) entry.get("bizbillid");
            //业务实体业务单据id
            String bizEnittyBizBillId = bizEntity + bizBillid;
            //业务实体业务单据关联的锁
            Set<String> dims = bizEntityBizBillIdDimsMap.computeIfAbsent(bizEnittyBizBillId, k -> new HashSet<>(16));
            //业务实体业务单据关联的维度
            String dimValue = getDimValue(emptyEntryRangeIds, null, divVal, entry);
            dims.add(dimValue);
            divVals.add(dimValue);
        }
        // Called for its effect of trimming bizEntityBizBillIdDimsMap to the keys built here; the
        // list itself is not returned.
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);
    }

    /**
     * 获取成本调整单锁keyList
     *
     * @param costAdjustBillIds 成本调整单Ids
     */
    public List<String> getCostAdjustBillLockKeyList(Collection<Long> costAdjustBillIds) {
        if (costAdjustBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", costAdjustBillIds);
        // Adjustment bills keep their entries in entryentity rather than entry, so the
        // account-type filter path differs from the one for cost records.
        filter.and("entryentity.accounttype", "in", getNeedLockAccType());
        String entity = "cal_costadjustbill";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);
        return lockKeyList;
    }

    /**
     * 获取成本初始化单锁keyList
     *
     * @param calInitBillIds 成本初始化单Ids
     */
    public List<String> getCalInitBillLockKeyList(Collection<Long> calInitBillIds) {
        if (calInitBillIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", calInitBillIds);
        // Initialization bills also use entryentity for the account-type filter.
        filter.and("entryentity.accounttype", "in", getNeedLockAccType());
        String entity = "cal_initbill";
        Map<Long, Set<String>> rangeIdDivValsMap = getRangeIdDivValsMap(filter, entity);
        List<String> lockKeyList = getLockKeyList(rangeIdDivValsMap);
        sort(lockKeyList);
        return lockKeyList;
    }

    /**
     * 锁key排序
     *
     * @param lockKeyList 锁key List
     */
    private void sort(List<String> lockKeyList) {
        // This is string order, so range ids compare as text: "10_" sorts before "9_".
        Collections.sort(lockKeyList);
    }

    /**
     * 获取范围id对应的分摊维度值ID Map
     *
     * @param filter 过滤器
     * @param entity 实体
     */
    private Map<Long, Set<String>> getRangeIdDivValsMap(QFilter filter, String entity) {
        // Each selected field is aliased to its plain name, so rows are read by the same names
        // whatever the entity's field paths are.
        String selectFields = getSelFields(entity);
        //查询范围对应的分摊基准
        Map<Long, Set<String>> rangeIdDivValsMap = new HashMap<>(16);
        Set<Long> rangeIds = new HashSet<>(16);
        // The algo context is closed when the block exits, which scopes the dataset query to this
        // method.
        try (AlgoContext context = Algo.newContext()) {
            DataSet costRecBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    entity, selectFields, filter.toArray(), null);
            // The first pass runs over a copy, so the original dataset is still available for the
            // key-building pass below.
            for (Row row : costRecBillDs.copy()) {
                rangeIds.add(row.getLong("calrange"));
            }
            // All range ids are collected first, so a single cached lookup finds the entry-less
            // ranges for every row.
            Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(rangeIds);
            //计算锁
            for (Row row : costRecBillDs) {
                String divideBasis = row.getString("dividebasis");
                // The divide basis belongs to the row's cost account; each comma-separated name is
                // read as a column of the row.
                String[] accDivStrs = divideBasis.split(",");
                //分摊维度值
                String divVal = getDivVal(row, accDivStrs, null);
                Set<String> divVals = rangeIdDivValsMap.computeIfAbsent(row.getLong("calrange"), k -> new HashSet<>(16));
                String bizEntity = row.getString("bizentity");
                Long bizBillid = row.getLong("bizbillid");
                //业务实体业务单据id
                String bizEnittyBizBillId = bizEntity + bizBillid;
                //业务实体业务单据关联的锁
                Set<String> dims = bizEntityBizBillIdDimsMap.computeIfAbsent(bizEnittyBizBillId, k -> new HashSet<>(16));
                //业务实体业务单据关联的维度
                String dimValue = getDimValue(emptyEntryRangeIds, row, divVal, null);
                dims.add(dimValue);
                // The same key goes into its range's set and into its bill's set, so
                // getLockKeyList can later trim the bill sets against the range sets.
                divVals.add(dimValue);
            }
        }
        return rangeIdDivValsMap;
    }

    /**
     * 获取维度,范围+分摊基准+存货
     *
     * @param emptyEntryRangeIds 空范围id s
     * @param row                行
     * @param divVal             分摊维度值
     */
    private String getDimValue(Set<Long> emptyEntryRangeIds, Row row, String divVal, Map<String, Object> allEntryFieldValueMap) {
        //存货
        String matId = "";
        //校验存货
        if (calMoveLockMat) {
            // With the parameter on, material 5 and a dimension suffix of "_7_" give matId
            // "_5_7_".
            matId = "_" + getFeildValue(row, allEntryFieldValueMap, "material");
            String calDimValueStr = getCalDimValue(row, allEntryFieldValueMap);
            matId = matId + calDimValueStr;
        }
        Long rangeId = (Long) getFeildValue(row, allEntryFieldValueMap, "calrange");
        String dimValue;
        // 范围是空
        if (emptyEntryRangeIds.contains(rangeId)) {
            dimValue = rangeId + "_" + divVal + matId;
        } else {
            dimValue = rangeId + "_" + matId;
        }
        return dimValue;
    }

    /**
     * 获取计算维度的值
     */
    private String getCalDimValue(Row row, Map<String, Object> allEntryFieldValueMap) {
        // Each entry's own caldimension id decides which fields are appended, so entries with
        // different dimensions get suffixes of different shapes.
        Long calDimensionId = (Long) getFeildValue(row, allEntryFieldValueMap, "caldimension");
        String curCalDimStr = getCalDimensionStr(calDimensionId);
        curCalDimStr = curCalDimStr == null ? "" : curCalDimStr;
        curCalDimStr = CommonUtils.trimComma(curCalDimStr);
        StringBuilder calDimValueSb = new StringBuilder();
        if (StringUtils.isNotEmpty(curCalDimStr)) {
            String[] curCalDims = curCalDimStr.split(",");
            for (String curCalDim : curCalDims) {
                Object curDimValue = getFeildValue(row, allEntryFieldValueMap, curCalDim);
                calDimValueSb.append(curDimValue).append("_");
            }
        }
        // Dimension fields f1,f2 with values A and 9 give "_A_9_"; when there are no dimension
        // fields the suffix is "".
        String calDimValueStr = calDimValueSb.length() < 1 ? "" : "_" + calDimValueSb;
        return calDimValueStr;
    }

    /**
     * 获取计算维度取值字段
     */
    private String getCalDimensionStr(Long calDimensionId) {
        String calDimStr = "";
        DynamicObject calDimensionDyc = cacheCalDimIdDycMap.get(calDimensionId);
        // An id that is not in the cached map yields an empty field list, so no dimension suffix
        // is added.
        calDimStr = calDimensionDyc == null ? "" : calDimensionDyc.getString("caldimension");
        return calDimStr;
    }

    /**
     * 获取字段值
     *
     * @param row                行
     * @param allEntryFieldValueMap 解释字段值map
     * @param field           字段
     */
    private Object getFeildValue(Row row, Map<String, Object> allEntryFieldValueMap, String field) {
        Object value;
        // Query-based callers pass a row and a null map, and the business-bill path passes a null
        // row and its map; the row is used whenever it is present.
        if (row != null) {
            value = row.get(field);
        } else {
            value = allEntryFieldValueMap.get(field);
        }
        return value;
    }

    /**
     * 获取锁Key List
     *
     * @param rangeIdDivValsMap 范围分摊基准map
     */
    private List<String> getLockKeyList(Map<Long, Set<String>> rangeIdDivValsMap) {
        //锁key
        List<String> lockKeyList = new ArrayList<>(16);
        // Every key starts with its range id, so the sets of different ranges never share a key.
        for (Set<String> divVals : rangeIdDivValsMap.values()) {
            lockKeyList.addAll(divVals);
        }
        //移除锁
        for (Map.Entry<String, Set<String>> bizEntityBizBillIdDimsEnt : bizEntityBizBillIdDimsMap.entrySet()) {
            // Drops from every bill's set, including sets filled by earlier calls on this
            // instance, each key that is not in this call's list; a bill left with no keys keeps
            // an empty set.
            bizEntityBizBillIdDimsEnt.getValue().retainAll(lockKeyList);
        }
        return lockKeyList;
    }

    /**
     * 获取空分录的范围ids
     *
     * @param rangeIds 范围ids
     */
    private Set<Long> getEmptyEntryRangeIds(Set<Long> rangeIds) {
        // Returns the ranges whose entry collection is empty; only these get divide-basis values
        // in their keys.
        QFilter rangeIdFilter = new QFilter("id", "in", rangeIds);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", rangeIdFilter.toArray());
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    /**
     * 获取选择字段
     *
     * @param entity 实体
     */
    private String getSelFields(String entity) {
        // The divide-basis fields from common settings are selected first; getDivVal later reads
        // columns named by the cost account's own divide basis.
        String divideStr = CommonSettingHelper.getDivideBasisStr();
        String[] fields = divideStr.split(",");
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String fieldPath = CommonUtils.getFieldPath(entity, field);
            sb.append(fieldPath).append(" as ").append(field).append(',');
        }
        String calRangeField = CommonUtils.getFieldPath(entity, "calrange");
        sb.append(calRangeField).append(" as calrange,");
        sb.append("costaccount.dividebasis.dividebasis as dividebasis");
        // Cost record entities carry the originating bill's id and entity; any other entity is
        // treated as its own business bill, using its id and a constant entity name.
        if ("cal_costrecord".equals(entity) || "cal_costrecord_subentity".equals(entity)) {
            sb.append(",bizbillid,bizentityobject as bizentity");
        } else {
            sb.append(String.format(",id as bizbillid, '%s' as bizentity", entity));
        }
        String matField = CommonUtils.getFieldPath(entity, "material");
        sb.append(",").append(matField).append(" as material");
        String calDimStr = CommonSettingHelper.getCalDimensionStr();
        if (StringUtils.isNotEmpty(calDimStr)) {
            String[] calDimFields = calDimStr.split(",");
            for (String field : calDimFields) {
                if (!StringUtils.isEmpty(field)) {
                    String dimFieldPath = CommonUtils.getFieldPath(entity, field);
                    sb.append(",").append(dimFieldPath).append(" as ").append(field);
                }
            }
        }
        // caldimension is always selected, so getCalDimValue can choose the dimension fields for
        // each row.
        String calDimField = CommonUtils.getFieldPath(entity, "caldimension");
        sb.append(",").append(calDimField).append(" as caldimension");
        String selectFields = sb.toString();
        return selectFields;
    }

    /**
     * 获取分摊维度值
     *
     * @param row          行数据
     * @param accDivStrs   分摊基准维度集合
     * @param allEntryFieldValueMap 解释后的字段值map
     */
    private String getDivVal(Row row, String[] accDivStrs, Map<String, Object> allEntryFieldValueMap) {
        StringBuilder divSb = new StringBuilder();
        for (String accDivStr : accDivStrs) {
            Object divValue = row != null ? row.get(accDivStr) : allEntryFieldValueMap.get(accDivStr);
            // A null value becomes "0" and every value is followed by "_": fields a,b with values
            // 12 and null give "12_0_".
            divSb.append(divValue == null ? "0" : divValue.toString());
            divSb.append('_');
        }
        String divVal = divSb.toString();
        return divVal;
    }

    /**
     * 获取需要上锁的核算类型
     */
    private String[] getNeedLockAccType() {
        return new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue()};
    }

    /**
     * Returns the live map rather than a copy, so callers see any trimming done by later calls.
     */
    public Map<String, Set<String>> getBizEntityBizBillIdDimsMap() {
        return bizEntityBizBillIdDimsMap;
    }
}
