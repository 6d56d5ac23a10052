/*
 * Runs one sub-task. It rebuilds the context from the ctx parameter, caches the group account's
 * current period, and then hands the context to GroupAcctGenEngine.
 */
package kd.fi.cal.business.groupacct;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

/**
 * 描述：
 * 集团核算生成子任务
 */
public class GroupAcctGenSubTask implements ISubTaskExecutor {


    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(GroupAcctGenSubTask.class);

    @Override
    public void execute(Map<String, Object> paramMap) throws Exception {
        String ctxStr = (String) paramMap.get("ctx");
        GroupAcctGenContext ctx = SerializationUtils.fromJsonString(ctxStr, GroupAcctGenContext.class);
        logger.info("GroupAcctGenSubTask-execute-start-traceid=={}",ctx.getTraceId());
        // This must come before the engine starts, or the period begin, end and ID getters return
        // null.
        ctx.buildParamCache();
        GroupAcctGenEngine groupAcctGenEngine = new GroupAcctGenEngine(ctx);
        groupAcctGenEngine.start();
        logger.info("GroupAcctGenSubTask-execute-end-traceid=={}",ctx.getTraceId());
    }
}
