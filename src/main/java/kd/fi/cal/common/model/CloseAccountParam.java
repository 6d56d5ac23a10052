/*
 * Holds the parameters for closing and reopening accounts. Callers fill it through setters, and it
 * does no validation.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关账/反关账参数：货主、关账日期及检查选项
 */
public class CloseAccountParam {

    /**
     * Loaded owner record; getOwnerid reads its id.
     */
    private DynamicObject owner;

    /**
     * Stored with no ordering check against lastCloseDate.
     */
    private Date closeDate;

    private Date lastCloseDate;

    /**
     * Write-only through setIsCheckStatus.
     */
    private boolean checkStatus;

    /**
     * Starts as an empty modifiable map, so callers can add to it without calling the setter.
     */
    private Map<String, Map<Long, String>> checkItems = new HashMap<>(4);

    private boolean updateSaveBill;

    private boolean updateSubmitBill;

    private Long querySchemeId;

    public DynamicObject getOwner() {
        return owner;
    }

    public void setOwner(DynamicObject owner) {
        this.owner = owner;
    }

    /**
     * Requires setOwner first; it dereferences owner directly and returns a primitive long.
     */
    public long getOwnerid() {
        return owner.getLong("id");
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getLastCloseDate() {
        return lastCloseDate;
    }

    public void setLastCloseDate(Date lastCloseDate) {
        this.lastCloseDate = lastCloseDate;
    }

    public void setIsCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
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

    /**
     * Null unless assigned elsewhere in this class.
     */
    public Long getQuerySchemeId() {
        return querySchemeId;
    }
}
