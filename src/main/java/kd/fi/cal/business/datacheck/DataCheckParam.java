/*
 * Carries the settings for one data check run: a plan id and current item id, sets of ids that
 * narrow the check by cost account, organisation, material, warehouse and other dimensions, a
 * period, a date range, several flags and message settings. It is a plain mutable holder with no
 * validation. Each setter stores the value as given and each getter returns that same reference,
 * including the sets, so callers can still change them afterwards.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class DataCheckParam {
    private Long planId;
    private Set<Long> costaccount;
    private Set<Long> calorg;
    private Set<Long> storageOrgUnit;
    private Set<Long> material;
    private Set<Long> warehouse;
    private Set<Long> location;
    private Set<Long> invtype;
    private Set<Long> invstatus;
    private Set<Long> project;
    private Set<Long> mversion;
    private Long currentItemId;
    private Long calRangeId;
    private Long periodId;
    /**
     * Starts as null, so callers must test it before unboxing; the other boxed ids also default to
     * null until set.
     */
    private Integer period = null;
    /**
     * Defaults to false; it is read through isAllMaterial and written through setAllMaterial.
     */
    private boolean isAllMaterial = false;
    /**
     * Defaults to false, like every primitive flag here, until a setter is called.
     */
    private boolean needCalculatedLater;
    private Date startDate;
    private Date endDate;
    private boolean voucherDutWeighteDavgat;
    private String msgStatus;
    private Set<Long> msgReceiver;

    /**
     * The getters for start date, end date, costaccount and calorg carry SdkDeprecated while their
     * setters do not, so these values can still be filled in.
     */
    @SdkDeprecated
    public Date getStartDate() {
        return this.startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SdkDeprecated
    public Date getEndDate() {
        return this.endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isNeedCalculatedLater() {
        return this.needCalculatedLater;
    }

    public void setNeedCalculatedLater(boolean needCalculatedLater) {
        this.needCalculatedLater = needCalculatedLater;
    }

    public Long getCalRangeId() {
        return this.calRangeId;
    }

    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
    }

    public Long getPeriodId() {
        return this.periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Integer getPeriod() {
        return this.period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public boolean isAllMaterial() {
        return this.isAllMaterial;
    }

    /**
     * The setter drops the is prefix of the field while the getter keeps it, so both names must be
     * used as they stand.
     */
    public void setAllMaterial(boolean isAllMaterial) {
        this.isAllMaterial = isAllMaterial;
    }

    public Long getCurrentItemId() {
        return this.currentItemId;
    }

    public void setCurrentItemId(Long currentItemId) {
        this.currentItemId = currentItemId;
    }

    @SdkDeprecated
    public Set<Long> getCostAccount() {
        return this.costaccount;
    }

    public void setCostAccount(Set<Long> costaccount) {
        this.costaccount = costaccount;
    }

    @SdkDeprecated
    public Set<Long> getCalorg() {
        return this.calorg;
    }

    public void setCalorg(Set<Long> calorg) {
        this.calorg = calorg;
    }

    public Set<Long> getStorageOrgUnit() {
        return this.storageOrgUnit;
    }

    public void setStorageOrgUnit(Set<Long> storageOrgUnit) {
        this.storageOrgUnit = storageOrgUnit;
    }

    public Set<Long> getMaterial() {
        return this.material;
    }

    public void setMaterial(Set<Long> material) {
        this.material = material;
    }

    public Set<Long> getWarehouse() {
        return this.warehouse;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public Set<Long> getLocation() {
        return this.location;
    }

    public void setLocation(Set<Long> location) {
        this.location = location;
    }

    public Set<Long> getInvtype() {
        return this.invtype;
    }

    public void setInvtype(Set<Long> invtype) {
        this.invtype = invtype;
    }

    public Set<Long> getInvstatus() {
        return this.invstatus;
    }

    public void setInvstatus(Set<Long> invstatus) {
        this.invstatus = invstatus;
    }

    public Set<Long> getProject() {
        return this.project;
    }

    public void setProject(Set<Long> project) {
        this.project = project;
    }

    public Set<Long> getMversion() {
        return this.mversion;
    }

    public void setMversion(Set<Long> mversion) {
        this.mversion = mversion;
    }

    public Long getPlanId() {
        return this.planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public boolean isVoucherDutWeighteDavgat() {
        return this.voucherDutWeighteDavgat;
    }

    public void setVoucherDutWeighteDavgat(boolean voucherDutWeighteDavgat) {
        this.voucherDutWeighteDavgat = voucherDutWeighteDavgat;
    }

    public String getMsgStatus() {
        return this.msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Returns the stored set itself, so changes made through it show up in this object.
     */
    public Set<Long> getMsgReceiver() {
        return msgReceiver;
    }

    public void setMsgReceiver(Set<Long> msgReceiver) {
        this.msgReceiver = msgReceiver;
    }
}
