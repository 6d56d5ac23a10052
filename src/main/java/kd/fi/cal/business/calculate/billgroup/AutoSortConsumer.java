/*
 * Routes a sort queue message to AutoSortServic: a map sorts by its account ids, a null or empty
 * message runs a full sort, and anything else sorts by the given ids.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 排序队列 fi.cal.sortService 的消费者：消息为计算对象关系id集合（空为全量排序），或按账簿重建时的 {"sortacctids": 账簿id集合}
 */
public class AutoSortConsumer {

    public void onMessage(Object message) {
        AutoSortServic sortServic = new AutoSortServic();
        if (message instanceof Map) {
            sortServic.sortByAcctIds(toIds(((Map<?, ?>) message).get("sortacctids")));
        } else if (message == null || !((Iterable<?>) message).iterator().hasNext()) {
            sortServic.sort();
        } else {
            sortServic.sort(toIds(message));
        }
    }

    private Set<Long> toIds(Object ids) {
        Set<Long> result = new HashSet<>(16);
        for (Object id : (Iterable<?>) ids) {
            result.add(((Number) id).longValue());
        }
        return result;
    }
}
