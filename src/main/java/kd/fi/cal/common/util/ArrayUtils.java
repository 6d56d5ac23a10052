/*
 * Joins arrays end to end into one new array whose runtime element type comes from the first
 * array. Arrays.copyOf sizes it, then each further array is copied in at a running offset; for [a]
 * and [b, c], the offset goes 1, then 3.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

public class ArrayUtils {

    /** 依次连接各数组，结果的元素类型同第一个数组 */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
