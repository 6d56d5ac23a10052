package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

public class MoveAddAverageCalculate4Sync {
	
	private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);
	
	private String entityName;
	
	private Long[] billIds;
	
	private Map<String, BigDecimal> billGroupMap = new HashMap<>();
	
	private Map<String, String> srcBillNoMap = new HashMap<>();
	
	/**
	 * Keyed by entry id. Each map holds only successful detail-level price results for one price
	 * object code.
	 */
	private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>();
	
	private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>();
	
	// 负单价存一份，负数量存一份
	private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>();
	
	private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
	
	/**
	 * Entry ids already sent for zero-price lookup, whether or not a price came back.
	 */
	private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
	
	/**
	 * Entry ids already sent for negative-price lookup, whether or not a price came back.
	 */
	private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);
	
	private Map<Long, DynamicObject> costAdjustMap = new HashMap<>();
	
	private Set<DynamicObject> insertRecentCost = new HashSet<>();

	private List<Object[]> updateRecentCostList = new ArrayList<>();
	
	/**
	 * Read once when the instance is created.
	 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	private boolean preCal = false;

	private void writeRecentCost() {
		// Each Object[] in updateRecentCostList must follow this placeholder order: recent cost,
		// recent qty, report id, price, price update time, id.
		String updateSql = "update t_cal_recentcost set frecentcost = ? ,frecentqty = ? , fcalrptid = ?, fprice= ?,fpriceupdatetime = ? where fid = ?";
		if (!insertRecentCost.isEmpty()) {
			SaveServiceHelper.save(insertRecentCost.toArray(new DynamicObject[0]));
		}
		if (!updateRecentCostList.isEmpty()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, updateRecentCostList);
		}
	}

	private void writeCostAdjust() {
		if (!costAdjustMap.isEmpty()) {
			// Must run before the save below so that the zero-amount detail rows it adds are saved
			// with the bills.
			insertOtherElements();
			Set<Long> costAdjustEntryIdSet = new HashSet<>(128);
			Set<Long> costAdjustBillIdSet = new HashSet<>(costAdjustMap.size());
			SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
			for (Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
				DynamicObject info = entry.getValue();
				costAdjustBillIdSet.add(info.getLong("id"));
				for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
					costAdjustEntryIdSet.add(entryInfo.getLong("id"));
				}
			}
			// The saved bills are reloaded as cal_costadjust_subentity because the audit runs on
			// that entity.
			DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
					MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
			OperateOption option = OperateOption.create();
			option.setVariableValue("ignoreop", "true");
			option.setVariableValue("ishasright", "true");
			OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",
					costAdjusts, option);
			List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			// Any error or validation message stops the run. All messages are joined with newlines
			// into one exception.
			if (!errors.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;
					msg.append(operror.getMessage()).append('\n');
				}
				throw new KDBizException(msg.toString());
			}
			// Only the old balance model updates balances here, keyed by the adjustment entry ids.
			if (!isNewBalance) {
				new BalanceCalculator().updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
			}
		}
	}

	private void insertOtherElements() {
		List<Long[]> costAllSubElements = new ArrayList<>(16);
		Map<Long, Boolean> costElementCache = new HashMap<>(costAdjustMap.size());
		for (Map.Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
			DynamicObject info = entry.getValue();
			Long costAccountId = (Long) info.get("costaccount");
			Boolean isCostElement = costElementCache.get(costAccountId);
			if (isCostElement == null) {
				isCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
				costElementCache.put(costAccountId, isCostElement);
			}
			if (!isCostElement) {
				continue;
			}
			// The sub-element list is loaded lazily, the first time a cost account with cost
			// elements is seen. If the query returns no rows the list stays empty, so the query
			// runs again for the next such bill.
			if (costAllSubElements.isEmpty()) {
				Set<String> dupSet = new HashSet<>(16);
				QFilter q = new QFilter("syncflag", "=", "1");
				try (
					DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
						"cad_subelement", "id", q.toArray(), null)) {
					try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
						"cad_elementdetail", "id,element,subelement", null, null)) {
						try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
							.select(new String[] {"id as subelement"}, new String[] {"element"}).finish()) {
							for (Row row : joinDataSet) {
								// The join can return the same sub-element and element pair more
								// than once. Only the first occurrence is kept.
								if (!dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"))) {
									continue;
								}
								costAllSubElements.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
							}
						}
					}
				}
			}
			for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
				DynamicObjectCollection details = entryInfo.getDynamicObjectCollection("subentryentity");
				// New rows copy material and currency from the first detail. An entry whose first
				// detail is null is left unchanged.
				DynamicObject firstDetail = details.get(0);
				if (firstDetail == null) {
					continue;
				}
				// Every synced sub-element missing from this entry gets a detail row with a zero
				// adjustment amount. Presence is matched on the sub-element only, not on the
				// element.
				for (Long[] elements : costAllSubElements) {
					boolean isExist = false;
					for (DynamicObject detail : details) {
						// getLong returns a primitive long, so elements[0] is unboxed and the
						// comparison is by value rather than by Long reference.
						if (detail.getLong("costsubelement") == elements[0]) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						DynamicObject detailInfo = details.addNew();
						long id = DB.genLongId("t_cal_costadjust_detail");
						detailInfo.set("id", id);
						detailInfo.set("sub_material", firstDetail.get("sub_material"));
						detailInfo.set("costelement", elements[1]);
						detailInfo.set("costsubelement", elements[0]);
						detailInfo.set("sub_currency", firstDetail.get("sub_currency"));
						detailInfo.set("sub_adjustamt", BigDecimal.ZERO);
					}
				}
			}
		}
	}

	private int handleCalRangeDataSet(DataSet finalDataSet, DataSet calRangeDataSet, DataSet recentCostDataSet,
									  Map<String, Object[]> errorMsgMap) {
		// Reduces the rows to distinct dimensions, so each dimension is joined and processed once.
		finalDataSet = finalDataSet.groupBy(new String[] {"caldimension", "caldimensionstr"}).finish().select(
				new String[] {"caldimension", "caldimensionstr"});
		int entryCount = 0;
		for (Row row : finalDataSet) {
			// Each pass works on a copy and a filtered view, so calRangeDataSet stays intact for
			// the next dimension.
			DataSet copyCalRangeDataSet = calRangeDataSet.copy();
			long caldimensionid = row.getLong("caldimension");
			copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);
			String calKey = "";
			String caldimension = row.getString("caldimensionstr");
			// A dimension id of 0 means the key has no dimension part. For example, calKey
			// "calrange,costelement,costsubelement" gives three join fields, and costaccount and
			// material are always added after them.
			if (caldimensionid != 0) {
				calKey = "calrange," + CommonUtils.trimComma(caldimension);
			} else {
				calKey = "calrange";
			}
			calKey = calKey + ",costelement,costsubelement";
			String[] onFields = calKey.split(",");
			DataSet copyRCDataSet = recentCostDataSet.copy();
			// The LEFT join keeps entries that have no recent-cost row; for those, the recent-cost
			// columns are empty.
			JoinDataSet joinDataSet = copyCalRangeDataSet.join(copyRCDataSet, JoinType.LEFT);
			for (String onField : onFields) {
				joinDataSet = joinDataSet.on(onField, onField);
			}
			joinDataSet = joinDataSet.on("costaccount", "costaccount").on("material", "material");
			// This ordering sets the sequence in which entries are processed: cost type, audit
			// date, type, bill number, entry sequence, then sub-element descending. Running
			// averages depend on it.
			DataSet detailDataSet = joinDataSet.select((getAliasSelects() + ",type").split(","),
				new String[] {"id as recentcostid", "recentqty", "recentcost", "price", "priceupdatetime",
					"calrptid"}).finish().orderBy(
							new String[] {"accountcosttype", "auditdate", "type", "billno", "entryseq", "costsubelement desc"});
			// Write mode "B" caches report rows asynchronously. Any other value, or no value, uses
			// cacheRpt. A copy is passed so that detailDataSet remains available for
			// handleDetailDataSet.
			if ("B".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null))) {
				cacheRptByAsynchronous(detailDataSet.copy(), onFields, false);
			} else {
				cacheRpt(detailDataSet.copy(), onFields, false);
			}
			entryCount += handleDetailDataSet(detailDataSet, onFields, errorMsgMap);
		}
		return entryCount;
	}

	private int handleDivideDataSet(DataSet finalDataSet, DataSet divideDataSet, DataSet recentCostDataSet,
									Map<String, Object[]> errorMsgMap) {
		finalDataSet = finalDataSet.groupBy(
						new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"}).finish()
				.select(new String[] {"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});
		int entryCount = 0;
		for (Row row : finalDataSet) {
			DataSet copyDivideDataSet = divideDataSet.copy();
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			String dividebasis = row.getString("dividebasisstr");
			copyDivideDataSet = copyDivideDataSet
					.filter("dividebasis = " + dividebasisid + " and caldimension = " + caldimensionid);
			String calKey = "";
			String caldimension = row.getString("caldimensionstr");
			if (caldimensionid != 0) {
				calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
			} else {
				calKey = CommonUtils.trimComma(dividebasis);
			}
			calKey = calKey + ",costelement,costsubelement";
			String[] onFields = calKey.split(",");
			DataSet copyRCDataSet = recentCostDataSet.copy();
			JoinHint hint = new JoinHint();
			hint.setNullAsZero(true);
			// Unlike the calculation-range path, this join is built with setNullAsZero enabled.
			JoinDataSet joinDataSet = copyDivideDataSet.join(copyRCDataSet, JoinType.LEFT, hint);
			for (String onField : onFields) {
				joinDataSet = joinDataSet.on(onField, onField);
			}
			joinDataSet = joinDataSet.on("costaccount", "costaccount").on("material", "material");
			DataSet detailDataSet = joinDataSet.select((getAliasSelects() + ",type").split(","),
				new String[] {"id as recentcostid", "recentqty", "recentcost", "price", "priceupdatetime",
				"calrptid"}).finish()
					.orderBy(new String[] {"accountcosttype", "auditdate", "type", "billno", "entryseq",
							"costsubelement desc"});

			if ("B".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.MOVEADDAVCAL_CALPRT_WRITEMODEL, null))) {
				cacheRptByAsynchronous(detailDataSet.copy(), onFields, true);
			} else {
				cacheRpt(detailDataSet.copy(), onFields, true);
			}
			entryCount += handleDetailDataSet(detailDataSet, onFields, errorMsgMap);
		}
		
		return entryCount;
	}

	/**
	 * 核算成组关系金额
	 */
	private void cacheBillGroup(DataSet dataSet) {
		// Only cost records are processed; for any other entity, billGroupMap and srcBillNoMap
		// stay empty.
		if ("cal_costrecord".equals(entityName)) {
			Map<String, Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
			for (Row row : dataSet) {
				long costAccount = row.getLong("costaccount");
				long calentryId = row.getLong("calentryid");
				long period = row.getLong("period");
				// Entries are grouped by account and period. For example, account 1001 in period 5
				// gives key "1001|5", which is split back into its two parts at the calculateCost
				// call.
				if (costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)) {
					costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
				} else {
					Set<Long> set = new HashSet<>();
					set.add(calentryId);
					costAccount_calEntryIdMap.put(costAccount + "|" + period, set);
				}
			}
			for (Map.Entry<String, Set<Long>> entry : costAccount_calEntryIdMap.entrySet()) {
				String key = entry.getKey();
				Map[] resultMaps = GroupRelationCostCalculator
						.calculateCost(key.split("\\|")[0], Long.parseLong(key.split("\\|")[1]), entry.getValue());
				// Results from later groups overwrite earlier ones that use the same key.
				billGroupMap.putAll(resultMaps[0]);
				srcBillNoMap.putAll(resultMaps[1]);
			}
			logger.info("成组关系获取：" + billGroupMap);
			logger.info("成组关系源单获取：" + srcBillNoMap);
		}
	}
	
	/**
	 * 核算存货取价
	 */
	private void cacheCostPrice(DataSet dataSet) {
		if ("cal_costrecord".equals(entityName)) {
			Map<String, List<Long>> entityObject_entryIdMap = new HashMap<>();
			for (Row row : dataSet) {
				long entryId = row.getLong("eid");
				String bizEntityObject = row.getString("bizentityobject");
				List<Long> list = entityObject_entryIdMap.get(bizEntityObject);
				if (list != null) {
					if (!list.contains(entryId)) {
						list.add(entryId);
					}
				} else {
					list = new ArrayList<>();
					list.add(entryId);
					entityObject_entryIdMap.put(bizEntityObject, list);
				}
			}
		
			
			for (Map.Entry<String, List<Long>> entry : entityObject_entryIdMap.entrySet()) {
				CostPrice4Others priceHelper = new CostPrice4Others();
				priceHelper.setPreCal(preCal);
				String bizEntityObject = entry.getKey();
				QFilter qFilter = new QFilter("priceobject", "=", "C");
				qFilter.and("entityobject", "=", bizEntityObject);
				CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entry.getValue(), qFilter, billIds);
				if (resultList != null) {
					for (CostPriceResultInfo result : resultList) {
						// Only detail-level, successful results are kept. Any other entry is left
						// without a price in the map.
						if (result.isDetail() && result.isSuccess()) {
							billCostPriceMap.put(result.getEntryId(), result);
						}
					}
				}
			}
			logger.info("取价获取：" + billCostPriceMap);
		}
	}

	/**
	 * 需要进行0单价取价反算
	 */
	private void cacheZeroPrice(List<Long> entryIds) {
		WriteLogHelper.writeInfoLog(logger,"needZeroPriceEntryIds：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		// Entries already requested once are skipped even if they got no price, so a failed lookup
		// is not repeated.
		Set<Long> entryIdSet = new HashSet<>(entryIds);
		entryIdSet.removeAll(hasGetZeroPriceEntryIds);
		// 排除重复的记录
		entryIds = new ArrayList<>(entryIdSet);
		// Outside pre-calculation, entries that already have a zero-price result are also dropped.
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4ZeroPrice.keySet());
		logger.info("needZeroPriceEntryIds1：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "E");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4ZeroPrice.put(result.getEntryId(), result);
				}
			}
		}
		// Marks these entries as attempted whatever the outcome.
		hasGetZeroPriceEntryIds.addAll(entryIds);
		WriteLogHelper.writeInfoLog(logger,"zeroPriceGet：" + billCostPriceMap4ZeroPrice);
	}

	/**
	 * In pre-calculation every entry is requested again. Otherwise only entries missing from
	 * curPriceEIds are returned.
	 */
	private List<Long> getNeedPriceEntryIds(List<Long> entryIds, Set<Long> curPriceEIds) {
		if (preCal) {
			return entryIds;
		}
		List<Long> newEntryIds = new ArrayList<>(16);
		for (Long entryId : entryIds) {
			boolean noPrice = !curPriceEIds.contains((entryId));
			if (noPrice) {
				newEntryIds.add(entryId);
			}
		}
		entryIds = newEntryIds;
		return entryIds;
	}

	/**
	 * 需要进行负单价取价反算
	 */
	private void cacheNegativePrice(List<Long> entryIds) {
		WriteLogHelper.writeInfoLog(logger,"needNegPriceEntryIds：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		Set<Long> entryIdSet = new HashSet<>(entryIds);
		entryIdSet.removeAll(hasGetNegPriceEntryIds);
		entryIds = new ArrayList<>(entryIdSet);
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4NegativePrice.keySet());
		logger.info("needNegPriceEntryIds1：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "H");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4NegativePrice.put(result.getEntryId(), result);
				}
			}
		}
		hasGetNegPriceEntryIds.addAll(entryIds);
		WriteLogHelper.writeInfoLog(logger,"negZeroPriceGet：" + billCostPriceMap4NegativePrice);
	}

	/**
	 * Unlike the zero-price and negative-price caches, there is no attempted set here, so entries
	 * that got no price are requested again on every call.
	 */
	private void cacheNegativeQty(List<Long> entryIds) {
		logger.info("需要负库存取价分录：" + entryIds.size());
		entryIds = getNeedPriceEntryIds(entryIds, billCostPriceMap4NegativeQty.keySet());
		logger.info("需要负库存取价分录：" + entryIds.size());
		if (entryIds.isEmpty()) {
			return;
		}
		CostPrice4Others priceHelper = new CostPrice4Others();
		QFilter qFilter = new QFilter("priceobject", "=", "M");
		qFilter.and("entityobject", "=", "cal_out_calculate");
		CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entryIds, qFilter, billIds);
		if (resultList != null) {
			for (CostPriceResultInfo result : resultList) {
				if (result.isDetail() && result.isSuccess()) {
					billCostPriceMap4NegativeQty.put(result.getEntryId(), result);
				}
			}
		}
		logger.info("负库存取价获取：==k>{}",resultList);
	}
}
