/*
 * Thin wrapper that turns every outcome into a string: the builder's cache id on success, or an
 * error text after the exception is logged.
 */
package kd.fi.cal.business.service;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;

/**
 * 业务成组记录服务
 */
public class CalGroupRecordService {

    private static final Log logger = LogFactory.getLog(CalGroupRecordService.class);

    /**
     * 按成本账簿及物料查询业务成组记录，结果放入缓存，返回缓存id；失败时返回以异常类名开头的信息
     *
     * @param costAccount2MaterialidMap 成本账簿与物料id，物料可为null
     * @param selectFields 查询字段
     * @param paramMap needAfterGroup、costAccount2QueryPeriodMapKey
     */
    public String getGroupRecordDSWithParam(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields,
                                            Map<String, Object> paramMap) {
        try {
            return new BizGroupRecordBuilder(paramMap)
                    .getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        } catch (Exception e) {
            logger.error("CalGroupRecordService.getGroupRecordDSWithParam", e);
            // The text always starts with java.lang.Exception's name and a colon, whatever type
            // was thrown, followed by the message.
            return Exception.class.getName() + ":" + e.getMessage();
        }
    }
}
