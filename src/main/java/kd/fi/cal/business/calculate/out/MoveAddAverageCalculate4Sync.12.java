package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CostDomainKeyHelper;

public class MoveAddAverageCalculate4Sync {

	private String entityName;                                 //单据标识
	private Long[] billIds;
	private String opType;

	private Map<String, BigDecimal> billGroupMap = new HashMap<>();  //分组标识=成本
	private Map<String, String> srcBillNoMap = new HashMap<>();  // 分组标识=源单据编号

	private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);          //记录零成本的分录ID
	private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);           //记录负成本的分录ID

	private Map<Long, DynamicObject> loadBillMap = new HashMap<>(16);
	private Map<Long, DynamicObject> loadEntryMap = new HashMap<>();        // 单据分录

	private String entryName = "entry";
	private Map<Long, String> createDiffbillTypeMap = new HashMap<>();                  //组织创建差异的方式

	private Map<Long, String> costAcctIdNameMap = new HashMap<Long, String>(16);        // 成本账簿ID,成本账簿名称

	private Map<Long, String> prevCostParamMap = new HashMap<>(16);        // 核算组织ID,成本调整单成本参数

	private Map<Long, Long> adjEIdCostRecIdMap = new HashMap<>(16);        // 调整单分录ID,调整单分录对应成本记录ID

	private Set<Long> qtyLessZeroCostRecIds = new HashSet<>(16);        // 数量小于0的成本记录ID
	
	private static class RecentCostInfo {

		private long id;    // 单据ID
		private BigDecimal recentQty = BigDecimal.ZERO;// 最近数量
		private BigDecimal recentCost = BigDecimal.ZERO;// 最近成本
		private BigDecimal recentPrice = BigDecimal.ZERO;// 最近价格 单价
		private Date priceUpdateTime = null;  //变更时间
		private boolean hasRecentCost;   //是否存在最近成本
		private boolean updatePrice = true;   //是否更新价格

		/**
		 * The copy gets id 0 to mark it as temporary data. hasRecentCost and updatePrice are not
		 * copied, so the copy starts with false and true.
		 */
		public RecentCostInfo copy() {
			RecentCostInfo newInfo = new RecentCostInfo();
			newInfo.setId(0);  //临时数据没有id
			newInfo.setRecentCost(this.getRecentCost());

			newInfo.setRecentPrice(this.getRecentPrice());
			newInfo.setRecentQty(this.getRecentQty());
			newInfo.setPriceUpdateTime(this.getPriceUpdateTime());
			return newInfo;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		/**
		 * The quantity, cost and price getters return zero for null so callers can do arithmetic
		 * without null checks. The setters still store null.
		 */
		public BigDecimal getRecentQty() {
			return recentQty == null ? BigDecimal.ZERO : recentQty;
		}

		public void setRecentQty(BigDecimal recentQty) {
			this.recentQty = recentQty;
		}

		public BigDecimal getRecentCost() {
			return recentCost == null ? BigDecimal.ZERO : recentCost;
		}

		public void setRecentCost(BigDecimal recentCost) {
			this.recentCost = recentCost;
		}

		public BigDecimal getRecentPrice() {
			return recentPrice == null ? BigDecimal.ZERO : recentPrice;
		}

		public void setRecentPrice(BigDecimal recentPrice) {
			this.recentPrice = recentPrice;
		}

		public boolean isHasRecentCost() {
			return hasRecentCost;
		}

		public void setHasRecentCost(boolean hasRecentCost) {
			this.hasRecentCost = hasRecentCost;
		}

		public Date getPriceUpdateTime() {
			return priceUpdateTime;
		}

		public void setPriceUpdateTime(Date priceUpdateTime) {
			this.priceUpdateTime = priceUpdateTime;
		}

		public void setUpdatePrice(boolean updatePrice) {
			this.updatePrice = updatePrice;
		}

		public boolean isUpdatePrice() {
			return updatePrice;
		}

	}

	public static class BillInfo {
		private long billId;              //单据标识
		private long bizbillId;          //业务单据ID
		private String key;              //单据唯一标识
		private long billEntryId;      //单据分录ID
		private String billNo;          //单据编号
		private long costAccountId;   //成本账簿
		private long calOrgId;         //成本核算组织
		private BigDecimal qty = BigDecimal.ZERO;            //参与计算数量
		private BigDecimal cost = BigDecimal.ZERO;           //参与计算成本
		private BigDecimal price = BigDecimal.ZERO;
		private String queueType;       //队列类型
		private int qtyPrecision;       //数量精度
		private int amtPrecision;       //金额精度
		private int pricePrecision;       //单价精度
		private long currencyId;       //本位币
		private long baseUnitId;       //基本单位
		private long materialId;       //物料
		private String materialName;  //物料名称字段
		private String materialNum;  //物料编码字段

		private int displayPricePrecision;       //单价展示精度

		private String billTypeNum;          //单据类型
		private String billTypeName;             //单据类型名称
		/**
		 * The default sign is one. If null is set, getSignnum returns zero, not one.
		 */
		private BigDecimal signnum = BigDecimal.ONE.stripTrailingZeros();                  //出入库标识
		private long calEntryId;                   //成本计算标识
		private long detailId;                     //成本对象标识
		private long costElementId;               //成本项目
		private long costSubElementId;            //成本子项目
		private boolean present;                    //是否赠品
		private boolean inventoryTx_ZeroCost;        //库存事务是否按0成本出库
		private Date bizDate;                    //业务发生日期
		private Date auditDate;                   //单据审核日期
		private BigDecimal materialCost;     //材料本期发生额
		private BigDecimal fee;               //费用本期发生额
		private BigDecimal processCost;    //工序成本
		private BigDecimal manufactureCost;//厂内委外加工费
		private BigDecimal resource;         //资源本期发生额
		private Set<String> priceTypeNames = new HashSet<>(3);                 //上期单价字段名

		private Set<String> priceTypes = new HashSet<>(16);   // 上期成本类型
		private String bizEntityObject;         //单据表
		private long biztypeId;          //业务类型id
		private boolean ignoreZeroCost;       //是否忽略零成本
		private String costpricesource; // 成本单价来源
		private String createType; // 生成方式
		private boolean dealCostPriceSource = false; // 是否更新过成本单价来源
		private long failentryid ;
		private String accountcosttype;

		public boolean isDealCostPriceSource() {
			return dealCostPriceSource;
		}

		public void setDealCostPriceSource(boolean dealCostPriceSource) {
			this.dealCostPriceSource = dealCostPriceSource;
		}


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

		public BigDecimal getQty() {
			return qty == null ? BigDecimal.ZERO : qty;
		}

		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}

		/**
		 * Unlike qty, cost and price are returned as stored and may be null after a null set.
		 * materialCost behaves the same way, while fee, process cost, manufacture cost and
		 * resource map null to zero.
		 */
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

		public boolean isPresent() {
			return present;
		}

		public void setPresent(boolean present) {
			this.present = present;
		}

		public boolean isInvTxZeroCost() {
			return inventoryTx_ZeroCost;
		}

		public void setInvTxZeroCost(boolean zeroCost) {
			this.inventoryTx_ZeroCost = zeroCost;
		}

		public long getCostAccountId() {
			return costAccountId;
		}

		public void setCostAccountId(long costAccountId) {
			this.costAccountId = costAccountId;
		}

		public String getBillNo() {
			return billNo;
		}

		public void setBillNo(String billNo) {
			this.billNo = billNo;
		}

		public long getCalOrgId() {
			return calOrgId;
		}

		public void setCalOrgId(long calOrgId) {
			this.calOrgId = calOrgId;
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

		public BigDecimal getMaterialCost() {
			return materialCost;
		}

		public void setMaterialCost(BigDecimal materialCost) {
			this.materialCost = materialCost;
		}


		public BigDecimal getFee() {
			return fee == null ? BigDecimal.ZERO : fee;
		}

		public void setFee(BigDecimal fee) {
			this.fee = fee;
		}

		public BigDecimal getProcessCost() {
			return processCost == null ? BigDecimal.ZERO : processCost;
		}

		public void setProcessCost(BigDecimal processCost) {
			this.processCost = processCost;
		}

		public BigDecimal getManufactureCost() {
			return manufactureCost == null ? BigDecimal.ZERO : manufactureCost;
		}

		public void setManufactureCost(BigDecimal manufactureCost) {
			this.manufactureCost = manufactureCost;
		}

		public BigDecimal getResource() {
			return resource == null ? BigDecimal.ZERO : resource;
		}

		public void setResource(BigDecimal resource) {
			this.resource = resource;
		}

		//上期单价字段名
		public Set<String> getPriceTypeNames() {
			return priceTypeNames;

		}

		public void addPriceTypeName(String priceTypeName) {
			this.priceTypeNames.add(priceTypeName);
		}

		public void addAllPriceTypeName(Set<String> priceTypeNames) {
			this.priceTypeNames.addAll(priceTypeNames);
		}

		public BigDecimal getSignnum() {
			return signnum == null ? BigDecimal.ZERO : signnum;
		}

		public void setSignnum(BigDecimal signnum) {
			this.signnum = signnum;
		}

		public String getBizEntityObject() {
			return bizEntityObject;
		}

		public void setBizEntityObject(String bizEntityObject) {
			this.bizEntityObject = bizEntityObject;
		}

		public long getBizbillId() {
			return bizbillId;
		}

		public void setBizbillId(long bizbillId) {
			this.bizbillId = bizbillId;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isIgnoreZeroCost() {
			return ignoreZeroCost;
		}

		public void setIgnoreZeroCost(boolean ignoreZeroCost) {
			this.ignoreZeroCost = ignoreZeroCost;
		}

		public Set<String> getPriceTypes() {
			return priceTypes;
		}

		public void addPriceType(String priceType) {
			this.priceTypes.add(priceType);
		}

		public void addAllPriceType(Set<String> priceTypes) {
			this.priceTypes.addAll(priceTypes);
		}

		public String getCostpricesource() {
			return costpricesource;
		}

		public void setCostpricesource(String costpricesource) {
			this.costpricesource = costpricesource;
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

	/**
	 * A plain string avoids exponent form, so 1E+3 gives "1000". Negatives keep their minus sign
	 * inside the parentheses, so -12.50 gives "(-12.50)".
	 */
	protected String toBigDecimalString(BigDecimal bigdecimal) {
		String bgStr = bigdecimal.toPlainString();
		if (bigdecimal.signum() < 0) {
			bgStr = "(" + bgStr + ")";
		}
		return bgStr;
	}

	/**
	 * putAll overwrites any cost already held under the same group key.
	 */
	public void putGroupCost(Map<String, BigDecimal> groupCost) {
		this.billGroupMap.putAll(groupCost);
	}

	public void putSrcBillNoMap(Map<String, String> srcBillNoMap) {
		this.srcBillNoMap.putAll(srcBillNoMap);
	}

	/**
	 * This returns the live map, so changes made by callers are seen by this instance.
	 */
	public Map<String, BigDecimal> getBillGroupMap() {
		return this.billGroupMap;
	}

	private void cacheCostAcctIdNameMap(Set<Long> costAcctIds) {
		QFilter costAcctIdFilter = new QFilter("id", "in", costAcctIds);
		try (DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", costAcctIdFilter.toArray(), null)) {
			for (Row row : costAcctDs) {
				// Names are keyed by account id. Repeated calls add to the same map and overwrite
				// any names already there.
				this.costAcctIdNameMap.put(row.getLong("id"), row.getString("name"));
			}
		}
	}

	public Set<Long> getHasGetZeroPriceEntryIds() {
		return hasGetZeroPriceEntryIds;
	}

	/**
	 * This stores the caller's set itself rather than a copy, so later additions on either side
	 * are shared.
	 */
	public void setHasGetZeroPriceEntryIds(Set<Long> hasGetZeroPriceEntryIds) {
		this.hasGetZeroPriceEntryIds = hasGetZeroPriceEntryIds;
	}

	private String getPrevCostParam(BillInfo billInfo) {
		Long calOrgId = billInfo.getCalOrgId();
		String prevCostParam = this.prevCostParamMap.get(calOrgId);
		// The map cannot tell a cached null from a missing key, so an organization whose parameter
		// loads as null is queried again on every call.
		if (prevCostParam == null) {
			AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);

			String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam,"prevcostadjustparam");
			this.prevCostParamMap.put(calOrgId, prevCostAdjustParam);
			prevCostParam = prevCostAdjustParam;
		}
		return prevCostParam;
	}

	// 是否不做差异计算
	private boolean getIsNoAdj(BillInfo billInfo) {

		// 成本记录表需要做差异计算
		if (isCostRec()) {
			return false;
		}
		// 期初单据不进行差异计算
		if ("cal_initbill".equals(this.entityName)) {
			return true;
		}

		String createType = billInfo.getCreateType();
		String prevCostParam = this.getPrevCostParam(billInfo);
		boolean isAdjBill = "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName);
		boolean isHandBill = CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)
				|| CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue().equals(createType);

		// 启用上期成本参数且为自动生成的成本调整单时不做差异计算
		boolean enablePrevCost = !"no".equals(prevCostParam);
		boolean isAutoGenBil = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createType) ||
				               CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue().equals(createType) ||
				               CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue().equals(createType);
		boolean enablePreCostAndIsAutoGenBill = enablePrevCost && isAutoGenBil;
		boolean noAdj = isAdjBill && (isHandBill || enablePreCostAndIsAutoGenBill);

		String diffBillType = this.createDiffbillTypeMap.get(billInfo.getCalOrgId());
		long curAdjEntryId = billInfo.getBillEntryId();
		Long curCostRecId = this.adjEIdCostRecIdMap.get(curAdjEntryId);
		// Order matters here. This override runs before the organization check below, so a "no"
		// diff-bill type still wins over a negative-quantity cost record. If the entry was never
		// cached, curCostRecId is null, the HashSet lookup returns false, and the earlier result
		// stands.
		if (this.qtyLessZeroCostRecIds.contains(curCostRecId)) { // 对应成本记录数量小于0时需要做差异计算
			noAdj = false;
		}
		if ("no".equals(diffBillType)) { //组织不创建差异时，不进行差异计算
			noAdj = true;
		}

		return noAdj;

	}

	public Set<Long> getHasGetNegPriceEntryIds() {
		return hasGetNegPriceEntryIds;
	}

	/**
	 * Like the zero-price set, this keeps the caller's instance and shares later additions.
	 */
	public void setHasGetNegPriceEntryIds(Set<Long> hasGetNegPriceEntryIds) {
		this.hasGetNegPriceEntryIds = hasGetNegPriceEntryIds;
	}

	private boolean isCostRec() {
		return "cal_costrecord".equals(this.entityName) || "cal_costrecord_subentity".equals(this.entityName);
	}

	private void loadBill4CreateAdj(Long[] billIds, String entityName) {
		// Bills load only once per instance. Any later call returns here, even with different ids
		// or a different entity name. For cal_balance nothing is cached, so the maps stay empty
		// and every call loads again.
		if (this.loadBillMap.size() > 0) {
			return;
		}

		DynamicObject[] infos = BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType(entityName));
		// cal_balance 不缓存单据及分录
		if (!"cal_balance".equals(entityName)) {
			for (DynamicObject info : infos) {
				this.loadBillMap.put(info.getLong("id"), info);
				for (DynamicObject entry : info.getDynamicObjectCollection(this.entryName)) {
					this.loadEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}

	}

	// 是否为成本记录表的过账操作,1
	private boolean isCostRecPostOp() {
		// A post operation is recognized only by opType "1", and only when the entity is a cost
		// record.
		boolean isPosOp = "1".equals(this.opType);
		boolean isCostRecPostOp = isCostRec() && isPosOp;
		return isCostRecPostOp;
	}

	// 缓存调整单分录id-》成本记录id
	private void cacheAdjEIdCostRecIdMap() {
		// 没有单据时直接返回
		if (this.billIds == null || this.billIds.length < 1) {
			// Missing or empty ids leave the map empty, which also makes
			// cacheQtyLessZeroCostRecIds skip its query.
			return;
		}

		boolean isAdjBill = "cal_costadjustbill".equals(entityName)
				|| "cal_costadjust_subentity".equals(entityName);
		if (!isAdjBill) {
			return;
		}

		QFilter billIdF = new QFilter("id", "in", this.billIds);
		DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
				"entryentity.id entryid,entryentity.invbillid invbillid", billIdF.toArray(), null);
		for (Row row : adjDs) {
			// The key is the adjustment entry id and the value is that entry's invbillid.
			// getIsNoAdj later reads this value as the cost record id.
			adjEIdCostRecIdMap.put(row.getLong("entryid"), row.getLong("invBillId"));
		}

	}

	/**
	 * This reads adjEIdCostRecIdMap, so cacheAdjEIdCostRecIdMap must run first. Otherwise this
	 * returns with nothing cached and no entry is forced into difference calculation.
	 */
	private void cacheQtyLessZeroCostRecIds() {
		// 没有调整单分录对应的成本记录时直接返回
		if (this.adjEIdCostRecIdMap.isEmpty()) {
			return;
		}

		// 先查出，分录数量小于0的成本记录单
		QFilter costRecIdF = new QFilter("id", "in", this.adjEIdCostRecIdMap.values());
		// A record matches when any one of its entries has a negative base quantity. Ids repeated
		// by several matching entries collapse into one in the set.
		costRecIdF.and("entry.baseqty", "<", BigDecimal.ZERO);
		DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id", costRecIdF.toArray(), null);

		for (Row row : costRecDs) {
			Long costRecId = row.getLong("id");
			this.qtyLessZeroCostRecIds.add(costRecId);
		}

	}

	private String getDomainKey(Long costaccountId, Long calRangeId, Long material, String divideBasisValue, String caldimensionValue) {
		CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();
		costDomainKeyHelper.setCostaccount(costaccountId);
		costDomainKeyHelper.setCalrange(calRangeId);
		costDomainKeyHelper.setMaterial(material);
		// The "_" is appended before the value is set, so a null divide basis becomes "null_" in
		// the key.
		costDomainKeyHelper.setDivideBasisValue(divideBasisValue + "_");
		costDomainKeyHelper.setCalDimensionValue(caldimensionValue);
		return costDomainKeyHelper.getCostDomainDimsionKey();
	}
}
