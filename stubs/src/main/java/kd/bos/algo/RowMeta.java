/*
 * Stand-in for the platform's algo row meta: the ordered fields of a DataSet. Names are looked up
 * case-insensitively.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field, or -1 when it is absent and {@code check} is false. */
    public int getFieldIndex(String name, boolean check) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (check) {
                throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The field, or null when it is absent and {@code check} is false. */
    public Field getField(String name, boolean check) {
        int i = getFieldIndex(name, check);
        return i < 0 ? null : fields[i];
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    /** A copy whose fields can be retyped without touching this one. */
    public RowMeta copy() {
        return new RowMeta(Arrays.stream(fields).map(f -> new Field(f.getName(), f.getDataType())).toArray(Field[]::new));
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
