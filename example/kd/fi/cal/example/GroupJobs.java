package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs G1-G3, H1-H5: group accounting and after-audit services. */
final class GroupJobs {

    private GroupJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
