/*
 * Builds the query filters, currency conversions, cost-type lookups and error records that group
 * cost accounting uses to generate data from legal-entity bills. getDataQFilter is the entry point
 * for selection. It turns the GroupAcctGenContext into an audited-bill filter for either cost
 * adjustment bills or cost records. When the group data model parameter is on, it adds a "needs
 * generation" filter from getNeedGenFilter4Adj or getNeedGenFilter4CostRec. Amounts flow from
 * getCalCost or getCalUnitCost through convertAmount into getTargetAmount. The three cost-type
 * lookups share getBillOrgs and ParamsHelper.getCostTypeByOrg keyed by "costaccount@org", and try
 * the storage org before the accounting org. writeCreateTimeDycs collects generation-time rows and
 * hands each batch to saveCreateTimeDycs, which deletes earlier rows before saving.
 */
package kd.fi.cal.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.groupacct.GroupAcctBillExcludeHelper;
import kd.fi.cal.business.groupacct.GroupAcctErrorLogHelper;
import kd.fi.cal.business.groupacct.GroupAcctGenContext;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.fi.cal.extpoint.costrecord.ICalSynGroupBillEx;

public class GroupAcctDataHelper {

    private static final Log logger = LogFactory.getLog(GroupAcctDataHelper.class);

    /**
     * isAdOrDiff selects cost adjustment bills (filtered on createtype and entryentity.owner) when
     * true, and cost records (bizentityobject, billno, isinitbill, issplitcreate, entry.owner)
     * when false. Conditions are added to dataQfilter by and calls whose return value is ignored,
     * so the filter is built up on that one object. Context sets that are null or empty add no
     * condition, except the owner set, which is always applied.
     */
    public static QFilter getDataQFilter(boolean isAdOrDiff, final GroupAcctGenContext ctx) {
        QFilter dataQfilter = new QFilter("billstatus", "=", 'C');
        //成本调整单
        if (isAdOrDiff) {
            Set<String> createTypes = ctx.getCreateTypes();
            if (createTypes != null && !createTypes.isEmpty()) {
                dataQfilter.and("createtype", "in", createTypes);
            } else {
                // With no create types in the context, the filter falls back to a fixed list of
                // six create-type codes instead of leaving createtype open.
                Set<String> allCreateTypes = new HashSet<>(16);
                allCreateTypes.add("B");
                allCreateTypes.add("U");
                allCreateTypes.add("I");
                allCreateTypes.add("D");
                allCreateTypes.add("J");
                allCreateTypes.add("B-A1");
                dataQfilter.and("createtype", "in", allCreateTypes);
            }
        }
        Set<Long> mainAcctIds = ctx.getMainAcctIds();
        if (mainAcctIds != null && mainAcctIds.size() > 0) {
            dataQfilter.and("costaccount", "in", mainAcctIds);
        }
        Set<Long> mainAcctCalOrdIds = ctx.getMainAcctCalOrdIds();
        if (mainAcctCalOrdIds != null && mainAcctCalOrdIds.size() > 0) {
            dataQfilter.and("calorg", "in", mainAcctCalOrdIds);
        }
        Date starDate = ctx.getStarDate();
        if (starDate != null) {
            dataQfilter.and("bookdate", ">=", starDate);
        }
        Date endDate = ctx.getEndDate();
        if (endDate != null) {
            dataQfilter.and("bookdate", "<=", endDate);
        }
        //成本核算
        if (!isAdOrDiff) {
            Set<String> bizObjEntities = ctx.getBizObjEntities();
            if (bizObjEntities != null && bizObjEntities.size() > 0) {
                dataQfilter.and("bizentityobject", "in", bizObjEntities);
            }
            Set<String> billNos = ctx.getBillNos();
            if (billNos != null && billNos.size() > 0) {
                dataQfilter.and("billno", "in", billNos);
            }
            //过滤期初单据
            dataQfilter.and("isinitbill", "=", Boolean.FALSE);
        }
        // ctx.getBillNos() is dereferenced there without a null check, so the context must supply
        // a set, possibly empty.
        addBillNoAndIdFilter(dataQfilter, ctx);

        //是否生单需要过滤
        boolean groupdatamodel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GROUP_ACCTDATA_MODEL);
        if (isAdOrDiff) {
            if (groupdatamodel) {
                QFilter needGenF = getNeedGenFilter4Adj(ctx);
                dataQfilter.and(needGenF);
            }
            // Adjustment bills keep their owner in the entryentity collection, while cost records
            // use entry, so the owner path differs by branch.
            dataQfilter.and("entryentity.owner", "in", ctx.getAllRelOwnerIds());
        } else {
            if (groupdatamodel) {
                QFilter needGenF = getNeedGenFilter4CostRec(ctx);
                dataQfilter.and(needGenF);
            }
             // Records created by splitting are left out of cost-record generation.
             QFilter splitQfi = new QFilter("issplitcreate", "=", false);
             dataQfilter.and(splitQfi);
            dataQfilter.and("entry.owner", "in", ctx.getAllRelOwnerIds());
        }

