/*
 * Works out how settlement prices between organizations and between profit centers feed into
 * cost-record entries. It rewrites each entry's positional algorithm-parameter string and, for
 * some inbound entries, also sets settle price, settle amount and actual cost. The constructor
 * fills every lookup first: account attributes, organization flags from ProfitCenterService,
 * internal supplier and customer flags, SettlePriceRuleService results and charge-off originals.
 * handle then walks each entry and picks a branch from those lookups, editing entries in memory
 * and collecting batch SQL rows. It runs those rows inside a sharding hint and deletes queued
 * group records. setParamValue is the shared writer of the parameter fields.
 */
package kd.fi.cal.business.profitcenter;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.sdk.fi.cal.extpoint.costrecord.IProfitCenterCostRecordEx;

/**
 *
 * 组织间结算 利润中心带入成本
 *
 *
 */
public class ProfitCenterRecordCostHandle {

    /**
     * Logs price-service requests and responses, failure strings and exchange rates, so each
     * entry's branch choice can be traced afterwards.
     */
    private final static Log logger = LogFactory.getLog(ProfitCenterRecordCostHandle.class);
    /** 出库单 */
    private static final List<String> OUTBILLTYPE = Arrays.asList("im_saloutbill", "im_materialreqoutbill",
            "im_otheroutbill", "im_transoutbill", "im_assembbill", "im_disassemblebill", "im_transdirbill");
    /** 入库单 */
    private static final List<String> INBILLTYPE = Arrays.asList("im_purinbill", "im_mdc_ominbill",
            "im_productinbill", "im_otherinbill", "im_transinbill", "im_assembbill", "im_disassemblebill",
            "im_transdirbill");
    /** 计算记录 */
    private DynamicObject[] recordDycs;
    /** 核算成本账簿ID,账簿成本类型 */
    private Map<Long, String> accountCosttypeMap = new HashMap<>(16);
    /** 业务单据ID,是否内部供应商的映射map */
    private Map<Long, Boolean> bizbillIdSupplierMap = new HashMap<>(16);
    /** 核算组织ID,是否利润中心映射Map */
    private Map<Long, Boolean> orgIdProfitCenterMap = new HashMap<>(16);
    /** 核算组织ID,是否参与利润中心核算Map */
    private Map<Long, Boolean> orgIdCalProfitCenterMap = new HashMap<>(16);
    /** 成本记录分录id,是否是目标单映射map */
    private Map<Long, Boolean> costRecordGroupTargetMap = new HashMap<>(16);
    /** 核算成本账簿ID,金额精度 */
    private Map<Long, Integer> amtPrecisionMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,多利润价格倍率 */
    private Map<String, BigDecimal> ismAddnratioMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,多利润价格固定价格 */
    private Map<String, BigDecimal> ismAddnfixedPriceMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,多利润价格币别_计价单位 */
    private Map<String, String> ismCurrencyUnitMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,多利润价格加成价 */
    private Map<String, BigDecimal> ismAddPriceMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,多利润价格加成含税价 */
    private Map<String, BigDecimal> ismAddtaxandPriceMap = new HashMap<>(16);
    /** 业务单分录ID_取价类型,价格类型_结算价来源 */
    private Map<String, String> ismPriceTypeSrcMap = new HashMap<>(16);
    /** 核算成本账簿ID,是否按成本要素核算 */
    private Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
    /** 核算成本账簿ID,本位币名称 */
    private Map<Long, String> accountCurrencyNameMap = new HashMap<>(16);
    /** 核算成本账簿ID,汇率表 */
    private Map<Long, Long> accountExratetableMap = new HashMap<>(16);
    /** 核算成本账簿ID,单价精度 */
    private Map<Long, Integer> pricePrecisionMap = new HashMap<>(16);
    /** 调拨入库成本记录分录ID集合 */
    private Set<Long> transInEntryIds = new HashSet<>(16);
    /** 源单成本记录单分录ID,目标单成本记录单分录ID */
    private Map<Long, Long> sourceIddescIdMap = new HashMap<>(16);
    /** 源单成本记录单分录ID,组ID */
    private Map<Long, Long> sourceIdGroupIdMap = new HashMap<>(16);
    /** 材料成本要素ID */
    private Long matEleId;
    /** 成本记录单分录ID,业务单分录ID */
    private Map<Long, Long> costRecordEidBizEidMap = new HashMap<>(16);
    /** 核算成本账簿ID,账簿类型 */
    private Map<Long, Long> accountBooktypeMap = new HashMap<>(16);
    /** 业务单分录ID,失败表头Id_失败分录Id */
    private Map<Long, String> bizBillEidPurInOutEidMap = new HashMap<>(16);
    /** 调拨出库成本记录分录ID集合 */
    private Set<Long> transOutEntryIds = new HashSet<>(16);
    /** 成本记录单分录ID,成本核算账簿ID */
    private Map<Long, Long> bizGroupEIdCostAccountIdMap = new HashMap<>(16);
    /** 核算成本账簿ID,核算组织 */
    private Map<Long, Long> costaccountIdCalorgIdMap = new HashMap<>(16);
    /** 参与利润中心的核算组织 */
    private Set<Long> calorgProfitCenterId = new HashSet<>(16);
    /** 源单成本记录单分录ID,失败表头Id_失败分录Id */
    private Map<Long, String> sourceEidFailueHeadEidMap = new HashMap<>(16);
    /** 源单成本记录单分录ID,原始参数字段 */
    private Map<Long, String> sourceEidFailueCalParamStrMap = new HashMap<>(16);
    /** 源单成本记录单分录ID,业务单分录ID */
    private Map<Long, Long> sourceEidBizEidMap = new HashMap<>(16);
    /** 分片用业务单据ID */
    private Set<Long> shardingBizBillIds = new HashSet<>(16);
    /** 业务单据ID,是否是内部客户映射map */
    private Map<Long, Boolean> bizbillIdCustomerMap = new HashMap<>(16);
    /** 差异平帐 分录ID,源单据分录价格金额 */
    private Map<Long, Map<String, BigDecimal>> chargeOffEidCostPriceMap = new HashMap<>(16);
    /** 差异平帐 分录ID,源单据计算参数 */
    private Map<Long, String> chargeOffEidCalparamstrMap = new HashMap<>(16);
    /**
     * 利润中心核带入成本，属性是否使用"外购成本带入规则" 默认使用
     */
    private boolean useStandardFallback = true;

    /**
     *
     * @param bizBills
     * 业务单据
     * @param recordDycs
     * 计算记录
     * 构造函数
     */
    public ProfitCenterRecordCostHandle(DynamicObject[] bizBills, DynamicObject[] recordDycs) {
        // Builds every lookup that handle reads, and the calls below must keep their order. Each
        // step reads maps filled by an earlier one: account cost types and organization flags from
        // initByRecordDys feed the supplier and customer pass. Both of those feed getIsmCostPrice,
        // and getChargeOffEidCostPriceMap needs the account cost types. The array is kept by
        // reference, so handle edits and returns these same objects.
        this.recordDycs = recordDycs;
        // Receives the business bill ids of linked records that ProfitCenterHelper finds.
        // initByRecordDys uses them to load those records' failure head and entry ids and their
        // parameter strings.
        Set<Long> sourceBizBillIds = new HashSet<>(16);
        // Passes in the maps that later code reads. They give the target flag per cost-record
        // entry, the source-to-target entry pairs, the group record id per source entry and the
        // cost account per entry, all keyed by cost-record entry id.
        ProfitCenterHelper.getBizGroupRecordByBizIds(bizBills, this.costRecordGroupTargetMap, this.sourceIddescIdMap,
                         this.sourceIdGroupIdMap, this.bizGroupEIdCostAccountIdMap, sourceBizBillIds);
        // The linked bills join the sharding range. The batch updates in handle can write to
        // source entries that are not in recordDycs, so those bills must be covered too.
        shardingBizBillIds.addAll(sourceBizBillIds);
        //初始化账簿、组织等参数
        initByRecordDys(recordDycs, sourceBizBillIds);
        //获取业务单据是否内部供应商的映射map
        getBizBalanceSupplierMap(recordDycs);
        //获取多利润价格
        getIsmCostPrice(recordDycs);
        //差异平帐 分录ID,源单据分录价格金额
        getChargeOffEidCostPriceMap(recordDycs);
        //材料成本要素ID
        this.matEleId = CostElementHelper.getDefMatEleId4MatWf();
        // 初始化是否使用外购成本带入规则
        initUseStandardFallback();
    }

