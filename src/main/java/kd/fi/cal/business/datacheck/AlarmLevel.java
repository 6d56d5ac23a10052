/*
 * Maps the stored one-letter alarm code of a check item to its constant by exact match against
 * each constant's code.
 */
package kd.fi.cal.business.datacheck;

/**
 * 检查项告警级别：错误级别的检查项发现数据时结果为错误，其余为警告
 */
public enum AlarmLevel {

    WARNING("A"),

    ERROR("B");

    private final String value;

    AlarmLevel(String value) {
        this.value = value;
    }

    /**
     * Unknown or null values give null, which the executor treats as a warning.
     */
    public static AlarmLevel getByValue(String value) {
        for (AlarmLevel level : values()) {
            // equals is called on the constant's own code, so a null argument matches nothing and
            // falls through to null instead of throwing.
            if (level.value.equals(value)) {
                return level;
            }
        }
        return null;
    }
}
