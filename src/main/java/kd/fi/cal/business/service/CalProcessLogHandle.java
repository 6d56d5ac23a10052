/*
 * Records the start and end of a costing action in cal_businesslog rows, one per business bill or
 * one row with no bill. beforeActionLog finds rows that match the service type and action, or
 * creates them, marks them as calculating, lets LogBizTimeResolver stamp them, and saves them in a
 * new transaction. It then returns the saved rows. afterActionLog takes those rows with the error
 * messages, reloads them by id and sets success, closed flag, status and error text per bill. It
 * then saves them and deletes entry rows for the logs that succeeded. Ids passed to
 * setMulErrorBizBillIds stay in the instance and affect every later afterActionLog call.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalStatusEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.LogMessageBuilder;

/**
 * The instance keeps state between calls: ids added through setMulErrorBizBillIds are never
 * removed, so they apply to every later afterActionLog call on the same instance.
 */
public class CalProcessLogHandle {
    private final static Log logger = LogFactory.getLog(CalProcessLogHandle.class);
    /**
     * 数量以上错误的单据集合
     */
    private Set<Long> mulErrorBizBillIds = new HashSet<Long>(16);

    private CalProcessContext calProcessContext;

    /**
     * Returns the saved logs, newly created ones first and then the existing ones. A bill that
     * already has a matching log reuses it; every other bill gets a new log. When no bills are
     * passed, all matching logs are reused, and one log with no bill is created only if none
     * match.
     */
    public DynamicObject[] beforeActionLog(String serviceType, String actionName, Map params,
                                           DynamicObject[] bizBills) {
        // 诊断日志开关
        boolean diagMode = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BEFOREACTIONLOG_DIAG);

        if (diagMode) {
            logger.info("beforeActionLog-DIAG-入口 serviceType={}, actionName={}, bizBillsCount={}, thread={}, params={}",
                    serviceType, actionName, bizBills != null ? bizBills.length : 0,
                    Thread.currentThread().getName(), params);
            if (bizBills != null) {
                for (DynamicObject bill : bizBills) {
                    logger.info("beforeActionLog-DIAG-入口单据 bizbillid={}, billno={}", bill.get("id"),
                            bill.get("billno"));
                }
            }
            // The Throwable is never thrown; it is passed only so the logger prints the current
            // call stack.
            logger.info("beforeActionLog-DIAG-调用栈", new Throwable("beforeActionLog调用栈追踪"));
        }

        Long settleOrgId = null;
        // Only the local reference is replaced, so a caller that passed null still holds null.
        if (params == null) {
            params = new HashMap<>(0);
        }

        // The JSON text is stored on new logs and, for settle and unsettle actions, is also used
        // as an exact-match filter.
        String paramMap = SerializationUtils.toJsonString(params);

