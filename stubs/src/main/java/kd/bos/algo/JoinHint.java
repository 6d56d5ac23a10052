/*
 * Stand-in for the platform's algo join hint: nullAsZero makes the numbers that an outer join
 * leaves empty read as 0.
 */
package kd.bos.algo;

public class JoinHint {

    private boolean nullAsZero;

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }

    public boolean isNullAsZero() {
        return nullAsZero;
    }
}
