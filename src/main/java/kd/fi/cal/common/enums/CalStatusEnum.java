/*
 * Defines the calculation status ERROR with its stored code B, which getValue returns.
 */
package kd.fi.cal.common.enums;

/**
 * 计算状态
 */
public enum CalStatusEnum {
    ERROR("B");

    private final String value;

    CalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
