/*
 * Repairs how voucher creation and deletion are written back to cost records. For created
 * vouchers, repairCreateVoucher reads which vouchers each cost record is linked to in
 * ai_daptracker. It then checks both the cal_voucher link rows and the per-type flags on
 * cal_costrecord_subentity, and calls the write-back service again for any pair where either is
 * missing. For deleted vouchers, repairDeleteVoucher finds the given records that ai_daptracker no
 * longer links to the voucher and calls the repair service for them. The public entry points
 * reject null or empty input and delegate; the static maps are read-only lookups shared by all
 * instances.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 修复成本记录的凭证回写数据（生成凭证、删除凭证）。
 */
public class VoucherWriteBackRepairHelper {

    /**
     * One static logger shared by all instances; every step and every per-voucher success or
     * failure is logged through it.
     */
    private static final Log logger = LogFactory.getLog(VoucherWriteBackRepairHelper.class);

    /**
     * CREATE_VOUCHER is the first argument to costRecordWriteBack and DELETE_VOUCHER the first
     * argument to repairCostRecordWriteBack.
     */
    private static final String CREATE_VOUCHER = "1";
    private static final String DELETE_VOUCHER = "2";

    /**
     * Translates the ai_daptracker opr value into a voucher type letter; any opr not listed here
     * is treated as type "A" when the tracker rows are read.
     */
    private static final Map<String, String> OPR_TO_VOUCHER_TYPE = new HashMap<>(16);

    /**
     * Its values decide which flag columns are copied from each subentity row in step 3, so every
     * value must also appear in the isVoucherFields select list.
     */
    private static final Map<String, String> VOUCHER_TYPE_TO_ISVOUCHER_FIELD = new HashMap<>(8);

    /**
     * Maps each voucher type letter to the name of its voucher id field.
     */
    private static final Map<String, String> VOUCHER_TYPE_TO_ID_FIELD = new HashMap<>(8);

    static {
        OPR_TO_VOUCHER_TYPE.put("generatevoucher", "A");
        OPR_TO_VOUCHER_TYPE.put("generatetempvoucher", "B");
        OPR_TO_VOUCHER_TYPE.put("generatedischargevoucher", "C");
        OPR_TO_VOUCHER_TYPE.put("generatecarryovervoucher", "D");
        OPR_TO_VOUCHER_TYPE.put("generatefeevoucher", "E");

        VOUCHER_TYPE_TO_ISVOUCHER_FIELD.put("A", "isfivoucher");
        VOUCHER_TYPE_TO_ISVOUCHER_FIELD.put("B", "istempvoucher");
        VOUCHER_TYPE_TO_ISVOUCHER_FIELD.put("C", "isdischargevoucher");
        VOUCHER_TYPE_TO_ISVOUCHER_FIELD.put("D", "iscostcarryover");
        VOUCHER_TYPE_TO_ISVOUCHER_FIELD.put("E", "isfeevoucher");

        VOUCHER_TYPE_TO_ID_FIELD.put("A", "fivoucherid");
        VOUCHER_TYPE_TO_ID_FIELD.put("B", "tempvoucherid");
        VOUCHER_TYPE_TO_ID_FIELD.put("C", "dischargevoucherid");
        VOUCHER_TYPE_TO_ID_FIELD.put("D", "carryovervoucherid");
        VOUCHER_TYPE_TO_ID_FIELD.put("E", "feevoucherid");
    }

    /**
     * Null or empty input is logged and ignored, so the private method always gets at least one id
     * for its in-filter.
     */
    public void repairSelCreateVoucher(Set<Object> costRecordIds) {

        if (costRecordIds == null || costRecordIds.isEmpty()) {
            logger.info("VoucherWriteBackRepairHelper-repairSelCreateVoucher: costRecordIds 为空，跳过");
            return;
        }

        logger.info("VoucherWriteBackRepairHelper-repairSelCreateVoucher 开始，成本记录数量={}", costRecordIds.size());

        repairCreateVoucher(costRecordIds);

        logger.info("VoucherWriteBackRepairHelper-repairSelCreateVoucher 完成");
    }

