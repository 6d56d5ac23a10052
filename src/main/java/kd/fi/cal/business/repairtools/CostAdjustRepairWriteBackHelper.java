/*
 * Reconciles cost adjustment records (cal_costadjust_subentity) with the voucher links recorded in
 * ai_daptracker, through two public entry points that each take a caller-chosen set of adjustment
 * ids. The create path groups tracker rows by voucher id and drops adjustments already flagged
 * isvoucher. It then looks up each voucher's billno in gl_voucher and calls
 * VoucherWriteBackService.costAdjustWriteBack with flag "1" once per voucher. The delete path
 * takes the adjustments with no tracker row that still hold a non-zero voucherid, groups them by
 * that voucher id, and calls the same service with flag "2". No state is shared between calls.
 */
package kd.fi.cal.business.repairtools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 * 成本调整单生成凭证/删除凭证后，凭证回写成本调整单失败导致业务数据与凭证未正确关联问题的修复工具。
 *
 * 修复场景一（生成凭证）：
 * ai_daptracker 表中已有成本调整单与凭证的关联记录，但成本调整单未标记为已生成凭证
 * 修复步骤：
 * 		查询 ai_daptracker 中 billtype = cal_costadjust_subentity 的记录，按凭证id 归集 sourcebillid(成本调整单id)
 * 		排除成本调整单中 isvoucher 已为 true 的数据
 * 		按凭证调用 VoucherWriteBackService.costAdjustWriteBack 回写凭证id与凭证号
 *
 * 修复场景二（删除凭证）：
 * 凭证已删除(ai_daptracker 中无记录)，但成本调整单仍保留凭证id
 * 修复步骤：
 * 		求本次处理的成本调整单中在 ai_daptracker 无记录的部分
 * 		查询其中 voucherid 不为 0 的成本调整单，按凭证id 归集
 * 		按凭证调用 VoucherWriteBackService.costAdjustWriteBack 回写删除凭证信息
 */
public class CostAdjustRepairWriteBackHelper {

    /**
     * 日志类
     **/
    private static final Log logger = LogFactory.getLog(CostAdjustRepairWriteBackHelper.class);

    /**
     * ai_daptracker 中 成本调整单 billtype
     **/
    private static final String CAL_COSTADJUST = "cal_costadjust_subentity";

    /**
     * 凭证回写标识：1 回写
     **/
    private static final String CREATE_VOUCHER = "1";

    /**
     * 凭证回写标识：2 删除
     **/
    private static final String DELETE_VOUCHER = "2";

