package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs T1-T6: scheduled tasks and repair tools. */
final class TaskJobs {

    private TaskJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