    /**
     * voucherTypeMap is only used for logging and is passed on to the repair service; a voucher
     * missing from it travels with a null type.
     */
    public void repairSelDeleteVoucher(Map<Long, Set<Long>> voucherId2Records,
                                        Map<Long, String> voucherTypeMap) {

        if (voucherId2Records == null || voucherId2Records.isEmpty()) {
            logger.info("VoucherWriteBackRepairHelper-repairSelDeleteVoucher: voucherId2Records 为空，跳过");
            return;
        }

        logger.info("VoucherWriteBackRepairHelper-repairSelDeleteVoucher 开始，涉及凭证数量={}",
                voucherId2Records.size());

        repairDeleteVoucher(voucherId2Records, voucherTypeMap);

        logger.info("VoucherWriteBackRepairHelper-repairSelDeleteVoucher 完成");
    }

    /**
     * 修复【生成凭证】异常
     *
     * 流程：
     * 1. 批量查 ai_daptracker → 得到每个 voucherId 对应的成本记录集合和凭证类型
     * 2. 批量查 cal_voucher 是否已有回写记录
     * 3. 批量查 cal_costrecord_subentity 对应字段是否已回写
     * 4. 判断是否需要修复（凭证已回写则跳过）
     * 5. 调用 costRecordWriteBack 补回写
     */
    private void repairCreateVoucher(Set<Object> costRecordIds) {

        // 1. 批量查 ai_daptracker，建立 voucherId → Set<costRecordId> 映射
        Map<Long, Set<Long>> voucherAllRecordsMap = new HashMap<>(16);
        // One type per voucher: if tracker rows for the same voucherid carry different opr values,
        // the row read last sets the type.
        Map<Long, String> voucherTypeMap = new HashMap<>(16);

        try (DataSet dapDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "ai_daptracker",
                "sourcebillid,voucherid,opr",
                new QFilter[]{
                        new QFilter("sourcebillid", "in", costRecordIds),
                        new QFilter("billtype", "=", "cal_costrecord_subentity")
                },
                null)) {
            for (Row row : dapDs) {
                long sourcebillid = row.getLong("sourcebillid");
                long voucherid = row.getLong("voucherid");
                // A null or unknown opr is not a key in the map, so getOrDefault yields "A".
                String voucherType = OPR_TO_VOUCHER_TYPE.getOrDefault(row.getString("opr"), "A");

                voucherAllRecordsMap
                        .computeIfAbsent(voucherid, k -> new HashSet<>(16))
                        .add(sourcebillid);
                voucherTypeMap.put(voucherid, voucherType);
            }
        }

        // Returning here also keeps the later queries from running with an empty in-set.
        if (voucherAllRecordsMap.isEmpty()) {
            logger.info("VoucherWriteBackRepairHelper-repairCreateVoucher: ai_daptracker 无记录，无需修复");
            return;
        }

        // 2. 批量查 cal_voucher，建立 (voucherId, costRecordId) 是否已有回写记录的映射
        Set<Long> allCostRecordIds = new HashSet<>(16);
        // Only ids that have tracker rows are collected, so input ids with no voucher link are
        // never checked or repaired.
        voucherAllRecordsMap.values().forEach(allCostRecordIds::addAll);

