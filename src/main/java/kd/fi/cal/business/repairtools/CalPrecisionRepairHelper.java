/*
 * Rounds stored cost amounts on cost records, cost adjustment bills, standard cost difference
 * bills and cost difference group bills to the amount precision of their currency. It then pushes
 * the rounding remainder into one chosen component so the parts still add up to the rounded total.
 * Callers pass either a query filter or a set of bill ids; a filter is turned into ids, the ids
 * are cut into batches of 100, and each batch is routed by entity name to one repair routine. Each
 * routine loads only bills with billstatus C, rounds the entries whose total changed and saves the
 * bills it touched. Except for the difference group bill, it then runs a balance operation for the
 * saved ids.
 */
package kd.fi.cal.business.repairtools;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * 核算精度修复
 */
public class CalPrecisionRepairHelper {

    private static Log logger = LogFactory.getLog(CalPrecisionRepairHelper.class);

    /**
     * Difference amount fields on each sub-entry of the standard cost difference bill; element i
     * is always "d" plus element i of AMT_FIELDS, and the repair relies on that pairing to move
     * between entry and sub-entry fields by string prefix.
     */
    private static final String[] SUB_AMT_FIELDS = new String[] {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p",
            "ddiff_q", "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * Difference amount fields on the entry of the standard cost difference bill and on the header
     * of the cost difference group bill; their order decides which field counts as the first
     * non-zero one when a remainder must be placed.
     */
    private static final String[] AMT_FIELDS = new String[] {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q",
            "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * 根据单据过滤条件  修复核算精度
     *
     * @param entity 实体
     * @param filter 单据过滤条件
     */
    public void repairPrecisionByFilter(String entity, QFilter filter) {

        logger.info("CalPrecisionRepairHelper-start-filter==>{}", filter);
        // Collecting into a set collapses duplicate ids returned by the query.
        Set<Long> billIds = new HashSet<>(16);
        // Only the id column is read, and try-with-resources closes the DataSet even if iteration
        // fails; an empty result gives an empty set, which leads to no repair work.
        try (DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id", filter.toArray(), null);) {
            for (Row row : billDs) {
                billIds.add(row.getLong("id"));
            }
        }
        repairPrecisionByBillId(entity, billIds);
    }

    /**
     * 根据单据id修复核算精度
     *
     * @param entity  实体
     * @param billIds 单据主键集合
     */
    public void repairPrecisionByBillId(String entity, Set<Long> billIds) {

        logger.info("CalPrecisionRepairHelper-start-billIds==>{}", billIds);
        // 分批进行修复
        Lists.partition(new ArrayList<>(billIds), 100).forEach(list -> {
            // Each batch of at most 100 ids is copied into its own set and is loaded, repaired and
            // saved before the next batch starts.
            doRepairPrecision(entity, new HashSet<>(list));
        });
        logger.info("CalPrecisionRepairHelper-end");
    }

    private void doRepairPrecision(String entityName, Set<Long> billIds) {

        // The main entity name and its sub-entity name both map to the same routine; an entity
        // name not listed here does nothing.
        if ("cal_costrecord".equals(entityName) || "cal_costrecord_subentity".equals(entityName)) {
            // 分配记录
            repairCostRec(billIds);
        } else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {
            // 成本调整单
            repairCostAdj(billIds);
        } else if ("cal_stdcostdiffbill".equals(entityName)) {
            // 标准成本差异调整单
            repairStdCostDiff(billIds);
        } else if ("cal_costdiffgroupbill".equals(entityName)) {
            // 成本差异汇总单
            repairStdCostDiffGroup(billIds);
        }

    }

    /**
     * 成本分配记录精度修复
     */
    private DynamicObject[] repairCostRec(Set<Long> billIds) {

        // 生产加工
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // The ids are narrowed to bills whose billstatus is C; ids of bills in any other status
        // are skipped without notice.
        QFilter billIdF = new QFilter("id", "in", billIds);
        billIdF.and("billstatus", "=", "C");

        // Only these properties are loaded, so every field read or written below, including
        // bizentityobject and costaccount, has to appear in this list.
        String sels =
                "localcurrency.amtprecision,entry.baseqty,entry.unitactualcost,entry.actualcost,entry.unitmaterialcost,entry.materialcost," +
                        "entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost," +
                        "entry.unitresource,entry.resource,subentrycostelement.sub_unitactualcost,subentrycostelement.sub_actualcost," +
                        "costaccount,subentrycostelement.costelement,subentrycostelement.costsubelement," +
                        "subentrycostelement.sub_unitstandardcost,subentrycostelement.sub_standardcost," +
                        "entry.baseqty,subentrycostelement.sub_baseqty,entry.standardcost,entry.unitstandardcost,bizentityobject";

        // Loading through the sub-entity form brings the second-level cost element rows along with
        // each entry.
        DynamicObject[] billDycs = BusinessDataServiceHelper.load("cal_costrecord_subentity", sels, billIdF.toArray());
        // Sub-element whose row absorbs the rounding remainder when an entry has several
        // sub-elements.
        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();
        // 待核算的记录集合
        Map<Long, DynamicObject> billIdDycMap = new HashMap<>(16);
        // 待更新的记录集合
        List<DynamicObject> needUpdateDycs = new ArrayList<>(16);

        for (DynamicObject billDyc : billDycs) {

            // The business entity decides below whether, for a single-sub-element entry, the
            // remainder goes to processing cost or to material cost.
            String bizEntity = billDyc.getString("bizentityobject_id");
            // Decimal places for amounts in the local currency; every amount on this bill is
            // rounded to it.
            int amtPrecision = billDyc.getInt("localcurrency.amtprecision");
            boolean hasNeedUpdate = false;

            for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection("entry")) {
                BigDecimal actualCost = entryDyc.getBigDecimal("actualcost");
                // Example: actualcost 10.005 at precision 2 rounds HALF_UP to 10.01; compareTo
                // ignores scale, so 10.000 against 10.00 counts as equal and the entry is skipped.
                BigDecimal newActualCost = actualCost.setScale(amtPrecision, RoundingMode.HALF_UP);
                // 不需要精度调整
                if (actualCost.compareTo(newActualCost) == 0) {
                    continue;
                }

                // 调整实际成本得精度
                changeRecCost(newActualCost, entryDyc, "actualcost", "unitactualcost");

                // The first-level cost components are read before any of them changes; the
                // single-sub-element branch subtracts these unrounded values.
                BigDecimal matCost = entryDyc.getBigDecimal("materialcost");
                BigDecimal fee = entryDyc.getBigDecimal("fee");
                BigDecimal processCost = entryDyc.getBigDecimal("processcost");
                BigDecimal manufactureCost = entryDyc.getBigDecimal("manufacturecost");
                BigDecimal resource = entryDyc.getBigDecimal("resource");

                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
                // 多个二级成本要素，调整默认二级成本的精度
                if (subEntryDycs.size() > 1) {
                    DynamicObject defMatEleSubEntry = null;
                    // 默认二级成本的分录
                    for (DynamicObject subEntryDyc : subEntryDycs) {
                        // The row whose costsubelement matches the default id takes the remainder;
                        // otherwise the first row does.
                        if (defaultMatSubElementId.longValue() == subEntryDyc.getLong("costsubelement_id")) {
                            defMatEleSubEntry = subEntryDyc;
                            break;
                        }
                    }
                    // 如果没有默认二级成本要素  那么取第一条即可
                    if (defMatEleSubEntry == null && subEntryDycs.size() > 0) {
                        defMatEleSubEntry = subEntryDycs.get(0);
                    }
                    if (defMatEleSubEntry == null) {
                        break;
                    }

                    // 所有二级成本的金额之和
                    BigDecimal allSubNewCostSum = BigDecimal.ZERO;
                    BigDecimal oldSubCost, newSubCost;
                    // Each sub-element cost is rounded first, with its unit cost recomputed,
                    // before the remainder is worked out from the rounded sum.
                    for (DynamicObject subEntryDyc : subEntryDycs) {
                        oldSubCost = subEntryDyc.getBigDecimal("sub_actualcost");
                        newSubCost = oldSubCost.setScale(amtPrecision, RoundingMode.HALF_UP);
                        changeRecCost(newSubCost, subEntryDyc, "sub_actualcost", "sub_unitactualcost");
                        allSubNewCostSum = allSubNewCostSum.add(newSubCost);
                    }
                    // 实际成本的差异
                    BigDecimal entrySubDiff = newActualCost.subtract(allSubNewCostSum);
                    // 默认成本要素的实际金额
                    BigDecimal subCost = defMatEleSubEntry.getBigDecimal("sub_actualcost");
                    // 调整默认成本要素的精度
                    BigDecimal newDefMatSubCost = subCost.add(entrySubDiff);
                    // Example: entry total 10.01 with sub costs 6.004 and 4.003 rounding to 6.00
                    // and 4.00 gives a sum of 10.00 and a remainder of 0.01, so the default row,
                    // already rounded, becomes 6.01 and the rows again add up to the entry total.
                    changeRecCost(newDefMatSubCost, defMatEleSubEntry, "sub_actualcost", "sub_unitactualcost");
                    // Only bills reaching this branch are collected for the later full cost
                    // recalculation; a bill with several such entries is simply put again under
                    // the same id.
                    billIdDycMap.put(billDyc.getLong("id"), billDyc);
                }
                // 单个二级成本要素，
                else {
                    // 只有一个二级的时候，修改二级的精度为实际的精度值
                    if (subEntryDycs.size() == 1) {
                        // The single sub-element takes the rounded entry total exactly.
                        for (DynamicObject subEntryDyc : subEntryDycs) {
                            changeRecCost(newActualCost, subEntryDyc, "sub_actualcost", "sub_unitactualcost");
                        }
                    }
                    // For bills whose business entity is listed under ominbiztype, processing cost
                    // takes the rounded total minus the other four components; otherwise material
                    // cost does. Example: total 10.01 with fee 2.333 and the rest 0 sets material
                    // cost to 7.677, so the components still add up to 10.01.
                    if (omInBills.contains(bizEntity)) {
                        // 生产加工类型  一级成本要素只有加工费且确保一级成本要素之和等于实际成本
                        BigDecimal newProcessCost =
                                newActualCost.subtract(fee).subtract(matCost).subtract(manufactureCost).subtract(resource);
                        // 调整加工费的精度
                        changeRecCost(newProcessCost, entryDyc, "processcost", "unitprocesscost");
                    } else {
                        // 非生产加工类型  一级成本要素只有材料费且确保一级成本要素之和等于实际成本之和，
                        BigDecimal newMatCost =
                                newActualCost.subtract(fee).subtract(processCost).subtract(manufactureCost).subtract(resource);
                        // 调整材料费的精度
                        changeRecCost(newMatCost, entryDyc, "materialcost", "unitmaterialcost");
                    }
                }
                // Reached only by entries whose total actually changed, so a bill is saved only if
                // at least one entry was rounded.
                hasNeedUpdate = true;
            }

            if (hasNeedUpdate) {
                // 更新的结果
                needUpdateDycs.add(billDyc);
            }
        }

        // 只核算修改二级成本的 实际成本方式会影响其他字段
        Map<Long, Boolean> calByCostElementMap = getCalByCostEleMap(billDycs);
        Map<Long, String> subElesTypeMap = getSubElesType();
        // Recalculates the remaining cost fields only for bills that went through the
        // several-sub-element branch, using each cost account's costing mode and each
        // sub-element's type; these bills are all in needUpdateDycs, so any changes made to them
        // here are part of the save below.
        CostElementHelper.calCostRecordAllCost(billIdDycMap.values().toArray(new DynamicObject[0]), calByCostElementMap, subElesTypeMap);

        // 执行更新
        if (needUpdateDycs.size() > 0) {
            // Whole bill objects are saved first, and only then are their ids fed to the cost
            // record balance update with source OTHER.
            SaveServiceHelper.save(needUpdateDycs.toArray(new DynamicObject[0]));

            // 提取更新单据主键
            Set<Long> updateBillIds = new HashSet<>(16);
            for (DynamicObject needUpdateDyc : needUpdateDycs) {
                updateBillIds.add(needUpdateDyc.getLong("id"));
            }
            // 更新结存
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.invokeCostRecordUpdateBalOp(updateBillIds, BalanceSourceEnum.OTHER);
        }
        // Returns every loaded bill, changed or not; doRepairPrecision does not use the value.
        return billDycs;
    }


    /**
     * 成本调整单精度修复
     */
    private void repairCostAdj(Set<Long> billIds) {
        QFilter billIdF = new QFilter("id", "in", billIds);
        billIdF.and("billstatus", "=", "C");
        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();
        List<DynamicObject> needUpdateDycs = new ArrayList<>(16);

        // Only currency, the entry adjustamt and the sub-entry costsubelement and sub_adjustamt
        // are loaded; the precision is read through the currency reference.
        String sels =
                "currency,entryentity.adjustamt," + "subentryentity.costsubelement," + "subentryentity.sub_adjustamt";
        // 调整子实体会实时更新调整主实体
        DynamicObject[] billDycs = BusinessDataServiceHelper.load("cal_costadjust_subentity", sels, billIdF.toArray());

        // 遍历每张调整单
        for (DynamicObject billDyc : billDycs) {
            // 也可直接取成本核算组织的精度
            int amtPrecision = billDyc.getInt("currency.amtprecision");
            boolean hasNeedUpdate = false;

            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                BigDecimal adjustAmt = entryDyc.getBigDecimal("adjustamt");
                // Example: adjustamt -3.335 at precision 2 becomes -3.34, because HALF_UP rounds
                // halves away from zero.
                BigDecimal newAdjustAmt = adjustAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                if (adjustAmt.compareTo(newAdjustAmt) == 0) {
                    // 不需要精度调整
                    continue;
                }
                // 调整金额的精度
                entryDyc.set("adjustamt", newAdjustAmt);

                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                DynamicObject defMatEleSubEntry = null;
                // 默认二级成本的分录
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    // The sub-entry with the default material sub-element receives the remainder;
                    // without one, the first sub-entry does.
                    if (defaultMatSubElementId.longValue() == subEntryDyc.getLong("costsubelement_id")) {
                        defMatEleSubEntry = subEntryDyc;
                        break;
                    }
                }
                // 如果没有默认二级成本要素  那么取第一条即可
                if (defMatEleSubEntry == null && subEntryDycs.size() > 0) {
                    defMatEleSubEntry = subEntryDycs.get(0);
                }
                if (defMatEleSubEntry == null) {
                    break;
                }

                // 所有二级成本的金额之和
                BigDecimal allSubNewCostSum = BigDecimal.ZERO;
                BigDecimal oldSubCost, newSubCost;
                // Unlike cost records, no unit amount is recomputed here; only sub_adjustamt is
                // rounded.
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    oldSubCost = subEntryDyc.getBigDecimal("sub_adjustamt");
                    newSubCost = oldSubCost.setScale(amtPrecision, RoundingMode.HALF_UP);
                    subEntryDyc.set("sub_adjustamt", newSubCost);
                    allSubNewCostSum = allSubNewCostSum.add(newSubCost);
                }
                // 调整金额的差异
                BigDecimal entrySubDiff = newAdjustAmt.subtract(allSubNewCostSum);
                // 默认成本要素的实际金额
                BigDecimal subCost = defMatEleSubEntry.getBigDecimal("sub_adjustamt");
                // 调整默认成本要素的精度
                BigDecimal newDefMatSubCost = subCost.add(entrySubDiff);
                // Example: entry 5.01 against rounded sub amounts 2.50 and 2.50 leaves 0.01, so
                // the default row becomes 2.51 and the sub-entries again sum to the entry.
                defMatEleSubEntry.set("sub_adjustamt", newDefMatSubCost);

                hasNeedUpdate = true;
            }

