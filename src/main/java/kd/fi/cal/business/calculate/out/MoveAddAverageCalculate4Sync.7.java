package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Synchronises moving-average results back to cost record tables. The collected maps and sets are
 * written in writeCostRecordEntry, and the calculated flag is set in writeIsCal.
 */
public class MoveAddAverageCalculate4Sync  {

    private String entityName;
    private Long[] billIds;
    private String opType;
    private Set<Long> costRecordEntrySet = new HashSet<>();
    private Set<Long> byElementCostRecordEntrySet = new HashSet<>();
    private Set<Long> noneElementCostRecordEntrySet = new HashSet<>();
    /**
     * Key is "entryId|subElementId", split on the pipe when written. The value is [actual cost,
     * unit actual cost].
     */
    private Map<String, BigDecimal[]> recordMap = new HashMap<>();
    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);
    /**
     * These per-element maps are keyed by cost record entry id. Each value is [amount, unit
     * amount], matching the two SET columns of its update.
     */
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<Long, BigDecimal[]>();
    private Map<Long, BigDecimal[]> feeMap = new HashMap<Long, BigDecimal[]>();
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<Long, BigDecimal[]>();
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<Long, BigDecimal[]>();
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<Long, BigDecimal[]>();

    /**
     * 构造计算单据
     */
    private BillInfo buildBillInfo(Row row, String key) {
        BillInfo info = new BillInfo();
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillId(row.getLong("billid"));
        if ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)) {
            info.setBizbillId(row.getLong("bizbillid"));
        }
        info.setKey(key);
        info.setBillEntryId(row.getLong("eid"));

        // 明细id
        info.setDetailId(row.getLong("entryid"));

        //单据类型
        String billTypeName = row.getString("billtypename");
        String invbillnum = row.getString("invbillnum");
        if (StringUtils.isNotEmpty(invbillnum)) {
            // The stock bill number is appended to the bill type name only when it is present.
            // Otherwise the plain type name is kept.
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)", "MoveAddAverageCalculate_13", "fi-cal-business", new Object[0]),
                    billTypeName, invbillnum);
        }

        if (("cal_costadjustbill".equals(entityName))|| ("cal_costadjust_subentity".equals(entityName))){
            // The readable create-type description replaces the price source only when the enum
            // knows the code. The raw code is stored either way.
            String createType=CostAdjustBilCreateTypeEnum.getEnumDesc( row.getString("createtype"));
            if(!StringUtils.isEmpty(createType)){
                info.setCostpricesource(createType);
            }
            info.setCreateType(row.getString("createtype"));
        }else if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setCostpricesource(row.getString("costpricesource"));
        }

        if ("cal_costrecord".equals(entityName)){
            info.setBiztypeId(row.getLong("biztype"));
        }

        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setCalEntryId(row.getLong("calentryid"));
        //根据符号位计算成本
        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        info.setSignnum(signnum);
        info.setCost(row.getBigDecimal("billcost").multiply(signnum));
        // parseLong throws NumberFormatException if either element id is null, empty or not
        // numeric, so the query must always fill these columns.
        info.setCostElementId(Long.parseLong(row.getString("costelement")));
        info.setCostSubElementId(Long.parseLong(row.getString("costsubelement")));
        info.setCurrencyId(row.getLong("currency"));
        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        info.setMaterialId(row.getLong("material"));
        info.setPrice(row.getBigDecimal("unitactualcost"));
        info.setPricePrecision(row.getInteger("priceprecision"));
        info.setQty(row.getBigDecimal("billqty").multiply(signnum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        info.setPresent(row.getBoolean("ispresent"));
        info.setQueueType(row.getString("type"));
        info.setCostAccountId(row.getLong("costaccount")); // 成本账簿
        info.setBillNo(row.getString("billno"));
        info.setCalOrgId(row.getLong("calorgid"));
        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setBizDate(row.getDate("bizdate"));
        info.setAuditDate(row.getDate("auditdate"));

        info.setFee(row.getBigDecimal("fee").multiply(signnum));// 费用
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signnum));// 加工费
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signnum));// 产品制造费用
        info.setResource(row.getBigDecimal("resource").multiply(signnum));// 资源费用
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signnum));// 材料费
        info.setBizEntityObject(row.getString("bizentityobject"));

        info.setInvTxZeroCost(row.getBoolean("zerocost"));

        //取价为内部结算价时，记录对应的关联产品订单分录ID
        String calparamstr = row.getString("calparamstr");
        // A parameter string containing "##" is not parsed here, so no fail entry id is set for
        // it.
        if (!StringUtils.isEmpty(calparamstr)&&!calparamstr.contains("##")) {
            List<Object> calparamstrList= CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
            if (calparamstrList != null && calparamstrList.size() > 0) {
                // The field list must stay in the same order in both calls, because values are
                // matched to names by position.
                boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList);
                if (isProfitPrice) {
                    Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstrList, "failentryid");
                    if (failentryid != null) {
                        info.setFailentryid(failentryid);
                    }
                }
            }
        }

        //核算维度+业务对象组合共同费用核算类型
        String accountcosttype = row.getString("accountcosttype");
        info.setAccountcosttype(accountcosttype);
        return info;
    }


    /**
     * 更新成本记录单和结转单信息
     */
    private void writeCostRecordEntry() {
        if(!recordMap.isEmpty()) {
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordMap.size());
            for (Map.Entry<String, BigDecimal[]> entry : recordMap.entrySet()) {
                String key = entry.getKey();
                // The key needs both parts. A key without a pipe throws
                // ArrayIndexOutOfBoundsException on keys[1].
                String[] keys = key.split("\\|");

                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);
                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];

                Object[] param = new Object[]{actualCost, unitCost, entryId, subElementId};
                recordList.add(param);
            }

            if(!recordList.isEmpty())
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), recordUpateSql, recordList);
        }

        if(!costRecordEntrySet.isEmpty()) {
            // 成本记录单按要素分录 先更新所有要素合计
            if(!byElementCostRecordEntrySet.isEmpty()) {
                CostElementHelper.calCostRecordAllCost(byElementCostRecordEntrySet.toArray(new Long[0]));

            }
            if(!noneElementCostRecordEntrySet.isEmpty()) {
                // 不按要素分录 更新各要素金额
                // 总金额
                if(!recordMap.isEmpty()) {

                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(recordMap.size());

                    for (Map.Entry<String, BigDecimal[]> entry : recordMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");

                        Long entryId = Long.valueOf(keys[0]);
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 材料费
                if (!materialCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 费用
                if (!feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(feeMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 加工费
                if (!processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 制造费用
                if (!manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 资源费用
                if (!resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";

                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());

                    for (Map.Entry<Long, BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        if (byElementCostRecordEntrySet.contains(entryId)) {
                            continue;
                        }
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{costs[0], costs[1], entryId};
                        paramList.add(param);
                    }

                    if (!paramList.isEmpty())
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }

                // 按单据分片更新成本记录分录的材料成本
                ShardingHintContext shardingHint = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds));
                Throwable primaryError = null;

                try {
                    shardingHint.set();
                    // This gets every collected entry, including by-element ones. It runs only
                    // when at least one non-element entry exists.
                    CostElementHelper.calCostRecordMaterialCost(this.costRecordEntrySet.toArray(new Long[0]));
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (shardingHint != null) {
                        // If the call failed, a close failure is attached as suppressed so that it
                        // does not hide the original error.
                        if (primaryError != null) {
                            try {
                                shardingHint.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            shardingHint.close();
                        }
                    }
                }

            }
        }

        if (this.updateCostPricesParams.size() > 0) {
            // The helper builds the final rows. When it returns null or an empty list, nothing is
            // written.
            List<Object[]> updateDbParams=CostPriceSourceTypeHelper.getUpdateCostPriceSourceParams(this.updateCostPricesParams);
            if (updateDbParams!=null&&updateDbParams.size()>0){
                String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateDbParams);
            }
        }
    }

    /**
     * 回写中间表计算标识
     */
    private void writeIsCal(Set<Long> entryIdSet) {
        // opType "0" leaves the calculated flag untouched.
        if(entryIdSet.isEmpty() || "0".equals(opType)) {
            return;
        }
        // 批量更新的数量
        Integer COSTRECORDUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);
        String sql = "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";

        List<Object[]> ids = new ArrayList<>(entryIdSet.size());
        for (long entryId : entryIdSet) {
            Object[] param = {"1", entryId};
            ids.add(param);
            if (ids.size() >= COSTRECORDUPDATE_BATCHSIZE) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, ids);
                // The list is reused for the next batch, so it is cleared only after the batch has
                // run.
                ids.clear();
            }
        }
        // This writes the remainder that did not fill a whole batch.
        if(!ids.isEmpty())
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, ids);
    }



    /**
     * 处理单据精度问题
     */
    private void handlePrecision(BillInfo billInfo, int qtyPrecision, int amountPrecision,int pricePrecision) {
        // 金额精度 四舍五入
        billInfo.setCost(billInfo.getCost().setScale(amountPrecision, BigDecimal.ROUND_HALF_UP));
        // 数量精度 四舍五入
        billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
        // 根据精度计算最新价格
         billInfo.setPrice(getRecentPrice(billInfo, pricePrecision));
    }

    /**
     * 获取最新价
     */
    private BigDecimal getRecentPrice(BillInfo info, int pricePrecision) {
        // A non-zero stored price always wins and is only rescaled.
        if (info.getPrice() != null && info.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            return info.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        } else if (info.getCost() != null && info.getCost().compareTo(BigDecimal.ZERO) != 0) {
            // When qty is zero, zero is returned instead of dividing, which would throw
            // ArithmeticException.
            if (info.getQty().compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            } else {
                // For example, cost 100, qty 3 and precision 4 give 33.3333. Signed values cancel
                // out: -100 / -4 gives 25.
                BigDecimal price = info.getCost().divide(info.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
                return price;
            }
        } else {
            // With neither a price nor a cost, the price is zero.
            return BigDecimal.ZERO;
        }
    }
}
