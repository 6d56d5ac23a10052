/*
 * Re-derives queue type and sign values on cost records, cost adjustment bills and standard cost
 * difference bills after a queue setting changes, running as a scheduled task. execute reads a
 * cost account, a bill type and an optional book-date range from the job parameters. doExecute
 * then processes the three document kinds in turn, each by streaming matching ids, grouping them
 * into chunks of the configured batch size, loading those objects and handing them to
 * QueueTypeHelper. All of this runs in one new transaction that is marked for rollback on any
 * exception, and the current user gets a message-center notice on failure, or on success when at
 * least one record was counted. doExecuteBak and its helpers instead match cost records against a
 * queue setting's saved filter and optional plugin, and write the values with batched SQL.
 */
package kd.fi.cal.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 序列设置变更后产生的定时任务
 */
public class QueueSettingChangedTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueueSettingChangedTask.class);


    /**
     * Delegates to the base class handler unchanged.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    /**
     * Chunk size for every id set and SQL batch in this task, read once per task instance from the
     * calculation database parameter for balance update batch size; it decides when a chunk is
     * flushed.
     */
    private Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_BALUPDATE_BATCHSIZE);

    /**
     * Entry point called by the scheduler. It expects "costAccountId" as a Long, "billTypeId" as a
     * non-empty String, and optional "beginDate" and "endDate" as strings of epoch milliseconds. A
     * missing or empty map, or a missing account or bill type, only logs an error and returns
     * without touching data.
     */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        if (map == null || map.isEmpty()) {
            logger.error("map is empty");
            return;
        }
        Long costAccountId = (Long) map.get("costAccountId");
        String billTypeId = (String) map.get("billTypeId");
        if (costAccountId == null || StringUtils.isEmpty(billTypeId)) {
            logger.error("costAccountId or billTypeId is null");
            return;
        }
        Date beginDate = null;
        Date endDate = null;
        if (map.get("beginDate") != null) {
            // The date arrives as text holding a millisecond count; a non-numeric string throws
            // NumberFormatException here, before any transaction is opened.
            beginDate = new Date(Long.parseLong((String) map.get("beginDate")));
        }
        if (map.get("endDate") != null) {
            endDate = new Date(Long.parseLong((String) map.get("endDate")));
        }
        // The three processors run inside this new transaction, separate from any caller
        // transaction, so that work done inside the block is rolled back rather than committed
        // when the handle closes after the inner catch marks it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A zero count sends no message at all, so a run that matched nothing stays
                // silent.
                if (doExecute(costAccountId, billTypeId, beginDate, endDate) > 0) {
                    sendSysMsg(ctx, true, map, beginDate, endDate, null);
                }
            } catch (Exception e) {
                logger.error(e);
                // Rollback is marked before the failure notice is sent; the exception is logged
                // and not rethrown, so the task itself ends normally.
                tx.markRollback();
                sendSysMsg(ctx, false, map, beginDate, endDate, e);
            }

        }

    }

    /**
     * Builds and sends one message-center notice, addressed only to the user in ctx. On success
     * the text names the book-date range that was updated; on failure it names the cost account
     * number, the raw bill type id and the request trace id so the failed run can be found in the
     * logs.
     */
    private void sendSysMsg(RequestContext ctx, boolean isSuccess, Map<String, Object> map, Date beginDate, Date endDate, Exception e) {
        // A local instance per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //发送消息提示用户任务完成
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());//通知通道设置
        msgInfo.setEntityNumber("cal_queuesetting");//实体编码
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);//消息接收人
        String title = ResManager.loadKDString("更新序列类型", "QueueSettingChangedTask_0", "fi-cal-business");
        msgInfo.setTitle(title);//标题
        String content = "";
        if (isSuccess) {
            // The wording follows endDate: with an end date the text gives the range from begin to
            // end, without one it says dates after begin. Both variants format beginDate.
            if (endDate != null) {
                content = ResManager.loadKDString("序列类型全部更新成功：已更新记账日期：“%1$s”至“%2$s”的核算成本记录、成本调整单、标准成本差异单！",
                        "QueueSettingChangedTask_1", "fi-cal-business");
                content = String.format(content, sdf.format(beginDate), sdf.format(endDate));
            } else {
                content = ResManager.loadKDString("序列类型全部更新成功：已更新记账日期大于：“%1$s”的核算成本记录、成本调整单、标准成本差异单！",
                        "QueueSettingChangedTask_2", "fi-cal-business");
                content = String.format(content, sdf.format(beginDate));
            }
            msgInfo.setContent(content);
        } else {
            // Looks up the account by the id from the job map only to show its number in the text.
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name"
                    , new QFilter[]{new QFilter("id", QCP.equals, map.get("costAccountId"))});
            content = ResManager.loadKDString("序列类型更新失败：成本账簿：“%1$s”，业务对象：“%2$s”，TraceId：“%3$s”",
                    "QueueSettingChangedTask_3", "fi-cal-business");
            content = String.format(content, costAccountDy.getString("number"), map.get("billTypeId"), ctx.getTraceId());
            msgInfo.setContent(content);
        }
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * Re-assigns queue types on cost records matching getCostRecordFilters and returns how many
     * ids were processed. Example: with batch 500 and 1,200 ids, two full chunks add 500 each and
     * the final chunk of 200 adds its loaded count, for 1,200 when every id loads.
     */
    private long processCostRecord(Long costAccountId, String billTypeId, Date beginDate, Date endDate) {
        long updateCount = 0;
        QFilter[] qFiltersCostRecord = getCostRecordFilters(costAccountId, billTypeId, beginDate, endDate);
        // Property list loaded for each cost record chunk and passed to QueueTypeHelper, covering
        // head fields plus the entry queue type and sign.
        StringBuilder builder = new StringBuilder(100);
        builder.append("id,");//成本记录ID
        builder.append("bizbillid,");//来源单据ID
        builder.append("bizentityobject.id,");//来源单据id
        builder.append("bizentityobject.number,");//来源单据编码
        builder.append("costaccount.id,");//成本账簿id
        builder.append("calbilltype,");//核算单据类型
        builder.append("entry.id,");//核算成本记录子表id
        builder.append("entry.queuetype,");//序列类型
        builder.append("entry.signnum");//正负标记
        // The first query pulls only ids so memory stays bounded; full objects are loaded one
        // chunk at a time.
        try (DataSet cr = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "id", qFiltersCostRecord, null)) {
            // A set, so an id repeated within one chunk is held and loaded once.
            Set<Long> costidset = new HashSet<>(batch);
            for (Row row : cr) {
                costidset.add(row.getLong("id"));
                if (costidset.size() == batch) {
                    // A full chunk adds the chunk size, not the number of objects that actually
                    // loaded.
                    updateCount += batch;
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_costrecord_subentity", builder.toString(),
                            new QFilter[]{new QFilter("id", QCP.in, costidset)});
                    QueueTypeHelper.assignQueueType4CostRecord(dynamicObjects);
                    costidset.clear();
                }
            }
            // Flushes the remainder after the loop; here the count comes from what actually
            // loaded.
            if (!costidset.isEmpty()) {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_costrecord_subentity", builder.toString(),
                        new QFilter[]{new QFilter("id", QCP.in, costidset)});
                QueueTypeHelper.assignQueueType4CostRecord(dynamicObjects);
                updateCount += dynamicObjects.length;
                costidset.clear();
            }
        }
        return updateCount;
    }

    /**
     * Runs the three processors in a fixed order and returns their summed counts, which execute
     * uses to decide whether to notify; an exception from any one of them stops the later ones.
     */
    private long doExecute(Long costAccountId, String billTypeId, Date beginDate, Date endDate) {
        //1.核算成本记录
        long count1 = processCostRecord(costAccountId, billTypeId, beginDate, endDate);
        //2.成本调整单
        long count2 = processCostAdjust(costAccountId, billTypeId, beginDate, endDate);
        //3.标准成本差异单
        long count3 = processStdCostDiff(costAccountId, billTypeId, beginDate, endDate);
        return count1 + count2 + count3;
    }

    /**
     * Same chunk pattern as processCostRecord, applied to cost adjustment bills: it loads head and
     * entryentity fields and calls the adjust helper with the flag false and a null third
     * argument.
     */
    private long processCostAdjust(Long costAccountId, String billTypeId, Date beginDate, Date endDate) {
        long updateCount = 0;
        QFilter[] qFiltersCostAdjust = getCostAdjustFilters(costAccountId, billTypeId, beginDate, endDate);
        StringBuilder builder = new StringBuilder(100);
        builder.append("id,");//成本调整单 ID
        builder.append("biztype,");//业务类型
        builder.append("costaccount.id,");//成本账簿
        builder.append("bookdate,");//记账日期
        builder.append("createtype,");//创建类型
        builder.append("entryentity.id,");//录入子表ID
        builder.append("entryentity.accounttype,");//核算类型
        builder.append("entryentity.queuetype,");//序列类型
        builder.append("entryentity.signnum");//正负标记
        try (DataSet cr = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "id", qFiltersCostAdjust, null)) {
            Set<Long> costidset = new HashSet<>(batch);
            for (Row row : cr) {
                costidset.add(row.getLong("id"));
                if (costidset.size() == batch) {
                    updateCount += batch;
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_costadjustbill", builder.toString(),
                            new QFilter[]{new QFilter("id", QCP.in, costidset)});
                    QueueTypeHelper.assingQueueType4CostAdjust(dynamicObjects, false, null);
                    costidset.clear();
                }
            }
            if (!costidset.isEmpty()) {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_costadjustbill", builder.toString(),
                        new QFilter[]{new QFilter("id", QCP.in, costidset)});
                QueueTypeHelper.assingQueueType4CostAdjust(dynamicObjects, false, null);
                updateCount += dynamicObjects.length;
                costidset.clear();
            }
        }
        return updateCount;
    }

    /**
     * Matches the account and the bill form via billtype.billformid, a book date on or after
     * beginDate and, when endDate is given, strictly before it, and excludes entries whose account
     * type is "D". Given begin B and end E it selects B <= bookdate < E; without E the range is
     * open-ended.
     */
    private QFilter[] getCostAdjustFilters(Long costaccountId, String billEntityId, Date beginDate, Date endDate) {
        QFilter costaccount = new QFilter("costaccount.id", QCP.equals, costaccountId);
        QFilter bizentityobject = new QFilter("billtype.billformid", QCP.equals, billEntityId);
        QFilter bookdate = new QFilter("bookdate", QCP.large_equals, beginDate);
        if (endDate != null) {
            bookdate.and(new QFilter("bookdate", QCP.less_than, endDate));
        }
        QFilter entry_accounttype = new QFilter("entryentity.accounttype", QCP.not_equals, "D");
        return new QFilter[]{costaccount, bizentityobject, bookdate, entry_accounttype};
    }


    /**
     * Builds the same four conditions as getCostAdjustFilters, for standard cost difference bills.
     */
    private QFilter[] getStdCostDiffFilters(Long costaccountId, String billEntityId, Date beginDate, Date endDate) {
        QFilter costaccount = new QFilter("costaccount.id", QCP.equals, costaccountId);
        QFilter bizentityobject = new QFilter("billtype.billformid", QCP.equals, billEntityId);
        QFilter bookdate = new QFilter("bookdate", QCP.large_equals, beginDate);
        if (endDate != null) {
            bookdate.and(new QFilter("bookdate", QCP.less_than, endDate));
        }
        QFilter entry_accounttype = new QFilter("entryentity.accounttype", QCP.not_equals, "D");
        return new QFilter[]{costaccount, bizentityobject, bookdate, entry_accounttype};
    }

    /**
     * Standard cost difference bills go through the same helper as cost adjustment bills, but with
     * the flag set to true; the loaded field list also adds calorg.
     */
    private long processStdCostDiff(Long costAccountId, String billTypeId, Date beginDate, Date endDate) {
        long updateCount = 0;
        QFilter[] qFiltersStdCostDiff = getStdCostDiffFilters(costAccountId, billTypeId, beginDate, endDate);
        StringBuilder builder = new StringBuilder(100);
        builder.append("id,");//标准成本差异单 ID
        builder.append("biztype,");//业务类型
        builder.append("costaccount.id,");//成本账簿
        builder.append("bookdate,");//记账日期
        builder.append("calorg,");//核算组织
        builder.append("createtype,");//创建类型
        builder.append("entryentity.id,");//录入子表ID
        builder.append("entryentity.accounttype,");//核算类型
        builder.append("entryentity.queuetype,");//序列类型
        builder.append("entryentity.signnum");//正负标记
        try (DataSet cr = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "id", qFiltersStdCostDiff, null)) {
            Set<Long> costidset = new HashSet<>(batch);
            for (Row row : cr) {
                costidset.add(row.getLong("id"));
                if (costidset.size() == batch) {
                    updateCount += batch;
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_stdcostdiffbill", builder.toString(),
                            new QFilter[]{new QFilter("id", QCP.in, costidset)});
                    QueueTypeHelper.assingQueueType4CostAdjust(dynamicObjects, true, null);
                    costidset.clear();
                }
            }
            if (!costidset.isEmpty()) {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cal_stdcostdiffbill", builder.toString(),
                        new QFilter[]{new QFilter("id", QCP.in, costidset)});
                QueueTypeHelper.assingQueueType4CostAdjust(dynamicObjects, true, null);
                updateCount += dynamicObjects.length;
                costidset.clear();
            }
        }
        return updateCount;
    }


    /**
     * Alternative path driven by a queue setting object. The first pass maps each source bill id
     * to a cost record id and, chunk by chunk, collects into matchSet the cost records whose bills
     * pass the setting's filter and plugin. The second pass re-reads the records and writes queue
     * type and sign straight to t_cal_calcostrecordentry. It returns the number of rows sent to
     * the database.
     */
    private long doExecuteBak(DynamicObject queuesetting, Date beginDate, Date endDate) {
        long updateCount = 0;
        String billEntityId = queuesetting.getString("billtype.id");
        Long costaccountId = queuesetting.getLong("costaccount.id");
        QFilter[] qFilters = getCostRecordFilters(costaccountId, billEntityId, beginDate, endDate);
        try (DataSet cr = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "id,bizbillid", qFilters, null)) {
            Map<Long, Long> billId2costRecordMap = new HashMap<>();
            Set<Long> matchSet = new HashSet<>();
            Set<Long> billIdTempSet = new HashSet<>();
            for (Row row : cr) {
                Long id = row.getLong("id");
                Long billId = row.getLong("bizbillid");
                // A bill id seen on several rows keeps only the cost record id of the last row
                // read, so matchSet receives that one id per bill.
                billId2costRecordMap.put(billId, id);//记录成本记录ID以及来源单据ID的关系，方便后续使用时不需要再过滤查一次
                billIdTempSet.add(billId);
                if (billIdTempSet.size() == batch) {
                    packageMatchSet(queuesetting, billIdTempSet, matchSet, billId2costRecordMap);
                    billIdTempSet.clear();
                }
            }
            if (!billIdTempSet.isEmpty()) {
                packageMatchSet(queuesetting, billIdTempSet, matchSet, billId2costRecordMap);
                billIdTempSet.clear();
            }
            billId2costRecordMap.clear();//使用完后清空
            //找到对应的来源单据后，根据匹配情况修改核算成本记录子表上的序列类型
            //1.查询核算成本记录子表上的序列类型字段
            try (DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_subentity", getBillSelects(), qFilters, null)) {
                List<Object[]> needUpdateData = new ArrayList<>(2000);
                // Each row array must follow the placeholder order: queue type, sign, entry id,
                // head id.
                String settingSql = "update t_cal_calcostrecordentry set fqueuetype = ?,fsignnum=? where fentryid = ? and fid = ?";
                boolean isEnable = queuesetting.getBoolean("enable");
                for (Row row : costRecordDS) {
                    Object[] obj = new Object[4];
                    if (matchSet.contains(row.getLong("id"))) {
                        //匹配到，则更新为 队列设置里面设置的序列类型,如果队列设置未启用，则按照核算成本记录上的核算单据类型更新，1为正数，-1为负数
                        if (isEnable) {
                            // A setting value of "A" becomes "0" and "B" becomes "1"; any other
                            // value leaves the queue type null.
                            String settingQueue = queuesetting.getString("queuetype");
                            String queueType = null;
                            if ("A".equals(settingQueue)) {
                                queueType = "0";
                            } else if (("B").equals(settingQueue)) {
                                queueType = "1";
                            }
                            obj[0] = queueType;
                            obj[1] = -1;//负数
                            obj[2] = row.get("entry.id");
                            obj[3] = row.get("id");
                        } else {
                            // Only "IN" and "OUT" are mapped here, to "0" and "1"; any other bill
                            // type leaves the queue type null, unlike the unmatched branch, where
                            // everything except "IN" becomes "1".
                            String settingQueue = row.getString("calbilltype");
                            String queueType = null;
                            if (("IN").equals(settingQueue)) {
                                queueType = "0";
                            } else if (("OUT").equals(settingQueue)) {
                                queueType = "1";
                            }
                            obj[0] = queueType;
                            obj[1] = 1;//正数
                            obj[2] = row.get("entry.id");
                            obj[3] = row.get("id");
                        }
                        needUpdateData.add(obj);
                    } else {
                        //未匹配到，则按核算单据类型更新：入库为0，其余为1
                        obj[0] = converterCalbilltype2QueueType(row.getString("calbilltype"));
                        obj[1] = 1;//正数
                        obj[2] = row.get("entry.id");
                        obj[3] = row.get("id");
                        needUpdateData.add(obj);
                    }
                    // Flushes only once the buffer exceeds the batch size, so with batch 500 each
                    // batch holds 501 rows.
                    if (needUpdateData.size() > batch) {
                        updateCount += needUpdateData.size();
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), settingSql, needUpdateData);
                        needUpdateData.clear();
                    }
                }
                // Sends the leftover rows after the loop.
                if (needUpdateData.size() > 0) {
                    updateCount += needUpdateData.size();
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), settingSql, needUpdateData);
                    needUpdateData.clear();
                }
            }
        }

        return updateCount;
    }

    /**
     * 批量匹配数据,并将配匹的核算成本记录id放入matchSet集合
     */
    private void packageMatchSet(DynamicObject queuesetting, Set<Long> billIdTempSet, Set<Long> matchSet, Map<Long, Long> billId2costRecordMap) {
        String billType = queuesetting.getString("billtype.id");
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(billType);
        String filterstr = queuesetting.getString("filterstr_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterstr,
                FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        // The filter is rebuilt from the JSON for every chunk, and its list gets this chunk's id
        // condition appended before the query.
        filterBuilder.buildFilter();
        List<QFilter> list = filterBuilder.getQFilters();
        boolean hasPlugin = hasPlugin(queuesetting);
        QFilter qf = new QFilter("id", QCP.in, billIdTempSet);
        list.add(qf);
        DynamicObjectCollection billDys = QueryServiceHelper.query(billType, "id", list.toArray(new QFilter[0]));
        if(billDys != null){
            // Collected as a set only for the plugin call.
            Set<Long> existBillIdsTemp = new HashSet<>(billDys.size());
            for (int i = 0; i < billDys.size(); i++) {
                existBillIdsTemp.add(billDys.get(i).getLong("id"));
            }
            if (!hasPlugin) {
                for (int i = 0; i < billDys.size(); i++) {
                    matchSet.add(billId2costRecordMap.get(billDys.get(i).getLong("id")));
                }
            } else {
                //有插件的话，再判断
                Map<Long, Boolean> matchPlugin = isMatchPlugin(queuesetting, existBillIdsTemp);
                for (Map.Entry<Long, Boolean> matchEntry : matchPlugin.entrySet()) {
                    if (matchEntry.getValue()) {
                        matchSet.add(billId2costRecordMap.get(matchEntry.getKey()));
                    }
                }
            }
        }

    }

    //公共过滤获取

    /**
     * 核算成本记录QFilter公共获取
     */
    private static QFilter[] getCostRecordFilters(Long costaccountId, String billEntityId, Date beginDate, Date endDate) {
        QFilter costaccount = new QFilter("costaccount.id", QCP.equals, costaccountId);
        QFilter bizentityobject = new QFilter("bizentityobject", QCP.equals, billEntityId);
        QFilter bookdate = new QFilter("bookdate", QCP.large_equals, beginDate);
        if (endDate != null) {
            bookdate.and(new QFilter("bookdate", QCP.less_than, endDate));
        }
        QFilter entry_accounttype = new QFilter("entry.accounttype", QCP.not_equals, "D");
        return new QFilter[]{costaccount, bizentityobject, bookdate, entry_accounttype};
    }

    /**
     * 判断是否满足插件
     */
    private Map<Long, Boolean> isMatchPlugin(DynamicObject settingInfo, Set<Long> billids) {
        String bizPlugin = settingInfo.getString("bizplugin.plugin");
        if (bizPlugin == null) {
            Map<Long, Boolean> resultMap = new HashMap<>(billids.size());
            for (Long billid : billids) {
                resultMap.put(billid, Boolean.FALSE);
            }
            return resultMap;
        }
        try {
            String bizEntity = settingInfo.getString("billtype.id");
            IBizPlugin pluginImpl =
                    (IBizPlugin) TypesContainer.getOrRegisterSingletonInstance(bizPlugin);
            Map<Long, Boolean> resultMap = new HashMap<>(billids.size());
            for (Long billid : billids) {
                Map map = new HashMap<>(16);
                map.put("bizentitynumber", bizEntity);
                map.put("billid", billid);
                Boolean result = (Boolean) pluginImpl.doPlugin(map, null);
                logger.info("bizPlugin:" + bizPlugin +
                        ";bizEntity:" + ";billId:" + billid + ";result：" + result);
                resultMap.put(billid, result);
            }
            return resultMap;
        } catch (Exception e) {
            throw new KDBizException(CommonUtils.getLogMessage(e, 0));
        }
    }

    /**
     * 判断是否有插件
     */
    private boolean hasPlugin(DynamicObject settingInfo) {
        String bizPlugin = settingInfo.getString("bizplugin.plugin");
        if (bizPlugin == null) {
            return false;
        }
        return true;
    }


    /**
     * 根据单据类型 转换为序列类型
     */
    private String converterCalbilltype2QueueType(String calbilltype) {
        if (("IN").equals(calbilltype)) {
            return "0";
        }
        return "1";
    }

    /**
     * 需要查询的字段
     */
    private String getBillSelects() {
        StringBuilder builder = new StringBuilder();
        builder.append("id,");//成本记录ID
        builder.append("bizbillid,");//来源单据ID
        builder.append("calbilltype,");//核算单据类型
        builder.append("entry.id,");//核算成本记录子表id
        builder.append("entry.queuetype,");//序列类型
        builder.append("entry.signnum");//正负标记
        return builder.toString();
    }

    /**
     * Returning true lets the scheduler reschedule this task.
     */
    @Override
    public boolean isSupportReSchedule() {
        return true;
    }

}
