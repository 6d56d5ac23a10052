/*
 * Stand-in for the platform's collection input: rows given as Object[] values.
 */
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public DataSet read() {
        return DataSet.of(rowMeta, rows.iterator());
    }
}
