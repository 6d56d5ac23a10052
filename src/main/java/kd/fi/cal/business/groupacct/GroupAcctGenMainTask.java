/*
 * Splits one group accounting run into sub-task parameter maps. It makes one map per date slice of
 * the context's date range, then a final map, marked as the group sub-task, that covers the whole
 * range. Each map carries its own serialized copy of the context, whose concurrency and
 * report-writing flags come from the scheme parameters.
 */
package kd.fi.cal.business.groupacct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.util.DateUtils;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;

/**
 * 描述：
 * 集团核算生成主任务
 */
public class GroupAcctGenMainTask implements IPartitionTaskExecutor {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(GroupAcctGenMainTask.class);

    /**
     * 重写父类方法：按日期区间切分成多个子任务，最后追加一个覆盖整个日期范围的集团子任务
     * @param schemeParams 方案参数
     * @param requestParams 请求参数
     * @return List<Map<String, Object>> 子任务参数
     */
    @Override
    public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> schemeParams, Map<String, Object> requestParams) throws Exception {
        List<Map<String, Object>> subTaskParams = new ArrayList<>(16);
        String ctxStr = (String) requestParams.get("ctx");
        GroupAcctGenContext ctx = SerializationUtils.fromJsonString(ctxStr, GroupAcctGenContext.class);
        logger.info("GroupAcctGenMainTask-analyseAndPartitionParams-start-traceid=={}",ctx.getTraceId());
        Date beginDate = ctx.getStarDate();
        Date endDate = ctx.getEndDate();
        Map schemeParamsMap = (Map) schemeParams.get("schemeParams");
        schemeParamsMap = schemeParamsMap == null ? Collections.emptyMap() : schemeParamsMap;
        String isConcurrencyStr = (String) schemeParamsMap.get("isconcurrency");
        // Boolean.valueOf gives true only for the text true in any letter case; an empty or
        // missing value means false.
        boolean isConcurrency = StringUtils.isEmpty(isConcurrencyStr) ? Boolean.FALSE :  Boolean.valueOf(isConcurrencyStr);
        ctx.setConcurrency(isConcurrency);

        // 是否写报表
        String writeRptStr = (String) schemeParamsMap.get("writerpt");
        boolean writeRpt = StringUtils.isEmpty(writeRptStr) ? Boolean.FALSE  : Boolean.valueOf(writeRptStr);
        ctx.setWriteRpt(writeRpt);

        String splitDateStr = (String) schemeParamsMap.get("splitday");
        // Slice length defaults to 10 when splitday is absent; a non-numeric value makes parseInt
        // throw.
        int splitDay =  StringUtils.isEmpty(splitDateStr) ? 10 :  Integer.parseInt(splitDateStr);
        List<Object[]> dateSpitFilters = DateUtils.getDateSpitDates(beginDate,endDate,splitDay);
        // The first two entries of each pair are used as the slice start and end.
        for (Object[] dateSpitFilter : dateSpitFilters){
            addSubTaskParams(requestParams, subTaskParams, ctx, (Date) dateSpitFilter[0], (Date) dateSpitFilter[1]);
        }
        // This is set only after the loop, so the slice contexts serialize with false and only the
        // last map carries true.
        ctx.setGroupSubTask(true);
        addSubTaskParams(requestParams, subTaskParams, ctx, beginDate, endDate);
        logger.info("GroupAcctGenMainTask-analyseAndPartitionParams-end-traceid=={}",ctx.getTraceId());
        return subTaskParams;
    }

    /**
     * 添加子任务参数到集合中
     * @param requestParams 请求参数
     * @param subTaskParams 子任务参数
     * @param ctx 上下文
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    private void addSubTaskParams(Map<String, Object> requestParams, List<Map<String, Object>> subTaskParams, GroupAcctGenContext ctx, Date startDate, Date endDate) {
        // The same ctx is changed on every call, so it is serialized right here to capture these
        // dates; later calls do not alter maps already added.
        ctx.setStarDate(startDate);
        ctx.setEndDate(endDate);
        // Copying requestParams keeps the other request entries, such as groupAcct, in every
        // sub-task map.
        Map<String, Object> subTaskParamMap = new LinkedHashMap<>(requestParams);
        String curCtxStr = ctx.serialStr();
        subTaskParamMap.put("groupSubTask",ctx.isGroupSubTask());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        subTaskParamMap.put("startDate",simpleDateFormat.format(startDate));
        subTaskParamMap.put("endDate",simpleDateFormat.format(endDate));
        // Removing before putting replaces the parent's context string with this slice's and moves
        // ctx to the end of the LinkedHashMap's order.
        subTaskParamMap.remove("ctx");
        subTaskParamMap.put("ctx",curCtxStr);
        subTaskParams.add(subTaskParamMap);
    }
}
