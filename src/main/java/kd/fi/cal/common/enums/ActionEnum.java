/*
 * Lists the actions that trigger cost accounting synchronisation; each code string equals its
 * constant's name and is read back through getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 核算同步动作
 */
public enum ActionEnum {
    SUBMIT("SUBMIT"),
    AUDIT("AUDIT"),
    UN_AUDIT("UN_AUDIT"),
    PUR_WRITEOFF("PUR_WRITEOFF"),
    SALE_WRITEOFF("SALE_WRITEOFF"),
    PUR_UN_WRITEOFF("PUR_UN_WRITEOFF"),
    MATERIALWRITEOFF("MATERIALWRITEOFF"),
    REESTIMATE("REESTIMATE");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
