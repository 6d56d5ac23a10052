/*
 * Lists the sources a balance update can come from, each with a numeric code and a short name.
 */
package kd.fi.cal.business.balance;

/**
 * 余额更新来源：value 记入余额更新记录的 source，name 为余额更新操作别名（不超过10个字符）
 */
public enum BalanceSourceEnum {
    OTHER("0", "other"),
    /**
     * updateBalance4CostRecord passes this source, and its value goes into the update log message.
     */
    COSTRECORD_CREATE("1", "create"),
    COSTRECORD_DELETE("2", "delete"),
    WRITE_OFF("3", "writeoff"),
    FEE_DIVIDE("4", "feedivide"),
    COST_UPDATE_REWORK("5", "rework"),
    DEAL_ABNORMAL_COST("6", "abnormal");

    private final String value;

    private final String name;

    BalanceSourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
