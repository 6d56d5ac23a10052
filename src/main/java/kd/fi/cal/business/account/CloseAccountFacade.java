/*
 * Closes and reopens inventory costing periods per owner by keeping a chain of close records in
 * cal_closeaccounttable. Each new close becomes the owner's leaf, and the previous leaf is
 * demoted. doCloseAccount locks every owner in the request and drops owners whose last close is
 * not earlier than the requested date. It then takes either the settle path, which runs no data
 * checks, or the normal path, which creates a cal_task, runs configured data checks, moves bill
 * dates into the next period and saves the close record in its own transaction. doUnCloseAccount
 * deletes the leaf record and restores its predecessor. Results go to cal_closeaccountlog rows per
 * accounting org and to batched app logs; setSettle and setSettleTaskId must be called before
 * doCloseAccount to take the settle path.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CloseAccountFacade {
    private final static Log logger = LogFactory.getLog(CloseAccountFacade.class);

    /**
     * When true, doCloseAccount takes the settle path without data checks, and addSuccessLog
     * writes its rows as already successful with a settle prefix in the date message.
     */
    private boolean settle = false;

    /**
     * Task id stamped on the log rows written by the settle path; the normal path uses the id of
     * the cal_task it creates instead.
     */
    private Long settleTaskId = 0L;


    /**
     * Prefix of the distributed lock key; the owner id is appended, so each lock covers one owner
     * within the account returned by CacheKeyUtil.getAcctId.
     */
    private String DLOCK_KEY = "closeAccount_cal_" + CacheKeyUtil.getAcctId();

    /**
     * Returns owner id to error message only for owners whose close failed or whose check did not
     * pass; the settle path returns an empty map. All work runs inside one required transaction,
     * and the locks are released when that transaction ends, because unLock registers a commit
     * listener instead of unlocking at once.
     */
    @SdkDeprecated
    public Map<Long, String> doCloseAccount(CloseAccountParam[] params) {

        Map<Long, String> map = new HashMap<>(16);
        Set<Long> ownerIds = this.getAllOwnerIds(params);
        List<DLock> locks = new ArrayList<>(16);
        try (TXHandle txHandle = TX.required()) {
            try {
                // Locks are acquired before the last close dates are read, so another call holding
                // any of these owners' locks has ended its transaction before the date filter
                // runs.
                this.addLock(ownerIds, locks);
                // A repeated request for a date already closed is dropped here and does nothing
                // further.
                params = this.getNeedCloseAccountParams(params, ownerIds);
                if (settle) {
                    this.doCloseAccountSettle(params);
                } else {
                    map = this.doCloseAccountNotSettle(params);
                }
            } finally {
                this.unLock(locks);
            }
        }
        return map;

    }

    /**
     * For each param a fresh facade, whose settle flag is false, moves bill dates and saves the
     * close record. This instance writes the log so the rows get the settle marking and
     * settleTaskId. No data check and no per-owner transaction is used, so an exception from one
     * owner propagates out of doCloseAccount and stops the remaining owners.
     */
    private void doCloseAccountSettle(CloseAccountParam[] params) {
        if (params == null || params.length < 1) {
            logger.info("核算关账参数为空");
            return;
        }

        for (CloseAccountParam closeAccountParam : params) {
            CloseAccountFacade closeActFacade = new CloseAccountFacade();
            if (closeAccountParam.isUpdateSaveBill()) {
                closeActFacade.updateInvDate(closeAccountParam, "A");
            }
            if (closeAccountParam.isUpdateSubmitBill()) {
                closeActFacade.updateInvDate(closeAccountParam, "B");
            }
            closeActFacade.closeAccount(closeAccountParam);
            this.addSuccessLog(closeAccountParam, "A", settleTaskId);
        }

    }

    /**
     * 获取实际可关账的参数对象
     *
     * @param params 所有可关账的参数对象
     * @return 实际可关账的参数对象
     */
    private CloseAccountParam[] getNeedCloseAccountParams(CloseAccountParam[] params, Set<Long> ownerIds) {

        // Builds owner id to the close date of its latest record; owners with no record get no
        // entry.
        Map<Long, Date> ownerIdLasDateMap = new HashMap<>(16);
        Map<Long, DynamicObject> ownerIdLastCloseAcctDycMap = CloseAccountParamBuilder.getOwnerIdLastCloseAcctDycMap(ownerIds);
        for (Map.Entry<Long, DynamicObject> ownerIdLastDyc : ownerIdLastCloseAcctDycMap.entrySet()) {
            Long ownerId = ownerIdLastDyc.getKey();
            DynamicObject lastDycValue = ownerIdLastDyc.getValue();
            if (lastDycValue == null) {
                continue;
            }
            Date lastCloseDate = lastDycValue.getDate("closedate");
            ownerIdLasDateMap.put(ownerId, lastCloseDate);
        }

        List<CloseAccountParam> newParams = new ArrayList<>(16);
        for (CloseAccountParam param : params) {
            long ownerId = param.getOwnerid();
            Date lastDate = ownerIdLasDateMap.get(ownerId);
            // Example: if an owner's last close date equals the requested close date, before
            // returns false and the param is dropped; a param for an owner with no record is
            // always kept.
            if (lastDate == null || lastDate.before(param.getCloseDate())) {
                newParams.add(param);
            }
        }

        params = newParams.toArray(new CloseAccountParam[0]);
        return params;
    }

    /**
     * Each owner is handled independently, so one owner's failure does not stop the rest. Per
     * owner the order is: create a cal_task, write pending log rows, run checks, then move dates
     * and save the close in a new transaction, mark the task ended, and finalise the log rows.
     */
    private Map<Long, String> doCloseAccountNotSettle(CloseAccountParam[] params) {
        Map<Long, String> map = new HashMap<>(16);
        if (params == null || params.length < 1) {
            logger.info("核算关账参数为空");
            return map;
        }

        List<CalLogInfo> logInfos = new ArrayList<>();
        for (CloseAccountParam param : params) {
            if (param == null) {
                continue;
            }
            String errorMsg = null;
            boolean isError = false;

            // The task id links the log rows and the data check results to this close attempt.
            DynamicObject taskInfo = this.createTask(param.getOwner().getString("number"));
            Long calTaskId = taskInfo.getLong("id");
            try {
                // Writes the log rows as unsuccessful with a running status; addLog later finds
                // the same rows by owner, dates and close type and finalises them.
                this.addSuccessLog(param, "A", calTaskId);
                boolean isPassCheck = this.doCloseAccountCheck(param, calTaskId);
                // A failed check skips the close. The continue still runs the finally block, so
                // the task is marked ended, but no app log entry is added for this owner.
                if (!isPassCheck) {
                    this.addLog(param, "checkfail", "A");
                    map.put(param.getOwnerid(), ResManager.loadKDString("关账检查未通过，请联查日志并在详情中查看检查结果。", "CloseAccountFacade_15", "fi-cal-business"));
                    continue;
                }
                // requiresNew gives each owner its own transaction, so a rollback here undoes only
                // this owner's date changes and close record, not the task and log rows written
                // before it.
                try (TXHandle t = TX.requiresNew()) {
                    try {
                        if (param.isUpdateSaveBill()) {
                            this.updateInvDate(param, "A");
                        }
                        if (param.isUpdateSubmitBill()) {
                            this.updateInvDate(param, "B");
                        }
                        closeAccount(param);
                    } catch (Exception e) {
                        t.setRollback(true);
                        // Rethrown after setting the rollback flag, so the outer catch records the
                        // error for this owner.
                        throw e;
                    }
                }
            } catch (Exception e) {
                isError = true;
                // Exceptions without a message, such as a NullPointerException, are described by
                // their stack trace, so the returned map still gets a readable entry.
                if (e.getMessage() != null) {
                    errorMsg = e.getMessage();
                } else {
                    StringBuilder sb = new StringBuilder();
                    StackTraceElement[] errs = e.getStackTrace();
                    for (StackTraceElement err : errs) {
                        sb.append(err).append('\n');
                    }
                    errorMsg = sb.toString();
                }
            } finally {
                // Runs after success, failure and check failure alike, setting the task's status
                // to "A" with an end time in each case.
                this.updateTaskStatus(calTaskId);
            }
            if (isError) {
                if (errorMsg == null) {
                    errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "CloseAccountFacade_0", "fi-cal-business");
                }
                // addLog only tests the message for null: the rows are marked unsuccessful and the
                // text "error" is not stored.
                this.addLog(param, "error", "A");
                map.put(param.getOwnerid(), errorMsg);
            } else {
                this.addLog(param, null, "A");
            }

            String msg = String.format(ResManager.loadKDString("货主【%1$s】关账", "CloseAccountFacade_19", "fi-cal-business"), param.getOwner().getString("name"));
            // App log entries are collected and written once after the loop as a single batch.
            logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_closeaccount", msg, param.getOwnerid()));
        }
        CalLogUtils.addBatchLog(logInfos);

        return map;
    }


    /**
     * 关账时对多个货主加锁， 解决关账互锁问题
     *
     * @param ownerIds 参与关账的货主集合
     * @param locks    保存锁的集合
     */
    private List<DLock> addLock(Set<Long> ownerIds, List<DLock> locks) {
        // Sorting gives every caller the same acquisition order. With owners {2,1} in one call and
        // {1,2} in another, both lock 1 first, so two closes cannot each hold one owner while
        // waiting for the other.
        List<Long> ownerIdList = new ArrayList<>(ownerIds);
        Collections.sort(ownerIdList);

        for (Long ownerId : ownerIdList) {
            DLock lock = DLock.createReentrant(DLOCK_KEY + ownerId, "doCloseAccount");
            locks.add(lock);
            lock.lock();
        }
        return locks;
    }

    /**
     * 关账事务结束后，释放所有锁
     *
     * @param locks 保存锁的集合
     */
    private void unLock(List<DLock> locks) {
        // The release is deferred to the end of the current transaction, whether committed or
        // rolled back, so the locks outlive this finally block. This must run inside the
        // transaction that doCloseAccount opened.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                for (DLock lock : locks) {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Duplicate owner ids in params collapse to one, so each owner is locked once.
     */
    private Set<Long> getAllOwnerIds(CloseAccountParam[] params) {
        Set<Long> ownerIds = new HashSet<>(16);
        for (CloseAccountParam param : params) {
            long ownerId = param.getOwnerid();
            ownerIds.add(ownerId);
        }
        return ownerIds;
    }

    /**
     * Takes no locks and applies no date filter or checks. Each owner is reopened in its own new
     * transaction, and its log rows use close type "B" with task id 0. Returns owner id to error
     * message only for failed owners.
     */
    @SdkDeprecated
    public Map<Long, String> doUnCloseAccount(CloseAccountParam[] params) {
        List<CalLogInfo> logInfos = new ArrayList<>();
        Map<Long, String> map = new HashMap<>();
        for (CloseAccountParam param : params) {
            if (param != null) {
                this.addSuccessLog(param, "B", 0L);
                String errorMsg = null;
                boolean isError = false;
                try (TXHandle t = TX.requiresNew()) {
                    try {
                        unCloseAccount(param);
                    } catch (Exception e) {
                        t.setRollback(true);
                        isError = true;
                        if (e.getMessage() != null) {
                            errorMsg = e.getMessage();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            StackTraceElement[] errs = e.getStackTrace();
                            for (StackTraceElement err : errs) {
                                sb.append(err).append('\n');
                            }
                            errorMsg = sb.toString();
                        }
                    }
                }
                if (isError) {
                    if (errorMsg == null) {
                        errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "CloseAccountFacade_0", "fi-cal-business");
                    }
                    // The actual message is passed here, but addLog only tests it for null and
                    // stores the outcome, not the text.
                    this.addLog(param, errorMsg, "B");
                    map.put(param.getOwnerid(), errorMsg);
                } else {
                    this.addLog(param, null, "B");
                }
                String msg = String.format(ResManager.loadKDString("货主【%1$s】反关账", "CloseAccountFacade_22", "fi-cal-business"), param.getOwner().getString("name"));
                logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_closeaccount", msg, param.getOwnerid()));
            }
        }
        CalLogUtils.addBatchLog(logInfos);
        return map;
    }


    /**
     * Saves the close record without checks or bill date changes; the settle path calls this once
     * per param.
     */
    public void closeAccount(CloseAccountParam param) {
        this.saveCloseAccount(param);
    }

    private void unCloseAccount(CloseAccountParam param) {
        this.deleteCloseAccount(param);
    }


    /**
     * Returns true when no check items are configured under key "C". Otherwise it builds a data
     * check task from the configured items, runs it synchronously and reads its results back by
     * calTaskId. Any result entry with status B or C fails the close.
     */
    public boolean doCloseAccountCheck(CloseAccountParam param, Long calTaskId) {

        boolean isPassCheck = true;
        if (param.getCheckItems().get("C") != null) {

            // Values are alarm level codes keyed by check item id; they are turned into AlarmLevel
            // values below.
            Map<Long, String> checkItems = (Map<Long, String>) param.getCheckItems().get("C");
            DynamicObject owner = (DynamicObject) param.getOwner();
            // The check range runs from the previous close date to the requested close date.
            Date startDate = (Date) param.getLastCloseDate();
            Date endDate = param.getCloseDate();

            DataCheckParam checkParam = new DataCheckParam();
            Set<Long> orgSet = new HashSet<Long>(1);
            orgSet.add(((DynamicObject) owner).getLong("id"));
            checkParam.setCalorg(orgSet);
            checkParam.setStartDate(startDate);
            checkParam.setEndDate(endDate);
            checkParam.setMsgStatus(",A,B,C");
            Set<Long> msgReceivers = new HashSet<>(16);
            msgReceivers.add(Long.valueOf(RequestContext.get().getUserId()));
            checkParam.setMsgReceiver(msgReceivers);

            DataCheckTask task = new DataCheckTask();
            // Only items that load become entries, so an id in checkItems with no
            // cal_datacheck_item row adds nothing.
            Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache(
                    "cal_datacheck_item",
                    "plugin,tips",
                    new QFilter("id", "in", checkItems.keySet()).toArray()
            );
            for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
                DynamicObject checkItem = checkItemEntry.getValue();
                Long checkItemId = (Long) checkItemEntry.getKey();
                task.addDataCheckTaskEntry(new DataCheckTaskEntry(
                        checkItemId,
                        checkItem.getString("plugin"),
                        checkItem.getString("tips"),
                        AlarmLevel.getByValue(checkItems.get(checkItemId))
                ));
            }
            DataSet ownerSet = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    "bos_org",
                    "id,name",
                    new QFilter("id", "in", Long.valueOf(param.getOwner().getLong("id"))).toArray(),
                    null
            );
            String ownerNames = getNamesString(ownerSet);
            // getCheckStatus filters results on this plan id and on the task id set below, so both
            // values must stay in step with it.
            task.setPlanId(calTaskId);
            task.setPlanType("cal_task");
            task.setTaskId(1255063777360084992L);
            task.setOwner(ownerNames);
            task.setCalorg(ownerNames);
            task.setPurpose("C");

            DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
            executor.commitSync(task, checkParam);

            isPassCheck = getCheckStatus(1255063777360084992L, calTaskId);
        }
        return isPassCheck;
    }

    /**
     * 关账时将期间内单据的记账日期更新到下一核算期
     *
     * @param billStatus A-已暂存，B-已提交
     */
    public void updateInvDate(CloseAccountParam param, String billStatus) {

        // The bill status service is asked for this owner's bills dated from the last close date
        // to the close date in the given status. Its map values are sets of bill ids, merged
        // below; a null or empty result means nothing to move.
        Date closeDate = param.getCloseDate();
        Long ownerId = param.getOwnerid();

        Map<String,Object> paramMap = new HashMap<>(16);
        paramMap.put("ownerId", ownerId);
        paramMap.put("beginDate", param.getLastCloseDate());
        paramMap.put("endDate", closeDate);
        paramMap.put("billStatus", billStatus);
        paramMap.put("isUpdate", "1");
        Map<String, Set<Long>> map = null;

        // The service call runs in a new transaction of its own, separate from the caller's.
        try (TXHandle t = TX.requiresNew()) {
            map = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvBillStatusService", "bizBillStatusCheck",
                    new Object[]{paramMap});
        }
        if (map == null || map.isEmpty()) {
            return;
        }
        Set<Long> billIdSet = new HashSet<>(16);
        Set<Long> accountIdSet = new HashSet<>(16);
        Set<Long> inCalBillIdSet = new HashSet<>(16);
        Set<Long> outCalBillIdSet = new HashSet<>(16);

        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            Set<Long> billIds = entry.getValue();
            billIdSet.addAll(billIds);
        }

        //本期的截止日期+1天，取其当天的开始时间
        Date nextDate = DateUtils.addDateTime(closeDate, 5, 1);
        nextDate = DateUtils.getDayStartTime(nextDate);
        Date finalNextDate = nextDate;
        // Bill ids are processed in chunks of 1000 to bound each IN filter. accountIdSet is reset
        // per chunk, but inCalBillIdSet and outCalBillIdSet keep their ids across chunks, so a
        // later chunk's update statements also include ids gathered in earlier chunks.
        Lists.partition(new ArrayList<Long>(billIdSet), 1000).forEach(tmpList -> {
            accountIdSet.clear();

            DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                    "id,costaccount,bookdate,period,writeoffdate,writeoffperiod,isinitbill,calbilltype,calbillid,bizdate",
                    new QFilter("bizbillid", "in", tmpList).toArray());
            for (DynamicObject costRecord : costRecords) {

                accountIdSet.add(costRecord.getLong("costaccount_id"));
            }
            if (accountIdSet.isEmpty()) {
                // Inside the lambda this return only skips the current chunk.
                return;
            }
            // When parameter INV0004 is enabled, the business date moves together with the book
            // date on both cost records and calc bills.
            boolean isBizDateEqualBookDate = ScmParamsHelper.isEnable("INV0004");
            //当前核算期

            Map<Long, DynamicObject> accountCRTPeriodMap = PeriodHelper.getCurrentPeriods(new HashSet<Long>(accountIdSet));
            // Accounts with no period containing the next date are absent here. Their cost records
            // keep their period fields but are still saved below.
            Map<Long, DynamicObject> accountNXTPeriodMap = this.getAccountPeriodMap(accountIdSet, finalNextDate);

            for (DynamicObject costRecord : costRecords) {

                Long costAccountId = costRecord.getLong("costaccount_id");
                //该成本账簿下一日期所在的核算期
                DynamicObject period = accountNXTPeriodMap.get(costAccountId);
                if (period != null) {
                    Date bookdate = finalNextDate;
                    Long periodId = (period.getLong("id"));
                    Date writeOffDate = finalNextDate;
                    Long writeoffPeriodid = (period.getLong("id"));

                    Boolean isInitBill = costRecord.getBoolean("isinitbill");
                    // Initial-balance records keep their book date; only their period and
                    // write-off fields move. Example: if the next date falls before the begin date
                    // of the account's current period, the record gets the current period, with
                    // that period's begin date as write-off date. Records whose account has no
                    // current period are skipped.
                    if (isInitBill) {
                        DynamicObject currentPeriod = accountCRTPeriodMap.get(costAccountId);
                        if (currentPeriod == null) {
                            continue;
                        }
                        Date crtFirstDate = currentPeriod.getDate("begindate");

                        //初始化单据：下一日期早于当前核算期开始日期时，取当前核算期
                        if (finalNextDate.before(crtFirstDate)) {
                            periodId = (currentPeriod.getLong("id"));
                            writeOffDate = (crtFirstDate);
                            writeoffPeriodid = (currentPeriod.getLong("id"));
                        }
                    }
                    costRecord.set("period", periodId);
                    costRecord.set("writeoffdate", writeOffDate);
                    costRecord.set("writeoffperiod", writeoffPeriodid);
                    if (!isInitBill) {
                        costRecord.set("bookdate", bookdate);

                        if (isBizDateEqualBookDate) {
                            costRecord.set("bizdate", bookdate);
                        }
                        String calBillType = costRecord.getString("calbilltype");
                        // Only non-initial records queue their calc bills for the header date
                        // update. Records of calc bill type "IN" go to the in-bill set, and every
                        // other type goes to the out-bill set.
                        if ("IN".equals(calBillType)) {
                            inCalBillIdSet.add(costRecord.getLong("calbillid"));
                        } else {
                            outCalBillIdSet.add(costRecord.getLong("calbillid"));
                        }
                    }
                }
            }
            if (costRecords.length > 0) {
                SaveServiceHelper.save(costRecords);
            }
            // Each statement has a single placeholder and is run once, bound to the next day's
            // start time; the bill ids are written inline.
            String updateInBillSql = this.getUpdateBillSql(inCalBillIdSet, "t_cal_incalbill","fbookdate");
            String updateOutBillSql = this.getUpdateBillSql(outCalBillIdSet, "t_cal_outcalbill","fbookdate");
            List<Object[]> updateParams = new ArrayList<>(16);
            updateParams.add(new Object[]{finalNextDate});
            if (updateInBillSql != null) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInBillSql, updateParams);
                if (isBizDateEqualBookDate) {
                    updateInBillSql = this.getUpdateBillSql(inCalBillIdSet, "t_cal_incalbill","fbizdate");
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInBillSql, updateParams);
                }
            }
            if (updateOutBillSql != null) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutBillSql, updateParams);
                if (isBizDateEqualBookDate) {
                    updateOutBillSql = this.getUpdateBillSql(outCalBillIdSet, "t_cal_outcalbill","fbizdate");
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutBillSql, updateParams);
                }
            }
        });

    }

    /**
     * The new record becomes the owner's leaf, with its close date cut to day start. If a previous
     * leaf exists, the new record links to it through previousid and the previous leaf is demoted,
     * so each owner keeps one chain ending in its latest close.
     */
    private void saveCloseAccount(CloseAccountParam param) {
        DynamicObject owner = (DynamicObject) param.getOwner();
        // Keys are owner primary keys as strings, so for one owner the map holds at most one
        // record; if several leaf rows existed, the last one loaded wins.
        Map<String, DynamicObject> map = this.getLeafCloseAccountMap(owner.getLong("id"));
        String key = owner.getPkValue().toString();
        DynamicObject peviousInfo = map.get(key);
        Date closeDate = param.getCloseDate();
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_closeaccounttable");
        info.set("owner", owner);
        info.set("closedate", DateUtils.getDayStartTime(closeDate));
        info.set("isleaf", Boolean.TRUE);
        // closelongdate holds the current time of the close, while closedate holds the period end.
        info.set("closelongdate", new Date());
        if (peviousInfo != null) {
            info.set("previousid", peviousInfo.getPkValue());
            peviousInfo.set("isleaf", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[]{info});
            SaveServiceHelper.save(new DynamicObject[]{peviousInfo});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }

    /**
     * Reverses saveCloseAccount: the owner's leaf rows are deleted, and the rows named by their
     * previousid are set back to leaves.
     */
    private void deleteCloseAccount(CloseAccountParam param) {
        QFilter q = new QFilter("isleaf", "=", Boolean.TRUE);
        q.and("owner", "=", param.getOwnerid());
        Set<Long> idSet = new HashSet<>();
        Set<Long> previousIdSet = new HashSet<>();
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "id,previousid", new QFilter[]{q});
        for (DynamicObject info : coll) {
            idSet.add(info.getLong("id"));
            previousIdSet.add(info.getLong("previousid"));
        }
        DynamicObject[] previousInfos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,isleaf", new QFilter[]{new QFilter("id", "in", previousIdSet)});
        for (DynamicObject info : previousInfos) {
            info.set("isleaf", Boolean.TRUE);
        }
        // The delete runs before the restored rows are saved; both run in the caller's
        // transaction.
        DeleteServiceHelper.delete("cal_closeaccounttable", new QFilter[]{new QFilter("id", "in", idSet)});
        SaveServiceHelper.save(previousInfos);
    }

    /**
     * Loads the owner's current leaf close rows, keyed by the owner id as a string.
     */
    private Map<String, DynamicObject> getLeafCloseAccountMap(long ownerid) {
        QFilter q = new QFilter("owner", "=", ownerid);
        q.and("isleaf", "=", Boolean.TRUE);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,owner,isleaf,closedate", new QFilter[]{q});
        Map<String, DynamicObject> map = new HashMap<>(64);
        for (DynamicObject info : infos) {
            map.put(info.getDynamicObject("owner").getPkValue().toString(), info);
        }
        return map;
    }

    /**
     * 批量保存关账日志
     */
    private void addSuccessLog(CloseAccountParam param, String closeType, Long taskId) {
        // Writes or refreshes one cal_closeaccountlog row per accounting org of the owner. Rows
        // are matched by owner, expected date, close type and, when present, the last close date,
        // and then by org. Close type "A" is a close and "B" a reopen.
        DynamicObject owner = param.getOwner();
        Date closeDate = param.getCloseDate();
        Date lastCloseDate = param.getLastCloseDate();
        String msg = ResManager.loadKDString("关账到", "CloseAccountFacade_16", "fi-cal-business");

        if ("B".equals(closeType)) {
            msg = ResManager.loadKDString("反关账到", "CloseAccountFacade_17", "fi-cal-business");
        }

        Long[] calOrgIds = AccountingSysHelper.getCalOrgIds((Long) owner.getPkValue());
        QFilter q = new QFilter("owner", "=", owner.getPkValue());
        q.and("expectdate", "=", closeDate);
        if (lastCloseDate != null) {
            q.and("lastdate", "=", lastCloseDate);
        }
        q.and("closetype", "=", closeType);
        DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_closeaccountlog", "success,operationtime,operationuser,checkresult,taskid,org,queryscheme", new QFilter[]{q});

        Map<Long, DynamicObject> calOrgCloseLogMap = new HashMap<>(16);
        for (DynamicObject existsLog : existsLogs) {
            DynamicObject calOrgDyc = existsLog.getDynamicObject("org");
            if (calOrgDyc != null) {
                calOrgCloseLogMap.put((Long) (calOrgDyc.getPkValue()), existsLog);
            }
        }

        List<DynamicObject> newCLoseLogDycs = new ArrayList<>(16);
        for (Long calOrgId : calOrgIds) {
            DynamicObject closeLogDyc = calOrgCloseLogMap.get(calOrgId);
            if (closeLogDyc == null) {

                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_closeaccountlog");
                String dateMsg = "";
                // For a close the message reads last date, close text, new date, or starts at the
                // close text when there is no previous close. Only new rows get the task id here.
                if ("A".equals(closeType)) {
                    if (lastCloseDate == null) {
                        dateMsg = msg + getDateString(closeDate);
                    } else {
                        dateMsg = getDateString(lastCloseDate) + msg + getDateString(closeDate);
                    }
                    log.set("taskid", taskId);
                } else {
                    // For a reopen, the end date shown is the latest close date among the owner's
                    // non-leaf rows, which is the close the owner falls back to. If there are no
                    // non-leaf rows, only the last close date is shown.
                    QFilter accountTableQ = new QFilter("owner", "=", owner.getPkValue());
                    accountTableQ.and("isleaf", "=", Boolean.FALSE);

                    DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable", "id,calorg,costaccount,owner,isleaf,closedate", new QFilter[]{accountTableQ});
                    if (infos.length <= 0) {
                        dateMsg = msg + getDateString(lastCloseDate);
                    } else {
                        Date maxLastDate = null;
                        for (DynamicObject info : infos) {
                            Date date = info.getDate("closedate");
                            if (maxLastDate == null) {
                                maxLastDate = date;
                            } else if (maxLastDate.before(date)) {
                                maxLastDate = date;
                            }
                        }
                        dateMsg = getDateString(lastCloseDate) + msg + getDateString(maxLastDate);
                    }
                }
                if (settle) {
                    String settleMsg = ResManager.loadKDString("【来源结账】", "CloseAccountFacade_24", "fi-cal-business");
                    dateMsg = settleMsg + dateMsg;
                }
                log.set("owner", owner);
                log.set("lastdate", lastCloseDate);
                log.set("expectdate", closeDate);
                log.set("closetype", closeType);
                log.set("operationtime", new Date());
                log.set("operationuser", RequestContext.get().getUserId());
                // In settle mode the row is final at once. Otherwise it stays unsuccessful and
                // running until addLog updates it.
                if (settle) {
                    log.set("checkresult",ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business"));
                    log.set("success", Boolean.TRUE);
                } else {
                    log.set("success", Boolean.FALSE);
                    log.set("checkresult",ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business"));
                }

                log.set("datemsg", dateMsg);
                log.set("org", calOrgId);
                log.set("queryscheme", param.getQuerySchemeId());
                newCLoseLogDycs.add(log);

            } else {
                // Existing rows are reused and reset, so repeated attempts for the same dates keep
                // one row per org.
                closeLogDyc.set("operationtime", new Date());
                closeLogDyc.set("operationuser", RequestContext.get().getUserId());
                if (settle) {
                    closeLogDyc.set("success", Boolean.TRUE);
                    closeLogDyc.set("checkresult",ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business"));
                } else {
                    closeLogDyc.set("success", Boolean.FALSE);
                    closeLogDyc.set("checkresult",ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business"));
                }
                closeLogDyc.set("taskid", taskId);
                closeLogDyc.set("queryscheme", param.getQuerySchemeId());
            }
        }

        if (newCLoseLogDycs.size() > 0) {
            SaveServiceHelper.save(newCLoseLogDycs.toArray(new DynamicObject[0]));
        }
        // calOrgCloseLogMap holds only the reused rows, which are saved apart from the new ones.
        if (calOrgCloseLogMap.size() > 0) {
            SaveServiceHelper.save(calOrgCloseLogMap.values().toArray(new DynamicObject[0]));
        }

    }

    /**
     * Finalises the rows addSuccessLog wrote, found by the same owner, dates and close type across
     * all orgs. A non-null errorMsg marks them failed without storing its text. Nothing is saved
     * when no rows match.
     */
    private void addLog(CloseAccountParam param, String errorMsg, String closeType) {
        DynamicObject owner = param.getOwner();
        Date closeDate = param.getCloseDate();
        Date lastCloseDate = param.getLastCloseDate();

        if ("B".equals(closeType)) {
            closeDate = param.getCloseDate();
        }
        QFilter q = new QFilter("owner", "=", owner.getPkValue());
        q.and("expectdate", "=", closeDate);
        if (lastCloseDate != null) {
            q.and("lastdate", "=", lastCloseDate);
        }
        q.and("closetype", "=", closeType);
        DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_closeaccountlog", "success,checkresult", new QFilter[]{q});
        if (existsLogs.length > 0) {
            for (DynamicObject existsLog : existsLogs) {
                existsLog.set("checkresult",ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business"));
                if (errorMsg == null) {
                    existsLog.set("success", Boolean.TRUE);
                } else {
                    existsLog.set("success", Boolean.FALSE);
                }
            }

            SaveServiceHelper.save(existsLogs);
        }

    }

    /**
     * Formats as year-month-day, creating a new formatter on each call.
     */
    private String getDateString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * The task is saved with status "B"; updateTaskStatus later moves it to "A" with an end time.
     */
    private DynamicObject createTask(String ownerNumber) {
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
        taskInfo.set("name", String.format(ResManager.loadKDString("货主【%1$s】关账", "CloseAccountFacade_23", "fi-cal-business"), ownerNumber));
        taskInfo.set("starttime", TimeServiceHelper.now());
        taskInfo.set("creator_id", RequestContext.get().getUserId());
        taskInfo.set("status", "B");
        taskInfo.set("tasktype", "B");
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        return taskInfo;
    }

    /**
     * Joins the names with commas and trims the trailing comma through CommonUtils.
     */
    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        for (Row row : dataSet) {
            names.append(row.getString("name"));
            names.append(',');
        }
        return CommonUtils.trimComma(names.toString());
    }

    /**
     * The first entry with status B or C ends the scan with false. When there are no result rows
     * at all, the check counts as passed.
     */
    private boolean getCheckStatus(Long checkTaskId, Long calTaskId) {
        boolean isPassCheck = true;

        QFilter q = new QFilter("checkplan", "=", calTaskId);
        q.and("checktask", "=", checkTaskId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_datacheck_result",
                "id,entryentity.entrystatus",
                q.toArray(),
                null);
        for (Row row : checkResultDataSet) {
            String result = row.getString("entryentity.entrystatus");
            if ("B".equals(result) || "C".equals(result)) {
                isPassCheck = false;
                break;
            }
        }
        return isPassCheck;
    }

    private void updateTaskStatus(Long calTaskId) {
        // Reloads the task by id with only status and end time, so the save writes just those
        // fields.
        DynamicObject reloadTaskInfo = BusinessDataServiceHelper.loadSingle(calTaskId, "cal_task", "status,endtime");
        reloadTaskInfo.set("status", "A");
        reloadTaskInfo.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{reloadTaskInfo});
    }

    /**
     * Does one period lookup per cost account; accounts with no period for the date are left out
     * of the map.
     */
    private Map<Long, DynamicObject> getAccountPeriodMap(Set<Long> accountIdSet, Date nextDate) {
        Map<Long, DynamicObject> accountNextPeriodMap = new HashMap<>(16);

        for (Long costAccountId : accountIdSet) {
            DynamicObject period = PeriodHelper.getPeriodByDate(nextDate, costAccountId);
            if (period != null) {
                accountNextPeriodMap.put(costAccountId, period);
            }
        }

        return accountNextPeriodMap;
    }

    /**
     * Returns null for an empty id set, so callers skip the statement. Example: ids {5,7} on
     * t_cal_incalbill and fbookdate give "update t_cal_incalbill set fbookdate = ? where fid in
     * (5,7)", with the ids in set iteration order.
     */
    private String getUpdateBillSql(Set<Long> billIdSet, String tableName,String field) {
        if (billIdSet.isEmpty()) {
            return null;
        }
        StringBuilder billIdBuilder = new StringBuilder();
        for (Long inId : billIdSet) {
            billIdBuilder.append(inId.toString());
            billIdBuilder.append(',');
        }
        String billIdString = CommonUtils.trimComma(billIdBuilder.toString());
        return "update " + tableName + " set " + field + " = ? where fid in (" + billIdString + ")";
    }
    /**
     * Must be called before doCloseAccount to choose the settle path, and it also changes how
     * addSuccessLog marks rows.
     */
    public void setSettle(boolean settle) {
        this.settle = settle;
    }
    public void setSettleTaskId(Long settleTaskId) {
        this.settleTaskId = settleTaskId;
    }



}