    /**
     *
     * 计算记录 组织间结算带入成本处理（利润中心）
     *
     */
    public DynamicObject[] handle() {
        // Picks one treatment per entry. The choice depends on the organization's profit-center
        // and participation flags, the account cost type "A" or "C", and how the entry's profit
        // center and counterpart profit center compare. It also depends on the price type and
        // source stored for the business entry under the "_0" or "_1" key. Entries are changed in
        // memory. Cost and parameter changes that must reach the database go into the lists below
        // and are written at the end. The array given to the constructor is returned.
        logger.info("ProfitCenterRecordCostHandle handle is begin");
        // Rows of unit cost, cost, entry id and material element id for t_cal_costrecord_detail.
        // They come from profit-center priced inbound entries and from charge-off reversals.
        List<Object[]> updateTransInDetailCostParams = new ArrayList<>(16);
        // Rows of unit actual cost, actual cost, unit material cost, material cost and entry id
        // for the cost-record entry table.
        List<Object[]> updateTransInEntryCostParams = new ArrayList<>(16);
        List<Object[]> updateTransInEntrySettleParams = new ArrayList<>(16);
        // Rows of rebuilt parameter string and source entry id, from setFailueInnerSettleAmtA.
        // They update linked source entries rather than the entries being walked.
        List<Object[]> updateCalParamValueParams = new ArrayList<>(16);
        // Group record ids to delete after the updates. setProfitCenterCurrencySettlCost adds one
        // when a type "A" transfer issue that has a linked target receives a profit-center price.
        Set<Long> needDeleteGroupIds = new HashSet<>(16);
        Set<Long> noSourceProfitBizEntryId = new HashSet<>(16);
        // Collects the target business entries whose source and target organizations differ on
        // owning a C-type account. Inbound entries found here are marked failed instead of taking
        // the settle price.
        getNoSourceProfitBizEntryIds(noSourceProfitBizEntryId);
        for (DynamicObject recordDyc : recordDycs) {
            long costAccountId = recordDyc.getLong("costaccount_id");
            long calorgId = recordDyc.getLong("calorg_id");
            long bizbillId = recordDyc.getLong("bizbillid");
            // Stays null when the record has no business entity. The entity-name checks below then
            // all fail and only the account-type flags are written.
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
            String calbilltype = recordDyc.getString("calbilltype");
            DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
            String datatype = recordDyc.getString("datatype");
            boolean ischargeoff = recordDyc.getBoolean("ischargeoff");
            // These hold the parsed price type and settle source. They start empty for each record
            // and are overwritten only when a price-rule value for the current key splits into
            // exactly two parts.
            String ismPricetype = "";
            String ismSettlePriceSrc = "";
            for (DynamicObject entry : entrys) {
                long bizbillentryid = entry.getLong("bizbillentryid");
                long costRecordEntryId = entry.getLong("id");
                // Only entries that ProfitCenterHelper marked as targets can pass
                // isPurinbillVirInAcp; an absent entry counts as not a target.
                Boolean isTargetBill = false;
                if (this.costRecordGroupTargetMap.containsKey(costRecordEntryId)) {
                    isTargetBill = this.costRecordGroupTargetMap.get(costRecordEntryId);
                }
                // Stays null when the account was not returned in initByRecordDys. In that case
                // neither the "A" nor the "C" branch runs for the entry.
                String accountcosttype = this.accountCosttypeMap.get(costAccountId);
                // An organization absent from the ProfitCenterService result reads as not using
                // profit centers, so it falls to the last branch.
                Boolean isProfitCenter = this.orgIdProfitCenterMap.get(calorgId);
                if (null == isProfitCenter) {
                    isProfitCenter = false;
                }
                Boolean isCalProfitCenter = this.orgIdCalProfitCenterMap.get(calorgId);
                if (null == isCalProfitCenter) {
                    isCalProfitCenter = false;
                }
                // A bill with no balance supplier, or not a purchase receipt, has no mapping here
                // and counts as not internal.
                Boolean internalSupplierCompany = this.bizbillIdSupplierMap.get(bizbillId);
                if (null == internalSupplierCompany) {
                    internalSupplierCompany = false;
                }
                Boolean internalCustomerCompany = this.bizbillIdCustomerMap.get(bizbillId);
                if (null == internalCustomerCompany) {
                    internalCustomerCompany = false;
                }
                // Both ids are 0 when unset. The branches below split three cases: both set and
                // different, both set and equal, and exactly one set. When both are 0, the A-type
                // branch runs only the "_0" virtual purchase check and the C-type branch does
                // nothing.
                long profitcenter = entry.getLong("profitcenter_id");
                long cprofitcenter = entry.getLong("cprofitcenter_id");
                String paramKey = null;
                // The two inner branches are exclusive. Organizations that do not join
                // profit-center costing are handled only for A-type accounts, and joining
                // organizations are handled for A-type and C-type accounts.
                if (isProfitCenter) {
                    if (!isCalProfitCenter && "A".equals(accountcosttype)) { //不参与利润中心核算，账簿为A类成本类型
                        // With no flags and no failure, mode "1" rebuilds a "##"-joined string
                        // from its first inner-organization segment and its first profit-center
                        // segment, dropping any others. A single-segment string is serialized
                        // again as it is.
                        setParamValue(entry, false, false, null, "1", null, 0);
                        // Both profit centers are set and differ. The "_0" result decides the
                        // virtual internal purchase case first, then the "_1" result decides the
                        // profit-center settlement.
                        if (profitcenter != 0L && cprofitcenter != 0L && profitcenter != cprofitcenter) {
                            // 利润中心与对方利润中心不同
                            paramKey = bizbillentryid + "_0";
                            if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                if (!StringUtils.isEmpty(priceTypeSrc)) {
                                    // Values have the form "pricetype_settlepricesrc". A value
                                    // with any other number of parts leaves the earlier pair in
                                    // place.
                                    String[] ismPricetypes = priceTypeSrc.split("_");
                                    if (ismPricetypes != null && ismPricetypes.length == 2) {
                                        ismPricetype = ismPricetypes[0];
                                        ismSettlePriceSrc = ismPricetypes[1];
                                    }
                                }
                            }
                            // A virtual internal purchase receipt on a target entry, with price
                            // type "0" and source "acp", takes its material cost from the
                            // actual-cost specification.
                            if (isPurinbillVirInAcp(bizentityobjectName, isvirtualbill, internalSupplierCompany,
                                    ismPricetype, ismSettlePriceSrc, isTargetBill)) {
                                setParamValue(entry, false, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "1", null, 0);
                            }
                            // The "_1" result then replaces the pair, so the checks below use the
                            // profit-center price rule when the service returned one for this
                            // business entry.
                            paramKey = bizbillentryid + "_1";
                            if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                if (!StringUtils.isEmpty(priceTypeSrc)) {
                                    String[] ismPricetypes = priceTypeSrc.split("_");
                                    if (ismPricetypes != null && ismPricetypes.length == 2) {
                                        ismPricetype = ismPricetypes[0];
                                        ismSettlePriceSrc = ismPricetypes[1];
                                    }
                                }
                            }
                            //利润中心间
                            if ("1".equals(ismPricetype) && "acp".equals(ismSettlePriceSrc)) {
                                // With source "acp", an outbound entry whose entity is in the
                                // outbound list is only flagged for inter-settlement. An inbound
                                // one goes to setFailueInnerSettleAmtB, which either sets that
                                // flag or records a type 3 failure.
                                if (OUTBILLTYPE.contains(bizentityobjectName) && "OUT".equals(calbilltype)) {
                                    setParamValue(entry, true, false, null, "1", null, 0);
                                }
                                if (INBILLTYPE.contains(bizentityobjectName) && "IN".equals(calbilltype)) {
                                    // 设置入库分录结算参数或失败信息
                                    setFailueInnerSettleAmtB(entry, bizbillentryid, noSourceProfitBizEntryId,
                                            updateTransInEntrySettleParams);
                                }
                            }
                            // With price type "1" from a source other than "acp",
                            // setDiffCurrencySettlCost prices both directions from the rule's
                            // marked-up price. It converts currency when the rule's currency
                            // differs from the record's.
                            if ("1".equals(ismPricetype) && !"acp".equals(ismSettlePriceSrc)) {
                                if (OUTBILLTYPE.contains(bizentityobjectName) && "OUT".equals(calbilltype)) {
                                    setDiffCurrencySettlCost(recordDyc, entry, "1");
                                }
                                if (INBILLTYPE.contains(bizentityobjectName) && "IN".equals(calbilltype)) {
                                    setDiffCurrencySettlCost(recordDyc, entry, "1");
                                }
                            }
                        }
                        // Runs when one or both profit centers are absent or the two are equal.
                        // Only the "_0" virtual purchase check applies here.
                        if (profitcenter == 0L || cprofitcenter == 0L || profitcenter == cprofitcenter) {
                            paramKey = bizbillentryid + "_0";
                            if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                if (!StringUtils.isEmpty(priceTypeSrc)) {
                                    String[] ismPricetypes = priceTypeSrc.split("_");
                                    if (ismPricetypes != null && ismPricetypes.length == 2) {
                                        ismPricetype = ismPricetypes[0];
                                        ismSettlePriceSrc = ismPricetypes[1];
                                    }
                                }
                            }
                            if (isPurinbillVirInAcp(bizentityobjectName, isvirtualbill, internalSupplierCompany,
                                    ismPricetype, ismSettlePriceSrc, isTargetBill)) {
                                setParamValue(entry, false, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "1", null, 0);
                            }
                        }
                        // Runs for equal profit centers or when exactly one side is set. Here the
                        // "_1" rule applies only to internal counterparts: a sales issue to an
                        // internal customer or a purchase receipt from an internal supplier. For
                        // example, 5 and 0 reaches both this block and the one above, while 0 and
                        // 0 reaches only the one above.
                        if ((profitcenter != 0L && cprofitcenter != 0L && profitcenter == cprofitcenter)
                                || (profitcenter == 0L && cprofitcenter != 0L)
                                || (profitcenter != 0L && cprofitcenter == 0L)) {
                            paramKey = bizbillentryid + "_1";
                            if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                if (!StringUtils.isEmpty(priceTypeSrc)) {
                                    String[] ismPricetypes = priceTypeSrc.split("_");
                                    if (ismPricetypes != null && ismPricetypes.length == 2) {
                                        ismPricetype = ismPricetypes[0];
                                        ismSettlePriceSrc = ismPricetypes[1];
                                    }
                                }
                            }
                            if ("1".equals(ismPricetype) && "acp".equals(ismSettlePriceSrc)) {
                                // 销售出库单，内部客户
                                if ("im_saloutbill".equals(bizentityobjectName) && internalCustomerCompany
                                        && "OUT".equals(calbilltype)) {
                                    setParamValue(entry, true, false, null, "1", null, 0);
                                }
                                // 采购入库单，内部供应商
                                if ("im_purinbill".equals(bizentityobjectName) && internalSupplierCompany && "IN".equals(calbilltype)) {
                                    setFailueInnerSettleAmtB(entry, bizbillentryid, noSourceProfitBizEntryId,
                                            updateTransInEntrySettleParams);
                                }
                            }
                            if ("1".equals(ismPricetype) && !"acp".equals(ismSettlePriceSrc)) {
                                if ("im_saloutbill".equals(bizentityobjectName) && "OUT".equals(calbilltype)
                                        && internalCustomerCompany) {
                                    setDiffCurrencySettlCost(recordDyc, entry, "1");
                                }
                                if ("im_purinbill".equals(bizentityobjectName) && "IN".equals(calbilltype)
                                        && internalSupplierCompany) {
                                    setDiffCurrencySettlCost(recordDyc, entry, "1");
                                }
                            }
                        }
                    }
                    //  参与利润中心核算组织
                    if (isCalProfitCenter) {
                        // A joining organization with an A-type account uses mode "0", which keeps
                        // the inner-organization segment. A virtual internal purchase on a target
                        // entry first queues the rewrite of its linked source entries through
                        // setFailueInnerSettleAmtA, then sets its own material-cost flag.
                        if ("A".equals(accountcosttype)) {
                            setParamValue(entry, false, false, null, "0", null, 0);
                            paramKey = bizbillentryid + "_0";
                            if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                if (!StringUtils.isEmpty(priceTypeSrc)) {
                                    String[] ismPricetypes = priceTypeSrc.split("_");
                                    if (ismPricetypes != null && ismPricetypes.length == 2) {
                                        ismPricetype = ismPricetypes[0];
                                        ismSettlePriceSrc = ismPricetypes[1];
                                    }
                                }
                            }
                            if (isPurinbillVirInAcp(bizentityobjectName, isvirtualbill, internalSupplierCompany,
                                    ismPricetype, ismSettlePriceSrc, isTargetBill)) {
                                // The queued rows update the source entries' stored strings in the
                                // database; this entry's own string is changed in memory by the
                                // next call.
                                setFailueInnerSettleAmtA(entry.getLong("id"), bizbillentryid, noSourceProfitBizEntryId,
                                        updateCalParamValueParams);
                                setParamValue(entry, false, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "0", null, 0);
                            }
                        } else if ("C".equals(accountcosttype)) {
                            // 差异平帐处理
                            setChargeOffEidCostPrice(updateTransInDetailCostParams, updateTransInEntryCostParams,
                                    calbilltype, datatype, ischargeoff, costRecordEntryId, entry);
                            // C-type accounts first get the charge-off reversal, whose rows go
                            // into the same batch lists. Then mode "2" keeps only the
                            // profit-center segment of a "##"-joined string.
                            setParamValue(entry, false, false, null, "2", null, 0);
                            // These four receipt entity types always get discharge type UNCLEAR on
                            // C-type accounts, whatever the price rule says.
                            if ("im_purinbill".equals(bizentityobjectName) || "im_mdc_ominbill".equals(bizentityobjectName)
                                                || "im_ospurinbill".equals(bizentityobjectName)
                                                || "im_mdc_omcmplinbill".equals(bizentityobjectName)) {
                                recordDyc.set("dischargetype", DischargeTypeEnum.UNCLEAR.getValue());
                            }
                            // 利润中心与对方利润中心不同
                            if (profitcenter != 0L && cprofitcenter != 0L && profitcenter != cprofitcenter) {
                                paramKey = bizbillentryid + "_1";
                                if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                    String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                    if (!StringUtils.isEmpty(priceTypeSrc)) {
                                        String[] ismPricetypes = priceTypeSrc.split("_");
                                        if (ismPricetypes != null && ismPricetypes.length == 2) {
                                            ismPricetype = ismPricetypes[0];
                                            ismSettlePriceSrc = ismPricetypes[1];
                                        }
                                    }
                                }
                                if ("1".equals(ismPricetype) && "acp".equals(ismSettlePriceSrc)) {
                                    if ((OUTBILLTYPE.contains(bizentityobjectName) && "OUT".equals(calbilltype))) {
                                        setParamValue(entry, true, false, null, "2", null, 0);
                                    }
                                    if ((INBILLTYPE.contains(bizentityobjectName) && "IN".equals(calbilltype))) {
                                        Long entryId = entry.getLong("id");
                                        // When the organization pairing is mismatched and the
                                        // entry is not a transfer receipt, it gets failure type 1
                                        // with the failure string stored for its business entry.
                                        // Otherwise it is flagged for both inter-settlement and
                                        // material cost from the actual-cost specification.
                                        if (noSourceProfitBizEntryId.contains(bizbillentryid)
                                                && !this.transInEntryIds.contains(entryId)) {
                                            String failStr = this.bizBillEidPurInOutEidMap.get(bizbillentryid);
                                            logger.info("ProfitCenterRecordCostHandle handle bizbillentryid:"
                                                        + bizbillentryid + ",bizBillEidPurInOutEidMap:"
                                                        + this.bizBillEidPurInOutEidMap + ",failStr:" + failStr);
                                            // 标记失败信息
                                            setParamValue(entry, false, false,
                                                    CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "2", failStr, 1);
                                        } else {
                                            setParamValue(entry, true, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "2", null, 0);
                                        }
                                    }
                                }
                                if ("1".equals(ismPricetype) && !"acp".equals(ismSettlePriceSrc)) {
                                    if ((OUTBILLTYPE.contains(bizentityobjectName) && "OUT".equals(calbilltype))) {
                                        // setProfitCenterCurrencySettlCost computes the settle
                                        // price. For inbound entries it also queues cost updates,
                                        // and for transfer issues it may queue a group deletion.
                                        setProfitCenterCurrencySettlCost(recordDyc, entry, "2", updateTransInDetailCostParams,
                                                                  updateTransInEntryCostParams, needDeleteGroupIds, updateTransInEntrySettleParams);
                                    }
                                    if ((INBILLTYPE.contains(bizentityobjectName) && "IN".equals(calbilltype))) {
                                        setProfitCenterCurrencySettlCost(recordDyc, entry, "2", updateTransInDetailCostParams,
                                                                  updateTransInEntryCostParams, needDeleteGroupIds, updateTransInEntrySettleParams);
                                    }
                                }
                            }
                            // Runs for equal profit centers or exactly one set on a C-type
                            // account. Only internal counterparts are priced here.
                            if ((profitcenter != 0L && cprofitcenter != 0L && profitcenter == cprofitcenter)
                                    || (profitcenter == 0L && cprofitcenter != 0L)
                                    || (profitcenter != 0L && cprofitcenter == 0L)) {
                                logger.info("ProfitCenterRecordCostHandle handle newparam2 ismPriceTypeSrcMap="
                                            + this.ismPriceTypeSrcMap);
                                paramKey = bizbillentryid + "_1";
                                if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                                    String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                                    if (!StringUtils.isEmpty(priceTypeSrc)) {
                                        String[] ismPricetypes = priceTypeSrc.split("_");
                                        if (ismPricetypes != null && ismPricetypes.length == 2) {
                                            ismPricetype = ismPricetypes[0];
                                            ismSettlePriceSrc = ismPricetypes[1];
                                        }
                                    }
                                } else {
                                    // Runs when the "_1" rule has no result for this business
                                    // entry. An internal purchase receipt with a mismatched
                                    // pairing, that is not a transfer receipt and has no parameter
                                    // string, first gets the helper's default string. It then gets
                                    // failure type 1, because setParamValue leaves an empty string
                                    // alone.
                                    if ("im_purinbill".equals(bizentityobjectName) && internalSupplierCompany
                                            && "IN".equals(calbilltype)) {
                                        Long entryId = entry.getLong("id");
                                        String calparamstr = entry.getString("calparamstr");
                                        if (noSourceProfitBizEntryId.contains(bizbillentryid)
                                                && !this.transInEntryIds.contains(entryId) && StringUtils.isEmpty(calparamstr)) {
                                            // 无算法参数时先设置默认参数，再标记失败信息
                                            String caltparamstr = ProfitCenterHelper.setDefaultCalparamstr();
                                            entry.set("calparamstr", caltparamstr);
                                            String failStr = this.bizBillEidPurInOutEidMap.get(bizbillentryid);
                                            setParamValue(entry, false, false, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "2", failStr, 1);
                                        }
                                    }
                                }
                                if ("1".equals(ismPricetype) && "acp".equals(ismSettlePriceSrc)) {
                                    if ("im_saloutbill".equals(bizentityobjectName) && internalCustomerCompany
                                            && "OUT".equals(calbilltype)) {
                                        setParamValue(entry, true, false, null, "2", null, 0);
                                    }
                                    // This is the same success-or-failure rule as in the differing
                                    // case above, restricted to purchase receipts from an internal
                                    // supplier.
                                    if ("im_purinbill".equals(bizentityobjectName) && internalSupplierCompany
                                            && "IN".equals(calbilltype)) {
                                        Long entryId = entry.getLong("id");
                                        if (noSourceProfitBizEntryId.contains(bizbillentryid)
                                                && !this.transInEntryIds.contains(entryId)) {
                                            String failStr = this.bizBillEidPurInOutEidMap.get(bizbillentryid);
                                            logger.info("ProfitCenterRecordCostHandle handle bizbillentryid:"
                                                        + bizbillentryid + ",bizBillEidPurInOutEidMap:"
                                                        + this.bizBillEidPurInOutEidMap + ",failStr:" + failStr);
                                            // 标记失败信息
                                            setParamValue(entry, false, false, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "2", failStr, 1);
                                        } else {
                                            setParamValue(entry, true, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "2", null, 0);
                                        }
                                    }
                                }
                                // Only internal sales issues and internal purchase receipts reach
                                // setProfitCenterCurrencySettlCost in this case.
                                if ("1".equals(ismPricetype) && !"acp".equals(ismSettlePriceSrc)) {
                                    if ("im_saloutbill".equals(bizentityobjectName) && "OUT".equals(calbilltype)
                                            && internalCustomerCompany) {
                                        setProfitCenterCurrencySettlCost(recordDyc, entry, "2", updateTransInDetailCostParams,
                                                                  updateTransInEntryCostParams, needDeleteGroupIds, updateTransInEntrySettleParams);
                                    }
                                    if ("im_purinbill".equals(bizentityobjectName) && "IN".equals(calbilltype)
                                            && internalSupplierCompany) {
                                        setProfitCenterCurrencySettlCost(recordDyc, entry, "2", updateTransInDetailCostParams,
                                                                  updateTransInEntryCostParams, needDeleteGroupIds, updateTransInEntrySettleParams);
                                    }
                                }
                            }
                        }
                    }
                } else {/**非利润中心*/
                    // For organizations without profit centers, A-type accounts take mode "0" and
                    // the same virtual internal purchase check. Entries on other account types are
                    // not touched.
                    if ("A".equals(accountcosttype)) {
                        setParamValue(entry, false, false, null, "0", null, 0);
                        paramKey = bizbillentryid + "_0";
                        if (this.ismPriceTypeSrcMap.containsKey(paramKey)) {
                            String priceTypeSrc = this.ismPriceTypeSrcMap.get(paramKey);
                            if (!StringUtils.isEmpty(priceTypeSrc)) {
                                String[] ismPricetypes = priceTypeSrc.split("_");
                                if (ismPricetypes != null && ismPricetypes.length == 2) {
                                    ismPricetype = ismPricetypes[0];
                                    ismSettlePriceSrc = ismPricetypes[1];
                                }
                            }
                        }
                        if (isPurinbillVirInAcp(bizentityobjectName, isvirtualbill, internalSupplierCompany,
                                ismPricetype, ismSettlePriceSrc, isTargetBill)) {
                            setParamValue(entry, false, true, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue(), "0", null, 0);
                        }
                    }
                }
            }
        }
        // The sharding hint limits t_cal_calcostrecord to the bill ids gathered in the
        // constructor, which cover the handled records and the linked bills found by
        // ProfitCenterHelper.
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition[] { new HintCondition("fbizbillid", FilterType.in_range, shardingBizBillIds) });
        // This follows the try-with-resources pattern. A failure while closing is attached as
        // suppressed to a pending exception instead of replacing it.
        Throwable e = null;
        try {
            // 更新成本记录分录及明细到数据库
            if (!updateTransInDetailCostParams.isEmpty()) {
                // Detail rows match on entry id and the material cost element, so only that
                // element's line gets the unit cost and cost.
                String updateCostRecordDetailSql = " update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid=? ";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordDetailSql, updateTransInDetailCostParams);
            }
            if (!updateTransInEntryCostParams.isEmpty()) {
                // The same unit cost and cost are written both as actual cost and as material
                // cost.
                String updateCostRecordEntrySql = " update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitmaterialcost = ?,fmaterialcost = ? where fentryid = ? ";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordEntrySql, updateTransInEntryCostParams);
            }
            if (!updateTransInEntrySettleParams.isEmpty()) {
                String updatesql = "update t_cal_calcostrecordentry set fintersettleprice = ?,flocalsettleamount = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatesql, updateTransInEntrySettleParams);
            }
            if (!updateCalParamValueParams.isEmpty()) {
                // Writes the parameter strings rebuilt for linked source entries. The in-memory
                // array never held these rows.
                String updateCalParamValuesql = " update t_cal_calcostrecordentry set fcalparamstr = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCalParamValuesql, updateCalParamValueParams);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ctx != null) {
                if (e != null) {
                    try {
                        ctx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ctx.close();
                }
            }
        }
        // Deletion runs after the hint is closed and only when every update succeeded, because an
        // exception above is rethrown before this point.
        if (!needDeleteGroupIds.isEmpty()) {
            QFilter qs = new QFilter("id", "in", needDeleteGroupIds);
            DeleteServiceHelper.delete("cal_account_grouprecord", qs.toArray());
        }
        logger.info("ProfitCenterRecordCostHandle handle is end");
        // The in-memory changes to parameter strings, settle prices, cost source and discharge
        // type are not saved by this method; only the batch rows above were written.
        return recordDycs;
    }

    /**
     *
     * @param recordDycs 计算记录
     * 获取业务单据是否内部供应商、内部客户的映射map
     */
    private void getBizBalanceSupplierMap(DynamicObject[] recordDycs) {
        // Works in two passes. The first collects balance supplier ids from purchase receipt
        // entries and balance customer ids from sales issue entries, then queries each master
        // table once. The second maps each bill id to the flag of its party. A party counts as
        // internal when internal_company is set and nonzero. When a bill has several entries with
        // a party, the last one decides. Bills whose entries all lack a party get no mapping.
        Map<Long, Boolean> balanceSupplierMap = new HashMap<>(16);
        Map<Long, Boolean> balanceCustomerMap = new HashMap<>(16);
        Set<Long> balanceSupplierIds = new HashSet<>(16);
        Set<Long> balanceCustomerIds = new HashSet<>(16);
        for (DynamicObject recordDyc : recordDycs) {
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            DynamicObjectCollection entries = recordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if ("im_purinbill".equals(bizentityobjectName)) {
                    DynamicObject balancesupplier = entry.getDynamicObject("balancesupplier");
                    if (balancesupplier == null) {
                        // Entries without a supplier are skipped. A record has a single entity
                        // type, so skipping never hides a customer on the same entry.
                        continue;
                    }
                    balanceSupplierIds.add(balancesupplier.getLong("id"));
                }
                if ("im_saloutbill".equals(bizentityobjectName)) {
                    DynamicObject balancecustomer = entry.getDynamicObject("balancecustomer");
                    if (balancecustomer == null) {
                        continue;
                    }
                    balanceCustomerIds.add(balancecustomer.getLong("id"));
                }
            }
        }
        // 判断供应商是否内部供应商
        if (!balanceSupplierIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", balanceSupplierIds);
            // One query for all suppliers. Ids that are not returned stay unmapped here and become
            // false in the second pass.
            DataSet supplierDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_supplier",
                    "id,internal_company", filter.toArray(), null);
            for (Row supplier : supplierDataSet) {
                Long id = supplier.getLong("id");
                Long internalCompanyId = supplier.getLong("internal_company");
                // A null or 0 internal company id means an ordinary external supplier.
                if (internalCompanyId != null && internalCompanyId != 0L) {
                    balanceSupplierMap.put(id, true);
                } else {
                    balanceSupplierMap.put(id, false);
                }
            }
        }
        // 判断客户是否内部客户
        if (!balanceCustomerIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", balanceCustomerIds);
            DataSet customerDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_customer",
                    "id,internal_company", filter.toArray(), null);
            for (Row customer : customerDataSet) {
                Long id = customer.getLong("id");
                Long internalCompanyId = customer.getLong("internal_company");
                if (internalCompanyId != null && internalCompanyId != 0L) {
                    balanceCustomerMap.put(id, true);
                } else {
                    balanceCustomerMap.put(id, false);
                }
            }
        }
        // The second pass repeats the entity and party lookup so that each bill id can be tied to
        // the flags queried above.
        for (DynamicObject recordDyc : recordDycs) {
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            DynamicObjectCollection entries = recordDyc.getDynamicObjectCollection("entry");
            long bizbillId = recordDyc.getLong("bizbillid");
            for (DynamicObject entry : entries) {
                if ("im_purinbill".equals(bizentityobjectName)) {
                    DynamicObject balancesupplier = entry.getDynamicObject("balancesupplier");
                    if (balancesupplier == null) {
                        continue;
                    }
                    // The map is keyed by bill id, so a later entry of the same bill replaces the
                    // flag from an earlier one.
                    Boolean isinvoicesupplier = balanceSupplierMap.get(balancesupplier.getLong("id"));
                    if (null == isinvoicesupplier) {
                        this.bizbillIdSupplierMap.put(bizbillId, false);
                    } else {
                        this.bizbillIdSupplierMap.put(bizbillId, isinvoicesupplier);
                    }
                }
                if ("im_saloutbill".equals(bizentityobjectName)) {
                    DynamicObject balancecustomer = entry.getDynamicObject("balancecustomer");
                    if (balancecustomer == null) {
                        continue;
                    }
                    Boolean isinvoicecustomer = balanceCustomerMap.get(balancecustomer.getLong("id"));
                    if (null == isinvoicecustomer) {
                        this.bizbillIdCustomerMap.put(bizbillId, false);
                    } else {
                        this.bizbillIdCustomerMap.put(bizbillId, isinvoicecustomer);
                    }
                }

            }
        }
    }

    /**
     *
     * @param recordDycs 计算记录
     * 获取结算价的价格倍率等信息
     */
    private void getIsmCostPrice(DynamicObject[] recordDycs) {
        // Builds one ProfitCenterCheckParam per entry and passes it to
        // ProfitCenterHelper.isGetProfitCenterAmountQty with the two request lists and
        // needGetPriceEidSet. Each non-empty list is sent to
        // SettlePriceRuleService.getPriceInfoByCal, with "0" for paramOrgMaps and "1" for
        // paramProMaps. setIsmReslutInfos stores the answers under keys ending "_0" or "_1" and
        // writes them into entry parameter strings. The "0" call runs first because its results
        // replace a string while "1" results are appended.
        Map<Long, Boolean> bizentryIdIsVirMap = new HashMap<>(16);
        Map<Long, Long> bizEntryIdBizIdMap = new HashMap<>(16);
        // Several cost-record entries can share one business entry, for example the same bill
        // recorded in two accounts. Results arrive per business entry and are spread to every
        // entry through this map.
        Map<Long, Set<Long>> bizEntryIdEntryIdsMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryIdEntryDyMap = new HashMap<>(16);
        List<Map<String, Object>> paramOrgMaps = new ArrayList<>(16);
        List<Map<String, Object>> paramProMaps = new ArrayList<>(16);
        Map<Long, String> entryIdAccountCosttypeMap = new HashMap<>(16);
        Set<Long> needGetPriceEidSet = new HashSet<>(16);
        for (DynamicObject recordDyc : recordDycs) {
            long costAccountId = recordDyc.getLong("costaccount_id");
            long calorgId = recordDyc.getLong("calorg_id");
            long bizbillId = recordDyc.getLong("bizbillid");
            String calbilltype = recordDyc.getString("calbilltype");
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
            boolean ischargeoff = recordDyc.getBoolean("ischargeoff");
            // 是否利润中心
            Boolean isProfitCenter = this.orgIdProfitCenterMap.get(calorgId);
            String accountCosttype = this.accountCosttypeMap.get(costAccountId);
            // 是否参与利润中心核算
            Boolean isCalProfitCenter = this.orgIdCalProfitCenterMap.get(calorgId);
            Boolean internalSupplierCompany = this.bizbillIdSupplierMap.get(bizbillId);
            Boolean internalCustomerCompany = this.bizbillIdCustomerMap.get(bizbillId);
            DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long bizbillentryid = entry.getLong("bizbillentryid"); // 业务单据分录ID
                long entryId = entry.getLong("id");
                // Remembers the account type per entry, so setIsmReslutInfos can skip "0" results
                // for C-type accounts.
                entryIdAccountCosttypeMap.put(entryId, accountCosttype);
                Set<Long> entryIdSet = bizEntryIdEntryIdsMap.get(bizbillentryid);
                if (null == entryIdSet) {
                    entryIdSet = new HashSet<>();
                    entryIdSet.add(entryId);
                } else {
                    entryIdSet.add(entryId);
                }
                bizEntryIdEntryIdsMap.put(bizbillentryid, entryIdSet);
                entryIdEntryDyMap.put(entryId, entry);
                // These are keyed by business entry, so when two records share one, the last
                // record seen supplies the virtual flag and bill id.
                bizentryIdIsVirMap.put(bizbillentryid, isvirtualbill);
                bizEntryIdBizIdMap.put(bizbillentryid, bizbillId);
                ProfitCenterCheckParam profitCenterCheckParam = new ProfitCenterCheckParam();
                profitCenterCheckParam.setChargeOff(ischargeoff);
                profitCenterCheckParam.setBizBillId(bizbillId);
                profitCenterCheckParam.setBizBillEntryId(bizbillentryid);
                profitCenterCheckParam.setCalbilltype(calbilltype);
                profitCenterCheckParam.setAccountcosttype(accountCosttype);
                if (null == isProfitCenter) {
                    profitCenterCheckParam.setProfitCenter(false);
                } else {
                    profitCenterCheckParam.setProfitCenter(isProfitCenter.booleanValue());
                }
                if (null == isCalProfitCenter) {
                    profitCenterCheckParam.setCalProfitCenter(false);
                } else {
                    profitCenterCheckParam.setCalProfitCenter(isCalProfitCenter);
                }
                if (null == internalSupplierCompany) {
                    profitCenterCheckParam.setInternalSupplierCompany(false);
                } else {
                    profitCenterCheckParam.setInternalSupplierCompany(internalSupplierCompany);
                }
                if (null == internalCustomerCompany) {
                    profitCenterCheckParam.setInternalCustomerCompany(false);
                } else {
                    profitCenterCheckParam.setInternalCustomerCompany(internalCustomerCompany);
                }
                profitCenterCheckParam.setBizbilltype(bizentityobjectName);
                profitCenterCheckParam.setVirtualBill(isvirtualbill);
                long profitcenter = entry.getLong("profitcenter_id");
                profitCenterCheckParam.setProfitCenter(Long.valueOf(profitcenter));
                long cprofitcenter = entry.getLong("cprofitcenter_id");
                profitCenterCheckParam.setCprofitCenter(cprofitcenter);
                profitCenterCheckParam.setCostRecordEntryId(entryId);
                // Only entries that the helper adds to needGetPriceEidSet receive parameters
                // later, even when a price result exists for their business entry.
                ProfitCenterHelper.isGetProfitCenterAmountQty(profitCenterCheckParam, paramOrgMaps, paramProMaps,
                        needGetPriceEidSet);
            }
        }
        // A failure in either call, or while storing its results, is rethrown as a KDBizException
        // that carries only the localized message; the cause is not attached.
        if (!paramOrgMaps.isEmpty() || !paramProMaps.isEmpty()) {
            try {
                if (!paramOrgMaps.isEmpty()) {
                    logger.info("getIsmCostPrice is begin paramOrgMaps:{}", paramOrgMaps);
                    Map<Object, List<Object>> resultOrgMap = (Map<Object, List<Object>>)DispatchServiceHelper.invokeBizService(
                            "scmc", "ism", "SettlePriceRuleService", "getPriceInfoByCal", new Object[] { paramOrgMaps, "0" });
                    logger.info("getIsmCostPrice is end resultOrgMap:{}", resultOrgMap);
                    // Results are applied right after each call, so the "0" strings exist before
                    // the "1" segments are appended to them.
                    setIsmReslutInfos(bizentryIdIsVirMap, bizEntryIdBizIdMap, resultOrgMap, entryIdEntryDyMap, "0",
                            bizEntryIdEntryIdsMap, entryIdAccountCosttypeMap, needGetPriceEidSet);
                }
                if (!paramProMaps.isEmpty()) {
                    logger.info("getIsmCostPrice is begin paramProMaps:{}", paramProMaps);
                    Map<Object, List<Object>> resultProMap = (Map<Object, List<Object>>)DispatchServiceHelper.invokeBizService(
                            "scmc", "ism", "SettlePriceRuleService", "getPriceInfoByCal", new Object[] { paramProMaps, "1" });
                    logger.info("getIsmCostPrice is end resultProMap:{}", resultProMap);
                    setIsmReslutInfos(bizentryIdIsVirMap, bizEntryIdBizIdMap, resultProMap, entryIdEntryDyMap, "1",
                            bizEntryIdEntryIdsMap, entryIdAccountCosttypeMap, needGetPriceEidSet);
                }
            } catch (Throwable e) {
                String msg = ResManager.loadKDString("调用服务SettlePriceRuleService的方法getPriceInfoByCal失败。",
                        "ProfitCenterRecordCostHandle_5", "fi-cal-business", new Object[0]);
                throw new KDBizException(msg);
            }
        }
    }

    /**
     *
     * @param bizentryIdIsVirMap 业务单分录ID,是否虚拟单据
     * @param bizEntryIdBizIdMap 业务单分录ID,单据ID
     * @param resultMap 返回结构值
     * @param entryIdEntryDyMap 成本记录单分录
     * @param priceType 获取结算价类型
     *            设置结算价相关值
     */
    private void setIsmReslutInfos(Map<Long, Boolean> bizentryIdIsVirMap, Map<Long, Long> bizEntryIdBizIdMap,
            Map<Object, List<Object>> resultMap, Map<Long, DynamicObject> entryIdEntryDyMap, String priceType,
            Map<Long, Set<Long>> bizEntryIdEntryIdsMap, Map<Long, String> entryIdAccountCosttypeMap,
            Set<Long> needGetPriceEidSet) {
        // The response must hold a "fields" entry plus at least one business entry id key, and the
        // "fields" entry is skipped. Each value list is read by position: 0 price type, 1 settle
        // price source, 2 ratio, 3 fixed price, 4 currency id, 5 base unit id, 6 marked-up price,
        // 7 marked-up tax-inclusive price. Null prices and ratios become zero.
        if (resultMap != null && resultMap.size() >= 2) {
            for (Map.Entry<Object, List<Object>> entry : resultMap.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if ("fields".equals(key)) {
                    continue;
                }
                Long bizbillEntryId = Long.valueOf(key);
                List<Object> paramValuesList = entry.getValue();
                if (paramValuesList != null && !paramValuesList.isEmpty()) {
                    // For example, business entry 1001 with priceType "1" gets the key "1001_1",
                    // which handle and the pricing methods look up.
                    key = bizbillEntryId + "_" + priceType;
                    String ismPricetype = String.valueOf(paramValuesList.get(0));
                    String ismSettlePriceSrc = String.valueOf(paramValuesList.get(1));
                    this.ismPriceTypeSrcMap.put(key, ismPricetype + "_" + ismSettlePriceSrc);
                    BigDecimal ismAddnratio = (BigDecimal)paramValuesList.get(2);
                    if (null == ismAddnratio) {
                        ismAddnratio = BigDecimal.ZERO;
                    }
                    this.ismAddnratioMap.put(key, ismAddnratio);
                    BigDecimal ismAddnfixedPrice = (BigDecimal)paramValuesList.get(3);
                    if (null == ismAddnfixedPrice) {
                        ismAddnfixedPrice = BigDecimal.ZERO;
                    }
                    this.ismAddnfixedPriceMap.put(key, ismAddnfixedPrice);
                    Long ismCurrency = Long.valueOf(String.valueOf(paramValuesList.get(4)));
                    Long ismBaseunit = Long.valueOf(String.valueOf(paramValuesList.get(5)));
                    // Currency and unit are stored together as "currency_unit";
                    // getSettlePriceAmount splits them again.
                    this.ismCurrencyUnitMap.put(key, ismCurrency + "_" + ismBaseunit);
                    BigDecimal ismAddprice = (BigDecimal)paramValuesList.get(6);
                    if (null == ismAddprice) {
                        ismAddprice = BigDecimal.ZERO;
                    }
                    this.ismAddPriceMap.put(key, ismAddprice);
                    BigDecimal ismAddtaxandPrice = (BigDecimal)paramValuesList.get(7);
                    if (null == ismAddtaxandPrice) {
                        ismAddtaxandPrice = BigDecimal.ZERO;
                    }
                    this.ismAddtaxandPriceMap.put(key, ismAddtaxandPrice);
                    // Builds the 16 values in the order of the field names that setParamValue
                    // uses. The virtual and internal-supplier flags come first, then the eight
                    // rule values. The last six are empty cost price source, false material-cost
                    // and inter-settle flags, zero failure head and entry ids, and failure type 0.
                    List<Object> paramValues = new ArrayList<>();
                    paramValues.add(bizentryIdIsVirMap.get(bizbillEntryId));
                    paramValues.add(this.bizbillIdSupplierMap.get(bizEntryIdBizIdMap.get(bizbillEntryId)));
                    paramValues.add(ismPricetype);
                    paramValues.add(ismSettlePriceSrc);
                    paramValues.add(ismAddnratio);
                    paramValues.add(ismAddnfixedPrice);
                    paramValues.add(ismCurrency);
                    paramValues.add(ismBaseunit);
                    paramValues.add(ismAddprice);
                    paramValues.add(ismAddtaxandPrice);
                    paramValues.add(null);
                    paramValues.add(false);
                    paramValues.add(false);
                    paramValues.add(Long.valueOf(0L));
                    paramValues.add(Long.valueOf(0L));
                    paramValues.add(0);
                    Set<Long> entryIds = bizEntryIdEntryIdsMap.get(bizbillEntryId);
                    if (entryIds != null && entryIds.size() > 0) {
                        for (Long entryId : entryIds) {
                            String accountType = entryIdAccountCosttypeMap.get(entryId);
                            // C-type accounts ignore "0" results, and entries outside
                            // needGetPriceEidSet get nothing.
                            if (("C".equals(accountType) && "0".equals(priceType))
                                    || !needGetPriceEidSet.contains(entryId)) {
                                continue;
                            }
                            DynamicObject entryDy = entryIdEntryDyMap.get(entryId);
                            if (entryDy != null) {
                                String calparamstr = entryDy.getString("calparamstr");
                                // For "0", any existing string is thrown away and replaced. For
                                // "1", the new segment is appended after "##". For example, "A"
                                // from the "0" call plus "B" from the "1" call gives "A##B".
                                if ("0".equals(priceType)) {
                                    calparamstr = null;
                                }
                                if (StringUtils.isEmpty(calparamstr)) {
                                    String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(paramValues);
                                    entryDy.set("calparamstr", calParamValueStr);
                                } else {
                                    // 已有算法参数时以##拼接
                                    String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(paramValues);
                                    StringBuilder newCalparamstr = new StringBuilder();
                                    newCalparamstr.append(calparamstr);
                                    newCalparamstr.append("##");
                                    newCalparamstr.append(calParamValueStr);
                                    entryDy.set("calparamstr", newCalparamstr.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param bizentityobjectName 业务对象ID
     * @param isvirtualbill 是否虚拟单据
     * @param internalCompany 是否内部供应商公司
     * @param ismPricetype 多利润价格类型
     * @param ismSettlePriceSrc 多利润结算价来源
     * @param isTargetBill 是否目标单
     * @return
     * 是否是采购入库单的虚拟单且结算价来源为acp
     */
    private boolean isPurinbillVirInAcp(String bizentityobjectName, boolean isvirtualbill, boolean internalCompany,
            String ismPricetype, String ismSettlePriceSrc , boolean isTargetBill) {
        // Returns true only when all six conditions hold: a virtual purchase receipt, an internal
        // supplier, price type "0", source "acp", and an entry marked as a group target.
        if ("im_purinbill".equals(bizentityobjectName) && isvirtualbill && internalCompany&& "0".equals(ismPricetype)
                && "acp".equals(ismSettlePriceSrc)&& isTargetBill) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param recordDycs 计算记录
     *            初始化参数
     */
    private void initByRecordDys(DynamicObject[] recordDycs, Set<Long> sourceBizBillIds) {
        // Loads everything keyed by account or organization. That covers failure ids of linked
        // records and the transfer entry ids. Per account it covers cost type, precisions,
        // currency name, exchange rate table, book type and organization. It also covers the
        // organizations owning a C-type account and the profit-center flags from
        // ProfitCenterService. Accounts of linked records are included so
        // getNoSourceProfitBizEntryIds can resolve their organizations.
        Set<Long> costAccountIds = new HashSet<>(16);
        if (!this.bizGroupEIdCostAccountIdMap.isEmpty()) {
            costAccountIds.addAll(this.bizGroupEIdCostAccountIdMap.values());
        }

        // For A-type rows, the failure value "headId_entryId" and the parameter string are keyed
        // by the linked entry id. For C-type rows the failure value is keyed by business entry id
        // instead, which is how setFailueInnerSettleAmtB looks it up.
        if (!sourceBizBillIds.isEmpty()) {
            /**
             * 反写失败初始赋值
             */
            QFilter qf = new QFilter("bizbillid", "in", sourceBizBillIds);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "id,entry.id as entryId,entry.calparamstr as calparamstr,costaccount.accountcosttype as accountcosttype,entry.bizbillentryid as bizbillentryid",
                    qf.toArray(), null);
            // This uses the same close pattern as handle, so the data set is closed even when
            // reading a row fails.
            Throwable e = null;
            try {
                for (Row row : dataSet) {
                    Long eid = row.getLong("entryId");
                    Long headId = row.getLong("id");
                    Long bizEid = row.getLong("bizbillentryid");
                    String value = headId + "_" + eid;
                    String accountcosttype = row.getString("accountcosttype");
                    if ("A".equals(accountcosttype)) {
                        this.sourceEidFailueHeadEidMap.put(eid, value);
                        this.sourceEidFailueCalParamStrMap.put(eid, row.getString("calparamstr"));
                        this.sourceEidBizEidMap.put(row.getLong("entryId"), bizEid);
                    } else if ("C".equals(accountcosttype)) {
                        this.sourceEidFailueHeadEidMap.put(bizEid, value);
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dataSet != null) {
                    if (e != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        dataSet.close();
                    }
                }
            }
        }
        List<Long> calorgIds = new ArrayList<>(16);
        for (DynamicObject recordDyc : recordDycs) {
            // Every handled record's bill id joins the sharding range used by the batch updates.
            this.shardingBizBillIds.add(recordDyc.getLong("bizbillid"));
            long costAccountId = recordDyc.getLong("costaccount_id");
            costAccountIds.add(costAccountId);
            long calorgId = recordDyc.getLong("calorg_id");
            calorgIds.add(calorgId);
            // The cost-element setting is fetched once per account, not once per record.
            if (!this.calByCostElementMap.containsKey(costAccountId)) {
                Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                this.calByCostElementMap.put(costAccountId, calByCostElement);
            }
            String calbilltype = recordDyc.getString("calbilltype");
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            String datatype = recordDyc.getString("datatype");
            DynamicObjectCollection entryDycs = recordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                // Transfer receipts and issues with data type "A" are remembered. Several branches
                // treat them as always priced and never mark them failed.
                if ("IN".equals(calbilltype) && "im_transinbill".equals(bizentityobjectName)
                        && "A".equals(datatype)) {
                    this.transInEntryIds.add(entryDyc.getLong("id"));
                }
                if ("OUT".equals(calbilltype) && "im_transoutbill".equals(bizentityobjectName)
                        && "A".equals(datatype)) {
                    this.transOutEntryIds.add(entryDyc.getLong("id"));
                }
            }
        }
        // Precisions and currency name come from the currency of the account's calculation policy.
        // For accounts absent from the result, the price methods fall back to 10 decimal places.
        if (!costAccountIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costAccountIds);
            DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_bd_costaccount",
                    "id,accountcosttype,calpolicy.currency.amtprecision as amtprecision,calpolicy.currency.priceprecision as priceprecision,calpolicy.currency.name as currencyname,calpolicy.exratetable as exratetable,booktype,calorg",
                    filter.toArray(), null);
            for (Row account : costaccountDataSet) {
                this.accountCosttypeMap.put(account.getLong("id"), account.getString("accountcosttype"));
                this.amtPrecisionMap.put(account.getLong("id"), account.getInteger("amtprecision"));
                this.accountCurrencyNameMap.put(account.getLong("id"), account.getString("currencyname"));
                this.accountExratetableMap.put(account.getLong("id"), account.getLong("exratetable"));
                this.pricePrecisionMap.put(account.getLong("id"), account.getInteger("priceprecision"));
                Long booktype = account.getLong("booktype");
                this.accountBooktypeMap.put(account.getLong("id"), booktype);
                this.costaccountIdCalorgIdMap.put(account.getLong("id"), account.getLong("calorg"));
            }
        }
        /**有C类成本账簿的核算组织*/
        if (!this.costaccountIdCalorgIdMap.isEmpty()) {
            // An organization counts as having a C-type account when it owns one with status "C"
            // and enable "1". Only organizations of already known accounts are checked.
            QFilter filter = new QFilter("calorg", "in", this.costaccountIdCalorgIdMap.values());
            QFilter commonFilter = new QFilter("status", "=", "C");
            commonFilter.and("enable", "=", "1");
            filter.and(commonFilter);
            DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_bd_costaccount", "calorg,accountcosttype", filter.toArray(), null);
            for (Row account : costaccountDataSet) {
                String accountCosttype = account.getString("accountcosttype");
                if ("C".equals(accountCosttype)) {
                    this.calorgProfitCenterId.add(account.getLong("calorg"));
                }
            }
        }
        // Both flag maps are replaced wholesale by the service results, and a failure of either
        // call becomes a KDBizException.
        try {
            /**
             * 核算组织是否启用利润中心
             */
            this.orgIdProfitCenterMap = (Map<Long, Boolean>)DispatchServiceHelper.invokeBizService("fi", "cal",
                    "ProfitCenterService", "batchEnableProfitCenter", new Object[] { calorgIds });
            /**
             * 核算组织是否参与利润中心核算
             */
            this.orgIdCalProfitCenterMap = (Map<Long, Boolean>)DispatchServiceHelper.invokeBizService("fi", "cal",
                    "ProfitCenterService", "batchEnableCalProfitCenter", new Object[] { calorgIds });
        } catch (Throwable e) {
            String msg = ResManager.loadKDString(
                    "调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。",
                    "ProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]);
            throw new KDBizException(msg);
        }
        // 获取业务单分录ID及失败信息的map，处理失败用
        ProfitCenterCommomHelper.getBizBillEntryIdCompanyAmtMap(recordDycs, this.accountCosttypeMap,
                this.bizBillEidPurInOutEidMap, this.costRecordEidBizEidMap);
    }

    /**
     * 计算金额
     * @param exchangeRate 汇率
     * @param convertMode 转换方向
     * @param sourceAmount 原金额
     * @param amtPrecision 金额精度
     * @return 汇兑金额
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount,
            int amtPrecision) {
        // Mode "1" multiplies by the rate and any other mode divides; both round half-up to
        // amtPrecision. For example, 100 at rate 7.1 with precision 2 gives 710.00 in mode "1" and
        // 14.08 in mode "2". A null or zero amount, or a null rate, gives zero.
        BigDecimal targetAmount = BigDecimal.ZERO;
        if (sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        }
        if (exchangeRate != null) {
            if ("1".equals(convertMode)) {
                targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
            } else {
                targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
            }
        }
        return targetAmount;
    }


    /**
     * 汇兑金额
     * @param amount 原金额
     * @param exchangeRate 汇率
     * @param convertMode 转换方向
     * @param amtPrecision 精度
     * @param exchangeRate4sourceUSD 美元转目标币汇率
     * @param convertMode4sourceUSD 美元转目标币转换方向
     * @param exchangeRate4TargetUSD 原币转美元汇率
     * @param convertMode4TargetUSD 原币转美元转换方向
     * @return 汇兑金额
     */
    private BigDecimal convertAmount(BigDecimal amount, BigDecimal exchangeRate, String convertMode, int amtPrecision,
            BigDecimal exchangeRate4sourceUSD, String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD,
            String convertMode4TargetUSD) {
        // Uses the direct rate when there is one. Otherwise it converts to the intermediate
        // currency first and then on to the target, rounding after each step. For example, at
        // precision 2, 100 at 0.14 in mode "1" gives 14.00, and 14.00 at 7 gives 98.00.
        BigDecimal newAmount = amount;
        if (exchangeRate != null) {
            newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
        } else {
            newAmount = getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD,
                    getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision),
                    amtPrecision);
        }
        return newAmount;
    }

    /**
     *
     * @param recordDyc 成本记录单
     * @param entry 成本记录单分录
     * @param updateTransInDetailCostParams 成本记录单分录明细更新参数
     * @param updateTransInEntryCostParams 成本记录单分录更新参数
     *            按多利润结算价设置结算价、结算金额及成本
     */
    private void setProfitCenterCurrencySettlCost(DynamicObject recordDyc, DynamicObject entry, String setPriceType,
                        List<Object[]> updateTransInDetailCostParams, List<Object[]> updateTransInEntryCostParams, Set<Long> needDeleteGroupIds,
                        List<Object[]> updateTransInEntrySettleParams) {
        // Succeeds when the "_1" rule has a nonzero marked-up or tax-inclusive price, or when the
        // entry is a transfer receipt or issue. Then the settle price and amount from
        // getSettlePriceAmount go onto the entry. An inbound entry also takes profit-center cost
        // specification as its cost source and queues the settle values as its actual and material
        // cost. Otherwise the entry is marked failed with its business entry's failure string:
        // type 1 inbound, type 2 outbound.
        Long bizbillentryid = entry.getLong("bizbillentryid");
        String key = bizbillentryid + "_1";
        Long costAccountId = recordDyc.getLong("costaccount_id");
        Long entryId = entry.getLong("id");
        BigDecimal ismAddprice = this.ismAddPriceMap.get(key);// 加成价
        BigDecimal ismAddtaxandPrice = this.ismAddtaxandPriceMap.get(key);// 加成含税价
        String calbilltype = recordDyc.getString("calbilltype");
        if ((null != ismAddprice && ismAddprice.compareTo(BigDecimal.ZERO) != 0)
                || (null != ismAddtaxandPrice && ismAddtaxandPrice.compareTo(BigDecimal.ZERO) != 0)
                || transInEntryIds.contains(entryId) || transOutEntryIds.contains(entryId)) {
            // Both precisions default to 10 decimal places when the account has none loaded.
            Integer amtPrecision = 10;
            Integer pricePrecision = 10;
            if (this.amtPrecisionMap.get(costAccountId) != null) {
                amtPrecision = this.amtPrecisionMap.get(costAccountId);
            }
            if (this.pricePrecisionMap.get(costAccountId) != null) {
                pricePrecision = this.pricePrecisionMap.get(costAccountId);
            }
            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            if (null == baseqty) {
                baseqty = BigDecimal.ZERO;
            }
            // 结算价及金额
            BigDecimal intersettleprice = BigDecimal.ZERO;
            BigDecimal localsettleamount = BigDecimal.ZERO;
            // An empty result, which getSettlePriceAmount returns when the rule's unit differs
            // from the entry's base unit, leaves price and amount at zero.
            Map<String, BigDecimal> resultMap = getSettlePriceAmount(key, entry, recordDyc, pricePrecision, amtPrecision,
                    baseqty, costAccountId);
            if (resultMap != null && resultMap.size() > 0) {
                intersettleprice = resultMap.get("intersettleprice");
                if (null == intersettleprice) {
                    intersettleprice = BigDecimal.ZERO;
                }
                localsettleamount = resultMap.get("localsettleamount");
                if (null == localsettleamount) {
                    localsettleamount = BigDecimal.ZERO;
                }
            }
            entry.set("intersettleprice", intersettleprice);
            entry.set("localsettleamount", localsettleamount);
            if ("IN".equals(calbilltype)) {//入库按利润中心指定成本
                entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue()));
                entry.set("designatedcost", CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getDesignated());
                setParamValue(entry, false, true, CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue(), setPriceType, null, 0);
                // The detail row targets the material cost element, so the settle price becomes
                // that element's unit cost and the settle amount its cost.
                updateTransInDetailCostParams
                        .add(new Object[] { intersettleprice, localsettleamount, entryId, this.matEleId });
                updateTransInEntryCostParams.add(new Object[] { intersettleprice, localsettleamount, intersettleprice,
                        localsettleamount, entryId });
            } else {
                // Outbound entries keep their own cost; only the settle fields and the parameter
                // mode change.
                setParamValue(entry, false, false, null, setPriceType, null, 0);
            }
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            String datatype = recordDyc.getString("datatype");
            // A type "A" transfer issue with a linked target entry queues its group record for
            // deletion in handle.
            if ("OUT".equals(calbilltype) && "im_transoutbill".equals(bizentityobjectName) && "A".equals(datatype)) {
                Long outentryid = entry.getLong("id");
                Long transInBillEntryId = this.sourceIddescIdMap.get(outentryid);
                if (transInBillEntryId != null && transInBillEntryId != 0L) {
                    needDeleteGroupIds.add(this.sourceIdGroupIdMap.get(outentryid));
                }
            }
        } else {
            String failStr = this.bizBillEidPurInOutEidMap.get(bizbillentryid);
            logger.info("ProfitCenterRecordCostHandle setProfitCenterCurrencySettlCost bizbillentryid:"
                        + bizbillentryid + ",bizBillEidPurInOutEidMap:" + this.bizBillEidPurInOutEidMap + ",failStr:"
                        + failStr);
            if ("IN".equals(calbilltype)) {
                entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue()));
                entry.set("designatedcost", CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getDesignated());
                // Failure type 1 marks the inbound case; the outbound case below uses type 2 and
                // sets no cost source.
                setParamValue(entry, false, false,CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue(), setPriceType, failStr, 1);
            } else {
                setParamValue(entry, false, false, null, setPriceType, failStr, 2);
            }
        }
    }

    /**
     *
     * @param recordDyc 成本记录单
     * @param entry 成本记录单分录
     *            按结算价设置分录结算价及结算金额
     */
    private void setDiffCurrencySettlCost(DynamicObject recordDyc, DynamicObject entry, String setPriceType) {
        // An inbound entry with no nonzero marked-up price that is not a transfer is marked failed
        // with type 1, using this record's own "headId_entryId". Otherwise, when a "_1" rule
        // exists, the settle price and amount are computed, and a C-type inbound entry takes
        // profit-center cost specification. An outbound entry with no "_1" rule is left unchanged.
        Long bizbillentryid = entry.getLong("bizbillentryid");
        String key = bizbillentryid + "_1";
        Long costAccountId = recordDyc.getLong("costaccount_id");
        String calbilltype = recordDyc.getString("calbilltype");
        Long entryId = entry.getLong("id");
        BigDecimal ismAddprice = this.ismAddPriceMap.get(key);// 加成价
        BigDecimal ismAddtaxandPrice = this.ismAddtaxandPriceMap.get(key);// 加成含税价
        if (!((null != ismAddprice && ismAddprice.compareTo(BigDecimal.ZERO) != 0)
                || (null != ismAddtaxandPrice && ismAddtaxandPrice.compareTo(BigDecimal.ZERO) != 0)
                || this.transInEntryIds.contains(entryId) || this.transOutEntryIds.contains(entryId))
                && ("IN".equals(calbilltype))) {
            // The failure string points at this entry itself, not at a linked source.
            String failStr = recordDyc.getLong("id") + "_" + entryId;
            setParamValue(entry, false, false, null, setPriceType, failStr, 1);
        } else {
            if (this.ismAddPriceMap.containsKey(key) || this.ismAddtaxandPriceMap.containsKey(key)) {
                Integer amtPrecision = 10;
                Integer pricePrecision = 10;
                if (this.amtPrecisionMap.get(costAccountId) != null) {
                    amtPrecision = this.amtPrecisionMap.get(costAccountId);
                }
                if (this.pricePrecisionMap.get(costAccountId) != null) {
                    pricePrecision = this.pricePrecisionMap.get(costAccountId);
                }
                // 结算价及金额
                BigDecimal intersettleprice = BigDecimal.ZERO;
                BigDecimal localsettleamount = BigDecimal.ZERO;
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                if (null == baseqty) {
                    baseqty = BigDecimal.ZERO;
                }
                Map<String, BigDecimal> resultMap = getSettlePriceAmount(key, entry, recordDyc, pricePrecision,
                        amtPrecision, baseqty, costAccountId);
                if (resultMap != null && resultMap.size() > 0) {
                    intersettleprice = resultMap.get("intersettleprice");
                    if (null == intersettleprice) {
                        intersettleprice = BigDecimal.ZERO;
                    }
                    localsettleamount = resultMap.get("localsettleamount");
                    if (null == localsettleamount) {
                        localsettleamount = BigDecimal.ZERO;
                    }
                }
                // Transfer receipts keep their current settle price and amount, but still get the
                // cost source and parameter changes below.
                if (!this.transInEntryIds.contains(entryId)) {// 调拨入库分录不设置结算价及金额
                    entry.set("intersettleprice", intersettleprice);
                    entry.set("localsettleamount", localsettleamount);
                }
                String accountcosttype = this.accountCosttypeMap.get(costAccountId);
                if ("C".equals(accountcosttype) && "IN".equals(calbilltype)) {
                    entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue()));
                    entry.set("designatedcost", CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getDesignated());
                    setParamValue(entry, false, false, CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue(), setPriceType, null, 0);
                } else {
                    setParamValue(entry, false, false, null, setPriceType, null, 0);
                }
            }
        }
    }

    /**
     * @param entry 成本记录单分录
     * @param isintersettle 是否内部结算
     * @param ismaterialcost 是否带入材料成本
     * @param costpricesource 成本来源
     * @param setPriceType 0-单方核算设置 1、2-多利润处理模式
     * @param failStr 失败值
     * @param failtype 失败原因
     *            更新分录算法参数
     */
    private void setParamValue(DynamicObject entry, boolean isintersettle, boolean ismaterialcost, String costpricesource,
            String setPriceType, String failStr, int failtype) {
        // Edits the positional parameter list in calparamstr, counting from the end: -1 failure
        // type, -2 failure entry id, -3 failure head id, -4 inter-settle flag, -5 material-cost
        // flag, -6 cost price source. Flags and source are only ever set, never cleared, and an
        // empty string is left alone. When a plugin turns off the standard fallback, a call
        // carrying a nonzero failure type does nothing at all.
        if (!useStandardFallback && failtype != 0) {
            // 不使用外购成本带入规则时不记录失败信息
            return;
        }
        String calparamstr = entry.getString("calparamstr");
        if (!StringUtils.isEmpty(calparamstr)) {
            // A "##"-joined string holds several segments, and setPriceType decides which of them
            // survive.
            if (calparamstr.contains("##")) {
                String[] calparamstrAlls = calparamstr.split("##");
                StringBuilder calparamstrBuilder = new StringBuilder();
                if (calparamstrAlls != null && calparamstrAlls.length > 1) {
                    // These flags keep mode "1" to the first inner-organization segment and the
                    // first profit-center segment.
                    boolean isInnerOrgSettle = false;// 只处理一次
                    boolean isProfit = false;
                    for (String calparamstrAll : calparamstrAlls) {
                        if (!StringUtils.isEmpty(calparamstrAll)) {
                            List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamstrAll);
                            if (!calparamstrList.isEmpty()) {
                                if (failtype != 0) {
                                    calparamstrList.set(calparamstrList.size() - 1, failtype);// 设置失败原因
                                }
                                if (!StringUtils.isEmpty(failStr)) { // 重置失败
                                    String[] failStrArr = failStr.split("_");
                                    // failStr has the form "headId_entryId"; for example,
                                    // "123_456" sets failure head 123 and failure entry 456.
                                    calparamstrList.set(calparamstrList.size() - 2, Long.parseLong(failStrArr[1]));
                                    calparamstrList.set(calparamstrList.size() - 3, Long.parseLong(failStrArr[0]));
                                }
                                if (isintersettle) {
                                    calparamstrList.set(calparamstrList.size() - 4, isintersettle);
                                }
                                if (ismaterialcost) {
                                    calparamstrList.set(calparamstrList.size() - 5, ismaterialcost);
                                }
                                if (!StringUtils.isEmpty(costpricesource)) {
                                    calparamstrList.set(calparamstrList.size() - 6, costpricesource);
                                }
                                // In mode "0", each segment that is an inner-organization settle
                                // parameter replaces the whole string, so the last one wins and
                                // the others are dropped. If no segment matches, the string stays
                                // as it was.
                                if ("0".equals(setPriceType)) {// 单方核算
                                    if (CostRecCalParamHelper.isInnerOrgSettlePrice(
                                            "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                                            calparamstrList)) {// 内部交易参数
                                        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                                        entry.set("calparamstr", calParamValueStr);
                                    }
                                } else if ("1".equals(setPriceType)) {// 多利润
                                    // In mode "1", the string is rebuilt from the first
                                    // inner-organization segment and the first profit-center
                                    // segment, in their original order, each followed by "##".
                                    if (CostRecCalParamHelper.isInnerOrgSettlePrice(
                                            "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                                            calparamstrList)
                                            && !isInnerOrgSettle) {// 内部交易参数
                                        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                                        calparamstrBuilder.append(calParamValueStr);
                                        calparamstrBuilder.append("##");
                                        isInnerOrgSettle = true;
                                    }
                                    if (CostRecCalParamHelper.isProfitPrice(
                                            "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                                            calparamstrList) && !isProfit) {// 利润中心参数
                                        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                                        calparamstrBuilder.append(calParamValueStr);
                                        calparamstrBuilder.append("##");
                                        isProfit = true;
                                    }
                                } else if ("2".equals(setPriceType)) {// 多利润
                                    // Mode "2" works like mode "0" but keeps the profit-center
                                    // segment instead.
                                    if (CostRecCalParamHelper.isProfitPrice(
                                            "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                                            calparamstrList)) {
                                        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                                        entry.set("calparamstr", calParamValueStr);
                                    }
                                }
                            }
                        }
                    }
                    // Drops the trailing "##". For example, segments "X" and "Y" build "X##Y##",
                    // which is saved as "X##Y". If neither kind matched, the string is unchanged.
                    if ("1".equals(setPriceType) && calparamstrBuilder.length() > 0) {
                        entry.set("calparamstr", calparamstrBuilder.substring(0, calparamstrBuilder.length() - 2));
                    }
                }
            } else {
                // A single segment is edited and serialized again, whatever the mode.
                if (!StringUtils.isEmpty(calparamstr)) {
                    List<Object> calparamstrList = new ArrayList<>();
                    calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
                    if (!calparamstrList.isEmpty()) {
                        if (failtype != 0) {
                            calparamstrList.set(calparamstrList.size() - 1, failtype);// 设置失败原因
                        }
                        if (!StringUtils.isEmpty(failStr)) { // 重置失败
                            String[] failStrArr = failStr.split("_");
                            calparamstrList.set(calparamstrList.size() - 2, Long.parseLong(failStrArr[1]));
                            calparamstrList.set(calparamstrList.size() - 3, Long.parseLong(failStrArr[0]));
                        }
                        if (isintersettle) {
                            calparamstrList.set(calparamstrList.size() - 4, isintersettle);
                        }
                        if (ismaterialcost) {
                            calparamstrList.set(calparamstrList.size() - 5, ismaterialcost);
                        }
                        if (!StringUtils.isEmpty(costpricesource)) {
                            calparamstrList.set(calparamstrList.size() - 6, costpricesource);
                        }
                        String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                        entry.set("calparamstr", calParamValueStr);
                    }
                }
            }
        }
    }

    /**
     * 获取结算价及结算金额
     *
     * @param key
     * @param entry
     * @param recordDyc
     * @param pricePrecision
     * @param amtPrecision
     * @param baseqty
     * @return
     */
    private Map<String, BigDecimal> getSettlePriceAmount(String key, DynamicObject entry, DynamicObject recordDyc,
            Integer pricePrecision, Integer amtPrecision, BigDecimal baseqty, Long costAccountId) {
        // Works out the settle price from the "_1" rule prices and the settle amount from that
        // price times base quantity. Results are rounded to the given precisions. It handles same
        // currency and unit, and different currency with the same unit. When the units differ, the
        // map comes back empty.
        Map<String, BigDecimal> reaultMap = new HashMap<>(16);
        // 结算价及金额
        BigDecimal intersettleprice = BigDecimal.ZERO;
        BigDecimal localsettleamount = BigDecimal.ZERO;
        Long targetCurrency = recordDyc.getDynamicObject("localcurrency").getLong("id");
        Long localbaseunit = entry.getLong("baseunit_id");
        String currencyUnit = this.ismCurrencyUnitMap.get(key);
        // Both default to 1 when no rule currency and unit are stored, and are then compared with
        // the record's currency and the entry's base unit like real ids.
        Long srcCurrency = 1L;
        Long ismBaseunit = 1L;
        if (!StringUtils.isEmpty(currencyUnit)) { // 币别计价单位
            String[] ismCurrencyUnitArr = currencyUnit.split("_");
            if (ismCurrencyUnitArr != null && ismCurrencyUnitArr.length == 2) {
                srcCurrency = Long.valueOf(ismCurrencyUnitArr[0]);
                ismBaseunit = Long.valueOf(ismCurrencyUnitArr[1]);
            }
        }
        BigDecimal ismAddprice = this.ismAddPriceMap.get(key);// 加成价
        if (null == ismAddprice) {
            ismAddprice = BigDecimal.ZERO;
        }
        BigDecimal ismAddtaxandPrice = this.ismAddtaxandPriceMap.get(key);// 加成含税价
        if (null == ismAddtaxandPrice) {
            ismAddtaxandPrice = BigDecimal.ZERO;
        }

        // The tax-inclusive price wins. The plain marked-up price is used only when it is positive
        // and the tax-inclusive one is zero. For example, 10 and 11.3 give 11.3, while 10 and 0
        // give 10.
        intersettleprice = ismAddtaxandPrice;
        // 如果有结算含税价，取含税价格，不然取结算价格
        if (ismAddprice != null && ismAddprice.compareTo(BigDecimal.ZERO) > 0
                && (ismAddtaxandPrice == null || ismAddtaxandPrice.compareTo(BigDecimal.ZERO) == 0)) {
            intersettleprice = ismAddprice;
        }
        if (null == intersettleprice) {
            intersettleprice = BigDecimal.ZERO;
        }
        if (intersettleprice != null) {
            intersettleprice = intersettleprice.setScale(pricePrecision, RoundingMode.HALF_UP);
        }
        // （1）币别单位相同
        if (srcCurrency != null && targetCurrency != null && srcCurrency != 0L && targetCurrency != 0L
                && targetCurrency.equals(srcCurrency) && ismBaseunit != null && localbaseunit != null
                && ismBaseunit != 0L && localbaseunit != 0L && localbaseunit.equals(ismBaseunit)) {
            // With the same currency and unit, the amount is the rounded price times the base
            // quantity. For example, price 11.3, quantity 5 and amount precision 2 give 56.50.
            if (intersettleprice != null) {
                localsettleamount = intersettleprice.multiply(baseqty);
            }
            if (localsettleamount != null) {
                localsettleamount = localsettleamount.setScale(amtPrecision, RoundingMode.HALF_UP);
            }
            reaultMap.put("intersettleprice", intersettleprice);
            reaultMap.put("localsettleamount", localsettleamount);
        }
        // （2）币别不相同、单位相同，先换算结算价，再算金额
        if (srcCurrency != null && targetCurrency != null && srcCurrency != 0L && targetCurrency != 0L
                && !targetCurrency.equals(srcCurrency) && ismBaseunit != null && localbaseunit != null
                && ismBaseunit != 0L && localbaseunit != 0L && localbaseunit.equals(ismBaseunit)) {// 汇率转换
            // With a different currency and the same unit, the price is converted by exchangeAmt
            // at price precision before it is multiplied, so the amount is based on the converted
            // and rounded price.
            intersettleprice = exchangeAmt(intersettleprice, recordDyc, costAccountId, srcCurrency, targetCurrency,
                    pricePrecision);
            if (intersettleprice != null) {
                intersettleprice = intersettleprice.setScale(pricePrecision, RoundingMode.HALF_UP);
                localsettleamount = intersettleprice.multiply(baseqty);
            }
            if (localsettleamount != null) {
                localsettleamount = localsettleamount.setScale(amtPrecision, RoundingMode.HALF_UP);
            }
            reaultMap.put("intersettleprice", intersettleprice);
            reaultMap.put("localsettleamount", localsettleamount);
        }
        return reaultMap;

    }

    /**
     *
     * @param srcBillCost 原始金额
     * @param tarRecordDyc 目标成本记录，取汇率日期
     * @param costAccountId 成本账簿
     * @param srcCurrency 原始币别
     * @param targetCurrency 目标币别
     * @param pricePrecision 价格精度
     * @return
     */
    private BigDecimal exchangeAmt(BigDecimal srcBillCost, DynamicObject tarRecordDyc, Long costAccountId,
            Long srcCurrency, Long targetCurrency, Integer pricePrecision) {
        // 进行币别转换
        BigDecimal exchangeRate = null;
        // The rate date is the record's exratedate, or its bookdate when that is empty.
        Date date = tarRecordDyc.getDate("exratedate");
        if (null == date) {
            date = tarRecordDyc.getDate("bookdate");
        }
        Long exratetable = this.accountExratetableMap.get(costAccountId);
        // Direction "1" multiplies. A true result from getRateConversionConfig switches to "2",
        // which divides.
        String convertMode = "1";
        BigDecimal exchangeRate4TargetUSD = null;
        BigDecimal exchangeRate4sourceUSD = null;
        String convertMode4TargetUSD = null;
        String convertMode4sourceUSD = null;
        // Source currency id 0 converts at rate one without any lookup.
        if (srcCurrency == 0) {
            exchangeRate = BigDecimal.ONE;
        } else {
            boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrency, targetCurrency, date);
            if (isIndirect) {
                convertMode = "2";
            }
            logger.info("ProfitCenterRecordCostHandle setDiffCurrencySettlCost srcCurrency:" + srcCurrency
                    + ",targetCurrency:" + targetCurrency + ",exratetable:" + exratetable + ",date:" + date
                    + ",isIndirect:" + isIndirect);
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrency, targetCurrency, exratetable,
                    date, isIndirect);
        }
        logger.info("ProfitCenterRecordCostHandle setDiffCurrencySettlCost exchangeRate:" + exchangeRate);
        // With no direct rate, the code routes through currency id 6, which its own comment and
        // messages treat as US dollars. If either side already is that currency, there is no route
        // and a KDBizException names both currencies.
        if (exchangeRate == null) {
            if (srcCurrency == 6 || targetCurrency == 6) { // 美元
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString("取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，请先维护汇率表再重新执行。",
                                "ProfitCenterRecordCostHandle_4", "fi-cal-business", new Object[0]),
                        currency.getString("name"), this.accountCurrencyNameMap.get(costAccountId));
                throw new KDBizException(msg);
            }
            // 取价币转美元
            boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(srcCurrency, 6L, date);
            convertMode4TargetUSD = "1";
            if (isIndirect4TargetUSD) {
                convertMode4TargetUSD = "2";
            }
            // The first leg goes from the source currency to currency 6 and the second from
            // currency 6 to the target, each with its own direction setting.
            exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrency, 6L,
                    Long.valueOf(exratetable.toString()), date, isIndirect4TargetUSD);
            // 美元转目标币
            boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, targetCurrency, date);
            convertMode4sourceUSD = "1";
            if (isIndirect4sourceUSD) {
                convertMode4sourceUSD = "2";
            }
            exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, targetCurrency,
                    Long.valueOf(exratetable.toString()), date, isIndirect4sourceUSD);
            // If either leg has no rate, a KDBizException names the currencies involved, and the
            // user must add the rate before running again.
            if (exchangeRate4TargetUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString(
                                "取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且取价币“%3$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。",
                                "ProfitCenterRecordCostHandle_2", "fi-cal-business", new Object[0]),
                        currency.getString("name"), this.accountCurrencyNameMap.get(costAccountId),
                        currency.getString("name"));
                throw new KDBizException(msg);
            }
            if (exchangeRate4sourceUSD == null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrency, "bd_currency");
                String msg = String.format(
                        ResManager.loadKDString(
                                "取价币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且“美元”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。",
                                "ProfitCenterRecordCostHandle_3", "fi-cal-business", new Object[0]),
                        currency.getString("name"), this.accountCurrencyNameMap.get(costAccountId),
                        this.accountCurrencyNameMap.get(costAccountId));
                throw new KDBizException(msg);
            }
        }
        // pricePrecision is the rounding scale for each conversion step, because the converted
        // value is a price.
        srcBillCost = convertAmount(srcBillCost, exchangeRate, convertMode, pricePrecision, exchangeRate4sourceUSD,
                convertMode4sourceUSD, exchangeRate4TargetUSD, convertMode4TargetUSD);
        return srcBillCost;
    }

    /**
     *
     * @param noSourceProfitBizEntryId 源、目标核算组织是否有C类成本账簿不一致的目标业务单分录ID
     */
    private void getNoSourceProfitBizEntryIds(Set<Long> noSourceProfitBizEntryId) {
        // For each source-to-target entry pair, resolves both organizations through the account
        // maps. When exactly one of the two owns a C-type account, the target's business entry id
        // is added. For example, a source organization with one and a target without adds the
        // target's business entry.
        for (Map.Entry<Long, Long> entry : this.sourceIddescIdMap.entrySet()) {
            Long sourceCrEntryId = entry.getKey();
            Long sourcecostAccId = this.bizGroupEIdCostAccountIdMap.get(sourceCrEntryId);
            Long sourceCalorgId = this.costaccountIdCalorgIdMap.get(sourcecostAccId);
            Long descCrEntryId = entry.getValue();
            Long descCostAccId = this.bizGroupEIdCostAccountIdMap.get(descCrEntryId);
            Long descCalorgId = this.costaccountIdCalorgIdMap.get(descCostAccId);
            if ((!this.calorgProfitCenterId.contains(sourceCalorgId) && this.calorgProfitCenterId.contains(descCalorgId))
                    || (this.calorgProfitCenterId.contains(sourceCalorgId)
                            && !this.calorgProfitCenterId.contains(descCalorgId))) {
                Long descBizEntryId = this.costRecordEidBizEidMap.get(descCrEntryId);
                noSourceProfitBizEntryId.add(descBizEntryId);
            }
        }
    }

    /**
     *
     * @param entry 分录数据
     *            设置入库分录的内部结算参数或失败信息
     */
    private void setFailueInnerSettleAmtB(DynamicObject entry, Long bizbillentryid, Set<Long> noSourceProfitBizEntryId,
            List<Object[]> updateTransInEntrySettleParams) {
        // Applies when the pairing is mismatched and the entry is not a transfer receipt. Each
        // source linked to this entry then has its failure string written with failure type 3;
        // with several sources, the last write wins. Otherwise the entry is flagged for
        // inter-settlement.
        Long entryId = entry.getLong("id");
        if (noSourceProfitBizEntryId.contains(bizbillentryid) && !this.transInEntryIds.contains(entryId)) {
            // 按源分录标记失败信息
            for (Map.Entry<Long, Long> bizentry : this.sourceIddescIdMap.entrySet()) {
                Long descCrEntryId = bizentry.getValue();
                if (descCrEntryId.longValue() == entryId.longValue()) {
                    // The lookup goes through the source's business entry id, which is the key
                    // used for C-type linked rows in initByRecordDys.
                    Long descBizEntryId = this.sourceEidBizEidMap.get(bizentry.getKey());
                    String failStr = this.sourceEidFailueHeadEidMap.get(descBizEntryId);
                    logger.info("ProfitCenterRecordCostHandle B handle failStr:" + failStr);
                    setParamValue(entry, false, false, null, "1", failStr, 3);
                }
            }
        } else {
            setParamValue(entry, true, false, null, "1", null, 0);
        }
    }

    /**
     *
     * @param entryId 成本记录单分录ID
     *            按源分录失败信息生成源分录算法参数更新
     * @param updateCalParamValueParams 更新分录参数
     */
    private void setFailueInnerSettleAmtA(Long entryId, Long bizbillentryid, Set<Long> noSourceProfitBizEntryId,
            List<Object[]> updateCalParamValueParams) {
        // Uses the same mismatch test but writes back to the sources. Each linked source that is
        // not a transfer issue gets a string rebuilt by
        // CostRecCalParamHelper.getParamValuesByFailStr from its own failure string and parameter
        // string. The row is queued for the batch update in handle, and empty results are skipped.
        if (noSourceProfitBizEntryId.contains(bizbillentryid) && !transInEntryIds.contains(entryId)) {
            for (Map.Entry<Long, Long> bizentry : sourceIddescIdMap.entrySet()) {
                Long descCrEntryId = bizentry.getValue();
                if (descCrEntryId.longValue() == entryId.longValue() && !transOutEntryIds.contains(bizentry.getKey())) {
                    String failStr = this.sourceEidFailueHeadEidMap.get(bizentry.getKey());
                    logger.info("ProfitCenterRecordCostHandle A handle failStr:" + failStr);
                    String failCalParamStr = this.sourceEidFailueCalParamStrMap.get(bizentry.getKey());
                    logger.info("ProfitCenterRecordCostHandle A handle failCalParamStr:" + failCalParamStr);
                    String calparamstr = CostRecCalParamHelper.getParamValuesByFailStr(failStr, failCalParamStr);// 从失败值得到参数
                    logger.info("ProfitCenterRecordCostHandle A handle calparamstr:" + calparamstr);
                    if (!StringUtils.isEmpty(calparamstr)) {
                        updateCalParamValueParams.add(new Object[] { calparamstr, bizentry.getKey() });
                    }
                }
            }
        }
    }

    /**
     *
     * @param recordDycs 计算记录
     *            差异平帐逻辑
     *
     */
    private void getChargeOffEidCostPriceMap(DynamicObject[] recordDycs) {
        // Runs for inbound charge-off records on C-type accounts whose data type is not "A". It
        // finds the original records through their source bill and entry ids. For each charge-off
        // entry it keeps the original's settle price, settle amount, unit actual cost, actual cost
        // and parameter string, keyed by the charge-off entry id.
        Set<Long> chargeoffCostAccountIds = new HashSet<>(16);
        Set<Long> chargeoffSrcIds = new HashSet<>(16);
        Set<Long> chargeoffSrcEntryIds = new HashSet<>(16);
        Map<String, Long> srcbillentrySourceMap = new HashMap<>(16);
        for (DynamicObject recordDyc : recordDycs) {
            String calbilltype = recordDyc.getString("calbilltype");
            boolean ischargeoff = recordDyc.getBoolean("ischargeoff");
            String datatype = recordDyc.getString("datatype");
            long costAccountId = recordDyc.getLong("costaccount_id");
            chargeoffCostAccountIds.add(costAccountId);
            String accountcosttype = this.accountCosttypeMap.get(costAccountId);
            DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (ischargeoff && !datatype.equals("A") && "IN".equals(calbilltype) && "C".equals(accountcosttype)) {//入库冲销且账簿为C类成本类型
                    long bizbillId = recordDyc.getLong("bizbillid");
                    this.shardingBizBillIds.add(bizbillId);
                    long entryId = entry.getLong("id");
                    chargeoffSrcIds.add(entry.getLong("srcbillid"));
                    Long srcbillentryid = entry.getLong("srcbillentryid");
                    chargeoffSrcEntryIds.add(srcbillentryid);
                    // The key "accountId_sourceEntryId", for example "7_88" for account 7 and
                    // source entry 88, is matched against the original record's account and
                    // business entry.
                    String key = costAccountId + "_" + srcbillentryid;
                    srcbillentrySourceMap.put(key, entryId);
                }
            }
        }
        if (!chargeoffSrcEntryIds.isEmpty() && !chargeoffSrcIds.isEmpty()) {
            // Originals must share the account, be C-type, not have data type "A", be inbound and
            // already be charged off.
            QFilter qf = new QFilter("bizbillid", "in", chargeoffSrcIds);
            qf.and("costaccount", "in", chargeoffCostAccountIds);
            qf.and("costaccount.accountcosttype", "=", 'C');
            qf.and("entry.bizbillentryid", "in", chargeoffSrcEntryIds);
            qf.and("datatype", "!=", 'A');
            qf.and("calbilltype", "=", "IN");
            qf.and("ischargeoffed", "=", true);
            // 核算成本账簿ID,源头单据分录
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "costaccount,entry.bizbillentryid as bizbillentryid,entry.localsettleamount as localsettleamount,"
                            + "entry.intersettleprice as intersettleprice,entry.unitactualcost as unitactualcost,entry.actualcost as actualcost,entry.calparamstr as calparamstr",
                    qf.toArray(), null);
            Throwable e = null;
            try {
                for (Row row : dataSet) {
                    String key = row.getLong("costaccount") + "_" + row.getLong("bizbillentryid");
                    if (srcbillentrySourceMap.containsKey(key)) {
                        Map<String, BigDecimal> costPriceMap = new HashMap<>(16);
                        costPriceMap.put("localsettleamount", row.getBigDecimal("localsettleamount"));
                        costPriceMap.put("intersettleprice", row.getBigDecimal("intersettleprice"));
                        costPriceMap.put("unitactualcost", row.getBigDecimal("unitactualcost"));
                        costPriceMap.put("actualcost", row.getBigDecimal("actualcost"));
                        // A charge-off entry is found only through its key, so an original under
                        // another account never matches.
                        this.chargeOffEidCostPriceMap.put(srcbillentrySourceMap.get(key), costPriceMap);
                        this.chargeOffEidCalparamstrMap.put(srcbillentrySourceMap.get(key), row.getString("calparamstr"));
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dataSet != null) {
                    if (e != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        dataSet.close();
                    }
                }
            }
        }
    }

    /**
     *
     * @param updateTransInDetailCostParams
     * @param updateTransInEntryCostParams
     * @param calbilltype
     * @param datatype
     * @param ischargeoff
     * @param costRecordEntryId
     * @param entry
     *            处理差异平帐（设置实际结算价，结算金额，行数据的成本）
     */
    private void setChargeOffEidCostPrice(List<Object[]> updateTransInDetailCostParams,
            List<Object[]> updateTransInEntryCostParams, String calbilltype, String datatype, boolean ischargeoff,
            long costRecordEntryId, DynamicObject entry) {
        // Applies only to inbound charge-off entries whose data type is not "A" and whose original
        // has a single-segment parameter string that is a profit-center price not sourced from
        // "acp". The original's values are negated. Settle price and amount go into the material
        // element's detail row, and unit and total actual cost go into the entry row as both
        // actual and material cost. For example, 12.5 and 125 become -12.5 and -125.
        String calparamChargestr = this.chargeOffEidCalparamstrMap.get(costRecordEntryId);
        if (!StringUtils.isEmpty(calparamChargestr) && !calparamChargestr.contains("##")
                && "IN".equals(calbilltype) && !"A".equals(datatype) && ischargeoff) {
            List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamChargestr);
            if (calparamstrList != null && !calparamstrList.isEmpty()) {
                boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice(
                        "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                        calparamstrList);
                boolean isAcpSettleprice = CostRecCalParamHelper.isAcpSettleprice(
                        "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                        calparamstrList);
                if (isProfitPrice && !isAcpSettleprice) {
                    Map<String, BigDecimal> costPriceMap = this.chargeOffEidCostPriceMap.get(costRecordEntryId);
                    if (costPriceMap != null && !costPriceMap.isEmpty()) {
                        BigDecimal intersettleprice = costPriceMap.get("intersettleprice");
                        if (null == intersettleprice) {
                            intersettleprice = BigDecimal.ZERO;
                        }
                        intersettleprice = intersettleprice.negate();
                        BigDecimal localsettleamount = costPriceMap.get("localsettleamount");
                        if (null == localsettleamount) {
                            localsettleamount = BigDecimal.ZERO;
                        }
                        localsettleamount = localsettleamount.negate();
                        BigDecimal unitactualcost = costPriceMap.get("unitactualcost");
                        if (null == unitactualcost) {
                            unitactualcost = BigDecimal.ZERO;
                        }
                        unitactualcost = unitactualcost.negate();
                        BigDecimal actualcost = costPriceMap.get("actualcost");
                        if (null == actualcost) {
                            actualcost = BigDecimal.ZERO;
                        }
                        actualcost = actualcost.negate();
                        updateTransInDetailCostParams
                                .add(new Object[] { intersettleprice, localsettleamount, Long.valueOf(costRecordEntryId), this.matEleId });
                        updateTransInEntryCostParams.add(new Object[] { unitactualcost, actualcost, unitactualcost,
                                actualcost, Long.valueOf(costRecordEntryId) });
                        // The reversed entry is marked as profit-center cost specification, like
                        // the inbound entries priced in setProfitCenterCurrencySettlCost.
                        entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getDesignated());
                    }
                }
            }
        }
    }

    /**
     * 方法：initUseStandardFallback 利润中心处理入库属性是否使用外购成本带入规则，默认使用
     */
    private void initUseStandardFallback() {
        //1.处理扩展逻辑
        PluginProxy<IProfitCenterCostRecordEx> pluginProxy = PluginProxy.create(null,
                IProfitCenterCostRecordEx.class, "FI_CAL_PROFITCENTER_COSTRECORD", null);
        // Only the first plugin result counts, and only an explicit false turns the fallback off.
        // With no plugins, or a null or true result, failures keep being recorded.
        if (pluginProxy.getPlugins().size() > 0) {
            List<Boolean> resultList = pluginProxy
                    .callReplace(plugin -> (plugin).isUseStandardFallback());
            if (resultList != null && !resultList.isEmpty() && Boolean.FALSE.equals(resultList.get(0))) {
                useStandardFallback = false;
            }
        }
    }
}
