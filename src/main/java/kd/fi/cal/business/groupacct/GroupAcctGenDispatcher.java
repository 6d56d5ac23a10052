/*
 * Starts a group accounting generation run. It completes the context, checks and removes existing
 * accounting records through GroupAcctGenChecker, and then submits one partition task under the
 * cal_groupacct_gen scheme carrying the serialized context. The framework then runs
 * GroupAcctGenMainTask to split that work. The mutex key is the group account ID unless the
 * scheme's mutex parameter is not true.
 */
package kd.fi.cal.business.groupacct;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

/**
 * 描述：
 * 集团核算分发核算任务类
 */
public class GroupAcctGenDispatcher {



    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(GroupAcctGenDispatcher.class);

    /**
     * 方案
     */
    private static final String CAL_GROUPACCT_GEN = "cal_groupacct_gen";

    /**
     * 构造分发上下文
     * @return 分发上下文
     */
    public GroupAcctGenContext buildCtx(){
        GroupAcctGenContext ctx = new GroupAcctGenContext();
        return ctx;
    }

    /**
     * 分发核算生成任务
     * @param ctx 核算上下文
     */
    public String dispatch(GroupAcctGenContext ctx){
        // Reads getGroupAcctNum, so setGroupAcctId must already have been called; otherwise the
        // suffix is the empty default.
        ctx.setTraceId(RequestContext.get().getTraceId() + "-" + ctx.getGroupAcctNum());
        logger.info("GroupAcctGenDispatcher-dispatch-start-traceid=={}",ctx.getTraceId());
        String msg = "";
        // The order matters: the checker and dispatchTask read the sets that analyzeMainAcctIds
        // fills, and all three steps share one new transaction.
        try(TXHandle txHandle =  TX.requiresNew()){
            // 1、分析要核算的子核算引擎ID
            ctx.analyzeMainAcctIds();

            // 2、检查 并删除核算记录
            msg = new GroupAcctGenChecker().checkAndRemoveAcct(ctx);

            // 3、分发核算任务
            dispatchTask(ctx);
        }
        logger.info("GroupAcctGenDispatcher-dispatch-end-traceid=={}",ctx.getTraceId());

        return msg;
    }

    /**
     * 分发核算任务
     * @param ctx 集团核算生成上下文
     */
    private void dispatchTask(GroupAcctGenContext ctx){
        // This is empty only when no main accounts were given and the range itself is empty. In
        // that case nothing is submitted, but the checker message is still returned.
        if ( ctx.getMainAcctIds() == null || ctx.getMainAcctIds().isEmpty()){
            logger.info("GroupAcctGenDispatcher-dispatchTask-MainAcctIds-empty");
            return ;
        }
        Map<String, Object> params = new LinkedHashMap<>(16);
        String ctxStr = ctx.serialStr();
        // Label is the name followed by the number in brackets; for example, name Group A and
        // number G01 give Group A【G01】.
        params.put("groupAcct",ctx.getGroupAcctName() + "【" + ctx.getGroupAcctNum() + "】");
        params.put("ctx",ctxStr);
        PartitionTaskBuilder builder = new PartitionTaskBuilder();
        String mutexKey = String.valueOf(ctx.getGroupAcctId());
        mutexKey = getMutexKey(mutexKey);
        builder.setSchemeNumber(CAL_GROUPACCT_GEN)
                .setParam(params)
                .setMutexKey(mutexKey)
                .setAppId("cal")
                .build()
                .execute();
    }

    /**
     * 获取互斥key，方案未开启互斥时追加时间戳使其不互斥
     * @param mutexKey 互斥key
     * @return 互斥key
     */
    private String getMutexKey(String mutexKey) {
        DynamicObject schemeInfo = BusinessDataServiceHelper.loadSingleFromCache(
                "msbd_tasklogscheme",
                "id",
                new QFilter("number", "=", CAL_GROUPACCT_GEN).toArray());
        if (schemeInfo != null) {
            long schemeId = schemeInfo.getLong("id");
            Map<String, Object> schemeParams = PartitionTaskHelper.buildSchemeParams(schemeId);
            schemeParams = (schemeParams == null) ? Collections.emptyMap() : schemeParams;
            Map schemeParamsMap = (Map) schemeParams.get("schemeParams");
            schemeParamsMap = schemeParamsMap == null ? Collections.emptyMap() : schemeParamsMap;
            String mutex = (String) schemeParamsMap.get("mutex");
            // Any value other than the string true, including a missing one, appends
            // System.nanoTime: ID 1001 becomes 1001 followed by the nanosecond count, so runs for
            // the same group account no longer share a key. With no scheme record, the plain ID is
            // kept.
            if (!"true".equals(mutex)) {
                mutexKey = mutexKey + System.nanoTime();
            }
        }
        return mutexKey;
    }
}
