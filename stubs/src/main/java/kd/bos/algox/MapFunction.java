/*
 * Stand-in for the platform's AlgoX map function: one output row per input row.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
