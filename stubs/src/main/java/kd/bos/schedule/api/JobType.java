/* Stand-in for the platform's scheduler job types; looked up by name. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM;

    public static JobType getJobType(String name) {
        for (JobType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}
