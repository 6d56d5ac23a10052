/*
 * Reprices rework cost-record entries for the cost accounts and materials passed in, writes the
 * prices back, and optionally refreshes the balance table. getPriceAndUpdate loads the enabled
 * price schemes in ranked order and, for each scheme, builds the target entries with
 * getDestCostRecordDS and prices them through getCostPrice or, for group-cost schemes, through
 * getGroupPrice. Priced entries pile up in costPriceResultInfoMap, while entries the most recent
 * getCostPrice call left unpriced sit in the entry-keyed maps. Those leftovers go to a
 * reference-cost fallback, and whatever is still unpriced ends up in the failure message. The
 * instance carries state from call to call, so each instance should serve one getPriceAndUpdate
 * call.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CostPriceLogHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 分录调价取价工具类
 *
 */
public class CostPrice4CostRecordUpdateHelper extends AbstractCostPriceHelper {

    private static Log log = LogFactory.getLog(CostPrice4CostRecordUpdateHelper.class);
    /**
     * Filled by init from the keys of paramMap; passed to GroupCostUpdate4CostPrice.update for
     * group-cost targets and to PeriodHelper to find current periods.
     */
    private Set<Long> costAccountIds = new HashSet<>(16);
    /**
     * Cost account id to material ids as passed by the caller; an empty or null material set means
     * every material of that cost account.
     */
    private Map<Long, Set<Long>> paramMap = null;
    // 成本账簿对应的当前期间
    private Map<Long, DynamicObject> currentPeriods = null;
    // 当前取价的result
    private Map<Long, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
    // 分录id对应的基本数量
    private Map<Long, BigDecimal> entryBaseQtyMap = new HashMap<>(16);
    // 分录id对应的金额精度
    private Map<Long, Integer> entryAmtPrecision = new HashMap<>(16);
    // 分录id 对应单据id（用于更新余额表）
    private Map<Long, Long> entryId2IdMap = new HashMap<>(16);
    // 取价失败的成本账簿下对应的物料
    private Map<Long, Set<Long>> failMap = new HashMap<>(16);
    // 单据id
    private Set<Long> bizBillIds = new HashSet<>(16);
    /**
     * Latest book date among the target entries, found in getDestCostRecordDS and passed to
     * getSrcDataSet to bound the source data.
     */
    private Date maxBookdate = null;
    private Date minBookdate =null;

    /**
     * Key is "costaccountId#periodId", value is the calculation entry ids seen under it;
     * getGroupDataSet splits the key back apart when the group model is not the business-group
     * model.
     */
    private Map<String, Set<Long>> costaccountPeriod2CalentryIdMap = new HashMap<>(16);
    /**
     * Business entity key to business bill ids; read by getGroupDataSet under the business-group
     * model.
     */
    private Map<String, Set<Long>> entity2BizbillidMap = new HashMap<>(16);
    /**
     * Entry id to cost account for entries left unpriced by the most recent getCostPrice call;
     * getCostPrice clears it first, so it never spans schemes.
     */
    private Map<Long, Long> entryCostAccountMap = new HashMap<>(16);
    /**
     * Entry id to material for the same unpriced entries; the reference-cost fallback and
     * getResultMap read it with entryCostAccountMap.
     */
    private Map<Long, Long> entryMaterialMap = new HashMap<>(16);
    /**
     * Entry id to book date for the same unpriced entries, passed to the reference-cost lookup.
     */
    private Map<Long, Date> entryBookDateMap = new HashMap<>(16);

