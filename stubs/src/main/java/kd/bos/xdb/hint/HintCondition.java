/* Stand-in for the platform's sharding hint condition (the store is one database: not used). */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType type, Object value) {
    }
}
