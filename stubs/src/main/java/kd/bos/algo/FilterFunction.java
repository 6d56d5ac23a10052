/*
 * Stand-in for the platform's algo filter function: keeps the rows it accepts.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    public abstract boolean test(Row row);
}
