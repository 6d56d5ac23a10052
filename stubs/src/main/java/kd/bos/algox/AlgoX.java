/*
 * Stand-in for the platform's AlgoX entry point: job sessions that run in this process.
 */
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
