/*
 * Upgrades existing data to a per-organization estimate book mode by checking, for each
 * organization, whether inventory vouchers exist in its cost account's current or previous period
 * and whether payables business vouchers exist. The two public entry points take either cost
 * account IDs or organization IDs and resolve them in batches to an (organization, cost account,
 * ledger book) triple. doUpgrade then turns the two checks into a mode. All results are collected
 * first and written afterwards in one pass to the single parameter head record and its entry rows.
 * Organizations whose mode needs it also get their calculation discharge-type parameter rewritten.
 * markUpgraded is a separate call that sets the head's upgrade flag.
 */
package kd.fi.cal.business.scmbizfinparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.enums.EstimateBookModeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmBizFinanceParamHelper;

public class HistoryUpgradeService {

    private static final Log logger = LogFactory.getLog(HistoryUpgradeService.class);

    /**
     * Caps both the size of every IN filter list and the number of new parameter entries added per
     * save in batchSaveEstimateBookMode.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Fixed primary key of the one parameter head record; getOrCreateParamHead both looks it up
     * and creates it under this id, so all reads and writes share a single head.
     */
    private static final long headid = 2502499809672311808L;
    /**
     * Used twice: to match the app on a ledger book's related-book entry in upgradeByCalAccount,
     * and as the app whose "dischargetype" parameter doUpgrade reads and batchFixDischargeType
     * writes.
     */
    private static final String APP_ID_CAL = "/KIUHEXROK3D";
    /**
     * This and the next constant are the two apps accepted on a ledger book's org-relation entry
     * in upgradeByOrg; a book matching either counts as a candidate.
     */
    private static final String APP_ID_AP = "+HKZHSKFXOX";
    private static final String APP_ID_AR = "/BBRH+122=39";