    /**
     *
     * @param schemeFilterMap<br>
     *        表达和过滤字段：
     *        <ul>
     *        <li>entityobject 分录实体标识</li><br>
     *        <li>priceobject 调价实体标识</li><br>
     *        <li>isupdatebal 是否根据取价结果更新余额表，默认为true</li><br>
     *        </ul>
     * @param paramMap<br>
     *        key：成本账簿id，value： 物料id集合，当物料id集合为空时，取出对应下所有的
     * @return resultMap.<br>
     *         <ul>
     *         <li>success ：取价结果</li><br>
     *         <li>msg ： 结果信息描述</li><br>
     *         </ul>
     */
    public Map<String, Object> getPriceAndUpdate(Map<Long, Set<Long>> paramMap,
        Map<String, Object> schemeFilterMap) {
        // Must be set before init and getDestCostRecordDS, which both iterate it.
        this.paramMap = paramMap;

        long methodStartTime = System.currentTimeMillis();
        List<Long> costRecordEntryIds = new ArrayList<>(16);

        // The algo context is closed when the method leaves, whether it returns normally or
        // through the catch block.
        try (AlgoContext context = Algo.newContext()){
            // Fills costAccountIds and currentPeriods; the log map, the period filter and group
            // pricing all depend on it, so it runs first.
            init();
            log.info("CostPrice4CostRecordUpdateHelper-取价开始!");

            DynamicObject[] priceSchemes = getPriceScheme(schemeFilterMap);
            // If the scheme query returns null, or the ranked result is null or empty, the error
            // is thrown inside the try, so the caller gets a failure map rather than an exception.
            if (priceSchemes == null) {
                // 未找到可用的返工分录设置
                throw new KDBizException(ResManager.loadKDString(
                    "未找到可用的返工取价配置，出库核算结果可能不准确，请检查“存货核算>核算配置>成本取价配置”。", "CostPrice4CostRecordUpdateHelper_1", "fi-cal-business"));
            }
            // 取价规则重新排序
            priceSchemes = costPriceRangeHelper.reset_rank(priceSchemes);
            if (priceSchemes == null || priceSchemes.length == 0) {
                // 未找到可用的返工分录设置
                throw new KDBizException(ResManager.loadKDString(
                    "未找到可用的返工取价配置，出库核算结果可能不准确，请检查“存货核算>核算配置>成本取价配置”。", "CostPrice4CostRecordUpdateHelper_1", "fi-cal-business"));
            }

            // Balance update defaults to on; only a non-null "isupdatebal" entry turns it off, so
            // a missing key keeps it on.
            Boolean isUpdateBalAtEnd = Boolean.TRUE;
            if (schemeFilterMap != null && schemeFilterMap.get("isupdatebal") != null){
                isUpdateBalAtEnd = (Boolean) schemeFilterMap.get("isupdatebal");
            }

            Map<String, Object> result = null;
            // Builds the per-entry log values keyed by entry id for the given accounts and
            // materials in their current periods; its keys are the entry list used for failure
            // logs until the fallback step replaces it.
            entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMapByCostAccountAndMaterial(paramMap,
                "calout", currentPeriods);
            costRecordEntryIds.addAll(entryId_calCostLogvalueMap.keySet());
            for (DynamicObject priceScheme : priceSchemes) {
                // 取价配置名称
                String schemeNum = priceScheme.getString("number");
                // These inherited fields are stamped onto every log result, so after the loop they
                // hold the last scheme's values, which the fallback block and the catch block then
                // use.
                this.priceobject = priceScheme.getString("priceobject");
                this.priceSchemeId = priceScheme.getLong("id");
                this.priceDimension = priceScheme.getString("pricedimension");
                log.info("CostPrice4CostRecordUpdateHelper-通过取价配置:【" + schemeNum + "】进行取价开始!");
                //判断是否分组成本

                boolean groupCost = priceScheme.getBoolean("groupcost");

                // 取待取价的目标分录数据
                DataSet destCostRecordDS = getDestCostRecordDS(groupCost);

                // 获取结果集为空直接返回
                if (destCostRecordDS == null || destCostRecordDS.copy().isEmpty()) {
                    // The emptiness test above runs on a copy, so destCostRecordDS can still be
                    // iterated by the split or filter that follows.
                    log.info("CostPrice4CostRecordUpdateHelper-待取价数据为空");
                    if (!groupCost){//分组成本不写日志
                        // The message lists the same conditions getDestCostRecordDS filters on:
                        // rework flag, no voucher, and book date inside the current period.
                        CostPriceResultInfo info = getErrorCostPriceResultInfo(
                                ResManager.loadKDString("1.查看分录返工标识是否开启。2.是否未生成凭证。3.记账日期必须大于等于对应成本账簿当前期间的开始日期且小于等于当前期间的结束日期",
                                        "CostPrice4Others_7", "fi-cal-business"));
                        info.setPriceschemeId(priceSchemeId);
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
                                entryId_calCostLogvalueMap, null));
                    }
                    //发现取价数据为空就写一次日志
                    CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
                    // This stops here, so no later scheme is tried. Failure logs are written only
                    // when the scheme is not group cost.
                    return getResultMap();
                }
                if (groupCost){
                    // The three filters route ordinary targets and source rows (type 0, not
                    // zero-cost), charge-off group targets (type 1, charge-off) and non-charge-off
                    // group targets (type 1, not charge-off) into separate data sets.
                    DataSet[] splitDS = destCostRecordDS.splitByFilter(new String[]{"type = 0 and invscheme.zerocost = FALSE",
                            "type = 1 and ischargeoff = TRUE",
                            "type = 1 and ischargeoff = FALSE"},false);
                    DataSet notGroupAndSrcDS = splitDS[0]; // 普通目标单+参与取价数据
                    DataSet destChargeOffDS = splitDS[1]; // 分组冲销目标单
                    DataSet destNotChargeOffDS = splitDS[2]; // 分组非冲销目标单
                    // Ordinary and source rows are priced first; group targets are then updated by
                    // bill and calculation entry, non-charge-off before charge-off.
                    getCostPrice(priceScheme, notGroupAndSrcDS, isUpdateBalAtEnd);
                    String destNotChargeHasPrice = getGroupPrice(destNotChargeOffDS);
                    log.info("CostPrice4CostRecordUpdateHelper-普通目标单" + destNotChargeHasPrice);
                    String destChargeHasPrice = getGroupPrice(destChargeOffDS);
                    log.info("CostPrice4CostRecordUpdateHelper-冲销目标单" + destChargeHasPrice);


                } else {
                    // 非分组成本直接取价
                    destCostRecordDS = destCostRecordDS.where("invscheme.zerocost = FALSE");
                    // Only this branch adds to costPriceResultInfoMap through getCostPrice's full
                    // data set; zero-cost rows were dropped just above, so they never get a price
                    // or a failure entry.
                    getCostPrice(priceScheme, destCostRecordDS, isUpdateBalAtEnd);
                }

                if (!groupCost){
                    // Loops over every result gathered so far, not only this scheme's, and stamps
                    // each with the current scheme's id, dimension and object before building its
                    // log rows.
                    for (CostPriceResultInfo priceResultInfo : costPriceResultInfoMap.values()) {
                        priceResultInfo.setPriceschemeId(priceSchemeId);
                        priceResultInfo.setPricedimension(priceDimension);
                        priceResultInfo.setPriceobject(priceobject);
                        Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
                        if (valueMap == null || valueMap.isEmpty()) {
                            continue; /* 说明在当前取价方案下没有数据 */
                        }
                        calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap,
                            System.currentTimeMillis() - methodStartTime));
                    }
                }
            }

            // Entries still unpriced after the last scheme get one batch reference-cost lookup as
            // a fallback.
            if (!entryCostAccountMap.isEmpty()){
                ReferenceCostHelper refCostHelper = new ReferenceCostHelper();
                Map<Long, CostPriceResultInfo> refResults = refCostHelper.batchGetReferenceCost(
                        entryCostAccountMap, entryMaterialMap, entryBookDateMap, null, true);
                // From here on, failure logs, including those from the catch block, cover only the
                // entries that reached the fallback.
                costRecordEntryIds = new ArrayList<>(16);
                costRecordEntryIds.addAll(entryCostAccountMap.keySet());
                if (refResults != null && !refResults.isEmpty()) {
                    for (CostPriceResultInfo priceResultInfo : refResults.values()) {
                        priceResultInfo.setPriceschemeId(priceSchemeId);
                        priceResultInfo.setPricedimension(priceDimension);
                        priceResultInfo.setPriceobject(priceobject);
                        Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
                        if (valueMap == null || valueMap.isEmpty()) {
                            continue; /* 说明在当前取价方案下没有数据 */
                        }
                        calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap,
                                System.currentTimeMillis() - methodStartTime));
                    }
                    // Successful reference prices join the main result map and are removed from
                    // the unpriced maps, so getResultMap reports only entries that are still
                    // unpriced.
                    for (Map.Entry<Long, CostPriceResultInfo> entry : refResults.entrySet()) {
                        Long entryId = entry.getKey();
                        CostPriceResultInfo refResult = entry.getValue();
                        refResult.setPriceobject(priceobject);
                        costPriceResultInfoMap.put(entryId, refResult);
                        entryCostAccountMap.remove(entryId);
                        entryMaterialMap.remove(entryId);
                        entryBookDateMap.remove(entryId);

                        log.info("CostPrice4CostRecordUpdateHelper-参考成本兜底取价成功 entryId=" + entryId
                                + ", price=" + refResult.getTotalUnitCost());
                    }
                } else {
                    // When the lookup returns null or nothing, one failure log covers all of
                    // costRecordEntryIds, under the display name for reference cost.
                    CostPriceResultInfo info = getErrorCostPriceResultInfo(
                            ResManager.loadKDString("单据同步取价失败，不满足获取“参考成本”的过滤条件，请检查记账日期，成本账簿，物料是否满足条件",
                                    "CostPrice4Others_6", "fi-cal-business"));
                    info.setPriceschemeId(priceSchemeId);
                    info.setPricedimension(priceDimension);
                    info.setPriceobject(priceobject);
                    calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
                            entryId_calCostLogvalueMap, ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business")));
                }
            }

            log.info("返工取价结果为" + costPriceResultInfoMap);

            // 更新取价结果到核算成本记录
            updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision,
                new ArrayList<>(costPriceResultInfoMap.values()));
            // Marks as calculated only the results whose success flag is set, within the bills
            // collected from the target entries.
            updateCostRecordCostIsCalculated(bizBillIds, new ArrayList<>(costPriceResultInfoMap.values()));
            // 更新余额表
            if (isUpdateBalAtEnd) {
                updateBalance();
            }

            // getResultMap reads entryCostAccountMap, so its outcome reflects entries that no
            // scheme and no reference cost priced.
            Map<String, Object> resultMap = getResultMap();
            if (result == null) {
                result = resultMap;
            }

            // Collected logs are saved once at the end; the empty-data early return saves them
            // itself before returning.
            CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
            return result;
        } catch (Exception e) {
            // Any failure, including a missing scheme, becomes a map with success "0" and a
            // message built from the exception instead of being rethrown.
            log.error("CostPrice4CostRecordUpdateHelper-返工取价异常", e);
            // 构造失败结果
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("success", "0");
            resultMap.put("msg", CommonUtils.getLogMessage(e, 0));

            String errmsg = e.getMessage();

            CostPriceResultInfo info = getErrorCostPriceResultInfo(errmsg);
            info.setPriceschemeId(priceSchemeId);
            info.setPricedimension(priceDimension);
            info.setPriceobject(priceobject);

            // Failure logs are written only when both log structures exist; an exception thrown
            // before the log map was built skips them.
            if (calCostLogDys != null && entryId_calCostLogvalueMap != null) {
                calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
                    entryId_calCostLogvalueMap, currentCostPriceTypeName));
                CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
            }
            return resultMap;
        }
    }

    /**
     * Groups the given group-target rows by "costaccountId#periodId" and by business entity, the
     * same way getDestCostRecordDS does, and hands them with all cost accounts to
     * GroupCostUpdate4CostPrice, returning its string for logging.
     */
    private String getGroupPrice(DataSet destDS) {
        Map<String, Set<Long>> dest_costaccountPeriod2CalentryIdMap = new HashMap<>(16);
        Map<String, Set<Long>> dest_entity2BizbillidMap = new HashMap<>(16);
        for (Row row : destDS) {
            Long bizbillid = row.getLong("bizbillid");
            String bizentityobject = row.getString("bizentityobject");
            Long costAccountid = row.getLong("costaccount");
            Long period = row.getLong("period");
            Long calentryid = row.getLong("calentryid");
            // For example, cost account 1001 and period 2002 give the key "1001#2002", under which
            // every calculation entry id of those rows is collected.
            Set<Long> calentryids = dest_costaccountPeriod2CalentryIdMap.computeIfAbsent(costAccountid+"#"+period,k -> new HashSet<>(4));
            calentryids.add(calentryid);
            Set<Long> ids = dest_entity2BizbillidMap.computeIfAbsent(bizentityobject,k -> new HashSet<>(6));
            ids.add(bizbillid);
        }
        return GroupCostUpdate4CostPrice.update(dest_entity2BizbillidMap, dest_costaccountPeriod2CalentryIdMap, costAccountIds);
    }

    /**
     * 设置已经取到价格的分录
     *
     * @param bizBillIds 单据id
     * @param costPriceResultInfos 取价返回数据
     */
    private void updateCostRecordCostIsCalculated(Set<Long> bizBillIds,
        ArrayList<CostPriceResultInfo> costPriceResultInfos) {

        // Each batch parameter row holds one entry id, so the statement runs once per successfully
        // priced entry.
        List<Object[]> paramsList = new ArrayList<>(16);
        for (CostPriceResultInfo costPriceResultInfo : costPriceResultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            long entryId = costPriceResultInfo.getEntryId();
            if (isSuccess) {
                paramsList.add(new Object[] {entryId});
            }
        }

        // The sharding hint limits the cost-record tables to the business bill ids of the target
        // entries, so the update is routed to the matching shards.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition[] {
                    new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range,
                            bizBillIds)});
        try {
            ctx.set();
            // With no successful result, no statement is run, but the hint is still set and
            // closed.
            if (!paramsList.isEmpty()){
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_calcostrecordentry set fiscalculated = '1',fcostpricesource = 'G',fdesignatedcost = '0' where fentryid = ?",
                    paramsList);
            }
        } finally {
            // Closing in finally keeps the hint from lasting past this update even if the batch
            // throws.
            ctx.close();
        }
    }

    /**
     * 更新余额表
     *
     */
    private void updateBalance() {
        // Maps each priced entry to its cost-record id; several entries of one record collapse to
        // one id in the set.
        Set<Long> idSet = new HashSet<>(16);
        for (Long entryid : costPriceResultInfoMap.keySet()) {
            idSet.add(entryId2IdMap.get(entryid));
        }
        // isNewBalance selects the balance operation path; the older calculator path also receives
        // every target entry id, not only the priced ones.
        if (isNewBalance) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet,
                BalanceSourceEnum.COST_UPDATE_REWORK);
        } else {
            new BalanceCalculator().updateBalance4Others(entryId2IdMap.keySet().toArray(),
                BalanceSourceEnum.COST_UPDATE_REWORK, idSet);
        }
    }

    /**
     * 构造结果信息
     *
     * @return Map
     */
    private Map<String, Object> getResultMap() {
        // Success is "1" unless entries remain unpriced after the fallback.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", "1");
        if (entryCostAccountMap.isEmpty()) {
            return resultMap;
        }

        // Groups the unpriced entries by cost account into failMap, so one message line is written
        // per cost account.
        for (Map.Entry<Long, Long> costEntry : entryCostAccountMap.entrySet()) {
            Long entryId = costEntry.getKey();
            Long costAccountId = costEntry.getValue();
            Long materialId = entryMaterialMap.get(entryId);

            Set<Long> materialIds = failMap.computeIfAbsent(costAccountId, k -> new HashSet<>(16));
            materialIds.add(materialId);
        }
        // Any unpriced entry makes the whole call report failure, even when other entries were
        // priced.
        resultMap.put("success", "0");

        // 查询成本账簿和物料名称
        Map<Long, String> costAccountNameMap = new HashMap<>(16);
        Map<Long, String> materialNameMap = new HashMap<>(16);
        Set<Long> failCostAccountIds = new HashSet<>(16);
        Set<Long> failMaterialIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : failMap.entrySet()) {
            failCostAccountIds.add(entry.getKey());
            failMaterialIds.addAll(entry.getValue());
        }

        // Names are looked up in two queries, one for cost accounts and one for materials, and
        // formatted as "number(name)".
        DataSet costAccountDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_bd_costaccount", "id,number,name", new QFilter("id", "in", failCostAccountIds).toArray(), null);
        try {
            for (Row row : costAccountDS) {
                costAccountNameMap.put(row.getLong("id"), row.getString("number") + "(" + row.getString("name") + ")");
            }
        } finally {
            if (costAccountDS != null) {
                costAccountDS.close();
            }
        }
        DataSet materialDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "bd_material", "id,number,name", new QFilter("id", "in", failMaterialIds).toArray(), null);
        try {
            for (Row row : materialDS) {
                materialNameMap.put(row.getLong("id"), row.getString("number") + "(" + row.getString("name") + ")");
            }
        } finally {
            if (materialDS != null) {
                materialDS.close();
            }
        }
        // For example, a cost account shown as "CA01(Main)" with unpriced materials "M1(Bolt)" and
        // "M2(Nut)" gives one line naming that account and "M1(Bolt),M2(Nut)", ending in CRLF;
        // material order follows the hash set.
        String errMsg = ResManager.loadKDString("成本账簿“%1$s”，返工物料“%2$s”未取到返工价格。",
            "CostPrice4CostRecordUpdateHelper_2", "fi-cal-business");
        Set<String> materialNames = new HashSet<>(16);
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<Long, Set<Long>> entry : failMap.entrySet()) {
            // The name set is reused for each cost account, so it is cleared first to keep one
            // account's materials out of the next line.
            materialNames.clear();
            String costAccountName = costAccountNameMap.get(entry.getKey());
            for (Long materialid : entry.getValue()) {
                materialNames.add(materialNameMap.get(materialid));
            }
            msg.append(String.format(errMsg, costAccountName, String.join(",", materialNames))).append("\r\n");
        }
        resultMap.put("msg", msg.toString());
        return resultMap;
    }

    /**
     * 取价过程方法
     *
     * @param priceScheme 取价配置信息
     */
    private void getCostPrice(DynamicObject priceScheme, DataSet destCostRecordDS, Boolean isUpdateBalAtEnd) {
        // Reads the scheme's own fields locally; the inherited fields set by the caller are still
        // used for log entries.
        String priceDimension = priceScheme.getString("pricedimension");
        String schemeNum = priceScheme.getString("number");
        Long schemeId= priceScheme.getLong("id");
        boolean groupCost = priceScheme.getBoolean("groupcost");
        try {
            // 获得设置的取价方式
            DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
            // 此方案下取到价格的目标数据分录Id
            Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
            // Each scheme row is one pricing method, tried in order; an entry priced by an earlier
            // row is excluded from later rows of the same scheme.
            for (DynamicObject schemeRow : entryentitys) {
                Set<Long> needLogEntryIds = new HashSet<>(16);

                // Applies the scheme's range rules to the target set and records a priority level
                // per entry, which is logged and later updated by setDestEntryId_priceLevel.
                destCostRecordDS = costPriceRangeHelper.rangeFilter(destCostRecordDS, priceScheme);
                Map<Long, Integer> destEntryIdPriceLevel = costPriceRangeHelper.getDestEntryId_priceLevel();
                log.info("CostPrice4Others-进行取价【" + schemeNum + " : " + schemeRow.getString("costprice")
                        + "】优先级判定分录数据" + destEntryIdPriceLevel);
                // This is a live view of the result map, so it grows as rows price more entries.
                Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
                if (!currentHasPriceEntryIds.isEmpty()) {
                    destCostRecordDS = destCostRecordDS
                            .where(new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
                }
                Set<Long> materialIds = new HashSet<>(16);
                Set<Long> costAccountIds =  new HashSet<>(16);
                Set<String> divideBasisStrSet =  new HashSet<>(16);
                Set<String> dimensionStrSet =  new HashSet<>(16);
                Set<Long> destEntryIds =  new HashSet<>(16);

                // Iterates a copy so destCostRecordDS stays usable for the dimension match and the
                // final unpriced scan.
                DataSet destDSCopy = destCostRecordDS.copy();
                Set<Long> needCostPriceEntryIds = new HashSet<>(4);
                Set<Long> costRecordIds = new HashSet<>(4);
                for (Row row : destDSCopy) {
                    costRecordIds.add(row.getLong("id"));
                    needCostPriceEntryIds.add(row.getLong("entryid"));
                    materialIds.add(row.getLong("material"));
                    costAccountIds.add(row.getLong("costaccount"));
                    divideBasisStrSet.add(row.getString("dividebasis"));
                    dimensionStrSet.add(row.getString("caldimension"));
                    destEntryIds.add(row.getLong("entryid"));
                    costPriceRangeHelper.initDestEntryId_priceLevel(row.getLong("entryid"));
                }
                // If no target entries remain, the remaining scheme rows are skipped, since every
                // entry is already priced or filtered out.
                if (destEntryIds.isEmpty()) {
                    break;
                }
                // Prepares the inherited source fields for this row, such as the plugin name and
                // source variables used below.
                prepareSrcDataSet(schemeRow);
                // 取价插件方式取价
                if (StringUtils.isNotEmpty(costPricePlugin)) {
                    // A configured plugin replaces source-data pricing for this row and fills the
                    // scheme's result map directly.
                    handleCostPricePlugin(needCostPriceEntryIds, costRecordIds.toArray(new Long[0]),
                        currentSchemePriceInfoMap);
                    // The plugin failure is logged only when nothing at all has been priced under
                    // this scheme and the scheme is not group cost.
                    if (currentSchemePriceInfoMap.isEmpty() && !groupCost) {
                        CostPriceResultInfo info =
                                getErrorCostPriceResultInfo(
                                        String.format(ResManager.loadKDString("取价插件：“%1$s” 未返回价格",
                                                "CostPrice4Others_2", "fi-cal-business"), costPricePlugin));
                        info.setPriceschemeId(priceScheme.getLong("id"));
                        info.setPricedimension(priceDimension);
                        info.setPriceobject(priceobject);
                        // The entry ids are added only for this log call and removed right after,
                        // so the set stays empty for the dimension-failure log later in the row.
                        needLogEntryIds.addAll(needCostPriceEntryIds);
                        calCostLogDys
                                .addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, new ArrayList<>(needLogEntryIds),
                                        entryId_calCostLogvalueMap, schemeRow.getString("pricedisplay")));
                        needLogEntryIds.removeAll(needCostPriceEntryIds);
                    }
                } else {

                    // 构造取价来源数据
                    DataSet srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds,
                            maxBookdate, schemeId);
                    // A null source set skips only this row; later rows of the scheme are still
                    // tried.
                    if (srcDataSet == null) {
                        continue;
                    }
                    String costPriceType = getCostPriceType(schemeRow);
                    // For type "C", the source entry id is renamed to entryid so results are keyed
                    // by the same field as in ordinary pricing.
                    if ("C".equals(costPriceType)) {
                        // 源单分录id作为entryid，与普通取价字段保持一致
                        srcDataSet = srcDataSet.select(
                                "srcentryid as entryid,costsubelement,billno,baseunit,bookdate," + currentSrcVarsStr);
                        handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                    } else {
                        // 按维度取价
                        DataSet destDsCopy2 = destCostRecordDS.copy();
                        // Matches target rows to source rows by the scheme's price dimension,
                        // using the split bases and calculation dimensions gathered from the
                        // targets.
                        handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet, dimensionStrSet,
                                costPriceType, currentSchemePriceInfoMap, schemeNum);
                        // The entry list passed here comes from needLogEntryIds, which is empty at
                        // this point, so the log call gets no entry ids.
                        if (currentSchemePriceInfoMap.isEmpty() && !groupCost) {
                            CostPriceResultInfo info = getErrorCostPriceResultInfo(ResManager.loadKDString(
                                    "取价来源数据根据取价维度未返回价格，请检查取价维度对应的维度值是否匹配",
                                    "CostPrice4Others_4", "fi-cal-business"));
                            info.setPriceschemeId(priceScheme.getLong("id"));
                            info.setPricedimension(priceDimension);
                            info.setPriceobject(priceobject);
                            calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info,
                                    new ArrayList<>(needLogEntryIds), entryId_calCostLogvalueMap, schemeRow.getString("pricedisplay")));
                        }
                    }
                }
                // Updates the per-entry priority levels from this row's results before the next
                // row applies the range filter again.
                costPriceRangeHelper.setDestEntryId_priceLevel(currentSchemePriceInfoMap, priceScheme);
            }
            // Results are merged only after all rows, so a later scheme overwrites an earlier
            // result for the same entry id.
            costPriceResultInfoMap.putAll(currentSchemePriceInfoMap);

            // 过滤已经取到价格的目标数据集
            if (!costPriceResultInfoMap.isEmpty()) {
                // Removes every entry priced so far, by this or any earlier scheme, before
                // collecting the leftovers.
                destCostRecordDS = destCostRecordDS
                    .where(new QFilter("entryid", "not in", costPriceResultInfoMap.keySet()).toString());
            }

            // 记录取不到价格的目标分录数据
            entryCostAccountMap.clear();
            entryMaterialMap.clear();
            entryBookDateMap.clear();
            for (Row row : destCostRecordDS) {
                Long costAccountId = row.getLong("costaccount");
                Long materialId = row.getLong("material");
                Long entryId = row.getLong("entryid");
                Date bookDate = row.getDate("bookdate");
                // Rows without a cost account or material are not recorded, so they get neither
                // the reference-cost fallback nor a failure line.
                if (costAccountId == null || materialId == null) {
                    continue;
                }
                entryCostAccountMap.put(entryId, costAccountId);
                entryMaterialMap.put(entryId, materialId);
                entryBookDateMap.put(entryId, bookDate);
            }
            log.info("CostPrice4CostRecordUpdateHelper-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!");
        } catch (Exception e) {
            log.error("CostPrice4CostRecordUpdateHelper-返工取价异常", e);
            // The exception is logged and rethrown, so getPriceAndUpdate's catch turns it into the
            // failure result.
            throw e;
        }
    }

    /**
     * 构造目标取价分录数据信息
     *
     * @return 目标数据集
     */
    private DataSet getDestCostRecordDS(boolean groupCost) {
        // One ORM input per cost account, each limited to its own materials and current period.
        List<OrmInput> inputList = new ArrayList<>(16);
        // Rebuilds the query from paramMap for every scheme, so each scheme starts from the full
        // set of rework entries.
        for (Map.Entry<Long, Set<Long>> param : paramMap.entrySet()) {
            Long costAccountId = param.getKey();
            QFilter destFilter = new QFilter("costaccount", "=", costAccountId);
            Set<Long> materialIds = param.getValue();
            if (materialIds != null && !materialIds.isEmpty()) {
                destFilter.and("entry.material", "in", param.getValue());
            }

            // 返工分录
            destFilter.and("entry.isrework", "=", "1");
            // 未生成凭证的数据
            destFilter.and("isvoucher", "=", Boolean.FALSE);
            // 记账日期在当前期间内
            DynamicObject period = currentPeriods.get(costAccountId);
            // A cost account without a current period adds no input, so its entries are never
            // targets.
            if (period != null) {
                // 当前期间的开始日期
                Date begindate = period.getDate("begindate");
                // 当前期间的结束日期
                Date enddate = period.getDate("enddate");
                destFilter.and("bookdate", ">=", begindate);
                destFilter.and("bookdate", "<=", enddate);
                // Base quantity and amount precision are selected in addition to the standard
                // target fields because updateCostRecordCost needs them.
                inputList.add(new OrmInput(this.getClass().getName(), "cal_costrecord",
                    this.selectFields("dest") + ",localcurrency.amtprecision,entry.baseqty", destFilter.toArray()));
            }
        }
        // Returns null when no cost account has a current period; the caller treats that like an
        // empty set.
        if (!inputList.isEmpty()) {
            Algo algo = Algo.create(this.getClass().getName());
            DataSet destCostRecordDS = algo.createDataSet(inputList.toArray(new OrmInput[inputList.size()]));
            // The scan runs on a copy so the returned data set can still be read; the side maps
            // filled here build up across schemes.
            DataSet copy = destCostRecordDS.copy();
            for (Row row : copy) {
                Long bizbillid = row.getLong("bizbillid");
                String bizentityobject = row.getString("bizentityobject");
                Long costAccountid = row.getLong("costaccount");
                Long period = row.getLong("period");
                Long calentryid = row.getLong("calentryid");
                Date bookdate = row.getDate("bookdate");
                // Keeps the running range; for example, book dates of 3 May, 10 May and 1 May
                // leave minBookdate at 1 May and maxBookdate at 10 May.
                if (minBookdate==null || minBookdate.after(bookdate)) {
                    minBookdate = bookdate;
                }
                if (maxBookdate==null || maxBookdate.before(bookdate)) {
                    maxBookdate = bookdate;
                }
                // These two maps feed getGroupDataSet, so they must be filled before the group
                // join below.
                Set<Long> calentryids = costaccountPeriod2CalentryIdMap.computeIfAbsent(costAccountid+"#"+period,k -> new HashSet<>(4));
                calentryids.add(calentryid);
                Set<Long> ids = entity2BizbillidMap.computeIfAbsent(bizentityobject,k -> new HashSet<>(6));
                ids.add(bizbillid);
                bizBillIds.add(bizbillid);
                // Keyed by entry id for the write-back and the balance update; the record id maps
                // an entry back to its cost record.
                entryAmtPrecision.put(row.getLong("entryid"), row.getInteger("localcurrency.amtprecision"));
                entryBaseQtyMap.put(row.getLong("entryid"), row.getBigDecimal("entry.baseqty"));
                entryId2IdMap.put(row.getLong("entryid"), row.getLong("id"));
            }
            // For group cost, every target entry gets a type from the group records; entries with
            // no group record get type 0.
            if (groupCost){
                DataSet groupDataSet = getGroupDataSet();
                // An entry can appear in several group records, so its highest type is kept; for
                // example, types 0 and 1 give 1.
                groupDataSet = groupDataSet.groupBy(new String[]{ "costrecordentryid" }).max("Int(type)", "type").finish();
                String[] fieldNames = destCostRecordDS.getRowMeta().getFieldNames();
                destCostRecordDS = destCostRecordDS.join(groupDataSet, JoinType.LEFT).on("entryid", "costrecordentryid")
                        .select(fieldNames, new String[] {"type"}).finish();
                // After the left join, unmatched entries have a null type, which becomes 0 so the
                // type filters in the split can match them.
                destCostRecordDS = destCostRecordDS.select(String.join(",",fieldNames) + ",case when type is null then 0 else type end as type");
            }
            return destCostRecordDS;
        }
        return null;
    }

    /**
     * Returns group records as (type, costrecordentryid) rows from one of two sources, chosen by
     * the account group model.
     */
    private DataSet getGroupDataSet() {
        // In the business-group model, records are found by business entity and bill id instead of
        // by cost account and period.
        if (AcctGroupModelHelper.isBizGroupModel()){
            DataSet dataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidMap);
            dataSet = dataSet.select("type,costrecordentryid");
            return dataSet;
        }  else {
            List<Input> inputs = new ArrayList<>(4);
            for (Map.Entry<String, Set<Long>> entry : costaccountPeriod2CalentryIdMap.entrySet()) {
                // Index 0 of the split key is the cost account id and index 1 is the period id,
                // matching how the key is built in getDestCostRecordDS.
                String[] costaccountPeriod = entry.getKey().split("#");
                Set<Long> calentryids = entry.getValue();
                QFilter filter = new QFilter("entryentity.costaccount", "=", Long.valueOf(costaccountPeriod[0]));
                filter.and("entryentity.period", "=", Long.valueOf(costaccountPeriod[1]));
                filter.and("entryentity.calentryid", "in", calentryids);
                OrmInput input = new OrmInput(GroupCostUpdate4CostPrice.class.getName(), "cal_account_grouprecord",
                        "entryentity.type as type, entryentity.costrecordentryid as costrecordentryid", filter.toArray());
                inputs.add(input);
            }
            // With no keys, an empty data set with the same row layout is returned so the left
            // join in getDestCostRecordDS still works.
            if (inputs.isEmpty()){
                RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", "entryentity.type as type, entryentity.costrecordentryid as costrecordentryid");
                return Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
            }
            DataSet dataSet =
                    Algo.create(GroupCostUpdate4CostPrice.class.getName()).createDataSet(inputs.toArray(new Input[0]));
            return dataSet;
        }
    }

    /**
     * Collects the cost account ids and loads each one's current period; an account without one is
     * simply missing from currentPeriods.
     */
    private void init() {
        for (Map.Entry<Long, Set<Long>> param : paramMap.entrySet()) {
            costAccountIds.add(param.getKey());
        }
        currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
    }

    /**
     * 取返工方案
     *
     * @return 取价配置对象
     */
    private DynamicObject[] getPriceScheme(Map<String, Object> schemeFilterMap) {

        // 按分录实体和调价实体查询启用的取价配置
        String entityobject = (String)schemeFilterMap.get("entityobject");
        // A scheme must match both the entry entity and the price object and be enabled; ranking
        // is done by the caller, not by this query.
        String priceobject = (String)schemeFilterMap.get("priceobject");
        QFilter priceSchemeFilter = new QFilter("entityobject", "=", entityobject).and("priceobject", "=", priceobject);
        priceSchemeFilter.and("enable", "=", "1");

        return BusinessDataServiceHelper.load("cal_pricescheme", this.getSchemeSelectFields(),
            priceSchemeFilter.toArray());
    }

    /**
     * 组装取价失败信息
     *
     * @param errmsg 错误信息
     * @return CostPriceResultInfo 取价结果
     */
    private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg) {
        // Wraps the reason in the standard "no price obtained" message and marks the result as
        // failed; entry id and scheme fields are left for the caller to set.
        CostPriceResultInfo info = new CostPriceResultInfo();
        info.setSuccess(false);
        String errorMsg =
            String.format(ResManager.loadKDString("未取到价格。原因为：%1$s。", "CostPriceHelper_1", "fi-cal-business"), errmsg);
        info.setErrMsg(errorMsg);
        return info;
    }
}
