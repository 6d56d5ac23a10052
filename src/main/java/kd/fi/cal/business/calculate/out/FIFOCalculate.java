/*
 * Holds per-account FIFO state in memory between calculate4Sync and writeToDB. That state is the
 * layers keyed by receipt entry, a cache of those layers grouped by domain for each on-field set,
 * cost maps for the cost-record write-back, and the report holder. calculate4Sync must run first,
 * and writeToDB runs it itself if it has not run. It loads rows, details, stored layers and
 * adjustments, then walks the rows in query order and changes layers in place. New layers and rows
 * get database ids when they are created, so writeToDB inserts them and updates only the stored
 * rows that changed.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 先进先出即时核算（移动加权 MoveAddAverageCalculate4Sync 的先进先出版本，调用方相同）。
 * 一个成本账簿的单据按审核时间、入先出后、单据号、分录号依次处理：入库在结存（cal_balance_fifo）中形成新的一层，
 * 出库按先进先出从最早的层取数量，金额按层内各子要素的单价分摊（取完一层时取该层剩余金额）；成本调整单把调整额加到
 * 被调整单据的层上（该层已取完则加到最早的层）；反向（opType 0）时入库从本单的层中取回、出库按原成本放回一层。
 * 出库成本写回核算成本记录，结存层与出库核算明细账（CalInTimeFifoRptHolder）在 writeToDB 时落库。
 */
public class FIFOCalculate {

    /**
     * Separator inside report keys. A key has three segments: the domain key, the cost element and
     * the sub-element, with -1 in both of the last two for the whole-entry line.
     */
    private static final String SPLIT = ",@#";
    private static final String BAL_ENTITY = "cal_balance_fifo";

