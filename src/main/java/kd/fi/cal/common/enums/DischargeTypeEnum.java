/*
 * Lists the three estimate reversal modes, BILLCOMECLEAR, BEGINPERIODCLEAR and UNCLEAR, with their
 * stored letter codes.
 */
package kd.fi.cal.common.enums;

/**
 * 暂估冲回方式
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A"),
    BEGINPERIODCLEAR("B"),
    UNCLEAR("C");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
