/*
 * Builds cost adjustment bills of type cal_costadjust_subentity from a single cost record entry,
 * accumulates per-cost-sub-element adjustment amounts on the bill's one entry, and then saves and
 * audits the bills in bulk. Each instance holds one bill header, one entry on it and a map of that
 * entry's subentries, so setAdjustCost only works after a refresh has matched the cost record
 * entry. Callers collect instances in a map and pass it to flushCostAdjust or flushCostAdjustByTx.
 * The flush drops entries whose subentry amounts are all zero, drops bills left with no entries,
 * saves the rest, reloads them and runs audit.
 */
package kd.fi.cal.business.adjbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
* @Description 用于存放已调整的材料的调整单信息
*/
public class CostAdjustInfo {

    /**
     * The call type that makes the bill use cstype bd_supplier, queuetype "0" and the cost record
     * entry's balancesupplier.
     */
    public static final String CALLTYPE_IN = "A";
    public static final String CREATETYPE_GROUPBILL = "F";
    /**
     * The create type that forces cstype bd_customer and skips copying custsupplier and
     * noupdatecalfields.
     */
    public static final String CREATETYPE_DIFF = "N";
    public static final String CREATETYPE_PREV = "V";
    // 成本记录分录ID，只为该分录生成调整单分录
    private Long entryId;
	/**
	 * Both IDs are drawn from the database sequences when the instance is created, one bill ID and
	 * one entry ID per instance, whether or not a bill is saved later.
	 */
	private Long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];// 调整单ID
	private Long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];// 调整单分录ID
	private DynamicObject costAdjustBill;
	private DynamicObject costAdjustBillEntry;
	/**
	 * Keyed by cost sub-element ID, holding the subentries already added under
	 * costAdjustBillEntry, so a repeated sub-element updates its row instead of adding a second
	 * one.
	 */
	private Map<Long,DynamicObject> subEntityMap = new HashMap<>();
	private String callBillType;
	private String  createType;
	/**
	 * When null, the bill takes its billtype from the cost record instead.
	 */
	private DynamicObject costAdjustOutBillType;
	
	/**
	 * Leaves bill, entry and types null, so createAdjEntry must run before setAdjustCost or
	 * getCostAdjustEntryId.
	 */
	public CostAdjustInfo() {
    }
	
	/**
	 * Only the factory calls this, always with isFromCostRecord true, so the cost record is loaded
	 * and the header and entry are filled at once.
	 */
	private CostAdjustInfo(Long costRecordId, Long costRecordEntryId, String callBillType, String createType,DynamicObject costAdjustOutBillType,boolean isFromCostRecord) {
	    this.entryId = costRecordEntryId;
        this.callBillType = callBillType;
        this.createType = createType;
        this.costAdjustOutBillType = costAdjustOutBillType;
        costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        
        if(isFromCostRecord){
            DynamicObject costRecordInfo = BusinessDataServiceHelper.loadSingle(costRecordId, "cal_costrecord");
            this.refreshCostAdjustByRecord(costRecordInfo);
        }
	}

	/**
	 * Fills an existing bill object rather than a new one: the refresh overwrites its id, billno
	 * and other header fields with this instance's values and appends one more entry. The returned
	 * entry is null if no entry of costRecordInfo has the given ID and no earlier refresh built
	 * one.
	 */
	public DynamicObject createAdjEntry(Long entryId, String callBillType, String createType, DynamicObject billType, 
	        DynamicObject costRecordInfo, DynamicObject costAdjustBill) {
	    this.entryId = entryId;
	    this.callBillType = callBillType;
        this.createType = createType;
        this.costAdjustOutBillType = billType;
        this.costAdjustBill = costAdjustBill;
        this.refreshCostAdjustByRecord(costRecordInfo);
        return this.costAdjustBillEntry;
	}
	
	public static CostAdjustInfo createCostAdjustByRecord(Long costRecordId,Long costRecordEntryId, String callBillType, String createType,DynamicObject billType) {
	    CostAdjustInfo costAdjustInfo = new CostAdjustInfo(costRecordId,costRecordEntryId, callBillType, createType,billType,true);
	    return costAdjustInfo;
	}
	
    /**
     * callBillType and createType must be non-null, since both are compared with equals() below.
     */
    public void refreshCostAdjustByRecord(DynamicObject costRecordInfo) {
        costAdjustBill.set("id", costAdjustId);
        costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
        costAdjustBill.set("bizdate", costRecordInfo.getDate("bizdate"));
        costAdjustBill.set("bookdate", costRecordInfo.getDate("bookdate"));
        costAdjustBill.set("biztype", callBillType);
        costAdjustBill.set("billstatus", "B");
        // difftype is set only when the bill's entity type defines that property.
        if (costAdjustBill.getDataEntityType().getProperties().containsKey("difftype"))
            costAdjustBill.set("difftype", "B");
        costAdjustBill.set("createtype", createType);
        costAdjustBill.set("costaccount", costRecordInfo.getDynamicObject("costaccount"));
        // The calculation org is not on the cost record, so it is read from the cost account
        // loaded by its masterid.
        Object accountID = costRecordInfo.getDynamicObject("costaccount").get("masterid");
        DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount", "calorg");
        costAdjustBill.set("calorg", costAccont.get("calorg"));
        if (this.costAdjustOutBillType == null) {
            costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
        }else {
            costAdjustBill.set("billtype", this.costAdjustOutBillType);
        }
        
        // A single timestamp is used for create, audit and modify time, so all three match.
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        costAdjustBill.set("auditdate", date);
        costAdjustBill.set("modifytime", date);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustBill.set("creator_id", userId);
        costAdjustBill.set("modifier_id", userId);
        costAdjustBill.set("auditor_id", userId);
        costAdjustBill.set("period", costRecordInfo.get("period"));
        if (createType.equals("N")) {//差异调整传默认值
            costAdjustBill.set("cstype", "bd_customer");
        }else if (callBillType.equals("A")){
            costAdjustBill.set("cstype", "bd_supplier");
        }else{
            costAdjustBill.set("cstype", "bd_customer");
        }
        // Only the entry whose primary key equals entryId is turned into an adjustment entry; the
        // loop stops after it. If nothing matches, no entry is added and custsupplier stays unset.
        for (DynamicObject costRecordEntry : costRecordInfo.getDynamicObjectCollection("entry")) {
            if(!costRecordEntry.getPkValue().equals(entryId)){
                continue;
            }
            refreshCostAdjustEntryByRecord(costRecordInfo, costRecordEntry, callBillType);
            if (!createType.equals("N")) {
                if (callBillType.equals("A")) {
                    costAdjustBill.set("custsupplier", costRecordEntry.get("balancesupplier"));
                }else {
                    costAdjustBill.set("custsupplier", costRecordEntry.get("balancecustomer"));
                }
            }
            break;
        }
        // Runs after calorg and the entry are filled, because the code rule is keyed by calorg_id
        // and is handed the whole bill.
        String adjustBillno = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity",
                costAdjustBill, costAdjustBill.getLong("calorg_id")+"");
        if(adjustBillno == null) {
            // Falls back to the current epoch milliseconds when the code rule returns no number.
            adjustBillno = System.currentTimeMillis()+"";
        }
        costAdjustBill.set("billno", adjustBillno);
        costAdjustBill.set("adminorg",costRecordInfo.get("adminorg"));
    }
    
    public void refreshCostAdjustEntryByRecord(DynamicObject costRecordInfo, DynamicObject costRecordEntry, String callBillType) {
        // The new entry is appended to the bill's entryentity, so calling this twice on one bill
        // leaves two entries, and costAdjustBillEntry points only at the latest.
        costAdjustBillEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        
        costAdjustBillEntry.set("id", costAdjustEntryId);
        costAdjustBillEntry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
        costAdjustBillEntry.set("material", costRecordEntry.get("material"));
        costAdjustBillEntry.set("lot", costRecordEntry.get("lot"));
        costAdjustBillEntry.set("assist", costRecordEntry.get("assist"));
        costAdjustBillEntry.set("warehouse", costRecordEntry.get("warehouse"));
        costAdjustBillEntry.set("location", costRecordEntry.get("location"));
        costAdjustBillEntry.set("ownertype", "bos_org");
        costAdjustBillEntry.set("owner", costRecordEntry.getDynamicObject("owner"));
        costAdjustBillEntry.set("ecostcenter", costRecordEntry.getDynamicObject("ecostcenter"));
        // Takes bookdate from the bill header, so the header must already be filled before this
        // method runs.
        costAdjustBillEntry.set("invbizdate", costAdjustBill.get("bookdate"));
        costAdjustBillEntry.set("invbilltype", costRecordInfo.get("billtype")); // 来源单据类型
        costAdjustBillEntry.set("invbillnum", costRecordInfo.getString("billno"));
        costAdjustBillEntry.set("inventryseq", costRecordEntry.get("seq"));
        costAdjustBillEntry.set("invbillid", costRecordInfo.get("id"));
        costAdjustBillEntry.set("invbizentityobject", "cal_costrecord_subentity");
        costAdjustBillEntry.set("invbillentryid", costRecordEntry.get("id"));
        costAdjustBillEntry.set("baseunit", costRecordEntry.get("baseunit"));
        costAdjustBillEntry.set("project", costRecordEntry.get("project"));
        costAdjustBillEntry.set("invtype", costRecordEntry.get("invtype"));
        costAdjustBillEntry.set("invstatus", costRecordEntry.get("invstatus"));
        costAdjustBillEntry.set("tracknumber", costRecordEntry.get("tracknumber"));
        costAdjustBillEntry.set("wbs", costRecordEntry.get("wbs"));
        costAdjustBillEntry.set("profitcenter", costRecordEntry.get("profitcenter"));
        costAdjustBillEntry.set("cprofitcenter", costRecordEntry.get("cprofitcenter"));
        costAdjustBillEntry.set("configuredcode", costRecordEntry.get("configuredcode"));
        // Starts at zero; setAdjustCost keeps it equal to the sum of the subentry amounts.
        costAdjustBillEntry.set("adjustamt", BigDecimal.ZERO);
        costAdjustBillEntry.set("queuetype", "A".equals(callBillType) ? "0" : "1");
        costAdjustBillEntry.set("productline", costRecordEntry.get("productline"));
        // Tests the createType field, not a parameter, so it uses whatever the last refresh
        // stored.
        if(!"N".equals(createType)){
            costAdjustBillEntry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
        }
        costAdjustBillEntry.set("stocktype", costRecordEntry.get("stocktype"));
        
        // 复制扩展字段
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        // Copies extension fields that the cost record and the adjustment entity share onto the
        // new entry.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, costAdjustBillEntry, costRecordEntry);
    }
    
    /**
     * Sets, not adds, the amount for a sub-element and keeps the entry total in step. For example,
     * sub-element 10 with 50 gives a total of 0+50-0=50. Calling again for 10 with 30 gives
     * 50+30-50=30. Adding sub-element 20 with 5 then gives 35.
     */
    public void setAdjustCost(Long subEleId,Long eleId,BigDecimal adjustAmt) {
        DynamicObject subEntry = subEntityMap.get(subEleId);
        BigDecimal beforeCost = BigDecimal.ZERO;
        if(subEntry == null) {
            // A new subentry copies material and currency from the entry and header, so those must
            // already be set.
            subEntry = costAdjustBillEntry.getDynamicObjectCollection("subentryentity").addNew();
            subEntry.set("costsubelement", subEleId);
            subEntry.set("costelement", eleId);
            subEntry.set("sub_material", costAdjustBillEntry.get("material"));
            subEntry.set("sub_currency", costAdjustBill.get("currency"));
            subEntityMap.put(subEleId, subEntry);
        }else {
            beforeCost = subEntry.getBigDecimal("sub_adjustamt");
        }
        BigDecimal totalAmt = costAdjustBillEntry.getBigDecimal("adjustamt");
        totalAmt = totalAmt.add(adjustAmt).subtract(beforeCost);
        costAdjustBillEntry.set("adjustamt", totalAmt);
        subEntry.set("sub_adjustamt", adjustAmt);
    }
    
    public DynamicObject getCostAdjustBill() {
        return costAdjustBill;
    }
    
    /**
     * Reads the ID from the entry object, so a refresh must have built an entry first.
     */
    public Long getCostAdjustEntryId() {
        return costAdjustBillEntry.getLong("id");
    }
    
    /**
     * Runs the flush in a new transaction. Any error, including a failed audit, marks it for
     * rollback so the saves are undone, and the error is then rethrown.
     */
    public static void flushCostAdjustByTx(Map<Long,CostAdjustInfo> adjustInfoMap) {
        try(TXHandle tx = TX.requiresNew()){
            try {
                flushCostAdjust(adjustInfoMap);
            }catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
    
    /**
     * Changes the caller's map: instances with no nonzero amounts are removed before saving.
     */
    public static void flushCostAdjust(Map<Long,CostAdjustInfo> adjustInfoMap) {
        if(adjustInfoMap.isEmpty()) {
            return;
        }
        // 分录上所有子条目金额都为0时，不生成调整
        removeAllSubIsZero(adjustInfoMap);
        Set<DynamicObject> adjustDyInfos = new HashSet<>(adjustInfoMap.size());
        //<核算周期,调整单分录ID>
        Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
        for(CostAdjustInfo adjustInfo : adjustInfoMap.values()) {
            adjustDyInfos.add(adjustInfo.getCostAdjustBill());

            Object period = adjustInfo.getCostAdjustBill().get("period");
            periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
            List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
            adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
        }
        // The map may become empty after zero entries are removed, so nothing is saved in that
        // case.
        if(adjustDyInfos.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(adjustDyInfos.toArray(new DynamicObject[0]));
        
        Set<Long> adjustIdSet = new HashSet<>(16);
        for(DynamicObject info : adjustDyInfos) {
            adjustIdSet.add(info.getLong("id"));
        }
        // The bills are reloaded by ID after saving, and the audit runs on the reloaded objects.
        DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(), 
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption option = OperateOption.create();
        // These option values pass a right-check flag and a validation-skip flag to the audit
        // operation.
        option.setVariableValue("ishasright", "true");
        
        option.setVariableValue("ignoreValidation", "true");  // 忽略校验

        OperationResult opResult = OperationServiceHelper.executeOperate("audit", 
                "cal_costadjust_subentity", auditAdjustDyInfos, option);
        // Collects the overall message and each error or validation message, one per line, into a
        // single KDBizException.
        if(!opResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            String msg = String.format(ResManager.loadKDString("出库核算失败：%1$s", "CostAdjustDeleteFunction_2", 
                    "fi-calx-algox", new Object[0]), opResult.getMessage());
            errorMsg.append(msg);
            errorMsg.append('\n');
            for(IOperateInfo error : opResult.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo)error;
                errorMsg.append(operror.getMessage());
                errorMsg.append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }
    }

    // 删除所有子条目金额都为0的分录，分录为空的调整单也一并删除
    private static void removeAllSubIsZero(Map<Long, CostAdjustInfo> adjustInfoMap) {
        Iterator<Map.Entry<Long, CostAdjustInfo>> adjInfoEntItr = adjustInfoMap.entrySet().iterator();
        while (adjInfoEntItr.hasNext()) {
            Map.Entry<Long, CostAdjustInfo> adjInfoEnt = adjInfoEntItr.next();
            CostAdjustInfo adjInfo = adjInfoEnt.getValue();
            DynamicObjectCollection entryDycs = adjInfo.getCostAdjustBill().getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> entryItr = entryDycs.iterator();
            while (entryItr.hasNext()) {
                DynamicObject entryDyc = entryItr.next();
                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                boolean allSubAmtZero = true;
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    BigDecimal subAdjAmt = subEntryDyc.getBigDecimal("sub_adjustamt");
                    // compareTo ignores scale, so 0.00 counts as zero where equals would not.
                    if (BigDecimal.ZERO.compareTo(subAdjAmt) != 0) {
                        allSubAmtZero = false;
                        break;
                    }
                }
                if (allSubAmtZero) {
                    entryItr.remove();
                }
            }

            entryDycs = adjInfo.getCostAdjustBill().getDynamicObjectCollection("entryentity");
            // A bill left with no entries drops its whole instance from the map, so flush neither
            // saves nor audits it.
            if (entryDycs.isEmpty()) {
                adjInfoEntItr.remove();
            }
        }
    }
}