    private final Long[] billIds;
    private final String entityName;
    private final String opType;
    private final long costAccountId;
    private Long[] billEntryIds;
    /**
     * Keyed as account|calculation entry|sub-element. A match replaces the detail cost of an
     * inbound row when not reversing, so the map must be filled before calculate4Sync.
     */
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    private String[] divideFields;
    private String[] dimFields;
    private final CalInTimeFifoRptHolder rptHolder = new CalInTimeFifoRptHolder();
    /** 在库单据分录id -> 层 */
    private final Map<Long, Layer> layers = new LinkedHashMap<>(16);
    /** 核算字段串 -> 成本域key -> 按先进先出排序的层 */
    private final Map<String, Map<String, List<Layer>>> domainLayerMap = new HashMap<>(4);
    /**
     * Passed to rptHolder.addRptEntry and read in writeToDB to find the report id for a layer row
     * id.
     */
    private final Map<Long, Long> updateRptMap = new HashMap<>(16);
    /** 写回成本记录：分录id -> 金额；分录id|子要素 -> 金额 */
    private final Map<Long, BigDecimal[]> entryCostMap = new LinkedHashMap<>(16);
    /**
     * Keyed as entry id|sub-element. writeToDB splits the key on '|' to update the cost-record
     * detail rows.
     */
    private final Map<String, BigDecimal[]> detailCostMap = new LinkedHashMap<>(16);
    /**
     * Entries handled without error. writeToDB marks them "1" in a forward run and "0" in a
     * reverse run.
     */
    private final Set<Long> calEntryIds = new HashSet<>(16);
    /**
     * Keyed by entry id, so a later error for the same entry replaces the earlier one.
     */
    private final Map<Object, Object[]> errorMap = new LinkedHashMap<>(16);
    /**
     * Set once rows are loaded, even when none were found, so writeToDB does not calculate a
     * second time.
     */
    private boolean calculated = false;

    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId) {
        this.billIds = billIds;
        this.entityName = entityName;
        this.opType = opType;
        this.costAccountId = costAccountId;
    }

    /**
     * 同步核算调用（成本价格来源不在此更新，审核类型不影响先进先出取数）
     */
    public FIFOCalculate(Long[] billIds, String entityName, String opType, long costAccountId, boolean isSync, String auditType) {
        this(billIds, entityName, opType, costAccountId);
    }

    public void setBillEntryIds(Long[] billEntryIds) {
        this.billEntryIds = billEntryIds;
    }

    /**
     * 成组成本，key：成本账簿|核算分录|子要素
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        // Merged into the existing map, so later calls overwrite earlier keys.
        billGroupMap.putAll(groupCost);
    }

    /**
     * 核算并落库，有错误时抛出异常（不落库）
     */
    public void calculate() {
        Collection<Object[]> errors = calculate4Sync();
        // The message at index 1 of each error becomes one line of the exception text, and nothing
        // is written to the database in that case.
        if (errors != null && !errors.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (Object[] error : errors) {
                msg.append(error[1]).append("\r\n");
            }
            throw new KDBizException(msg.toString());
        }
        writeToDB();
    }

    /**
     * 只在内存中核算，返回错误行（业务单据id、错误信息、单据号、物料编码、成本账簿、单据id、分录id、物料），无错误返回null
     */
    public Collection<Object[]> calculate4Sync() {
        // The divide-basis and dimension column lists in this settings record define the domain
        // fields for the whole run.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols",
                new QFilter("id", "=", Long.valueOf(683799445774680063L)).toArray());
        divideFields = splitFields(calSetInfo.getString("dividebasiscols"));
        dimFields = splitFields(calSetInfo.getString("caldimensioncols"));
        // Initial bills are calculated in the account's start period, and all other entities in
        // its current period.
        DynamicObject curPeriod = "cal_initbill".equals(entityName) ? PeriodHelper.getStartPeriod(costAccountId)
                : PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name", new QFilter("id", "=", costAccountId).toArray());
            throw new KDBizException(String.format(ResManager.loadKDString("成本账簿“%1$s（%2$s）”未结束初始化。", "MoveAddAverageCalculate_12", "fi-cal-business"),
                    acct.getString("number"), acct.getString("name")));
        }
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter("id", "=", costAccountId).toArray());
        rptHolder.setEntityName(entityName);
        rptHolder.setOpType(opType);
        rptHolder.setCalOrgId(acct.getLong("calorg"));
        rptHolder.setCurPeriodId(curPeriod.getLong("id"));

        // Sub-elements are completed before the details are read; writeToDB calls deleteZeroSubEle
        // for the same bills and entries at the end.
        DiffSubelementsHelper.completeAllSubEle(entityName, billIds, billEntryIds);
        List<Row> rows = new ArrayList<>(16);
        Set<Long> materials = new HashSet<>(16);
        Set<Long> calRangeIds = new HashSet<>(16);
        // The ordering by audit date, queue type, bill number and entry sequence is the processing
        // order. Together with layer order, it decides which receipts an issue consumes.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getSelectEntity(), getSelects(), getFilter().toArray(),
                "auditdate,queuetype,billno,entryseq")) {
            for (Row row : dataSet) {
                rows.add(row);
                materials.add(row.getLong("material"));
                calRangeIds.add(row.getLong("calrange"));
            }
        }
        calculated = true;
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Boolean> fieldIsBaseDataMap = new HashMap<>(16);
        for (String field : getDomainFields()) {
            // Whether each domain field is base data is judged from the first row only: a numeric
            // value counts as base data.
            fieldIsBaseDataMap.put(field, rows.get(0).get(field) instanceof Number);
        }
        rptHolder.setFieldIsBaseDateMap(fieldIsBaseDataMap);
        // Calculation ranges with no entries are treated as empty, and rows in them group by the
        // divide-basis fields instead of calrange.
        Set<Long> emptyRangeIds = getEmptyRangeIds(calRangeIds);
        Map<Long, List<Object[]>> detailMap = loadDetails();
        // Stored layers must be loaded before getDomainLayers is first called, because it builds
        // its cache from the layers map as it stands at that moment.
        loadLayers(materials);
        Map<Long, DynamicObject[]> adjustMap = loadAdjusts();

        for (Row row : rows) {
            boolean isEmptyRange = emptyRangeIds.contains(row.getLong("calrange"));
            String[] onFields = getOnFields(isEmptyRange);
            String rptKey = getDomainKey(row, onFields);
            // The cached list is shared. Layers created below are appended to it and to the layers
            // map, so later rows in the same domain see them.
            List<Layer> domainLayers = getDomainLayers(onFields).computeIfAbsent(rptKey, k -> new ArrayList<>(8));
            long eid = row.getLong("eid");
            List<Object[]> details = detailMap.getOrDefault(eid, new ArrayList<>(0));
            BigDecimal qty = row.getBigDecimal("qty");
            boolean isReverse = "0".equals(opType);
            int amtPrecision = row.getInteger("amtprecision");

            // Reuses the report id of the last layer row in this domain that already has one. A
            // value of 0 asks the holder for a new report.
            Long rptId = 0L;
            for (Layer layer : domainLayers) {
                for (LayerRow layerRow : layer.rows.values()) {
                    if (layerRow.rptId != 0L) {
                        rptId = layerRow.rptId;
                    }
                }
            }
            rptHolder.createOrUpdateRpt(rptId, rptKey, onFields, row, isEmptyRange);

            // Adjustment rows only change layer costs. They never move quantity and never write
            // back to cost records.
            if (adjustMap.containsKey(eid)) {
                Layer layer = adjust(row, details, domainLayers, isReverse);
                addAdjustRpt(rptKey, row, layer, adjustMap.get(eid));
                continue;
            }
            // A row is inbound when its queue type is "0" and its quantity is not negative, or its
            // queue type is not "0" and its quantity is negative. Reversing flips the result. For
            // example, a queue type "1" row with qty -5 is inbound, and in reverse mode it is
            // outbound.
            boolean inFlow = "0".equals(row.getString("queuetype")) == qty.signum() >= 0;
            inFlow = inFlow != isReverse;
            Map<Long, BigDecimal> subCosts = new LinkedHashMap<>(8);
            Map<Long, Long> subElements = new HashMap<>(8);
            if (inFlow) {
                for (Object[] detail : details) {
                    long subElement = (Long) detail[1];
                    BigDecimal cost = (BigDecimal) detail[2];
                    // Group cost replaces the detail cost only when not reversing, and it is also
                    // kept for the write-back.
                    BigDecimal groupCost = billGroupMap.get(costAccountId + "|" + row.getLong("calentryid") + "|" + subElement);
                    if (groupCost != null && !isReverse) {
                        cost = groupCost;
                        detailCostMap.put(eid + "|" + subElement, new BigDecimal[]{cost, unitCost(cost, qty)});
                    }
                    // Layers hold absolute amounts; signs are applied again when the outbound cost
                    // is written.
                    subCosts.put(subElement, cost.abs());
                    subElements.put(subElement, (Long) detail[0]);
                }
                // Without sub-element details, the whole entry cost forms one row under
                // sub-element 0.
                if (details.isEmpty()) {
                    subCosts.put(0L, row.getBigDecimal("cost").abs());
                    subElements.put(0L, 0L);
                }
                // The layer holds the absolute quantity and is appended at the end of the domain
                // list, so a new receipt is consumed after all earlier ones.
                Layer layer = newLayer(row, qty.abs());
                layer.entryId = eid;
                for (Map.Entry<Long, BigDecimal> item : subCosts.entrySet()) {
                    layer.addRow(subElements.get(item.getKey()), item.getKey(), item.getValue());
                }
                domainLayers.add(layer);
                layers.put(eid, layer);
            } else {
                // In reverse mode, an outbound row first takes back from the layer created by this
                // same entry, if that layer still holds enough quantity. Otherwise it draws FIFO
                // like a normal issue.
                if (isReverse && layers.containsKey(eid) && layers.get(eid).qty.compareTo(qty.abs()) >= 0) {
                    subCosts = take(layers.get(eid), qty.abs(), amtPrecision);
                } else {
                    BigDecimal stock = BigDecimal.ZERO;
                    for (Layer layer : domainLayers) {
                        stock = stock.add(layer.qty);
                    }
                    // Stock is the sum of all layer quantities in the domain. A shortage records
                    // an error and skips the row, leaving every layer untouched.
                    if (stock.compareTo(qty.abs()) < 0) {
                        String msg = String.format(ResManager.loadKDString("单据%1$s物料%2$s先进先出结存数量%3$s不足出库数量%4$s。", "FIFOCalculate_1", "fi-cal-business"),
                                row.getString("billno"), row.getString("materialnum"), stock.toPlainString(), qty.abs().toPlainString());
                        errorMap.put(eid, new Object[]{row.getLong("bizbillid"), msg, row.getString("billno"), row.getString("materialnum"),
                                costAccountId, row.getLong("billid"), eid, row.getLong("material")});
                        continue;
                    }
                    BigDecimal remain = qty.abs();
                    // Walks the layers oldest first and skips empty or negative ones. For example,
                    // with layers of 3 and 10, an issue of 5 takes all 3 from the first layer and
                    // then 2 from the second.
                    for (Layer layer : domainLayers) {
                        if (remain.signum() == 0) {
                            break;
                        }
                        if (layer.qty.signum() <= 0) {
                            continue;
                        }
                        BigDecimal takeQty = remain.min(layer.qty);
                        for (Map.Entry<Long, BigDecimal> item : take(layer, takeQty, amtPrecision).entrySet()) {
                            subCosts.merge(item.getKey(), item.getValue(), BigDecimal::add);
                        }
                        remain = remain.subtract(takeQty);
                    }
                }
                // Reverse rows write no cost back. Forward rows take the sign of the quantity, so
                // a negative issue gets a negative cost.
                if (!isReverse) {
                    BigDecimal sign = new BigDecimal(qty.signum());
                    BigDecimal total = BigDecimal.ZERO;
                    for (Map.Entry<Long, BigDecimal> item : subCosts.entrySet()) {
                        BigDecimal cost = item.getValue().multiply(sign);
                        total = total.add(cost);
                        // Sub-element 0 has no detail row, so it only feeds the entry total.
                        if (item.getKey() != 0L) {
                            detailCostMap.put(eid + "|" + item.getKey(), new BigDecimal[]{cost, unitCost(cost, qty)});
                        }
                    }
                    // The unit cost is the total divided by the quantity to 10 places, and it is
                    // never negative.
                    entryCostMap.put(eid, new BigDecimal[]{total, unitCost(total, qty)});
                }
            }
            calEntryIds.add(eid);
            addRpt(rptKey, row, inFlow, subCosts, domainLayers);
        }
        if (!errorMap.isEmpty()) {
            return errorMap.values();
        }
        return null;
    }

    /**
     * 落库：成本记录出库成本、结存层、出库核算明细账
     */
    public void writeToDB() {
        // Runs calculate4Sync itself when needed, and writes nothing, without raising an error, if
        // that reports errors.
        if (!calculated) {
            Collection<Object[]> errors = calculate4Sync();
            if (errors != null && !errors.isEmpty()) {
                return;
            }
        }
        // Cost-record tables are updated only for cal_costrecord; other entities write only layers
        // and reports.
        if ("cal_costrecord".equals(entityName)) {
            List<Object[]> params = new ArrayList<>(entryCostMap.size());
            for (Map.Entry<Long, BigDecimal[]> item : entryCostMap.entrySet()) {
                params.add(new Object[]{item.getValue()[0], item.getValue()[1], item.getKey()});
            }
            if (!params.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?", params);
            }
            params = new ArrayList<>(detailCostMap.size());
            for (Map.Entry<String, BigDecimal[]> item : detailCostMap.entrySet()) {
                String[] keys = item.getKey().split("\\|");
                params.add(new Object[]{item.getValue()[0], item.getValue()[1], Long.valueOf(keys[0]), Long.valueOf(keys[1])});
            }
            if (!params.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?", params);
            }
            params = new ArrayList<>(calEntryIds.size());
            for (Long eid : calEntryIds) {
                // A reverse run marks entries "0" and a forward run marks them "1".
                params.add(new Object[]{"0".equals(opType) ? "0" : "1", eid});
            }
            if (!params.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?", params);
            }
        }
        rptHolder.writeRptBySql();
        List<DynamicObject> newRows = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);
        for (Layer layer : layers.values()) {
            // 层内各子要素行归到同一张出库核算明细账
            Long layerRptId = null;
            // The first report id found in updateRptMap among the layer's rows is used for all
            // rows of the layer. If none is found, each row keeps its own report id.
            for (LayerRow layerRow : layer.rows.values()) {
                layerRptId = layerRptId == null ? updateRptMap.get(layerRow.id) : layerRptId;
            }
            for (LayerRow layerRow : layer.rows.values()) {
                Long rptId = layerRptId == null ? layerRow.rptId : layerRptId;
                // Each row's unit cost is its cost divided by the layer quantity, and an emptied
                // layer gets 0.
                BigDecimal unitCost = unitCost(layerRow.cost, layer.qty);
                // New rows are inserted with the layer's copied values. Stored rows are updated by
                // SQL only when their cost changed or their report id differs.
                if (layerRow.isNew) {
                    DynamicObject bal = BusinessDataServiceHelper.newDynamicObject(BAL_ENTITY);
                    for (Map.Entry<String, Object> item : layer.values.entrySet()) {
                        bal.set(item.getKey(), item.getValue());
                    }
                    bal.set("id", layerRow.id);
                    bal.set("costelement", layerRow.costElement);
                    bal.set("costsubelement", layerRow.costSubElement);
                    bal.set("endqty", layer.qty);
                    bal.set("endcost", layerRow.cost);
                    bal.set("endunitcost", unitCost);
                    bal.set("calrptid", rptId);
                    newRows.add(bal);
                } else if (layerRow.changed || !rptId.equals(layerRow.rptId)) {
                    updateParams.add(new Object[]{layer.qty, layerRow.cost, unitCost, rptId, layerRow.id});
                }
            }
        }
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_balance_fifo set fendqty = ?, fendcost = ?, fendunitcost = ?, fcalrptid = ? where fid = ?", updateParams);
        }
        // Removes the zero sub-elements that completeAllSubEle added at the start of the
        // calculation.
        DiffSubelementsHelper.deleteZeroSubEle(entityName, billIds, billEntryIds);
    }

    /**
     * 从层中按数量取出金额（各子要素按层单价，取完时取剩余金额），返回 子要素 -> 金额
     */
    private Map<Long, BigDecimal> take(Layer layer, BigDecimal takeQty, int amtPrecision) {
        // A partial take uses cost × takeQty / layer qty, rounded half-up to amtPrecision. Taking
        // the whole layer or more returns all remaining cost, so no rounding residue stays behind.
        // For example, a layer of qty 3 and cost 10 gives 3.33 for a take of 1 at 2 places,
        // leaving 6.67.
        Map<Long, BigDecimal> costs = new LinkedHashMap<>(8);
        boolean isAll = takeQty.compareTo(layer.qty) >= 0;
        for (LayerRow layerRow : layer.rows.values()) {
            BigDecimal cost = isAll ? layerRow.cost
                    : layerRow.cost.multiply(takeQty).divide(layer.qty, amtPrecision, RoundingMode.HALF_UP);
            layerRow.cost = layerRow.cost.subtract(cost);
            layerRow.changed = true;
            costs.put(layerRow.costSubElement, cost);
        }
        layer.qty = layer.qty.subtract(takeQty);
        return costs;
    }

    /**
     * 成本调整：调整额按子要素加到被调整单据的层（已取完则最早有结存的层，都没有则新建零数量层）
     */
    private Layer adjust(Row row, List<Object[]> details, List<Layer> domainLayers, boolean isReverse) {
        // invbillentryid is the adjusted bill's entry; the non-adjust selects set it to 0.
        Layer layer = layers.get(row.getLong("invbillentryid"));
        if (layer == null || layer.qty.signum() <= 0) {
            layer = null;
            for (Layer item : domainLayers) {
                if (item.qty.signum() > 0) {
                    layer = item;
                    break;
                }
            }
        }
        // With no stock in the domain at all, a zero-quantity layer keyed by the adjustment entry
        // itself holds the amount.
        if (layer == null) {
            layer = newLayer(row, BigDecimal.ZERO);
            layer.entryId = row.getLong("eid");
            domainLayers.add(layer);
            layers.put(layer.entryId, layer);
        }
        // Reversing an adjustment subtracts the amount.
        BigDecimal sign = isReverse ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        if (details.isEmpty()) {
            // Without details, the whole adjustment goes to sub-element 0 with cost element 0.
            details = Arrays.asList(new Object[][]{{0L, 0L, row.getBigDecimal("cost")}});
        }
        for (Object[] detail : details) {
            long subElement = (Long) detail[1];
            LayerRow layerRow = layer.rows.get(subElement);
            if (layerRow == null) {
                // A sub-element the layer lacks gets a new row, which writeToDB later inserts.
                layer.addRow((Long) detail[0], subElement, ((BigDecimal) detail[2]).multiply(sign));
            } else {
                layerRow.cost = layerRow.cost.add(((BigDecimal) detail[2]).multiply(sign));
                layerRow.changed = true;
            }
        }
        return layer;
    }

    /**
     * Adds the whole-entry report line, with cost element and sub-element -1 and the total
     * absolute cost. It then adds one line per non-zero sub-element, each carrying that
     * sub-element's balance rows.
     */
    private void addRpt(String rptKey, Row row, boolean inFlow, Map<Long, BigDecimal> subCosts, List<Layer> domainLayers) {
        BigDecimal qty = row.getBigDecimal("qty").abs();
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal cost : subCosts.values()) {
            total = total.add(cost.abs());
        }
        rptHolder.addRptEntry(rptKey + SPLIT + "-1" + SPLIT + "-1", newBillInfo(row, inFlow, qty, total), getBalList(domainLayers, null), updateRptMap);
        for (Map.Entry<Long, BigDecimal> item : subCosts.entrySet()) {
            if (item.getKey() == 0L) {
                continue;
            }
            // The cost element comes from the last layer in the domain that has this sub-element,
            // or 0 if no layer has it.
            Long costElement = 0L;
            for (Layer layer : domainLayers) {
                if (layer.rows.containsKey(item.getKey())) {
                    costElement = layer.rows.get(item.getKey()).costElement;
                }
            }
            rptHolder.addRptEntry(rptKey + SPLIT + costElement + SPLIT + item.getKey(), newBillInfo(row, inFlow, qty, item.getValue().abs()),
                    getBalList(domainLayers, item.getKey()), updateRptMap);
        }
    }

    /**
     * Adjustment reports carry quantity zero and the row's signed cost. Detail balances are keyed
     * by adjustment sub-entry id, and only for sub-elements present in the layer.
     */
    private void addAdjustRpt(String rptKey, Row row, Layer layer, DynamicObject[] adjust) {
        FiFoBalInfo parentBal = new FiFoBalInfo(0L, 0L, layer.qty, layer.getCost());
        Map<Long, FiFoBalInfo> detailBalMap = new HashMap<>(8);
        for (DynamicObject detail : adjust[1].getDynamicObjectCollection("subentryentity")) {
            LayerRow layerRow = layer.rows.get(detail.getLong("costsubelement"));
            if (layerRow != null) {
                detailBalMap.put(detail.getLong("id"), new FiFoBalInfo(layerRow.id, layerRow.rptId, layer.qty, layerRow.cost));
            }
        }
        rptHolder.addRptEntry4CostAdjust(rptKey + SPLIT + "-1" + SPLIT + "-1", newBillInfo(row, true, BigDecimal.ZERO, row.getBigDecimal("cost")),
                parentBal, detailBalMap, adjust[0], adjust[1]);
    }

    /**
     * Cost-record rows report the business bill id, and other entities report their own bill id.
     * Price precision is fixed at 10, while display precision comes from the currency.
     */
    private FiFoBillInfo newBillInfo(Row row, boolean inFlow, BigDecimal qty, BigDecimal cost) {
        FiFoBillInfo billInfo = new FiFoBillInfo();
        billInfo.setBillId(row.getLong("cal_costrecord".equals(entityName) ? "bizbillid" : "billid"));
        billInfo.setBillEntryId(row.getLong("eid"));
        billInfo.setBizDate(row.getDate("bizdate"));
        billInfo.setAuditDate(row.getDate("auditdate"));
        billInfo.setBillNo(row.getString("billno"));
        billInfo.setBillTypeNum(row.getString("billtypenumber"));
        billInfo.setBillTypeName(row.getString("billtypename"));
        billInfo.setQueueType(inFlow ? "0" : "1");
        billInfo.setQty(qty);
        billInfo.setCost(cost);
        billInfo.setPrice(unitCost(cost, qty));
        billInfo.setAmtPrecision(row.getInteger("amtprecision"));
        billInfo.setQtyPrecision(row.getInteger("qtyprecision"));
        billInfo.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        billInfo.setPricePrecision(10);
        billInfo.setCostpricesource(row.getString("costpricesource"));
        return billInfo;
    }

    /**
     * 成本域的结存层（子要素为空时为整层）
     */
    private List<FiFoBalInfo> getBalList(List<Layer> domainLayers, Long subElement) {
        // For the whole-layer case, uses the first row's id and report id with the layer's total
        // cost. For a given sub-element, layers lacking it are left out.
        List<FiFoBalInfo> balList = new ArrayList<>(domainLayers.size());
        for (Layer layer : domainLayers) {
            if (subElement == null) {
                LayerRow first = layer.rows.values().iterator().next();
                balList.add(new FiFoBalInfo(first.id, first.rptId, layer.qty, layer.getCost()));
            } else if (layer.rows.containsKey(subElement)) {
                LayerRow layerRow = layer.rows.get(subElement);
                balList.add(new FiFoBalInfo(layerRow.id, layerRow.rptId, layer.qty, layerRow.cost));
            }
        }
        return balList;
    }

    /**
     * Copies the fields that writeToDB sets on new balance rows: material, range, unit and
     * currency as longs, domain fields as read, plus the account, org, entry and bill details.
     */
    private Layer newLayer(Row row, BigDecimal qty) {
        Layer layer = new Layer();
        layer.qty = qty;
        layer.bizDate = row.getDate("bizdate");
        layer.auditDate = row.getDate("auditdate");
        layer.billNo = row.getString("billno");
        layer.entrySeq = row.getInteger("entryseq");
        for (String field : new String[]{"material", "calrange", "baseunit", "currency"}) {
            layer.values.put(field, row.getLong(field));
        }
        for (String field : getDomainFields()) {
            layer.values.put(field, row.get(field));
        }
        layer.values.put("costaccount", costAccountId);
        layer.values.put("calorg", row.getLong("calorg"));
        layer.values.put("billentryid", row.getLong("eid"));
        layer.values.put("billno", row.getString("billno"));
        layer.values.put("bizdate", row.getDate("bizdate"));
        layer.values.put("auditdate", row.getDate("auditdate"));
        layer.values.put("entryseq", row.getInteger("entryseq"));
        return layer;
    }

    /**
     * 读取该账簿这些物料的结存层，按入库时间排序
     */
    private void loadLayers(Set<Long> materials) {
        // Each stored row is one sub-element of a layer, and rows with the same billentryid join
        // one Layer. The query order keeps layers in FIFO order inside the LinkedHashMap. Loaded
        // rows are neither new nor changed until a take or an adjustment touches them.
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("material", "in", materials);
        Set<Long> rptIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BAL_ENTITY, "id,billentryid,costelement,costsubelement,endqty,endcost,calrptid,bizdate,auditdate,billno,entryseq,material,calrange,"
                + String.join(",", getDomainFields()), filter.toArray(), "bizdate,auditdate,billno,entryseq")) {
            Layer layer = layers.get(row.getLong("billentryid"));
            if (layer == null) {
                layer = new Layer();
                layer.entryId = row.getLong("billentryid");
                layer.qty = row.getBigDecimal("endqty");
                layer.bizDate = row.getDate("bizdate");
                layer.auditDate = row.getDate("auditdate");
                layer.billNo = row.getString("billno");
                layer.entrySeq = row.getInt("entryseq");
                layer.values.put("material", row.getLong("material"));
                layer.values.put("calrange", row.getLong("calrange"));
                for (String field : getDomainFields()) {
                    layer.values.put(field, row.get(field));
                }
                layers.put(layer.entryId, layer);
            }
            LayerRow layerRow = new LayerRow();
            layerRow.id = row.getLong("id");
            layerRow.costElement = row.getLong("costelement");
            layerRow.costSubElement = row.getLong("costsubelement");
            layerRow.cost = row.getBigDecimal("endcost");
            layerRow.rptId = row.getLong("calrptid");
            rptIds.add(layerRow.rptId);
            layer.rows.put(layerRow.costSubElement, layerRow);
        }
        // Report id 0 means no report yet, so it is not loaded.
        rptIds.remove(0L);
        if (!rptIds.isEmpty()) {
            rptHolder.createEmptyRptDycs(rptIds);
        }
    }

    /**
     * 按核算字段把层归到成本域，层按入库先后排序
     */
    private Map<String, List<Layer>> getDomainLayers(String[] onFields) {
        // The grouping is built once per on-field combination from the layers present at the first
        // call. Nulls sort first on the two dates and the bill number.
        return domainLayerMap.computeIfAbsent(String.join(",", onFields), k -> {
            Map<String, List<Layer>> map = new HashMap<>(16);
            List<Layer> sorted = new ArrayList<>(layers.values());
            sorted.sort(Comparator.comparing((Layer l) -> l.bizDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(l -> l.auditDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(l -> l.billNo, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparingInt(l -> l.entrySeq));
            for (Layer layer : sorted) {
                StringBuilder key = new StringBuilder().append(layer.values.get("material"));
                // Leaves out the last two on-fields, cost element and sub-element, so all rows of
                // a layer share one domain key. The format must match getDomainKey.
                for (int i = 0; i < onFields.length - 2; i++) {
                    key.append(SPLIT).append(keyValue(layer.values.get(onFields[i])));
                }
                map.computeIfAbsent(key.toString(), m -> new ArrayList<>(8)).add(layer);
            }
            return map;
        });
    }

    /**
     * Starts with the material id, then each on-field value. keyValue turns numbers into Long, so
     * a BigDecimal 5.00 gives the same text "5" as a Long 5.
     */
    private String getDomainKey(Row row, String[] onFields) {
        StringBuilder key = new StringBuilder().append(row.getLong("material"));
        for (int i = 0; i < onFields.length - 2; i++) {
            key.append(SPLIT).append(keyValue(row.get(onFields[i])));
        }
        return key.toString();
    }

    /**
     * 核算字段：有明细的计算范围按 计算范围+核算维度，否则按 划分依据+核算维度；末尾为成本要素、子要素
     */
    private String[] getOnFields(boolean isEmptyRange) {
        // For example, divide fields [a] and dimension fields [b] on an empty range give [a, b,
        // costelement, costsubelement].
        List<String> fields = new ArrayList<>(16);
        if (isEmptyRange) {
            fields.addAll(Arrays.asList(divideFields));
        } else {
            fields.add("calrange");
        }
        fields.addAll(Arrays.asList(dimFields));
        fields.add("costelement");
        fields.add("costsubelement");
        return fields.toArray(new String[0]);
    }

    /**
     * Returns the union of the divide and dimension fields in order, without duplicates. material
     * and calrange are removed because they are selected and copied separately.
     */
    private List<String> getDomainFields() {
        List<String> fields = new ArrayList<>(Arrays.asList(divideFields));
        for (String field : dimFields) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        fields.remove("material");
        fields.remove("calrange");
        return fields;
    }

    /**
     * Starts from all ids and removes ranges that have entries, so ids the load does not return
     * stay in the result.
     */
    private Set<Long> getEmptyRangeIds(Set<Long> calRangeIds) {
        Set<Long> emptyIds = new HashSet<>(calRangeIds);
        for (DynamicObject calRange : BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id",
                new QFilter("id", "in", calRangeIds).toArray())) {
            if (!calRange.getDynamicObjectCollection("entry").isEmpty()) {
                emptyIds.remove(calRange.getLong("id"));
            }
        }
        return emptyIds;
    }

    private boolean isAdjust() {
        return "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName);
    }

    private String getSelectEntity() {
        return isAdjust() ? "cal_costadjust_subentity" : entityName;
    }

    /**
     * Keeps only entries of account type FIN_FOUT in this account. Cost records also exclude
     * initial and split-created records and need amount forwarding on both scheme and inventory
     * type, and adjustments need isupdatecost. loadDetails reuses this filter so the details match
     * the rows.
     */
    private QFilter getFilter() {
        String entry = "cal_costrecord".equals(entityName) ? "entry" : "entryentity";
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("costaccount", "=", costAccountId);
        filter.and(entry + ".accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
        if ("cal_costrecord".equals(entityName)) {
            filter.and("isinitbill", "=", Boolean.FALSE);
            filter.and("issplitcreate", "=", Boolean.FALSE);
            filter.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            filter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
        } else if (isAdjust()) {
            filter.and("isupdatecost", "=", Boolean.TRUE);
        }
        if (billEntryIds != null) {
            filter.and(entry + ".id", "in", billEntryIds);
        }
        return filter;
    }

    /**
     * All three branches give the same aliases, so the row loop reads one shape. Constants fill
     * fields an entity lacks: 0 for bizbillid, calentryid and invbillentryid, qty 0 for
     * adjustments, and queue type "0" for initial bills.
     */
    private String getSelects() {
        StringBuilder selects = new StringBuilder();
        String e;
        if ("cal_costrecord".equals(entityName)) {
            e = "entry.";
            selects.append("id as billid,bizbillid,billno,billtype.number as billtypenumber,billtype.name as billtypename,bookdate as bizdate,")
                    .append("localcurrency as currency,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,")
                    .append("entry.calentryid as calentryid,entry.queuetype as queuetype,entry.baseqty as qty,entry.actualcost as cost,")
                    .append("entry.costpricesource as costpricesource,0 as invbillentryid,");
        } else if (isAdjust()) {
            e = "entryentity.";
            selects.append("id as billid,0 as bizbillid,billno,'cal_costadjustbill' as billtypenumber,'")
                    .append(ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business"))
                    .append("' as billtypename,bookdate as bizdate,currency,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,")
                    .append("0 as calentryid,entryentity.queuetype as queuetype,0 as qty,entryentity.adjustamt as cost,' ' as costpricesource,")
                    .append("entryentity.invbillentryid as invbillentryid,");
        } else {
            e = "entryentity.";
            selects.append("id as billid,0 as bizbillid,billno,'cal_initbill' as billtypenumber,'")
                    .append(ResManager.loadKDString("初始核算单", "MoveAddAverageCalculate_5", "fi-cal-business"))
                    .append("' as billtypename,entryentity.stockindate as bizdate,localcurrency as currency,localcurrency.amtprecision as amtprecision,")
                    .append("localcurrency.priceprecision as displaypricepc,0 as calentryid,'0' as queuetype,entryentity.baseqty as qty,")
                    .append("entryentity.amount as cost,' ' as costpricesource,0 as invbillentryid,");
        }
        selects.append("auditdate,costaccount,costaccount.calorg as calorg,costaccount.dividebasis as dividebasis,")
                .append("costaccount.dividebasis.dividebasis as dividebasisstr,").append(e).append("caldimension as caldimension,")
                .append(e).append("caldimension.caldimension as caldimensionstr,").append(e).append("calrange as calrange,")
                .append(e).append("material as material,").append(e).append("material.number as materialnum,")
                .append(e).append("baseunit as baseunit,").append(e).append("baseunit.precision as qtyprecision,")
                .append(e).append("id as eid,").append(e).append("seq as entryseq");
        for (String field : getDomainFields()) {
            selects.append(',').append(CommonUtils.getFieldPath(getSelectEntity(), field)).append(" as ").append(field);
        }
        return selects.toString();
    }

    /**
     * 分录id -> [子项目明细id, 子要素, 金额]，按成本要素的明细
     */
    private Map<Long, List<Object[]>> loadDetails() {
        // Rows with sub-element 0 are dropped. An entry left with no details falls back to its
        // whole cost in the row loop.
        String entity;
        String selects;
        if ("cal_costrecord".equals(entityName)) {
            entity = "cal_costrecord_subentity";
            selects = "entry.id as eid,entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost as cost";
        } else {
            entity = getSelectEntity();
            selects = "entryentity.id as eid,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity."
                    + (isAdjust() ? "sub_adjustamt" : "sub_amount") + " as cost";
        }
        Map<Long, List<Object[]>> detailMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, selects, getFilter().toArray())) {
            if (row.getLong("costsubelement") == 0L) {
                continue;
            }
            detailMap.computeIfAbsent(row.getLong("eid"), k -> new ArrayList<>(8))
                    .add(new Object[]{row.getLong("costelement"), row.getLong("costsubelement"), row.getBigDecimal("cost")});
        }
        return detailMap;
    }

    /**
     * 调整单分录id -> [调整单, 调整分录]（出库核算明细账用）
     */
    private Map<Long, DynamicObject[]> loadAdjusts() {
        // Loads whole adjustment bills by billIds and maps every entry of each bill, including
        // entries that billEntryIds filters out of the rows.
        Map<Long, DynamicObject[]> adjustMap = new HashMap<>(16);
        if (!isAdjust()) {
            return adjustMap;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                adjustMap.put(entry.getLong("id"), new DynamicObject[]{bill, entry});
            }
        }
        return adjustMap;
    }

    private static Object keyValue(Object value) {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
    }

    /**
     * A zero quantity gives zero; otherwise the result has 10 decimal places, rounded half-up, and
     * is absolute.
     */
    private static BigDecimal unitCost(BigDecimal cost, BigDecimal qty) {
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP).abs();
    }

    /**
     * A null input, or an empty string after trimComma, gives no fields.
     */
    private static String[] splitFields(String fields) {
        String trimmed = fields == null ? "" : CommonUtils.trimComma(fields);
        return trimmed.isEmpty() ? new String[0] : trimmed.split(",");
    }

    /**
     * 一个入库分录的结存层：数量及各子要素金额
     */
    private static class Layer {
        private long entryId;
        private BigDecimal qty = BigDecimal.ZERO;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private int entrySeq;
        private final Map<String, Object> values = new HashMap<>(16);
        /**
         * Keyed by sub-element, so each sub-element appears once per layer, and insertion order is
         * kept for the reports.
         */
        private final Map<Long, LayerRow> rows = new LinkedHashMap<>(8);

        private void addRow(long costElement, long costSubElement, BigDecimal cost) {
            LayerRow layerRow = new LayerRow();
            // The id is taken at creation so reports and writeToDB can refer to the row before it
            // is inserted.
            layerRow.id = DB.genLongId("t_cal_balance_fifo");
            layerRow.costElement = costElement;
            layerRow.costSubElement = costSubElement;
            layerRow.cost = cost;
            layerRow.isNew = true;
            rows.put(costSubElement, layerRow);
        }

        private BigDecimal getCost() {
            BigDecimal cost = BigDecimal.ZERO;
            for (LayerRow layerRow : rows.values()) {
                cost = cost.add(layerRow.cost);
            }
            return cost;
        }
    }

    /**
     * One balance row: a sub-element's cost within a layer. isNew rows are inserted and changed
     * rows are updated. rptId 0 means the row has no report yet.
     */
    private static class LayerRow {
        private Long id;
        private long costElement;
        private long costSubElement;
        private BigDecimal cost = BigDecimal.ZERO;
        private Long rptId = 0L;
        private boolean isNew;
        private boolean changed;
    }
}
