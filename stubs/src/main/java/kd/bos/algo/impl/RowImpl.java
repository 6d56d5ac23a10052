/*
 * Stand-in for the platform's algo row implementation: one Object[] under a RowMeta; values are
 * read in their field's type.
 */
package kd.bos.algo.impl;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowImpl implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        // in the field's type, also after the meta was retyped
        return index < values.length ? meta.getDataType(index).convert(values[index]) : null;
    }

    @Override
    public Object get(String field) {
        return get(meta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
