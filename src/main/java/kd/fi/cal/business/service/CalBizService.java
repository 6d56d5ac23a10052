/*
 * Runs an action as an ordered chain of processor classes looked up in a static table, inside one
 * transaction and after taking bill locks. Bills that fail locking or fail a processor are dropped
 * before the next processor runs, and all errors are gathered and returned. Calls that arrive on
 * the same thread during a run wait in a thread-local queue and run afterwards. Locks and the sync
 * lock are always released and the after-action log is always written. Bills the processors flag
 * for retry are re-dispatched with retry=1.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.impl.CalMoveAddAverageNewProcess;
import kd.fi.cal.business.process.impl.CheckCostestimateBillDeleteProcess;
import kd.fi.cal.business.process.impl.CheckStdCostProcess;
import kd.fi.cal.business.process.impl.CheckVoucherProcess;
import kd.fi.cal.business.process.impl.CreateCostRecordProcess;
import kd.fi.cal.business.process.impl.PurUnWriteOffServiceProcess;
import kd.fi.cal.business.process.impl.PurWriteOffServiceProcess;
import kd.fi.cal.business.process.impl.SalOutWriteOffServiceProcess;
import kd.fi.cal.business.process.impl.SyncBizBill4AfterAuditNewServiceProcess;
import kd.fi.cal.business.process.impl.SyncBizBill4AuditNewServiceProcess;
import kd.fi.cal.business.process.impl.WriteOffRecordSyncProcess;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 存货核算服务：按动作依次执行该动作的处理器，处理器共享一个核算上下文；执行前后记录业务日志
 */
public class CalBizService {

    private static final Log logger = LogFactory.getLog(CalBizService.class);

    private static final String SERVICE_TYPE = "CalBizService";

    /**
     * Maps an action value to its processor classes in run order; it is filled once in the static
     * block and only read afterwards. An action with no entry runs no processor but is still
     * logged.
     */
    private static final Map<String, List<Class<? extends AbstractBizProcessor>>> PROCESSORS = new HashMap<>(16);

    /**
     * Non-null only while a top-level doService runs on this thread; it holds the action name,
     * params and bills of nested calls.
     */
    private static final ThreadLocal<List<Object[]>> QUEUE = new ThreadLocal<>();

    static {
        PROCESSORS.put(ActionEnum.SUBMIT.getValue(), Arrays.asList(CreateCostRecordProcess.class));
        // 审核前先校验标准成本，再同步、即时成本计算、审核后处理
        PROCESSORS.put(ActionEnum.AUDIT.getValue(), Arrays.asList(CheckStdCostProcess.class,
                SyncBizBill4AuditNewServiceProcess.class, CalMoveAddAverageNewProcess.class,
                SyncBizBill4AfterAuditNewServiceProcess.class));
        PROCESSORS.put(ActionEnum.UN_AUDIT.getValue(), Arrays.asList(CheckVoucherProcess.class,
                CheckCostestimateBillDeleteProcess.class));
        PROCESSORS.put(ActionEnum.PUR_WRITEOFF.getValue(), Arrays.asList(PurWriteOffServiceProcess.class));
        PROCESSORS.put(ActionEnum.SALE_WRITEOFF.getValue(), Arrays.asList(SalOutWriteOffServiceProcess.class));
        PROCESSORS.put(ActionEnum.PUR_UN_WRITEOFF.getValue(), Arrays.asList(PurUnWriteOffServiceProcess.class));
        PROCESSORS.put(ActionEnum.MATERIALWRITEOFF.getValue(), Arrays.asList(WriteOffRecordSyncProcess.class));
    }

    /**
     * 按单据id加载单据后执行
     */
    public List<ErrorMsg> doService(String actionName, Map params, Collection<Long> billIds, String entityName) {
        // Bills are loaded with the full data entity type of entityName, so all its fields are
        // available to the processors.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));
        return doService(actionName, params, bills);
    }

    /**
     * 执行动作的处理器，返回全部失败信息。执行中再收到的调用（处理器重新放入队列的单据）排队，
     * 待本次调用记完日志后依次执行；排队的调用失败（如超过重试次数）不影响本次结果
     */
    public List<ErrorMsg> doService(String actionName, Map params, DynamicObject[] bizBills) {
        List<Object[]> queue = QUEUE.get();
        // A nested call is queued and gets an empty list at once; its errors are never reported to
        // this caller.
        if (queue != null) {
            queue.add(new Object[]{actionName, params, bizBills});
            return new ArrayList<>(0);
        }
        queue = new ArrayList<>(4);
        QUEUE.set(queue);
        try {
            List<ErrorMsg> errors = execute(actionName, params, bizBills);
            // Queued calls run one by one in arrival order. Calls queued while they run are
            // appended and picked up by this same loop, because QUEUE is still set.
            while (!queue.isEmpty()) {
                Object[] call = queue.remove(0);
                try {
                    execute((String) call[0], (Map) call[1], (DynamicObject[]) call[2]);
                } catch (KDBizException e) {
                    logger.info("CalBizService-queue-" + call[0] + ":" + e.getMessage());
                }
            }
            return errors;
        } finally {
            // Cleared in finally, so a thrown exception does not leave this thread in queueing
            // mode.
            QUEUE.remove();
        }
    }

