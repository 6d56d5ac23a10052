/*
 * Screens a batch of business bills before their cost records are synced for a submit, audit,
 * un-audit or material write-off operation. The constructor snapshots the bills' current database
 * rows and their submitted or audited cost records. doCheck then compares bill and cost record
 * statuses and modify times. Every rejected bill gets an entry in errMap and is dropped from the
 * success id set and bill map that callers read afterwards. Un-audit also acts directly: it
 * deletes submitted cost records and hands bills still in calculation to the in-time buffer pool,
 * and audit and un-audit resubmit unsynced bills through CalBizService with a retry flag. doCheck
 * reads params and the un-audit paths write into the CalProcessContext, so setParams and
 * setCalProcessContext belong before it.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 同步前合法性检查
 */
public class SyncOpLegalChecker {

    //本次要同步的业务单据
    private Map<Long, DynamicObject> successOpBizBillDycsMap = new HashMap(16);
    //本次要同步的业务单据ID;
    private Set<Long> successOpBizBillIds = new HashSet(16);
    //从数据库获取的还存在的业务单据DYC;
    private Map<Long, DynamicObject> sucessDbBizBillIdDycsMap = new HashMap(16);
    //错误信息;
    private Map<Long, SynBillErrInfo> errMap = new HashMap(32);

    /**
     * Entity name of the first bill in the batch, used to query the bills, pick the cost record
     * entity and build the rule-page links, so the whole batch is treated as one entity type. It
     * stays empty when the constructor received no bills.
     */
    private String entity = "";

    private String opName = "";
    //从数据库获取成功的成本记录对应的业务单据ID的成本记录的DYC;
    private Map<Long, DynamicObject> sucessBizBillIdDBCostRecordMap = new HashMap(16);
    /**
     * Business bill ids whose cost record has calstatus B or C; for every operation except
     * un-audit, checkCalStatus rejects those that also have a submitted or audited cost record.
     */
    private Map<Long, Boolean> sucessBizBillIdCalIngMap = new HashMap(16);
    //是否已删除核算单;
    private boolean cancel = false;

    /**
     * Filled during un-audit with op bills whose cost record is audited while the bill is only
     * submitted; doCancelCalTimeLargeEqualInvTime skips these instead of cancelling them.
     */
    private List<DynamicObject> reExecuteSubmitBizDycs = new ArrayList<>(16);

    /**
     * Set by setParams; only whether "legalCheck" maps to a non-null value is read, and that
     * switches doCheck and checkCalStatus into re-sync mode.
     */
    private Map params = null;

    /**
     * Whether the business entity has a lastupdatetime property. getModifytime applies it to both
     * bill rows and cost record rows, and loadBizBillIdDycsMap selects that column only when it is
     * true.
     */
    private boolean containsLastupdatetimeField = true;
    /**
     * Receives, under "bufferPoolBizBills", the bill ids that insertBufferPool actually placed in
     * the pool; it is null until setCalProcessContext is called.
     */
    private CalProcessContext calProcessContext;

    /**
     * With a null or empty array the constructor returns at once, leaving entity and opName empty
     * and nothing loaded. Duplicate ids collapse to the last bill carrying that id. Cost records
     * are loaded before the bills, and both queries use the id set filled here.
     */
    public SyncOpLegalChecker(DynamicObject[] curOpBizBillDycs, String opName) {
        if (curOpBizBillDycs == null || curOpBizBillDycs.length < 1) {
            return;
        }
        this.opName = opName;
        this.entity = curOpBizBillDycs[0].getDataEntityType().getName();
        for (DynamicObject bizBillDyc : curOpBizBillDycs) {
            long id = bizBillDyc.getLong("id");
            successOpBizBillIds.add(id);
            successOpBizBillDycsMap.put(id, bizBillDyc);
        }
        // Decided once from the entity metadata; getModifytime applies the same flag to cost
        // record rows.
        containsLastupdatetimeField = EntityMetadataCache.getDataEntityType(entity)
            .getProperties().containsKey("lastupdatetime");
        loadCostRecord();
        loadBizBillIdDycsMap();
    }

    /**
     * checkCalStatus runs first for every operation, so bills still in calculation leave the maps
     * before the operation-specific checks read them. An opName that matches none of the listed
     * actions gets only that calculation-status check.
     */
    public void doCheck() {
        checkCalStatus();
        // In re-sync mode only the un-audit deletion of submitted cost records runs; for other
        // operations nothing further happens.
        if (params != null && params.get("legalCheck") != null) {
            reSyncUnAuditDelSubCostRecBill();
            return;
        }
        if (ActionEnum.SUBMIT.getValue().equals(this.opName)) {
            doCheckSubmit();
        } else if (ActionEnum.AUDIT.getValue().equals(this.opName)) {
            doCheckAudit();
        } else if (ActionEnum.UN_AUDIT.getValue().equals(this.opName)) {
            doCheckUnAudit();
        } else if (ActionEnum.MATERIALWRITEOFF.getValue().equals(this.opName)) {
            doCheckMatWriteOff();
        }
    }

