/*
 * Builds standard-cost order difference records for one cost account. It reads the standard-cost
 * sub-entries of the cost records for the given business bills and book dates. It left-joins the
 * approved difference bill sub-entries already posted against them, and each row carries its
 * remaining difference (actual minus standard minus already adjusted) into a StdOrderDiffHolder.
 * Rows are fed in cost record id order, so the holder is flushed to the database in batches only
 * at cost record boundaries.
 */
package kd.fi.cal.business.groupacct;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.JsonEntryServiceHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @description 集团标准成本法-标准订单差异实体构造工具类
 **/
public class GroupAcctStdOrderDiffHelper {

    /**
     * Entity numbers read once per instance from the "ominbiztype" setting; getDiffType handles
     * inbound bills of these entities the same way as im_purinbill.
     */
    private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");

    /**
     * The trace span is closed by try-with-resources even when doCreateStdDiff throws.
     */
    public void createStdDiff(Long costAcctId, Date minBookDate, Date maxBookDate, Set<Long> bizBillIds) {
        // 集团标准成本法订单差异实体构造
        try (TraceSpan span = Tracer.create("GroupAcctStdOrderDiffHelper.createStdDiff", "createStdDiff");) {
            doCreateStdDiff(costAcctId, minBookDate, maxBookDate, bizBillIds);
        }
    }

    private void doCreateStdDiff(Long costAcctId, Date minBookDate, Date maxBookDate, Set<Long> bizBillIds) {

        // cal_costrecord_subentity
        QFilter costrecord = new QFilter("costaccount", "=", costAcctId);
        costrecord.and("bizbillid", "in", bizBillIds);
        costrecord.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        // Either book date bound may be null, which leaves that side of the range open.
        if (minBookDate != null) {
            costrecord.and("bookdate", ">=", minBookDate);
        }
        if (maxBookDate != null) {
            costrecord.and("bookdate", "<=", maxBookDate);
        }

        // Every selected field is followed by a comma, including each dimension appended in the
        // loop below, so exactly one trailing comma has to be removed afterwards.
        StringBuilder costRecSelSB = new StringBuilder(16);
        costRecSelSB.append(
            "id costrecordid,period,calorg,costaccount,calbilltype,bookdate,billtype,costaccount.calpolicy.currency currency,adminorg,supplier,customer,entry.id costrecordentryid,entry.baseunit baseunitid,entry.calrange calrange,entry.caldimension caldimension,entry.caldimension,entry.accounttype accounttype,billno costrecordbillno,entry.seq costrecordseq,auditdate,biztype,transtype,entry.queuetype queuetype,entry.signnum signnum,entry.ecostcenter ecostcenter,entry.productline productline,entry.noupdatecalfields noupdatecalfields,entry.stocktype stocktype,entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement,entry.subentrycostelement.costsubelement.type eletype,entry.subentrycostelement.sub_standardcost sub_standardcost,entry.subentrycostelement.sub_actualcost sub_actualcost,isinitbill,bizentityobject,invscheme,");

        Set<String> dimField = CalBalanceModelHelper.getDimField();
        List<String> exFieldSet = new ExFieldHelper().getExFieldSet();
        // Extension fields join the dimension set so that both are read through the sub-entry
        // field path and exposed under their plain names.
        dimField.addAll(exFieldSet);
        for (String dim : dimField) {
            // 维度字段从子分录取
            String fieldPath = CommonUtils.getFieldPath("cal_costrecord_subentity", dim);
            costRecSelSB.append(fieldPath).append(" as ").append(dim).append(",");
        }
        costRecSelSB = costRecSelSB.deleteCharAt(costRecSelSB.length() - 1);
        DataSet costRecDs =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                costRecSelSB.toString(), costrecord.toArray(), null);

        // 查询存量标准成本法差异单明细, 后续对应进去
        QFilter diffFilter = new QFilter("costaccount", "=", costAcctId);
        // Difference bills get only the lower book date bound; the cost record id filter added
        // below is what ties them to the queried records.
        if (minBookDate != null) {
            diffFilter.and("bookdate", ">=", minBookDate);
        }
        Set<Long> costRecIds = new HashSet<>(16);
        // A copy is iterated so that costRecDs itself is still available for the join below.
        for (Row row : costRecDs.copy()) {
            Long costRecId = row.getLong("costrecordid");
            costRecIds.add(costRecId);
        }

