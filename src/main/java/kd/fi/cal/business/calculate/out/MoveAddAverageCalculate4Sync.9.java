package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.IDGenerator;

public class MoveAddAverageCalculate4Sync {
	private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);
    private Map<String,DynamicObject> rptMap = new HashMap<>();
    private Map<Long, Long> rptIdPeriodDbMap = new HashMap<>(16);


    /**
     * Appends one parent entry for the cost adjustment row, then one child entry per sub-element
     * with a non-zero amount. Returns only the number of child entries; the parent entry is not
     * counted.
     */
    private int addRptEntry4CostAdjust(DynamicObject rptInfo, BillInfo billInfo, RecentCostInfo parentBalInfo , Map<Long,RecentCostInfo> detailBalMap , DynamicObject costAdjustbill,DynamicObject costAdjustEntry) {
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        int pricePrecision = billInfo.getPricePrecision();
        int seq = rptInfo.getInt("nextSeq");
        int entryCount = 0;
        // A nextSeq of 0 means the report has no entries yet, so numbering starts at 1. Children
        // read nextSeq without this check because the parent has already set it.
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq",seq);
        rptInfo.set("nextSeq",seq + 1);
        rptEntry.set("bizbillid",costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid",costAdjustEntry.get("id"));
        rptEntry.set("billnumber",costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum","cal_costadjustbill");
        String msg = ResManager.loadKDString("成本调整单","MoveAddAverageCalculate_1","fi-cal-business" ,new Object[0]);
        String invbillnum = costAdjustEntry.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)","MoveAddAverageCalculate_14","fi-cal-business" ,new Object[0]),invbillnum);
        }
        rptEntry.set("describe",CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
        rptEntry.set("billtype", msg);
        rptEntry.set("bizdate",costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate",costAdjustbill.getDate("auditdate"));
        StringBuilder str = new StringBuilder();
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" * ")
                .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" = ")
                .append(toBigDecimalString(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));
        rptEntry.set("outstr",str.toString()) ;
        // balancestr holds two lines: the balance before the adjustment, a newline, then the
        // balance after it.
        String endStr = getRecentString(parentBalInfo,displaypricepc) + "\n";

        // The adjustment lowers the balance cost and leaves quantity alone, e.g. recent cost 100
        // with adjustamt 5 gives 95. The outstr line above shows it as 0 * 0 = adjustamt.
        parentBalInfo.setRecentCost(parentBalInfo.getRecentCost().add(costAdjustEntry.getBigDecimal("adjustamt").negate()));
        handlePrecision(parentBalInfo,qtyPrecision,amtPrecision,pricePrecision);
        endStr += getRecentString(parentBalInfo,displaypricepc);
        rptEntry.set("balancestr",endStr);
        rptEntry.set("parententryid",0L);
        for (DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")) {
            RecentCostInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));
            // Sub-elements with a zero adjustment get no report entry and are not counted.
            if (detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            DynamicObject rpt1 = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            entryCount++;
            long costSubElement = detail.getLong("costsubelement");
            seq = rptInfo.getInt("nextSeq");
            rpt1.set("seq",seq);
            rptInfo.set("nextSeq",seq + 1);
            rpt1.set("bizbillid",costAdjustbill.get("id"));
            rpt1.set("bizbillentryid",detail.get("id"));
            // This runs one query for every non-zero sub-element row.
            rpt1.set("billnumber", QueryServiceHelper.queryOne("cad_subelement","id,name,number",
                    new QFilter("id","=",costSubElement).toArray()).getString("name"));
            rpt1.set("billtypenum","cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素","MoveAddAverageCalculate_10","fi-cal-business" ,new Object[0]);
            rpt1.set("billtype",msg1);
            rpt1.set("bizdate",costAdjustbill.getDate("bookdate"));
            rpt1.set("auditdate",costAdjustbill.getDate("auditdate"));
            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" * ")
                    .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" = ")
                    .append(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
            rpt1.set("outstr",str.toString()) ;
            endStr = getRecentString(detailBalInfo,displaypricepc) + "\n";
            detailBalInfo.setRecentCost(detailBalInfo.getRecentCost().add(detail.getBigDecimal("sub_adjustamt").negate()));
            handlePrecision(detailBalInfo,qtyPrecision,amtPrecision,pricePrecision);
            endStr += getRecentString(detailBalInfo,displaypricepc);
            rpt1.set("balancestr",endStr);
            // Child entries point to the adjustment entry id. The parent entry uses 0.
            rpt1.set("parententryid",costAdjustEntry.getLong("id"));
        }
        return entryCount;
    }


    /**
     *获取出库明细
     */
    private String getOutRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        // Only queue type "0" rows have an outbound string. Any other type gives an empty string.
        // Sub-entries show only the cost.
        String type = billInfo.getQueueType();
        if (!"0".equals(type)){
            return "";
        }

        if (isSubEntry){
            return toBigDecimalString(billInfo.getCost());
        }
        return toBigDecimalString(billInfo.getQty()) + " * "
                + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,BigDecimal.ROUND_HALF_UP))
                + " = " + toBigDecimalString(billInfo.getCost());
    }

    /**
     *获取入库明细
     */
    private String getInRecentString(BillInfo billInfo,int displaypricepc,boolean isSubEntry){
        // Only queue type "1" rows have an inbound string. Any other type gives an empty string.
        // Sub-entries show only the cost.
        String type = billInfo.getQueueType();
        if (!"1".equals(type)){
            return "";
        }

        if (isSubEntry){
            return toBigDecimalString(billInfo.getCost());
        }
        return toBigDecimalString(billInfo.getQty()) + " * "
                + toBigDecimalString(billInfo.getPrice().setScale(displaypricepc,BigDecimal.ROUND_HALF_UP))
                + " = " + toBigDecimalString(billInfo.getCost());
    }


    /***
     * 处理成本、数量精度问题
     *
     */
    private void handlePrecision(RecentCostInfo info, int qtyPrecision, int amountPrecision, int pricePrecision) {
        // A null balance is left as is, so callers may pass an entry missing from the detail map.
        if (info == null){
            return;
        }
        // Cost, quantity and price are each rounded half-up to their own precision.
        info.setRecentCost(info.getRecentCost().setScale(amountPrecision, BigDecimal.ROUND_HALF_UP));
        info.setRecentQty(info.getRecentQty().setScale(qtyPrecision,BigDecimal.ROUND_HALF_UP));
        info.setRecentPrice(info.getRecentPrice().setScale(pricePrecision,BigDecimal.ROUND_HALF_UP));
    }


    /***
     * 获取最近成本、数量、单价字符串
     *
     */
    private String getRecentString(RecentCostInfo info, int displaypricepc) {
        if(info == null){
            return "";
        }
        // The price shown is recomputed from cost / qty at display precision, not taken from the
        // stored price. For example, cost 10 and qty 3 at precision 2 show 3.33.
        String inStr = toBigDecimalString(info.getRecentQty())+ " * "
                + toBigDecimalString(getRecentPrice(info,displaypricepc))
                + " = " + toBigDecimalString(info.getRecentCost());
        return inStr;
    }

    /***
     * 按最近成本与数量计算单价
     *
     */
    private BigDecimal getRecentPrice(RecentCostInfo info, int pricePrecision) {
        // A zero or null cost, or a zero quantity, yields price 0. This avoids dividing by zero.
        if(info.getRecentCost() == null || info.getRecentCost().compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        if(info.getRecentQty().compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        BigDecimal price = info.getRecentCost().divide(info.getRecentQty(),pricePrecision,BigDecimal.ROUND_HALF_UP);
        return price;
    }


    /**
     * Saves the reports held in rptMap. Ids already found in cal_calculateoutrpt are saved as
     * updates, and the rest as inserts.
     */
    private void writeRpt() {
        Map<Long,DynamicObject> insertMap = new HashMap<>(rptMap.size());
        Map<Long,DynamicObject> updateMap = new HashMap<>(rptMap.size());
        for (Map.Entry<String,DynamicObject> entry : rptMap.entrySet()){
            insertMap.put(entry.getValue().getLong("id"),entry.getValue());
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_calculateoutrpt","id",new QFilter("id","in",insertMap.keySet()).toArray(),null))
        {
            //已存在于数据库中的报告改为更新
            for (Row row : dataSet){
                // Moving the id from insertMap to updateMap keeps each report in exactly one of
                // the two saves.
                updateMap.put(row.getLong("id"),insertMap.get(row.getLong("id")));
                insertMap.remove(row.getLong("id"));
            }
        }
        if (!insertMap.isEmpty()){
            SaveServiceHelper.save(insertMap.values().toArray(new DynamicObject[0]));
        }
        if (!updateMap.isEmpty()){
            SaveServiceHelper.save(updateMap.values().toArray(new DynamicObject[0]));
        }
    }

    /***
     * 写入报告分录
     */
    private void writeRptBySql(int entryCounts) {
        //分录放置到文件中
        String entryWriteMode = CalDbParamServiceHelper.getString("calrpt_entry_write_mode", null);
        // In FILE mode, entries go to Parquet. Any exception there is logged, and the same entries
        // are then written to the relational tables instead.
        boolean isFileEntryWrite = "FILE".equalsIgnoreCase(entryWriteMode);
        if (isFileEntryWrite) {
            try {
                writeRptByParquet(entryCounts);
                return;
            } catch (Exception w) {
                logger.error("MoveAddAverageCalculate4Sync: 分录写入Parquet文件失败，降级为关系型数据库", w);
            }
        }
        //写入关系型数据库
        writeRptEntryToDB(entryCounts);
    }

    private void writeRptEntryToDB(int entryCounts) {
        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> entryParams = new ArrayList<>(rptMap.size());
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        // Periods also start with every period recorded in rptIdPeriodDbMap, not only those of
        // reports that have entries.
        periods.addAll(rptIdPeriodDbMap.values());
        IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");
        for (Map.Entry<String,DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long id = caloutRptInfo.getLong("id");
            int nextSeq = 0;
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                // Only reports that have entries add their cost account and period to the sharding
                // hint sets.
                costaccountIds.add(caloutRptInfo.getLong("costaccount"));
                periods.add(caloutRptInfo.getLong("period"));
                // The order of these 15 values must match the column list of the
                // t_cal_caloutrptentry insert.
                Object[] entryParam = new Object[15];
                entryParam[0] = id;
                entryParam[1] = entryIdGenerator.getId();
                // After the loop, nextSeq holds the seq of the last entry. The header stores that
                // value + 1, so it relies on entries being in seq order. For example, entries 1..4
                // give FNEXTSEQ 5. A report with no entries gets 1.
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");
                entryParam[5] = rptEntryInfo.getString("billtypenum");
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                // Both dates must be present on every entry, because they are dereferenced to
                // build timestamps.
                entryParam[12] = new Timestamp(bizDate.getTime());
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = new Timestamp(auditDate.getTime());
                entryParam[14] = rptEntryInfo.getString("describe");
                entryParams.add(entryParam);
            }
            //新增
            if (!entry.getValue().getDataEntityState().getFromDatabase()) {
                // The order of these 23 values must match the t_cal_caloutrpt insert column list.
                // Index 19 fills fstoragetype and index 20 fills fdatafileid with fixed values on
                // this path.
                Object[] headParam = new Object[23];
                headParam[0] = id;
                headParam[1] = caloutRptInfo.getLong("costaccount");
                headParam[2] = caloutRptInfo.getLong("dividebasis");
                headParam[3] = caloutRptInfo.getLong("caldimension");
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");
                headParam[5] = caloutRptInfo.getString("caldimensionValue");
                headParam[6] = caloutRptInfo.getLong("material");
                headParam[7] = caloutRptInfo.getString("accounttype");
                headParam[8] = caloutRptInfo.getLong("period");
                headParam[9] = caloutRptInfo.getDate("caltime");
                headParam[10] = caloutRptInfo.getString("calstatus");
                headParam[11] = nextSeq + 1;
                headParam[12] = caloutRptInfo.getLong("calorg");
                headParam[13] = caloutRptInfo.getLong("calrange");
                headParam[14] = caloutRptInfo.getLong("operationuser");
                headParam[15] = caloutRptInfo.getLong("assist");
                headParam[16] = caloutRptInfo.getLong("configuredcode");
                headParam[17] = caloutRptInfo.getLong("project");
                headParam[18] = caloutRptInfo.getLong("tracknumber");
                headParam[19] = "R";
                headParam[20] = 0L;
                headParam[21] = caloutRptInfo.getString("calnumber");
                headParam[22] = caloutRptInfo.getString("costdomainkey");
                headParams.add(headParam);
            } else {
                //已存在，更新
                Object[] headUpdateParam = new Object[8];
                headUpdateParam[0] = nextSeq + 1;
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());
                headUpdateParam[2] = caloutRptInfo.getLong("assist");
                headUpdateParam[3] = caloutRptInfo.getLong("configuredcode");
                headUpdateParam[4] = caloutRptInfo.getLong("project");
                headUpdateParam[5] = caloutRptInfo.getLong("tracknumber");
                headUpdateParam[6] = caloutRptInfo.getLong("operationuser");
                headUpdateParam[7] = id;
                headUpdateParams.add(headUpdateParam);
            }

        }
        DBRoute dbRoute = new DBRoute("cal");
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) values (?,?,?,?,?,?,?,?,?,?,?,        ?,?,?,?,?,?,?,?,?,?,?,?)",headParams);
        }
        // The entry insert runs under a sharding hint on t_cal_caloutrpt keyed by cost account and
        // period. Every inserted entry's report must fall inside these sets. The header insert
        // before and the header update after run outside the hint.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("FCOSTACCOUNTID", FilterType.in_range, costaccountIds),
                new ShardingHintContext.ShardingHintCondition("FPERIODID", FilterType.in_range, periods)})) {
            ctx.set();
            if (!entryParams.isEmpty()) {
                DB.executeBatch(dbRoute, "insert into t_cal_caloutrptentry(FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER," +
                        "FINSTR,FOUTSTR,FBALANCESTR,FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?," +
                        "        ?,?,?,?)",entryParams);
            }
        }
        if (!headUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?",headUpdateParams);
        }


    }
}