        return dataQfilter;
    }

    /**
     * The result is an OR of three cases: bills that are not purchase, outsourcing-in or sales-out
     * types; purchase or outsourcing-in bills whose balance supplier is not an inner supplier; and
     * sales-out bills whose balance customer is not an inner customer. Optional plugin bill types
     * then add inner-party purchase and sales cases. Internal transfer entities are excluded after
     * that. The per-entity bill-type filter from buildExtGenCoRecordBilltypeFilter is combined
     * last.
     */
    private static QFilter getNeedGenFilter4CostRec(final GroupAcctGenContext ctx) {
        //有外部是否生单扩展，按外部扩展走
        GroupAcctBillExcludeHelper helper = new GroupAcctBillExcludeHelper();
        if (helper.isHasExt()) {
            return null;
        }

        //1、采购入库和委外入库的供应方为外部供应商的，认为需要重新下推生单
        Set<String> purOmBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        // The set returned for purbiztype is extended in place with the outsourcing-in entity
        // numbers, so purOmBills covers both bill families.
        purOmBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        QFilter purBillFilter = new QFilter("bizentityobject", "in", purOmBills);//外部采购入库
        QFilter notInnerSupF = new QFilter("entry.balancesupplier", "not in", ctx.getInnerSupIds());
        purBillFilter.and(notInnerSupF);

        //2、销售出库且为外部客户的销售出库，认为需要重新下推生单
        String[] salBills = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
        Set<String> salBillSet = new HashSet<>(Arrays.asList(salBills));
        QFilter salBillFilter = new QFilter("bizentityobject", "in", salBillSet);//外部销售出库
        QFilter notInnerCusF = new QFilter("entry.balancecustomer", "not in", ctx.getInnerCusIds());
        salBillFilter.and(notInnerCusF);

        //3、其他单据不按供应商、客户过滤
        Set<String> notFilterBill = new HashSet<>(16);
        notFilterBill.addAll(purOmBills);
        notFilterBill.addAll(salBillSet);
        QFilter notFilterBillF = new QFilter("bizentityobject", "not in", notFilterBill);

        QFilter needGenF = notFilterBillF.or(purBillFilter).or(salBillFilter);

        //4、单据类型扩展
        GroupAcctBillExcludeHelper excludeHelper = new GroupAcctBillExcludeHelper();
        if (excludeHelper.isHasGroupBillTypeExt()) {
            //a、扩展指定单据类型的内部供应商采购入库也需要生单
            Set<Long> billtypeInIdSet = new HashSet<>(16);
            PluginProxy<ICalSynGroupBillEx> synInpluginProxy =
                    PluginProxy.create(null, ICalSynGroupBillEx.class, "FI_CAL_GROUPBILLTYPEEX_EXCLUDE", null);
            // callReplace gathers one result per registered plugin, and a null result becomes an
            // empty set so that the merge below cannot hit a null.
            List<Set<Long>> billtypeInIdList = synInpluginProxy.callReplace(plugin -> {
                Set<Long> billtypeIds = plugin.getGenCoRecordInBilltype();
                billtypeIds = billtypeIds == null ? Collections.emptySet() : billtypeIds;
                return billtypeIds;
            });
            billtypeInIdList.forEach(set -> {
                billtypeInIdSet.addAll(set);
            });
            logger.info("getNeedGenFilter4CostRec billtypeInIdSet:" + billtypeInIdSet);
            // With plugin bill types present, purchase or outsourcing-in bills of those types pass
            // even for inner suppliers. The branch is ORed onto needGenF without reassigning it.
            if (billtypeInIdSet.size() > 0) {
                QFilter purBillTypeFilter = new QFilter("bizentityobject", "in", purOmBills);
                purBillTypeFilter.and("billtype", "in", billtypeInIdSet);
                QFilter innerSupF = new QFilter("entry.balancesupplier", "in", ctx.getInnerSupIds());//内部供应商的采购入库才不过滤
                purBillTypeFilter.and(innerSupF);
                needGenF.or(purBillTypeFilter);
            }
            //b、扩展指定单据类型的内部客户销售出库也需要生单
            Set<Long> billtypeOutIdSet = new HashSet<>(16);
            PluginProxy<ICalSynGroupBillEx> synOutpluginProxy =
                    PluginProxy.create(null, ICalSynGroupBillEx.class, "FI_CAL_GROUPBILLTYPEEX_EXCLUDE", null);
            List<Set<Long>> billtypeOutIdList = synOutpluginProxy.callReplace(plugin -> {
                Set<Long> billtypeIds = plugin.getGenCoRecordOutBilltype();
                billtypeIds = billtypeIds == null ? Collections.emptySet() : billtypeIds;
                return billtypeIds;
            });
            billtypeOutIdList.forEach(set -> {
                billtypeOutIdSet.addAll(set);
            });
            logger.info("getNeedGenFilter4CostRec billtypeOutIdSet:" + billtypeOutIdSet);
            // This mirrors the purchase branch for sales-out bills of plugin-listed types whose
            // balance customer is an inner customer.
            if (billtypeOutIdSet.size() > 0) {
                QFilter salBillTypeFilter = new QFilter("bizentityobject", "in", salBillSet);
                salBillTypeFilter.and("billtype", "in", billtypeOutIdSet);
                QFilter innerCusF = new QFilter("entry.balancecustomer", "in", ctx.getInnerCusIds());//内部客户销售出库才不过滤
                salBillTypeFilter.and(innerCusF);
                needGenF.or(salBillTypeFilter);
            }
        }

        //内部调拨单据
        Set<String> nogenObjects = new HashSet<>(16);
        nogenObjects.add("im_transdirbill");
        nogenObjects.add("im_locationtransfer");
        nogenObjects.add("im_transoutbill");
        nogenObjects.add("im_transinbill");
        // These four inventory transfer entities never pass the filter as built up to this point.
        needGenF.and("bizentityobject", "not in", nogenObjects);

        // ========== 扩展：其他业务生单的（不区分业务类型） ==========
        QFilter extGenF = buildExtGenCoRecordBilltypeFilter();
        if (extGenF != null) {
            needGenF = needGenF.or(extGenF);
        }

        return needGenF;
    }

    /**
     * 构建扩展单据类型过滤器
     * @return 扩展单据类型过滤器
     */
    private static QFilter buildExtGenCoRecordBilltypeFilter() {
        // Plugin maps are merged per bizentityobject by union of their bill-type ids, skipping
        // blank keys and null or empty id sets. Each entry then becomes (bizentityobject = key AND
        // billtype in ids), and the entries are ORed together. For example, {x:[1]} and {x:[2],
        // y:[3]} merge to x→{1,2}, y→{3}. The method returns null when there is no plugin, no
        // result, or nothing usable after merging.
        PluginProxy<ICalSynGroupBillEx> pluginProxy =
                PluginProxy.create(null, ICalSynGroupBillEx.class, "FI_CAL_GROUPBILLTYPEEX_EXCLUDE", null);

        if (pluginProxy.getPlugins().isEmpty()) {
            return null;
        }

        List<Map<String, Set<Long>>> resultList = pluginProxy.callReplace(plugin -> {
            Map<String, Set<Long>> map = plugin.getGenCoRecordBilltypeMap();
            return map == null ? Collections.emptyMap() : map;
        });

        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        // 合并所有插件返回的结果
        Map<String, Set<Long>> mergedMap = new HashMap<>(16);
        for (Map<String, Set<Long>> billtypeMap : resultList) {
            if (billtypeMap == null || billtypeMap.isEmpty()) {
                continue;
            }
            billtypeMap.forEach((bizentityobject, billtypeIds) -> {
                if (!StringUtils.isEmpty(bizentityobject) && billtypeIds != null && !billtypeIds.isEmpty()) {
                    mergedMap.computeIfAbsent(bizentityobject, key -> new HashSet<>(16)).addAll(billtypeIds);
                }
            });
        }

        if (mergedMap.isEmpty()) {
            return null;
        }

        // 构建过滤器
        QFilter extGenF = null;
        for (Map.Entry<String, Set<Long>> entry : mergedMap.entrySet()) {
            QFilter itemFilter = new QFilter("bizentityobject", "=", entry.getKey());
            itemFilter.and("billtype", "in", entry.getValue());
            extGenF = extGenF == null ? itemFilter : extGenF.or(itemFilter);
        }

        return extGenF;
    }

    private static QFilter getNeedGenFilter4Adj(final GroupAcctGenContext ctx) {
        if (new GroupAcctBillExcludeHelper().isHasExt()) {
            return null;
        }
        // 费用暂估,费用分摊,采购调价暂估,费用分摊红冲的调整单
        QFilter notFilterBillF = new QFilter("createtype", "in",
                Arrays.asList(CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(),
                        CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(),
                        CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue(),
                        CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue()));
        //采购核销，委外核销中供应商为外部供应商的需要重新生单
        QFilter createTypeF = new QFilter("createtype", "in",
                Arrays.asList(CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue(),
                        CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue()));
        // Purchase and outsourcing write-off bills need generation only when the counterparty type
        // is bd_supplier and that supplier is not an inner supplier.
        createTypeF.and("cstype", "=", "bd_supplier");
        QFilter notInnerSupF = new QFilter("custsupplier", "not in", ctx.getInnerSupIds());
        createTypeF.and(notInnerSupF);
        QFilter needGenF = notFilterBillF.or(createTypeF);
        return needGenF;
    }

    /**
     * Each field with a non-empty alias is appended as "fieldPath as fieldKey," and the trailing
     * comma is then dropped. If no field qualifies, the last character already in the builder is
     * removed instead, and an empty builder makes deleteCharAt throw.
     */
    public static void getAllSelectStrs(StringBuilder selectSbStr, String entity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> fieldInfo : allFields.entrySet()) {
            String fieldKey = fieldInfo.getKey();
            IDataEntityProperty prop = fieldInfo.getValue();
            if (StringUtils.isEmpty(prop.getAlias())) {
                continue;
            }
            String fieldPath = CommonUtils.getFieldPath(entity, fieldKey);
            selectSbStr.append(fieldPath).append(" as ").append(fieldKey).append(",");
        }
        selectSbStr.deleteCharAt(selectSbStr.length() - 1);
    }

    private static void addBillNoAndIdFilter(QFilter acctIdF, final GroupAcctGenContext ctx) {
        //单据按照单号过滤
        if (ctx.getBillNos().size() > 0) {
            acctIdF.and("billno", "in", ctx.getBillNos());
        }
    }

    /**
     * Same currency only rounds to amtPrecision with HALF_UP. Different currencies use the direct
     * rate when it is present. Otherwise the amount is converted in two steps, first with
     * exchangeRate4TargetUSD and its mode, then with exchangeRate4sourceUSD and its mode, and the
     * intermediate value is rounded to amtPrecision. Example: 100 at direct rate 7.1 and precision
     * 2 gives 710.00 in mode "1" and 14.08 in any other mode.
     */
    public static BigDecimal convertAmount(BigDecimal amount, boolean isSameLocalCurrency, BigDecimal exchangeRate, String convertMode,
                                           int amtPrecision, String convertMode4TargetUSD, String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD,
                                           BigDecimal exchangeRate4sourceUSD) {
        BigDecimal newAmount = amount;
        if (!isSameLocalCurrency) {
            if (exchangeRate != null) {
                newAmount = getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
            } else {
                newAmount = getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD, getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision), amtPrecision);
            }
        } else {
            newAmount = newAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        return newAmount;
    }

    /**
     * Mode "1" multiplies and rounds. Any other mode divides at amtPrecision with HALF_UP, and a
     * zero rate in that mode throws ArithmeticException. A null or zero amount, or a null rate,
     * yields 0 unscaled.
     */
    private static BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount, int amtPrecision) {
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
     * The key column is read with null treated as 0, rounded or converted to amtPrecision, then
     * divided by baseqty at scale 10. Example: 100.005 at precision 2 becomes 100.01, and with
     * baseqty 3 the result is 33.3366666667. A null or zero baseqty makes the division fail.
     */
    public static BigDecimal getCalUnitCost(int size, Row row, boolean isSameLocalCurrency, BigDecimal exchangeRate, String convertMode,
                                            String convertMode4TargetUSD, String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD,
                                            BigDecimal exchangeRate4sourceUSD, int amtPrecision, String key) {
        BigDecimal unitaActualcost = BigDecimal.ZERO;
        BigDecimal actualcost = row.getBigDecimal(key); //本币核算成本
        if (actualcost == null) {
            actualcost = BigDecimal.ZERO;
        }
        if (isSameLocalCurrency) {//等于本位币
            actualcost = actualcost.setScale(amtPrecision, RoundingMode.HALF_UP);
            unitaActualcost = actualcost.divide(row.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP);
        } else {
            actualcost = convertAmount(actualcost, isSameLocalCurrency, exchangeRate, convertMode, amtPrecision,
                    convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD);
            unitaActualcost = actualcost.divide(row.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP);
        }
        return unitaActualcost;
    }

    /**
     * This is the total-cost counterpart of getCalUnitCost: the same read, null-to-zero and
     * rounding or conversion steps, with no division by quantity.
     */
    public static BigDecimal getCalCost(Row row, boolean isSameLocalCurrency, BigDecimal exchangeRate, String convertMode,
                                        String convertMode4TargetUSD, String convertMode4sourceUSD, BigDecimal exchangeRate4TargetUSD,
                                        BigDecimal exchangeRate4sourceUSD, int amtPrecision, String key) {
        BigDecimal calactualcost = row.getBigDecimal(key);
        if (calactualcost == null) {
            calactualcost = BigDecimal.ZERO;
        }
        if (isSameLocalCurrency) {//等于本位币
            calactualcost = calactualcost.setScale(amtPrecision, RoundingMode.HALF_UP);
        } else {
            //汇率转换
            calactualcost = convertAmount(calactualcost, isSameLocalCurrency, exchangeRate, convertMode, amtPrecision,
                    convertMode4TargetUSD, convertMode4sourceUSD, exchangeRate4TargetUSD, exchangeRate4sourceUSD);
        }
        return calactualcost;
    }

    /**
     * Ids are de-duplicated first, then the updatebal operation runs on the entity in chunks of
     * 1000 ids. An empty array runs nothing.
     */
    public static void updatebal(DynamicObject[] infos, String entity) {
        Set<Long> newIdSet = new HashSet<>(infos.length);
        for (DynamicObject info : infos) {
            newIdSet.add(info.getLong("id"));
        }
        if (newIdSet.size() > 0) {
            //更新成本传递状态
            OperateOption operateOption = OperateOption.create();
            Lists.partition(Lists.newArrayList(newIdSet), 1000).forEach(list -> {
                OperationServiceHelper.executeOperate("updatebal", entity, list.toArray(), operateOption);
            });
        }
    }

    /**
     * Only bills with at least one entry of accounttype "D", or at least one entry under an
     * accounting org whose isgetstdcost parameter is true, are checked; other bills are skipped.
     * Matched cost types are returned as a set. A bill with no valid cost type is logged to the
     * collector and its id added to errIds and deleteStandIdSet. The isgetstdcost parameter is
     * unboxed, so it must not be null.
     */
    public static Set<Long> checkCostTypeByOrgAndBookDate(DynamicObject[] bills, Collector collector, Set<Long> errIds, RowMeta resultRowMeta,
                                                          String errorMsg, Set<Long> deleteStandIdSet, Map<Long, Long> bizIdLeaIdMap) {
        Set<Long> costTypeIdSet = new HashSet<>(16);

        if (bills == null || bills.length < 1) {
            return costTypeIdSet;
        }

        Set<Long> orgSet = getBillOrgs(bills);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);

        for (DynamicObject bill : bills) {
            Boolean isgetstdcost = (Boolean) ParamsHelper.getAppParam(bill.getLong("calorg"), "isgetstdcost");
            // 始终用单据业务日期匹配标准成本类型（业务日期=审核日期，会计期间=账簿日期）
            Date bizDate = bill.getDate("auditdate") == null ? new Date() : bill.getDate("auditdate");
            Date bookDate = bill.getDate("bookdate") == null ? new Date() : bill.getDate("bookdate");
            bizDate = CostTypeHelper.getStandardCostDate(bizDate, bookDate);
            String costAccountId = String.valueOf(bill.getLong("costaccount"));
            String calOrgId = String.valueOf(bill.getLong("calorg"));
            String calOrgKey = costAccountId + "@" + calOrgId;
            String storageOrgId = String.valueOf(bill.getLong("storageorgunit"));

            boolean isHasStdAccountType = false;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String costAccountType = entry.getString("accounttype");
                //只处理标准成本核算的分录，或取标准成本的组织
                if ("D".equals(costAccountType) || isgetstdcost) {
                    isHasStdAccountType = true;
                }
            }
            if (isHasStdAccountType) {
                String storageOrgKey = costAccountId + "@" + storageOrgId;
                DynamicObject costTypeInfo = null;
                Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
                if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                    // The validity window is exclusive at both ends: a date equal to effectdate or
                    // invaliddate does not match. The first match in set iteration order wins.
                    for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {//库存组织
                        Date effectdate = storageOrgCostType.getDate("effectdate");// 生效日期
                        Date invaliddate = storageOrgCostType.getDate("invaliddate");// 失效日期
                        if (effectdate.before(bizDate) && invaliddate.after(bizDate)) {
                            costTypeInfo = storageOrgCostType;
                            break;
                        }
                    }
                }
                // 如果找不到此成本日期对应的库存组织成本类型，直接找核算组织的成本类型
                if (costTypeInfo == null) {
                    Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                    if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                        for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                            Date effectdate = calOrgCostType.getDate("effectdate");// 生效日期
                            Date invaliddate = calOrgCostType.getDate("invaliddate");// 失效日期
                            if (effectdate.before(bizDate) && invaliddate.after(bizDate)) {
                                costTypeInfo = calOrgCostType;
                                break;
                            }
                        }
                    }
                }
                if (costTypeInfo == null) {
                    new GroupAcctErrorLogHelper().collectNewRowByDy(collector, bill, errIds, resultRowMeta, errorMsg, bizIdLeaIdMap);
                    errIds.add(bill.getLong("id"));
                    deleteStandIdSet.add(bill.getLong("id"));
                } else {
                    costTypeIdSet.add(costTypeInfo.getLong("costtype.id"));
                }
            }
        }
        return costTypeIdSet;
    }

    /**
     * Every bill id starts mapped to 0, so bills without a matching cost type stay at 0 rather
     * than being absent. The lookup matches cost types the same way as
     * checkCostTypeByOrgAndBookDate, but without the standard-cost entry check or error logging.
     */
    public static Map<Long, Long> getCostTypeByBillAndBookDate(DynamicObject[] bills) {
        Map<Long, Long> costTypeIdMap = new HashMap<>(16);
        if (bills == null || bills.length < 1) {
            return costTypeIdMap;
        }

        for (DynamicObject bill : bills) {
            costTypeIdMap.put(bill.getLong("id"), 0L);
        }

        Set<Long> orgSet = getBillOrgs(bills);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);

        for (DynamicObject bill : bills) {
            // 始终用单据业务日期匹配标准成本类型（业务日期=审核日期，会计期间=账簿日期）
            Date bizDate = bill.getDate("auditdate") == null ? new Date() : bill.getDate("auditdate");
            Date bookDate = bill.getDate("bookdate") == null ? new Date() : bill.getDate("bookdate");
            bizDate = CostTypeHelper.getStandardCostDate(bizDate, bookDate);
            String costAccountId = String.valueOf(bill.getLong("costaccount"));
            String calOrgId = String.valueOf(bill.getLong("calorg"));
            String calOrgKey = costAccountId + "@" + calOrgId;
            String storageOrgId = String.valueOf(bill.getLong("storageorgunit"));
            String storageOrgKey = costAccountId + "@" + storageOrgId;
            DynamicObject costTypeInfo = null;
            Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
            if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
                    Date effectdate = storageOrgCostType.getDate("effectdate");// 生效日期
                    Date invaliddate = storageOrgCostType.getDate("invaliddate");// 失效日期
                    if (effectdate.before(bizDate) && invaliddate.after(bizDate)) {
                        costTypeInfo = storageOrgCostType;
                        break;
                    }
                }
            }
            // 如果找不到此成本日期对应的库存组织成本类型，直接找核算组织的成本类型
            if (costTypeInfo == null) {
                Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                        Date effectdate = calOrgCostType.getDate("effectdate");// 生效日期
                        Date invaliddate = calOrgCostType.getDate("invaliddate");// 失效日期
                        if (effectdate.before(bizDate) && invaliddate.after(bizDate)) {
                            costTypeInfo = calOrgCostType;
                            break;
                        }
                    }
                }
            }
            if (costTypeInfo != null) {
                costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
            }
        }

        return costTypeIdMap;
    }

    /**
     * Accounting and storage org ids share one set, since ParamsHelper.getCostTypeByOrg is queried
     * once for both key kinds.
     */
    private static Set<Long> getBillOrgs(DynamicObject[] bills) {
        //获取单据的核算组织、库存组织
        Set<Long> orgIdSet = new HashSet<>(16);
        if (bills == null || bills.length < 1) {
            return orgIdSet;
        }

        for (DynamicObject bill : bills) {
            orgIdSet.add(bill.getLong("calorg"));
            orgIdSet.add(bill.getLong("storageorgunit"));
        }

        return orgIdSet;
    }

    /**
     * 获取标准成本取值时的日期。<br> 审核日期与账簿日期在同一天时，返回账簿日期加上审核日期的时分秒；<br> 不在同一天时，返回账簿日期当天的结束时间。任一日期为空时返回审核日期。
     *
     * @param auditdate 审核日期
     * @param bookdate  账簿日期
     * @return 标准成本取值时的日期
     */
    public static Date getStandardCostDate(Date auditdate, Date bookdate) {
        // When either date is null, auditdate is returned and may itself be null. Example: an
        // audit on the book day at 14:30:05 gives the book date at 14:30:05, while an audit on
        // another day gives the end of the book day.
        if (null == auditdate || null == bookdate) {
            return auditdate;
        }
        if (DateUtils.isTheSameDay(auditdate, bookdate)) {
            bookdate = DateUtils.getDayStartTime(bookdate);
            int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
            int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
            int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bookdate);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            bookdate = calendar.getTime();
        } else {
            bookdate = DateUtils.getDayEndTime(bookdate);
        }
        return bookdate;
    }

    /**
     * Logs the case where the bill currency has no rate to the book currency and USD has no rate
     * to the book currency either. The row goes to the collector and its id into errIds. The
     * currency is loaded from cache by billLocalCurrencyId to fill in its name.
     */
    public static void checkExchangeRate4sourceUSD(Collector collector, Set<Long> errIds, Row row, String errorhead, Long billLocalCurrencyId, String currencyName, RowMeta resultRowMeta, RowMeta rowMeta) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
        String errorMsg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且“美元”与成本账簿本位币“%4$s”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_20", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), currencyName, currencyName);
        new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, errorMsg);
        errIds.add(row.getLong("id"));
    }

    /**
     * Same logging as above, for the case where the bill currency has no rate to USD.
     */
    public static void checkExchangeRate4TargetUSD(Collector collector, Set<Long> errIds, Row row, String errorhead, Long billLocalCurrencyId, String currencyName, RowMeta resultRowMeta, RowMeta rowMeta) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
        String errorMsg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，并且单据本位币“%4$s”与“美元”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_19", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), currencyName,
                currency.getString("name"));
        new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, errorMsg);
        errIds.add(row.getLong("id"));
    }

    /**
     * Same logging, for a missing direct rate between the bill currency and the book currency.
     */
    public static void checkBillLocalCurrencyId(Collector collector, Set<Long> errIds, Row row, String errorhead, Long billLocalCurrencyId, String currencyName, RowMeta resultRowMeta, RowMeta rowMeta) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(billLocalCurrencyId, "bd_currency");
        String errorMsg = String.format(ResManager.loadKDString("“%1$s”单据本位币“%2$s”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。", "CostRecordBuilder_18", "fi-cal-business", new Object[0]), errorhead, currency.getString("name"), currencyName);
        new GroupAcctErrorLogHelper().collectNewRow(collector, row, errIds, rowMeta, resultRowMeta, errorMsg);
        errIds.add(row.getLong("id"));
    }

    /**
     * Creates one cal_groupcost_createtime row per main account with the current server time. A
     * batch is saved once the list exceeds 10000 rows (10001 rows), and the remainder is saved at
     * the end. No main accounts means nothing is saved.
     */
    public static void writeCreateTimeDycs(final GroupAcctGenContext ctx) {
        List<DynamicObject> createTimeDycs = new ArrayList<>(16);
        Long groupAcctId = ctx.getGroupAcctId();
        Set<Long> mainAcctIds = ctx.getMainAcctIds();
        if (mainAcctIds != null && mainAcctIds.size() > 0) {
            for (Long mainAcctId : mainAcctIds) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_groupcost_createtime");
                DynamicObject newDyc = new DynamicObject(entityType);
                newDyc.set("groupcostacctount", groupAcctId);
                newDyc.set("legalcostaccount", mainAcctId);
                newDyc.set("createtime", TimeServiceHelper.now());
                createTimeDycs.add(newDyc);
                if (createTimeDycs.size() > 10000) {
                    saveCreateTimeDycs(createTimeDycs, ctx);
                    createTimeDycs.clear();
                }
            }
        }
        if (createTimeDycs.size() > 0) {
            saveCreateTimeDycs(createTimeDycs, ctx);
        }

    }

    private static void saveCreateTimeDycs(final List<DynamicObject> createTimeDycs, final GroupAcctGenContext ctx) {
        Long groupAcctId = ctx.getGroupAcctId();
        Set<Long> mainAcctIds = ctx.getMainAcctIds();
        // Existing rows for the group account, limited to the context's main accounts when there
        // are any, are deleted before each save. A null or zero group account id skips the delete.
        if (groupAcctId != null && groupAcctId != 0L) {
            QFilter deleteQf = new QFilter("groupcostacctount", "=", groupAcctId);
            if (mainAcctIds != null && mainAcctIds.size() > 0) {
                deleteQf.and("legalcostaccount", "in", mainAcctIds);
            }
            DeleteServiceHelper.delete("cal_groupcost_createtime", deleteQf.toArray());

        }
        SaveServiceHelper.save(createTimeDycs.toArray(new DynamicObject[0]));
    }

    /**
     * Works like getCostTypeByBillAndBookDate, except that the validity window is tested against
     * the bill's book date (or now when it is missing) instead of a derived standard-cost date.
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills) {
        Map<Long, Long> costTypeIdMap = new HashMap<>(16);
        if (bills == null || bills.length < 1) {
            return costTypeIdMap;
        }

        for (DynamicObject bill : bills) {
            costTypeIdMap.put(bill.getLong("id"), 0L);
        }

        Set<Long> orgSet = getBillOrgs(bills);
        Map<String, Set<DynamicObject>> orgCostTypeMap = ParamsHelper.getCostTypeByOrg(orgSet);

        for (DynamicObject bill : bills) {
            Date bookdate = bill.getDate("bookdate") == null ? new Date() : bill.getDate("bookdate");
            String calOrgKey = "";
            String costAccountId = String.valueOf(bill.getLong("costaccount"));
            String calOrgId = String.valueOf(bill.getLong("calorg"));
            calOrgKey = costAccountId + "@" + calOrgId;
            String storageOrgId = String.valueOf(bill.getLong("storageorgunit"));
            String storageOrgKey = costAccountId + "@" + storageOrgId;
            DynamicObject costTypeInfo = null;
            Set<DynamicObject> storageOrgCostTypeSet = orgCostTypeMap.get(storageOrgKey);
            if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
                    Date effectdate = storageOrgCostType.getDate("effectdate");// 生效日期
                    Date invaliddate = storageOrgCostType.getDate("invaliddate");// 失效日期
                    if (effectdate.before(bookdate) && invaliddate.after(bookdate)) {
                        costTypeInfo = storageOrgCostType;
                        break;
                    }
                }
            }
            // 如果找不到此成本日期对应的库存组织成本类型，直接找核算组织的成本类型
            if (costTypeInfo == null) {
                Set<DynamicObject> calOrgCostTypeSet = orgCostTypeMap.get(calOrgKey);
                if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                        Date effectdate = calOrgCostType.getDate("effectdate");// 生效日期
                        Date invaliddate = calOrgCostType.getDate("invaliddate");// 失效日期
                        if (effectdate.before(bookdate) && invaliddate.after(bookdate)) {
                            costTypeInfo = calOrgCostType;
                            break;
                        }
                    }
                }
            }

            if (costTypeInfo != null) {
                costTypeIdMap.put(bill.getLong("id"), costTypeInfo.getLong("costtype.id"));
            }
        }
        return costTypeIdMap;
    }

    /**
     * 获取集团核算模式的成本账簿下的法人成本账簿
     *
     * @param groupCostAccountId 集团成本账簿
     * @return 法人成本账簿集合
     */
    public static Set<Long> getGroupCostAccountLeafList(Long groupCostAccountId) {
        Set<Long> groupCostAccountLeafSet = new HashSet<>(16);
        // Returns an empty set when the id is null or the account is not in group mode. Otherwise
        // each entry row's corpcostaccount is collected, and duplicates collapse in the set.
        if (groupCostAccountId != null && isGroupCostAccount(groupCostAccountId)) {
            QFilter filter = new QFilter("costaccount", "=", groupCostAccountId);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting", "grpcostentry.corpcostaccount as corpcostaccount", new QFilter[]{filter});
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long corpcostaccountId = dynamicObject.getLong("corpcostaccount");
                    groupCostAccountLeafSet.add(corpcostaccountId);

                }
            }
        }
        return groupCostAccountLeafSet;
    }

    /**
     * 判断成本账簿是否为集团核算模式
     *
     * @param costAccountId 成本账簿
     * @return 是否集团核算模式
     */
    public static Boolean isGroupCostAccount(Long costAccountId) {
        if (costAccountId == null) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Only one setting row is read for the account, and only the grpcostmode value "group"
        // counts as group mode.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_grpcostsetting", "grpcostmode", new QFilter[]{filter});
        if (dynamicObject != null) {
            return "group".equals(dynamicObject.getString("grpcostmode"));
        }
        return Boolean.FALSE;

    }

    /**
     * 获取集团核算模式的成本账簿下的法人组织
     *
     * @param groupCostAccountId 集团成本账簿
     * @return 法人组织集合
     */
    public static Set<Long> getGroupOrgLeafList(Long groupCostAccountId) {
        Set<Long> groupOrgLeafSet = new HashSet<>(16);
        // Follows the same path as getGroupCostAccountLeafList, but collects the entry rows'
        // corporg ids instead.
        if (groupCostAccountId != null && isGroupCostAccount(groupCostAccountId)) {
            QFilter filter = new QFilter("costaccount", "=", groupCostAccountId);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_grpcostsetting", "grpcostentry.corporg as corporg", new QFilter[]{filter});
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long corporgtId = dynamicObject.getLong("corporg");
                    groupOrgLeafSet.add(corporgtId);
                }
            }
        }
        return groupOrgLeafSet;
    }
}
