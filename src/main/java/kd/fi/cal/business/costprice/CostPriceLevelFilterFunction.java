/*
 * Decides, row by row, whether a cost record falls inside one price scheme's range and has not yet
 * been priced at an equal or lower level number. The constructor keeps the row layout's field
 * names and the maps from the caller without copying them. test builds an "org#type" key from the
 * row, checks it against the range set for the scheme's level, then compares that level with the
 * one recorded for the row's entry.
 */
package kd.fi.cal.business.costprice;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

/**
 * 价格优先级过滤
 */
public class CostPriceLevelFilterFunction extends FilterFunction {

    /**
     * Field names of the row layout. It is left null when no RowMeta is given, and then test
     * rejects every row.
     */
    private Set<String> fields;
    private String priceObject;
    private int curLevel;
    private Set<String> priceRangeInfos;
    private Map<Long, Integer> destEntryId_priceLevel;
    private Map<Long, String> costAccountId_costAccountType_cache;

    /**
     * @param priceLevel         当前适用范围映射的优先级
     * @param priceRangeInfos    当前应用范围
     * @param destEntryId_priceLevel 明细维度价格运行过的最高优先级
     * @param costAccountId_costAccountType_cache 成本账簿的模式
     */
    public CostPriceLevelFilterFunction(RowMeta rowMeta, int priceLevel
        , String priceObject
        , Set<String> priceRangeInfos
        , Map<Long, Integer> destEntryId_priceLevel
        , Map<Long, String> costAccountId_costAccountType_cache) {
        if (Objects.nonNull(rowMeta)) {
            fields = Arrays.stream(rowMeta.getFieldNames()).collect(Collectors.toSet());
        }
        this.curLevel = priceLevel;
        this.priceObject = priceObject;
        this.priceRangeInfos = priceRangeInfos;
        this.destEntryId_priceLevel = destEntryId_priceLevel;
        this.costAccountId_costAccountType_cache = costAccountId_costAccountType_cache;
    }

    @Override
    public boolean test(Row row) {
        Long destOrgId = row.getLong("calorg");
        Long costAccountId = row.getLong("costaccount");
        Long destEntryId = null;
        if (Objects.isNull(fields) || fields.isEmpty()) {
            return false;
        }
        // The entry id is read from "entryid" if that column exists, otherwise from "entry.id";
        // with neither it stays null and is looked up as a null key.
        if (fields.contains("entryid")) {
            destEntryId = row.getLong("entryid");
        }
        if (Objects.isNull(destEntryId) && fields.contains("entry.id")) {
            destEntryId = row.getLong("entry.id");
        }
        String costAccountType = null;
        // The type is set only when the cost account is in the cache. Then a price object of "N"
        // forces "C" whatever the cached value, and otherwise the cached type is used; uncached
        // accounts keep a null type.
        if (Objects.nonNull(costAccountId_costAccountType_cache) && costAccountId_costAccountType_cache.containsKey(costAccountId)) {
            if (!StringUtils.isEmpty(this.priceObject) && "N".equals(this.priceObject)) {
                costAccountType = "C";
            } else {
                costAccountType = costAccountId_costAccountType_cache.get(costAccountId);
            }
        }
        // Keys join org id and type with "#", and string concatenation turns null into "null": org
        // 100 with type "C" gives "100#C", and with no type "100#null", the same form as the range
        // set's entries.
        String org_costAccountType_key = destOrgId + "#" + (StringUtils.isEmpty(costAccountType) ? null : costAccountType);
        String none_costaccounttype_key = null + "#" + costAccountType;
        String org_none_key = destOrgId + "#" + null;
        String emptyKey = null + "#" + null;
        boolean inRange = false;
        if (curLevel == CostPriceLevel.ORG_PROFIT_CENTER.getLevel() || curLevel == CostPriceLevel.ORG_COMPANY_GROUP_LEGAL.getLevel()) {
            inRange = priceRangeInfos.contains(org_costAccountType_key);
        } else if (curLevel == CostPriceLevel.NONE_PROFIT_CENTER.getLevel() || curLevel == CostPriceLevel.NONE_COMPANY_GROUP_LEGAL.getLevel()) {
            inRange = priceRangeInfos.contains(none_costaccounttype_key);
        } else if (curLevel == CostPriceLevel.ORG_NONE.getLevel()) {
            inRange = priceRangeInfos.contains(org_none_key);
        } else if (curLevel == CostPriceLevel.EMPTY.getLevel()) {
            inRange = priceRangeInfos.contains(emptyKey);
        }
        // A level outside the four branches leaves inRange false, so the row is dropped.
        if (!inRange) {
            return inRange;
        }
        boolean check_success = false;
        /**
         * 优先级的推进
         */
        if (Objects.nonNull(destEntryId_priceLevel)) {
            Integer priceLevel_history = destEntryId_priceLevel.get(destEntryId);
            // An entry with no recorded level passes; a recorded 5 lets level 3 through but
            // rejects 5 or 7.
            if (Objects.isNull(priceLevel_history)) {
                check_success = true;
            } else {
                // A recorded entry passes only if the current level is strictly lower than the
                // recorded one.
                if (curLevel < priceLevel_history) {
                    check_success = true;
                }
            }
        } else {
            check_success = true;
        }
        return check_success;
    }

    public boolean same(Long id1, Long id2) {
        return (id1 == null && id2 == null) || (id1 != null && id2 != null && id1.compareTo(id2) == 0);
    }

}
