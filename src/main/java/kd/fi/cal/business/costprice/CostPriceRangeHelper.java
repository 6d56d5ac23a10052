/*
 * Works out which cost records each price scheme may price, and in what order the schemes run.
 * reset_rank runs first: it gives every scheme a level and a set of "org#type" range keys, and
 * returns the schemes sorted by ascending level. The rangeFilter methods keep only records inside
 * a scheme's range whose entry has no recorded level at or below the scheme's. The set methods
 * record the level and scheme label once an entry is priced, so later schemes with higher level
 * numbers skip it. Cost account types and profit center lookups are cached across calls.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 计算单据的适用范围
 *
 */
public class CostPriceRangeHelper {

    // cal_bd_costaccount 缓存
    private Map<Long, String> costAccountId_costAccountType_cache = new HashMap<>();
    /**
     * Maps a profit center id to a pair of calorg id and cost account id; only
     * prepareProfitCenterCostAccount fills it.
     */
    private Map<Long, Long[]> profitcenterId_calorg_costaccount_cache = new HashMap<>();
    // 时点 明细k-v
    private Map<Long, Integer> destEntryId_priceLevel = new HashMap<>();

    // 名称
    private Map<Long, String> destEntryId_priceSchemeInfo = new HashMap<>();
    // 优先级：key: 优先级别（int）, value: 价格表方案， 适用范围
    private TreeMap<Integer, Map<Long, Set<String>>> priceLevel_priceSchemeId_priceRangeInfo = new TreeMap<>();

    // 价格范围（同价格）
    private Boolean isPriceOut_profitCenter;// 是否价格范围(利润中心同价格)
    private Boolean isPriceOut_Inner;// 是否价格范围（集团内同价格）
    private Boolean isPriceOut_outer;// 是否价格范围（集团外同价格）

