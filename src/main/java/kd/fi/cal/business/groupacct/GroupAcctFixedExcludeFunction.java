/*
 * Adds a needgen flag to each row, telling whether that bill should take part in group-book
 * generation. Each output row copies the input values for the fields of the given meta. Cost
 * adjustment and standard cost difference bills are judged by create type and supplier. Cost
 * records are judged by business object, supplier or customer membership in the internal sets,
 * bill-type sets and an extension map of allowed bill types. For any other entity, needgen keeps
 * whatever value was copied from the input.
 */
package kd.fi.cal.business.groupacct;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/**
 * The constructor's sets and map are kept by reference and read in every map call. The two
 * bill-type sets may be null or empty; the other collections are used without a null check.
 */
public class GroupAcctFixedExcludeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final String entity;

    /**
     * Adjustment create types in this set always need generation, whatever the supplier.
     */
    private static final Set<String> createTypesSet = new HashSet<>(Arrays.asList(CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(),
            CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue(), CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue(),
            CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue()));

    private final Set<Long> rangeOrgIds;

    private final Set<String> purOmBills;

    private final Set<String> salBillSet;

    /**
     * These business objects are excluded from generation unless the row's bill type is listed for
     * them in extGenBilltypeMap.
     */
    private static final Set<String> noGenObjects =
            new HashSet<>(Arrays.asList("im_transdirbill", "im_locationtransfer", "im_transoutbill", "im_transinbill"));

    private final Set<Long> innerSupIds;

    private final Set<Long> innerCusIds;
    
    private Set<Long> billtypeInIdSet;
    
    private Set<Long> billtypeOutIdSet;

    /**
     * Keyed by business object name. Each value holds the bill type ids that bring an otherwise
     * excluded object back into generation.
     */
    private final Map<String, Set<Long>> extGenBilltypeMap;


    public GroupAcctFixedExcludeFunction(String entity, RowMeta rowMeta, Set<Long> rangeOrgIds, Set<String> purOmBills,
                                         Set<String> salBillSet, Set<Long> innerSupIds, Set<Long> innerCusIds, Set<Long> billtypeInIdSet, Set<Long> billtypeOutIdSet, Map<String, Set<Long>> extGenBilltypeMap) {
        this.entity = entity;
        this.rowMeta = rowMeta;
        this.rangeOrgIds = rangeOrgIds;
        this.purOmBills = purOmBills;
        this.salBillSet = salBillSet;
        this.innerSupIds = innerSupIds;
        this.innerCusIds = innerCusIds;
        this.billtypeInIdSet = billtypeInIdSet;
        this.billtypeOutIdSet = billtypeOutIdSet;
        this.extGenBilltypeMap = extGenBilltypeMap;
    }


    @Override
    public Object[] map(Row row) {
        // The copy comes first, so the row's other values pass through unchanged and only needgen
        // is overwritten.
        Object[] newRow = createNewRow(row, rowMeta);
        // Example: a purchase write-off whose cstype is bd_supplier and whose supplier is not in
        // innerSupIds gives needgen true. The same bill with an internal supplier gives false.
        if("cal_costadjustbill".equals(entity) || "cal_stdcostdiffbill".equals(entity)){
            String createType = row.getString("createtype");
            boolean needGenCreateType = createTypesSet.contains(createType);
            // 采购核销 / 委外核销
            boolean isPurOrOm = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createType) ||
                    CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createType);
            // 相关供应商
            boolean isSup = "bd_supplier".equals(row.getString("cstype"));
            // 核算供应商非集团内部法人
            Long supplier = row.getLong("custsupplier");
            boolean isNotInnerSup = !innerSupIds.contains(supplier);
            // 创建类型直接生成 ｜｜ 采购核销、委外核销关联非内部供应商
            boolean neeGen = needGenCreateType || (isPurOrOm && isSup && isNotInnerSup);
            newRow[rowMeta.getFieldIndex("needgen")] = neeGen;
        } else if("cal_costrecord".equals(entity)){
            String bizEntityObj = row.getString("bizentityobject");
            // 采购入库、委外入库
            boolean isPurOmIn = purOmBills.contains(bizEntityObj);

            // 供应商非集团内部法人
            Long balSup = row.getLong("balancesupplier");
            boolean isNotInnerSup = !innerSupIds.contains(balSup);
            boolean isInnerSup = innerSupIds.contains(balSup);
            Long billtype = row.getLong("billtype");
            boolean isInbilltype = false;
            // A null or empty in-bill-type set means no internal-supplier inbound bill can qualify
            // through the bill-type branch.
            if(billtypeInIdSet != null && billtypeInIdSet.size()>0) {
                isInbilltype = billtypeInIdSet.contains(billtype);
            }

            // 销售单据
            boolean isSal = salBillSet.contains(bizEntityObj);
            // 客户非集团内部法人
            Long balCust = row.getLong("balancecustomer");
            boolean isNotInnerCus = !innerCusIds.contains(balCust);
            boolean isInnerCus = innerCusIds.contains(balCust);
            
          
            
            boolean isOutbilltype = false;
            if(billtypeOutIdSet!=null && billtypeOutIdSet.size()>0) {
            	isOutbilltype = billtypeOutIdSet.contains(billtype);
            }
            // Bills that are neither purchase/outsourcing inbound nor sales always pass the first
            // test. The supplier and customer checks apply only to those two groups.
            Set<String> purOmSalBills = new HashSet<>(16);
            purOmSalBills.addAll(purOmBills);
            purOmSalBills.addAll(salBillSet);
            boolean notPurOmSalBill = !purOmSalBills.contains(bizEntityObj);
            // 其它业务类型单据 + 入库非内部供应商 + 入库内部供应商且命中入库单据类型 + 销售非内部客户 + 销售内部客户且命中出库单据类型
            boolean needGenCostRec = notPurOmSalBill || (isPurOmIn && isNotInnerSup) || (isPurOmIn && isInnerSup && isInbilltype) || (isSal && isNotInnerCus) || (isSal && isInnerCus && isOutbilltype);
            // 特殊处理，某些单据允许不生成，除非在扩展点里有配置过。
            boolean isNeedGenObj = !noGenObjects.contains(bizEntityObj) || isHitByExtension(bizEntityObj, row.getLong("billtype"));
            // The exclusion list overrides every other branch. For example, an im_transoutbill
            // outside the purchase and sales sets passes the first test, but it still gets false
            // unless its bill type is listed for it in extGenBilltypeMap.
            needGenCostRec = needGenCostRec && isNeedGenObj;
            newRow[rowMeta.getFieldIndex("needgen")] = needGenCostRec;
        }

        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * 创建一行新的行数据对象
     */
    private Object[] createNewRow(Row row, RowMeta rowMeta) {
        // Each result field is looked up by name in the input row, so the input must carry the
        // meta's field names.
        int resultFieldCount = rowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = rowMeta.getFields();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            newValues[i] = row.get(srcFields[i].getName());
        }
        return newValues;
    }

    /**
     * 是否命中扩展点的类型。
     */
    private boolean isHitByExtension(String bizEntityObj, Long billtype) {
        // Returns false when the business object has no entry in the map.
        Set<Long> billtypeIds = extGenBilltypeMap.get(bizEntityObj);
        return billtypeIds != null && billtypeIds.contains(billtype);
    }
}