    /**
     * 按核算成本ID列表批量进行历史升级
     * 优化：批量查询核算账簿/库存凭证/应付凭证，避免逐成本核算查询
     * @param costAccountIds 核算成本ID列表
     * @return Map[orgId -> mode]，已填充mode的结果
     */
    public Map<Long, String> upgradeByCalAccount(List<Long> costAccountIds) {
        // When the linkage switches are off, nothing is queried or saved and an empty, mutable map
        // is returned.
        if (!ScmBizFinanceParamHelper.isAllLinkageParamEnabled()) {
            logger.info("业财参数日志 HistoryUpgradeService#upgradeByCalAccount: 联用参数(KC0001/KC0005)或业财后台参数开关未都启用，跳过升级");
            return new HashMap<>(0);
        }
        Map<Long, OrgUpgradeResult> upgradeResults = new HashMap<>(costAccountIds.size());
        // Collects organizations whose calculation discharge type must be rewritten after all
        // batches; filled both here and inside doUpgrade, and consumed once by
        // batchFixDischargeType.
        Set<Long> dischargeFixOrgIds = new HashSet<>();

        // Existing modes are read once for every organization behind the given cost accounts,
        // before batching, so every batch sees the modes as they were before this run.
        Map<Long, String> alreadyConfigured = ScmBizFinanceParamHelper.queryEstimateBookMode(queryOrgIdsByCostAccountIds(costAccountIds));

        // 按BATCH_SIZE分批处理，避免单次IN查询过大
        for (int i = 0; i < costAccountIds.size(); i += BATCH_SIZE) {
            // subList gives a view of at most BATCH_SIZE ids; for example, 2500 ids give slices
            // [0,1000), [1000,2000) and [2000,2500).
            List<Long> batch = costAccountIds.subList(i, Math.min(i + BATCH_SIZE, costAccountIds.size()));
            try {
                //获取核算成本的组织
                Map<Long,Long> costaccount_org = new HashMap<>();
                // Only enabled cost accounts yield an organization, so a disabled cost account
                // with books is dropped later when its orgId lookup returns null.
                QFilter cal_filter = new QFilter("id", "in", batch);
                cal_filter.and(new QFilter("enable", "=", true));
                DynamicObjectCollection costaccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
                        cal_filter.toArray());
                for(DynamicObject costaccount : costaccounts) {
                    costaccount_org.put(costaccount.getLong("id"), costaccount.getLong("calorg"));
                }
                // 批量查询核算账簿（一次查询代替逐个查询）
                String fields = "id,number,bookstype.accounttype as accounttype,org.orgpattern.patterntype as patterntype,b_entry.b_relatebook.fbasedataid as costAcctId,org.id as orgId";
                // A book qualifies when one of its related-book entries points at a cost account
                // in this batch, carries the calculation app and the book is enabled; the join can
                // return the same book once per matching entry.
                QFilter filter1 = new QFilter("b_entry.b_relatebook.fbasedataid", "in", batch);
                filter1.and(new QFilter("b_entry.b_app", "=", APP_ID_CAL));
                filter1.and(new QFilter("enable", "=", true));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", fields, filter1.toArray());

                // 按costAcctId分组
                Map<Long, Set<DynamicObject>> costAcctBooksMap = new HashMap<>(batch.size());
                for (DynamicObject book : books) {
                    long costAcctId = book.getLong("costAcctId");
                    // Grouping into sets keyed by the related cost account lets each cost account
                    // pick its book from only its own candidates.
                    costAcctBooksMap.computeIfAbsent(costAcctId, k -> new HashSet<>()).add(book);
                }

                // 选最优账簿，映射核算成本→组织、组织→账簿
                Map<Long, Long> costAcctOrgMap = new LinkedHashMap<>(batch.size());
                Map<Long, Long> orgBookMap = new HashMap<>(batch.size());
                for (Long costAccountId : batch) {
                    Set<DynamicObject> candidateBooks = costAcctBooksMap.get(costAccountId);
                    if (candidateBooks != null && !candidateBooks.isEmpty()) {
                        // 根据核算成本id 在核算账簿里面 找到账簿类型为主账簿，且账簿组织为法人的账簿filter
                        DynamicObject bestBook = selectBestAccountBookFromList(candidateBooks);
                        // selectBestAccountBookFromList only returns null for an empty set, which
                        // the enclosing check already excludes, so this branch is a guard.
                        if (bestBook == null) {
                            continue;
                        }
                        // 从核算成本读取核算组织
                        Long orgId = costaccount_org.get(costAccountId);
                        // An organization id of 0 or a missing mapping means the cost account is
                        // disabled or has no calculation organization; such cost accounts are
                        // skipped with no log.
                        if (orgId != null && orgId != 0) {
                            costAcctOrgMap.put(costAccountId, orgId);
                            orgBookMap.put(orgId, bestBook.getLong("id"));
                        }
                    } else {
                        logger.warn("业财参数日志 HistoryUpgradeService#upgradeByCalAccount: no gl_accountbook found for costAccountId="
                                + costAccountId);
                    }
                }
                // 批量查询应付凭证
                logger.info("业财参数日志 HistoryUpgradeService#upgradeByOrg: 应付凭证接口入参 " + orgBookMap.keySet());
                //应付初始化完成的才做业务凭证判断
                Set<Long> apInitFinishedOrgIds = filterApInitFinishedOrgs(orgBookMap.keySet());
                Map<String,Boolean> apResult ;
                try {
                    if (apInitFinishedOrgIds.isEmpty()) {
                        apResult = Collections.emptyMap();
                    } else {
                        // The remote service is expected to return a map keyed by the organization
                        // id as a string, which is why lookups below use orgId.toString().
                        apResult = (Map<String,Boolean>) DispatchServiceHelper.invokeBizService("fi", "ap",
                                "BusVoucherCheckService", "checkExistBusVoucher", new Object[]{apInitFinishedOrgIds});
                        if (apResult == null) {
                            apResult = Collections.emptyMap();
                        }
                    }
                } catch (Throwable t) {
                    logger.error("业财参数日志 HistoryUpgradeService#upgradeByCalAccount: 调用应付凭证检查微服务异常，降级为无AP凭证", t);
                    apResult = Collections.emptyMap();
                }
                logger.info("业财参数日志 HistoryUpgradeService#upgradeByOrg: 应付凭证接口返回结果 " + apResult);
                for (Map.Entry<Long, Long> entry : costAcctOrgMap.entrySet()) {
                    try {
                        Long costAccountId = entry.getKey();
                        Long orgId = entry.getValue();
                        // An organization that already has a mode is never recalculated here; when
                        // that mode is "B" it is only queued for the discharge-type rewrite.
                        String existingMode = alreadyConfigured.get(orgId);
                        if (existingMode != null) {
                            // 已配置为B的组织补修复冲回方式
                            if ("B".equals(existingMode)) {
                                dischargeFixOrgIds.add(orgId);
                            }
                            continue;
                        }
                        // The inventory check map is built from every cost account in
                        // costAcctOrgMap, so it covers the current cost account as well.
                        String mode = doUpgrade(costAccountId, orgId, batchCheckInventoryVoucher(costAcctOrgMap.keySet()),
                                dischargeFixOrgIds, apResult.get(orgId.toString()));
                        // getOrDefault returns 0 when no book id was recorded, and that 0 is then
                        // saved as the book reference.
                        long bookId = orgBookMap.getOrDefault(orgId, 0L);
                        upgradeResults.put(orgId, new OrgUpgradeResult(mode, bookId));
                    } catch (Exception e) {
                        logger.error("业财参数日志 HistoryUpgradeService#upgradeByCalAccount: failed for costAccountId="
                                + entry.getKey(), e);
                    }
                }
            } catch (Exception e) {
                logger.error("业财参数日志 HistoryUpgradeService#upgradeByCalAccount: batch query failed", e);
            }
        }

        // 合并写入 org→(mode, glAccountBookId) 映射
        batchSaveEstimateBookMode(upgradeResults);
        // Runs after the mode save and independently of it; a failed save does not stop the
        // discharge-type rewrite.
        batchFixDischargeType(dischargeFixOrgIds);

