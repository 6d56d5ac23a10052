/*
 * Maps each accounting (costing) method to the one-letter code stored for it, which getValue
 * returns.
 */
package kd.fi.cal.common.enums;

/**
 * 核算方法
 */
public enum AccountTypeEnum {
    MOVE_ADD_AVERAGE("A"),
    ADD_AVERAGE("B"),
    FIN_FOUT("C"),
    STANDARDCOST("D"),
    FIN_FOUT_PERIOD("E"),
    SPECIAL_ACCT("F");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
