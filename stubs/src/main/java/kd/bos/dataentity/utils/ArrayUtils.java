/* Stand-in for the platform's array utilities. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {

    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }
}
