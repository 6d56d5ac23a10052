/*
 * Stand-in for the platform's algo group reduce function: the rows of one group in, rows out.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {

    protected RowMeta sourceRowMeta;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
