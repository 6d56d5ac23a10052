/*
 * Holds the data of one bill entry as it passes through outbound costing. It carries identifiers
 * for the bill, entry, material, organisation and cost account, plus quantity, cost and price with
 * their rounding precisions, optional cost-element breakdown amounts, and the price types chosen
 * for the entry. Almost every member is a plain getter/setter pair with no validation, so whatever
 * a caller sets is stored as given. Identity rests on detailId alone: equals and hashCode both
 * read it, so two instances with the same detailId collide in hash sets and maps even if every
 * other field differs. The two price-type sets are created eagerly and grow through the add
 * methods, while their getters hand back the live sets.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class FiFoBillInfo {
	private long billId;
	private long billEntryId;
	private Date bizDate;
	private Date auditDate;
	private String billNo;
	private long calOrgId;
	private int entrySeq;
	/**
	 * qty, cost and price start at BigDecimal.ZERO, so arithmetic on a fresh instance does not
	 * meet null; the setters still accept null, and the breakdown amounts further down have no
	 * default and stay null until set.
	 */
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal cost = BigDecimal.ZERO;
	private BigDecimal price = BigDecimal.ZERO;
	private String queueType;
	/**
	 * signnum and opType have no default and stay null until a caller sets them.
	 */
	private BigDecimal signnum;
	private BigDecimal opType;
	/**
	 * All three precisions, and displayPricePrecision further down, default to 0 until set;
	 * pricePrecision and displayPricePrecision are stored independently and nothing here keeps
	 * them in step.
	 */
	private int qtyPrecision;
	private int amtPrecision;
	private int pricePrecision;
	/**
	 * Primitive long ids such as currencyId, baseUnitId and materialId read as 0 rather than null
	 * when never set, so 0 is what callers see for a missing id.
	 */
	private long currencyId;
	private long baseUnitId;
	private long materialId;
	private String materialName;
	private String materialNum;
	private int displayPricePrecision;
	private String billTypeNum;
	private String billTypeName;
	private long costRecordEntryId;
	private long calEntryId;
	private long detailId;
	private long costElementId;
	private long costSubElementId;
	private boolean present;
	/**
	 * Read and written through isInvTxZeroCost and setInvTxZeroCost, whose names differ from the
	 * field's.
	 */
	private boolean inventoryTx_ZeroCost;
	private BigDecimal materialCost;//材料成本
	private BigDecimal fee;//费用
	private BigDecimal processCost;//加工费
	private BigDecimal manufactureCost;//制造费用
	private BigDecimal resource;//(材料+加工费+费用+制造费用)差额
	/**
	 * Both price-type sets are built with initial capacity 16 and never reassigned, so a repeated
	 * value added through the add methods is stored once and the getters return the same set each
	 * time.
	 */
	private Set<String> priceTypeNames = new HashSet<>(16);// 选择价格类型名称 范例:"最近/库存/计划";
	private Set<String> priceTypes = new HashSet<>(16);// 选择价格类型 范例:"RECENT/WEIGHTAVGCOST/PLANPRICE、","RECENT/WEIGHTAVGCOST/","RECENT/PLANPRICE/","WEIGHTAVGCOST/PLANPRICE"

	private String bizEntityObject;  // 业务单据对应指定object名称
	private String key; // 组织-库存组织-物料-批号-辅助属性-会计主体
	/**
	 * bizBillId is the only boxed id in the class, so unlike the primitive ids it is null rather
	 * than 0 when unset; unboxing it into a long while it is null throws NullPointerException.
	 */
	private Long bizBillId; // 业务单据
	private long biztypeId; // 业务事务类型
	private long costAccountId;

	/**
	 * Nothing in this class links ignoreZeroCost to inventoryTx_ZeroCost or hasRecentCost; each
	 * flag defaults to false and is set on its own.
	 */
	private boolean ignoreZeroCost; //核算组织-初始化参数-忽略零成本存货
	private boolean hasRecentCost; // 是否有近期市价
	private String costpricesource;//成本价格来源
	private String createType;//分录生成方式
	private long failentryid;//出库失败分录id
	private String accountcosttype;

	public long getBiztypeId() {
		return biztypeId;
	}

	public void setBiztypeId(long biztypeId) {
		this.biztypeId = biztypeId;
	}

	public String getQueueType() {
		return queueType;
	}

	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}

	public BigDecimal getSignnum() {
		return signnum;
	}

	public void setSignnum(BigDecimal signnum) {
		this.signnum = signnum;
	}

	public BigDecimal getOpType() {
		return opType;
	}

	public void setOpType(BigDecimal opType) {
		this.opType = opType;
	}

	public int getQtyPrecision() {
		return qtyPrecision;
	}

	public void setQtyPrecision(int qtyPrecision) {
		this.qtyPrecision = qtyPrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public long getBillId() {
		return billId;
	}
	public void setBillId(long billId) {
		this.billId = billId;
	}
	public long getBillEntryId() {
		return billEntryId;
	}
	public void setBillEntryId(long billEntryId) {
		this.billEntryId = billEntryId;
	}
	public Date getBizDate() {
		return bizDate;
	}
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}
	public Date getAuditDate() {
		return auditDate;
	}
	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	public int getEntrySeq() {
		return entrySeq;
	}
	public void setEntrySeq(int entrySeq) {
		this.entrySeq = entrySeq;
	}
	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getCost() {
		return cost;
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getBaseUnitId() {
		return baseUnitId;
	}

	public void setBaseUnitId(long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	public long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}
	public int getDisplayPricePrecision() {
		return displayPricePrecision;
	}

	public void setDisplayPricePrecision(int displayPricePrecision) {
		this.displayPricePrecision = displayPricePrecision;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public String getBillTypeNum() {
		return billTypeNum;
	}

	public void setBillTypeNum(String billTypeNum) {
		this.billTypeNum = billTypeNum;
	}

	public String getBillTypeName() {
		return billTypeName;
	}

	public void setBillTypeName(String billTypeName) {
		this.billTypeName = billTypeName;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public long getCostRecordEntryId() {
		return costRecordEntryId;
	}

	public void setCostRecordEntryId(long costRecordEntryId) {
		this.costRecordEntryId = costRecordEntryId;
	}

	public long getCalEntryId() {
		return calEntryId;
	}

	public void setCalEntryId(long calEntryId) {
		this.calEntryId = calEntryId;
	}

	public long getDetailId() {
		return detailId;
	}

	public void setDetailId(long detailId) {
		this.detailId = detailId;
	}

	public long getCostElementId() {
		return costElementId;
	}

	public void setCostElementId(long costElementId) {
		this.costElementId = costElementId;
	}

	public long getCostSubElementId() {
		return costSubElementId;
	}

	public void setCostSubElementId(long costSubElementId) {
		this.costSubElementId = costSubElementId;
	}
	
	public boolean isInvTxZeroCost() {
		return inventoryTx_ZeroCost;
	}

	public void setInvTxZeroCost(boolean zeroCost) {
		this.inventoryTx_ZeroCost = zeroCost;
	}

	public boolean isHasRecentCost() {
		return hasRecentCost;
	}

	public void setHasRecentCost(boolean hasRecentCost) {
		this.hasRecentCost = hasRecentCost;
	}

	public long getCalOrgId() {
		return calOrgId;
	}
	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public String getCostpricesource() {
		return costpricesource;
	}

	public void setCostpricesource(String costpricesource) {
		this.costpricesource = costpricesource;
	}

	/**
	 * Equality looks at detailId alone, matching hashCode; a null argument gives false, and any
	 * other argument is cast to FiFoBillInfo before its detailId is compared. For example, two
	 * entries with detailId 1001 but different billNo and qty are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		return detailId == ((FiFoBillInfo)obj).getDetailId();
	}

	/**
	 * Hashes the same detailId that equals compares, so equal objects share a hash;
	 * Long.valueOf(detailId).hashCode() folds the 64-bit value into an int as (int)(v ^ (v >>>
	 * 32)).
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(detailId).hashCode();
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getMaterialNum() {
		return materialNum;
	}

	public void setMaterialNum(String materialNum) {
		this.materialNum = materialNum;
	}

	public BigDecimal getMaterialCost() {
		return materialCost;
	}

	public void setMaterialCost(BigDecimal materialCost) {
		this.materialCost = materialCost;
	}

	public BigDecimal getFee() {
		return fee;
	}

	public void setFee(BigDecimal fee) {
		this.fee = fee;
	}

	public BigDecimal getProcessCost() {
		return processCost;
	}

	public void setProcessCost(BigDecimal processCost) {
		this.processCost = processCost;
	}

	public BigDecimal getManufactureCost() {
		return manufactureCost;
	}

	public void setManufactureCost(BigDecimal manufactureCost) {
		this.manufactureCost = manufactureCost;
	}

	public BigDecimal getResource() {
		return resource;
	}

	public void setResource(BigDecimal resource) {
		this.resource = resource;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Long getBizBillId() {
		return bizBillId;
	}

	public void setBizBillId(Long bizBillId) {
		this.bizBillId = bizBillId;
	}

	public String getBizEntityObject() {
		return bizEntityObject;
	}

	public void setBizEntityObject(String bizEntityObject) {
		this.bizEntityObject = bizEntityObject;
	}

	/**
	 * Returns the live set, not a copy, so changes a caller makes through it are seen by this
	 * object and by later callers.
	 */
	public Set<String> getPriceTypes() {
		return priceTypes;
	}

	/**
	 * Merges the given values into the existing set rather than replacing it; HashSet.addAll
	 * throws NullPointerException when passed null.
	 */
	public void addAllPriceTypes(Set<String> priceTypes) {
		this.priceTypes.addAll(priceTypes);
	}

	public void addPriceType(String priceType) {
		priceTypes.add(priceType);
	}

	public boolean isIgnoreZeroCost() {
		return ignoreZeroCost;
	}

	public void setIgnoreZeroCost(boolean ignoreZeroCost) {
		this.ignoreZeroCost = ignoreZeroCost;
	}

	/**
	 * Like getPriceTypes, this exposes the live set.
	 */
	public Set<String> getPriceTypeNames() {
		return priceTypeNames;
	}

	/**
	 * Accumulates into the existing set the same way addAllPriceTypes does, so names from several
	 * calls end up together.
	 */
	public void addAllPriceTypeNames(Set<String> priceTypeNames) {
		this.priceTypeNames.addAll(priceTypeNames);
	}

	public void addPriceTypeName(String priceTypeName) {
		priceTypeNames.add(priceTypeName);
	}

	public long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public String getCreateType() {
		return createType;
	}

	public void setCreateType(String createType) {
		this.createType = createType;
	}

	public String getAccountcosttype() {
		return accountcosttype;
	}

	public void setAccountcosttype(String accountcosttype) {
		this.accountcosttype = accountcosttype;
	}

	public long getFailentryid() {
		return failentryid;
	}

	public void setFailentryid(long failentryid) {
		this.failentryid = failentryid;
	}
}