    private List<ErrorMsg> execute(String actionName, Map params, DynamicObject[] bizBills) {
        if (params == null) {
            params = new HashMap<>(16);
        }
        boolean hasBill = bizBills != null && bizBills.length > 0;
        CalProcessContext context = new CalProcessContext();
        CalProcessLogHandle logHandle = new CalProcessLogHandle();
        logHandle.setCalProcessContext(context);
        // The before-log receives the original bills, including those that locking later drops.
        DynamicObject[] logs = logHandle.beforeActionLog(SERVICE_TYPE, actionName, params, bizBills);

        List<ErrorMsg> errors = new ArrayList<>(16);
        // 反核销处理器自行串行加锁
        SyncLockHelper syncLockHelper = null;
        try {
            // With no bills an empty array is used, so runProcessors returns without opening a
            // transaction, but both logs are still written.
            DynamicObject[] bills = hasBill ? bizBills : new DynamicObject[0];
            if (hasBill && !ActionEnum.PUR_UN_WRITEOFF.getValue().equals(actionName)) {
                syncLockHelper = new SyncLockHelper(actionName, bizBills);
                syncLockHelper.setSyncParams(params);
                List<ErrorMsg> lockErrors = syncLockHelper.lock();
                logHandle.setMulErrorBizBillIds(lockErrors);
                errors.addAll(lockErrors);
                // Bills whose lock failed are removed by id; their errors are already collected
                // and marked on the log handle.
                bills = removeErrorBills(bills, lockErrors);
            }
            runProcessors(actionName, params, bills, context, errors);
        } finally {
            // Locks that processors stored in the context are closed here whether or not a
            // processor threw.
            for (DLock lock : context.getLockMap().values()) {
                lock.close();
            }
            if (syncLockHelper != null) {
                syncLockHelper.close();
            }
            // Logged with the original bizBills and the final error list.
            logHandle.afterActionLog(actionName, logs, errors, bizBills);
        }
        // Reached only when nothing above threw, after locks are released and logs are written.
        redispatchRetryBills(actionName, context.getRetryBillDycs());
        return errors;
    }

    private void runProcessors(String actionName, Map params, DynamicObject[] bills, CalProcessContext context,
                               List<ErrorMsg> errors) {
        List<Class<? extends AbstractBizProcessor>> processorClasses =
                PROCESSORS.getOrDefault(actionName, Collections.emptyList());
        // An unknown action or no bills left after locking means no transaction and no processor.
        if (processorClasses.isEmpty() || bills.length == 0) {
            return;
        }
        // One transaction spans all processors, joining an active one if present. An exception
        // marks it for rollback, so earlier processors' work in this run is undone as well.
        try (TXHandle tx = TX.required()) {
            for (Class<? extends AbstractBizProcessor> processorClass : processorClasses) {
                if (bills.length == 0) {
                    break;
                }
                AbstractBizProcessor processor = newProcessor(processorClass);
                processor.setCalProcessContext(context);
                try {
                    // 处理器之间通过上下文传递数据，参数各自一份
                    processor.doProcessor(new HashMap<>(params), bills);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("CalBizService-" + actionName + "-" + processorClass.getSimpleName(), e);
                    String errType = getErrorType(e);
                    String msg = processor.getErrorMsg(e);
                    // Every bill still in this run gets the same error type and message, not only
                    // the bill that failed.
                    for (DynamicObject bill : bills) {
                        processor.addErrorMsg(bill.getLong("id"), errType, msg);
                    }
                }
                // Errors are collected before filtering, so each failure is reported once even
                // though the bill leaves the run.
                errors.addAll(processor.getErrors());
                // 失败的单据不再执行后续处理器
                bills = removeErrorBills(bills, processor.getErrors());
            }
        }
    }

    private AbstractBizProcessor newProcessor(Class<? extends AbstractBizProcessor> processorClass) {
        try {
            // Each run creates fresh processor instances, so each class needs an accessible
            // no-argument constructor; a reflective failure is wrapped with the class name.
            return processorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(processorClass.getName(), e);
        }
    }

    /**
     * 与单据级异常相同：业务异常取其错误码（须为业务日志的结果值），否则为"3"；其他异常为"4"
     */
    private String getErrorType(Exception e) {
        if (!(e instanceof KDBizException)) {
            return "4";
        }
        // Example: a KDBizException whose code matches a value of the business log's success combo
        // returns that code. A null or unknown code returns "3".
        String code = ((KDBizException) e).getErrorCode() == null ? null
                : ((KDBizException) e).getErrorCode().getCode();
        ComboProp successCbo = (ComboProp) EntityMetadataCache.getDataEntityType("cal_businesslog")
                .getProperty("success");
        for (ValueMapItem item : successCbo.getComboItems()) {
            if (item.getValue().equals(code)) {
                return code;
            }
        }
        return "3";
    }

    /**
     * Filters by bill id and keeps the order of the remaining bills; a null or empty error list
     * returns the same array.
     */
    private DynamicObject[] removeErrorBills(DynamicObject[] bills, List<ErrorMsg> errs) {
        if (errs == null || errs.isEmpty()) {
            return bills;
        }
        Set<Long> errIds = new HashSet<>(16);
        for (ErrorMsg err : errs) {
            errIds.add(err.getId());
        }
        List<DynamicObject> left = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (!errIds.contains(bill.getLong("id"))) {
                left.add(bill);
            }
        }
        return left.toArray(new DynamicObject[0]);
    }

    /**
     * 需要重试的单据以重试标识重新放入队列
     */
    private void redispatchRetryBills(String actionName, List<DynamicObject> retryBills) {
        if (retryBills.isEmpty()) {
            return;
        }
        Map<String, String> param = new HashMap<>(4);
        // All retry bills go back as one call for the same action, with only the retry flag as
        // params, through the dispatch service rather than a direct call.
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{actionName, param, retryBills.toArray(new DynamicObject[0])});
    }
}
