/*
 * Carries one entry's adjustment amount and per-code difference amounts for a cost element and
 * sub-element. All fields are public and there is a no-arg constructor, so the object can be
 * filled field by field as well as through the full constructor.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 调整单/差异单分录的成本子项明细参数（随操作以 json 传递，故字段公开）：调整金额及各差异类型金额
 */
public class CostAdjustDetailParams {

    /**
     * Entry this detail belongs to.
     */
    public Long entryid;

    public Long costElementId;

    public Long costSubElementId;

    public BigDecimal adjustAmt;

    /**
     * Thirteen BigDecimal amounts; they stay null unless set through the constructor or directly,
     * since only ddiff_h has a setter.
     */
    public BigDecimal ddiff_g, ddiff_h, ddiff_k, ddiff_p, ddiff_q, ddiff_r, ddiff_m, ddiff_s, ddiff_t, ddiff_c,
            ddiff_x, ddiff_w, ddiff_y;

    public CostAdjustDetailParams() {
    }

    /**
     * All amount parameters are BigDecimal and are assigned in declaration order, so swapping two
     * arguments compiles silently and misplaces the amounts.
     */
    public CostAdjustDetailParams(Long entryid, Long costElementId, Long costSubElementId, BigDecimal adjustAmt,
            BigDecimal ddiff_g, BigDecimal ddiff_h, BigDecimal ddiff_k, BigDecimal ddiff_p, BigDecimal ddiff_q,
            BigDecimal ddiff_r, BigDecimal ddiff_m, BigDecimal ddiff_s, BigDecimal ddiff_t, BigDecimal ddiff_c,
            BigDecimal ddiff_x, BigDecimal ddiff_w, BigDecimal ddiff_y) {
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
        this.ddiff_g = ddiff_g;
        this.ddiff_h = ddiff_h;
        this.ddiff_k = ddiff_k;
        this.ddiff_p = ddiff_p;
        this.ddiff_q = ddiff_q;
        this.ddiff_r = ddiff_r;
        this.ddiff_m = ddiff_m;
        this.ddiff_s = ddiff_s;
        this.ddiff_t = ddiff_t;
        this.ddiff_c = ddiff_c;
        this.ddiff_x = ddiff_x;
        this.ddiff_w = ddiff_w;
        this.ddiff_y = ddiff_y;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    /**
     * The only difference field with a setter; the others are written through the public fields.
     */
    public void setDdiff_h(BigDecimal ddiff_h) {
        this.ddiff_h = ddiff_h;
    }
}
