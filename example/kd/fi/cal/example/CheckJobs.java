package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs D1-D3: the data-check task and its items. */
final class CheckJobs {

    private CheckJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
