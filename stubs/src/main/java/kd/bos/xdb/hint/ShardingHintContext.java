/* Stand-in for the platform's sharding hint: the store is one database, so a hint changes nothing. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext create(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition extends HintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
            super(field, type, value);
        }
    }
}
