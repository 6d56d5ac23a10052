package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs P1-P7, P14, P15, P18: submit and audit of business bills. */
final class SubmitAuditJobs {

    private SubmitAuditJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
