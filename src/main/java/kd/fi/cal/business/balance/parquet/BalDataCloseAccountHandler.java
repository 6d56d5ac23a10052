/*
 * Gates period closing on the balance Parquet switch read from the settle_is_balparquet database
 * parameter. When the switch is off, the pre-close hook passes outright and the post-close hook
 * does nothing. When it is on, beforeCloseAccount hands over to the validator, which may block the
 * close or clear an earlier completed output for the same period. afterCloseAccount then starts
 * the asynchronous write of that period's balance file. Callers run beforeCloseAccount first and
 * afterCloseAccount only once the close has succeeded.
 */
package kd.fi.cal.business.balance.parquet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 余额表结账集成处理器。
 * 负责在结账流程中执行前置和后置钩子：
 * - 结账前校验并清理已完成的同期间旧数据
 * - 结账成功后触发异步写Parquet文件
 */
public class BalDataCloseAccountHandler {

    private static final Log logger = LogFactory.getLog(BalDataCloseAccountHandler.class);

    private BalDataCloseAccountHandler() {
    }

    /**
     * 前置钩子，结账前校验是否允许结账。未启用余额Parquet参数时直接通过。
     *
     * @param costAccountId  核算组织
     * @param targetPeriodId 目标期间ID
     * @param period         期间编号
     * @return 校验结果
     */
    public static BalDataCloseAccountValidator.ValidationResult beforeCloseAccount(Long costAccountId,
            Long targetPeriodId, int period) {
        if(!CalDbParamServiceHelper.getBoolean("settle_is_balparquet")){
            return BalDataCloseAccountValidator.ValidationResult.pass();
        }

        logger.info("BalDataCloseAccountHandler.beforeCloseAccount: costAccount=" + costAccountId
                + ", targetPeriodId=" + targetPeriodId + ", period=" + period);

        return BalDataCloseAccountValidator.validateAndPrepare(costAccountId, targetPeriodId, period);
    }

    /**
     * 后置钩子，结账后触发异步写Parquet文件。在结账操作成功后调用。
     *
     * @param costAccountId  核算组织
     * @param closedPeriodId 已结账的期间ID
     * @param closedPeriod   已结账的期间编号
     */
    public static void afterCloseAccount(Long costAccountId, Long closedPeriodId, int closedPeriod) {
        if(!CalDbParamServiceHelper.getBoolean("settle_is_balparquet")){
            return;
        }

        // Only the pending task record is created on this thread, so this returns before the file
        // exists, and until then the record blocks any new close of the period.
        logger.info("BalDataCloseAccountHandler.afterCloseAccount: 触发异步写文件, costAccount="
                + costAccountId + ", closedPeriodId=" + closedPeriodId + ", closedPeriod=" + closedPeriod);

        // 异步写余额文件
        BalDataParquetWriter.asyncWriteBalanceToParquet(costAccountId, closedPeriodId, closedPeriod);
    }
}
