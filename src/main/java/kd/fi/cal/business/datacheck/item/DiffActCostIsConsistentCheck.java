/*
 * Checks, for each cost account, whether the outbound cost difference posted on cost-difference
 * bills matches a difference recomputed from a weighted-average rate, and whether the closing
 * balance difference matches too. collectExceptionObj gathers opening balances, inbound and
 * outbound quantities and inbound and outbound adjustment amounts through the private query
 * helpers. Each of those is reshaped into the same layout of dimension fields plus six measure
 * columns, so the datasets can be unioned and summed per dimension key. Keys wholly covered by
 * business groups are skipped. Keys whose gaps exceed the configured tolerance are traced back to
 * cost-record entries and reported as ExceptionObj with a localized description. Every query
 * shares getCommonFilter for its date or period window.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DealAlgoNoUpdateCalFields;
import kd.fi.cal.business.datacheck.funtion.DiffActCostIsAllGroupFunction;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * @Description 实际成本差异与分摊差异一致性核对
 */
public class DiffActCostIsConsistentCheck extends AbstractDataCheckPlugin {

    private static Log logger = LogFactory.getLog(DiffActCostIsConsistentCheck.class);

    /**
     * Localized labels for dimension field names, used only by buildDynamicExceptionDescription; a
     * dimension not listed here is shown by its raw field name through getOrDefault.
     */
    private static final Map<String, String> DIMENSION_DISPLAY_NAMES = new HashMap<>();

