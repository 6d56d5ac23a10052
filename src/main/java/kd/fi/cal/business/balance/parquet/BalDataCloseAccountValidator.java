/*
 * Decides whether a cost account may close a period by checking its balance-file task records, and
 * prepares for a rerun. validate blocks the close while any record for that account and period is
 * pending or running, and builds a localized message that counts them and lists their ids by
 * state. validateAndPrepare runs that check first and, only on a pass, removes any completed
 * output of the same period so the post-close write can produce a fresh file. ValidationResult
 * carries the outcome back to the caller.
 */
package kd.fi.cal.business.balance.parquet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.util.StringUtil;

/**
 * 余额表结账校验器。
 * 在结账前校验是否仍存在未完成的期初余额数据写文件任务。
 *
 */
public class BalDataCloseAccountValidator {

    private static final Log logger = LogFactory.getLog(BalDataCloseAccountValidator.class);

    private BalDataCloseAccountValidator() {
    }

    /**
     * 校验是否允许结账。
     * 如果当前核算组织+期间存在状态为"待执行(0)"或"执行中(1)"的写文件任务，
     * 返回失败结果，阻止结账。
     *
     * @param costAccountId  核算组织ID
     * @param targetPeriodId 目标期间ID
     * @return 校验结果，通过返回成功，有未完成任务返回失败
     */
    public static ValidationResult validate(Long costAccountId, Long targetPeriodId) {
        List<DynamicObject> pendingTasks = BalDataInfoManager.queryPendingTasks(costAccountId, targetPeriodId);

        if (pendingTasks.isEmpty()) {
            return ValidationResult.pass();
        }

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(String.format(ResManager.loadKDString(
                "存在未完成的期初余额数据写文件任务，不允许结账。未完成任务数：%1$s。",
                "BalDataCloseAccountValidator_0", "fi-cal-business"), pendingTasks.size()));
        Set<Long> apendingTaskIds = new HashSet<>(16);
        Set<Long> finishedTaskIds = new HashSet<>(16);
        // The pending query returns only status 0 or 1, so every id that is not 0 belongs to a
        // running task; statuses 0, 1, 0 give two waiting ids and one running id.
        for (DynamicObject task : pendingTasks) {//按任务状态分开ID
            String status = task.getString("status");
            if("0".equals(status)){
                apendingTaskIds.add(task.getLong("id"));
            }else{
                  finishedTaskIds.add(task.getLong("id"));
            }
        }
        // Running ids fill the first placeholder and waiting ids the second, each joined with
        // commas in HashSet order, so the ids are not sorted.
        msgBuilder.append(String.format(ResManager.loadKDString(
                "【执行中的任务记录ID：%1$s，等待的任务记录ID：%2$s。】",
                "BalDataCloseAccountValidator_4", "fi-cal-business"),
                StringUtil.join(finishedTaskIds.toArray(), ","), StringUtil.join(apendingTaskIds.toArray(), ",")));
        String errorMsg = msgBuilder.toString();
        logger.warn("BalDataCloseAccountValidator: " + errorMsg);

        return ValidationResult.fail(errorMsg);
    }

    /**
     * 校验是否允许结账，并在校验通过后清理已完成的同期间旧数据（含文件和记录）。
     * <p>
     * 清理逻辑：检查当前核算组织+期间是否存在已完成(2)状态的写文件记录，
     * 如果存在则先清理这些旧数据（调用FileHelper.setFileDelete删除文件 + deleteRecords删除DB记录），
     * 然后允许结账。
     *
     * @param costAccountId  核算组织ID
     * @param targetPeriodId 目标期间ID
     * @param period         期间编号
     * @return 校验结果，通过返回成功(可能已清理旧数据)，有未完成任务返回失败
     */
    public static ValidationResult validateAndPrepare(Long costAccountId, Long targetPeriodId, int period) {
        // 1. 校验是否有未完成的任务
        ValidationResult result = validate(costAccountId, targetPeriodId);
        // A blocked close returns here before anything is touched, so no file info rows or task
        // records are removed while a pending or running task exists for the period.
        if (!result.isPass()) {
            return result;
        }

        // 2. 检查是否有已完成的同期间数据，考虑重跑
        List<DynamicObject> completedRecords = BalDataInfoManager.queryCompletedRecords(costAccountId, targetPeriodId);
        // Completed output from an earlier close of this period is removed first, so the rerun's
        // write leaves a single completed record for the query helper to find; the result is
        // flagged for regeneration.
        if (!completedRecords.isEmpty()) {
            logger.info("BalDataCloseAccountValidator: " + ResManager.loadKDString("存在目标期间已完成数据，执行清理。", "BalDataCloseAccountValidator_5", "fi-cal-business", new Object[0]) + "costAccount=" + costAccountId + ", periodId=" + targetPeriodId);
            BalDataParquetWriter.cleanExistingData(costAccountId, targetPeriodId);
            return ValidationResult.passWithRegenerate();
        }

        return ValidationResult.pass();
    }

    /**
     * 校验结果
     */
    public static class ValidationResult {
        /**
         * Immutable; instances come only from the three factories below, and a failure always has
         * needRegenerate set to false.
         */
        private final boolean pass;
        private final String errorMessage;
        // 是否需要重新生成parquet文件（清理了旧数据后为true）
        private final boolean needRegenerate;

        private ValidationResult(boolean pass, String errorMessage, boolean needRegenerate) {
            this.pass = pass;
            this.errorMessage = errorMessage;
            this.needRegenerate = needRegenerate;
        }

        public static ValidationResult pass() {
            return new ValidationResult(true, null, false);
        }

        public static ValidationResult passWithRegenerate() {
            return new ValidationResult(true, null, true);
        }

        public static ValidationResult fail(String errorMessage) {
            return new ValidationResult(false, errorMessage, false);
        }

        public boolean isPass() {
            return pass;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isNeedRegenerate() {
            return needRegenerate;
        }
    }
}
