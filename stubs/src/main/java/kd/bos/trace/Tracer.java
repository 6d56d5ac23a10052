/* Stand-in for the platform's tracer. */
package kd.bos.trace;

public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String name, String type) {
        return new TraceSpan(name, type);
    }
}
