/*
 * Gives the two cost adjustment bill difference types, ACT_COST and FEE_DIFF, with their stored
 * codes.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单差异类型
 */
public enum CostAdjustBillDiffTypeEnum {
    ACT_COST("B"),
    FEE_DIFF("K");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
