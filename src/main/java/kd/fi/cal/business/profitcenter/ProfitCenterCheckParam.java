/*
 * Carries one check's inputs as a plain mutable bean with no logic or validation. Every field is
 * set and read only through its accessors; boxed ids default to null and flags to false.
 */
package kd.fi.cal.business.profitcenter;

/**
 * 利润中心取价判断参数：一行核算成本记录分录及其单据、组织、账簿信息
 */
public class ProfitCenterCheckParam {

    private boolean chargeOff;
    /**
     * Ids are boxed Long, so an unset id is null rather than 0 and must be checked before
     * unboxing.
     */
    private Long bizBillId;
    private Long bizBillEntryId;
    private String calbilltype;
    private String accountcosttype;
    /**
     * Backs isProfitCenter and the boolean setProfitCenter; it is kept apart from the id field
     * because both setters share one name.
     */
    private boolean profitCenterFlag;
    private Long profitCenter;
    private Long cprofitCenter;
    private boolean calProfitCenter;
    private boolean internalSupplierCompany;
    private boolean internalCustomerCompany;
    private String bizbilltype;
    private boolean virtualBill;
    private Long costRecordEntryId;

    public boolean isChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(boolean chargeOff) {
        this.chargeOff = chargeOff;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getBizBillEntryId() {
        return bizBillEntryId;
    }

    public void setBizBillEntryId(Long bizBillEntryId) {
        this.bizBillEntryId = bizBillEntryId;
    }

    public String getCalbilltype() {
        return calbilltype;
    }

    public void setCalbilltype(String calbilltype) {
        this.calbilltype = calbilltype;
    }

    public String getAccountcosttype() {
        return accountcosttype;
    }

    public void setAccountcosttype(String accountcosttype) {
        this.accountcosttype = accountcosttype;
    }

    /** 核算组织是否启用利润中心 */
    public boolean isProfitCenter() {
        return profitCenterFlag;
    }

    /**
     * Writes the flag, not the id: a boolean or Boolean argument resolves to this overload and a
     * Long argument to the other.
     */
    public void setProfitCenter(boolean profitCenter) {
        this.profitCenterFlag = profitCenter;
    }

    /** 分录上的利润中心id */
    public Long getProfitCenter() {
        return profitCenter;
    }

    /**
     * Passing null resolves to this overload, since a boolean parameter cannot take null.
     */
    public void setProfitCenter(Long profitCenter) {
        this.profitCenter = profitCenter;
    }

    public Long getCprofitCenter() {
        return cprofitCenter;
    }

    public void setCprofitCenter(Long cprofitCenter) {
        this.cprofitCenter = cprofitCenter;
    }

    public boolean isCalProfitCenter() {
        return calProfitCenter;
    }

    public void setCalProfitCenter(boolean calProfitCenter) {
        this.calProfitCenter = calProfitCenter;
    }

    public boolean isInternalSupplierCompany() {
        return internalSupplierCompany;
    }

    public void setInternalSupplierCompany(boolean internalSupplierCompany) {
        this.internalSupplierCompany = internalSupplierCompany;
    }

    public boolean isInternalCustomerCompany() {
        return internalCustomerCompany;
    }

    public void setInternalCustomerCompany(boolean internalCustomerCompany) {
        this.internalCustomerCompany = internalCustomerCompany;
    }

    public String getBizbilltype() {
        return bizbilltype;
    }

    public void setBizbilltype(String bizbilltype) {
        this.bizbilltype = bizbilltype;
    }

    public boolean isVirtualBill() {
        return virtualBill;
    }

    public void setVirtualBill(boolean virtualBill) {
        this.virtualBill = virtualBill;
    }

    public Long getCostRecordEntryId() {
        return costRecordEntryId;
    }

    public void setCostRecordEntryId(Long costRecordEntryId) {
        this.costRecordEntryId = costRecordEntryId;
    }
}
