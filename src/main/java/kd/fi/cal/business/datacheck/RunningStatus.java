/*
 * Pairs each run state of a check item with the one-letter code written to its result entry.
 */
package kd.fi.cal.business.datacheck;

/**
 * 检查项运行状态，值存于检查结果分录的 runingstatus
 */
public enum RunningStatus {

    WAITING("A"),

    RUNNING("B"),

    COMPLETED("C");

    private final String value;

    RunningStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
