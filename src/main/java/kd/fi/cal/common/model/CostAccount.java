/*
 * Loads a cost account's accounting-policy data, its current period and its enabled ranges with
 * status C when constructed, so each instance is a snapshot. Ranges with condition entries are
 * kept in load order for first-match lookup. The empty range is kept apart as the fallback. The
 * special entries of the same ranges become two maps keyed "rangeId@material" or
 * "rangeId@material-group long number", and the getSp lookups read those maps with the material
 * tried before the group.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本账簿（cal_bd_costaccount）的核算信息：核算政策、当前期间及已审核可用的核算范围。
 * 特殊核算（核算范围分录 spentry）按“范围@物料”或“范围@物料分组长编码”取核算方法与核算维度。
 */
public class CostAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private String costAccountNum;

    private String costAccountName;

    private Long calOrgId;

    /**
     * Primitive long, so a missing currency reads as 0, not null.
     */
    private long currencyId;

    private String currencyName;

    private int amtPrecision;

    private Long exratetable;

    private Boolean calbycostelement;

    /**
     * Stays null when the account has no current period.
     */
    private Long currentPeriod;

    private Date groupEnddate;

    private final List<CalRange> notEmptyCalRange = new ArrayList<>();

    /**
     * Null when no empty range exists; when several exist, the last one loaded is kept.
     */
    private CalRange emptyCalRange;

    /**
     * Key "rangeId@material" or "rangeId@groupLongNumber" to account type.
     */
    private final Map<String, String> spAccountTypeMap = new HashMap<>(16);

    /**
     * Same keys as spAccountTypeMap; the value is "dimensionId@dimension fields".
     */
    private final Map<String, String> spCaldimensionMap = new HashMap<>(16);

    public CostAccount(Long id) {
        this.id = id;
        QFilter idFilter = new QFilter("id", "=", id);
        // The account must exist; the returned record is used without a null check.
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "number,name,calorg,calpolicy.currency,calpolicy.currency.name,calpolicy.currency.amtprecision,"
                        + "calpolicy.exratetable,calpolicy.calbycostelement", idFilter.toArray());
        costAccountNum = acct.getString("number");
        costAccountName = acct.getString("name");
        calOrgId = acct.getLong("calorg");
        currencyId = acct.getLong("calpolicy.currency");
        currencyName = acct.getString("calpolicy.currency.name");
        amtPrecision = acct.getInt("calpolicy.currency.amtprecision");
        exratetable = acct.getLong("calpolicy.exratetable");
        calbycostelement = acct.getBoolean("calpolicy.calbycostelement");
        DynamicObject period = PeriodHelper.getCurrentPeriod(id);
        // Without a current period both period fields stay null.
        if (period != null) {
            currentPeriod = period.getLong("id");
            groupEnddate = period.getDate("enddate");
        }
        // The same filter (enabled, status C) drives both queries, so the special maps only cover
        // ranges that are also loaded as CalRange.
        QFilter rangeFilter = new QFilter("costaccount", "=", id);
        rangeFilter.and("enable", "=", "1");
        rangeFilter.and("status", "=", "C");
        for (DynamicObject rangeDyc : BusinessDataServiceHelper.load("cal_bd_calrange",
                "id,accounttype,caldimension,caldimension.caldimension,dividebasis,dividebasis.dividebasis,entry",
                rangeFilter.toArray())) {
            CalRange range = new CalRange(rangeDyc);
            // Split by condition entries: empty ranges are the fallback and non-empty ones are
            // matched in load order.
            if (range.isEmpty()) {
                emptyCalRange = range;
            } else {
                notEmptyCalRange.add(range);
            }
        }
        // Each row carries one special entry's values. Only the material or the group is used as
        // the key suffix.
        for (DynamicObject sp : QueryServiceHelper.query("cal_bd_calrange", "id,spentry.material,"
                + "spentry.materialgroup.longnumber,spentry.accounttype,spentry.caldimension,"
                + "spentry.caldimension.caldimension", rangeFilter.toArray())) {
            long material = sp.getLong("spentry.material");
            String key = sp.getLong("id") + "@"
                    + (material != 0L ? String.valueOf(material) : sp.getString("spentry.materialgroup.longnumber"));
            String accountType = sp.getString("spentry.accounttype");
            // Blank account types are skipped, so lookups for that key return null instead of an
            // empty string.
            if (accountType != null && !accountType.trim().isEmpty()) {
                // A later row with the same key overwrites the earlier one.
                spAccountTypeMap.put(key, accountType);
            }
            long calDimId = sp.getLong("spentry.caldimension");
            // A zero dimension id is not stored, so that key falls back or returns null.
            if (calDimId != 0L) {
                spCaldimensionMap.put(key,
                        calDimId + "@" + CommonUtils.trimComma(sp.getString("spentry.caldimension.caldimension")));
            }
        }
    }

    /** 特殊核算维度 "维度id@维度字段"，物料优先于物料分组；没有时返回 null */
    public String getSpCaldimension(String rangeId, String materialId, String materialGroupNo) {
        return getSp(spCaldimensionMap, rangeId, materialId, materialGroupNo);
    }

    /** 特殊核算方法，物料优先于物料分组；没有时返回 null */
    public String getSpAccountType(String rangeId, String materialId, String materialGroupNo) {
        return getSp(spAccountTypeMap, rangeId, materialId, materialGroupNo);
    }

    private String getSp(Map<String, String> spMap, String rangeId, String materialId, String materialGroupNo) {
        String value = spMap.get(rangeId + "@" + materialId);
        return value != null ? value : spMap.get(rangeId + "@" + materialGroupNo);
    }

    public Long getId() {
        return id;
    }

    public String getCostAccountNum() {
        return costAccountNum;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public Long getExratetable() {
        return exratetable;
    }

    public Boolean getCalbycostelement() {
        return calbycostelement;
    }

    public Long getCurrentPeriod() {
        return currentPeriod;
    }

    public Date getGroupEnddate() {
        return groupEnddate;
    }

    /**
     * Returns the internal list, so changes by a caller affect later matching.
     */
    public List<CalRange> getNotEmptyCalRange() {
        return notEmptyCalRange;
    }

    public CalRange getEmptyCalRange() {
        return emptyCalRange;
    }
}
