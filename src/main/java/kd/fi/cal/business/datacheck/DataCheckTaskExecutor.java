/*
 * Runs each check item of a data-check task in turn, records every item's outcome in a
 * DataCheckResult, and may then send a message-center notice. Both commitSync forms follow the
 * same path for each entry. They call beginRun, create the plugin, run collectExceptionObj inside
 * a fresh Algo context, map the returned objects to a status, and finish with afterRun or
 * dealRuntimeException. Each item's status value is gathered in a set, and sendMsgAfterCheck uses
 * that set to choose between a success notice and one naming the highest level found. commit runs
 * the single-parameter form on a pooled worker thread.
 */
package kd.fi.cal.business.datacheck;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 存货核算检查任务执行器
 */
public class DataCheckTaskExecutor {

    private static final Log logger = LogFactory.getLog(DataCheckTaskExecutor.class);
    /**
     * Matched as a substring of an entry's plugin name; for matching entries the current check
     * item id is written into the parameter before the plugin runs.
     */
    private static final String CUSTOMPLUGINNAME = "CustomDataCheck";

    // 立即执行，同步的
    public DataCheckResult commitSync(DataCheckTask task, DataCheckParam param) {
        // 初始化检查任务
        task.setInfo(task.getInfo(param));// 封装任务汇总信息

        // Runs every entry of the task with one shared parameter and returns the filled result. A
        // failing plugin is recorded and the loop moves on to the next entry, so one bad item does
        // not stop the rest.
        DataCheckResult result = new DataCheckResult(task);
        List<DataCheckTaskEntry> entryList = task.getCheckTaskEntry();
        Set<String> resultStatusSet = new HashSet<>(16);
        // 遍历每个检查项
        int size = entryList.size();
        for (int i = 0; i < size; i++) {

            // Passed to afterRun and dealRuntimeException so the result can tell which call is the
            // final one; with three entries, only i == 2 gives true.
            boolean isLastItem = (i == size - 1);
            DataCheckTaskEntry entry = entryList.get(i);

            logger.info("存货核算检查项" + entry.getPlugin() + "-start");
            // Used only for the end log line; the integer division by 1000 means a check that
            // finishes in under a second logs "0s".
            Long startTime = System.currentTimeMillis();
            List<ExceptionObj> objList = null;

            // beginRun comes before plugin creation, so a failure inside createDataCheck still
            // follows a beginRun for the same item id.
            result.beginRun(entry.getCheckItemId());
            IDataCheck dataCheck = null;
            try {
                dataCheck = entry.createDataCheck();// 初始化检查项
                if (entry.getPlugin().contains(CUSTOMPLUGINNAME)) {
                    param.setCurrentItemId(entry.getCheckItemId());
                }
                // The try-with-resources closes the Algo context after the check, including when
                // collectExceptionObj throws.
                try (AlgoContext ctx = Algo.newContext()) {
                    objList = dataCheck.collectExceptionObj(param);// 执行检查
                }
            } catch (Throwable e) {
                String msg = null;
                if (e instanceof ClassNotFoundException) {
                    msg = ResManager.loadKDString("巡检计划的检查任务中的检查项配置的插件不存在。", "DataCheckTaskExecutor_0",
                            "fi-cal-business", new Object[0]);
                    result.dealRuntimeException(entry.getCheckItemId(), msg, isLastItem);
                } else if (e instanceof KDBizException) {
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(), msg, isLastItem);
                } else {
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(), e.getClass().getName() + ":" + msg, isLastItem);
                }
                // dataCheck is still null when createDataCheck itself threw, so no error log line
                // is written in that case.
                if (dataCheck != null) {
                    logger.error("存货核算检查项检查插件" + dataCheck.getClass().getName() + "运行异常", e);
                }
                // 检查结果状态集合增加异常
                resultStatusSet.add(ResultStatus.EXCEPTION.getValue());
                continue;
            }