    /**
     * Each pass iterates a fresh copy of the database bill map. The three-argument addErrorMsg
     * removes entries from that map, and a later pass must see only the bills that survived the
     * earlier ones.
     */
    public void doCheckSubmit() {
        String saveMsg = ResManager.loadKDString("业务单据是暂存状态，该任务取消。",
            "SyncBizBill4SubmitServiceProcess_21",
            "fi-cal-business");
        //对应的业务单据暂存，拒绝;
        Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(
            sucessDbBizBillIdDycsMap.values());
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
            // Status A is the draft state, per the comment above; such a bill is rejected with
            // type "5" before any time comparison.
            boolean dbBizBillIsSave = "A".equals(dbBizBillStatus);
            if (dbBizBillIsSave) {
                addErrorMsg(dbBizBillDyc.getLong("id"), "5", saveMsg);
            }
        }

        //查找 sucessDbBizBillIdDycs及sucessDBCostRecordMap中同ID的记录;
        //增加忽略信息;
        tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            long dbBizBillId = dbBizBillDyc.getLong("id");
            DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
            // Bills without a submitted or audited cost record, or whose cost record time reads 0,
            // are left for the sync itself.
            if (dbCostRecordDyc == null || getModifytime(dbCostRecordDyc) == 0) {
                continue;
            }

