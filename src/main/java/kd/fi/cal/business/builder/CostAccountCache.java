/*
 * Holds the mutable state of one cost calculation session: a session id, a calculation range
 * string, current and start period objects, a trial-calculation flag, a date-to-long map and a
 * general string-keyed map. The class only stores values and does no work of its own, so callers
 * fill and read it in whatever order they need. Both maps start empty with an initial capacity of
 * 16. The getters hand out the live map objects, so one holder's changes are seen by every other
 * holder of the same cache.
 */
package kd.fi.cal.business.builder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 成本计算会话缓存
 *
 */
public class CostAccountCache {
    /**
     * 核算会话ID
     */
    private long costAccountId;

    /**
     * 成本计算范围
     */
    private String dischargetype;

    /**
     * 当前计算的核算维度期间
     */
    private DynamicObject curPeriod;

    /**
     * 核算维度开始期间
     */
    private DynamicObject startPeriod;

    /**
     * 标识试算功能（重算：Repeat）
     */
    private boolean repeatTemp=false;

    /** 业务日期和期间的map对象 **/
    private Map<Date,Long> bizDatePeriodMap = new HashMap<>(16);

    /**
     * 通用缓存
     */
    private Map<String,Object> cacheMap = new HashMap<>(16);

    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    @SdkDeprecated
    public String getDischargetype() {
        return dischargetype;
    }

    @SdkDeprecated
    public void setDischargetype(String dischargetype) {
        this.dischargetype = dischargetype;
    }

    @SdkDeprecated
    public DynamicObject getCurPeriod() {
        return curPeriod;
    }

    @SdkDeprecated
    public void setCurPeriod(DynamicObject curPeriod) {
        this.curPeriod = curPeriod;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    @SdkDeprecated
    public boolean isRepeatTemp() {
        return repeatTemp;
    }

    @SdkDeprecated
    public void setRepeatTemp(boolean repeatTemp) {
        this.repeatTemp = repeatTemp;
    }

    @SdkDeprecated
    public Map<Date, Long> getBizDatePeriodMap() {
        // Returns the field's own map, so entries a caller puts here are seen by later readers of
        // this cache.
        return bizDatePeriodMap;
    }

    public void setBizDatePeriodMap(Map<Date, Long> bizDatePeriodMap) {
        // Replaces the whole map reference; passing null makes the getter return null.
        this.bizDatePeriodMap = bizDatePeriodMap;
    }

    @SdkDeprecated
    public Map<String, Object> getCacheMap() {
        // Returns the shared map itself, so all users of the cache read and write the same
        // entries.
        return cacheMap;
    }

    public void setCacheMap(Map<String, Object> cacheMap) {
        // Replaces the whole map reference; entries added to the old map are no longer reachable
        // through this cache.
        this.cacheMap = cacheMap;
    }
}
