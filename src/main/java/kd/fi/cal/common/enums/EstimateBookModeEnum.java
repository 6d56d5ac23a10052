/*
 * Lists the three estimate booking modes, INVENTORY, ESTIMATE_AP and INVENTORY_ESTIMATE_AP, with
 * their stored letter codes.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估入账模式
 */
public enum EstimateBookModeEnum {
    INVENTORY("A"),
    ESTIMATE_AP("B"),
    INVENTORY_ESTIMATE_AP("C");

    private final String value;

    EstimateBookModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
