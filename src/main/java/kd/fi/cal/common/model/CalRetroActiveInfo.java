/*
 * Holds the dimension values and a ratio for one record used in retroactive adjustment. Every
 * field starts null and is changed only through its setter, with no checks or conversion. Getters
 * return boxed values that stay null until set.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 追溯调整的出库记录维度（同一核算维度下按比例分摊）
 */
public class CalRetroActiveInfo {

    /**
     * Dimension fields are Long, except lot, ownertype, billno and bizentityobject, which are
     * String.
     */
    private Long billtype;

    private Long customer;

    private Long adminorg;

    private Long storageorgunit;

    private Long assist;

    /**
     * Held as a String, unlike most of the other dimensions, which are Long.
     */
    private String lot;

    private Long warehouse;

    private Long location;

    private Long invtype;

    private Long invstatus;

    /**
     * Held as a String, while owner holds a Long.
     */
    private String ownertype;

    private Long owner;

    private Long project;

    private Long tracknumber;

    private Long configuredcode;

    private Long productline;

    private Long wbs;

    private Long requiretype;

    private Long ecostcenter;

    /**
     * String, so it is not one of the Long dimension values.
     */
    private String billno;

    private Long profitcenter;

    private Long cprofitcenter;

    /**
     * String value, stored as given by the setter.
     */
    private String bizentityobject;

    /**
     * BigDecimal set by the caller; this class does no arithmetic with it and checks neither its
     * range nor its scale.
     */
    private BigDecimal ratio;

    /**
     * Long value stored separately from the dimension fields.
     */
    private Long invbillid;

    /**
     * Returns null until set; unboxing it in a caller would throw.
     */
    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public Long getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(Long adminorg) {
        this.adminorg = adminorg;
    }

    public Long getStorageorgunit() {
        return storageorgunit;
    }

    public void setStorageorgunit(Long storageorgunit) {
        this.storageorgunit = storageorgunit;
    }

    public Long getAssist() {
        return assist;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }

    public String getLot() {
        return lot;
    }

    /**
     * Stored as given; a blank string is not turned into null.
     */
    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Long warehouse) {
        this.warehouse = warehouse;
    }

    public Long getLocation() {
        return location;
    }

    public void setLocation(Long location) {
        this.location = location;
    }

    public Long getInvtype() {
        return invtype;
    }

    public void setInvtype(Long invtype) {
        this.invtype = invtype;
    }

    public Long getInvstatus() {
        return invstatus;
    }

    public void setInvstatus(Long invstatus) {
        this.invstatus = invstatus;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getProductline() {
        return productline;
    }

    public void setProductline(Long productline) {
        this.productline = productline;
    }

    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }

    public Long getRequiretype() {
        return requiretype;
    }

    public void setRequiretype(Long requiretype) {
        this.requiretype = requiretype;
    }

    public Long getEcostcenter() {
        return ecostcenter;
    }

    public void setEcostcenter(Long ecostcenter) {
        this.ecostcenter = ecostcenter;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getProfitcenter() {
        return profitcenter;
    }

    public void setProfitcenter(Long profitcenter) {
        this.profitcenter = profitcenter;
    }

    public Long getCprofitcenter() {
        return cprofitcenter;
    }

    public void setCprofitcenter(Long cprofitcenter) {
        this.cprofitcenter = cprofitcenter;
    }

    public String getBizentityobject() {
        return bizentityobject;
    }

    public void setBizentityobject(String bizentityobject) {
        this.bizentityobject = bizentityobject;
    }

    /**
     * Null until set, so callers that multiply by it must handle the unset case.
     */
    public BigDecimal getRatio() {
        return ratio;
    }

    /**
     * Stored as given; the scale is not changed.
     */
    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public Long getInvbillid() {
        return invbillid;
    }

    /**
     * Stored as given, with no lookup or check.
     */
    public void setInvbillid(Long invbillid) {
        this.invbillid = invbillid;
    }

}
