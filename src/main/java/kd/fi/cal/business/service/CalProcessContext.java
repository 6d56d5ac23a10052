/*
 * Mutable holder without synchronisation. Its getters hand out the live collections, so processors
 * and the dispatcher add to and read the same instances during one run.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

/**
 * 一次核算服务执行的上下文，由同一动作的各处理器共享：已加的锁、需重新执行的单据、处理器间传递的参数
 */
public class CalProcessContext {

    /**
     * Keeps insertion order, so the dispatcher closes locks in the order they were stored.
     */
    private final Map<String, DLock> lockMap = new LinkedHashMap<>(16);

    private final List<DynamicObject> retryBillDycs = new ArrayList<>(16);

    private final Map<String, Object> customerParams = new HashMap<>(16);

    /** 执行结束后由调度方释放 */
    public Map<String, DLock> getLockMap() {
        return lockMap;
    }

    /**
     * Null is ignored, and a bill already in the list by equals is not added twice.
     */
    public void addRetryBillDyc(DynamicObject bill) {
        if (bill != null && !retryBillDycs.contains(bill)) {
            retryBillDycs.add(bill);
        }
    }

    /** 执行结束后由调度方重新放入队列 */
    public List<DynamicObject> getRetryBillDycs() {
        return retryBillDycs;
    }

    public void putCustomerParams(String key, Object value) {
        customerParams.put(key, value);
    }

    public Object getCustomerParams(String key) {
        return customerParams.get(key);
    }
}
