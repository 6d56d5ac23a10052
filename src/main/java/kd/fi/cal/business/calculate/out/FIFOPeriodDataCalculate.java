/*
 * Builds and maintains the FIFO month-end balance records (cal_balance_fifo_period) of one cost
 * account, one row per bill entry and cost subelement. The constructor resolves the current and
 * previous period, calculation org, cost-element flag and field lists, and it must run before any
 * public method. calBeginData4EndInit writes approved initial bills as balances. reCalBeginData
 * matches the carried-in period balances against the newest inbound bills and stores the amounts
 * each one keeps. calBalData4SettleAccount rolls previous-period ending rows into the current
 * period, and updateFIFOBalDivideFields rewrites dimension columns through batched SQL.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AddDomainKeyFunction;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 先进先出余额表（月末）取数、计算
 */
public class FIFOPeriodDataCalculate {

    /**
     * Cost account that every query and every written balance row is bound to.
     */
    private long costAccountId;
    /**
     * Read from the account's calculation policy; together with the diff-subelement parameter it
     * decides whether completeSubelements regroups bill rows.
     */
    private boolean calbycostelement;
    /**
     * Current period of the account; new and deleted balance rows always target this id.
     */
    private long curPeriodId;
    /**
     * Left at 0 when the current period is the start period, because the constructor only resolves
     * it otherwise; getBillDataSet reads it only in the non-start branch.
     */
    private long prePeriodId;
    /**
     * Year*100+number, so periods compare in order as plain integers: with a year value of 1,
     * period 12 gives 112 and period 1 of the next year gives 201.
     */
    private int periodNum;

    /**
     * Comma list of balance dimension fields without costelement and costsubelement, which are
     * selected separately by every query that uses this list.
     */
    private String dimFields;
    /**
     * An empty set means no material filter is added anywhere, so the whole account is processed.
     */
    private Set<Long> materialSet;
    /**
     * Balance rows collected by insertBalSet and saved together by insertFIFOBalance.
     */
    private Set<DynamicObject> insertBalSet = new HashSet<>();

    /**
     * Divide-basis columns followed by calculation-dimension columns from the settings record;
     * getCostRecordSelects and getInitSelects select each of these fields.
     */
    private String totalKey;

    /**
     * True when the current period is also the account's start period; this switches
     * getBillDataSet to initial bills only.
     */
    private boolean isStartPeriod;
    private long calOrgId;
    /**
     * Range ids without entries, passed to AddDomainKeyFunction when domain keys are built.
     */
    private Set<Long> emptyRangeIds;

    public FIFOPeriodDataCalculate(long costAccountId, Set<Long> materialSet) {
        this.costAccountId = costAccountId;
        this.materialSet = materialSet;
        initBalanceDimFields();
        // Reads the settings record with this fixed id to obtain the column lists for totalKey.
        DynamicObject calSetInfo = QueryServiceHelper.queryOne("cal_setting", "dividebasiscols,caldimensioncols", new QFilter("id", "=", 683799445774680063L).toArray());
        String divideStr = calSetInfo.getString("dividebasiscols");
        String caldimensionStr = calSetInfo.getString("caldimensioncols");
        // Each list is trimmed with trimComma before joining, so the combined key holds no doubled
        // separator at the joint.
        totalKey = CommonUtils.trimComma(divideStr) + "," + CommonUtils.trimComma(caldimensionStr);

        //判断账簿是否已结束初始化
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // Without a current period nothing can be computed; the message depends on whether
        // initialisation was never ended or only the current period is unset, and the exception
        // stops construction.
        if (curPeriod == null) {
            String periodErrMsg;
            if (!PeriodHelper.isEndInit(costAccountId)) {
                periodErrMsg = ResManager.loadKDString("成本账簿未结束初始化。导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下找到成本账簿的设置进行结束初始化后再重新执行同步。",
                        "CostRecordBuilder_7", "fi-cal-business", new Object[0]);
            } else {
                periodErrMsg = ResManager.loadKDString("成本账簿未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。",
                        "CostRecordBuilder_5", "fi-cal-business", new Object[0]);
            }
            throw new KDBizException(periodErrMsg);
        }
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);

        //期间id
        curPeriodId = curPeriod.getLong("id");
        // Compared by id, so the start-period branch is taken exactly when the current period is
        // the account's first one.
        isStartPeriod = curPeriodId == startPeriod.getLong("id");
        //当前期间年月
        periodNum = curPeriod.getInt("periodyear") * 100 + curPeriod.getInt("periodnumber");

