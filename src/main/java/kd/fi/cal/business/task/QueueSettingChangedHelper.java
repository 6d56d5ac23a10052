/*
 * Splits a cost account's current period into windows of a configured number of days and
 * dispatches one background job per window, plus a final job with no end. separateTask checks its
 * inputs and reads the period's begin and end dates. It widens them to whole days in the system
 * time zone and walks forward one window at a time, passing each window's parameters to
 * dispatchTask. dispatchTask wraps the parameters in a JobInfo carrying the current request's user
 * and language and hands it to JobClient.
 */
package kd.fi.cal.business.task;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class QueueSettingChangedHelper {

    private static final Log logger = LogFactory.getLog(QueueSettingChangedHelper.class);

    public static final String ISREFRESHCOSTRECORD = "isrefreshcostrecord";
    /**
     * Time-of-day applied by getEndOfDay; it has no fractional seconds.
     */
    private static final LocalTime ENDOFDAY = LocalTime.of(23, 59, 59);

    /**
     * 获取时间戳所在日期结束时间
     */
    private static Date getEndOfDay(Date periodEndDate) {
        // The conversion uses the system default zone, so the day boundary follows the server's
        // clock rather than UTC.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(periodEndDate.getTime()), ZoneId.systemDefault());
        LocalDateTime endOfDay = localDateTime.with(ENDOFDAY);
        return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取时间戳所在日期开始时间
     */
    private static Date getStartOfDay(Date periodBeginDate) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(periodBeginDate.getTime()), ZoneId.systemDefault());
        LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
        return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 拆分任务执行
     */
    public static void separateTask(Long costAccountId, String billTypeId) {
        // Bad input is logged and returns without dispatching any job.
        if (costAccountId == null || billTypeId == null || billTypeId.isEmpty()) {
            logger.error("costAccountId is null or billTypeId is null");
            return;
        }
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            logger.error("getCurrentPeriod by account id is null;" + costAccountId);
            return;
        }
        Date periodBeginDate = currentPeriod.getDate("begindate");
        Date periodEndDate = currentPeriod.getDate("enddate");
        if (periodBeginDate == null || periodEndDate == null) {
            logger.error("period periodBeginDate or periodEndDate is null;" + costAccountId);
            return;
        }
        // 计算一次任务时间跨度
        Long days = CalDbParamServiceHelper.getLong(CalDbParamConstant.QUEUESETTING_CHANGED_UPDATE_COSTRECORD);
        // Window length in milliseconds, for example days = 3 gives 259200000.
        long increaseFactor = 86400000L * days;
        long beginTime = getStartOfDay(periodBeginDate).getTime();
        long endTime = getEndOfDay(periodEndDate).getTime();
        long nextBeginDate = beginTime;
        // Worked trace with days = 3 and a period from day 1 to day 10: the windows are [d1, d4),
        // [d4, d7) and [d7, d10). The next end, d13, passes endTime, so the last window is d10 to
        // 23:59:59 on day 10.
        long nextEndDate = beginTime + increaseFactor;
        // 拆分任务，按配置的天数跨度分配一个任务
        while (nextBeginDate < endTime) {
            Map<String, Object> jobParams = new HashMap<>(16);
            jobParams.put("costAccountId", costAccountId);
            jobParams.put("billTypeId", billTypeId);
            // Begin and end are passed as epoch-millisecond strings.
            jobParams.put("beginDate", String.valueOf(nextBeginDate));
            if (nextEndDate < endTime) {
                jobParams.put("endDate", String.valueOf(nextEndDate));
                dispatchTask(jobParams);
                nextBeginDate = nextEndDate;
                nextEndDate = nextEndDate + increaseFactor;
            } else {
                // This is the last bounded window, clipped to endTime, and it stops the loop.
                jobParams.put("endDate", String.valueOf(endTime));
                dispatchTask(jobParams);
                nextBeginDate = endTime;
            }
        }
        // 期末之后不限结束时间的任务
        Map<String, Object> jobParams = new HashMap<>(16);
        jobParams.put("costAccountId", costAccountId);
        jobParams.put("billTypeId", billTypeId);
        jobParams.put("beginDate", String.valueOf(nextBeginDate));
        dispatchTask(jobParams);
    }

    /**
     * 调度任务
     */
    private static void dispatchTask(Map<String, Object> jobParams) {
        JobInfo job = new JobInfo();
        // The job name and message show the requesting user's name, taken from the current request
        // context.
        String msg = String.format(ResManager.loadKDString("更新序列类型;操作人:“%1$s”", "QueueSettingChangedHelper_1", "fi-cal-business", new Object[0]), RequestContext.get().getUserName());
        job.setName(msg);
        job.setMsgContent(msg);
        job.setTaskDefineId("5DNN88MRSQLX");
        // The job type comes from a configured parameter, upper-cased before lookup.
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        // setTaskClassname：具体的任务处理类全路径名称
        job.setTaskClassname("kd.fi.cal.business.task.QueueSettingChangedTask");
        // The job runs as the requesting user, whose id is parsed from the request context.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobClient.dispatch(job);
    }
}
