/*
 * Reduces one group of business-bill rows into bill-group ledger rows, and emits either the whole
 * group or nothing. reduce first buffers every row while it collects the distinct quantity signs,
 * the distinct business objects and, for each business entry, its cost record entries. A second
 * pass skips repeated cost record entries, keeps only rows that fit one of the grouping modes,
 * sums source and destination quantities and builds one array per kept row through getCurrentRow.
 * After that pass, several checks over the whole group can drop it. Otherwise the completed flag
 * at index 2 is adjusted and each array is collected in the column order that getResultRowMeta
 * declares.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;

public class BizGroupRecordBuilderFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -6405236007665408923L;

    /**
     * Business objects that are tested on destination rows with a standard-cost account type; if
     * any such row exists and the source and destination totals have opposite signs, reduce drops
     * the group.
     */
    private static final List<String> mdcbill = Arrays.asList("im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder");

	/**
     * 本期最后期间
     */
    private Map<Long, Long> currentPeriodMap;//key.costaccount  value.period

    /**
     * 核算期间|查询期间
     */
    private Map<Long, Long> costAccount2QueryPeriodMap;//key costaccount value period

    /**
     * Copied unchanged into every output row as the costcolumn value; costfields is handled the
     * same way.
     */
    private String costcolumn;

    private String costfields;

    /**
     * When true, rows dated after the query or current period stay in the output instead of
     * marking the group incomplete and being skipped.
     */
    private boolean needAfterGroup;

    /**
     * When set, a transfer-out row counts as a pending multi-bill row if its calculation bill type
     * is IN. This applies only when the grouping type is A and every quantity in the group has the
     * same sign.
     */
    private boolean is23not13Group = false;

    /**
     * Read by cost account for every collected row, so it must not be null. The value C turns on
     * the settlement-price check, and any value is compared against the row's mulaccounttype list.
     */
    private Map<Long, String> accountCosttypeMap; //key:账簿id;value:核算类型


    /**
     * key:成本记录分录id；value:计价参数字符串
     */
    private Map<Long,String> chargeOffEidCalparamstrMap;

    /**
     * Stores the maps as given. currentPeriodMap and accountCosttypeMap are read directly, while
     * costAccount2QueryPeriodMap and chargeOffEidCalparamstrMap may be null.
     */
    public BizGroupRecordBuilderFunction(Map<Long, Long> currentPeriodMap, String costcolumn, String costfields, boolean needAfterGroup, Map<Long, Long> costAccount2QueryPeriodMap, boolean is23not13Group,Map<Long, String> accountCosttypeMap,Map<Long,String> chargeOffEidCalparamstrMap) {
        this.currentPeriodMap = currentPeriodMap;
        this.costAccount2QueryPeriodMap = costAccount2QueryPeriodMap;
        this.costcolumn = costcolumn;
        this.costfields = costfields;
        this.needAfterGroup = needAfterGroup;
        this.is23not13Group = is23not13Group;
        this.accountCosttypeMap = accountCosttypeMap;
        this.chargeOffEidCalparamstrMap = chargeOffEidCalparamstrMap;
    }

    /**
     * All rows are buffered first because the second pass needs facts about the whole group: the
     * set of quantity signs, the number of distinct business objects and how many cost record
     * entries each business entry has.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        List<Row> allRows = new ArrayList<>(4);
        // Maps a business entry id to its cost record entry ids. Under grouping types A and B, an
        // entry with exactly one cost record entry is treated as a single-bill row.
        Map<Long, Set<Long>> bizentryid2costRecordEntryidMap = new HashMap<>(4);
        // Distinct signums of baseqty in the group. A size of 1 means all quantities are positive,
        // or all negative, or all zero.
        Set<Integer> srcDestQtySigns = new HashSet<>(4);
        Set<String> bizObjectSet = new HashSet<>(16);
        // Business object of the last source row (type 0). It is used to spot destination rows of
        // the same object under the step-transfer setting.
        String srcFormid = null;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String bizObject = row.getString("bizentityobject");
            bizObjectSet.add(bizObject);
            allRows.add(row);
            Long bizbillentryid = row.getLong("bizbillentryid");
            Long costRecordEntryid = row.getLong("costrecordentryid");
            if (bizbillentryid != null && costRecordEntryid != null) {
                Set<Long> costRecordEntryids = bizentryid2costRecordEntryidMap.computeIfAbsent(bizbillentryid, k -> new HashSet<Long>(4));
                costRecordEntryids.add(costRecordEntryid);
            }
            srcDestQtySigns.add(row.getBigDecimal("baseqty").signum());
            String type = row.getString("type");
            if ("0".equals(type)) {
                srcFormid = bizObject;
            }
        }
        boolean isDestMdcStandard = false;
        BigDecimal srcqty = BigDecimal.ZERO;
        BigDecimal destqty = BigDecimal.ZERO;
        boolean hasSrc = false;
        boolean hasDest = false;
        //目的方向的正负数量
        boolean destHasPos = false;
        boolean destHasNeg = false;
        // Ends up holding the flag of the last row that passed the grouping-mode test, and the
        // cost-account check after the loop relies on that one value.
        boolean isingroup = false;
        boolean srcNotRework = false;
        boolean destRework = false;

        Set<Long> costAccountIds = new HashSet<>(4);
        List<Object[]> result = new ArrayList<>(4);

        Set<Long> allCostrecordentryids = new HashSet<>(4);
        // Stays true only if every row has a non-zero cost record entry and no kept row falls
        // after the query or current period. It gates the completed flag on output.
        boolean noAbsense = true;

        //计价方式为采购应付全部为结算价格，不能参与正负单据汇总
        boolean isAcpAllSettleprice = false;
        //核算维度的核算类型不存在于单据时，不参与汇总
        boolean isNotExistAccountCosttype = false;

        //分步转移入库单的单据序时簿设置
        boolean isStepTransGroupNo = false;//单据分步转移入库判断

        for (Row row : allRows) {

            Long costRecordEntryId = row.getLong("costrecordentryid");
            // A null or zero entry id still lets the row continue, but the group can then never be
            // marked completed.
            if (costRecordEntryId == null || costRecordEntryId.compareTo(0L) == 0) {
                //如有记录没有分录，则表示有数据没有核算到，那么不能进行汇总
                noAbsense = false;
            }

            //凭证分录去重
            if (costRecordEntryId != null && !allCostrecordentryids.add(costRecordEntryId))
                continue;

            Long groupsetting = row.getLong("groupsetting");
            // This grouping-setting id switches on step-transfer handling. The flag is recomputed
            // for each row, so after the loop it reflects the last row that got past the duplicate
            // check.
            isStepTransGroupNo = groupsetting != null && groupsetting == 1668142027407135744L;

            String setGroupType = row.getString("bgsetting.grouptype");
            Boolean invSchemeOutUpdate = row.getBoolean("invscheme.isoutupdate");
            Boolean invSchemeInUpdate = row.getBoolean("invscheme.isinupdate");
            String bizObject = row.getString("bizentityobject");
            // Forcing both flags to true lets these bills pass the out-update test of mulBillOut.
            // It also excludes them from mulBillIn, which needs out-update to be false.
            if ("im_adjustbill".equals(bizObject) || "im_assembbill".equals(bizObject)
                    || "im_disassemblebill".equals(bizObject) || "im_locationtransfer".equals(bizObject)) {
                invSchemeOutUpdate = true;
                invSchemeInUpdate = true;
            }
            String calBilltype = row.getString("calbilltype");
            String type = row.getString("type");
            boolean mulBillOut = false;//多单据方式待处理单据
            // True only when every quantity in the group has one sign, the row is a transfer-out
            // bill and the grouping type is A.
            boolean isDulBillPosTrOutBill = srcDestQtySigns.size() == 1 && "im_transoutbill".equals(bizObject) && setGroupType.equals("A");
            if(is23not13Group && isDulBillPosTrOutBill){
                mulBillOut = "IN".equals(calBilltype);//全负单据方式待处理单据
            }else{
                // A null out-update flag counts as updating, so such OUT rows still qualify.
                mulBillOut = (setGroupType.equals("A") || setGroupType.equals("B")) &&
                        (invSchemeOutUpdate == null || invSchemeOutUpdate) && "OUT".equals(calBilltype); //多单方式待处理单据
            }

            // An IN row qualifies only when the scheme explicitly does not update on the out side
            // but does update on the in side.
            boolean mulBillIn = (setGroupType.equals("A") || setGroupType.equals("B")) && invSchemeOutUpdate != null && !invSchemeOutUpdate && invSchemeInUpdate && "IN".equals(calBilltype); //多单方式已处理单据
            //单单方式单据
            boolean singleBill =
                    setGroupType.equals("C") && (("0".equals(type) && "OUT".equals(calBilltype) && bizObjectSet.size() <= 1) || ("1".equals(type) && "IN".equals(calBilltype)));
            //其实盘盈盘亏是不属于mulBillOut和mulBillIn的，所以需要特殊处理，如果是操作单据方式，并且分录只有一个需要，那么其实就是属于单单了
            Long bizbillentryid = row.getLong("bizbillentryid");
            // A null business entry id, or an entry whose cost record entry was null, finds no set
            // here and so never gets single-entry treatment.
            Set<Long> costRecordEntryids = bizentryid2costRecordEntryidMap.get(bizbillentryid);
            boolean mulBillSingle = (setGroupType.equals("A") || setGroupType.equals("B")) && costRecordEntryids != null && costRecordEntryids.size() == 1;

            // Rows that fit none of the four modes produce no output, but they were already
            // counted in the first-pass sets and in noAbsense.
            boolean needCollect = mulBillOut || mulBillIn || singleBill || mulBillSingle;
            if (!needCollect)
                continue;

            String bizentityobject = row.getString("bizentityobject");
            String accounttype = row.getString("accounttype");
            // Accumulates over all collected rows, so a single matching destination row is enough
            // to set it.
            isDestMdcStandard = isDestMdcStandard || ("1".equals(type) && AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && mdcbill.contains(bizentityobject));

            BigDecimal qty = row.getBigDecimal("baseqty");
            boolean rework = row.getBoolean("isrework");
            //进行平衡性控制
            if ("0".equals(type)) {
                // Source quantities are always added as they are, and one non-rework source row is
                // enough to set srcNotRework.
                srcqty = srcqty.add(qty);
                srcNotRework = srcNotRework || !rework;
                srcFormid = bizObject;
            } else {
                // Under step-transfer, a destination row with the same business object as the
                // source has its quantity negated before summing, so a destination of 5 counts as
                // -5. The sign tests below see the negated value.
                if(srcFormid != null && srcFormid.equals(bizObject) && isStepTransGroupNo){
                    qty = qty.negate();
                }
                destqty = destqty.add(qty);
                destRework = destRework || rework;
                // A zero quantity sets neither destHasPos nor destHasNeg.
                if(qty.signum() > 0){
                    destHasPos = true;
                }else if(qty.signum() < 0){
                    destHasNeg = true;
                }

            }

            isingroup = row.getBoolean("isingroup");
            // For example, id 10, setting 20 and book type 30 give "10#20#30". Rows not in a group
            // get "#" and the cost account appended, so they receive a separate id for each cost
            // account.
            StringBuilder groupid = new StringBuilder();
            Long id = row.getLong("id");
            Long booktype = row.getLong("booktype");
            Long costaccount = row.getLong("costaccount");
            groupid.append(id);
            groupid.append("#");
            groupid.append(groupsetting);
            groupid.append("#");
            groupid.append(booktype);
            if (!isingroup) {
                groupid.append("#");
                groupid.append(costaccount);
            }

            Long period = row.getLong("period");
            // A cost account with no current period skips the row without output. The quantity
            // totals and rework flags above have already been updated by then.
            Long curperiod = currentPeriodMap.get(costaccount);
            Long queryperiod = null;
            if (costAccount2QueryPeriodMap != null) {
                queryperiod = costAccount2QueryPeriodMap.get(costaccount);
            }
            if (curperiod == null)
                continue;
            // 期初数据的period比核算期间小, 凭证的genbilldate = bookdate,单据的bookdate不可能小于核算期间
            boolean isBeforePeriod = period.compareTo(curperiod) < 0;

            // With needAfterGroup the row is kept. Otherwise a row after the query period (when
            // one exists) or after the current period marks the group incomplete and is dropped.
            if (needAfterGroup){
                ;//只核销，不考虑未闭环后期的禁核销问题
            }else if (queryperiod != null && period.compareTo(queryperiod) > 0 ||
                    period.compareTo(curperiod) > 0){
                //如果跨期不可核销从上一步来说不会出现这种情况，因为只要有一个不可以核销，后面的记录都不会执行了，
                //如果大于核算期间的话，其实也不可以核销，
                // 这里主要是跨期可核销的时候，后面的次期是可以进行核销的，这里排除未来期的记录的进一步计算，
                // 然后下面的对比可以避免记录数量不匹的问题，其实这里可以排除在聚合字段中，但是会造成前序数据过多的情况
                noAbsense = false;
                continue;
            }

            costAccountIds.add(costaccount);

            // Source rows always weigh 1. Destination rows use the absolute weight, falling back
            // to the absolute quantity when the weight is zero; for example, weight 0 and quantity
            // -3 give 3.
            BigDecimal weight = BigDecimal.ONE;
            if ("0".equals(type)) {
                hasSrc = true;
            } else {
                hasDest = true;
                weight = row.getBigDecimal("weight").abs();
                if (weight.compareTo(BigDecimal.ZERO) == 0) {
                    weight = qty.abs();
                }
            }

            //采购应付，如果仅有结算价格(单据、期初)，不参与汇总
            String accountCosttype = accountCosttypeMap.get(costaccount);//账簿下 当前核算维度的核算类型
            // An empty parameter string falls back to the charge-off map entry for the same cost
            // record entry, if that map is present.
            String calparamstr = row.getString("calparamstr");//计价参数
            if(StringUtils.isEmpty(calparamstr)){
                Long costRecordEntryid = row.getLong("costrecordentryid");
                if(chargeOffEidCalparamstrMap != null && chargeOffEidCalparamstrMap.containsKey(costRecordEntryid)){
                    calparamstr = chargeOffEidCalparamstrMap.get(costRecordEntryid);
                }
            }
            // Only destination rows of type-C cost accounts whose parameter string contains no
            // "##" are parsed.
            if (!StringUtils.isEmpty(calparamstr) && "C".equals(accountCosttype) && "1".equals(type) && !calparamstr.contains("##")) {
                List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);

                if (calparamstrList != null && calparamstrList.size() > 0) {
                    boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList);
                    boolean isAcpSettleprice = CostRecCalParamHelper.isAcpSettleprice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList);
                    // If isProfitPrice is true and isAcpSettleprice is false for any one row, the
                    // whole group is dropped after the loop.
                    if(isProfitPrice && !isAcpSettleprice){
                        isAcpAllSettleprice = true;
                    }
                }
            }

            //增加当前核算账簿与多核算类型的交集判断
            String mulAccountCosttype = row.getString("mulaccounttype");//1,2,3
            // The comma list is split and blank items are skipped; for example, "1,2," yields
            // {1,2}. An empty list skips the check below.
            Set<String> mulAccountCosttypeSet = new HashSet<>(16);
            if (!StringUtils.isEmpty(mulAccountCosttype)) {
                String[] mulaccounttypes = mulAccountCosttype.split(",");
                if (mulaccounttypes != null && mulaccounttypes.length > 0) {
                    for (String accountCostType : mulaccounttypes) {
                        if(!StringUtils.isEmpty(accountCostType.trim())){
                            mulAccountCosttypeSet.add(accountCostType);
                        }
                    }
                }
            }
            //核算账簿维度的核算类型 是否包含 在单据多核算类型
            if (!mulAccountCosttypeSet.isEmpty() && !StringUtils.isEmpty(accountCosttype)) {
                // One row whose account type is missing from its non-empty list is enough to drop
                // the group.
                if (!mulAccountCosttypeSet.contains(accountCosttype)) {
                    isNotExistAccountCosttype = true;
                }
            }

            // Rows reach this point only after passing the dedup, mode, period and current-period
            // checks.
            Object[] values = getCurrentRow(row, groupid.toString(), isBeforePeriod, weight);

            result.add(values);
        }
        // The signum product is negative only when one total is positive and the other negative;
        // for example, source 5 and destination -5 give -1. A zero total never triggers this.
        boolean isMdcReturn = isDestMdcStandard && srcqty.signum() * destqty.signum() < 0;
        if (isMdcReturn) {
            return;
        }
        //不在组内的单据又在多个核算账簿里，那么不能进行汇总
        if (!isingroup && costAccountIds.size() > 1) {
            return;
        }
        //对于源头单据不是返工的，目的单据是返工的，属于变成返工数量了，不进行汇总，此处必须要考虑多分录 物料下ab同时存在时
        if (srcNotRework && destRework) {
            return;
        }
        if(isAcpAllSettleprice){
            return;
        }
        if(isNotExistAccountCosttype){
            return;
        }
        // The group needs at least one collected source row and one collected destination row;
        // otherwise nothing is emitted.
        if (hasSrc && hasDest) {
            for (Object[] objects : result) {
                if(destHasNeg && destHasPos){
                    //目的方向有正数也有负数
                    objects[2] = false;
                }else {
                    // Otherwise the row's own iscompleted value is kept only if the group has no
                    // gaps.
                    objects[2] = noAbsense && (boolean) objects[2];
                }
                // Under step-transfer, completion is recomputed from the totals and replaces the
                // mixed-sign result. The destination magnitude must reach the source magnitude, so
                // source 10 and destination 8 give false.
                if(isStepTransGroupNo){
                    boolean iscompleted = destqty.abs().compareTo(srcqty.abs()) >= 0;
                    objects[2] = noAbsense && iscompleted;
                }
                collector.collect(objects);
            }

        }

    }

    /**
     * Values follow getResultRowMeta's order exactly. baseqty fills both baseqty and occupiedqty,
     * groupno starts at 0, and costcolumn and costfields come from the constructor.
     */
    private Object[] getCurrentRow(Row row, String groupid, boolean isBeforePeriod, BigDecimal weight) {
        Object[] values = new Object[]{row.getLong("id"), row.getLong("groupsetting")
                , row.getBoolean("iscompleted")
                , costcolumn
                , costfields
                , row.getString("groupvalue")
                , row.getString("type")
                , row.getLong("bizbillid")
                , row.getString("billno")
                , row.getLong("booktype")
                , row.getBoolean("isingroup")
                , row.getLong("calbillid")
                , row.getLong("calentryid")
                , row.getLong("costrecordentryid")
                , row.getLong("costaccount")
                , row.getLong("material")
                , row.getDate("bookdate")
                , row.getLong("period")
                , row.getDate("periodenddate")
                , row.getBigDecimal("baseqty")
                , row.getBigDecimal("baseqty")
                , weight
                , 0L
                , isBeforePeriod
                , groupid
                , row.getString("billstatus")};
        return values;
    }

    /**
     * Any change to these 26 fields must be mirrored in getCurrentRow's array order.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("groupsetting", DataType.LongType),
                new Field("iscompleted", DataType.BooleanType),
                new Field("costcolumn", DataType.StringType),
                new Field("costfields", DataType.StringType),
                new Field("groupvalue", DataType.StringType),
                new Field("type", DataType.StringType),
                new Field("bizbillid", DataType.LongType),
                new Field("billno", DataType.StringType),
                new Field("booktype", DataType.LongType),
                new Field("isingroup", DataType.BooleanType),
                new Field("calbillid", DataType.LongType),
                new Field("calentryid", DataType.LongType),
                new Field("costrecordentryid", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("material", DataType.LongType),
                new Field("bookdate", DataType.DateType),
                new Field("period", DataType.LongType),
                new Field("periodenddate", DataType.DateType),
                new Field("baseqty", DataType.BigDecimalType),
                new Field("occupiedqty", DataType.BigDecimalType),
                new Field("weight", DataType.BigDecimalType),
                new Field("groupno", DataType.LongType),
                new Field("isbeforeperiod", DataType.BooleanType),
                new Field("groupid", DataType.StringType),
                new Field("billstatus", DataType.StringType)
        });
    }
}