    /**
     * 生成凭证指定成本调整单回写修复开始
     *
     * @param costAdjustIds 需要修复的成本调整单id
     */
    public void repairSelCreateVoucher(final Set<Object> costAdjustIds) {
        // A null or empty set returns before any query runs, so the private method never sees an
        // empty IN filter.
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairSelCreateVoucher: costAdjustIds 为空，跳过");
            return;
        }
        logger.info("CostAdjustRepairWriteBackHelper-repairSelCreateVoucher 开始，成本调整单数量={}", costAdjustIds.size());
        repairCreateVoucher(costAdjustIds);
        logger.info("CostAdjustRepairWriteBackHelper-repairSelCreateVoucher 完成");
    }

    /**
     * 页面删除凭证，向成本调整单数据进行凭证回写修复开始
     *
     * @param costAdjustIds 需要修复的成本调整单id
     */
    public void repairSelDeleteVoucher(final Set<Object> costAdjustIds) {
        // Same early return as the create entry point: nothing is queried for a null or empty set.
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairSelDeleteVoucher: costAdjustIds 为空，跳过");
            return;
        }
        logger.info("CostAdjustRepairWriteBackHelper-repairSelDeleteVoucher 开始，成本调整单数量={}", costAdjustIds.size());
        repairDeleteVoucher(costAdjustIds);
        logger.info("CostAdjustRepairWriteBackHelper-repairSelDeleteVoucher 完成");
    }

    /**
     * 生成凭证指定成本调整单回写修复
     *
     * @param costAdjustIds 需要修复的成本调整单id
     */
    private void repairCreateVoucher(final Set<Object> costAdjustIds) {

        // Maps voucher id to the adjustment ids the tracker links to it; one adjustment can sit
        // under several vouchers if the tracker holds several rows for it.
        Map<Long, Set<Long>> voucherAllAdjustMap = new HashMap<>(16);
        // 在 ai_daptracker 中拉取本次需要处理的成本调整单 的凭证数据
        try (DataSet dapDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "sourcebillid,voucherid",
                new QFilter[]{new QFilter("sourcebillid", QCP.in, costAdjustIds), new QFilter("billtype", QCP.equals, CAL_COSTADJUST)}, null)) {
            for (Row row : dapDs) {
                long sourcebillid = row.getLong("sourcebillid");
                long voucherid = row.getLong("voucherid");
                // Tracker rows (A,V1),(B,V1),(A,V2) become {V1:{A,B}, V2:{A}}, and duplicate rows
                // collapse in the HashSet.
                voucherAllAdjustMap.computeIfAbsent(voucherid, k -> new HashSet<>(16)).add(sourcebillid);
            }
        }

        // Adjustments with no tracker row are not handled here; only the delete path looks at
        // them.
        if (voucherAllAdjustMap.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairCreateVoucher: ai_daptracker 无记录，无需修复");
            return;
        }

        // 在成本调整单数据中获取 已回写凭证的数据；查询出 ai_daptracker 所有 已回写凭证的成本调整单数据
        Set<Long> allAdjustIds = new HashSet<>(16);
        // Flattening across vouchers lets a single IN query fetch the isvoucher flag for every
        // linked adjustment.
        voucherAllAdjustMap.values().forEach(allAdjustIds::addAll);

        Set<Long> writtenBackIds = new HashSet<>(allAdjustIds.size());
        try (DataSet adjustDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                "id,isvoucher", new QFilter[]{new QFilter("id", QCP.in, allAdjustIds)}, null)) {
            for (Row row : adjustDs) {
                // Boolean.TRUE.equals treats a null flag the same as false, so such an adjustment
                // still counts as needing write-back.
                if (Boolean.TRUE.equals(row.getBoolean("isvoucher"))) {
                    writtenBackIds.add(row.getLong("id"));
                }
            }
        }

        // 在 ai_daptracker 数据集中排除已正确回写的数据，剩余需要修复的数据，凭证id-成本调整单id集合
        Map<Long, Set<Long>> voucher2NeedRepairMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : voucherAllAdjustMap.entrySet()) {
            long voucherId = entry.getKey();
            for (long adjustId : entry.getValue()) {
                // With {V1:{A,B}} and A already flagged, V1 keeps only {B}; a voucher whose
                // adjustments are all flagged gets no entry and is never sent.
                if (!writtenBackIds.contains(adjustId)) {
                    voucher2NeedRepairMap.computeIfAbsent(voucherId, k -> new HashSet<>(16)).add(adjustId);
                    logger.info("CostAdjustRepairWriteBackHelper-repairCreateVoucher: 需修复，voucherId={}, costAdjustId={}", voucherId, adjustId);
                }
            }
        }

        if (voucher2NeedRepairMap.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairCreateVoucher: 无需修复");
            return;
        }

        // 批量回写
        Map<Long, String> voucherNumMap = loadVoucherNumbers(voucher2NeedRepairMap.keySet());
        logger.info("CostAdjustRepairWriteBackHelper-repairCreateVoucher: 开始修复，涉及凭证数={}", voucher2NeedRepairMap.size());

        for (Map.Entry<Long, Set<Long>> entry : voucher2NeedRepairMap.entrySet()) {
            long voucherId = entry.getKey();
            // A voucher absent from gl_voucher is sent with an empty number. A row present with a
            // null billno yields null, because getOrDefault only substitutes for missing keys.
            String voucherNumber = voucherNumMap.getOrDefault(voucherId, "");
            try {
                // One service call per voucher, with arguments in this order: flag, the id set,
                // the voucher id, the voucher number.
                DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                        "costAdjustWriteBack",
                        new Object[]{CREATE_VOUCHER, entry.getValue(), voucherId, voucherNumber});
                logger.info("CostAdjustRepairWriteBackHelper-repairCreateVoucher: 修复成功，voucherId={}, 成本调整单数={}", voucherId, entry.getValue().size());
            } catch (Throwable ex) {
                logger.error("CostAdjustRepairWriteBackHelper-repairCreateVoucher: 修复失败，voucherId={}", voucherId, ex);
            }
        }
    }

    /**
     * 页面删除凭证后，按凭证批量修复成本调整单
     *
     * @param costAdjustIds 需要修复的成本调整单id
     */
    private void repairDeleteVoucher(final Set<Object> costAdjustIds) {

        // 查询数据集中有凭证数据的成本调整单，求本次处理的成本调整单与 ai_daptracker 中有凭证的成本调整单的差集，求出需要反写的成本调整单
        Set<Long> hasVoucherInDap = new HashSet<>(16);
        // Only presence matters here, so only sourcebillid is selected.
        try (DataSet dapDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", QCP.in, costAdjustIds), new QFilter("billtype", QCP.equals, CAL_COSTADJUST)}, null)) {
            for (Row row : dapDs) {
                hasVoucherInDap.add(row.getLong("sourcebillid"));
            }
        }

        // Copying keeps the caller's set unchanged. removeAll relies on equals, so a caller id is
        // dropped only if it is a Long equal to a tracker id.
        Set<Object> notHasVoucher = new HashSet<>(costAdjustIds);
        notHasVoucher.removeAll(hasVoucherInDap);
        // If every requested adjustment still has a tracker row, none of them has a deleted
        // voucher to write back.
        if (notHasVoucher.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 所有成本调整单在 DAP 中均有记录，无需修复删除");
            return;
        }

        // 查询 notHasVoucher 中是否有需要反写删除的数据
        Map<Long, Set<Long>> delvoucher2AdjustMap = new HashMap<>(16);
        try (DataSet adjustDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                "id,voucherid", new QFilter[]{new QFilter("id", QCP.in, notHasVoucher)}, null)) {
            for (Row row : adjustDs) {
                long adjustId = row.getLong("id");
                long historicalVoucherId = row.getLong("voucherid");
                // A voucherid of 0 means the adjustment holds no voucher link, so it is skipped.
                // For example, an adjustment with voucherid 0 and no tracker row is left alone.
                if (historicalVoucherId != 0) {
                    delvoucher2AdjustMap.computeIfAbsent(historicalVoucherId, k -> new HashSet<>(16)).add(adjustId);
                    logger.info("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 需修复，costAdjustId={}, voucherId={}", adjustId, historicalVoucherId);
                }
            }
        }

        // Reached when every untracked adjustment already has voucherid 0.
        if (delvoucher2AdjustMap.isEmpty()) {
            logger.info("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 无需修复");
            return;
        }

        logger.info("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 开始修复，涉及凭证数={}", delvoucher2AdjustMap.size());

        // 批量删除回写
        for (Map.Entry<Long, Set<Long>> entry : delvoucher2AdjustMap.entrySet()) {
            // Grouping is by the voucher id stored on the adjustment, since the tracker no longer
            // holds any row for it.
            long voucherId = entry.getKey();
            try {
                DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
                        "costAdjustWriteBack",
                        new Object[]{DELETE_VOUCHER, entry.getValue(), voucherId, " "});
                logger.info("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 修复成功，voucherId={}, 成本调整单数={}", voucherId, entry.getValue().size());
            } catch (Throwable ex) {
                logger.error("CostAdjustRepairWriteBackHelper-repairDeleteVoucher: 修复失败，voucherId={}", voucherId, ex);
            }
        }
    }

    /**
     * 按凭证 ID 集合批量查询凭证编号，用于回写成本调整单的凭证号
     */
    private Map<Long, String> loadVoucherNumbers(Set<Long> voucherIds) {
        // Sized to the id count because there is at most one entry per voucher.
        Map<Long, String> result = new HashMap<>(voucherIds.size());
        // Skips the query for an empty set, which the create path never passes because it returns
        // earlier on an empty map.
        if (voucherIds.isEmpty()) {
            return result;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id,billno",
                new QFilter[]{new QFilter("id", QCP.in, voucherIds)}, null)) {
            for (Row row : ds) {
                // Vouchers not found in gl_voucher get no entry, so callers must supply their own
                // default.
                result.put(row.getLong("id"), row.getString("billno"));
            }
        }
        return result;
    }
}