            if (hasNeedUpdate) {
                needUpdateDycs.add(billDyc);
            }
        }

        if (needUpdateDycs.size() > 0) {
            SaveServiceHelper.save(needUpdateDycs.toArray(new DynamicObject[0]));

            // 提取更新单据主键
            Set<Long> updateBillIds = new HashSet<>(16);
            for (DynamicObject needUpdateDyc : needUpdateDycs) {
                updateBillIds.add(needUpdateDyc.getLong("id"));
            }
            // 更新结存
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            // The balance operation is pointed at the adjustment sub-entity before it runs for the
            // saved ids.
            balanceOpInvoker.setEntity("cal_costadjust_subentity");
            balanceOpInvoker.invokeBalOp(updateBillIds, null);
        }
    }

    /**
     * 标准成本差异调整单精度修复
     */
    private void repairStdCostDiff(Set<Long> billIds) {

        QFilter billIdF = new QFilter("id", "in", billIds);
        billIdF.and("billstatus", "=", "C");

        // The selection starts with currency and the entry adjustamt and is extended from metadata
        // below.
        StringBuilder selSb = new StringBuilder("currency," + "entryentity.adjustamt");
        Map<String, EntityType> entityMap =
                EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill").getAllEntities();
        // Every field declared on subentryentity, plus seq, is loaded, which covers the ddiff
        // fields, sub_adjustamt and costsubelement read below.
        Set<String> allSubFields = new HashSet<>(entityMap.get("subentryentity").getFields().keySet());
        allSubFields.add("seq");

        for (String sub_amt_field : allSubFields) {
            selSb.append(",").append("subentryentity.").append(sub_amt_field);
        }
        // The thirteen entry difference fields are added so they can be read for the non-zero
        // check and overwritten with sub-entry sums.
        for (String amt_field : AMT_FIELDS) {
            selSb.append(",").append("entryentity.").append(amt_field);
        }

        DynamicObject[] billDycs = BusinessDataServiceHelper.load("cal_stdcostdiffbill", selSb.toString(), billIdF.toArray());
        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();

        List<DynamicObject> needUpdateDycs = new ArrayList<>(16);
        // 遍历每张单据
        for (DynamicObject billDyc : billDycs) {
            // 也可直接取成本核算组织的精度
            int amtPrecision = billDyc.getInt("currency.amtprecision");
            boolean hasNeedUpdate = false;

            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                BigDecimal adjustAmt = entryDyc.getBigDecimal("adjustamt");
                BigDecimal newAdjustAmt = adjustAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                if (adjustAmt.compareTo(newAdjustAmt) == 0) {
                    // 不需要精度调整
                    continue;
                }

                // 调整汇总单据的 调整金额的精度
                entryDyc.set("adjustamt", newAdjustAmt);

                // 找到一个非零的  用于计算精度
                String notZeroEntAmtField = AMT_FIELDS[0];
                // Picks the first field, in AMT_FIELDS order, whose stored value on this entry is
                // non-zero; the check runs before those fields are rebuilt, and if all are zero
                // diff_g is kept.
                for (String amt_field : AMT_FIELDS) {
                    if (entryDyc.getBigDecimal(amt_field).compareTo(BigDecimal.ZERO) != 0) {
                        notZeroEntAmtField = amt_field;
                        break;
                    }
                }

                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                DynamicObject defMatEleSubEntry = null;
                // 默认二级成本的分录
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    if (defaultMatSubElementId.longValue() == subEntryDyc.getLong("costsubelement_id")) {
                        defMatEleSubEntry = subEntryDyc;
                        break;
                    }
                }
                // 如果没有默认二级成本要素  那么取第一条即可
                if (defMatEleSubEntry == null && subEntryDycs.size() > 0) {
                    defMatEleSubEntry = subEntryDycs.get(0);
                }
                if (defMatEleSubEntry == null) {
                    break;
                }

                // 调整二级成本要素金额
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    // Each sub-entry's sub_adjustamt is rebuilt as the sum of its thirteen rounded
                    // ddiff fields, replacing the stored value.
                    BigDecimal subAdjAmt = BigDecimal.ZERO;
                    for (String sub_amt_field : SUB_AMT_FIELDS) {
                        BigDecimal subDiffAmt = subEntryDyc.getBigDecimal(sub_amt_field);
                        subDiffAmt = subDiffAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                        subEntryDyc.set(sub_amt_field, subDiffAmt);
                        subAdjAmt = subAdjAmt.add(subDiffAmt);
                    }
                    subEntryDyc.set("sub_adjustamt", subAdjAmt);
                }
                // 计算二级成本明细中所有二级成本要素的调整金额的合计
                BigDecimal allSubAdjAmt = BigDecimal.ZERO;
                // The total is taken over the rebuilt sub_adjustamt values, so it matches the
                // rounded ddiff fields.
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    BigDecimal subAdjAmt = subEntryDyc.getBigDecimal("sub_adjustamt");
                    allSubAdjAmt = allSubAdjAmt.add(subAdjAmt);
                }
                // 调整主实体的金额与二级成本的合计差异
                BigDecimal entrySubDiff = newAdjustAmt.subtract(allSubAdjAmt);
                // 默认材料费的调整金额
                BigDecimal defSubAdjAmt = defMatEleSubEntry.getBigDecimal("sub_adjustamt");
                // The remainder goes to the default row's sub_adjustamt; example: entry 8.01
                // against sub totals 4.00 and 4.00 puts 0.01 there, giving 4.01.
                defSubAdjAmt = defSubAdjAmt.add(entrySubDiff);
                defMatEleSubEntry.set("sub_adjustamt", defSubAdjAmt);

                // 调整二级成本要素对应的 差异字段
                String notZeroSubAmtField = "d" + notZeroEntAmtField;
                // The same remainder is added to the default row's ddiff field paired with the
                // entry's first non-zero diff field, so that row's ddiff fields still add up to
                // its sub_adjustamt.
                BigDecimal notZeroEntryAmt = defMatEleSubEntry.getBigDecimal(notZeroSubAmtField);
                notZeroEntryAmt = notZeroEntryAmt.add(entrySubDiff);
                defMatEleSubEntry.set(notZeroSubAmtField, notZeroEntryAmt);

                // 二级成本要素的差异之和
                for (String amt_field : AMT_FIELDS) {
                    // Each entry diff field is overwritten with the column sum of its paired ddiff
                    // field over all sub-entries; the thirteen entry fields then total the rounded
                    // adjustamt.
                    String sub_amt_field = "d" + amt_field;
                    BigDecimal allSubDiffAmt = BigDecimal.ZERO;
                    for (DynamicObject subEntryDyc : subEntryDycs) {
                        BigDecimal subDiffAmt = subEntryDyc.getBigDecimal(sub_amt_field);
                        allSubDiffAmt = allSubDiffAmt.add(subDiffAmt);
                    }
                    entryDyc.set(amt_field, allSubDiffAmt);
                }

                hasNeedUpdate = true;
            }

            if (hasNeedUpdate) {
                needUpdateDycs.add(billDyc);
            }
        }

        if (needUpdateDycs.size() > 0) {
            SaveServiceHelper.save(needUpdateDycs.toArray(new DynamicObject[0]));

            // 提取更新单据主键
            Set<Long> updateBillIds = new HashSet<>(16);
            for (DynamicObject needUpdateDyc : needUpdateDycs) {
                updateBillIds.add(needUpdateDyc.getLong("id"));
            }
            // 更新结存
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            // The balance operation runs for the standard cost difference bill with the saved ids.
            balanceOpInvoker.setEntity("cal_stdcostdiffbill");
            balanceOpInvoker.invokeBalOp(updateBillIds, null);
        }
    }

    /**
     * 成本差异汇总单精度修复
     */
    private void repairStdCostDiffGroup(Set<Long> billIds) {
        QFilter billIdF = new QFilter("id", "in", billIds);
        billIdF.and("billstatus", "=", "C");
        List<DynamicObject> needUpdateDycs = new ArrayList<>(16);

        // Amounts live on the header of this bill, so no entry rows are loaded.
        StringBuilder selSb = new StringBuilder("currency,adjustamt");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costdiffgroupbill");

        List<String> hasDiffFields = new ArrayList<>(16);
        for (String amtField : AMT_FIELDS) {
            // Only the difference fields that the group bill's metadata declares are loaded and
            // adjusted; missing ones are left out of the selection.
            IDataEntityProperty property = entityType.findProperty(amtField);
            if (property != null) {
                hasDiffFields.add(amtField);
            }
        }
        for (String hasDiffField : hasDiffFields) {
            selSb.append(",").append(hasDiffField);
        }

        DynamicObject[] billDycs = BusinessDataServiceHelper.load("cal_costdiffgroupbill", selSb.toString(), billIdF.toArray());
        // 遍历每张单据
        for (DynamicObject billDyc : billDycs) {
            // The precision comes from the bill's currency, as for the adjustment bills.
            int amtPrecision = billDyc.getInt("currency.amtprecision");
            BigDecimal adjustAmt = billDyc.getBigDecimal("adjustamt");
            BigDecimal newAdjustAmt = adjustAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
            // A bill whose header adjustamt is already at precision is left untouched, even if its
            // diff fields carry more decimals.
            if (newAdjustAmt.compareTo(adjustAmt) != 0) {
                // 调整金额的精度
                billDyc.set("adjustamt", newAdjustAmt);

                // 调整金额的差异的金额之和
                BigDecimal newAllDiffAmtSum = BigDecimal.ZERO;
                // The first field, in AMT_FIELDS order, whose stored value is non-zero receives
                // the remainder; if all are zero, the first declared field does.
                String notZeroDiffField = hasDiffFields.get(0);
                for (String amt_field : hasDiffFields) {
                    BigDecimal diffAmt = billDyc.getBigDecimal(amt_field);
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                        notZeroDiffField = amt_field;
                        break;
                    }
                }
                for (String amtField : hasDiffFields) {
                    BigDecimal diffAmt = billDyc.getBigDecimal(amtField);
                    // Every declared diff field is rounded before the remainder is worked out from
                    // their rounded sum.
                    BigDecimal newDiffAmt = diffAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                    billDyc.set(amtField, newDiffAmt);
                    newAllDiffAmtSum = newAllDiffAmtSum.add(newDiffAmt);
                }

                // 调整金额 与调整金额之和的差异
                BigDecimal diff = newAdjustAmt.subtract(newAllDiffAmtSum);
                BigDecimal notZeroDiffAmt = billDyc.getBigDecimal(notZeroDiffField);
                BigDecimal newNOtZeroDiffAmt = notZeroDiffAmt.add(diff);
                // Example: adjustamt 5.005 becomes 5.01; diff_g 2.502 and diff_h 2.503 round to
                // 2.50 each, and the remainder 0.01 goes to diff_g as the first non-zero field,
                // giving 2.51.
                billDyc.set(notZeroDiffField, newNOtZeroDiffAmt);

                // 更新的结果
                needUpdateDycs.add(billDyc);
            }
        }

        if (needUpdateDycs.size() > 0) {
            // Only a save follows; no balance operation is run for this bill type.
            SaveServiceHelper.save(needUpdateDycs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改成本字段并重算对应的单位成本
     */
    private void changeRecCost(BigDecimal newActualCost, DynamicObject entryDyc, String costField, String unitCostField) {
        if (entryDyc == null) {
            return;
        }
        // 二级成本要素分录取其自身的数量字段
        BigDecimal baseQty = BigDecimal.ZERO;
        // An entry row declares baseqty and a sub-element row does not, so the presence of that
        // property picks which quantity divides the cost.
        if (entryDyc.getDataEntityType().getProperties().containsKey("baseqty")) {
            baseQty = entryDyc.getBigDecimal("baseqty");
        } else {
            baseQty = entryDyc.getBigDecimal("sub_baseqty");
        }

        // 调整字段的入库成本
        BigDecimal oldCost = entryDyc.getBigDecimal(costField);
        // The cost is written even when it equals the old value; an unchanged cost skips the unit
        // cost recomputation.
        entryDyc.set(costField, newActualCost);
        if (oldCost.compareTo(newActualCost) != 0 && baseQty.compareTo(BigDecimal.ZERO) != 0) {
            // 调整对应的单位成本
            BigDecimal newUnitCost = newActualCost.divide(baseQty, 10,
                    RoundingMode.HALF_UP);
            // A zero quantity also leaves the stored unit cost untouched.
            // Unit cost keeps 10 decimals: 10.01 / 3 = 3.3366666667.
            entryDyc.set(unitCostField, newUnitCost);
        }
    }

    /**
     * 用于计算 实际成本单据的计算方式（按成本要素核算、按成本项目核算）
     */
    private Map<Long, Boolean> getCalByCostEleMap(DynamicObject[] recordDycs) {
        // The costing mode is looked up once per distinct cost account across the loaded records
        // and cached by account id.
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(recordDycs.length);
        for (DynamicObject info : recordDycs) {
            long costAccountId = info.getLong("costaccount_id");
            if (!calByCostElementMap.containsKey(costAccountId)) {
                Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                calByCostElementMap.put(costAccountId, calByCostElement);
            }
        }
        return calByCostElementMap;
    }

    /**
     * 二级成本要素的类型
     */
    private Map<Long, String> getSubElesType() {
        Map<Long, String> subElesTypeMap = new HashMap<>(16);

        // Only sub-elements with syncflag 1 are read, from cached data, so ids of other
        // sub-elements are absent from the map.
        QFilter q = new QFilter("syncflag", "=", "1");
        Map<Object, DynamicObject> subEleDycs = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("cad_subelement"), new QFilter[] {q});
        for (DynamicObject subEleDyc : subEleDycs.values()) {
            // Keys are the primary keys cast to Long, and values are each sub-element's type
            // field.
            subElesTypeMap.put((Long) subEleDyc.getPkValue(), subEleDyc.getString("type"));
        }
        return subElesTypeMap;

    }

}