        Set<String> calVoucherExistKeys = new HashSet<>(16);
        try (DataSet calVoucherDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_voucher",
                "voucherid,costrecordid",
                new QFilter[]{
                        new QFilter("costrecordid", "in", allCostRecordIds)
                },
                null)) {
            for (Row row : calVoucherDs) {
                // The key joins both ids with "_", for example voucher 1001 and record 2002 give
                // "1001_2002"; step 4 builds its key the same way.
                calVoucherExistKeys.add(row.getLong("voucherid") + "_" + row.getLong("costrecordid"));
            }
        }

        // 3. 批量查 cal_costrecord_subentity，建立 costRecordId → Map<字段名, 是否已回写>
        Map<Long, Map<String, Boolean>> costRecordIsVoucherMap = new HashMap<>(allCostRecordIds.size());
        String isVoucherFields = "id,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher";

        try (DataSet recordDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "cal_costrecord_subentity",
                isVoucherFields,
                new QFilter[]{
                        new QFilter("id", "in", allCostRecordIds)
                },
                null)) {
            for (Row row : recordDs) {
                long costRecordId = row.getLong("id");
                Map<String, Boolean> isVoucherValueMap = new HashMap<>(VOUCHER_TYPE_TO_ISVOUCHER_FIELD.size());
                for (String isVoucherField : VOUCHER_TYPE_TO_ISVOUCHER_FIELD.values()) {
                    // The flag is stored as returned; a null value is later treated the same as
                    // false.
                    isVoucherValueMap.put(isVoucherField, row.getBoolean(isVoucherField));
                }
                costRecordIsVoucherMap.put(costRecordId, isVoucherValueMap);
            }
        }

        // 4. 遍历每个 voucherId 的成本记录，找出需要修复的（凭证已回写则跳过）
        Map<Long, Set<Long>> voucher2NeedRepairRecords = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : voucherAllRecordsMap.entrySet()) {
            long voucherId = entry.getKey();
            String voucherType = voucherTypeMap.get(voucherId);
            String isVoucherField = VOUCHER_TYPE_TO_ISVOUCHER_FIELD.get(voucherType);

            for (Long costRecordId : entry.getValue()) {
                // cal_voucher 中是否已有回写记录
                String compositeKey = voucherId + "_" + costRecordId;
                boolean calVoucherExists = calVoucherExistKeys.contains(compositeKey);

                // cal_costrecord_subentity 中对应字段是否已回写
                Map<String, Boolean> isVoucherValueMap = costRecordIsVoucherMap.get(costRecordId);
                // Counts as not written back when the record has no subentity row or the voucher
                // type has no flag field.
                boolean isWrittenBack = isVoucherValueMap != null && isVoucherField != null
                        && Boolean.TRUE.equals(isVoucherValueMap.get(isVoucherField));

                // 凭证已回写且 calVoucher 也有记录 → 不需要修复
                if (calVoucherExists && isWrittenBack) {
                    continue;
                }

                // 需要修复
                voucher2NeedRepairRecords
                        .computeIfAbsent(voucherId, k -> new HashSet<>(16))
                        .add(costRecordId);

                logger.info("VoucherWriteBackRepairHelper-repairCreateVoucher: 需修复，voucherId={}, costRecordId={}, voucherType={}, calVoucherExists={}, isWrittenBack={}",
                        voucherId, costRecordId, voucherType, calVoucherExists, isWrittenBack);
            }
        }

        // Every tracked pair was consistent, so no voucher number lookup or service call is made.
        if (voucher2NeedRepairRecords.isEmpty()) {
            logger.info("VoucherWriteBackRepairHelper-repairCreateVoucher: 无需修复");
            return;
        }

        // 5. 批量查凭证号
        Map<Long, String> voucherNumMap = loadVoucherNumbers(voucher2NeedRepairRecords.keySet());

        // 6. 按 voucherId 维度调用写回服务
        logger.info("VoucherWriteBackRepairHelper-repairCreateVoucher: 开始修复，涉及凭证数={}", voucher2NeedRepairRecords.size());

        for (Map.Entry<Long, Set<Long>> entry : voucher2NeedRepairRecords.entrySet()) {
            long voucherId = entry.getKey();
            String voucherType = voucherTypeMap.get(voucherId);
            // A voucher missing from gl_voucher is written back with an empty voucher number
            // instead of stopping the repair.
            String voucherNumber = voucherNumMap.getOrDefault(voucherId, "");

            // Each voucher is tried on its own, and Throwable is caught, so one failing voucher is
            // logged and the rest still run; the type is only logged and is not passed to the
            // service.
            try {
                // 生成凭证的修复复用 costRecordWriteBack，OPE 传"1"（非删除）
                DispatchServiceHelper.invokeBizService(
                        "fi",
                        "cal",
                        "VoucherWriteBackService",
                        "costRecordWriteBack",
                        new Object[]{CREATE_VOUCHER, entry.getValue(), voucherId, voucherNumber});

                logger.info("VoucherWriteBackRepairHelper-repairCreateVoucher: 修复成功，voucherId={}, voucherType={}, 成本记录数={}",
                        voucherId, voucherType, entry.getValue().size());

            } catch (Throwable ex) {
                logger.error("VoucherWriteBackRepairHelper-repairCreateVoucher: 修复失败，voucherId={}, voucherType={}",
                        voucherId, voucherType, ex);
            }
        }
    }

    /**
     * 修复【删除凭证】异常
     *
     * 流程：
     * 1. 遍历 voucherId2Records，逐个 voucherId 查 ai_daptracker
     * 2. 找出该 voucherId 下在 daptracker 中没有记录的成本记录
     * 3. 对这些成本记录调用 repairCostRecordWriteBack
     */
    private void repairDeleteVoucher(Map<Long, Set<Long>> voucherId2Records, Map<Long, String> voucherTypeMap) {

        logger.info("VoucherWriteBackRepairHelper-repairDeleteVoucher: 开始，涉及凭证数={}", voucherId2Records.size());

        // One ai_daptracker query is run per voucher, unlike the single batched query used for
        // creation.
        for (Map.Entry<Long, Set<Long>> entry : voucherId2Records.entrySet()) {
            long voucherId = entry.getKey();
            Set<Long> costRecordIds = entry.getValue();
            String voucherType = voucherTypeMap.get(voucherId);

            // 1. 查该 voucherId 下所有成本记录是否在 daptracker 中有记录
            Set<Long> hasRecordInDap = new HashSet<>(16);
            // The voucherid filter means a record still linked to some other voucher counts as
            // unlinked here.
            try (DataSet dapDs = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    "ai_daptracker",
                    "sourcebillid",
                    new QFilter[]{
                            new QFilter("sourcebillid", "in", costRecordIds),
                            new QFilter("billtype", "=", "cal_costrecord_subentity"),
                            new QFilter("voucherid", "=", voucherId)
                    },
                    null)) {
                for (Row row : dapDs) {
                    hasRecordInDap.add(row.getLong("sourcebillid"));
                }
            }

            // 2. 找出 daptracker 中没有记录的成本记录
            Set<Long> needRepairIds = new HashSet<>(costRecordIds);
            // Example: given records {1, 2, 3} and tracker rows only for record 1, records 2 and 3
            // are repaired.
            needRepairIds.removeAll(hasRecordInDap);

            // Records still linked in the tracker are left alone, and no service call is made for
            // this voucher.
            if (needRepairIds.isEmpty()) {
                logger.info("VoucherWriteBackRepairHelper-repairDeleteVoucher: voucherId={}, voucherType={}, 所有成本记录在DAP中均有记录，跳过",
                        voucherId, voucherType);
                continue;
            }

            // 3. 对没有 daptracker 记录的成本记录调用 repairCostRecordWriteBack 修复
            try {
                // Arguments are the delete operation, the unlinked record ids, the voucher id, a
                // single space as the voucher number, and the type letter.
                DispatchServiceHelper.invokeBizService(
                        "fi",
                        "cal",
                        "VoucherWriteBackService",
                        "repairCostRecordWriteBack",
                        new Object[]{DELETE_VOUCHER, needRepairIds, voucherId, " ", voucherType});

                logger.info("VoucherWriteBackRepairHelper-repairDeleteVoucher: 修复成功，voucherId={}, voucherType={}, 成本记录数={}",
                        voucherId, voucherType, needRepairIds.size());

            } catch (Throwable ex) {
                // As in creation, the failure is logged and the loop moves on to the next voucher.
                logger.error("VoucherWriteBackRepairHelper-repairDeleteVoucher: 修复失败，voucherId={}, voucherType={}",
                        voucherId, voucherType, ex);
            }
        }
    }

    /**
     * 查询凭证号
     */
    private Map<Long, String> loadVoucherNumbers(Set<Long> voucherIds) {
        Map<Long, String> result = new HashMap<>(voucherIds.size());
        // Empty input returns an empty map without querying; the creation path never passes an
        // empty set.
        if (voucherIds.isEmpty()) {
            return result;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "gl_voucher",
                "id,billno",
                new QFilter[]{new QFilter("id", "in", voucherIds)},
                null)) {
            for (Row row : ds) {
                // Vouchers not found in gl_voucher have no entry, and the caller falls back to an
                // empty number.
                result.put(row.getLong("id"), row.getString("billno"));
            }
        }
        return result;
    }

}
