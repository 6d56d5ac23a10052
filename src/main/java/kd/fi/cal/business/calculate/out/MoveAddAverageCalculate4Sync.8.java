package kd.fi.cal.business.calculate.out;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

public class MoveAddAverageCalculate4Sync {

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);

    private String entityName;
    private Long[] billIds;
    private String opType;
    //负结存时重新获取的成本价
    private Map<Long, CostPriceResultInfo> billCostPriceMap4StockNegativePrice = new HashMap<>(16);
    //存放 出库需要生成的调整单
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
    //存放 出库需要生成的调整单的分录
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
    //获取需要生成调整单的单据。
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(16);
    //获取需要生成调整单的单据分录。
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>();
    //获取成本核算组织对应的调整单出库类型
    private Map<Long, DynamicObject> calOrgCostAdjustOutBillTypeMap = new HashMap<>(16);
    //会计期间
    private Map<Long, Long> periodMap = new HashMap<>(8);
    //会计期间对应的期初日期
    private Map<Long, Date> begindateMap = new HashMap<>(8);
    //计算参数：差异生成方式
    private Map<Long, String> createDiffbillTypeMap = new HashMap<>();

    private Map<Long, String> elementNameMap = new HashMap<>(16);

    private void checkRecentCost(RecentCostInfo recentCostInfo, RecentCostInfo parentCostInfo, BillInfo billInfo, Map<Long, RecentCostInfo> costAdjustDetailMap) {
        //最近库存成本
        BigDecimal balCost = recentCostInfo.getRecentCost();
        BigDecimal balQty = recentCostInfo.getRecentQty();
        BigDecimal parentBalCost = parentCostInfo.getRecentCost();
        Boolean checkNegQty = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_CHECK_NEG_QTY);
        //校验负库存 并且服务类型时，不允许负库存出现。
        if (balQty.signum() < 0 && checkNegQty && isCostRecPostOp()) {

            String msg = ResManager.loadKDString("物料“{0}（{1}）”产生负结存，同步失败。", "MoveAddAverageCalculate4Sync_2", "fi-cal-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg,
                    billInfo.getMaterialNum(), billInfo.getMaterialName()));
        }

        BigDecimal newCost = null;
        //数量为0，成本不为零的（需要出一笔调整单把成本调回0）
        if (balQty.signum() == 0 && parentBalCost.signum() != 0) {
            newCost = BigDecimal.ZERO;
        }
        //错误恢复参数
        Boolean dealNegPrice = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_DEAL_NEG_PRICE);
        boolean isNegPrice = false;
        // The product is negative only when quantity and parent cost have opposite signs, such as
        // a quantity of -3 against a cost of 50. A zero quantity gives a product of 0, so the
        // zero-quantity case above keeps newCost at zero and is never repriced.
        if (dealNegPrice && (balQty.signum() * parentBalCost.signum() < 0)) {
            //结存金额计算不出来则重新获取价格
            CostPrice4Others priceHelper = new CostPrice4Others();
            CostPriceResultInfo result = billCostPriceMap4StockNegativePrice.get(billInfo.getBillEntryId());
            // Repriced results are cached per bill entry. A null array caches nothing, so the
            // price is fetched again on the next call. An empty array caches a blank result, so
            // the fetch is not repeated for that entry.
            if (result == null) {
                QFilter qFilter = new QFilter("priceobject", "=", "H");
                qFilter.and("entityobject", "=", "cal_out_calculate");

                List<Long> entryIds = new ArrayList<>(1);
                entryIds.add(billInfo.getBillEntryId());

                CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
                if (resultList != null) {
                    result = new CostPriceResultInfo();
                    if (resultList.length > 0) {
                        result = resultList[0];
                    }
                    //将重新获取的成本价放进缓存
                    billCostPriceMap4StockNegativePrice.put(billInfo.getBillEntryId(), result);
                }
            }
            if (result != null && result.isSuccess() &&
                    result.getCostSubElementUnitcostMap() != null &&
                    result.getCostSubElementUnitcostMap().get(billInfo.getCostSubElementId()) != null) {
                BigDecimal price = (BigDecimal) result.getCostSubElementUnitcostMap().get(billInfo.getCostSubElementId());
                // The cost is rounded half-up to the amount precision. For example, -3 × 12.345 =
                // -37.035 becomes -37.04 at two decimals.
                newCost = balQty.multiply(price).setScale(billInfo.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);

                logger.info("checkRecentCost_negprice:newPrice:" + price + ",balQty:" + balQty + ",oldCost:" + balCost);
            } else {
                //错误恢复参数标识，使用最近的可用价格
                newCost = balQty.multiply(recentCostInfo.getRecentPrice()).setScale(billInfo.getAmtPrecision(), BigDecimal.ROUND_HALF_UP);
            }
            isNegPrice = true;
        }
        //组织没有勾选“差异金额生成调整单”且不属于“错误恢复参数为是时选用重新取价计算的负成本”这种情况，不生成调整单
        boolean isNoAdj = getIsNoAdj(billInfo);
        // (负成本)差异金额进行调整 是（可以继续，对isNoAdj没影响）否（跳过）
        if (isNoAdj && !isNegPrice) {
            return;
        }

        String diffBillType = createDiffbillTypeMap.get(billInfo.getCalOrgId());
        // The "no" difference setting suppresses the adjustment unless the cost was repriced.
        if ("no".equals(diffBillType) && !isNegPrice) {
            return;
        }
        if (newCost != null) {
            // 正常是加一个负数，实现减，所以这里是减取反
            BigDecimal adjustAmt = newCost.subtract(balCost).negate();
            // A zero difference needs no adjustment bill.
            if (adjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            DynamicObject costAdjustInfo = costAdjustMap.get(billInfo.getBillEntryId());
            DynamicObject costAdjustEntry = costAdjustEntryMap.get(billInfo.getBillEntryId());
            //获取需要生成调整单的单据信息
            loadBill4CreateAdj(billIds, entityName);
            DynamicObject loadBill = loadBillMap.get(billInfo.getBillId());
            DynamicObject loadEntry = loadEntryMap.get(billInfo.getBillEntryId());
            // Each bill entry gets one adjustment head and one adjustment entry. These are reused
            // on later calls for the same entry, and every call adds one more detail row under
            // that entry.
            if (costAdjustInfo != null) {
                if (costAdjustEntry == null) {
                    costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                    costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                }
            } else {
                costAdjustInfo = createCostAdjustHead(loadBill);
                costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                costAdjustMap.put(billInfo.getBillEntryId(), costAdjustInfo);
                costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
            }
            DynamicObject detail = createCostAdjustDetail(costAdjustEntry, billInfo, adjustAmt);
            //构造详细信息使用
            costAdjustDetailMap.put(detail.getLong("id"), recentCostInfo);
        }
    }

    // 生成成本调整单单头
    private DynamicObject createCostAdjustHead(DynamicObject loadBill) {
        DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustInfo.set("cstype", "bd_customer");
        // Cost records and initial bills take the local currency. All other sources take the bill
        // currency.
        if ("cal_costrecord".equals(entityName) || "cal_initbill".equals(entityName)) {
            costAdjustInfo.set("currency", loadBill.get("localcurrency_id"));
        } else {
            costAdjustInfo.set("currency", loadBill.get("currency_id"));
        }
        costAdjustInfo.set("id", DB.genLongId("t_cal_costadjustbill"));
        costAdjustInfo.set("biztype", "B");
        costAdjustInfo.set("billstatus", "B");
        costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        costAdjustInfo.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
        long costaccountId = loadBill.getLong("costaccount_id");
        costAdjustInfo.set("costaccount", costaccountId);
        costAdjustInfo.set("calorg", loadBill.getLong("calorg_id"));
        costAdjustInfo.set("billtype", calOrgCostAdjustOutBillTypeMap.get(loadBill.getLong("calorg_id")));
        Date date = TimeServiceHelper.now();
        costAdjustInfo.set("createtime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustInfo.set("creator_id", userId);
        costAdjustInfo.set("auditdate", date);
        costAdjustInfo.set("auditor_id", userId);
        // The number is generated from the filled head, so the fields above must be set before
        // this call.
        String number = BillNoHelper.getBillNo("cal_costadjust_subentity",costAdjustInfo, loadBill.getString("calorg_id"));
        costAdjustInfo.set("billno", number);
        //生成期初调整单的期初字段
        //把成本调整日期设成：数据所在的会计期间的期初月份日期
        if ("cal_initbill".equals(entityName)) {
            costAdjustInfo.set("period", periodMap.get(costaccountId));
            costAdjustInfo.set("bizdate", begindateMap.get(costaccountId));
            costAdjustInfo.set("bookdate", begindateMap.get(costaccountId));
        } else {
            costAdjustInfo.set("bizdate", loadBill.getDate("bizdate"));
            costAdjustInfo.set("bookdate", loadBill.getDate("bookdate"));
            costAdjustInfo.set("adminorg_id", loadBill.getLong("adminorg_id"));
        }
        return costAdjustInfo;
    }

    private DynamicObject createCostAdjustEntry(DynamicObject loadInfo, DynamicObject loadEntry, DynamicObject costAdjustInfo) {
        DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        long id = DB.genLongId("t_cal_costadjustbillentry");
        costAdjustEntry.set("id", id);
        // A cost record holds the storage organisation on its header. Other sources hold it on the
        // entry.
        if ("cal_costrecord".equals(entityName)) {
            costAdjustEntry.set("storageorgunit", loadInfo.get("storageorgunit_id"));
        } else {
            costAdjustEntry.set("storageorgunit", loadEntry.get("storageorgunit_id"));
        }

        costAdjustEntry.set("material", loadEntry.get("material_id"));//物料
        costAdjustEntry.set("lot", loadEntry.get("lot"));//批次
        costAdjustEntry.set("warehouse", loadEntry.get("warehouse_id"));//仓库
        costAdjustEntry.set("location", loadEntry.get("location_id"));//库位
        costAdjustEntry.set("ownertype", "bos_org");//货主类型
        costAdjustEntry.set("owner", loadEntry.get("owner_id"));//货主
        costAdjustEntry.set("ecostcenter", loadEntry.get("ecostcenter_id"));
        costAdjustEntry.set("assist", loadEntry.get("assist_id"));//辅助属性

        costAdjustEntry.set("invbilltype", loadInfo.get("billtype_id"));//来源单据类型
        costAdjustEntry.set("invbillnum", loadInfo.getString("billno"));//来源单据编号
        costAdjustEntry.set("inventryseq", loadEntry.get("seq"));//来源单据行号
        costAdjustEntry.set("invbillid", loadInfo.get("id"));//来源单据内码
        // Cost records point at their sub-entity, initial bills point at themselves, and all other
        // sources point at the adjustment sub-entity.
        String entityObject = "";
        if (entityName.equals("cal_costrecord")) {
            entityObject = "cal_costrecord_subentity";
        } else if (entityName.equals("cal_initbill")) {
            entityObject = entityName;
        } else {
            entityObject = "cal_costadjust_subentity";
        }
        costAdjustEntry.set("invbizentityobject", entityObject);//来源单据实体标识
        costAdjustEntry.set("invbillentryid", loadEntry.get("id"));//来源单据分录内码

        costAdjustEntry.set("baseunit", loadEntry.get("baseunit_id"));//基本单位
        costAdjustEntry.set("project", loadEntry.get("project_id"));//项目
        costAdjustEntry.set("invtype", loadEntry.get("invtype_id"));//库存类型
        costAdjustEntry.set("invstatus", loadEntry.get("invstatus_id"));//库存状态

        costAdjustEntry.set("mversion", loadEntry.get("mversion_id"));//物料版本号
        costAdjustEntry.set("tracknumber", loadEntry.get("tracknumber"));//跟踪号
        costAdjustEntry.set("wbs", loadEntry.get("wbs"));//wbs
        costAdjustEntry.set("profitcenter", loadEntry.get("profitcenter"));//利润中心

        costAdjustEntry.set("cprofitcenter", loadEntry.get("cprofitcenter"));
        costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));//配置属性
        costAdjustEntry.set("stocktype", loadEntry.get("stocktype"));

        // Extension fields are copied after the standard fields are set.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, billEntityType, costAdjustEntry, loadEntry);

        return costAdjustEntry;
    }

    /**
     * The parameter named balCost holds the adjustment amount, not a balance.
     */
    private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry, BillInfo billInfo, BigDecimal balCost) {
        DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
        long id = DB.genLongId("t_cal_costadjust_detail");
        detailInfo.set("id", id);
        detailInfo.set("sub_material", billInfo.getMaterialId());
        detailInfo.set("costelement", billInfo.getCostElementId());
        detailInfo.set("costsubelement", billInfo.getCostSubElementId());
        detailInfo.set("sub_currency", billInfo.getCurrencyId());
        detailInfo.set("sub_adjustamt", balCost);
        // The entry amount is the running sum of its detail amounts. For example, details of 30
        // and -5 give an entry amount of 25.
        costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
        return detailInfo;
    }

    private void addRptEntry(DynamicObject rptInfo, BillInfo billInfo, RecentCostInfo beginInfo, RecentCostInfo endInfo) {

        long costSubElement = billInfo.getCostSubElementId();
        // A sub-element id of -1 marks the main row. A sub-element row with zero bill cost and
        // zero end cost is left out of the report.
        boolean isSubEntry = costSubElement != -1L;
        if (isSubEntry && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0
                && endInfo.getRecentCost().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int displaypricepc = billInfo.getDisplayPricePrecision();
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();

        String inStr = getInRecentString(billInfo, displaypricepc, isSubEntry);
        String outStr = getOutRecentString(billInfo, displaypricepc, isSubEntry);
        // The balance column holds two lines, the opening balance first and the closing balance
        // second.
        String endStr = getRecentString(beginInfo, displaypricepc) + "\n" + getRecentString(endInfo, displaypricepc);

        String billno = billInfo.getBillNo();
        String billtypenumber = billInfo.getBillTypeNum();
        String billtypename = billInfo.getBillTypeName();
        long billId = billInfo.getBillId();
        long billEntryId = billInfo.getDetailId();

        int seq = rptInfo.getInt("nextSeq");
        long parentId = 0L;
        // A sub-element row shows the element name in the bill number column. The name is queried
        // once and then cached. The row points to its main row through the bill entry id.
        if (isSubEntry) {
            //多子要素
            billno = elementNameMap.get(costSubElement);
            if (billno == null) {
                billno = QueryServiceHelper.queryOne("cad_subelement", "id,name,number",
                        new QFilter("id", "=", Long.valueOf(costSubElement)).toArray()).getString("name");
                elementNameMap.put(costSubElement, billno);
            }
            parentId = billInfo.getBillEntryId();
            billtypename = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_0", "fi-cal-business", new Object[0]);
        }

        Set<String> priceTypes = billInfo.getPriceTypeNames();
        StringBuilder billTypeSb = new StringBuilder();
        if (!priceTypes.isEmpty()) {
            billTypeSb.append('（');
            for (String priceType : priceTypes) {
                billTypeSb.append(priceType).append(',');
            }
            // This drops the trailing comma, so types A and B give "（A,B）".
            billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
            billTypeSb.append('）');
            billtypename = billtypename + billTypeSb;
        }
        // Type "0" marks the row as a reverse audit.
        if ("0".equals(opType)) {
            String msg = String.format(
                    ResManager.loadKDString("%1$s（反审核）", "FIFOCalculate_13", "fi-cal-business", new Object[0]),
                    billtypename);
            billtypename = msg;
        }
        // A report that has not started numbering begins at 1.
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq + 1);
        //这里记录详细的下推关系
        rptEntry.set("bizbillid", billId);
        rptEntry.set("bizbillentryid", billEntryId);
        rptEntry.set("billnumber", billno);
        rptEntry.set("billtypenum", billtypenumber);
        rptEntry.set("billtype", billtypename);
        rptEntry.set("bizdate", billInfo.getBizDate());
        rptEntry.set("auditdate", billInfo.getAuditDate());
        rptEntry.set("instr", inStr);
        rptEntry.set("outstr", outStr);
        rptEntry.set("balancestr", endStr);
        rptEntry.set("parententryid", parentId);

        //记录单据成本价来源，核算单子要素明细分录暂不处理
        String costpricesource = billInfo.getCostpricesource();
        // Adjustment bills store the raw price source. Cost records store its translated names,
        // and only when those names are not empty.
        if ("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName)) {
            if (!isSubEntry) {
                rptEntry.set("describe", costpricesource);
            }
        } else if (!isSubEntry
                && ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName))) {
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                rptEntry.set("describe", costPriceSourceStr);
            }
        }
    }

}
