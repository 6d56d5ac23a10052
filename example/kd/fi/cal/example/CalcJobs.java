package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs C1-C8: calculation. */
final class CalcJobs {

    private CalcJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
