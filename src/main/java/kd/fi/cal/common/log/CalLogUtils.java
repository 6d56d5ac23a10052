/*
 * Builds CalLogInfo entries and writes a batch of them to the platform logger, choosing error or
 * info level from each entry's flag.
 */
package kd.fi.cal.common.log;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算应用日志（关账、结账等操作的结果），写入平台日志
 */
public class CalLogUtils {

    private static final Log logger = LogFactory.getLog(CalLogUtils.class);

    public static CalLogInfo buildCalAppLog(boolean isError, String entity, String msg, Long orgId) {
        return new CalLogInfo(isError, entity, msg, orgId);
    }

    /**
     * Writes entries in list order; an empty list writes nothing.
     */
    public static void addBatchLog(List<CalLogInfo> logInfos) {
        for (CalLogInfo info : logInfos) {
            if (info.error) {
                logger.error(info.toString());
            } else {
                logger.info(info.toString());
            }
        }
    }
}
