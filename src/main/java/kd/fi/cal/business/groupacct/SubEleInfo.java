package kd.fi.cal.business.groupacct;

import java.math.BigDecimal;

/**
 * Carries one sub-element's cost element, sub-element, difference type letter and difference
 * amount into the difference bill builder, which uses the type to pick the amount slot.
 */
public class SubEleInfo {


    private Long costEleMent;
    private Long costSubEleMent;
    private String diffType;

    private BigDecimal diffAmt;

    public void setCostElement(Long costEleMent) {
        this.costEleMent = costEleMent;
    }

    public Long getCostEleMent() {
        return costEleMent;
    }

    public void setCostSubElement(Long costSubEleMent) {
        this.costSubEleMent = costSubEleMent;
    }

    public Long getCostSubEleMent() {
        return costSubEleMent;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public String getDiffType() {
        return diffType;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }

    /**
     * A missing amount reads as zero, so callers can compare and add it without null checks.
     */
    public BigDecimal getDiffAmt() {
        return this.diffAmt == null ? BigDecimal.ZERO : this.diffAmt;
    }


}