    static {
        DIMENSION_DISPLAY_NAMES.put("calorg", ResManager.loadKDString("核算组织", "DiffActCostIsConsistentCheck_5", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("costaccount", ResManager.loadKDString("成本账簿", "DiffActCostIsConsistentCheck_6", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("periodnumber", ResManager.loadKDString("期间", "DiffActCostIsConsistentCheck_7", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("material", ResManager.loadKDString("物料", "DiffActCostIsConsistentCheck_8", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("storageorgunit", ResManager.loadKDString("库存组织", "DiffActCostIsConsistentCheck_9", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("tracknumber", ResManager.loadKDString("跟踪号", "DiffActCostIsConsistentCheck_10", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("configuredcode", ResManager.loadKDString("配置号", "DiffActCostIsConsistentCheck_11", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("owner", ResManager.loadKDString("货主", "DiffActCostIsConsistentCheck_12", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("warehouse", ResManager.loadKDString("仓库", "DiffActCostIsConsistentCheck_13", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("location", ResManager.loadKDString("仓位", "DiffActCostIsConsistentCheck_14", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("assist", ResManager.loadKDString("辅助属性", "DiffActCostIsConsistentCheck_15", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("lot", ResManager.loadKDString("批号", "DiffActCostIsConsistentCheck_16", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("project", ResManager.loadKDString("项目号", "DiffActCostIsConsistentCheck_17", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("wbs", ResManager.loadKDString("WBS号", "DiffActCostIsConsistentCheck_18", "fi-cal-business", new Object[0]));
        DIMENSION_DISPLAY_NAMES.put("profitcenter", ResManager.loadKDString("利润中心", "DiffActCostIsConsistentCheck_19", "fi-cal-business", new Object[0]));
    }

    /**
     * Runs the whole check per cost account and returns one ExceptionObj per dimension key and
     * period whose outbound or balance gap exceeds the tolerance; the diagnostic sets declared
     * below are only written to the log at the end.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // An empty cost-account list is replaced in the param itself by every valid cost account,
        // so the caller's param object is changed by this call.
        if (param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
            param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
        }
        List<ExceptionObj> result = new ArrayList<>();
        //精度
        BigDecimal range = CalDbParamServiceHelper.getBigDecimal(CalDbParamConstant.ALLOC_DIFF_RANGE);

        // Diagnostic collections shared across all cost accounts; they feed the logger calls after
        // the loop and never the result.
        Set<String> logTotalInComeDiffTotalInComeQtyZeroKeys = new HashSet<>(16);
        List<List<Object>> logCheckInfos = new ArrayList<>(16);
        Set<Long> logOrgIds = new HashSet<>(16);
        Set<Long> logEntryIdSet = new HashSet<>(500);
        for (Long costAccount : param.getCostAccount()) {
            // Each cost account is resolved to its accounting org so it can be matched against the
            // org filter and so the org's dimension parameter can be read.
            long calOrg = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter[]{new QFilter("id", "=", costAccount)}).getLong("calorg");
            // A null or empty org list means every org passes; otherwise only accounts whose org
            // is listed are checked.
            if (param.getCalorg() == null || param.getCalorg().isEmpty() || param.getCalorg().contains(calOrg)) {
                // Without the diffalloccols parameter there are no dimensions to group by, so the
                // org is only logged and the account is skipped.
                if (ParamsHelper.getAppParam(calOrg, "diffalloccols") == null) {
                    logOrgIds.add(calOrg);
                    continue;
                }
                //获取成本账簿本位币金额精度
                Integer amtPrecision = getCurrencyByCostAccountId(costAccount);
                // A null precision means the cost account row was not found, and the account is
                // skipped.
                if (amtPrecision == null) {
                    continue;
                }
                // invBillIdList and materials collect outbound cost-record entry ids and
                // materials, which getGroupDataSet later uses to find business groups.
                // diffAllocDims is the org parameter with costaccount,material appended and its
                // first character dropped; a parameter of ",warehouse," would give
                // "warehouse,costaccount,material".
                List<Long> invBillIdList = new ArrayList<>(50000);
                Set<Object> materials = new HashSet<>(1000);
                //有序差异分摊纬度
                //因为核算模型是成本账簿，差异分摊纬度中不会含有成本账簿，此处加上成本账簿字段
                String diffAllocDims = (ParamsHelper.getAppParam(calOrg, "diffalloccols").toString() + "costaccount,material").substring(1);

                //A-总入库数量
                DataSet costRecordDs = getCostRecordDataSet(param, costAccount, diffAllocDims);
                // queuetype '0' rows are inbound. Every measure dataset selects the dimension
                // fields and then the same six measure columns in the same order, with zeros in
                // the columns it does not supply, so the unions below line up column by column.
                DataSet currentInQtyDs = costRecordDs.filter("queuetype = '0'").groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                        .select(diffAllocDims + ",0 as periodBeginQty,baseqty as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
                //A-总出库数量
                DataSet currentOutQtyDs = costRecordDs.filter("queuetype = '1'").groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                        .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,baseqty as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
                //C-本期单据生成成本
                DataSet currentOutCostDs = getCurrentOutCostDataSet(param, costAccount, diffAllocDims);
                //C-本期单据生成成本
                Map<String, Long> allocDimsIdMap = new HashMap<>(500);
                // copy() is iterated so currentOutCostDs itself can still be joined below. The key
                // is each dimension value joined by "@", e.g. warehouse 3, costaccount 9, material
                // 5 gives "3@9@5"; when a key repeats, the entry id seen last wins.
                for (Row row : currentOutCostDs.copy()) {
                    StringBuilder key = new StringBuilder();
                    for (String field : diffAllocDims.split(",")) {
                        key.append(row.getString(field)).append("@");
                    }
                    // The trailing "@" is cut off so the key matches the ones built in the result
                    // loop below.
                    allocDimsIdMap.put(key.substring(0, key.toString().length() - 1), row.getLong("entryid"));
                    invBillIdList.add(row.getLong("entryid"));
                    materials.add(row.getLong("material"));
                }
                //查询全业务组ID
                Set<String> allGroupDims = new HashSet<>(100);
                // groupDs is null when invBillIdList is empty outside the business-group model,
                // because partitioning an empty list yields no chunks.
                DataSet groupDs = getGroupDataSet(invBillIdList, costAccount, materials);
                if (groupDs != null) {
                    DataSet calcAmtDs = currentOutCostDs.leftJoin(groupDs)
                            .on("entryid", "costrecordentryid")
                            .select(currentOutCostDs.getRowMeta().getFieldNames(), new String[]{"groupid"}).finish();
                    // Each dimension key's rows, now carrying the joined groupid, are passed to
                    // the reduce function along with allGroupDims.
                    calcAmtDs = calcAmtDs.groupBy(diffAllocDims.split(",")).reduceGroup(new DiffActCostIsAllGroupFunction(diffAllocDims, calcAmtDs.getRowMeta(), allGroupDims));
                    // The count itself is discarded; the call drives the pipeline so the reduce
                    // function has filled allGroupDims before the result loop reads it.
                    calcAmtDs.count("groupid", false);
                }

                //B-总入库调整金额
                DataSet stdCostDiffDs = getStdCostDiffBillDataSet(param, costAccount, diffAllocDims);
                // adjustamt is already multiplied by signnum in the query, so the sums here are
                // net signed amounts per key.
                DataSet inAdjustAmtDs = stdCostDiffDs.filter("queuetype = '0'").groupBy(diffAllocDims.split(",")).sum("adjustamt").finish()
                        .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,adjustamt as inDiff,0 as outDiff");
                //B-总出库调整金额
                DataSet outAdjustAmtDs = stdCostDiffDs.filter("queuetype = '1'").groupBy(diffAllocDims.split(",")).sum("adjustamt").finish()
                        .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,adjustamt as outDiff");

                //D-期初累计入库数量
                DataSet qtyCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, true);
                //E-期初累计调整金额
                DataSet diffCalBalDs = getCalBalDataSet(param, costAccount, diffAllocDims, false);

                // Six datasets in the same column layout: opening quantity, opening difference,
                // inbound quantity, outbound quantity, inbound adjustment and outbound adjustment.
                DataSet resultDS = qtyCalBalDs.union(diffCalBalDs).union(currentInQtyDs).union(currentOutQtyDs).union(inAdjustAmtDs).union(outAdjustAmtDs);

                // Summing per dimension key collapses the union to one row per key, with each
                // measure holding its own total and zero where no source row existed.
                resultDS = resultDS.groupBy(diffAllocDims.split(",")).sum("periodBeginQty").sum("inQty")
                        .sum("outQty").sum("periodBeginDiff").sum("inDiff").sum("outDiff").finish();
                Set<Long> entryIdList = new HashSet<>(500);
                Map<Long, BigDecimal> outDiffMap = new HashMap<>(16);
                Map<Long, BigDecimal> balanceDiffMap = new HashMap<>(16);
                BigDecimal diffRate, resultDiffAmt, balanceDiffAmt, currentInDiff, calcDiff
                        , beginQtyDiff, beginCostDiff, currentInQty, currentOutQty, totalInComeDiff, totalInComeQty, sysBalanceDiffAmt, diff, balDiff;
                for (Row row : resultDS) {
                    StringBuilder key = new StringBuilder();
                    for (String field : diffAllocDims.split(",")) {
                        key.append(row.getString(field)).append("@");
                    }
                    String dimsKey = key.substring(0, key.toString().length() - 1);
                    // Keys marked by the group function are left out of the comparison entirely.
                    if (allGroupDims.contains(dimsKey)) {
                        continue;
                    }
                    currentInDiff = getZeroValue(row, "inDiff");//B-总入库调整金额
                    calcDiff = getZeroValue(row, "outDiff");//B-总出库调整金额
                    beginQtyDiff = getZeroValue(row, "periodBeginQty");//D-期初累计入库数量
                    beginCostDiff = getZeroValue(row, "periodBeginDiff");//E-期初累计调整金额
                    currentInQty = getZeroValue(row, "inQty");//A-总入库数量
                    currentOutQty = getZeroValue(row, "outQty");//A-总出库数量
                    //(D)期初累计入库调整金额+(D)总入库调整金额
                    totalInComeDiff = beginCostDiff.add(currentInDiff);
                    //(B)期初累计入库数量+(B)总入库数量
                    totalInComeQty = beginQtyDiff.add(currentInQty);
                    //[(D)期初累计入库调整金额+(D)总入库调整金额] / [(B)期初累计入库数量+(B)总入库数量]
                    if (totalInComeDiff.compareTo(BigDecimal.ZERO) != 0 && totalInComeQty.compareTo(BigDecimal.ZERO) != 0) {
                        // The rate is scaled to 10 places with rounding mode 4 (half-up). Example:
                        // opening difference 100, inbound difference 50, opening quantity 10,
                        // inbound quantity 20 give rate 5; outbound quantity 12 gives
                        // resultDiffAmt 60 and balance quantity 18 gives balanceDiffAmt 90. With a
                        // posted outbound difference of 58, diff is 2 and the system balance is
                        // 92, so balDiff is 2 as well.
                        diffRate = totalInComeDiff.divide(totalInComeQty, 10, 4);
                        //[(D)期初累计入库调整金额+(D)总入库调整金额] / [(B)期初累计入库数量+(B)总入库数量] * (C-D )期间出库数量
                        resultDiffAmt = diffRate.multiply(currentOutQty).setScale(amtPrecision, 4);
                        //期末结存金额差异=[(D)期初累计入库调整金额+(D)总入库调整金额] / [(B)期初累计入库数量+(B)总入库数量] * (C-D )期间结存数量
                        balanceDiffAmt = diffRate.multiply(beginQtyDiff.add(currentInQty).subtract(currentOutQty)).setScale(amtPrecision, 4);
                        //期末结存金额差异系统值=[(D)期初累计入库调整金额+(D)总入库调整金额]-(D-D)期间出库调整金额
                        sysBalanceDiffAmt = totalInComeDiff.subtract(calcDiff).setScale(amtPrecision, 4);
                        //(D-E)本期发出调整金额-(D-E) 本期计算出的差异
                        diff = calcDiff.subtract(resultDiffAmt).abs();
                        //(E) 期末结存金额差异- (E) 期末结存金额差异差异系统值
                        balDiff = balanceDiffAmt.subtract(sysBalanceDiffAmt).abs();
                        // The key is flagged when either absolute gap is larger than the
                        // ALLOC_DIFF_RANGE tolerance; a gap equal to the tolerance passes.
                        if (diff.compareTo(range) > 0 || balDiff.compareTo(range) > 0) {
                            // The element order matches the column list in the final logger.info
                            // call.
                            Object[] infos = new Object[]{diffAllocDims, dimsKey, calcDiff
                                    , resultDiffAmt, beginQtyDiff, beginCostDiff
                                    , currentInQty, currentOutQty, currentInDiff};
                            logCheckInfos.add(Arrays.asList(infos));
                            // Only keys that have an outbound cost-record entry can be reported;
                            // other flagged keys appear only in the log.
                            Long entryId = allocDimsIdMap.get(dimsKey);
                            if (entryId != null) {
                                entryIdList.add(entryId);
                                // The stored gaps keep their sign, unlike the comparison: posted
                                // minus computed for outbound, and system minus computed for the
                                // balance. In the example above both are -2 and +2 respectively.
                                outDiffMap.put(entryId, calcDiff.subtract(resultDiffAmt).setScale(amtPrecision, 4));
                                balanceDiffMap.put(entryId, sysBalanceDiffAmt.subtract(balanceDiffAmt).setScale(amtPrecision, 4));
                            }
                        }
                    } else {
                        // When total inbound difference or total inbound quantity is zero, no rate
                        // can be formed, so the key is only logged.
                        logTotalInComeDiffTotalInComeQtyZeroKeys.add(dimsKey);
                    }
                }
                // Flagged entries are queried again to get the header id, period number and
                // dimension values needed for each exception.
                if (!entryIdList.isEmpty()) {
                    String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsNumberStr("cal_costrecord_subentity", diffAllocDims, "", 1);
                    selectFieldsStr += ",id,entry.id entryid,period.number periodnumber,entry.noupdatecalfields noupdatecalfields";
                    QFilter filter = new QFilter("entry.id", "in", entryIdList);
                    DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_errorMsg",
                            "cal_costrecord_subentity", selectFieldsStr, new QFilter[]{filter}, null);
                    // The same per-material DealAlgoNoUpdateCalFields step used by the other
                    // cost-record queries is applied before grouping.
                    dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
                    String groupField = diffAllocDims + ",periodnumber";
                    // One row per dimension key and period remains, keeping the largest header id
                    // and entry id; that entry id is the one looked up in outDiffMap and
                    // balanceDiffMap.
                    dataSet = dataSet.groupBy(groupField.split(",")).max("id").max("entryid").finish();
                    // Built before the loop because the loop consumes dataSet, while buildAuxMap
                    // reads a copy.
                    Map<Long, String> auxMap = buildAuxMap(dataSet, diffAllocDims);
                    for (Row row : dataSet) {
                        // Each exception points at the cost-record header id under the
                        // cal_costrecord_subentity entity.
                        ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                        exceptionObj.setDescription(buildDynamicExceptionDescription(row, diffAllocDims, outDiffMap.get(row.getLong("entryid")), balanceDiffMap.get(row.getLong("entryid")), auxMap));
                        result.add(exceptionObj);
                    }
                }
            }
        }
        // Diagnostics from all processed cost accounts are logged once, after the loop.
        logger.info("DiffActCostIsConsistentCheck_核算组织未设置分摊维度==>{}", logOrgIds);
        logger.info("总收入差异或总收入数量为0，维度key==>{}", logTotalInComeDiffTotalInComeQtyZeroKeys);
        logger.info("实际成本不一致的差异单分录ID==>{}", logEntryIdSet);
        logger.info(
                "DiffActCostIsConsistentCheck_差异分摊维度,维度key,差异单出库差异汇总,计算出来的差异,期初数量,"
                        + "期初收入差异,本期收入数量,本期发出数量,本期收入差异==>{}", logCheckInfos);
        return result;
    }

    /**
     * Returns auxiliary-property names keyed by id, but only when assist is one of the dimensions
     * and the dataset has rows; otherwise it returns an empty map.
     */
    private Map<Long, String> buildAuxMap(DataSet dataSet, String diffAllocDims) {
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        if (diffAllocDims.contains("assist") && !dataSet.isEmpty()) {
            Set<Long> auxIds = new HashSet<>(16);
            // A copy is iterated so the caller can still read dataSet afterwards; null and zero
            // ids are not looked up.
            for (Row row : dataSet.copy()) {
                Long assist = row.getLong("assist");
                if (assist != null && assist != 0L) {
                    auxIds.add(assist);
                }
            }
            auxValueNameMap = DiffAllocationCheckHelper.getAuxValueNameMap(auxIds);
        }
        return auxValueNameMap;
    }

    /**
     * 构建动态异常描述，维度名称取自维度显示名映射
     */
    private String buildDynamicExceptionDescription(Row row, String diffAllocDims, BigDecimal outDiff, BigDecimal balanceDiff, Map<Long, String> auxMap) {
        // Builds a positional format string. For dims "warehouse,costaccount,material" it reads
        // 仓库：%1$s，成本账簿：%2$s，物料：%3$s，发出差异差额：%4$s，结存差异差额：%5$s。 and params is filled in the same
        // order.
        String[] dims = diffAllocDims.split(",");
        Object[] params = new Object[dims.length + 2];
        StringBuilder formatBuilder = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i].trim();
            String value = row.getString(dim);
            String displayName = DIMENSION_DISPLAY_NAMES.getOrDefault(dim, dim);
            if (i > 0) {
                formatBuilder.append("，");
            }
            // The raw assist id is replaced by its name from auxMap; a zero or null id, or an id
            // with no name, leaves the value blank.
            if ("assist".equals(dim)) {
                Long assist = row.getLong("assist");
                if (assist == null || assist == 0L) {
                    value = null;
                } else {
                    value = auxMap.get(assist);
                }
            }
            formatBuilder.append(displayName).append("：%");
            formatBuilder.append(i + 1).append("$s");
            // Blank values are shown with the localized empty label instead of an empty string.
            params[i] = StringUtils.isNotBlank(value) ? value : ResManager.loadKDString("空", "DiffActCostIsConsistentCheck_2", "fi-cal-business", new Object[0]);
        }
        String outDiffMsg = ResManager.loadKDString("发出差异差额", "DiffActCostIsConsistentCheck_3", "fi-cal-business", new Object[0]);
        String balanceDiffMsg = ResManager.loadKDString("结存差异差额", "DiffActCostIsConsistentCheck_4", "fi-cal-business", new Object[0]);
        // The two gap amounts always take the last two positions, after all the dimensions.
        formatBuilder.append("，").append(outDiffMsg).append("：%").append(dims.length + 1).append("$s");
        formatBuilder.append("，").append(balanceDiffMsg).append("：%").append(dims.length + 2).append("$s。");
        params[dims.length] = outDiff;
        params[dims.length + 1] = balanceDiff;
        return String.format(formatBuilder.toString(), params);
    }

    //C-本期单据生成成本
    private DataSet getCurrentOutCostDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        // The same filters as getCostRecordDataSet, narrowed to queuetype 1, so each row is an
        // outbound entry that keeps its entry id for the key map and the group lookup.
        QFilter filter = getCommonFilter("cal_costrecord_subentity", param, costAccount);
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        filter.and("billstatus", "=", "C");
        filter.and("entry.queuetype", "=", "1");
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet",
                "cal_costrecord_subentity", selectFieldsStr + ",entry.noupdatecalfields noupdatecalfields,entry.id entryid", new QFilter[]{filter}, null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        return dataSet;
    }

    //D累计金额与累计数量
    private DataSet getCalBalDataSet(DataCheckParam param, Long costAccount, String diffAllocDims, boolean isQty) {
        // Opening balances come from cal_bal rows whose period range spans the checked period (see
        // getCommonFilter).
        QFilter filter = getCommonFilter("cal_bal", param, costAccount);
        if (isQty) {
            // For the quantity pass, only rows of the one cost sub-element with this fixed id are
            // read.
            filter.and("costsubelement.id", "=", 773175233367685120L);
        }
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet",
                "cal_bal", selectFieldsStr + ",baseqty_bal as baseqty,costdiff_bal as costdiff", new QFilter[]{filter}, null);
        // Both measures are summed first, and the branch below keeps only the one this call is
        // for, mapped into the shared six-column layout.
        dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").sum("costdiff").finish();
        if (isQty) {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("baseqty").finish()
                    .select(diffAllocDims + ",baseqty as periodBeginQty,0 as inQty,0 as outQty,0 as periodBeginDiff,0 as inDiff,0 as outDiff");
        } else {
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("costdiff").finish()
                    .select(diffAllocDims + ",0 as periodBeginQty,0 as inQty,0 as outQty,costdiff periodBeginDiff,0 as inDiff,0 as outDiff");
        }
        return dataSet;
    }

    //A总入库数量,A总出库数量
    private DataSet getCostRecordDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        // Cost-record entries with isinitbill and issplitcreate false, accounttype D and
        // billstatus C; quantities are signed by signnum in the select.
        QFilter filter = getCommonFilter("cal_costrecord_subentity", param, costAccount);
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        filter.and("billstatus", "=", "C");
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getCostRecordDataSet",
                "cal_costrecord_subentity", selectFieldsStr + ",entry.noupdatecalfields noupdatecalfields,entry.queuetype as queuetype,entry.baseqty * entry.signnum  as baseqty", new QFilter[]{filter}, null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        // queuetype stays in the grouping so the caller can split inbound ('0') and outbound ('1')
        // totals.
        dataSet = dataSet.groupBy((diffAllocDims + ",queuetype").split(",")).sum("baseqty").finish();
        return dataSet;
    }

    //B 总入库调整金额，汇总和明细
    private DataSet getStdCostDiffBillDataSet(DataCheckParam param, Long costAccount, String diffAllocDims) {
        // Only cost-difference bills with billstatus C and isupdatecost true are read, with
        // createtype G excluded; each row keeps queuetype so the caller can split inbound and
        // outbound adjustments.
        QFilter filter = getCommonFilter("cal_stdcostdiffbill", param, costAccount);
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        //过滤掉生成方式为G的差异单
        filter.and("createtype","!=","G");
        String selectFieldsStr = DiffAllocationCheckHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "", 1);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getStdCostDiffBillDataSet",
                "cal_stdcostdiffbill", selectFieldsStr + ",createtype,biztype,entryentity.noupdatecalfields noupdatecalfields,entryentity.invbillentryid invbillentryid,entryentity.queuetype queuetype,entryentity.id entryid,entryentity.adjustamt*entryentity.signnum adjustamt", new QFilter[]{filter}, null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        return dataSet;
    }

    /**
     * 拼接BOS基础过滤条件
     * @param entityNum 实体编码
     * @param param 核对参数
     * @param costAccount 成本账簿
     * @return 过滤条件
     */
    private QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {
        // Starts from the helper's shared filter and adds a time window: a period span for cal_bal
        // and a bookdate range for every other entity.
        QFilter filter = DiffAllocationCheckHelper.getCommonFilter(entityNum, param, costAccount);
        if ("cal_bal".equals(entityNum)) {
            DynamicObject currentPeriod = null;
            if (param.getStartDate() != null && param.getEndDate() != null) {
                currentPeriod = getPeriodByAccountAndDate(costAccount, param.getStartDate(), param.getEndDate());
            } else {
                currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
            }
            if (currentPeriod != null) {
                // A period is encoded as year*100+periodnumber, so period 3 of year Y is Y*100+3;
                // balance rows starting before it and ending at or after it are the ones carried
                // into that period.
                int period = currentPeriod.getInt("periodyear") * 100 +
                        currentPeriod.getInt("periodnumber");
                filter.and("period", "<", period);
                filter.and("endperiod", ">=", period);
            } else {
                // When no period resolves, the filter also requires id -1.
                filter.and("id", "=", -1);
            }
        } else {
            // An explicit start and end date take priority; otherwise the current period's begin
            // and end dates are used, and with no current period no date restriction is added.
            if (param.getStartDate() != null && param.getEndDate() != null) {
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            } else {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
                if (period != null) {
                    filter.and("bookdate", ">=", period.getDate("begindate"));
                    filter.and("bookdate", "<=", period.getDate("enddate"));
                }
            }
        }
        return filter;
    }

    /**
     * The list overload is not used by this check and returns null.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        return null;
    }

    /**
     * Reads the amount precision of the currency on the cost account's calculation policy; returns
     * null when no cost account row matches.
     */
    public Integer getCurrencyByCostAccountId(long costAccountId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision as amtprecision", new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getInt("amtprecision");
    }

    /**
     * Finds cost-record entries that belong to a type '1' business group. In the business-group
     * model the builder supplies the groups for this account's materials; otherwise
     * cal_account_grouprecord is queried directly.
     */
    private DataSet getGroupDataSet(List<Long> invBillIdList, Long costAccount, Set<Object> materials) {
        if (AcctGroupModelHelper.isBizGroupModel()) {
            Map<Long, Set<Object>> paramMap = new HashMap<>(16);
            paramMap.put(costAccount, materials);
            BizGroupRecordBuilder groupHelper = new BizGroupRecordBuilder();
            DataSet ds = groupHelper.getAllGroupRecordDataSetByCostAccount(paramMap);
            return ds.filter("type == '1'");
        } else {
            // Entry ids are queried in chunks of 450000 for the IN filter, and the chunk results
            // are unioned; an empty id list leaves the result null.
            int maxLength = 450000;
            DataSet result = null;
            for (List<Long> recordIds : Lists.partition(invBillIdList, maxLength)) {
                QFilter grpFilter = new QFilter("entryentity.costrecordentryid", "in", recordIds);
                grpFilter.and("entryentity.type", "=", "1");
                DataSet dataSet = QueryServiceHelper.queryDataSet("DiffActCostIsConsistentCheck_getGroupDataSet",
                        "cal_account_grouprecord", "entryentity.costrecordentryid costrecordentryid,id groupid",
                        new QFilter[]{grpFilter}, null);
                if (result == null) {
                    result = dataSet;
                } else {
                    result = result.union(dataSet);
                }
            }
            return result;
        }
    }

    /**
     * Missing measures count as zero so sums and comparisons never meet null.
     */
    private BigDecimal getZeroValue(Row row, String field) {
        BigDecimal bigDecimal = row.getBigDecimal(field);
        if (bigDecimal == null) {
            return BigDecimal.ZERO;
        } else {
            return bigDecimal;
        }
    }

    /**
     * 根据日期范围匹配唯一的会计期间
     *
     * @param costAccount 成本账簿ID
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @return 匹配到的期间（bd_period的DynamicObject），如果不存在或存在多个则抛出异常
     */
    private DynamicObject getPeriodByAccountAndDate(Long costAccount, Date startDate, Date endDate) {
        // Needs exactly one non-adjustment period of the account policy's period type that covers
        // the whole range, so both dates must fall inside one period; zero or several matches
        // throw a KDBizException.
        DynamicObject dyo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype", new QFilter[]{new QFilter("id", "=", costAccount)});
        QFilter qFilter = new QFilter("beginDate", "<=", startDate);
        qFilter.and("enddate", ">=", endDate);
        qFilter.and("periodtype", "=", dyo.getLong("calpolicy.periodtype"));
        qFilter.and("isadjustperiod", "=", '0');
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_period", "id", new QFilter[]{qFilter});
        if (dynamicObjects.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("根据日期范围未找到唯一的会计期间，请调整日期范围。", "DiffActCostIsConsistentCheck-1", "fi-cal-business", new Object[0]));
        }
        long id = ((DynamicObject) dynamicObjects.get(0)).getLong("id");
        // The full period is loaded because getCommonFilter reads periodyear and periodnumber from
        // it.
        return BusinessDataServiceHelper.loadSingle(id, "bd_period");
    }
}
