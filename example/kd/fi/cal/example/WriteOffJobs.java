package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs P8-P13, P16, P17: un-audit guards and write-offs. */
final class WriteOffJobs {

    private WriteOffJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
