/*
 * Helpers for hand-written SQL. One renders ids as a parenthesised in-list, for example (1,2,3),
 * or () for an empty collection. The other sorts batch update rows by the chosen columns,
 * comparing the first key column and breaking ties with the next.
 */
package kd.fi.cal.common.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DBUtil {

    /** 数值 id 的 in 串，如 "(1,2,3)" */
    public static String getInStringFromSet2(Collection<?> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }

    /** 按给定下标的列依次排序批量更新参数，使各批按相同顺序更新行 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sortUpdateParams(List<Object[]> params, int[] keyIndexes) {
        params.sort((a, b) -> {
            for (int i : keyIndexes) {
                int c = ((Comparable) a[i]).compareTo(b[i]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
    }
}