    // 重置优先级
    public DynamicObject[] reset_rank(DynamicObject[] priceSchemes) {
        // Null or empty input is returned as is and leaves the state untouched.
        if (Objects.isNull(priceSchemes) || priceSchemes.length == 0) {
            return priceSchemes;
        }
        // Duplicate ids keep the last object, while their range keys merge into one set.
        Map<Long, DynamicObject> priceSchemesMap = new HashMap<>(32);// 根据id去重
        for (DynamicObject priceScheme : priceSchemes) {
            int curLevel = getPriceLevel(priceScheme);
            priceLevel_priceSchemeId_priceRangeInfo.putIfAbsent(curLevel, new HashMap<>());
            Map<Long, Set<String>> priceSchemeId_priceRangeInfo = priceLevel_priceSchemeId_priceRangeInfo.get(curLevel);
            priceSchemeId_priceRangeInfo.putIfAbsent(priceScheme.getLong("id"), new HashSet<>());
            // 方案范围
            Set<String> priceRangeInfo = priceSchemeId_priceRangeInfo.get(priceScheme.getLong("id"));
            String costaccounttype = priceScheme.getString("accountcosttype");
            DynamicObjectCollection orgs = priceScheme.getDynamicObjectCollection("entryentity");
            // Each org row adds "orgId#type", with an empty type turned into "null": orgs 100 and
            // 200 with type "C" give {"100#C", "200#C"}. A scheme without org rows adds only
            // "null#" plus the type.
            if (Objects.nonNull(orgs) && !orgs.isEmpty()) {
                for (DynamicObject org : orgs) {
                    String curRangeInfo = org.getDynamicObject("org").getLong("id") + "#"
                        + (StringUtils.isEmpty(costaccounttype) ? null : costaccounttype);
                    priceRangeInfo.add(curRangeInfo);
                }
            } else {
                String curRangeInfo = null + "#"
                    + (StringUtils.isEmpty(costaccounttype) ? null : costaccounttype);
                priceRangeInfo.add(curRangeInfo);
            }
            priceSchemesMap.put(priceScheme.getLong("id"), priceScheme);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Entry<Integer, Map<Long, Set<String>>> entry : this.priceLevel_priceSchemeId_priceRangeInfo.entrySet()) {
            for (Entry<Long, Set<String>> priceSchemeEntry : entry.getValue().entrySet()) {
                Long priceSchemeId = priceSchemeEntry.getKey();
                DynamicObject priceScheme = priceSchemesMap.get(priceSchemeId);
                // Ids left in the level map from earlier calls but absent from this call have no
                // object here and are skipped.
                if (Objects.nonNull(priceScheme)) {
                    result.add(priceScheme);
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * An empty rangetype gives EMPTY. For "1" and "2" the split is on whether accountcosttype is
     * exactly "C"; any other type, null included, goes to the COMPANY_GROUP_LEGAL level. "3" gives
     * ORG_NONE, and any other rangetype keeps DEFAULT_INIT.
     */
    private static int getPriceLevel(DynamicObject priceScheme) {
        int curLevel = CostPriceLevel.DEFAULT_INIT.getLevel();
        String rangetype = priceScheme.getString("rangetype");
        String accountcosttype = priceScheme.getString("accountcosttype");
        if (StringUtils.isEmpty(rangetype)) {
            curLevel = CostPriceLevel.EMPTY.getLevel();
        } else {
            switch (rangetype) {
                case "1":
                    if ("C".equals(accountcosttype)) {
                        curLevel = CostPriceLevel.ORG_PROFIT_CENTER.getLevel();
                    } else {
                        curLevel = CostPriceLevel.ORG_COMPANY_GROUP_LEGAL.getLevel();
                    }
                    break;
                case "2":
                    if ("C".equals(accountcosttype)) {
                        curLevel = CostPriceLevel.NONE_PROFIT_CENTER.getLevel();
                    } else {
                        curLevel = CostPriceLevel.NONE_COMPANY_GROUP_LEGAL.getLevel();
                    }
                    break;
                case "3":
                    curLevel = CostPriceLevel.ORG_NONE.getLevel();
                    break;
            }
        }
        return curLevel;
    }

    /**
     * 对结构进行范围过滤
     */
    public DataSet rangeFilter(DataSet destCostRecordDS, DynamicObject priceScheme) {
        // If reset_rank never filed a scheme at this level, the DataSet comes back unfiltered.
        // Otherwise the filter gets the helper's own entry-level map and account-type cache, not
        // copies, so it reads the same maps that the set and prepare methods write.
        int priceLevel = getPriceLevel(priceScheme);
        Map<Long, Set<String>> priceSchemeId_priceRangeInfo = priceLevel_priceSchemeId_priceRangeInfo.get(priceLevel);
        if (Objects.nonNull(priceSchemeId_priceRangeInfo)) {
            Set<String> priceRangeInfos = priceSchemeId_priceRangeInfo.get(priceScheme.getLong("id"));
            String priceObject = priceScheme.getString("priceobject");
            destCostRecordDS = destCostRecordDS.filter(new CostPriceLevelFilterFunction(destCostRecordDS.getRowMeta(), priceLevel
                , priceObject
                , priceRangeInfos
                , destEntryId_priceLevel, costAccountId_costAccountType_cache));
        }
        return destCostRecordDS;
    }

    public Map<String, Object> rangeFilter(Long entryId, Map<String, Object> paramMap, DynamicObject priceScheme, Map<Object, Object> calOrgCostAccountMap) {
        // Makes the same selection as the DataSet version for a single record. paramMap comes back
        // unchanged when the level is unknown; otherwise it comes back as costPriceLevelFilter
        // returns it, either the same map or null.
        int priceLevel = getPriceLevel(priceScheme);
        Map<Long, Set<String>> priceSchemeId_priceRangeInfo = priceLevel_priceSchemeId_priceRangeInfo.get(priceLevel);
        if (Objects.nonNull(priceSchemeId_priceRangeInfo)) {
            Set<String> priceRangeInfos = priceSchemeId_priceRangeInfo.get(priceScheme.getLong("id"));
            String priceObject = priceScheme.getString("priceobject");
            // 过滤条件：适用成本账簿&适用范围，优先级
            paramMap = this.costPriceLevelFilter(entryId, paramMap, priceLevel
                , priceObject
                , priceRangeInfos
                , destEntryId_priceLevel, costAccountId_costAccountType_cache, calOrgCostAccountMap);
        }
        return paramMap;
    }

    /**
     * Stores DEFAULT_INIT for an entry unless it already has a level. The set methods unbox the
     * stored level, so each entry must be set here first or they throw a NullPointerException.
     */
    public void initDestEntryId_priceLevel(Long entryid) {
        destEntryId_priceLevel.putIfAbsent(entryid, CostPriceLevel.DEFAULT_INIT.getLevel());
    }


    /**
     * 保存优先级，和当前匹配的价格
     *
     * @param currentSchemePriceInfoMap 当前时点的匹配价格策略
     */
    public void setDestEntryId_priceLevel(Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, DynamicObject priceScheme) {
        // Skips null entry ids. A level and a "name#number" label are stored only when the
        // scheme's level is strictly lower than the stored one, so an entry keeps the label of the
        // lowest level that priced it.
        int curLevel = getPriceLevel(priceScheme);
        for (Entry<Long, CostPriceResultInfo> currentSchemePriceInfoEntry : currentSchemePriceInfoMap.entrySet()) {
            Long destEntryId = currentSchemePriceInfoEntry.getKey();
            CostPriceResultInfo destCostPriceInfo = currentSchemePriceInfoEntry.getValue();
            if (Objects.isNull(destEntryId)) {
                continue;
            }
            // With a stored 4, scheme level 2 changes both level and label, while level 4 or 6
            // changes nothing.
            if (curLevel < destEntryId_priceLevel.get(destEntryId)) {
                destEntryId_priceLevel.put(destEntryId, Math.min(curLevel, destEntryId_priceLevel.get(destEntryId)));
                destEntryId_priceSchemeInfo.put(destEntryId, destCostPriceInfo.getSrcPriceName() + "#" + destCostPriceInfo.getSrcSchemeNum());
            }
        }
    }

    public void setDestEntryId_priceLevelMap(Map<Object, Map<String, Object>> resultMap, DynamicObject priceScheme) {
        // Unlike setDestEntryId_priceLevel, the level only moves down through Math.min, while the
        // label is overwritten for every Long key even when the scheme's level is higher. Keys of
        // any other type are skipped.
        int curLevel = getPriceLevel(priceScheme);
        for (Entry<Object, Map<String, Object>> entry : resultMap.entrySet()) {
            Object destEntryId = entry.getKey();
            Map<String, Object> destCostPriceInfo = entry.getValue();
            if (!(destEntryId instanceof Long)) {
                continue;
            }
            destEntryId_priceLevel.put((Long) destEntryId,
                    Math.min(curLevel, destEntryId_priceLevel.get(destEntryId)));
            destEntryId_priceSchemeInfo.put((Long) destEntryId, destCostPriceInfo.get("srcPriceName") + "#" + destCostPriceInfo.get("srcSchemeNum"));
        }
    }

    public void setDestEntryId_priceLevelMapOld(Map<Long, Map<String, Object>> resultMap, DynamicObject priceScheme) {
        // Works like the Map variant but with Long keys, skipping null ones.
        int curLevel = getPriceLevel(priceScheme);
        for (Entry<Long, Map<String, Object>> entry : resultMap.entrySet()) {
            Long destEntryId = entry.getKey();
            Map<String, Object> destCostPriceInfo = entry.getValue();
            if (Objects.isNull(destEntryId)) {
                continue;
            }
            destEntryId_priceLevel.put(destEntryId, Math.min(curLevel, destEntryId_priceLevel.get(destEntryId)));
            destEntryId_priceSchemeInfo.put(destEntryId, destCostPriceInfo.get("srcPriceName") + "#" + destCostPriceInfo.get("srcSchemeNum"));
        }
    }

    /**
     * Returns the field itself, so callers see and can change the levels the filters read.
     */
    public Map<Long, Integer> getDestEntryId_priceLevel() {
        return destEntryId_priceLevel;
    }


    /**
     * Returns cost book types for the given ids, served from the cache, with one
     * cal_bd_costaccount query of enabled accounts for the rest. Disabled or unknown ids are left
     * out and not cached, so they are queried again next time, and the filters treat their type as
     * null.
     */
    public Map<Long, String> prepareCostAccountType(Set<Long> costAccountIds) {
        Map<Long, String> costAccountId_costAccountType = new HashMap<>();
        Set<Long> needQuery = new HashSet<>();
        if (Objects.nonNull(costAccountIds)) {
            for (Long costAccountId : costAccountIds) {
                if (costAccountId_costAccountType_cache.containsKey(costAccountId)) {
                    costAccountId_costAccountType.putIfAbsent(costAccountId, costAccountId_costAccountType_cache.get(costAccountId));
                } else {
                    needQuery.add(costAccountId);
                }
            }
        }
        // Null input, or all ids already cached, ends here without a query.
        if (needQuery.isEmpty()) {
            return costAccountId_costAccountType;// 不需要查询
        }
        QFilter q1 = new QFilter("enable", "=", true);
        QFilter q2 = new QFilter("id", "in", needQuery);
        DynamicObjectCollection querys = QueryServiceHelper.query("cal_bd_costaccount", "id,booktype.groupcosttype"
            , new QFilter[]{q1, q2});
        for (DynamicObject query : querys) {
            long costAccountId = query.getLong("id");
            String costAccountType = query.getString("booktype.groupcosttype");
            costAccountId_costAccountType.putIfAbsent(costAccountId, costAccountType);
            costAccountId_costAccountType_cache.putIfAbsent(costAccountId, costAccountType);
        }
        return costAccountId_costAccountType;
    }

    /**
     * @return key: profitcenterId;value: [calorg,costaccount]
     */
    public Map<Long, Long[]> prepareProfitCenterCostAccount(Set<Long> profitcenterIds) {
        Map<Long, Long[]> result = new HashMap<>();
        if (Objects.isNull(profitcenterIds) || profitcenterIds.isEmpty()) {
            return result;
        }
        Set<Long> needQueryProfitcenterIds = new HashSet<>();
        for (Long profitcenterId : profitcenterIds) {
            if (profitcenterId_calorg_costaccount_cache.containsKey(profitcenterId)) {
                result.put(profitcenterId, profitcenterId_calorg_costaccount_cache.get(profitcenterId));
            } else {
                needQueryProfitcenterIds.add(profitcenterId);
            }
        }
        if (needQueryProfitcenterIds.isEmpty()) {
            return result;// 不需要查询
        }

        //查询成本账簿
        QFilter q = new QFilter("enable", "=", true);
        q.and("profitcenterentry.profitcenter", "in", needQueryProfitcenterIds);
        DynamicObjectCollection profitcenterCostAccounts = QueryServiceHelper.query("cal_bd_costaccount"
            , "id,calorg,profitcenterentry.profitcenter", new QFilter[] {q});
        if (Objects.nonNull(profitcenterCostAccounts)) {
            for (DynamicObject profitcenterCostAccount : profitcenterCostAccounts) {
                profitcenterId_calorg_costaccount_cache.put(profitcenterCostAccount.getLong("profitcenterentry.profitcenter")
                    , new Long[] {profitcenterCostAccount.getLong("calorg")
                        , profitcenterCostAccount.getLong("id")});
            }
        }

        for (Long needQueryProfitcenterId : needQueryProfitcenterIds) {
            Long[] calorg_costaccount = profitcenterId_calorg_costaccount_cache.get(needQueryProfitcenterId);
            if (Objects.nonNull(calorg_costaccount)) {
                result.put(needQueryProfitcenterId, calorg_costaccount);
            }
        }
        return result;
    }

    /**
     * Inverts the cache to map calorg id to cost account id. Pairs with a null calorg are skipped,
     * and when profit centers share a calorg, the first pair in HashMap iteration order wins.
     */
    public Map<Long, Long> getProfitcenterId_calorg_costaccount_cache() {
        Map<Long, Long> calorg_costaccount = new HashMap<>();
        for (Long[] calorgId_costaccountId : profitcenterId_calorg_costaccount_cache.values()) {
            if (Objects.nonNull(calorgId_costaccountId[0])) {
                calorg_costaccount.putIfAbsent(calorgId_costaccountId[0], calorgId_costaccountId[1]);
            }
        }
        return calorg_costaccount;
    }


    /**
     * Each setter casts priceObject to String, so a non-String value throws ClassCastException.
     * This flag is true only for "N", the inner flag only for "G" and the outer flag only for "J";
     * any other value sets it false.
     */
    public void setIsPriceOut_profitCenter(Object priceObject) {
        if (Objects.nonNull(priceObject) && !StringUtils.isEmpty((String) priceObject) && "N".equals((String) priceObject)) {
            isPriceOut_profitCenter = true;
        } else {
            isPriceOut_profitCenter = false;
        }
    }

    public void setIsPriceOut_Inner(Object priceObject) {
        if (Objects.nonNull(priceObject) && !StringUtils.isEmpty((String) priceObject) && "G".equals(priceObject)) {
            isPriceOut_Inner = true;
        } else {
            isPriceOut_Inner = false;
        }
    }

    public void setIsPriceOut_outer(Object priceObject) {
        if (Objects.nonNull(priceObject) && !StringUtils.isEmpty((String) priceObject) && "J".equals(priceObject)) {
            isPriceOut_outer = true;
        } else {
            isPriceOut_outer = false;
        }
    }

    /**
     * A flag whose setter was never called reads as false.
     */
    public Boolean isPriceOut_outer() {
        return Objects.nonNull(isPriceOut_outer) && isPriceOut_outer;
    }

    public Boolean isPriceOut_inner() {
        return Objects.nonNull(isPriceOut_Inner) && isPriceOut_Inner;
    }

    public Boolean isPriceOut_profitCenter() {
        return Objects.nonNull(isPriceOut_profitCenter) && isPriceOut_profitCenter;
    }

    /**
     * Applies the range and level checks of CostPriceLevelFilterFunction.test to one map, but
     * takes the cost account from calOrgCostAccountMap by calorg instead of from the row. It
     * returns paramMap itself on success, and null when calorg is missing, the lookup map is
     * empty, the account is not a Long, the key is out of range or the entry already has an equal
     * or lower level.
     */
    private Map<String, Object> costPriceLevelFilter(Long destEntryId, Map<String, Object> paramMap, int curLevel, String priceObject, Set<String> priceRangeInfos, Map<Long, Integer> destEntryId_priceLevel, Map<Long, String> costAccountId_costAccountType_cache, Map<Object, Object> calOrgCostAccountMap) {
        Map<String, Object> row;
        if (Objects.isNull(paramMap) || !paramMap.containsKey("calorg")) {
            return null;
        }
        row = paramMap;
        Long destOrgId = (Long) row.get("calorg");
        if (Objects.isNull(calOrgCostAccountMap) || calOrgCostAccountMap.isEmpty()) {
            return null;
        }
        Object costAccountIdObj = calOrgCostAccountMap.get(destOrgId);
        if (!(costAccountIdObj instanceof Long)) {
            return null;
        }
        Long costAccountId = (Long) costAccountIdObj;
        String costAccountType = null;
        // As in the DataSet filter, the type comes from the cache only for prepared accounts, and
        // price object "N" forces "C".
        if (Objects.nonNull(costAccountId_costAccountType_cache) && costAccountId_costAccountType_cache.containsKey(costAccountId)) {
            if (!StringUtils.isEmpty(priceObject) && "N".equals(priceObject)) {
                costAccountType = "C";
            } else {
                costAccountType = costAccountId_costAccountType_cache.get(costAccountId);
            }
        }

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
        if (!inRange) {
            return null;
        }
        boolean check_success = false;
        /*
          优先级的推进
         */
        if (Objects.nonNull(destEntryId_priceLevel)) {
            // An entry id with no recorded level passes the check.
            Integer priceLevel_history = destEntryId_priceLevel.get(destEntryId);
            if (Objects.isNull(priceLevel_history)) {
                check_success = true;
            } else {
                if (curLevel < priceLevel_history) {
                    check_success = true;
                }
            }
        } else {
            check_success = true;
        }
        if (!check_success) {
            return null;
        }
        return row;
    }

}