            // Example: record time 1000 against bill time 900, or both at 900, marks the bill "6"
            // with the text IGNORE, because the record is at least as new as the bill.
            boolean isRecordEqualBizBillModifyTime =
                getModifytime(dbCostRecordDyc) >= getModifytime(dbBizBillDyc);
            if (isRecordEqualBizBillModifyTime) {
                addErrorMsg(dbBizBillId, "6", "IGNORE");
            }
        }

        // Any bill still holding a cost record here has one older than the bill, since the pass
        // above removed the rest.
        doCancelCalTimeLargeEqualInvTime();
        String bizErrorMsgTemplate = ResManager.loadKDString(
            "%1$s在审核后信息可能被修改，导致修改时间不一致无法同步成功。联系业务人员或者IT人员确认原因。确认后需要重新同步可到“财务云>存货核算>核算成本记录”进行重新同步",
            "SyncBizBill4AfterAuditServiceProcess_1",
            "fi-cal-business");
        //业务单据已提交或审核、成本记录已审核且修改时间早于业务单据，则判定为失败。
        tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            long dbBizBillId = dbBizBillDyc.getLong("id");
            DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
            if (dbCostRecordDyc == null || getModifytime(dbCostRecordDyc) == 0) {
                continue;
            }

            String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
            boolean dbBizBillIsSubmitOrAudit =
                "B".equals(dbBizBillStatus) || "C".equals(dbBizBillStatus);

            String dbCostRecordStatus = dbCostRecordDyc.getString("billstatus");
            boolean dbCostRecordIsAudit = "C".equals(dbCostRecordStatus);

            boolean recordLessBizBillModifyTime =
                getModifytime(dbCostRecordDyc) < getModifytime(dbBizBillDyc);

            // Example: bill status B at time 900 with cost record status C at time 800 fails with
            // type "3" and the bill number in the message; a submitted (B) cost record with the
            // same times passes.
            if (dbBizBillIsSubmitOrAudit && recordLessBizBillModifyTime && dbCostRecordIsAudit) {
                String bizErrorMsg = String.format(bizErrorMsgTemplate,
                    dbBizBillDyc.getString("billno"));

                addErrorMsg(dbBizBillId, "3", bizErrorMsg);
            }
        }
    }

    /**
     * Returns lastupdatetime in epoch milliseconds when the entity flag is set and the row holds a
     * value, otherwise modifytime. The flag comes from the business entity but is also applied to
     * cost record rows, so a cost record falls back to modifytime when the bill entity lacks
     * lastupdatetime.
     */
    private long getModifytime(DynamicObject dbCostRecordDyc) {
        if (containsLastupdatetimeField && null != dbCostRecordDyc.getDate("lastupdatetime")) {
            return dbCostRecordDyc.getDate("lastupdatetime").getTime();
        } else {
            return dbCostRecordDyc.getDate("modifytime").getTime();
        }
    }

    /**
     * Rule-configuration failures, unaudited bills and deleted bills are rejected before cost
     * record times are compared. Bills with no cost record are collected for a retry that is
     * dispatched at the end.
     */
    private void doCheckAudit() {
        // 核算单同步配置规则校验
        CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(this.entity,
            this.successOpBizBillIds);
        //跳过单据状态字段的检查;
        calBillRuleCheckHelper.addSkipProperty("billstatus");
        // Bills failing the sync rule filters come back in failBillIds; billstatus is skipped
        // because status is checked separately below.
        Set<Long> failBillIds = calBillRuleCheckHelper.check();
        if (calBillRuleCheckHelper.isNoUseRules()) {
            String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(entity)
                .getDisplayName()
                .getLocaleValue();
            String msg = String.format(ResManager.loadKDString(
                    "%1$s没有进行核算字段映射配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下维护。", "SyncBizBill4AuditServiceProcess_1",
                    "fi-cal-business"),
                bizEntityDisplayName);
            // Iterates a copy because addErrorMsg removes each id from the live set, which would
            // otherwise throw ConcurrentModificationException mid-loop.
            Set<Long> successOpBizBillIds = new HashSet<>(this.successOpBizBillIds);
            for (Long failId : successOpBizBillIds) {
                LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list",
                    "{\"sourcebill\":\"" + this.entity + "\"}");
                // The four-argument addErrorMsg keeps the bill in the database maps, but the
                // method returns right after, so no later pass reaches these bills.
                addErrorMsg(failId, "5", msg, linkInfo);
            }

            return;
        }
        String notMatchCalRuleMsg = ResManager.loadKDString(
            "业务单据不满足核算单配置的过滤条件，请到“财务云>存货核算>基础配置>核算单同步配置” 确认当前单据的过滤条件设置是否满足同步要求，必要时调整过滤条件",
            "SyncBizBill4AuditServiceProcess_4", "fi-cal-business");

        for (Long failId : failBillIds) {
            LogLinkInfo linkInfoRule = new LogLinkInfo("cal_calbillrule", "cal", "list",
                "{\"sourcebill\":\"" + this.entity + "\"}");
            // Also uses the four-argument form, so these bills stay in the database bill and cost
            // record maps. The cost record loop further down can still reach them, and a match
            // there replaces this errMap entry.
            addErrorMsg(failId, "5", notMatchCalRuleMsg, linkInfoRule);
        }

        //业务单据未审核:不同步;
        String unAuditMsg = ResManager.loadKDString("业务单据未审核，该任务取消。",
            "SyncBizBill4AuditServiceProcess_35", "fi-cal-business");
        Collection<DynamicObject> tmpSuccessOpBizBillDycs = new ArrayList<>(
            successOpBizBillDycsMap.values());

        // When the INV0005 parameter is enabled, unaudited bills are not rejected here.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        for (DynamicObject bizBillDyc : tmpSuccessOpBizBillDycs) {
            if (!"C".equals(bizBillDyc.getString("billstatus")) && !isBizFinInt) {
                addErrorMsg(bizBillDyc.getLong("id"), "5", unAuditMsg);
            }
        }
        String notSyncMsgTemplate = ResManager.loadKDString(
            "%1$s在审核后信息可能被修改，导致修改时间不一致无法同步成功。联系业务人员或者IT人员确认原因。确认后需要重新同步可到“财务云>存货核算>核算成本记录”进行重新同步",
            "SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business");
        //业务单据已经删除：该任务取消;
        String deleteMsg = ResManager.loadKDString("业务单据已删除。",
            "CalServiceReExcuteOP_5",
            "fi-cal-opplugin");
        List<DynamicObject> retryBizBillDycs = new ArrayList<>(16);
        tmpSuccessOpBizBillDycs = new ArrayList<>(
            successOpBizBillDycsMap.values());
        for (DynamicObject bizBillDyc : tmpSuccessOpBizBillDycs) {
            DynamicObject dbBizBillDyc = sucessDbBizBillIdDycsMap.get(bizBillDyc.getLong("id"));
            if (dbBizBillDyc == null) {
                // Absence from the database map loaded in the constructor is treated as deletion.
                addErrorMsg(bizBillDyc.getLong("id"), "5", deleteMsg);
                continue;
            }

            DynamicObject costRecordDyc =
                sucessBizBillIdDBCostRecordMap.get(bizBillDyc.getLong("id"));
            // With no submitted or audited cost record yet, the bill is reported with type "3" and
            // also queued for a retry after the checks.
            if (costRecordDyc == null) {
                String notSyncMsg = String.format(notSyncMsgTemplate,
                    bizBillDyc.getString("billno"));
                addErrorMsg(bizBillDyc.getLong("id"), "3", notSyncMsg);
                retryBizBillDycs.add(bizBillDyc);
            }
        }

        String cancelMsg = ResManager.loadKDString("核算单已重新同步，该任务取消。",
            "SyncBizBill4SubmitServiceProcess_22",
            "fi-cal-business");
        String dulErrorMsg = ResManager.loadKDString("核算成本记录已是审核状态，审核失败。",
            "SyncBizBill4AuditNewServiceProcess_1",
            "fi-cal-business");

        Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(
            sucessDbBizBillIdDycsMap.values());
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            long dbBizBillId = dbBizBillDyc.getLong("id");
            DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
            if (costRecordDyc == null || getModifytime(costRecordDyc) == 0) {
                continue;
            }

            String costRecordBillStatus = costRecordDyc.getString("billstatus");
            // For an audited cost record, a time at or after the bill's (1000 vs 900) cancels the
            // task with type "5". An earlier time (800 vs 900) fails with type "3" as already
            // audited.
            if ("C".equals(costRecordBillStatus)) {
                boolean recordLargeEqualBizBillModifyTime =
                    getModifytime(costRecordDyc) >= getModifytime(dbBizBillDyc);
                if (recordLargeEqualBizBillModifyTime) {
                    addErrorMsg(dbBizBillId, "5", cancelMsg);
                } else {
                    addErrorMsg(dbBizBillId, "3", dulErrorMsg);
                }
                continue;
            }
            boolean recordLessThanBizBillModifyTime =
                getModifytime(costRecordDyc) < getModifytime(dbBizBillDyc);
            // A submitted cost record older than the bill fails with the modified-after-audit
            // message, and the bill number placeholder is filled with an empty string.
            if ("B".equals(costRecordBillStatus) && recordLessThanBizBillModifyTime) {
                String notSyncMsg = String.format(notSyncMsgTemplate, "");
                addErrorMsg(dbBizBillId, "3", notSyncMsg);
            }
        }

        // The retry bills already have entries in errMap; addQueue resubmits them with retry "1".
        addQueue(retryBizBillDycs);
    }

    /**
     * Splits bills by whether they have a submitted or audited cost record, then by whether the
     * in-time buffer pool is still processing them. Submitted cost records are queued for deletion
     * when they are no newer than the bill, or when the bill is gone or back in draft. Bills under
     * a non-un-audit calculation go to the buffer pool. Bills with no cost record are retried or
     * rejected.
     */
    private void doCheckUnAudit() {
        // 核算单同步配置规则校验
        CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(this.entity,
            this.successOpBizBillIds);
        //跳过单据状态字段的检查;
        calBillRuleCheckHelper.addSkipProperty("billstatus");
        Set<Long> failBillIds = calBillRuleCheckHelper.check();
        if (calBillRuleCheckHelper.isNoUseRules()) {
            String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(entity)
                .getDisplayName()
                .getLocaleValue();
            String msg = String.format(ResManager.loadKDString(
                    "%1$s没有进行核算字段映射配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下维护。", "SyncBizBill4AuditServiceProcess_1",
                    "fi-cal-business"),
                bizEntityDisplayName);
            Set<Long> successOpBizBillIds = new HashSet<>(this.successOpBizBillIds);
            for (Long failId : successOpBizBillIds) {
                LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list",
                    "{\"sourcebill\":\"" + this.entity + "\"}");
                addErrorMsg(failId, "5", msg, linkInfo);
            }

            return;
        }
        String notMatchCalRuleMsg = ResManager.loadKDString(
            "业务单据不满足核算单配置的过滤条件，请到“财务云>存货核算>基础配置>核算单同步配置” 确认当前单据的过滤条件设置是否满足同步要求，必要时调整过滤条件",
            "SyncBizBill4AuditServiceProcess_4", "fi-cal-business");

        Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap(successOpBizBillDycsMap);
        //数据库中成本记录为提交状态：
        //若成本记录修改时间不晚于当前业务单据修改时间，或业务单据已删除或暂存，则删除
        //否则拒绝反审核
        String saveMsg = ResManager.loadKDString("核算成本记录已删除。", "SyncOpLegalChecker_0",
            "fi-cal-business");
        String unSyncMsg = ResManager.loadKDString("单据尚未同步完成，无法删除核算成本记录。请等待单据同步完成后再重新执行。",
            "DeleteCostRecordServiceProcess_1",
            "fi-cal-business");
        //业务单据已经删除：该任务取消;
        String bizDelMsg = ResManager.loadKDString("业务单据已删除。",
            "CalServiceReExcuteOP_5",
            "fi-cal-opplugin");
        List<DynamicObject> deleteBizBillDycs = new ArrayList<>(16);
        List<DynamicObject> retryBizDycs = new ArrayList<>(16);

        CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
        // Keys are action names. Ids under UN_AUDIT are already being reversed and are rejected
        // outright; ids under any other action are collected for the buffer pool.
        Map<String, Set<Long>> calIngActionNameBizBillIdsMap = manager
            .getCalIngActionNameBizBillIdsMap(this.successOpBizBillIds);
        Set<Long> revCalIngBizBillIds = new HashSet<>(16);
        Set<Long> posCalIngBizBillIds = new HashSet<>(16);
        Set<Long> needCalInTimeBizBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> actionBizBillIdsEnt : calIngActionNameBizBillIdsMap
            .entrySet()) {
            if (ActionEnum.UN_AUDIT.getValue().equals(actionBizBillIdsEnt.getKey())) {
                revCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
            } else {
                posCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
            }
        }
        String calIngMsg = ResManager.loadKDString("核算处理中，请稍后再试。",
            "SyncOpLegalChecker_1", "fi-cal-business");

        for (Map.Entry<Long, DynamicObject> item : tmpSuccessOpBizBillDycsMap.entrySet()) {
            //业务单存在成本记录：
            if (sucessBizBillIdDBCostRecordMap.containsKey(item.getKey())) {
                if (revCalIngBizBillIds.contains(item.getKey())) {
                    addErrorMsg(item.getKey(), "3", calIngMsg);
                    continue;
                }
                if (posCalIngBizBillIds.contains(item.getKey())) {
                    needCalInTimeBizBillIds.add(item.getKey());
                } else {
                    DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(item.getKey());
                    //数据库单据存在且暂存
                    DynamicObject bizBill4db = sucessDbBizBillIdDycsMap.get(item.getKey());
                    // bizBill4db is null for a deleted bill, so the null check guards the status
                    // read.
                    boolean invBillStatusIsSave =
                        bizBill4db != null && "A".equals(bizBill4db.getString("billstatus"));
                    //数据库成本记录为提交状态
                    boolean calRecordBillStatusIsSubmit =
                        "B".equals(costRecordDyc.getString("billstatus"));
                    //数据库单据不存在或为暂存状态;
                    boolean isBizBillDelOrSave = bizBill4db == null || invBillStatusIsSave;
                    //成本记录修改时间不晚于当前业务单据修改时间
                    boolean isRecordLessEqualBizBillModifyTime =
                        bizBill4db != null
                            && getModifytime(costRecordDyc) <= getModifytime(bizBill4db);

                    // Example: a B record at 900 against a bill at 1000 gives 900 <= 1000, so it
                    // is queued for deletion and cancel is set. The same record at 1100 against a
                    // submitted bill at 1000 is kept, and the bill fails with the unsynced
                    // message. For a deleted bill, the B record is queued for deletion regardless
                    // of time.
                    if ((isBizBillDelOrSave || isRecordLessEqualBizBillModifyTime)
                        && calRecordBillStatusIsSubmit) {
                        deleteBizBillDycs.add(item.getValue());
                        cancel = true;
                    } else {
                        //成本记录未审核时拒绝删除
                        if (!"C".equals(costRecordDyc.getString("billstatus"))) {
                            addErrorMsg(item.getKey(), "3", unSyncMsg);
                        }
                    }
                }
            } else {
                if (sucessDbBizBillIdDycsMap.containsKey(item.getKey())) {
                    // Rule-filter failures are checked only for bills without a cost record; bills
                    // that have one bypass the rule result.
                    if (failBillIds.contains(item.getKey())) {
                        addErrorMsg(item.getKey(), "5", notMatchCalRuleMsg);
                        continue;
                    }
                    DynamicObject bizBill4db = sucessDbBizBillIdDycsMap.get(item.getKey());
                    boolean invBillStatusIsSave = "A".equals(bizBill4db.getString("billstatus"));
                    if (invBillStatusIsSave) {
                        // A draft bill without a cost record is reported, with type "5", as having
                        // its cost record deleted.
                        addErrorMsg(item.getKey(), "5", saveMsg);
                        continue;
                    }
                    // Read from the live map, which still holds the bill because no error was
                    // added for it in this loop.
                    retryBizDycs.add(successOpBizBillDycsMap.get(item.getKey()));
                    addErrorMsg(item.getKey(), "3", unSyncMsg);
                } else {
                    addErrorMsg(item.getKey(), "5", bizDelMsg);
                }
            }
        }
        doCancelCalTimeLargeEqualInvTime();
        checkVoucher();
        // Drops ids that picked up any other error, so only the rest go to the buffer pool. Each
        // remaining id is still reported as in calculation, which removes it from the success
        // sets.
        needCalInTimeBizBillIds.removeAll(errMap.keySet());
        for (Long needCalInTimeBizBillId : needCalInTimeBizBillIds) {
            addErrorMsg(needCalInTimeBizBillId, "3", calIngMsg);
        }
        //统一放入缓冲池。
        insertBufferPool(needCalInTimeBizBillIds);

        // Deletes the cost records of the bills collected in the loop above, for which cancel was
        // set.
        new DeleteCalBillHelper().deleteCalBills(deleteBizBillDycs.toArray(new DynamicObject[0]));

        // Retried bills carry the unsynced error in errMap and are resubmitted with retry "1".
        addQueue(retryBizDycs);
    }

    /**
     * Pools only cost records that are not initial or split, use moving average, FIN_FOUT or
     * standard cost accounting, have the forward-amount flag on both scheme and inventory type,
     * have a balance-updating business type and a non-group account. Bills whose records fail
     * these filters are not pooled.
     */
    private void insertBufferPool(Set<Long> needCalInTimeBizBillIds) {
        // An empty set skips the query and leaves calProcessContext untouched.
        if (needCalInTimeBizBillIds.isEmpty()) {
            return;
        }
        QFilter qs = new QFilter("bizbillid", "in", needCalInTimeBizBillIds);
        qs.and("isinitbill", "=", Boolean.FALSE);
        qs.and("issplitcreate", "=", Boolean.FALSE);
        qs.and("entry.accounttype", "in",
            new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
                AccountTypeEnum.FIN_FOUT.getValue(),
                AccountTypeEnum.STANDARDCOST.getValue()});
        qs.and("invscheme.isforwardamount", "=", true);
        qs.and("entry.invtype.isforwardamount", "=", true);
        qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        CalGroupAccountHelper calGroupAccountHelper = new CalGroupAccountHelper();
        calGroupAccountHelper.addNotGroupAcctFilter4Bill(qs);
        QFilter[] filter6 = qs.toArray();

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord",
            "id,bizbillid,calbilltype,auditdate,costaccount,entry.material as material,entry.accounttype as accounttype,entry.id as entryid,entry.bizbillentryid as bizbillentryid,bookdate,entry.queuetype as queuetype",
            filter6);

        // The pool insert runs in its own new transaction, so it commits or rolls back apart from
        // the caller's. Any throwable marks it for rollback and is rethrown.
        try (TXHandle t = TX.requiresNew()) {
            try {
                IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(coll,
                    "cal_costrecord_subentity", ActionEnum.UN_AUDIT.getValue(),
                    false);
                handle.insertIntoPool();
                // Needs setCalProcessContext to have been called; stores the bill ids the handle
                // reports as pooled.
                calProcessContext.putCustomerParams("bufferPoolBizBills",
                    handle.getBufferPoolBizBillids());
            } catch (Throwable e) {
                t.markRollback();
                throw e;
            }
        }
    }

    /**
     * Rejects with type "3" each bill whose cost record already has a voucher, except for
     * im_initbill, whose cal_initbill query does not select isvoucher. Iterates a copy because
     * addErrorMsg removes from the cost record map.
     */
    private void checkVoucher() {
        Map<Long, DynamicObject> tmpSucessBizBillIdDBCostRecordMap = new HashMap(
            sucessBizBillIdDBCostRecordMap);
        for (Map.Entry<Long, DynamicObject> bizBillIdCostRecordDyc : tmpSucessBizBillIdDBCostRecordMap.entrySet()) {
            DynamicObject costRecordDyc = bizBillIdCostRecordDyc.getValue();
            //期初单据允许反审核
            if (!"im_initbill".equals(entity)) {
                //已经生成凭证的不允许
                boolean isvoucher = costRecordDyc.getBoolean("isvoucher");
                if (isvoucher) {
                    String isVoucherMsg = ResManager.loadKDString("核算成本记录已经生成凭证，不允许反审核。",
                        "DeleteCostRecordServiceProcess_5", "fi-cal-business");
                    addErrorMsg(bizBillIdCostRecordDyc.getKey(), "3", isVoucherMsg);
                }
            }
        }
    }

    /**
     * For un-audit, acts only in re-sync mode: bills under a non-un-audit calculation are reported
     * and inserted into the buffer pool. Normal un-audit handles this inside doCheckUnAudit. For
     * every other operation, bills with a submitted or audited cost record whose calstatus was B
     * or C at load time are rejected with type "3".
     */
    private void checkCalStatus() {
        String calIngMsg = ResManager.loadKDString("核算处理中，请稍后再试。",
            "SyncOpLegalChecker_1", "fi-cal-business");
        if (ActionEnum.UN_AUDIT.getValue().equals(this.opName)) {
            boolean isReSync = params != null && params.get("legalCheck") != null;
            if (isReSync) {
                CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
                Map<String, Set<Long>> calIngActionNameBizBillIdsMap = manager
                    .getCalIngActionNameBizBillIdsMap(this.successOpBizBillIds);
                Set<Long> revCalIngBizBillIds = new HashSet<>(16);
                Set<Long> posCalIngBizBillIds = new HashSet<>(16);
                Set<Long> needCalInTimeBizBillIds = new HashSet<>(16);
                for (Map.Entry<String, Set<Long>> actionBizBillIdsEnt : calIngActionNameBizBillIdsMap
                    .entrySet()) {
                    if (ActionEnum.UN_AUDIT.getValue().equals(actionBizBillIdsEnt.getKey())) {
                        revCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
                    } else {
                        posCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
                    }
                }

                Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap(
                    successOpBizBillDycsMap);
                for (Map.Entry<Long, DynamicObject> item : tmpSuccessOpBizBillDycsMap.entrySet()) {
                    if (posCalIngBizBillIds.contains(item.getKey())) {
                        needCalInTimeBizBillIds.add(item.getKey());
                        addErrorMsg(item.getKey(), "3", calIngMsg);
                    }
                }
                insertBufferPool(needCalInTimeBizBillIds);
            }
            return;
        }
        Map<Long, DynamicObject> tmpSucessBizBillIdDBCostRecordMap = new HashMap(
            sucessBizBillIdDBCostRecordMap);
        for (Map.Entry<Long, DynamicObject> bizBillIdCostRecordDyc : tmpSucessBizBillIdDBCostRecordMap.entrySet()) {
            Boolean isCalIng = sucessBizBillIdCalIngMap.get(bizBillIdCostRecordDyc.getKey());
            if (isCalIng != null && isCalIng) {
                addErrorMsg(bizBillIdCostRecordDyc.getKey(), "3", calIngMsg);
            }
        }
    }

    /**
     * Records the error but removes the bill only from the op id set and op bill map. The database
     * bill and cost record maps keep it, so later passes over those maps can still see the bill
     * and overwrite its errMap entry.
     */
    private void addErrorMsg(long bizBillId, String errType, String warnMsg, LogLinkInfo linkInfo) {
        errMap.put(bizBillId, new SynBillErrInfo(errType, warnMsg, linkInfo));
        successOpBizBillIds.remove(bizBillId);
        successOpBizBillDycsMap.remove(bizBillId);
    }

    /**
     * Also removes the bill from the database bill and cost record maps, so later passes skip it.
     * A later error for the same id would still replace the earlier one in errMap.
     */
    private void addErrorMsg(long bizBillId, String errType, String warnMsg) {
        errMap.put(bizBillId, new SynBillErrInfo(errType, warnMsg));
        successOpBizBillIds.remove(bizBillId);
        successOpBizBillDycsMap.remove(bizBillId);
        sucessBizBillIdDBCostRecordMap.remove(bizBillId);
        sucessDbBizBillIdDycsMap.remove(bizBillId);
    }

    /**
     * Only cost records in status B or C enter the cost record map, so draft records count as
     * absent; when several rows share a bill id, the last one returned wins. Initial-balance bills
     * query cal_initbill instead, without isvoucher.
     */
    private void loadCostRecord() {
        //构造成本记录查询条件
        QFilter costBizBillIdf = new QFilter("bizbillid", "in", successOpBizBillIds);
        costBizBillIdf.and("issplitcreate", "=", Boolean.FALSE);
        CalGroupAccountHelper calGroupAccountHelper = new CalGroupAccountHelper();
        calGroupAccountHelper.addNotGroupAcctFilter4Bill(costBizBillIdf);
        String calEntity = "cal_costrecord";
        String selectFields = "id,bizbillid,billstatus,modifytime,lastupdatetime,isvoucher,calstatus";
        // 期初单据查询期初核算单
        if ("im_initbill".equals(entity)) {
            calEntity = "cal_initbill";
            selectFields = "id,bizbillid,billstatus,modifytime,lastupdatetime,calstatus";
        }
        DynamicObjectCollection dbCostRecordDycs = QueryServiceHelper
            .query(calEntity, selectFields,
                new QFilter[]{costBizBillIdf});
        for (DynamicObject record : dbCostRecordDycs) {
            long bizbillid = record.getLong("bizbillid");
            String status = record.getString("billstatus");
            String calStatus = record.getString("calstatus");

            if ("B".equals(status) || "C".equals(status)) {
                sucessBizBillIdDBCostRecordMap.put(bizbillid, record);
            }
            // The calculating flag is set from calstatus regardless of the record's billstatus,
            // but checkCalStatus only looks up ids present in the cost record map.
            if ("B".equals(calStatus) || "C".equals(calStatus)) {
                sucessBizBillIdCalIngMap.put(bizbillid, true);
            }
        }
    }

    /**
     * Bills missing from the query result are absent from the map, which the checks read as
     * deleted; lastupdatetime is selected only when the entity has it, matching getModifytime.
     */
    private void loadBizBillIdDycsMap() {
        //构造业务单据查询条件
        QFilter bizBillIdf = new QFilter("id", "in", successOpBizBillIds);
        String selectFields = "id,billno,modifytime,billstatus";
        if (containsLastupdatetimeField) {
            selectFields = selectFields + ",lastupdatetime";
        }
        DynamicObjectCollection dbBizBills = QueryServiceHelper.query(entity, selectFields,
            new QFilter[]{bizBillIdf});
        for (DynamicObject item : dbBizBills) {
            sucessDbBizBillIdDycsMap.put(item.getLong("id"), item);
        }
    }

    /**
     * Hands the bills to CalBizService.doService in the fi/cal app with the current opName and
     * retry "1"; a null or empty list sends nothing.
     */
    private void addQueue(List<DynamicObject> bizBills) {
        if (bizBills == null || bizBills.isEmpty()) {
            return;
        }
        Map param = new HashMap(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
            new Object[]{this.opName, param, bizBills.toArray(new DynamicObject[0])});
    }

    //核算时间大于等于单据修改时间的核算单取消;
    private void doCancelCalTimeLargeEqualInvTime() {
        // Runs after the operation's own checks in submit and un-audit. A submitted or audited
        // bill whose cost record time is at or after its own (1000 vs 1000) is cancelled with type
        // "5".
        String warnMsg = ResManager.loadKDString("核算单已重新同步，该任务取消。",
            "SyncBizBill4SubmitServiceProcess_22",
            "fi-cal-business");
        Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(
            sucessDbBizBillIdDycsMap.values());
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            long dbBizBillId = dbBizBillDyc.getLong("id");

            DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
            if (dbCostRecordDyc == null || getModifytime(dbCostRecordDyc) == 0) {
                continue;
            }

            String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
            //只对非暂存单据增加该判断;
            boolean dbBizBillIsSubmitOrAudit =
                "B".equals(dbBizBillStatus) || "C".equals(dbBizBillStatus);

            //成本记录上次同步时间晚于业务单据上次同步时间，则意味着该业务单据已经同步完成，本次同步取消
            boolean recordLargeEqualBizBillModifyTime =
                getModifytime(dbCostRecordDyc) >= getModifytime(dbBizBillDyc);

            //反审核时成本记录已审核、业务单据为提交：记录待重新提交的业务单据;
            boolean dbCostIsAuditAndDbBizBillIsSubmit =
                ActionEnum.UN_AUDIT.getValue().equals(this.opName)
                    && "C".equals(dbCostRecordDyc.getString("billstatus"))
                    && "B".equals(dbBizBillStatus);

            // In un-audit, an audited cost record against a submitted bill is kept out of the
            // cancel rule and the bill is remembered in reExecuteSubmitBizDycs instead.
            if (dbCostIsAuditAndDbBizBillIsSubmit) {
                reExecuteSubmitBizDycs.add(successOpBizBillDycsMap.get(dbBizBillId));
                continue;
            }
            if (dbBizBillIsSubmitOrAudit && recordLargeEqualBizBillModifyTime) {
                addErrorMsg(dbBizBillId, "5", warnMsg);
            }
        }
    }

    /**
     * True once a submitted cost record has been queued for deletion by un-audit or re-sync
     * un-audit.
     */
    public boolean isCancel() {
        return cancel;
    }

    /**
     * Returns the live map, so the bills left in it after doCheck are those that passed.
     */
    public Map<Long, DynamicObject> getSuccessOpBizBillDycs() {
        return successOpBizBillDycsMap;
    }

    public Set<Long> getSuccessOpBizBillIds() {
        return successOpBizBillIds;
    }

    /**
     * Replaces only the id set; the bill map and the database maps keep their contents, while the
     * rule checks read the new set.
     */
    public void setSuccessOpBizBillIds(Set<Long> successOpBizBillIds) {
        this.successOpBizBillIds = successOpBizBillIds;
    }

    public Map<Long, DynamicObject> getSucessDbBizBillIdDycsMap() {
        return sucessDbBizBillIdDycsMap;
    }

    public Map<Long, SynBillErrInfo> getErrMap() {
        return errMap;
    }

    public Map<Long, DynamicObject> getSucessBizBillIdDBCostRecordMap() {
        return sucessBizBillIdDBCostRecordMap;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setCalProcessContext(CalProcessContext calProcessContext) {
        this.calProcessContext = calProcessContext;
    }

    //重新同步反审核：删除提交状态的成本记录;
    private void reSyncUnAuditDelSubCostRecBill() {
        // Only for un-audit: queues every remaining bill whose cost record is in status B for
        // deletion and sets cancel, with no time comparison. Bills already rejected by
        // checkCalStatus are gone from the op map and are skipped.
        if (!ActionEnum.UN_AUDIT.getValue().equals(this.opName)) {
            return;
        }
        Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap<>(successOpBizBillDycsMap);
        List<DynamicObject> deleteBizBillDycs = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> item : tmpSuccessOpBizBillDycsMap.entrySet()) {
            if (sucessBizBillIdDBCostRecordMap.containsKey(item.getKey())) {
                DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(item.getKey());
                boolean calRecordBillStatusIsSubmit = "B".equals(costRecordDyc.getString("billstatus"));
                if (calRecordBillStatusIsSubmit) {
                    deleteBizBillDycs.add(item.getValue());
                    cancel = true;
                }
            }
        }
        new DeleteCalBillHelper().deleteCalBills(deleteBizBillDycs.toArray(new DynamicObject[0]));
    }

    /**
     * Rejects with type "3" any bill whose cost record is older than the bill, whatever either
     * status is. Example: a record at 800 against a bill at 900 fails, while 900 against 900
     * passes.
     */
    private void doCheckMatWriteOff() {
        List<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
        String bizErrorMsgTemplate = ResManager.loadKDString(
            "%1$s在审核后信息可能被修改，导致修改时间不一致无法同步成功。联系业务人员或者IT人员确认原因。确认后需要重新同步可到“财务云>存货核算>核算成本记录”进行重新同步",
            "SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business");
        for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
            long dbBizBillId = dbBizBillDyc.getLong("id");
            DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
            if (dbCostRecordDyc == null || getModifytime(dbCostRecordDyc) == 0) {
                continue;
            }
            boolean recordLessBizBillModifyTime = getModifytime(dbCostRecordDyc) < getModifytime(dbBizBillDyc);
            if (recordLessBizBillModifyTime) {
                String bizErrorMsg = String.format(bizErrorMsgTemplate, dbBizBillDyc.getString("billno"));
                addErrorMsg(dbBizBillId, "3", bizErrorMsg);
            }
        }
    }
}
