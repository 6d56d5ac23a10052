/*
 * Lists creation-type codes for cost adjustment bills; some values, such as B and D, are also used
 * by CostAdjustBilCreateTypeEnum.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单生成方式
 */
public enum CostAdjustBillEnum {
    PURCHASEAUTO("B"),
    FEESHARE("D"),
    COST_ESTIMATE("I"),
    COST_STRIKE("J"),
    OUTSOURCEAUTO_DIFF("U"),
    PREV_COST_ADJUST("B-A2");

    private final String value;

    CostAdjustBillEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
