/*
 * Takes platform distributed locks for a set of keys, one per key, under the name prefix plus key,
 * and holds them until close. The caller sets the keys, calls lock, and reads the failure map to
 * see which keys another holder already had. Keys that fail are only reported and never block the
 * others. Locks already held survive a second lock call. Use it in try-with-resources so every
 * lock taken is released.
 */
package kd.fi.cal.common.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * 按键批量加锁（平台锁 key 为 前缀+键）：取不到的键记入失败信息，已取得的锁在 close 时释放
 */
public class RedisBatchLock implements AutoCloseable {

    private final String keyPrefix;

    /**
     * Description passed to each platform lock when it is created.
     */
    private final String desc;

    /**
     * Must be set before lock is called, because lock iterates this set directly.
     */
    private Set<String> lockKeys;

    /**
     * Locks this instance currently owns, by key; only successful tryLock results go in, so close
     * releases nothing it never acquired.
     */
    private final Map<String, DLock> heldLocks = new HashMap<>(16);

    /**
     * Failures from the latest lock call only, by key, each with a localized message naming the
     * key.
     */
    private final Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);

    /** expireTime：锁的有效秒数，本进程内的平台锁在 close 前一直持有 */
    public RedisBatchLock(String keyPrefix, int expireTime, String desc) {
        this.keyPrefix = keyPrefix;
        this.desc = desc;
    }

    public void setLockKeys(Set<String> lockKeys) {
        this.lockKeys = lockKeys;
    }

    /**
     * Example: keys {A, B} with A already held elsewhere leaves heldLocks {B} and the failure map
     * {A: message}. A later call with {A, B, C} skips B, retries A and tries C.
     */
    public void lock() {
        // Cleared first so that keys which failed on an earlier call but succeed now are not still
        // reported.
        lockFailIdMsgMap.clear();
        for (String key : lockKeys) {
            // A key this instance already holds is skipped, so it is neither locked twice nor
            // reported as failed.
            if (heldLocks.containsKey(key)) {
                continue;
            }
            DLock lock = DLock.create(keyPrefix + key, desc);
            if (lock.tryLock()) {
                heldLocks.put(key, lock);
            } else {
                lockFailIdMsgMap.put(key, String.format(ResManager.loadKDString("“%1$s”已被锁定。", "RedisBatchLock_0",
                        "fi-cal-business"), key));
            }
        }
    }

    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    /**
     * Releases every held lock and empties the map, so calling close again does nothing.
     */
    @Override
    public void close() {
        for (DLock lock : heldLocks.values()) {
            lock.close();
        }
        heldLocks.clear();
    }
}
