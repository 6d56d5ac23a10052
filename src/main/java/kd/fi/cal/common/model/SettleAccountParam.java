/*
 * Holds the parameters for settling and unsettling a period: the cost account, the current, next
 * and previous period records, check items and flags. Callers fill it through setters, and it does
 * no validation or loading.
 */
package kd.fi.cal.common.model;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结账/反结账参数
 */
public class SettleAccountParam {

    /**
     * Loaded record set by the caller; nothing here loads or refreshes it.
     */
    private DynamicObject costAccount;

    private DynamicObject currentPeriod;

    /**
     * May stay null when the caller has no next period to supply.
     */
    private DynamicObject nextPeriod;

    /**
     * May stay null when the caller has no previous period to supply.
     */
    private DynamicObject previousPeriod;

    /**
     * Starts as an empty modifiable map, so callers can add to it without calling the setter.
     */
    private Map<String, Map<Long, String>> checkItems = new HashMap<>(4);

    /**
     * Defaults to false until set.
     */
    private boolean checkStatus;

    private boolean updateSaveBill;

    private boolean updateSubmitBill;

    private Long querySchemeId;

    public DynamicObject getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(DynamicObject costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public DynamicObject getNextPeriod() {
        return nextPeriod;
    }

    public void setNextPeriod(DynamicObject nextPeriod) {
        this.nextPeriod = nextPeriod;
    }

    public DynamicObject getPreviousPeriod() {
        return previousPeriod;
    }

    public void setPreviousPeriod(DynamicObject previousPeriod) {
        this.previousPeriod = previousPeriod;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    /**
     * Replaces the map reference with the one passed, so later changes through either reference
     * are shared.
     */
    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public boolean isUpdateSaveBill() {
        return updateSaveBill;
    }

    public void setUpdateSaveBill(boolean updateSaveBill) {
        this.updateSaveBill = updateSaveBill;
    }

    public boolean isUpdateSubmitBill() {
        return updateSubmitBill;
    }

    public void setUpdateSubmitBill(boolean updateSubmitBill) {
        this.updateSubmitBill = updateSubmitBill;
    }

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    /**
     * Stored as given; a null or zero id is not checked.
     */
    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

}
