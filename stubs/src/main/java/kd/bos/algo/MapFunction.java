/*
 * Stand-in for the platform's algo map function: one output row per input row.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    protected RowMeta sourceRowMeta;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
