/*
 * Each public method turns its ids into lock keys through CalLockKeyHelper and then locks them one
 * by one, blocking until each lock is acquired. The returned map, in locking order, is the only
 * handle to the held locks.
 */
package kd.fi.cal.business.process.inner;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 即时核算（移动加权、先进先出）的分布式锁：按单据算出核算维度锁key（见CalLockKeyHelper），
 * 按key的顺序逐个加锁并等待，返回 key→锁，由调用方在事务结束后释放
 */
public class CalMoveDlock {

    private static final String KEY_PREFIX = "fi-cal-calmove_";

    private final CalLockKeyHelper lockKeyHelper = new CalLockKeyHelper();

    /** 按业务单据id对其核算成本记录加锁 */
    public Map<String, DLock> addLockBatchByCostRecord(Set<Long> bizBillIds) {
        return lock(lockKeyHelper.getCostRecBillLockKeyListByBizBill(bizBillIds));
    }

    public Map<String, DLock> addLockBatchByCostRecordId(Collection<Long> costRecordIds) {
        return lock(lockKeyHelper.getCostRecordBillLockKeyList(costRecordIds));
    }

    public Map<String, DLock> addLockBatchByCostAdjust(Collection<Long> costAdjustBillIds) {
        return lock(lockKeyHelper.getCostAdjustBillLockKeyList(costAdjustBillIds));
    }

    public Map<String, DLock> addLockBatchByInitCalBill(Collection<Long> calInitBillIds) {
        return lock(lockKeyHelper.getCalInitBillLockKeyList(calInitBillIds));
    }

    /** keys 已排序，各调用方按同一顺序加锁，不会互相等待成环 */
    private Map<String, DLock> lock(List<String> keys) {
        Map<String, DLock> keyLockMap = new LinkedHashMap<>(keys.size());
        for (String key : keys) {
            // The prefix keeps these lock names apart from other locks built on the same key text.
            String lockKey = KEY_PREFIX + key;
            // A key that appears twice is locked only once, so each lock in the map is taken
            // exactly once.
            if (keyLockMap.containsKey(lockKey)) {
                continue;
            }
            // The locks are reentrant, so a thread that already holds a key can take it again.
            DLock lock = DLock.createReentrant(lockKey, "fi-cal-calmove");
            lock.lock();
            keyLockMap.put(lockKey, lock);
        }
        return keyLockMap;
    }
}