        // The start period has no predecessor, so prePeriodId is only looked up here.
        if (!isStartPeriod) {
            //上期id
            DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriodId);
            prePeriodId = prePeriod.getLong("id");
        }

        // One query returns both the calculation org and the cost-element flag of the account's
        // calculation policy.
        DynamicObject costAccountDym = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calorg,calpolicy.calbycostelement", new QFilter("id", "=", costAccountId).toArray());
        calOrgId = costAccountDym.getLong("calorg");
        calbycostelement = costAccountDym.getBoolean("calpolicy.calbycostelement");

        calOrgId = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter("id", "=", costAccountId).toArray()).getLong("calorg");

        // Computed once per instance and reused by every AddDomainKeyFunction call in
        // reCalBeginData.
        emptyRangeIds = getEmptyEntryRangeIds();
    }

    /**
     * 获取没有明细的核算范围
     */
    private Set<Long> getEmptyEntryRangeIds() {
        // Only enabled ranges of this account with status C are examined; the records come from
        // the cache, not a fresh query.
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            // A range counts as empty when its entry collection has no rows.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        // 不返回空集合
        if (emptyEntryRangeIds.isEmpty()) {
            // -1 is added so the set handed to AddDomainKeyFunction is never empty.
            emptyEntryRangeIds.add(-1L);
        }
        return emptyEntryRangeIds;
    }

    /**
     * 计算当期期初余额
     */
    public void reCalBeginData() {

        // Both source datasets are closed when the block ends, including when an exception is
        // thrown.
        try (
                DataSet balDataSet = getBalDataSet();
                DataSet billDataSet = getBillDataSet();
        ) {

            // Balance and bill rows get their domainkeyfield column from the same
            // AddDomainKeyFunction setup, so the join keys are built the same way on both sides.
            DataSet newBalDataSet = balDataSet.map(new AddDomainKeyFunction(emptyRangeIds, balDataSet.getRowMeta(), null, null, null, null,"domainkeyfield"));
            // Several balance rows can fall into one key, cost element and subelement; their
            // quantities and costs are summed into one carried-in balance per group.
            newBalDataSet = newBalDataSet.groupBy(new String[]{"domainkeyfield", "costelement", "costsubelement"}).sum("balqty").sum("balcost").finish();

            DataSet newbillDataSet = billDataSet.map(new AddDomainKeyFunction(emptyRangeIds, billDataSet.getRowMeta(), null, null, null, null,"domainkeyfield"));
            // Only the bill side is regrouped here, so its subelements line up with the balance
            // subelements used as join keys.
            newbillDataSet = completeSubelements(newbillDataSet);

            // 把期初余额和单据进行关联
            JoinDataSet joinDataSet = newBalDataSet.join(newbillDataSet);
            // Each bill row is paired with the summed balance of its domain key, cost element and
            // cost subelement.
            joinDataSet = joinDataSet.on("domainkeyfield", "domainkeyfield");
            joinDataSet = joinDataSet.on("costelement", "costelement");
            joinDataSet = joinDataSet.on("costsubelement", "costsubelement");

            DataSet finalDataSet = joinDataSet.select(new String[]{"domainkeyfield", "balqty", "balcost"},
                    new String[]{"id as billid", "detailid", "entityobject", "calbilltype", "bizdate", "billno", "auditdate", "entryseq", "costelement", "costsubelement", "entryid", "billqty", "billcost", "billunitcost", "priceprecision", "amtprecision", "qtyprecision"}).finish();
            // Newest bills come first within each key, because FIFO leaves the most recent
            // receipts in stock; the loop below consumes from the front of each list.
            finalDataSet = finalDataSet.orderBy(new String[]{"domainkeyfield", "costelement", "costsubelement", "bizdate desc", "auditdate desc", "billno desc", "entryseq desc"});

            // 每个维度下需要匹配的单据信息
            Map<BalInfo, List<BillInfo>> map = new HashMap<>(512);
            // Rows arrive in the sorted order, so each list is filled newest first, and only its
            // first entries are consumed below.
            for (Row row : finalDataSet) {
                BalInfo balInfo = new BalInfo();
                // Key is the domain key text followed by the element and subelement ids, e.g. key
                // A, element 12 and subelement 34 give A1234.
                String key = row.getString("domainkeyfield") + row.getLong("costelement") + row.getLong("costsubelement");
                balInfo.setBalId(key);
                balInfo.setQty(row.getBigDecimal("balqty"));
                balInfo.setCost(row.getBigDecimal("balcost"));
                BigDecimal balQty = row.getBigDecimal("balqty");

                // BalInfo equality uses only balId, so later rows of the same key find the list
                // created by the first row, and the amounts of that first row stay in the map key.
                List<BillInfo> list = map.get(balInfo);
                if (list == null) {
                    list = new ArrayList<>(64);
                    map.put(balInfo, list);
                }

                String entityObject = row.getString("entityobject");
                String calbillType = row.getString("calbilltype");
                BigDecimal billQty = row.getBigDecimal("billqty");
                String billType = "";
                // Initial bills count as inbound, and so do IN rows with positive quantity and OUT
                // rows with negative quantity. A zero-quantity non-initial row stays untyped and
                // is never matched.
                if ("calinitbill".equals(entityObject) || ("IN".equals(calbillType) && billQty.signum() > 0) || ("OUT".equals(calbillType) && billQty.signum() < 0)) {
                    billType = "IN";
                }
                // This runs after the IN check, so an initial bill with negative quantity (its
                // calbilltype is always IN) ends up classified as OUT.
                if (("OUT".equals(calbillType) && billQty.signum() > 0) || ("IN".equals(calbillType) && billQty.signum() < 0)) {
                    billType = "OUT";
                }

                // A zero or positive balance is matched only with inbound rows, and a negative
                // balance only with outbound rows; e.g. balqty -5 keeps only OUT rows.
                if ((balQty.signum() >= 0 && "IN".equals(billType)) || (balQty.signum() < 0 && "OUT".equals(billType))) {
                    BillInfo billInfo = new BillInfo();
                    list.add(billInfo);
                    billInfo.setDetailId(row.getLong("detailid"));
                    billInfo.setBillId(row.getLong("billid"));
                    billInfo.setBillEntryId(row.getLong("entryid"));
                    billInfo.setCostsubelement(row.getLong("costsubelement"));
                    billInfo.setQty(billQty);
                    billInfo.setCost(row.getBigDecimal("billcost"));
                    billInfo.setPrice(row.getBigDecimal("billunitcost"));
                    billInfo.setAmtPrecision(row.getInteger("amtprecision"));
                    billInfo.setPricePrecision(row.getInteger("priceprecision"));
                    billInfo.setQtyPrecision(row.getInteger("qtyprecision"));
                }
            }

            // 先进先出重新分配当期计算金额
            Set<Long> detailIdSet = new HashSet<>(map.size());
            // Ids collected here drive the follow-up query that fetches full rows for the matched
            // bills only.
            Set<Long> billIdSet = new HashSet<>(map.size());
            Map<String, BigDecimal[]> costMap = new HashMap<>(map.size());

            for (Entry<BalInfo, List<BillInfo>> entry : map.entrySet()) {
                BalInfo balInfo = entry.getKey();
                List<BillInfo> list = entry.getValue();
                // A key whose rows were all filtered out by the type check has an empty list and
                // produces no balance rows.
                if(list == null || list.isEmpty()){
                    continue;
                }

                // Quantity is consumed in absolute terms; balCost keeps its sign and is handed
                // whole to the cutoff bill.
                BigDecimal balQty = balInfo.getQty().abs();
                BigDecimal balCost = balInfo.getCost();

                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for (Iterator<BillInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                    BillInfo billInfo = iterator.next();
                    detailIdSet.add(billInfo.getDetailId());
                    billIdSet.add(billInfo.getBillId());

                    // Key format bill entry id, underscore, subelement id; insertBalSet rebuilds
                    // the same key from eid and costsubelement to find these amounts.
                    String costMapKey = billInfo.getBillEntryId() + "_" + billInfo.getCostsubelement();
                    // Every visited bill first gets its full quantity and cost, signed like the
                    // balance, with its own unit price; only the cutoff bill is overwritten below.
                    costMap.put(costMapKey, new BigDecimal[]{billInfo.getQty().abs().multiply(new BigDecimal(balInfo.getQty().signum())),
                            billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum())), billInfo.getPrice()});

                    BigDecimal billQty = billInfo.getQty().abs();
                    BigDecimal billCost = billInfo.getCost().abs().multiply(new BigDecimal(balInfo.getQty().signum()));
                    int pricePrecision = billInfo.getPricePrecision();

                    sumQty = sumQty.add(billQty);
                    // Once the running quantity reaches the balance, this bill takes the
                    // remainder. E.g. balance 10 costing 100, bills 4 costing 36 then 8 costing
                    // 80: the second gets 10-(12-8)=6 and 100-36=64, price 64/6=10.6666666667.
                    if (sumQty.compareTo(balQty) >= 0) {
                        BigDecimal newBillQty = (balQty.subtract(sumQty.subtract(billQty))).multiply(new BigDecimal(balInfo.getQty().signum()));
                        BigDecimal newBillCost = balCost.subtract(sumCost);
                        // A zero remainder, as with a zero balance quantity, gives price 0 instead
                        // of dividing by zero; rounding mode 4 is HALF_UP at the row's price
                        // precision.
                        BigDecimal newBillPrice = newBillQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : newBillCost.divide(newBillQty, pricePrecision, 4);
                        costMap.put(costMapKey, new BigDecimal[]{newBillQty, newBillCost, newBillPrice});
                        // Older bills after the cutoff are never visited, so they get no costMap
                        // entry and are not collected for the follow-up query.
                        break;
                    }
                    // Cost is added after the cutoff check, so sumCost holds only bills before the
                    // current one when the remainder cost is derived.
                    sumCost = sumCost.add(billCost);
                }
            }

            // With no matched bills nothing is queried, and existing current-period balance rows
            // are left untouched.
            if (!detailIdSet.isEmpty()) {
                // 获取Join后的完整出单信息
                DataSet costRecordDataSet = getUnionDataSet(detailIdSet.toArray(new Long[0]), billIdSet, null);
                // 补齐数据
                costRecordDataSet = completeSubelements(costRecordDataSet);
                // The costMap amounts override the raw bill amounts for every matched entry and
                // subelement.
                insertFIFOBalance(costRecordDataSet, costMap);
            }
        }
    }

    /**
     * 按成本要素核算且启用差异子要素参数时补齐子要素数据
     */
    private DataSet completeSubelements(DataSet newbillDataSet) {
        // Both the cost-element policy and the diff-subelement parameter must be on; otherwise the
        // dataset is returned unchanged.
        if (calbycostelement && DiffSubelementsHelper.isEnableDiffSubParam()) {
            RowMeta rowMeta = newbillDataSet.getRowMeta();
            // Grouping by every field except ids, elements and costs puts all subelement rows of
            // one bill line into one group for CompleteSubelementsFunction.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
            fieldNames.remove("detailid");
            fieldNames.remove("costelement");
            fieldNames.remove("costsubelement");
            fieldNames.remove("billcost");
            fieldNames.remove("billunitcost");
            // Mapping from subelement id to element id, handed to the reduce function so it can
            // fill element ids for the subelements it adds.
            Map<Long, Long> subelement2elementIdMap = CostElementHelper.getCostElementBySub(Collections.emptySet());
            newbillDataSet = newbillDataSet.groupBy(fieldNames.toArray(new String[0]))
                    .reduceGroup(new CompleteSubelementsFunction(rowMeta, subelement2elementIdMap));
        }
        return newbillDataSet;
    }

    /**
     * 更新先进先出余额表（月末）的分摊维度字段和核算范围
     */
    public void updateFIFOBalDivideFields(Set<Long> detailIdSet, Set<Long> entryIdSet, Set<Long> billIdSet) {
        // 获取Join后的完整出单信息,
        DataSet costRecordDataSet = getUnionDataSet(detailIdSet.toArray(new Long[0]), billIdSet, null);
        // Existing FIFO balance rows are located by bill entry id; their subelement is aliased so
        // it can join against the cost record subelement.
        QFilter q = new QFilter("billentryid", "in", entryIdSet);
        DataSet fifoBalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_fifo_period", "id as fifoid,billentryid,costsubelement as fifosubelement", q.toArray(), null);

        DataSet joinSet = fifoBalDataSet.join(costRecordDataSet)
                .on("billentryid", "eid")
                .on("fifosubelement", "costsubelement")
                .select(new String[]{"billentryid", "fifosubelement"}, costRecordDataSet.getRowMeta().getFieldNames())
                .finish();

        //update sql 缓存
        Map<String, StringBuilder> calKeyMap = new HashMap<>(8);
        // SQL text and parameter rows are kept per calKey, so each distinct column layout gets one
        // statement executed as one batch.
        Map<String, List<Object[]>> paramListMap = new HashMap<>(8);
        //先进先出余额表（月末）元数据
        MainEntityType fifoEntityType = MetadataServiceHelper.getDataEntityType("cal_balance_fifo_period");

        // Each joined row carries the FIFO row's entry id and subelement plus every column of the
        // bill row.
        for (Row row : joinSet) {
            Long billEntryId = row.getLong("billentryid");
            Long costsubelement = row.getLong("fifosubelement");
            Long calrange = row.getLong("calrange");
            long caldimensionid = row.getLong("caldimension");
            String dividebasis = row.getString("dividebasisstr");
            String caldimension = row.getString("caldimensionstr");

            String calKey = "";
            // A zero dimension id means the entry has no calculation dimension, so only the
            // divide-basis columns are updated.
            if (caldimensionid != 0) {
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            } else {
                calKey = CommonUtils.trimComma(dividebasis);
            }
            String[] calKeys = calKey.split(",");

            StringBuilder updateSql = calKeyMap.get(calKey);
            // The statement for a calKey is built on its first occurrence and reused for later
            // rows with the same key.
            if (updateSql == null) {
                updateSql = new StringBuilder();
                StringBuilder updateFields = new StringBuilder();
                for (String field : calKeys) {
                    // Field names come from the key; the physical column name is the property
                    // alias, and a name missing from the FIFO entity aborts the whole update.
                    IDataEntityProperty fieldProperty = fifoEntityType.findProperty(field);
                    if (fieldProperty == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("在先进先出余额表（月末）找不到该字段“%1$s”。", "FIFOPeriodDataCalculate_0", "fi-cal-business", new Object[0]), field));
                    }
                    updateFields.append(fieldProperty.getAlias()).append(" = ?,");
                }
                // Placeholders are the key columns in key order, then range, entry id and
                // subelement, matching the parameter array built below.
                updateSql.append("update t_cal_bal_fifo_period set ").append(updateFields).append("fcalrangeid = ? where fbillentryid = ? and fcostsubelementid = ?");
                calKeyMap.put(calKey, updateSql);
            }
            List<Object[]> paramList = paramListMap.get(calKey);
            if (paramList == null) {
                paramList = new ArrayList<>(16);
                paramListMap.put(calKey, paramList);
            }
            // Array length is the key field count plus three for range, entry id and subelement;
            // e.g. a three-field key gives six parameters.
            Object[] params = new Object[calKeys.length + 3];
            int i = 0;
            for (String field : calKeys) {
                // Values come from the bill row of the join, so the FIFO row receives the bill's
                // current dimension values.
                params[i] = row.get(field);
                i++;
            }
            params[i] = calrange;
            params[i + 1] = billEntryId;
            params[i + 2] = costsubelement;

            paramList.add(params);
        }

        // No joined rows means no statements; the method ends without touching the database.
        if (calKeyMap.isEmpty()) {
            return;
        }
        for (Entry<String, StringBuilder> e : calKeyMap.entrySet()) {
            String calKey = e.getKey();
            StringBuilder updateSql = e.getValue();
            List<Object[]> paramList = paramListMap.get(calKey);
            if (paramList.isEmpty()) {
                continue;
            }
            // One batch per distinct column layout, run on the calculation database route.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql.toString(), paramList);
        }
    }

    /**
     * 计算成本账簿下所有存货的期初余额
     */
    public void calBeginData4EndInit() {
        // Only approved initial bills of this account whose entries use the FIFO period account
        // type are loaded.
        QFilter q = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
        q.and("billstatus", "=", "C");
        q.and("costaccount", "=", costAccountId);

        DataSet initBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitSelects(), q.toArray(), null);

        // Null costMap means every balance row takes the initial bill's own quantity, cost and
        // price.
        insertFIFOBalance(initBillDataSet, null);
    }

    /**
     * 计算当前期间余额
     */
    public void calBalData4SettleAccount() {
        // 复制 期间余额表上期结余数据 到 当期余额表期初数据
        // 1.获取上期数据
        QFilter preBalFilter = new QFilter("costaccount", "=", costAccountId);
        // Only previous-period rows with a non-zero ending quantity or cost are carried forward.
        preBalFilter.and("period", "=", prePeriodId);
        QFilter q1 = new QFilter("endqty", "<>", BigDecimal.ZERO);
        q1.or("endcost", "<>", BigDecimal.ZERO);
        preBalFilter.and(q1);

        StringBuilder balFields = new StringBuilder();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("cal_balance_fifo_period");
        // 获取有效字段
        Set<String> selectorsSet = balEntityType.getAllFields().keySet();
        // Every field of the FIFO entity is selected so a previous row can be copied field by
        // field into a new current-period row.
        for (String o : selectorsSet) {
            balFields.append(o).append(',');
        }
        balFields.append("id");

        // 2.获取当期数据
        QFilter curBalFilter = new QFilter("costaccount", "=", costAccountId);
        // Existing current-period rows with a non-zero opening quantity or cost are compared
        // against the previous period's ending values.
        curBalFilter.and("period", "=", curPeriodId);
        QFilter q2 = new QFilter("beginqty", "<>", BigDecimal.ZERO);
        q2.or("begincost", "<>", BigDecimal.ZERO);
        curBalFilter.and(q2);
        // Aliases keep the current-period columns apart from the same-named previous-period
        // columns after the join.
        final String curSelects = "id as curbalid,billentryid as curbalbillentryid,"
                + "costsubelement as curbalsubelement,"
                + "beginqty as curbalbeginqty,"
                + "begincost as curbalbegincost";
        // Both queried datasets are closed when the block ends.
        try (
                DataSet preBalDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_fifo_period", balFields.toString(), preBalFilter.toArray(), null);
                DataSet curBalDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_fifo_period", curSelects, curBalFilter.toArray(), null);
        ) {
            // A full join keeps previous rows without a current counterpart and current rows
            // without a previous counterpart, matched by bill entry and subelement.
            DataSet allBalDS = preBalDS.join(curBalDS, JoinType.FULL).on("billentryid", "curbalbillentryid")
                    .on("costsubelement", "curbalsubelement")
                    .select(preBalDS.getRowMeta().getFieldNames(), curBalDS.getRowMeta().getFieldNames()).finish();

            // 删除当期余额表无结余，上期结余有的数据
            // 上期结余=当期期初的数据
            // 当期的期初=新增当期数据
            Set<Long> delids = new HashSet<>(4);
            // 需要新增的余额记录
            Set<DynamicObject> insertInfos = new HashSet<>(4);
            // For each pair: current-only rows are deleted, rows whose opening equals the previous
            // ending are kept, and all others are rebuilt from the previous row.
            for (Row row : allBalDS) {
                // 上期结余
                Long id = row.getLong("id");
                // 结余数量
                BigDecimal endqty = row.getBigDecimal("endqty");
                // 结余成本
                BigDecimal endcost = row.getBigDecimal("endcost");

                // 当期期初
                Long curbalid = row.getLong("curbalid");
                // These are null when the previous row has no current counterpart; that row skips
                // the comparison and is always copied.
                BigDecimal curbalbeginqty = row.getBigDecimal("curbalbeginqty");
                BigDecimal curbalbegincost = row.getBigDecimal("curbalbegincost");

                // 有当期期初，没有上期结余记录，记录当期期初id以便删除当期期初
                if (curbalid != null && id == null) {
                    // A current opening with no previous ending behind it is removed.
                    delids.add(curbalid);
                }
                // 有上期结余
                else {
                    // 当期期初数量和成本如果与结余不等，记录当期期初id以便删除当期期初，创建新数据重算期初
                    // 当期期初可能为null,增加非空判断
                    if (curbalbeginqty != null && curbalbegincost != null) {
                        // A mismatch in quantity or cost deletes the current row, which is then
                        // rebuilt from the previous row; an exact match needs no write.
                        if (curbalbeginqty.compareTo(endqty) != 0 || curbalbegincost.compareTo(endcost) != 0) {
                            delids.add(curbalid);
                        } else {
                            continue;
                        }
                    }
                    // The new row starts as a full copy of the previous-period row, then period
                    // and opening values are replaced.
                    DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo_period");
                    for (String key : selectorsSet) {
                        info.set(key, row.get(key));
                    }

                    // Opening equals the previous ending, and ending starts equal to it until the
                    // period's calculation changes it.
                    info.set("period_id", curPeriodId);
                    info.set("beginqty", info.getBigDecimal("endqty"));
                    info.set("begincost", info.getBigDecimal("endcost"));
                    info.set("beginunitcost", info.getBigDecimal("endunitcost"));
                    // 成本运行号为0
                    info.set("calrptid", 0L);
                    insertInfos.add(info);

                }
                // Deletes and saves are flushed every 500 records to bound memory; the remainder
                // is flushed after the loop.
                if (delids.size() >= 500) {
                    DeleteServiceHelper.delete(balEntityType, delids.toArray());
                    delids.clear();
                }

                if (insertInfos.size() >= 500) {
                    SaveServiceHelper.save(insertInfos.toArray(new DynamicObject[]{}));
                    insertInfos.clear();
                }

            }
            // Final flush of deletes and inserts left under the batch size.
            if (delids.size() > 0) {
                DeleteServiceHelper.delete(balEntityType, delids.toArray());
            }
            if (insertInfos.size() > 0) {
                SaveServiceHelper.save(insertInfos.toArray(new DynamicObject[]{}));
            }

        }

    }

    /**
     * 先进先出月末余额表数据落库
     *
     * @param billDataSet
     * @param costMap
     */
    private void insertFIFOBalance(DataSet billDataSet, Map<String, BigDecimal[]> costMap) {
        // The new rows are built before anything is deleted, so a failure while reading the source
        // rows leaves the stored balances intact.
        handleDivideDataSet(billDataSet, costMap);
        // 删除当前期间 先进先出余额表(月末)数据
        QFilter q = new QFilter("costaccount", "=", costAccountId);
        // Without materials the delete covers every current-period row of the account; otherwise
        // only the listed materials.
        if (!materialSet.isEmpty()) {
            q.and("material", "in", materialSet);
        }
        q.and("period", "=", curPeriodId);
        // Existing current-period rows are deleted even when no new rows were built.
        DeleteServiceHelper.delete("cal_balance_fifo_period", q.toArray());

        // Saving is skipped when nothing was collected.
        if (!insertBalSet.isEmpty()) {
            SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按不同维度处理计算数据，生成待新增的余额记录
     *
     * @param finalDataSet
     * @param costMap
     */
    private void handleDivideDataSet(DataSet finalDataSet, Map<String, BigDecimal[]> costMap) {
        // Each bill row gets its own set of copied fields, because the divide basis and dimension
        // come from the row itself.
        for (Row row : finalDataSet) {
            long caldimensionid = row.getLong("caldimension");
            String dividebasis = row.getString("dividebasisstr");
            String caldimension = row.getString("caldimensionstr");
            String calKey = "";
            if (caldimensionid != 0) {
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            } else {
                calKey = CommonUtils.trimComma(dividebasis);
            }
            // Element and subelement are always copied so each balance row keeps the subelement of
            // its source row.
            calKey = calKey + ",costelement,costsubelement";
            String[] onFields = calKey.split(",");

            // Each call adds one new balance row to the shared insertBalSet.
            insertBalSet(onFields, row, costMap);
        }
    }

    /**
     * Returns the balance carried into the current period, one row per balance detail with
     * element, subelement, quantity and cost, in the old or new balance model.
     */
    private DataSet getBalDataSet() {
        // 取当前期间有效的期间余额数据
        QFilter q = new QFilter("costaccount", "=", costAccountId);
        // A balance row applies when it starts before the current period and its end period
        // reaches the current period; both bounds are compared as year*100+number values.
        q.and("period", "<", periodNum);
        q.and("endperiod", ">=", periodNum);
        if (!materialSet.isEmpty()) {
            q.and("material", "in", materialSet);
        }

        // The new model returns details already expanded; the select renames its quantity and cost
        // columns to balqty and balcost.
        if (CalBalanceModelHelper.isNewBalance()) {
            DataSet balDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, Arrays.asList("caldimension.caldimension", "costaccount.dividebasis.dividebasis"), Collections.singletonList(q));
            String selectFileds = getBalSelects(false) + ",id as detailbalid,costelement,costsubelement,baseqty_bal as balqty,actualcost_bal as balcost";

            balDataSet = balDataSet.select(selectFileds);
            return balDataSet;
        } else {
            // In the old model the headers are queried first and their details fetched separately
            // by header id.
            DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", getBalSelects(false), q.toArray(), null);

            Set<Long> balIdSet = new HashSet<>();
            // A copy is iterated so the original dataset can still be joined below.
            for (Row row : balDataSet.copy()) {
                balIdSet.add(row.getLong("id"));
            }

            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
                    "id,balid,costelement,costsubelement,periodendqty as balqty,periodendactualcost as balcost",
                    new QFilter("balid", "in", balIdSet).toArray(), null);

            // A left join keeps headers that have no detail rows; their element, quantity and cost
            // columns are then empty.
            JoinDataSet joind = balDataSet.join(detailDataSet, JoinType.LEFT).on("id", "balid");
            balDataSet = joind.select(getBalSelects(true).split(","), new String[]{"id as detailbalid", "costelement", "costsubelement", "balqty", "balcost"}).finish();
            return balDataSet;
        }

    }

    /**
     * Builds one FIFO balance row from a bill row, taking FIFO amounts from costMap when present
     * and copying the dimension fields named in onFields.
     */
    private void insertBalSet(String[] onFields, Row row, Map<String, BigDecimal[]> costMap) {
        DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo_period");

        // Same format as the key written in reCalBeginData, so a matched bill line and subelement
        // find their recalculated amounts.
        String costMapKey = row.get("eid") + "_" + row.get("costsubelement");
        balInfo.set("costaccount", costAccountId);
        balInfo.set("calorg", calOrgId);
        balInfo.set("currency", row.get("currency"));
        balInfo.set("baseunit", row.get("baseunit"));

        balInfo.set("material", row.get("material"));
        balInfo.set("auditdate", row.get("auditdate"));
        balInfo.set("billno", row.get("billno"));
        balInfo.set("billentryid", row.get("eid"));
        balInfo.set("bizdate", row.get("bizdate"));
        balInfo.set("period", curPeriodId);
        balInfo.set("calrange", row.get("calrange"));

        // Without a costMap entry the bill's own quantity, cost and unit cost become the ending
        // values.
        BigDecimal[] costs = costMap == null ? null : costMap.get(costMapKey);
        if (costs != null) {
            // 重新计算期初月末数量、金额、单价
            balInfo.set("endqty", costs[0]);
            balInfo.set("endcost", costs[1]);
            balInfo.set("endunitcost", costs[2]);
        } else {
            balInfo.set("endqty", row.get("billqty"));
            balInfo.set("endcost", row.get("billcost"));
            balInfo.set("endunitcost", row.get("billunitcost"));
        }
        // Opening values equal ending values for the new row.
        balInfo.set("beginqty", balInfo.get("endqty"));
        balInfo.set("begincost", balInfo.get("endcost"));
        balInfo.set("beginunitcost", balInfo.get("endunitcost"));

        balInfo.set("entryseq", row.get("entryseq"));

        // These copies run last, so a key field such as material or calrange overwrites any value
        // set above.
        for (String field : onFields) {
            balInfo.set(field, row.get(field));
        }
        insertBalSet.add(balInfo);
    }

    /**
     * The aliased form is used after the old-model join, where the related fields already carry
     * their alias names.
     */
    private String getBalSelects(boolean isAlias) {
        if (isAlias) {
            return dimFields + ",id,calorg,calrange,caldimensionstr,dividebasisstr";
        }

        return dimFields + ",id,calorg,calrange,caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr";
    }

    /**
     * Returns the bill lines that may make up the carried-in stock, with the same column layout
     * for initial bills and cost records so they can be unioned.
     */
    private DataSet getBillDataSet() {
        DataSet dataSet = null;
        // 启用期间只取本期初始单据
        if (isStartPeriod) {
            // 初始单据
            QFilter q = new QFilter("costaccount", "=", costAccountId);
            // In the start period only the approved initial bills of that period matter.
            q.and("period", "=", curPeriodId);
            if (!materialSet.isEmpty()) {
                q.and("entryentity.material", "in", materialSet);
            }
            q.and("billstatus", "=", "C");
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitBillSelects(), q.toArray(), null);
        } else {
            // 当期初始 = 上期核算成本记录 + 上期初始单据 （加上结转调整金额）
            // 1、取上期初始化单据
            QFilter q = new QFilter("costaccount", "=", costAccountId);
            // Outside the start period, initial bills of all periods up to the previous one are
            // included.
            q.and("period", "<=", prePeriodId);
            if (!materialSet.isEmpty()) {
                q.and("entryentity.material", "in", materialSet);
            }
            q.and("billstatus", "=", "C");
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitBillSelects(), q.toArray(), null);

            // 2、核算成本记录
            q = new QFilter("costaccount", "=", costAccountId);
            // Cost records up to the previous period are included, excluding initial records and
            // records created by splits.
            q.and("period", "<=", prePeriodId);
            Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(prePeriodId);
            // The booking-date bound is applied only when start and end dates were returned; index
            // 1 is the end date.
            if (periodDates != null && periodDates.length > 1) {
                q.and("bookdate", "<=", periodDates[1]);// 记账日期不晚于上期结束日期的数据
            }
            if (!materialSet.isEmpty()) {
                q.and("entry.material", "in", materialSet);// 核算成本记录分录的物料
            }
            q.and("isinitbill", "=", false);// 非初始化记录
            q.and("issplitcreate", "=", false);// 非拆分生成的记录
            q.and("billstatus", "=", "C");// 单据状态
            DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getBillSelects(), q.toArray(), null);

            // Entry ids and business bill ids of these records restrict the queries for split
            // children and adjustments.
            Set<Long> bizBillIds = new HashSet<>(16);
            Set<Long> ancestorEntryids = new HashSet<>(16);

            // A copy is iterated so costRecordDS can still be mapped and unioned below.
            for (Row row : costRecordDS.copy()) {
                ancestorEntryids.add(row.getLong("entryid"));
                bizBillIds.add(row.getLong("bizbillid"));
            }
            // 取同步拆分的子核算成本记录对应的母分录entryid
            q = new QFilter("costaccount", "=", costAccountId);
            // Split-created records whose ancestor entry is one of the records above, each mapped
            // from its own entry id to the ancestor entry id.
            q.and("period", "<=", prePeriodId);
            if (periodDates != null && periodDates.length > 1) {
                q.and("bookdate", "<=", periodDates[1]);
            }
            // 同步拆分子核算成本记录分录
            q.and("issplitcreate", "=", true);
            // Both the ancestor entry and the business bill must match, narrowing the children to
            // those of the collected records.
            q.and("entry.ancestorentryid", "in", ancestorEntryids);
            q.and("bizbillid", "in", bizBillIds);
            DataSet childCostRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.ancestorentryid,entry.id", q.toArray(), null);
            Map<Long, Long> childMotherRecordMap = new HashMap<>(16);
            for (Row row : childCostRecordDS) {
                childMotherRecordMap.put(row.getLong("entry.id"), row.getLong("entry.ancestorentryid"));
            }

            // 查询所有结转调整金额
            q = new QFilter("costaccount", "=", costAccountId);
            // Adjustments linked to either a parent entry or one of its split children, within the
            // same period and date bounds.
            q.and("period", "<=", prePeriodId);
            if (periodDates != null && periodDates.length > 1) {
                q.and("bookdate", "<=", periodDates[1]);
            }
            Set<Long> allIdSet = new HashSet<>(16);
            allIdSet.addAll(childMotherRecordMap.keySet());
            allIdSet.addAll(ancestorEntryids);
            // 成本调整单分录关联上期参与单据的分录
            q.and("entryentity.invbillentryid", "in", allIdSet);
            // Per linked entry, adjustment amounts are summed by subelement; merge adds repeated
            // subelements together.
            Map<Long, Map<Long, BigDecimal>> adjustAmtMap = new HashMap<>(16);
            DataSet costAdjustDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "entryentity.invbillentryid,entryentity.subentryentity.costsubelement,entryentity.subentryentity.sub_adjustamt", q.toArray(), null);
            for (Row row : costAdjustDS) {
                Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(row.getLong("entryentity.invbillentryid"));
                if (subelementAmtMap == null) {
                    subelementAmtMap = new HashMap<>(16);
                    adjustAmtMap.put(row.getLong("entryentity.invbillentryid"), subelementAmtMap);
                }
                subelementAmtMap.merge(row.getLong("entryentity.subentryentity.costsubelement"), row.getBigDecimal("entryentity.subentryentity.sub_adjustamt"), BigDecimal::add);
            }

            // 按照母记录和要素分组
            Map<String, BigDecimal> motherRecord_adjustAmtMap = new HashMap<>(16);
            // Each child's adjustment is added under its ancestor key, e.g. children with 5 and 3
            // on subelement S give ancestor|S = 8.
            for (Entry<Long, Long> e : childMotherRecordMap.entrySet()) {
                long childEntryId = e.getKey();
                long ancestorEntryId = e.getValue();
                Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(childEntryId);
                if (subelementAmtMap == null) {
                    continue;
                }
                for (Entry<Long, BigDecimal> subelementEntry : subelementAmtMap.entrySet()) {
                    long subElementId = subelementEntry.getKey();
                    BigDecimal adjustAmt = subelementEntry.getValue();
                    BigDecimal totalAmt = motherRecord_adjustAmtMap.get(ancestorEntryId + "|" + subElementId);
                    if (totalAmt == null) {
                        totalAmt = BigDecimal.ZERO;
                    }
                    totalAmt = totalAmt.add(adjustAmt);
                    motherRecord_adjustAmtMap.put(ancestorEntryId + "|" + subElementId, totalAmt);
                }
            }
            // The parents' own adjustments are added to the same totals, so each key holds all
            // adjustments of a bill line and subelement.
            for (Long entryid : ancestorEntryids) {
                Map<Long, BigDecimal> subelementAmtMap = adjustAmtMap.get(entryid);
                if (subelementAmtMap == null) {
                    continue;
                }
                for (Entry<Long, BigDecimal> subelementEntry : subelementAmtMap.entrySet()) {
                    long subElementId = subelementEntry.getKey();
                    BigDecimal adjustAmt = subelementEntry.getValue();
                    BigDecimal totalAmt = motherRecord_adjustAmtMap.get(entryid + "|" + subElementId);
                    if (totalAmt == null) {
                        totalAmt = BigDecimal.ZERO;
                    }
                    totalAmt = totalAmt.add(adjustAmt);
                    motherRecord_adjustAmtMap.put(entryid + "|" + subElementId, totalAmt);
                }
            }

            // 把结转调整金额加上
            costRecordDS = costRecordDS.map(new AddAdjustAmtFunction(costRecordDS.getRowMeta(), motherRecord_adjustAmtMap));
            // 汇总单据数据
            dataSet = dataSet.union(costRecordDS);
        }

        // In the start period this holds initial bills only; otherwise initial bills followed by
        // adjusted cost records.
        return dataSet;
    }

    /**
     * Dimension fields are prefixed with the entry name when they belong to an entry; the
     * remaining columns follow in the same order as getInitBillSelects, which the union in
     * getBillDataSet relies on.
     */
    private String getBillSelects() {
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        String entryName = "entry";

        String[] fields = dimFields.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            // The parent of the metadata property decides whether the field is selected from the
            // entry or the header.
            if (p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            } else {
                //主字段
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        // 单据id 成本要素 数量 成本 精度 业务日期 单据编号 核算组织 核算范围
        selects.append("id,bizbillid,entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,calbilltype,");
        // Quantity comes from the entry, while cost, unit cost and detail id come from the
        // subelement row, giving one row per entry and subelement.
        selects.append("entry.baseqty as billqty,entry.subentrycostelement.sub_actualcost as billcost,entry.subentrycostelement.sub_unitactualcost as billunitcost,entry.subentrycostelement.id as detailid,entry.id as entryid,");
        // Price precision is fixed at 10; amount and quantity precision come from the currency and
        // base unit.
        selects.append("10 as priceprecision,localcurrency.amtprecision as amtprecision,entry.baseunit.precision as qtyprecision,");
        selects.append("bizdate,billno,auditdate,entry.seq as entryseq,'costrecord' as entityobject");
        selects.append(",calorg,entry.calrange as calrange,entry.caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr");

        return selects.toString();
    }

    /**
     * Adds the summed adjustments to the cost of matching cost record rows and recomputes their
     * unit cost, keeping the input row layout so the union in getBillDataSet still lines up.
     */
    private static class AddAdjustAmtFunction extends MapFunction {
        private static final long serialVersionUID = -5124479994753421306L;

        /**
         * The output uses the input row metadata unchanged.
         */
        private RowMeta rowMeta;
        private Map<String, BigDecimal> motherRecord_adjustAmtMap;

        /**
         * The map keys have the form entry id, a vertical bar, subelement id, as built in
         * getBillDataSet.
         */
        public AddAdjustAmtFunction(RowMeta rowMeta, Map<String, BigDecimal> motherRecord_adjustAmtMap) {
            this.rowMeta = rowMeta;
            this.motherRecord_adjustAmtMap = motherRecord_adjustAmtMap;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public Object[] map(Row row) {
            // Every field is copied by name into its index, so the row layout stays identical to
            // the input.
            RowMeta resultRowMeta = getResultRowMeta();
            Object[] newRow = new Object[resultRowMeta.getFieldCount()];
            for (String fieldName : resultRowMeta.getFieldNames()) {
                int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
                newRow[fieldIndex] = row.get(fieldName);
            }

            // These rows are never split-created, so their entry id is the ancestor id used as the
            // key.
            long entryId = row.getLong("entryid");
            long subElementId = row.getLong("costsubelement");

            // Rows without an adjustment keep their cost and unit cost as copied.
            BigDecimal adjustAmt = motherRecord_adjustAmtMap.get(entryId + "|" + subElementId);
            if (adjustAmt != null) {
                int billCostIndex = resultRowMeta.getFieldIndex("billcost");
                int billUnitCostIndex = resultRowMeta.getFieldIndex("billunitcost");

                // The adjustment is added to the recorded cost, and the unit cost is recomputed at
                // 10 decimals, HALF_UP, matching the fixed priceprecision of 10. A zero billqty on
                // an adjusted row gives unit cost 0.
                BigDecimal newBillCost = row.getBigDecimal("billcost").add(adjustAmt);
                // The adjusted cost replaces billcost in the output row.
                newRow[billCostIndex] = newBillCost;
                // 单价保留10位小数，四舍五入
                BigDecimal billQty = row.getBigDecimal("billqty");
                newRow[billUnitCostIndex] = billQty.signum() == 0 ? BigDecimal.ZERO : newBillCost.divide(billQty, 10, 4);
            }
            return newRow;
        }
    }

    /**
     * Same column names and order as getBillSelects, with constants where initial bills have no
     * source field, so the two datasets can be unioned.
     */
    private String getInitBillSelects() {
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        String entryName = "entryentity";

        String[] fields = dimFields.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty p = entityType.findProperty(bizField);
            if (p.getParent() instanceof EntryType) {
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            } else {
                //主字段
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }

        // Business bill id is 0 and the type is always IN, so reCalBeginData treats these rows as
        // receipts unless quantity is negative; the stock-in date serves as business date.
        selects.append("id,0L as bizbillid,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,'IN' as calbilltype,");
        selects.append("entryentity.baseqty as billqty,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as billunitcost,entryentity.subentryentity.id as detailid,entryentity.id as entryid,");
        selects.append("10 as priceprecision,localcurrency.amtprecision as amtprecision,entryentity.baseunit.precision as qtyprecision,");
        selects.append("entryentity.stockindate as bizdate,billno,auditdate,entryentity.seq as entryseq,'calinitbill' as entityobject");
        selects.append(",calorg,entryentity.calrange as calrange,entryentity.caldimension.caldimension as caldimensionstr,costaccount.dividebasis.dividebasis as dividebasisstr");

        return selects.toString();
    }

    /**
     * Fills dimFields from the main and dimension fields of the active balance model, falling back
     * to a fixed list when the model defines none.
     */
    private void initBalanceDimFields() {
        Set<BizDataType> bizDataTypeSet = new HashSet<>(16);
        bizDataTypeSet.add(BizDataType.MAIN);
        bizDataTypeSet.add(BizDataType.DIM);

        List<String> dimFieldList = new ArrayList<>(32);

        // The model entity depends on whether the new balance model is active.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balancemodel";

        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData(balanceEntity, bizDataTypeSet);

        if (fieldMap.get(BizDataType.MAIN) != null) {
            dimFieldList.addAll(fieldMap.get(BizDataType.MAIN));
        }
        if (fieldMap.get(BizDataType.DIM) != null) {
            dimFieldList.addAll(fieldMap.get(BizDataType.DIM));
        }

        // Fallback dimensions used only when the model returned no main or dimension fields.
        if (dimFieldList.isEmpty()) {
            dimFieldList.add("costaccount");
            dimFieldList.add("storageorgunit");
            dimFieldList.add("ownertype");
            dimFieldList.add("owner");
            dimFieldList.add("material");
            dimFieldList.add("assist");
            dimFieldList.add("lot");
            dimFieldList.add("warehouse");
            dimFieldList.add("location");
            dimFieldList.add("invtype");
            dimFieldList.add("invstatus");
            dimFieldList.add("project");
            dimFieldList.add("mversion");
        }

        // Element fields are skipped because every query selects them separately under fixed
        // aliases.
        StringBuilder sb = new StringBuilder();
        for (String field : dimFieldList) {
            if (!"costelement".equals(field) && !"costsubelement".equals(field)) {
                sb.append(field).append(",");
            }
        }
        // Drops the trailing comma left by the loop.
        dimFields = sb.substring(0, (sb.length() - 1));
    }

    /**
     * One matched bill line of a balance key; reCalBeginData sets ids, subelement, quantity, cost,
     * price and precisions on each instance.
     */
    private static class BillInfo {
        private long billId;
        private long billEntryId;
        private long detailId;
        private long costsubelement;

        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private int entrySeq;

        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal cost = BigDecimal.ZERO;
        private BigDecimal price = BigDecimal.ZERO;

        private String type;

        private int qtyPrecision;
        private int amtPrecision;
        private int pricePrecision;

        private long currencyId;
        private long baseUnitId;
        private long materialId;

        public long getBillId() {
            return billId;
        }

        public void setBillId(long billId) {
            this.billId = billId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public int getEntrySeq() {
            return entrySeq;
        }

        public void setEntrySeq(int entrySeq) {
            this.entrySeq = entrySeq;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getQtyPrecision() {
            return qtyPrecision;
        }

        public void setQtyPrecision(int qtyPrecision) {
            this.qtyPrecision = qtyPrecision;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        public void setAmtPrecision(int amtPrecision) {
            this.amtPrecision = amtPrecision;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public void setPricePrecision(int pricePrecision) {
            this.pricePrecision = pricePrecision;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public long getBaseUnitId() {
            return baseUnitId;
        }

        public void setBaseUnitId(long baseUnitId) {
            this.baseUnitId = baseUnitId;
        }

        public long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(long materialId) {
            this.materialId = materialId;
        }

        public long getDetailId() {
            return detailId;
        }

        public void setDetailId(long detailId) {
            this.detailId = detailId;
        }

        public long getCostsubelement() {
            return costsubelement;
        }

        public void setCostsubelement(long costsubelement) {
            this.costsubelement = costsubelement;
        }
    }


    /**
     * One balance key with its summed quantity and cost, used as a map key in reCalBeginData.
     */
    private static class BalInfo {
        private String balId;
        private BigDecimal qty;
        private BigDecimal cost;

        public String getBalId() {
            return balId;
        }

        public void setBalId(String balId) {
            this.balId = balId;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        /**
         * Equality and hash use balId only, so two instances with the same key but different
         * amounts are the same map key.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BalInfo)) {
                return false;
            }
            return balId.equals(((BalInfo) obj).getBalId());
        }

        @Override
        public int hashCode() {
            return balId.hashCode();
        }
    }

    /**
     * 获取Join后的完整出单信息
     */
    private DataSet getUnionDataSet(Long[] billDetailIds, Set<Long> billIds, String entityName) {
        // 核算成本记录
        QFilter q = new QFilter("entry.subentrycostelement.id", "in", billDetailIds);
        // Cost records must match both a subelement detail id and a bill id and be approved.
        q.and("id", "in", billIds);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);

        // Columns come from getCostRecordSelects, which has the same names and order as
        // getInitSelects.
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordSelects(), q.toArray(), null);
        // 初始化单据信息
        q = new QFilter("entryentity.subentryentity.id", "in", billDetailIds);
        // Initial bills are matched by subelement detail id and bill id.
        q.and("id", "in", billIds);

        // Initial rows come first in the union, followed by cost records.
        DataSet initDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", getInitSelects(), q.toArray(), null);

        // 汇总数据
        return initDataSet.union(costRecordDataSet);
    }

    /**
     * Selects the totalKey fields followed by bill, quantity, currency, unit, range and subelement
     * columns, in an order shared with getInitSelects.
     */
    private String getCostRecordSelects() {
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        String entryName = "entry";

        // costaccount is skipped in the loop because it is appended below as a header column,
        // which keeps it from appearing twice.
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            // Fields of an entry are read through the entry prefix; header fields are read
            // directly.
            if (!"costaccount".equals(field)) {
                String bizField = field;
                IDataEntityProperty p = entityType.findProperty(bizField);
                if (p.getParent() instanceof EntryType) {
                    selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
                } else {
                    //主字段
                    selects.append(bizField).append(" as ").append(field).append(',');
                }
            }
        }
        // 单据id 单据编号 业务日期 单据类型 分摊依据 核算维度 数量 物料 币别 精度 核算范围 成本要素
        selects.append("id as billid,billno as billno,bizdate,billtype.number as billtypenumber,billtype.name as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,entry.signnum as signnum,");
        selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.seq as entryseq");
        selects.append(",entry.subentrycostelement.costelement as costelement,entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_actualcost billcost,entry.subentrycostelement.sub_unitactualcost as billunitcost,entry.subentrycostelement.id as detailid,entry.id as eid");
        return selects.toString();
    }

    /**
     * 获取初始单据字段
     */
    private String getInitSelects() {
        // Builds the initial-bill counterpart of getCostRecordSelects, with constants for columns
        // initial bills lack.
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        String entryName = "entryentity";

        // Same skipping and prefixing rules as getCostRecordSelects, on the initial bill entity.
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            if (!"costaccount".equals(field)) {
                String bizField = field;
                IDataEntityProperty p = entityType.findProperty(bizField);
                if (p.getParent() instanceof EntryType) {
                    selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
                } else {
                    //主字段
                    selects.append(bizField).append(" as ").append(field).append(',');
                }
            }
        }
        // Localised bill type name, embedded as a quoted constant in the select.
        String s = ResManager.loadKDString("初始核算单", "FIFOCalculate_6", "fi-cal-business", new Object[0]);
        // Bill type number and name are constants, and the stock-in date stands in for business
        // date.
        selects.append("id as billid,billno as billno,entryentity.stockindate as bizdate,'cal_initbill' as billtypenumber,'").append(s).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,1 as signnum,");
        // Placeholder constants for calentryid, queuetype and period keep the union's column
        // positions aligned with cost records.
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as period,entryentity.seq as entryseq");
        selects.append(",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as billunitcost,entryentity.subentryentity.id as detailid,entryentity.id as eid");
        return selects.toString();
    }
}
