/*
 * Locks business bill ids in Redis without waiting and ties release to the end of the current
 * transaction.
 */
package kd.fi.cal.business.bizfinint;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.fi.cal.common.lock.RedisBatchLock;

/**
 * 业财一体化业务源单锁：即时核算期间锁住业务单据，锁在当前事务结束时释放
 */
public class BizFinIntOrderRedisLock {

    private static final String KEY_PREFIX = "fi-cal-bizfinint-order_";

    private static final int EXPIRE_SECONDS = 600;

    /**
     * 取不到锁（其他处理正在占用）的单据不等待，返回其 id→信息
     */
    public Map<Object, String> tryLock(Set<Long> bizBillIds) {
        RedisBatchLock batchLock = new RedisBatchLock(KEY_PREFIX, EXPIRE_SECONDS, KEY_PREFIX);
        Set<String> keys = new HashSet<>(bizBillIds.size());
        for (Long bizBillId : bizBillIds) {
            keys.add(String.valueOf(bizBillId));
        }
        batchLock.setLockKeys(keys);
        batchLock.lock();
        // The listener ignores the rollbacked flag, so the lock closes whether the transaction
        // commits or rolls back; this call needs an active transaction.
        TX.addCommitListener(rollbacked -> batchLock.close());
        // Bills that could not be locked are returned, and the rest stay locked until the
        // transaction ends.
        return batchLock.getLockFailIdMsgMap();
    }
}