            // A non-empty list gives ERROR when the entry's alarm level is ERROR and WARNING
            // otherwise. ERROR drops to WARNING when every object is marked scmBizFinSkip. For
            // example, three marked objects on an ERROR item give WARNING, but if one of them is
            // unmarked the item stays ERROR.
            ResultStatus status = null;
            if (objList != null && !objList.isEmpty()) {
                if (AlarmLevel.ERROR == entry.getAlarmLevel()) {
                    status = ResultStatus.ERROR;
                } else {
                    status = ResultStatus.WARNING;
                }

                if (ResultStatus.ERROR == status && isAllScmBizFinSkip(objList)) {
                    status = ResultStatus.WARNING;
                }

                // 根据DB参数获取限制数量
                objList = objList.subList(0, Math.min(objList.size(),
                    CalDbParamServiceHelper.getInteger(CalDbParamConstant.CHECK_ERROR_LIMIT)));

                // The list handed over was cut to at most the CHECK_ERROR_LIMIT database
                // parameter, after the status was already chosen from the full list; 500 found
                // with a limit of 100 passes the first 100.
                result.afterRun(entry.getCheckItemId(), status, entry.getTips(), objList, isLastItem);

            } else {
                // Both a null and an empty list count as SUCCESS; the list is passed on unchanged,
                // possibly null.
                status = ResultStatus.SUCCESS;
                result.afterRun(entry.getCheckItemId(), status, entry.getTips(), objList, isLastItem);
            }
            // Holds distinct status values only, so ten warning items and one error item leave two
            // values.
            resultStatusSet.add(status.getValue());
            logger.info("存货核算检查项" + entry.getPlugin() + "-end-"
                    + ((System.currentTimeMillis() - startTime) / 1000) + "s");
        }

        /** 发送提醒消息 */
        sendMsgAfterCheck(param, resultStatusSet, result);

        return result;
    }

    // 立即执行，同步的
    public DataCheckResult commitSync(DataCheckTask task, List<DataCheckParam> paramList) {
        // 初始化检查任务
        task.setInfo(task.getInfo(paramList));// 封装任务汇总信息

        // Same flow for several parameters, with these differences: every parameter gets the
        // current item id, and the plugin receives the whole list. A KDBizException gets the
        // class-name prefix like any other failure, and the found list is not cut to the error
        // limit. Only the first parameter's message settings are used, so an empty paramList fails
        // at get(0).
        DataCheckResult result = new DataCheckResult(task);
        List<DataCheckTaskEntry> entryList = task.getCheckTaskEntry();
        int size = entryList.size();
        Set<String> resultStatusSet = new HashSet<>(16);
        // 遍历每个检查项
        for (int i = 0; i < size; i++) {
            boolean isLastItem = (i == size - 1);
            DataCheckTaskEntry entry = entryList.get(i);

            logger.info("存货核算检查项" + entry.getPlugin() + "-start");
            Long startTime = System.currentTimeMillis();
            List<ExceptionObj> objList = null;

            result.beginRun(entry.getCheckItemId());
            IDataCheck dataCheck = null;
            try {
                dataCheck = entry.createDataCheck();// 初始化检查项
                if (entry.getPlugin().contains(CUSTOMPLUGINNAME)) {
                    // Each parameter in the list is tagged, since the plugin receives all of them
                    // in one call.
                    for (DataCheckParam param : paramList) {
                        param.setCurrentItemId(entry.getCheckItemId());
                    }
                }
                try (AlgoContext ctx = Algo.newContext()) {
                    objList = dataCheck.collectExceptionObj(paramList);// 执行检查
                }
            } catch (Throwable e) {
                String msg = null;
                if (e instanceof ClassNotFoundException) {//  巡检计划的检查任务中的检查项配置的插件不存在。
                    msg = ResManager.loadKDString("巡检计划的检查任务中的检查项配置的插件不存在。", "DataCheckTaskExecutor_0",
                            "fi-cal-business", new Object[0]);
                    result.dealRuntimeException(entry.getCheckItemId(), msg, isLastItem);
                } else {
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(), e.getClass().getName() + ":" + msg, isLastItem);
                }
                if (dataCheck != null) {
                    logger.error("存货核算检查项检查插件" + dataCheck.getClass().getName() + "运行异常", e);
                }
                resultStatusSet.add(ResultStatus.EXCEPTION.getValue());
                continue;
            }

            ResultStatus status = null;
            if (objList != null && !objList.isEmpty()) {
                if (AlarmLevel.ERROR == entry.getAlarmLevel()) {
                    status = ResultStatus.ERROR;
                } else {
                    status = ResultStatus.WARNING;
                }

                if (ResultStatus.ERROR == status && isAllScmBizFinSkip(objList)) {
                    status = ResultStatus.WARNING;
                }
                result.afterRun(entry.getCheckItemId(), status, entry.getTips(), objList, isLastItem);
            } else {
                status = ResultStatus.SUCCESS;
                result.afterRun(entry.getCheckItemId(), status, entry.getTips(), objList, isLastItem);
            }
            resultStatusSet.add(status.getValue());
            logger.info("存货核算检查项" + entry.getPlugin() + "-end-"
                    + ((System.currentTimeMillis() - startTime) / 1000) + "s");
        }

        /** 发送提醒消息 */
        sendMsgAfterCheck(paramList.get(0), resultStatusSet, result);
        return result;
    }

    /**
     * Returns true only for a non-empty list in which every element is non-null and marked; a
     * single null or unmarked element gives false.
     */
    private boolean isAllScmBizFinSkip(List<ExceptionObj> objList) {
        if (objList == null || objList.isEmpty()) {
            return false;
        }
        for (ExceptionObj obj : objList) {
            if (obj == null || !obj.isScmBizFinSkip()) {
                return false;
            }
        }
        return true;
    }

    // 巡检结束后发送消息
    private void sendMsgAfterCheck(DataCheckParam param, Set<String> resultStatusSet, DataCheckResult result) {
        // Returns without sending when there are no receivers or msgStatus is blank. Otherwise it
        // reads the saved result record and picks a template from the collected statuses. It sends
        // only when msgStatus contains one of those status values.
        Set<Long> msgReceiverIds = param.getMsgReceiver();
        String msgStatus = param.getMsgStatus();
        if (msgReceiverIds == null || msgReceiverIds.isEmpty() || msgStatus == null
                || msgStatus.trim().isEmpty()) {// 未配置消息
            return;
        }

        // 获取巡检信息
        Long resultId = result.getResult().getLong("id");
        // Looks up the stored result by the id DataCheckResult holds. The loop keeps the last
        // row's values, and if no row matches, the three strings stay empty.
        DataSet resultDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result",
                "checktime,checktask.name,user.name", new QFilter("id", "=", resultId).toArray(), null);
        String checkTimeStr = "";
        String taskName = "";
        String checkUserName = "";
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Row row : resultDs) {
            checkTimeStr = sdf.format(row.getDate("checktime"));
            taskName = row.getString("checktask.name");
            checkUserName = row.getString("user.name");
        }

        // 模板 当巡检结果是“正常”，消息模板：时间+任务名称+正常
        // 模板 当巡检结果是“其他”，消息模板：时间+任务名称+检查出的状态
        boolean isSend = false;//是否发送
        String msgTitle = null;
        String msgContent = null;

        // 巡检情况成功
        String successTitle = String.format(ResManager.loadKDString("“%1$s”巡检“%2$s”检查成功。", "DataCheckTaskExecutor_1", "fi-cal-business", new Object[0]), checkTimeStr, taskName);
        // Both success texts are formatted at this point even when they end up unused.
        String successMsg = String.format(ResManager.loadKDString("“%1$s”巡检“%2$s”检查成功。检查用户“%3$s”请到“财务云>存货核算>后台监控>检查结果”查看详细信息进行处理。", "DataCheckTaskExecutor_4", "fi-cal-business", new Object[0]), checkTimeStr, taskName, checkUserName);

        // 巡检情况为异常，警告和错误
        String otherTitle = ResManager.loadKDString("“%1$s”巡检“%2$s”发现有“%3$s”数据，请处理。", "DataCheckTaskExecutor_2", "fi-cal-business", new Object[0]);
        // The non-success templates stay unformatted until the level name is known.
        String otherMsg = ResManager.loadKDString("“%1$s”巡检“%2$s”发现有“%3$s”数据，检查用户“%4$s”请到“财务云>存货核算>后台监控>检查结果”查看详细信息进行处理。", "DataCheckTaskExecutor_3", "fi-cal-business", new Object[0]);


        // True unless the set holds exactly SUCCESS. For example, {SUCCESS, WARNING} enters this
        // branch. An empty set from a task with no entries also enters it, but then nothing
        // matches and nothing is sent.
        if (resultStatusSet.size() != 1 || !resultStatusSet.contains(ResultStatus.SUCCESS.getValue())) {// 发现有数据
            for (String resultStatus : resultStatusSet) {
                // A plain substring test on the configured status string; any one found status
                // that appears in it is enough to send.
                if (msgStatus.contains(resultStatus)) {
                    isSend = true;
                    break;
                }
            }

            // The level shown is the highest present, in the order EXCEPTION, ERROR, WARNING. So
            // {WARNING, EXCEPTION} names EXCEPTION even when msgStatus only lists WARNING.
            if (isSend) {// 按发现结果的最高级别展示提醒内容
                String levelName = "";
                if (resultStatusSet.contains(ResultStatus.EXCEPTION.getValue())) {
                    levelName = ResultStatus.EXCEPTION.getName();
                } else if (resultStatusSet.contains(ResultStatus.ERROR.getValue())) {
                    levelName = ResultStatus.ERROR.getName();
                } else if (resultStatusSet.contains(ResultStatus.WARNING.getValue())) {
                    levelName = ResultStatus.WARNING.getName();
                }
                msgTitle = String.format(otherTitle, checkTimeStr, taskName, levelName);
                msgContent = String.format(otherMsg, checkTimeStr, taskName, levelName, checkUserName);
            }
        } else if (msgStatus.contains(ResultStatus.SUCCESS.getValue())) {// 巡检成功
            isSend = true;
            msgTitle = successTitle;
            msgContent = successMsg;
        }

        // 发送消息
        if (isSend && msgTitle != null) {
            // Sent over the MC channel to all receivers, with the result id as business data. The
            // content link targets the result form for both desktop and mobile, with src=cal.
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setUserIds(Arrays.asList(msgReceiverIds.toArray(new Long[0])));
            msgInfo.setNotifyType(MessageChannels.MC.getNumber());
            msgInfo.setTitle(msgTitle);
            msgInfo.setContent(msgContent);

            String formId = "cal_datacheck_result";
            String mobFormId = formId;
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("src", "cal");
            Map<String, Object> builMessageUrl =
                    MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, resultId, paramMap);
            // The link is read from the "data" entry of the map returned by builMessageUrl.
            String url = (String) builMessageUrl.get("data");
            msgInfo.setContentUrl(url);
            msgInfo.setBizDataId(resultId);
            msgInfo.setEntityNumber(formId);
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * Returns at once and discards the result. The caller's RequestContext is captured on this
     * thread and handed to the worker. The same task and param objects are used on the worker
     * thread, where commitSync writes to both through setInfo and setCurrentItemId.
     */
    public void commit(final DataCheckTask task, final DataCheckParam param) {
        MaccThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                DataCheckTaskExecutor.this.commitSync(task, param);
            }
        }, MaccTaskType.CAL_DATACHECKTASK_EXECUTOR, RequestContext.get());
    }

}