        // Strips the book id so callers receive only organization to mode; organizations that were
        // skipped or failed are absent from the map.
        Map<Long, String> result = new HashMap<>(upgradeResults.size());
        for (Map.Entry<Long, OrgUpgradeResult> e : upgradeResults.entrySet()) {
            result.put(e.getKey(), e.getValue().getMode());
        }
        // Consistency findings are only logged, so the returned map is the same whether or not
        // validation reports errors.
        validateAndLogConsistency(result);
        return result;
    }

    /**
     * 按组织ID列表进行历史升级
     * 优化：批量查询核算账簿/库存凭证/应付凭证，避免逐组织查询
     *
     * @param orgIds 组织ID列表
     * @return orgId -> mode 映射
     */
    public Map<Long, String> upgradeByOrg(List<Long> orgIds) {
        if (!ScmBizFinanceParamHelper.isAllLinkageParamEnabled()) {
            logger.info("业财参数日志 HistoryUpgradeService#upgradeByOrg: 联用参数(KC0001/KC0005)或业财后台参数开关未都启用，跳过升级");
            return new HashMap<>(0);
        }
        Map<Long, OrgUpgradeResult> upgradeResults = new HashMap<>(orgIds.size());
        Set<Long> dischargeFixOrgIds = new HashSet<>();
        // Existing modes are read directly for the given organization ids; unlike the cost account
        // path, no lookup through cost accounts is needed.
        Map<Long, String> alreadyConfigured = ScmBizFinanceParamHelper.queryEstimateBookMode(orgIds);

        // 按BATCH_SIZE分批处理，避免单次IN查询过大
        for (int i = 0; i < orgIds.size(); i += BATCH_SIZE) {
            List<Long> batch = orgIds.subList(i, Math.min(i + BATCH_SIZE, orgIds.size()));
            try {
                // 批量查询核算账簿（一次查询代替逐个查询）
                String fields = "id,number,bookstype.accounttype as accounttype,org.orgpattern.patterntype as patterntype,o_entry.o_relateorg as relOrgId,b_entry.b_relatebook.fbasedataid as costAcctId";
                // A book qualifies when an org-relation entry names an organization in this batch
                // with either the payables or the receivables app; the result row carries that
                // organization as relOrgId.
                QFilter filter = new QFilter("o_entry.o_relateorg", "in", batch);
                filter.and(new QFilter("o_entry.o_app", "in", Arrays.asList(APP_ID_AP, APP_ID_AR)));
                filter.and(new QFilter("enable", "=", true));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", fields, filter.toArray());

                // 按relOrgId分组
                Map<Long, Set<DynamicObject>> orgBooksMap = new HashMap<>(batch.size());
                for (DynamicObject book : books) {
                    // Books are grouped by the related organization rather than the book's own
                    // organization, so one book related to several organizations is a candidate
                    // for each of them.
                    long relOrgId = book.getLong("relOrgId");
                    orgBooksMap.computeIfAbsent(relOrgId, k -> new HashSet<>()).add(book);
                }
                // 选最优账簿，映射组织→核算成本
                Map<Long, Long> orgCostAcctMap = new LinkedHashMap<>(batch.size());
                Map<Long, Long> orgBookMap = new HashMap<>(batch.size());
                for (Long orgId : batch) {
                    Set<DynamicObject> candidateBooks = orgBooksMap.get(orgId);
                    if (candidateBooks != null && !candidateBooks.isEmpty()) {
                        // 根据组织id 在核算账簿里面 找到账簿类型为主账簿，且账簿组织为法人的账簿filter
                        DynamicObject bestBook = selectBestAccountBookFromList(candidateBooks);
                        if (bestBook == null) {
                            continue;
                        }
                        // The cost account comes from the chosen book's related-book field; if the
                        // join returned several related books, which row's value landed in the set
                        // depends on the query rows.
                        Long costAccountId = bestBook.getLong("costAcctId");
                        if (costAccountId != null && costAccountId != 0) {
                            orgCostAcctMap.put(orgId, costAccountId);
                            orgBookMap.put(orgId, bestBook.getLong("id"));
                        } else {
                            logger.warn("业财参数日志 HistoryUpgradeService#upgradeByOrg: no costAccount found in gl_accountbook for orgId=" + orgId);
                        }
                    } else {
                        logger.warn("业财参数日志 HistoryUpgradeService#upgradeByOrg: no gl_accountbook found for orgId=" + orgId);
                    }
                }
                // 批量查询应付凭证
                logger.info("业财参数日志 HistoryUpgradeService#upgradeByOrg: 应付凭证接口入参 " + orgCostAcctMap.keySet());
                // Same gating as in upgradeByCalAccount: payables vouchers are only checked for
                // organizations whose payables initialization is finished.
                Set<Long> apInitFinishedOrgIds = filterApInitFinishedOrgs(orgCostAcctMap.keySet());
                Map<String,Boolean> apResult ;
                try {
                    if (apInitFinishedOrgIds.isEmpty()) {
                        apResult = Collections.emptyMap();
                    } else {
                        apResult = (Map<String,Boolean>) DispatchServiceHelper.invokeBizService("fi", "ap",
                                "BusVoucherCheckService", "checkExistBusVoucher", new Object[]{apInitFinishedOrgIds});
                        if (apResult == null) {
                            apResult = Collections.emptyMap();
                        }
                    }
                } catch (Throwable t) {
                    logger.error("业财参数日志 HistoryUpgradeService#upgradeByOrg: 调用应付凭证检查微服务异常，降级为无AP凭证", t);
                    apResult = Collections.emptyMap();
                }
                logger.info("业财参数日志 HistoryUpgradeService#upgradeByOrg: 应付凭证接口返回结果 " + apResult);

                // 按核算成本去重后批量检查库存凭证
                Map<Long, Boolean> invVoucherCache = batchCheckInventoryVoucher(new HashSet<>(orgCostAcctMap.values()));
                // 逐个组织升级
                for (Map.Entry<Long, Long> entry : orgCostAcctMap.entrySet()) {
                    try {
                        Long orgId = entry.getKey();
                        String existingMode = alreadyConfigured.get(orgId);
                        // Organizations with no mode, an empty mode or mode "B" are recalculated;
                        // any other existing mode is left untouched. This differs from
                        // upgradeByCalAccount, which never recalculates an existing mode.
                        if (!StringUtils.isEmpty(existingMode) && !"B".equals(existingMode)) {
                            continue;
                        }
                        Long costAccountId = entry.getValue();
                        // A cost account missing from invVoucherCache reads as false inside
                        // doUpgrade, so it is treated as having no inventory voucher.
                        String mode = doUpgrade(costAccountId, orgId, invVoucherCache,
                                dischargeFixOrgIds, apResult.get(orgId.toString()));
                        long bookId = orgBookMap.getOrDefault(orgId, 0L);
                        upgradeResults.put(orgId, new OrgUpgradeResult(mode, bookId));
                    } catch (Exception e) {
                        logger.error("业财参数日志 HistoryUpgradeService#upgradeByOrg: failed for orgId=" + entry.getKey(), e);
                    }
                }
            } catch (Exception e) {
                logger.error("业财参数日志 HistoryUpgradeService#upgradeByOrg: batch query failed", e);
            }
        }

        // 合并写入 org→(mode, glAccountBookId) 映射
        batchSaveEstimateBookMode(upgradeResults);
        batchFixDischargeType(dischargeFixOrgIds);

        Map<Long, String> result = new HashMap<>(upgradeResults.size());
        for (Map.Entry<Long, OrgUpgradeResult> e : upgradeResults.entrySet()) {
            result.put(e.getKey(), e.getValue().getMode());
        }
        validateAndLogConsistency(result);
        return result;
    }

    /**
     * 执行单个组织的历史升级逻辑
     * <p>
     * 升级规则：
     * 1. 有库存凭证 + 有应付凭证 → INVENTORY_ESTIMATE_AP
     * 2. 有库存凭证 + 无应付凭证 → INVENTORY
     * 3. 无库存凭证 + 有应付凭证 → ESTIMATE_AP，并记录需修正冲回方式的组织
     * 4. 无库存凭证 + 无应付凭证 → INVENTORY
     * <p>
     * 额外规则：若核算参数 dischargetype 为月初一次冲回，强制使用 INVENTORY
     */
    private String doUpgrade(Long costAccountId, Long orgId, Map<Long, Boolean> invVoucherCache, Set<Long> dischargeFixOrgIds, Boolean apResult) {
        // 有库存凭证（从已查询的Map获取）
        boolean hasInventoryVoucher = Boolean.TRUE.equals(invVoucherCache.get(costAccountId));
        // 有应付凭证
        boolean hasAPVoucher = apResult != null && apResult;

        // 确定模式
        String mode;
        // With inventory voucher true and payables voucher true the result is
        // INVENTORY_ESTIMATE_AP; inventory alone or neither gives INVENTORY; payables alone gives
        // ESTIMATE_AP and queues the organization for the discharge-type rewrite.
        if (hasInventoryVoucher && hasAPVoucher) {
            mode = EstimateBookModeEnum.INVENTORY_ESTIMATE_AP.getValue();
        } else if (hasInventoryVoucher) {
            mode = EstimateBookModeEnum.INVENTORY.getValue();
        } else if (hasAPVoucher) {
            // 记录需修正冲回方式的组织
            dischargeFixOrgIds.add(orgId);
            mode = EstimateBookModeEnum.ESTIMATE_AP.getValue();
        } else {
            mode = EstimateBookModeEnum.INVENTORY.getValue();
        }

        // 核算参数冲回方式为月初一次冲回时，强制使用库存模式
        Object calParam = SystemParamServiceHelper.getAppParameter(APP_ID_CAL, "10", orgId, 0L, "dischargetype");
        String calDischargeType = calParam != null ? calParam.toString() : null;
        // The literal "A" is compared with the mode, so the override is skipped only when the mode
        // already equals "A".
        if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(calDischargeType) && !"A".equals(mode)) {
            logger.info("业财参数日志 HistoryUpgradeService#doUpgrade: orgId=" + orgId
                    + " dischargetype=B(月初一次冲回), override mode from " + mode + " to A");
            mode = EstimateBookModeEnum.INVENTORY.getValue();
            // Removing the organization undoes the queueing from the ESTIMATE_AP branch, so a
            // forced INVENTORY mode does not also get its discharge type rewritten.
            dischargeFixOrgIds.remove(orgId);
        }

        logger.info("业财参数日志 HistoryUpgradeService#doUpgrade: orgId=" + orgId
                + ", mode=" + mode + ", hasInv=" + hasInventoryVoucher + ", hasAP=" + hasAPVoucher);

        return mode;
    }

    /**
     * 批量检查核算成本在当前期间及上一期间是否存在入库单凭证
     */
    public Map<Long, Boolean> batchCheckInventoryVoucher(Set<Long> costAccountIds) {
        // Every requested cost account gets an entry, so callers can read any id without a null
        // check, and any failure below leaves the remaining ids false.
        Map<Long, Boolean> resultMap = new HashMap<>(costAccountIds.size());
        if (costAccountIds.isEmpty()) {
            return resultMap;
        }

        // 初始化全false
        for (Long id : costAccountIds) {
            resultMap.put(id, false);
        }

        try {
            // 1. 批量获取核算成本当前期间
            Map<Long, DynamicObject> periodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
            // If no current period can be resolved, every cost account stays false.
            if (periodMap == null || periodMap.isEmpty()) {
                return resultMap;
            }

            // 2. 收集所有当前期间ID，构建映射
            Set<Long> allCurrentPeriodIds = new HashSet<>(periodMap.size());
            Map<Long, Long> costAcctCurrentPeriodMap = new HashMap<>(periodMap.size());
            for (Map.Entry<Long, DynamicObject> entry : periodMap.entrySet()) {
                DynamicObject period = entry.getValue();
                if (period == null) {
                    continue;
                }
                Object pkValue = period.getPkValue();
                if (pkValue == null) {
                    continue;
                }
                // 主键按Number取long值
                long periodId = ((Number) pkValue).longValue();
                if (periodId == 0) {
                    continue;
                }
                costAcctCurrentPeriodMap.put(entry.getKey(), periodId);
                allCurrentPeriodIds.add(periodId);
            }

            if (costAcctCurrentPeriodMap.isEmpty()) {
                return resultMap;
            }

            // 3. 查询所有当前期间的上一期间
            Map<Long, Long> currentToPrevPeriodMap = batchQueryPreviousPeriodIds(allCurrentPeriodIds);
            // 4. 收集所有需要查询的期间（当前 + 上一期间）
            Set<Long> allPeriodIds = new HashSet<>(allCurrentPeriodIds.size() * 2);
            allPeriodIds.addAll(allCurrentPeriodIds);
            allPeriodIds.addAll(currentToPrevPeriodMap.values());


            // The voucher query only counts cost records whose business entity number is one of
            // these inbound bill entities.
            Set<String> purEntityNumbers = getPurInBillEntityNumbers();
            List<Long> costAcctList = new ArrayList<>(costAcctCurrentPeriodMap.keySet());

            // 5. 分批查询（避免IN条件过大）
            Set<Long> hasVoucherSet = new HashSet<>(costAcctList.size());
            // Only cost accounts that resolved to a current period are queried, batched by
            // BATCH_SIZE; the period list is sent whole in every batch.
            for (int i = 0; i < costAcctList.size(); i += BATCH_SIZE) {
                List<Long> costAcctBatch = costAcctList.subList(i, Math.min(i + BATCH_SIZE, costAcctList.size()));

                QFilter filter = new QFilter("costaccount", "in", costAcctBatch);
                filter.and(new QFilter("period", "in", allPeriodIds));
                filter.and(new QFilter("bizentityobject.number", "in", purEntityNumbers));

                // (isfivoucher=1 OR istempvoucher=1 OR isdischargevoucher=1)
                QFilter voucherFilter = new QFilter("isfivoucher", "=", true);
                voucherFilter.or(new QFilter("istempvoucher", "=", true));
                voucherFilter.or(new QFilter("isdischargevoucher", "=", true));
                filter.and(voucherFilter);

                DynamicObjectCollection records = QueryServiceHelper.query(
                        "cal_costrecord_subentity",
                        "costaccount,period",
                        filter.toArray()
                );

                for (DynamicObject record : records) {
                    long recAcctId = record.getLong("costaccount");
                    long recPeriodId = record.getLong("period");
                    // The shared period filter can match a period that belongs to a different cost
                    // account, so each record is checked again against its own cost account: for
                    // example, with current 2024/03 and previous 2024/02, a record in 2024/02
                    // counts and one in 2024/01 does not.
                    Long curPeriodId = costAcctCurrentPeriodMap.get(recAcctId);
                    if (curPeriodId != null && (curPeriodId == recPeriodId
                            || Long.valueOf(recPeriodId).equals(currentToPrevPeriodMap.get(curPeriodId)))) {
                        hasVoucherSet.add(recAcctId);
                    }
                }
            }

            // hasVoucherSet only holds cost accounts taken from costAcctCurrentPeriodMap, so this
            // containsKey check always passes.
            for (Long costAccountId : hasVoucherSet) {
                if (costAcctCurrentPeriodMap.containsKey(costAccountId)) {
                    resultMap.put(costAccountId, true);
                }
            }
        } catch (Exception e) {
            logger.error("业财参数日志 HistoryUpgradeService#batchCheckInventoryVoucher: failed", e);
        }

        return resultMap;
    }

    /**
     * 批量查询上一期间ID
     */
    private Map<Long, Long> batchQueryPreviousPeriodIds(Set<Long> currentPeriodIds) {
        Map<Long, Long> result = new HashMap<>(currentPeriodIds.size());
        if (currentPeriodIds.isEmpty()) {
            return result;
        }

        try {
            List<Long> periodIdList = new ArrayList<>(currentPeriodIds);
            // 分批批量查询当前期间
            List<DynamicObject> allCurrentPeriods = new ArrayList<>(periodIdList.size());
            // Loads year, number and period type of each current period in slices of BATCH_SIZE
            // ids.
            for (int i = 0; i < periodIdList.size(); i += BATCH_SIZE) {
                List<Long> batch = periodIdList.subList(i, Math.min(i + BATCH_SIZE, periodIdList.size()));
                DynamicObjectCollection batchResult = QueryServiceHelper.query("bd_period",
                        "id,periodyear,periodnumber,periodtype",
                        new QFilter[]{new QFilter("id", "in", batch)});
                for (DynamicObject p : batchResult) {
                    allCurrentPeriods.add(p);
                }
            }

            // 按periodType分组
            Map<Long, List<DynamicObject>> byPeriodType = new HashMap<>(4);
            for (DynamicObject p : allCurrentPeriods) {
                long periodTypeId = p.getLong("periodtype");
                byPeriodType.computeIfAbsent(periodTypeId, k -> new ArrayList<>()).add(p);
            }

            // 每个periodType下找最小年份，一次查所有该 periodType 的期间
            for (Map.Entry<Long, List<DynamicObject>> entry : byPeriodType.entrySet()) {
                long periodTypeId = entry.getKey();
                List<DynamicObject> curPeriods = entry.getValue();

                // Starting one year before the earliest current year ensures that the first period
                // of a year can still find the last period of the previous year.
                int minYear = Integer.MAX_VALUE;
                for (DynamicObject p : curPeriods) {
                    int year = p.getInt("periodyear");
                    if (year < minYear) minYear = year;
                }

                QFilter typeFilter = new QFilter("periodtype.id", "=", periodTypeId);
                QFilter yearFilter = new QFilter("periodyear", ">=", minYear - 1);
                // Adjustment periods are excluded, so a previous period is always a regular
                // period.
                QFilter notAdjust = new QFilter("isadjustperiod", "=", "0");
                // Sorted by year and number descending, so the first entry strictly earlier than a
                // current period is its immediate predecessor.
                DynamicObjectCollection allPeriods = QueryServiceHelper.query("bd_period",
                        "id,periodyear,periodnumber",
                        new QFilter[]{typeFilter, yearFilter, notAdjust},
                        "periodyear desc,periodnumber desc");

                // 倒序列表 → 每个期间取最近的 (< 它自身的期间)
                List<long[]> sortedPeriods = new ArrayList<>(allPeriods.size());
                for (DynamicObject p : allPeriods) {
                    sortedPeriods.add(new long[]{p.getLong("id"), p.getInt("periodyear"), p.getInt("periodnumber")});
                }
                // For each current period the sorted list is scanned from the newest entry; for
                // example, current 2024/01 passes over 2024/03, 2024/02 and itself, then takes
                // 2023/12.
                for (DynamicObject curPeriod : curPeriods) {
                    long curId = curPeriod.getLong("id");
                    int curYear = curPeriod.getInt("periodyear");
                    int curNum = curPeriod.getInt("periodnumber");
                    for (long[] sp : sortedPeriods) {
                        long spId = sp[0];
                        int spYear = (int) sp[1];
                        int spNum = (int) sp[2];
                        // A period is earlier when its year is smaller, or the year is equal and
                        // its number is smaller; equal year and number, including the current
                        // period itself, is skipped.
                        if (spYear < curYear || (spYear == curYear && spNum < curNum)) {
                            result.put(curId, spId);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("业财参数日志 HistoryUpgradeService#batchQueryPreviousPeriodIds: failed", e);
        }

        return result;
    }

    /**
     * 获取需要检查的入库单实体编码
     */
    private Set<String> getPurInBillEntityNumbers() {
        Set<String> entityNumbers = new HashSet<>(8);
        try {
            // Merges the entity numbers configured for two business type settings; if the helper
            // returns normally but empty, the set stays empty and the later IN filter matches
            // nothing.
            entityNumbers.addAll(CommonSettingHelper.getBizEntityNumbers("purbiztype"));

            entityNumbers.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        } catch (Exception e) {
            // Only an exception switches to the four fixed entity numbers; any numbers already
            // added from the first setting are kept alongside them.
            logger.warn("业财参数日志 HistoryUpgradeService#getPurInBillEntityNumbers: from CommonSetting failed, using defaults", e);
            entityNumbers.add("im_purinbill");
            entityNumbers.add("im_otherinbill");
            entityNumbers.add("im_mdc_omcmplinbill");
            entityNumbers.add("im_ospurinbill");
        }
        return entityNumbers;
    }

    /**
     * 批量修正核算应用参数 dischargetype 为 BILLCOMECLEAR
     */
    private void batchFixDischargeType(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        for (Long orgId : orgIds) {
            try {
                // Key of the calculation app parameter at view type "10" with book id 0 for this
                // organization, matching the key doUpgrade reads.
                AppParam appParam = new AppParam(APP_ID_CAL, "10", orgId, 0L);
                // 读取参数包
                Map<String, Object> stringObjectMap = ParameterReader.loadSystemParameterFromCache(new AppParam((String) null,
                        appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(), appParam.getAcctingBookId()));
                // The whole cached parameter map is written back with only "dischargetype"
                // replaced, so the other parameters keep their cached values.
                stringObjectMap.put("dischargetype", DischargeTypeEnum.BILLCOMECLEAR.getValue());
                // Each organization is saved separately, and a failure is only logged, so the
                // remaining organizations are still processed.
                SystemParamServiceHelper.saveAppParameter(appParam, stringObjectMap);
                logger.info("业财参数日志 HistoryUpgradeService#batchFixDischargeType: orgId=" + orgId + ", set dischargetype to A");
            } catch (Exception e) {
                logger.warn("业财参数日志 HistoryUpgradeService#batchFixDischargeType: failed for orgId=" + orgId, e);
            }
        }
    }

    /**
     * 从核算成本反查关联组织
     * 通过 costaccount.calorg 字段关联，一步查询
     */
    private Collection<Long> queryOrgIdsByCostAccountIds(List<Long> costAccountIds) {
        // A set removes duplicate organizations when several cost accounts share one calculation
        // organization; the result only feeds the existing-mode lookup.
        Set<Long> orgIds = new HashSet<>(costAccountIds.size());
        for (int i = 0; i < costAccountIds.size(); i += BATCH_SIZE) {
            List<Long> batch = costAccountIds.subList(i, Math.min(i + BATCH_SIZE, costAccountIds.size()));
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount",
                        "calorg",
                        new QFilter[]{
                                new QFilter("id", "in", batch),
                                new QFilter("enable", "=", true)
                        });
                for (DynamicObject row : rows) {
                    long orgId = row.getLong("calorg");
                    // Organization id 0 marks an empty calorg and is left out; disabled cost
                    // accounts are already excluded by the filter.
                    if (orgId != 0) {
                        orgIds.add(orgId);
                    }
                }
            } catch (Exception e) {
                logger.warn("业财参数日志 HistoryUpgradeService#queryOrgIdsByCostAccountIds: failed", e);
            }
        }
        return orgIds;
    }

    /**
     * 查询应付已初始化完成的组织，未完成则不做业务凭证判断
     */
    private Set<Long> filterApInitFinishedOrgs(Collection<Long> orgIds) {
        Set<Long> finishedOrgIds = new HashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return finishedOrgIds;
        }
        List<Long> orgIdList = new ArrayList<>(orgIds);
        for (int i = 0; i < orgIdList.size(); i += BATCH_SIZE) {
            List<Long> batch = orgIdList.subList(i, Math.min(i + BATCH_SIZE, orgIdList.size()));
            try {
                QFilter filter = new QFilter("org", "in", batch);
                // Only rows flagged as finished qualify; a batch whose query fails contributes no
                // organizations, so they are treated as unfinished.
                filter.and(new QFilter("isfinishinit", "=", Boolean.TRUE));
                DynamicObjectCollection rows = QueryServiceHelper.query("ap_init",
                        "org", filter.toArray());
                for (DynamicObject row : rows) {
                    long orgId = row.getLong("org");
                    if (orgId != 0) {
                        finishedOrgIds.add(orgId);
                    }
                }
            } catch (Exception e) {
                logger.warn("业财参数日志 HistoryUpgradeService#filterApInitFinishedOrgs: failed", e);
            }
        }
        return finishedOrgIds;
    }

    /**
     * 历史升级后校验核算账簿一致性
     * 仅打印差异日志，不自动修复
     */
    private void validateAndLogConsistency(Map<Long, String> orgModeMap) {
        try {
            // The helper compares the given modes with the ledger book configuration; any returned
            // messages are logged one per line.
            List<String> errors = ScmBizFinanceParamHelper.validateGlAccountBookConsistency(orgModeMap);
            if (!errors.isEmpty()) {
                for (String error : errors) {
                    logger.warn("业财参数日志 HistoryUpgradeService#validateAndLogConsistency: " + error);
                }
            }
        } catch (Exception e) {
            logger.warn("业财参数日志 HistoryUpgradeService#validateAndLogConsistency: failed", e);
        }
    }

    /**
     * 从账簿列表中选出最优账簿
     * 选择优先级：主账簿+法人组织 > 主账簿+非法人组织 > 非主账簿+法人组织 > 非主账簿+非法人组织
     */
    private DynamicObject selectBestAccountBookFromList(Set<DynamicObject> books) {
        // Both callers pass non-empty sets, so the null return only covers direct misuse.
        if (books == null || books.isEmpty()) {
            return null;
        }
        DynamicObject mainLegal = null;
        DynamicObject mainNonLegal = null;
        DynamicObject otherLegal = null;
        DynamicObject otherNonLegal = null;
        for (DynamicObject book : books) {
            String accountType = book.getString("accounttype");
            String patternType = book.getString("patterntype");
            // Main book means account type "1" and legal entity means pattern type "1"; any other
            // value, including null, falls into the non-main or non-legal group.
            boolean isMain = "1".equals(accountType);
            boolean isLegal = "1".equals(patternType);
            if (isMain && isLegal) {
                mainLegal = keepLargerNumber(mainLegal, book);
            } else if (isMain) {
                mainNonLegal = keepLargerNumber(mainNonLegal, book);
            } else if (isLegal) {
                otherLegal = keepLargerNumber(otherLegal, book);
            } else {
                otherNonLegal = keepLargerNumber(otherNonLegal, book);
            }
        }
        // The first non-null group in priority order wins, and within a group keepLargerNumber has
        // already kept the book with the largest number.
        DynamicObject best = mainLegal != null ? mainLegal
                : mainNonLegal != null ? mainNonLegal
                : otherLegal != null ? otherLegal
                : otherNonLegal;
        return best;
    }

    /**
     * 比较两个账簿编号，保留编号大的（null安全）
     */
    private static DynamicObject keepLargerNumber(DynamicObject existing, DynamicObject candidate) {
        if (existing == null) {
            return candidate;
        }
        String existNum = existing.getString("number");
        String candNum = candidate.getString("number");
        // Numbers are compared as strings, so "9" beats "10"; a tie keeps the existing book, a
        // null candidate number loses, and a null existing number always loses to the candidate.
        if (existNum != null && (candNum == null || candNum.compareTo(existNum) <= 0)) {
            return existing;
        }
        return candidate;
    }

    /**
     * 批量保存升级结果：
     * 1. 读参数组，按org_id建立映射，区分新增/更新
     * 2. 更新已有条目后保存
     * 3. 新增条目按BATCH_SIZE分批保存
     */
    private void batchSaveEstimateBookMode(Map<Long, OrgUpgradeResult> orgResultMap) {
        try {
            if (orgResultMap == null || orgResultMap.isEmpty()) {
                logger.info("业财参数日志 HistoryUpgradeService#batchSaveEstimateBookMode: no org to upgrade, skip");
                return;
            }

            // 1. 加载参数组，按org_id建立Map
            DynamicObject head = getOrCreateParamHead();
            long headId = head.getLong("id");
            DynamicObjectCollection entries = head.getDynamicObjectCollection("entry");

            // Index of entry rows by organization; rows with organization 0 are ignored and, for
            // duplicates, the last row wins.
            Map<Long, DynamicObject> existingOrgEntryMap = new HashMap<>(entries.size());
            for (DynamicObject entry : entries) {
                long entryOrgId = entry.getLong("org_id");
                if (entryOrgId != 0) {
                    existingOrgEntryMap.put(entryOrgId, entry);
                }
            }

            // 2. 已有条目直接更新，不存在的条目待新增
            List<Map.Entry<Long, OrgUpgradeResult>> toAdd = new ArrayList<>();
            // Organizations that already have a row get mode and book id updated in place; the
            // rest are queued to be added as new rows.
            for (Map.Entry<Long, OrgUpgradeResult> e : orgResultMap.entrySet()) {
                DynamicObject existingEntry = existingOrgEntryMap.get(e.getKey());
                if (existingEntry != null) {
                    existingEntry.set("estimatebookmode", e.getValue().getMode());
                    existingEntry.set("glaccountbook", e.getValue().getGlAccountBookId());
                } else {
                    toAdd.add(e);
                }
            }

            // 3. 有已有条目或无新增条目时先保存一次
            if (!existingOrgEntryMap.isEmpty() || toAdd.isEmpty()) {
                SaveServiceHelper.save(new DynamicObject[]{head});
            }

            // 4. 新增条目按BATCH_SIZE分批处理
            for (int i = 0; i < toAdd.size(); i += BATCH_SIZE) {
                // After an earlier save the head is reloaded by id, so each batch adds rows to a
                // freshly loaded copy; only the very first batch on a head that had no rows reuses
                // the object from step 1.
                if (i > 0 || !existingOrgEntryMap.isEmpty()) {
                    // 保存后重新加载参数组
                    head = BusinessDataServiceHelper.loadSingle(headId, "bd_scmbizfin_param");
                    entries = head.getDynamicObjectCollection("entry");
                }
                int end = Math.min(i + BATCH_SIZE, toAdd.size());
                for (int j = i; j < end; j++) {
                    Map.Entry<Long, OrgUpgradeResult> e = toAdd.get(j);
                    // New rows set "org" while existing rows were looked up by "org_id"; both
                    // carry the same mode and book id fields.
                    DynamicObject newEntry = entries.addNew();
                    newEntry.set("org", e.getKey());
                    newEntry.set("estimatebookmode", e.getValue().getMode());
                    newEntry.set("glaccountbook", e.getValue().getGlAccountBookId());
                }
                SaveServiceHelper.save(new DynamicObject[]{head});
            }
            logger.info("业财参数日志 HistoryUpgradeService#batchSaveEstimateBookMode: saved " + orgResultMap.size()
                    + " org modes (updated=" + (orgResultMap.size() - toAdd.size()) + ", added=" + toAdd.size() + ")");
        } catch (Exception e) {
            // Any failure, including one midway through the batches, is only logged; batches saved
            // before it stay saved.
            int orgCount = orgResultMap == null ? 0 : orgResultMap.size();
            logger.error("业财参数日志 HistoryUpgradeService#batchSaveEstimateBookMode: failed, orgCount=" + orgCount, e);
        }
    }

    /**
     * 标记首次历史升级完成
     */
    public void markUpgraded() {
        try {
            DynamicObject head = getOrCreateParamHead();
            // Uses the same head as the mode entries, creating it if missing; failures are logged
            // and not rethrown.
            head.set("upgrade", true);
            SaveServiceHelper.save(new DynamicObject[]{head});
            logger.info("业财参数日志 HistoryUpgradeService#markUpgraded: mark upgrade flag = true");
        } catch (Exception e) {
            logger.error("业财参数日志 HistoryUpgradeService#markUpgraded: failed", e);
        }
    }

    /**
     * 获取或创建参数组头
     */
    private DynamicObject getOrCreateParamHead() {
        // Looks up only the id under the fixed head key and, when found, loads the full record
        // with its entry rows.
        DynamicObject head = QueryServiceHelper.queryOne("bd_scmbizfin_param", "id",
                new QFilter[]{new QFilter("id", "=", headid)});
        if (head != null) {
            return BusinessDataServiceHelper.loadSingle(head.getLong("id"), "bd_scmbizfin_param");
        }
        // When no head exists, one is created under the fixed key with a fixed number and a
        // localized name, and saved at once.
        DynamicObject newHead = BusinessDataServiceHelper.newDynamicObject("bd_scmbizfin_param");
        newHead.set("id", headid);
        newHead.set("number", "SCM_BIZ_FIN_PARAM");
        newHead.set("name", ResManager.loadKDString("供应链业财参数", "HistoryUpgradeService_1", "fi-cal-business", new Object[0]));
        SaveServiceHelper.save(new DynamicObject[]{newHead});
        // The object just saved is returned without reloading, so callers work on the in-memory
        // copy.
        return newHead;
    }

}
