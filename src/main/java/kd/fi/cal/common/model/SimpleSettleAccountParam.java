/*
 * Carries one settle-accounts request as a plain mutable bean: the cost account, the current, next
 * and previous period ids, the check results and three flags. Nothing is validated or derived.
 * Every id is a boxed Long that stays null until it is set, and each getter returns the stored
 * reference itself.
 */
package kd.fi.cal.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 结账请求：成本账簿、期间的 id 及检查选项
 */
public class SimpleSettleAccountParam {

    private Long costAccountId;

    private Long currentPeriodId;

    private Long nextPeriodId;

    private Long previousPeriodId;

    /**
     * Starts as an empty map, so callers can add to getCheckItems() without a null check unless
     * setCheckItems has replaced it. The map returned is the live field, not a copy.
     */
    private Map<String, Map<Long, String>> checkItems = new HashMap<>(4);

    /**
     * Primitive flags read false when they were never set.
     */
    private boolean checkStatus;

    private boolean updateSaveBill;

    private boolean updateSubmitBill;

    private Long querSchemeId;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(Long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
    }

    public Long getPreviousPeriodId() {
        return previousPeriodId;
    }

    public void setPreviousPeriodId(Long previousPeriodId) {
        this.previousPeriodId = previousPeriodId;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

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

    public Long getQuerSchemeId() {
        return querSchemeId;
    }

    public void setQuerSchemeId(Long querSchemeId) {
        this.querSchemeId = querSchemeId;
    }

}
