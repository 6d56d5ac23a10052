package kd.fi.cal.example;

import java.util.Map;
import java.util.function.Function;

/** The start's jobs R1-R9: prices and cost-record building. */
final class PriceJobs {

    private PriceJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
    }
}
