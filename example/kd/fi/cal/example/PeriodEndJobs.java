package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs E1-E10: close, settle, balances and the balance snapshot. */
final class PeriodEndJobs {

    private PeriodEndJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
