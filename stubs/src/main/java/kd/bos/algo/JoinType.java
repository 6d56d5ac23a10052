/*
 * Stand-in for the platform's algo join types.
 */
package kd.bos.algo;

public enum JoinType {
    INNER("JOIN"), LEFT("LEFT JOIN"), FULL("FULL JOIN"), CROSS("CROSS JOIN");

    final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
