/*
 * Holds one entry's price lookup result with its source details. The detail flag picks which of
 * two unit-cost maps getTotalUnitCost reads: per cost sub-element, or per entry field name.
 * Putting into the map the flag does not select has no effect on the total.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条分录的取价结果：按成本子项（detail）或按分录字段的单位成本，及来源信息
 */
public class CostPriceResultInfo {

    private boolean success;

    /**
     * True makes getTotalUnitCost sum costSubElementUnitcostMap; false makes it read
     * entryUnitcostMap.
     */
    private boolean detail;

    private Long entryId;

    /**
     * Set independently of success; nothing here keeps the two consistent.
     */
    private String errMsg;

    private String srcBillno;

    private String srcSchemeNum;

    private String srcPriceName;

    private Date srcBookdate;

    private Long baseunit;

    private String priceobject;

    private Long priceschemeId;

    private String pricedimension;

    private String currentCostPriceTypeName;

    /**
     * Sub-element id to unit cost; a repeated id overwrites the earlier value.
     */
    private Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>(8);

    /**
     * Entry field name to unit cost; getTotalUnitCost reads only the keys unitactualcost and
     * unitcost.
     */
    private Map<String, BigDecimal> entryUnitcostMap = new HashMap<>(8);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public void setSrcBillno(String srcBillno) {
        this.srcBillno = srcBillno;
    }

    public String getSrcSchemeNum() {
        return srcSchemeNum;
    }

    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    public void setSrcBookdate(Date srcBookdate) {
        this.srcBookdate = srcBookdate;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public String getPriceobject() {
        return priceobject;
    }

    public void setPriceobject(String priceobject) {
        this.priceobject = priceobject;
    }

    public Long getPriceschemeId() {
        return priceschemeId;
    }

    public void setPriceschemeId(Long priceschemeId) {
        this.priceschemeId = priceschemeId;
    }

    public String getPricedimension() {
        return pricedimension;
    }

    public void setPricedimension(String pricedimension) {
        this.pricedimension = pricedimension;
    }

    public String getCurrentCostPriceTypeName() {
        return currentCostPriceTypeName;
    }

    public void setCurrentCostPriceTypeName(String currentCostPriceTypeName) {
        this.currentCostPriceTypeName = currentCostPriceTypeName;
    }

    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    /**
     * The map passed becomes the one that later puts write into and getTotalUnitCost sums.
     */
    public void setCostSubElementUnitcostMap(Map<Long, BigDecimal> costSubElementUnitcostMap) {
        this.costSubElementUnitcostMap = costSubElementUnitcostMap;
    }

    /**
     * Writes into whatever map is current, including one supplied through the setter.
     */
    public void putCostSubElementUnitcostMap(Long costSubElementId, BigDecimal unitCost) {
        costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    public Map<String, BigDecimal> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    public void putEntryUnitcostMap(String field, BigDecimal unitCost) {
        entryUnitcostMap.put(field, unitCost);
    }

    /** 单位成本合计：按子项时为各子项之和，否则为分录的单位实际成本（或汇总的单位成本） */
    public BigDecimal getTotalUnitCost() {
        // Example: {unitactualcost: 6, unitcost: 5} gives 6. {unitcost: 5} gives 5. An empty map
        // gives 0. A unitactualcost key mapped to null also falls back to unitcost.
        if (!detail) {
            BigDecimal unitCost = entryUnitcostMap.get("unitactualcost");
            return unitCost != null ? unitCost : entryUnitcostMap.getOrDefault("unitcost", BigDecimal.ZERO);
        }
        BigDecimal total = BigDecimal.ZERO;
        // Null values are skipped, so {1: 2.5, 2: null, 3: 1.5} gives 4.0 and an empty map gives
        // 0.
        for (BigDecimal unitCost : costSubElementUnitcostMap.values()) {
            if (unitCost != null) {
                total = total.add(unitCost);
            }
        }
        return total;
    }

}
