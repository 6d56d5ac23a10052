/* Stand-in for the platform's sharding filter kinds (the store is not sharded). */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, gt, ge, le, in_range
}