        diffFilter.and("entryentity.invbillid", "in", costRecIds);
        diffFilter.and(new QFilter("createtype", "!=", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue()));// 差异单分摊不处理库存的标准订单差异
        diffFilter.and("billstatus", "=", "C");
        DataSet diffDs = JsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
            "cal_stdcostdiffbill",
            "biztype as biztype,entryentity.invbillentryid as inventryid,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt",
            "entryentity.subentryentity", new QFilter[] {diffFilter}, null);

        // 成本记录与已处理的差异单流水信息
        String[] costRecFields = costRecDs.getRowMeta().getFieldNames();
        // Matches each cost record entry and sub-element to difference sub-entries of the same
        // inventory entry and sub-element. The second select signs the amount: it stays positive
        // for OUT with biz type B or IN with A and is negated otherwise. For example an IN record
        // adjusted 30 under type A gives +30, under type B gives -30. Unmatched rows keep a null
        // amount.
        costRecDs = costRecDs.leftJoin(diffDs)
            .on("costrecordentryid", "inventryid")
            .on("costsubelement", "costsubelement")
            .select(costRecDs.getRowMeta().getFieldNames(), new String[] {"biztype adjbiztype", "sub_adjustamt"})
            .finish()
            .select(ArrayUtils.concatAll(costRecDs.getRowMeta().getFieldNames(),
                new String[][] {{"case when (calbilltype='OUT' and adjbiztype='B') or (calbilltype='IN' and adjbiztype='A') then sub_adjustamt else 0-sub_adjustamt end as sub_adjustamt"}}));

        // Sums the signed adjustments so each cost record sub-element row appears once with its
        // total already-processed difference.
        costRecDs = costRecDs.groupBy(costRecFields).sum("sub_adjustamt").finish();
        // Sorting keeps all rows of one cost record adjacent, which the batch boundary check in
        // the loop relies on.
        costRecDs = costRecDs.orderBy(new String[] {"costrecordid"});

        StdOrderDiffHolder orderDiffHolder = new StdOrderDiffHolder();
        // Flush threshold, compared with the size of the holder's head key map.
        int size = 10000;
        Long beforeCostRecId = null;
        Long curCostRecId = null;
        for (Row row : costRecDs) {
            curCostRecId = row.getLong("costrecordid");

            // 成本记录切换且已超过批量大小时，先写入已构造的数据
            boolean isDiffCostRecId = (beforeCostRecId != null && !curCostRecId.equals(beforeCostRecId));
            int adjBillSize = orderDiffHolder.getHeadKeyCostAdjInfo().size();
            // A flush happens only when the cost record id changes, so the rows of one record
            // never end up in two holders; the holder may grow past the threshold until the next
            // record starts.
            if (isDiffCostRecId && adjBillSize > size) {
                orderDiffHolder.write2Db();
                orderDiffHolder = new StdOrderDiffHolder();
            }

            // Set on every row, including the first row given to a fresh holder after a flush.
            orderDiffHolder.setHeadKey(new String[] {"costrecordid"});
            orderDiffHolder.createHead(row);
            orderDiffHolder.createEntry(row);
            String subEleType = row.getString("eletype");
            String diffType = getDiffType(subEleType, row);
            BigDecimal subActualCost = row.getBigDecimal("sub_actualcost");
            BigDecimal subStdCost = row.getBigDecimal("sub_standardcost");
            BigDecimal hasDiffAmt = row.getBigDecimal("sub_adjustamt");
            // Rows with no matching difference bill carry null here and count as nothing adjusted
            // yet.
            hasDiffAmt = hasDiffAmt == null ? BigDecimal.ZERO : hasDiffAmt;
            // Example: actual 120, standard 100 and already adjusted 15 give a total difference of
            // 20 and a current difference of 5.
            BigDecimal totalDiffAmt = subActualCost.subtract(subStdCost);
            BigDecimal curDiff = totalDiffAmt.subtract(hasDiffAmt);
            SubEleInfo subEleInfo = new SubEleInfo();
            subEleInfo.setCostElement(row.getLong("costelement"));
            subEleInfo.setCostSubElement(row.getLong("costsubelement"));
            subEleInfo.setDiffType(diffType);
            subEleInfo.setDiffAmt(curDiff);
            orderDiffHolder.createDetail(row, subEleInfo);

            beforeCostRecId = curCostRecId;
        }
        // Writes the final batch, whatever its size.
        orderDiffHolder.write2Db(); // 剩下的刷进去
    }

    /**
     * Any calbilltype other than OUT, including null, takes the inbound path. An empty string
     * comes back for initial bills and for inbound rows whose sub-element type is not one of 001
     * to 005. Outbound rows always get K or T, which M overrides for im_transinbill. Example: an
     * inbound row with type 003 gets G for im_purinbill but T for any other entity outside
     * omInBills.
     */
    private String getDiffType(String subEleType, Row recRow) {
        String diffType = "";
        boolean isInitBill = recRow.getBoolean("isinitbill");
        if (isInitBill) {
            return diffType;
        }

        String calBillType = recRow.getString("calbilltype");
        String bizEntityObject = recRow.getString("bizentityobject");
        // 出库单据
        if ("OUT".equals(calBillType)) {
            // 子要素类型002设为K，其余设为T；调拨入库单设为M
            if ("002".equals(subEleType))
                diffType = "K";
            else
                diffType = "T";

            if ("im_transinbill".equals(bizEntityObject))
                diffType = "M";

            return diffType;
        }

        // 采购入库、委外入库：子要素类型001/003/004/005设为G，002设为K；其他入库：001/003/004/005设为T，002设为K
        if ("im_purinbill".equals(bizEntityObject) || omInBills.contains(bizEntityObject)) {
            boolean purInOrdDiff = "001".equals(subEleType)
                || "003".equals(subEleType)
                || "004".equals(subEleType)
                || "005".equals(subEleType);
            if (purInOrdDiff) {
                diffType = "G";
            } else if ("002".equals(subEleType)) {
                diffType = "K";
            }
        } else {
            boolean otherDiff = "001".equals(subEleType)
                || "003".equals(subEleType)
                || "004".equals(subEleType)
                || "005".equals(subEleType);
            if (otherDiff) {
                diffType = "T";
            } else if ("002".equals(subEleType)) {
                diffType = "K";
            }
        }

        return diffType;
    }
}
