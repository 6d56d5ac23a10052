/*
 * Callers build it with the action name and bills, optionally set sync params and noRetry, call
 * lock() and handle the returned errors, then call close(). Locking is not all-or-nothing: bills
 * that were locked stay held when others fail, so close() is needed on every path. The held locks
 * live in the locks map between the two calls.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * 存货核算服务的单据锁：按单据（实体+id，id升序）逐张加锁，同一单据不能同时执行两个核算服务。
 * 单据被占用时等待一段时间再取（重试）；设置不重试、或本次执行本身就是重新执行（参数 retry）时不等待。
 * 仍取不到锁的单据返回错误（类型“3”）。close 释放全部锁，可重复调用
 */
public class SyncLockHelper {

    /**
     * Key example: entity cal_costrecord with id 100 gives "fi-cal-billsync_cal_costrecord_100".
     */
    private static final String KEY_PREFIX = "fi-cal-billsync_";

    /**
     * The wait applies to each busy bill separately, so three bills held elsewhere can make lock()
     * wait up to 30 seconds.
     */
    private static final long WAIT_MILLIS = 10000L;

    private final String action;

    private final DynamicObject[] bizBills;

    private Map syncParams = new HashMap<>(0);

    private boolean noRetry;

    private final Map<String, DLock> locks = new LinkedHashMap<>(16);

    public SyncLockHelper(String action, DynamicObject[] bizBills) {
        this.action = action;
        this.bizBills = bizBills;
    }

    public void setSyncParams(Map syncParams) {
        this.syncParams = syncParams == null ? new HashMap<>(0) : syncParams;
    }

    public void setNoRetry(boolean noRetry) {
        this.noRetry = noRetry;
    }

    public List<ErrorMsg> lock() {
        List<ErrorMsg> errors = new ArrayList<>(0);
        if (bizBills == null || bizBills.length == 0) {
            return errors;
        }
        String entity = bizBills[0].getDataEntityType().getName();
        DynamicObject[] bills = bizBills.clone();
        // Sorting a copy by id makes every caller take overlapping bills in the same order, and
        // the caller's own array keeps its order.
        Arrays.sort(bills, Comparator.comparingLong(bill -> bill.getLong("id")));
        // Any non-null retry value turns waiting off, as does noRetry.
        boolean wait = !noRetry && syncParams.get("retry") == null;
        for (DynamicObject bill : bills) {
            String key = KEY_PREFIX + entity + "_" + bill.getLong("id");
            // A repeated id, or a second lock() call, skips bills that are already held.
            if (locks.containsKey(key)) {
                continue;
            }
            DLock lock = DLock.create(key, action);
            if (wait ? lock.tryLock(WAIT_MILLIS) : lock.tryLock()) {
                locks.put(key, lock);
                continue;
            }
            String billNo = bill.getDataEntityType().getProperties().containsKey("billno") ? bill.getString("billno")
                    : String.valueOf(bill.getLong("id"));
            String msg = String.format(ResManager.loadKDString("单据“%1$s”正在执行其他存货核算服务，请稍后再试。",
                    "SyncLockHelper_0", "fi-cal-business"), billNo);
            errors.add(new ErrorMsg(bill.getLong("id"), bill, "3", msg));
        }
        return errors;
    }

    public void close() {
        for (DLock lock : locks.values()) {
            lock.close();
        }
        locks.clear();
    }
}