        // 查询条件
        QFilter f = new QFilter("servicetype", "=", serviceType);
        f.and(new QFilter("actionname", "=", actionName));
        // costAccount must be absent or a Long; a value of another type throws ClassCastException
        // here.
        Long costAccountId = (Long)params.get("costAccount");
        // For settle or unsettle with a cost account, logs are told apart by their exact parameter
        // JSON. The account's calorg becomes settleOrgId, which is used only when the log with no
        // bill is created below.
        if ("SETTLEACCOUNT".equals(actionName) || "UNSETTLEACCOUNT".equals(actionName)){
            if (costAccountId != null) {
                DynamicObject accountDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{
                        new QFilter("id", "=", costAccountId)});
                if (accountDyc != null) {
                    settleOrgId = accountDyc.getLong("calorg");
                }
                f.and("parammap", "=", paramMap);
            }
        }
        Set idSet = new HashSet<>(16);
        Map<Object, DynamicObject> billIdDycMap = new HashMap<>(16);
        // Without bills there is no bizbillid filter, so every log for this service type and
        // action (and parammap, for settle actions) is loaded.
        if (bizBills != null && bizBills.length > 0) {
            for (DynamicObject bill : bizBills) {
                idSet.add(bill.get("id"));
                billIdDycMap.put(bill.get("id"), bill);
            }
            f.and(new QFilter("bizbillid", "in", idSet));
        }

        // Any non-null retry value turns on the retry limit check below.
        Object retry = params.get("retry");
        String selectProperties = "id,actionname,parammap_tag,parammap,success,exetime,times,bizentityobject,bizbillid,bizbillnumber,org,bizbillid,times,isclose,log,log_tag,biztime,bookdate,calstatus";
        DynamicObject[] logs = BusinessDataServiceHelper.load("cal_businesslog",
                selectProperties,
                new QFilter[]{f});

        if (diagMode) {
            logger.info("beforeActionLog-DIAG-查询已有日志 数量={}, serviceType={}, actionName={}, bizbillids={}, QFilter={}",
                    logs.length, serviceType, actionName, idSet, f.toString());
            for (DynamicObject log : logs) {
                logger.info("beforeActionLog-DIAG-已有日志 logId={}, bizbillid={}, success={}, times={}, calstatus={}",
                        log.getPkValue(), log.getLong("bizbillid"), log.get("success"),
                        log.getInt("times"), log.getString("calstatus"));
            }
        }

        String mainOrgName = "org";

        // The first bill's entity type sets the org field name used for every new log in this
        // call.
        if (bizBills!= null && bizBills.length > 0) {
            String bizEntityNumber = bizBills[0].getDataEntityType().getName();
            MainEntityType type = MetadataServiceHelper.getDataEntityType(bizEntityNumber);
            String entityMainOrgName = type.getMainOrg();
            if (!StringUtils.isEmpty(entityMainOrgName)) {
                mainOrgName = entityMainOrgName;
            }
        }

        Set<Long> hasLogBizBillIds = new HashSet<>(16);
        Integer retryMaxTimes = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SYNC_AUTO_RETRYTIMES);
        for (DynamicObject log : logs) {
            int timse = log.getInt("times");
            // With a limit of 3, a log with times 4 throws when retry is set, while times 3
            // passes. The throw happens before any save, so no log is changed.
            if (timse > retryMaxTimes.intValue() && retry != null) {
                throw new KDBizException(ResManager.loadKDString("重试超过次数限制，待任务自动调度处理。","CalProcessLogHandle_0","fi-cal-business",new Object[0]));
            }
            // '2' marks the log as calculating. An ERROR calstatus is kept; any other status
            // becomes C until afterActionLog settles it.
            log.set("success",Character.valueOf('2'));//计算中
            if (!CalStatusEnum.ERROR.getValue().equals(log.getString("calstatus"))){
                log.set("calstatus", "C"); // 出现了异常在往上抛时，该状态是计算中
            }

            log.set("isclose","0");
            log.set("log","");
            log.set("log_tag","");
            log.set("exetime",new Date());
            hasLogBizBillIds.add(log.getLong("bizbillid"));
            DynamicObject bizBillDyc = billIdDycMap.get(log.get("bizbillid"));
            // The bill number is refreshed from the current bill, except for material write-off,
            // whose number comes from the write-off records when the log is created.
            if (null != bizBillDyc && !ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)){
                log.set("bizbillnumber",bizBillDyc.get("billno"));
            }
        }
        List<DynamicObject> newLogDycs = new ArrayList<DynamicObject>(16);
        if (bizBills != null && bizBills.length > 0) {
            for (DynamicObject bill : bizBills) {
                // A bill that already has a log is skipped, so no bill gets a second log for this
                // action.
                if (hasLogBizBillIds.contains(bill.getLong("id"))) {
                    if (diagMode) {
                        logger.info("beforeActionLog-DIAG-跳过已有日志 bizbillid={}, actionName={}", bill.getLong("id"), actionName);
                    }
                    continue;
                }
                if (diagMode) {
                    logger.info("beforeActionLog-DIAG-新建日志 bizbillid={}, actionName={}, hasLogBizBillIds={}, thread={}",
                            bill.get("id"), actionName, hasLogBizBillIds, Thread.currentThread().getName());
                }
                // The map covers every id in idSet and is empty for any action other than material
                // write-off.
                Map<Long, Set<String>> wfRecordIdOmInBillnoMap = getWfRecordIdOmInBillnoMap(actionName, bizBills, idSet);
                DynamicObject newLogDyc = createLogDyc(serviceType, actionName, paramMap, mainOrgName, bill, wfRecordIdOmInBillnoMap);
                newLogDycs.add(newLogDyc);
            }
        } else if(logs.length < 1){
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
            log.set("servicetype", serviceType);
            log.set("actionname", actionName);
            log.set("parammap_tag", paramMap);
            log.set("parammap",paramMap);
            log.set("success",Character.valueOf('2'));
            log.set("times",0);
            log.set("exetime",new Date());
            if(settleOrgId != null){
                log.set("org",settleOrgId);
            }
            newLogDycs.add(log);
        }

        // New and existing logs are passed together, so whatever the resolver sets on them is
        // persisted by the save below.
        List<DynamicObject> bizTimeLogs = new ArrayList<>(newLogDycs);
        bizTimeLogs.addAll(Arrays.asList(logs));
        LogBizTimeResolver resolver = new LogBizTimeResolver(actionName, bizTimeLogs, bizBills);
        resolver.setBizTime();

        // Runs in its own new transaction, so the calculating state is committed apart from the
        // caller's transaction.
        try(TXHandle h = TX.requiresNew()) {
            try {
                List<DynamicObject> allLogDycs = new ArrayList<>(newLogDycs.size() + logs.length);
                DynamicObject[] newLogDycArray = SaveServiceHelper.save(newLogDycs.toArray(new DynamicObject[0]));
                allLogDycs.addAll(Arrays.asList(newLogDycArray));
                // 保存后可能会产生Id
                logs = SaveServiceHelper.save(logs);
                allLogDycs.addAll(Arrays.asList(logs));
                logs = allLogDycs.toArray(new DynamicObject[allLogDycs.size()]);
            } catch (Exception e) {
                // The rollback covers both saves, so on failure neither the new nor the updated
                // logs are persisted.
                h.markRollback();
                throw e;
            }
        }

        if (diagMode) {
            logger.info("beforeActionLog-DIAG-保存完成 新增日志数={}, 更新日志数={}, 返回总数={}, actionName={}, thread={}",
                    newLogDycs.size(), logs.length - newLogDycs.size(), logs.length,
                    actionName, Thread.currentThread().getName());
        }

        return logs;
    }

    /**
     * Expects the logs returned by beforeActionLog, because only their primary keys are used and
     * the rows are reloaded fresh. errList ids are business bill ids; an empty or null list means
     * every bill succeeded.
     */
    public void afterActionLog(String actionName, DynamicObject[] logs, List<ErrorMsg> errList,
                               DynamicObject[] bizBills) {
        int logsLength = logs.length;
        // An empty array returns at once.
        if (logsLength <= 0){
            logger.info("afterActionLog的日志数量为"+logsLength);
            return;
        }
        Set<Long> bizBillIds = new HashSet<>(16);
        Set idSet = new HashSet<>(logsLength);
        for (DynamicObject log : logs) {
            idSet.add(log.getPkValue());
            // 若单据ID不为0，则把单据Id添加到单据Id集合中
            long bizbillid = log.getLong("bizbillid");
            // The log with no bill stores 0 as bizbillid, so it adds nothing to the set.
            if (bizbillid != 0L){
                bizBillIds.add(bizbillid);
            }
        }

        // 查询计算中的单据
        Map<String, Set<Long>> calIngActionNameBizBillIdsMap =
                (new CalInTimeBufferPoolManager()).getCalIngActionNameBizBillIdsMap(bizBillIds);

        String selectors = "bizentityobject, exetime, success, log, log_tag ,actionname, bizbillid, bizbillnumber, servicetype, parammap,parammap_tag," +
                "isclose,times,biztime,bookdate,calstatus,operation";
        DynamicObject[] newLogs = BusinessDataServiceHelper.load("cal_businesslog", selectors,
                new QFilter[] { new QFilter("id", "in", idSet) });

        Map<Long, ErrorMsg> errIdMap;
        // (取相同业务单据 id 得异常， 拼接所有异常)
        if (errList!=null && errList.size()>0){
            // 存储业务单据 id 得异常映射
            errIdMap = new HashMap<>(errList.size());
            // 若出错的单据Id相同，取出原来的错误信息，添加新的错误信息；若不同，则直接map新错误
            for (ErrorMsg msg : errList){
                // Errors for the same bill are merged into the first ErrorMsg object, which
                // changes that object in the caller's list. For example, messages "A" and "B" for
                // bill 5 become "A\nB".
                ErrorMsg oldMsg = errIdMap.get(msg.getId());
                if (oldMsg == null) {
                    // 不存在，存入错误信息对象
                    errIdMap.put(msg.getId(), msg);
                } else {
                    // 若单据错误信息已存在，则我们对原来的错误信息进行拼接处理。
                    oldMsg.setErrorMsg(oldMsg.getErrorMsg() + "\n" + msg.getErrorMsg());
                }
            }
        } else {
            errIdMap = new HashMap<>(8);
        }

        // 无业务单据的日志
        if (newLogs.length == 1 && newLogs[0].getLong("bizbillid") == 0L){
            if (errList!=null && !errList.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                for (ErrorMsg msg : errList) {
                    errorBuilder.append(msg.getErrorMsg());
                    errorBuilder.append('\n');
                }
                newLogs[0].set("log", null);
                newLogs[0].set("log_tag", null);
                newLogs[0].set("log_tag",errorBuilder.toString());
                // 错误信息最大长度为200
                String log = errorBuilder.toString();
                if (log.length() > 200) {
                    log = log.substring(0,200);
                }
                newLogs[0].set("log",log);
                newLogs[0].set("isclose","");
                newLogs[0].set("isclose","0"); // 非了结
                newLogs[0].set("success","");
                newLogs[0].set("success","0"); // 非成功
            } else {

                newLogs[0].set("log", null);
                newLogs[0].set("log_tag", null);
                newLogs[0].set("isclose","");
                newLogs[0].set("isclose","1"); // 没错误需标记为了结
                newLogs[0].set("success","");
                newLogs[0].set("success","1"); // 成功
            }
            setCalStatus(newLogs[0]);
            newLogs[0].set("exetime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{newLogs[0]});
            return;
        }

        // 若单据错误id列表为空，则日志中错误部分置为空，成功改为1
        // 需要删除对应的分录信息
        Set<Long> delEntLogIds = new HashSet<>(16);
        // With no errors, every log is marked successful and closed, its operation is cleared and
        // its entry rows are queued for deletion.
        if (errIdMap.size() == 0) {
            for (DynamicObject log : newLogs) {
                log.set("log", null);
                log.set("log_tag", null);
                log.set("success", "");
                log.set("success", "1");
                setCalStatus(log, calIngActionNameBizBillIdsMap);
                delEntLogIds.add(log.getLong("id"));
                log.set("isclose","");
                log.set("isclose","1"); // 没错误需标记为了结
                log.set("operation", "");
                log.set("exetime", new Date());
            }
        } else {
            /**
             * 遍历每一个日志，为其赋值错误信息
             * 首先根据单据Id，查询其日志是否存在错误
             *   1、存在，为日志添加错误信息
             *   2、不存在，日志标识为成功
             */
            for (DynamicObject log : newLogs) {
                // Logs are matched to errors by business bill id.
                long id = log.getLong("bizbillid");
                ErrorMsg msg = errIdMap.get(id);
                log.set("log",null);
                log.set("log_tag",null);
                if (msg != null) {
                    log.set("success", "");
                    // A non-empty error type is stored as the success code instead of "0".
                    String errorType = msg.getErrorType();
                    if (StringUtils.isNotEmpty(errorType)) {
                        log.set("success", errorType);
                    } else {
                        log.set("success", "0");
                    }
                    // 有错误信息
                    String logStr = msg.getErrorMsg();
                    if (!StringUtils.isEmpty(logStr)) {
                        // With link info, log_tag holds the text built by LogMessageBuilder and
                        // operation shows the linked-query label; otherwise log_tag holds the raw
                        // message.
                        if (msg.getLinkInfo() != null) {
                            log.set("log_tag", LogMessageBuilder.buildLogTag(logStr, msg.getLinkInfo()));
                            log.set("operation", ResManager.loadKDString("联查处理", "CalProcessLogHandle_1",
                                    "fi-cal-business", new Object[0]));
                        } else {
                            log.set("log_tag", logStr);
                        }
                        // 错误信息最大长度为200
                        if (logStr.length() > 200) {
                            logStr = logStr.substring(0, 200);
                            logStr += "...";
                        }
                        log.set("log", logStr);
                    }
                    log.set("isclose", "");
                    log.set("isclose", "0"); // 非了结
                    // Each failure adds 1 to times, except for bills in mulErrorBizBillIds;
                    // beforeActionLog compares this counter with the retry limit.
                    if (!mulErrorBizBillIds.contains(msg.getId())) {
                        log.set("times", log.getInt("times") + 1);
                    }
                } else {
                    // 没有错误，日志标识为成功
                    log.set("success", "");
                    log.set("success", "1");
                    log.set("isclose", "");
                    log.set("isclose", "1");
                    // Only logs that succeeded have their entry rows deleted; failed logs keep
                    // theirs.
                    delEntLogIds.add(log.getLong("id"));
                    log.set("operation", "");
                }
                // Success "1" gives status A, and any other success code gives a blank. The status
                // is left as reloaded while the bill is still calculating for this action.
                setCalStatus(log, calIngActionNameBizBillIdsMap);
                log.set("exetime",new Date());
            }
        }

        // The save and the entry deletion share one new transaction, so if the deletion fails the
        // log updates are rolled back as well.
        try(TXHandle h = TX.requiresNew()) {
            try {
                // 一次性更新日志的状态，并提交到数据库
                SaveServiceHelper.save(newLogs);
                deleteEntryLog(delEntLogIds);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }

    }

    /**
     * Does nothing for an empty set or when ENTRY_SPLIT_INTIME_CAL is off. Otherwise it deletes
     * the t_cal_businesslogentry rows whose fid is one of the log ids, on the cal route, under a
     * sharding hint built on t_cal_businesslog's fid range.
     */
    private void deleteEntryLog(Set<Long> delEntLogIds) {
        if (delEntLogIds.isEmpty()) {
            return;
        }
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            return;
        }
        try (ShardingHintContext ctx = ShardingHintContext
                .create("t_cal_businesslog", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, delEntLogIds))){
            ctx.set();
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_cal_businesslogentry where ");
            sqlBuilder.appendIn("fid", delEntLogIds.toArray());
            DB.execute(new DBRoute("cal"), sqlBuilder);
        }
    }

    /**
     * 根据计算中得日志,设置单据得计算状态
     *
     * @param log
     * @param calIngActionNameBizBillIdsMap
     */
    private void setCalStatus(DynamicObject log, Map<String, Set<Long>> calIngActionNameBizBillIdsMap) {
        String actionName = log.getString("actionname");
        // Looked up by each log's own action name.
        Set<Long> calIngBizBillIds = calIngActionNameBizBillIdsMap.get(actionName);
        long bizBillId = log.getLong("bizbillid");
        // 若没有计算中，或者单据不在计算中，直接设置计算状态
        if (calIngBizBillIds==null || !calIngBizBillIds.contains(bizBillId)){
            setCalStatus(log);
        }
    }

    /**
     * For material write-off, loads the entries of both write-off record entities for the given
     * ids. For each record, it keeps a bill number from entries whose bill type is im_mdc_ominbill
     * or im_ospurinbill. Any other action gets an empty map.
     */
    private Map<Long, Set<String>> getWfRecordIdOmInBillnoMap(String actionName, DynamicObject[] bizBills, Set idSet) {
        Map<Long, Set<String>> wfRecordIdOmInBillnoMap = new HashMap<>(bizBills.length);
        if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)){
            RowMeta rowMeta1 = ORM.create().createRowMeta("im_mdc_omwrfrecord", "id,entry.billtype.number as entity,entry.billno as billno");
            OrmInput billRuleDs1 = new OrmInput(this.getClass().getName(), "im_mdc_omwrfrecord"
                    , "id,entry.billtype.number as entity,entry.billno as billno"
                    , new QFilter[]{new QFilter("id", "in", idSet)}, rowMeta1);
            RowMeta rowMeta2 = ORM.create().createRowMeta("im_oswfrecord", "id,entry.billtype.number as entity,entry.billno as billno");
            OrmInput billRuleDs2 = new OrmInput(this.getClass().getName(), "im_oswfrecord"
                    , "id,entry.billtype.number as entity,entry.billno as billno"
                    , new QFilter[]{new QFilter("id", "in", idSet)}, rowMeta2);

            // The two inputs are combined into one data set, which is closed in finally even if
            // reading fails.
            DataSet billRuleDs = Algo.create(this.getClass().getName()).createDataSet(new OrmInput[]{billRuleDs1, billRuleDs2});
            try {
                for (Row row : billRuleDs) {
                    if ("im_mdc_ominbill".equals(row.getString("entity")) || "im_ospurinbill".equals(row.getString("entity"))){
                        Long writeOffRecordId = row.getLong("id");
                        Set<String> omInBillNo = wfRecordIdOmInBillnoMap
                                .computeIfAbsent(writeOffRecordId, k -> new HashSet<>(16));
                        // Only the first matching number is kept, so each set holds at most one
                        // bill number.
                        if (omInBillNo.isEmpty()) {
                            omInBillNo.add(row.getString("billno"));
                        }
                    }
                }
            } finally {
                if (billRuleDs != null) {
                    billRuleDs.close();
                }
            }
        }
        return wfRecordIdOmInBillnoMap;
    }

    /**
     * Builds an unsaved log in the calculating state with times 0. For material write-off, the
     * bill number comes from the write-off map, or from wfnumber when the map has none, and org
     * comes from org_id.
     */
    private DynamicObject createLogDyc(String serviceType, String actionName, String paramMap, String mainOrgName,
                                       DynamicObject bill, Map<Long, Set<String>> wfRecordIdOmInBillnoMap) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("times", 0);

        log.set("success",Character.valueOf('2'));//计算中
        log.set("calstatus", "C"); // 出现了异常在往上抛时，该状态是计算中
        log.set("exetime",new Date());
        log.set("bizentityobject", bill.getDataEntityType().getName());
        log.set("bizbillid", bill.get("id"));
        if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)){
            Set<String> omInBillNos = wfRecordIdOmInBillnoMap.get(bill.get("id"));
            if (null != omInBillNos && omInBillNos.size() > 0){
                log.set("bizbillnumber",String.join(",", omInBillNos));
            } else {
                log.set("bizbillnumber",bill.get("wfnumber"));
            }
            log.set("org", bill.getLong("org_id"));
        } else {
            log.set("bizbillnumber",bill.get("billno"));
        }
        // This check runs for every action, so for material write-off a bill that has the main org
        // property has org_id replaced by that value.
        boolean hasOrgProperty = bill.getDataEntityType().getProperties().get(mainOrgName) != null;
        if (hasOrgProperty) {
            log.set("org", bill.get(mainOrgName));
        }
        return log;
    }

    /**
     * Adds to the set instead of replacing it; a null or empty list changes nothing.
     */
    public void setMulErrorBizBillIds(List<ErrorMsg> mulErrorMsg) {
        if(mulErrorMsg != null && !mulErrorMsg.isEmpty()){
            for (ErrorMsg errorMsg : mulErrorMsg) {
                mulErrorBizBillIds.add(errorMsg.getId());
            }
        }
    }

    public void setCalProcessContext(CalProcessContext calProcessContext) {
        this.calProcessContext = calProcessContext;
    }

    /**
     * Only success "1" counts as complete. Codes "0", "2" and any error type all give a blank
     * status.
     */
    private void setCalStatus(DynamicObject log) {
        if ("1".equals(log.getString("success"))){
            log.set("calstatus", "A"); // 计算完成
        } else {
            log.set("calstatus", " ");  // 计算状态为空
        }
    }
}
