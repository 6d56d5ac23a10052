/*
 * Shared steps for syncing business bills into initial calculation bills and cost records. Cost
 * accounts are resolved per owner or per profit center, with a caller-owned map caching the owner
 * lookup; bills without a usable account, or failing initial-period or standard-cost checks, get a
 * type "3" SynBillErrInfo in the caller's errMap keyed by business bill id. Other methods trim
 * write-off records and entry keys using entity metadata and cal_costrecord queries. Most methods
 * change the maps, sets or bills passed in instead of returning new state.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 业务单据同步生成核算单、核算成本记录的公共处理
 */
public class SynBizBillHelper {

	/**
	 * Field list shared by both account queries so owner and profit-center lookups return rows of
	 * the same shape.
	 */
	private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

	/** 货主对应的已审核、已启用成本账簿，按货主缓存在传入的map中 */
	public static DynamicObjectCollection getAllCostAccount(Map<Long, DynamicObjectCollection> costAccountMap,
			Long ownerId) {
		DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
		// A null entry means the owner has not been looked up yet; an empty result is cached too,
		// so an owner without accounts is queried only once.
		if (accountcoll == null) {
			// Starting from an always-false filter lets each accounting system add its own
			// system-and-organization pair by OR; with no systems the filter matches nothing.
			QFilter q = QFilter.of("1 <> 1", new Object[0]);
			for (DynamicObject info : AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null)) {
				QFilter q1 = new QFilter("calsystem", "=", info.getLong("id"));
				q1.and("calorg", "=", info.getLong("calorgid"));
				q.or(q1);
			}
			q.and("status", "=", "C");
			q.and("enable", "=", "1");
			new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
			accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
			costAccountMap.put(ownerId, accountcoll);
		}
		return accountcoll;
	}

	/** 利润中心对应的已审核、已启用成本账簿 */
	public static Map<Long, Set<DynamicObject>> getAllProfitCenterCostAccount(Set<Long> profitCenterIds) {
		Map<Long, Set<DynamicObject>> result = new HashMap<>(16);
		if (profitCenterIds == null || profitCenterIds.isEmpty()) {
			return result;
		}
		QFilter q = new QFilter("profitcenterentry.profitcenter", "in", profitCenterIds);
		q.and("status", "=", "C");
		q.and("enable", "=", "1");
		for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount",
				COSTACCOUNTFIELDS + ",profitcenterentry.profitcenter", q.toArray())) {
			// Accounts are grouped by the profit center value returned with each row, so an
			// account linked to several profit centers is added to each of their groups.
			result.computeIfAbsent(acct.getLong("profitcenterentry.profitcenter"), k -> new HashSet<>(4)).add(acct);
		}
		return result;
	}

	/**
	 * 收集核算单分录上存在可用成本账簿的利润中心；利润中心开启核算却没有可用账簿的单据记录错误
	 */
	public static void checkProfitcenterAccount(Set<Long> allProfitcenterIds,
			Map<String, List<DynamicObject>> calBillMap, Map<Long, SynBillErrInfo> errMap) {
		Map<Long, Set<Long>> profitcenterBillIds = new HashMap<>(16);
		for (List<DynamicObject> calBills : calBillMap.values()) {
			for (DynamicObject calBill : calBills) {
				for (DynamicObject entry : calBill.getDynamicObjectCollection("entry")) {
					long profitcenterId = entry.getLong("profitcenter_id");
					// Entries without a profit center (id 0) take no part in the check.
					if (profitcenterId != 0L) {
						profitcenterBillIds.computeIfAbsent(profitcenterId, k -> new HashSet<>(4))
								.add(calBill.getLong("bizbillid"));
					}
				}
			}
		}
		if (profitcenterBillIds.isEmpty()) {
			return;
		}
		// The caller's set is extended with every profit center that has a usable account, so it
		// gains ids as a side effect.
		allProfitcenterIds.addAll(getAllProfitCenterCostAccount(profitcenterBillIds.keySet()).keySet());
		QFilter q = new QFilter("profitcenter", "in", profitcenterBillIds.keySet());
		// Only profit centers whose mapping has cal set to true are required to have an account;
		// others are never reported.
		q.and("cal", "=", true);
		for (DynamicObject mapping : QueryServiceHelper.query("bd_profitcentermapping", "profitcenter,profitcenter.number",
				q.toArray())) {
			long profitcenterId = mapping.getLong("profitcenter");
			if (allProfitcenterIds.contains(profitcenterId)) {
				continue;
			}
			String msg = String.format(ResManager.loadKDString(
					"利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
					"SyncBizBill4AuditServiceProcess_1", "fi-cal-common"), mapping.getString("profitcenter.number"));
			// Every bill using the missing profit center gets the same message, replacing any
			// earlier error for that bill id.
			for (Long billId : profitcenterBillIds.get(profitcenterId)) {
				errMap.put(billId, new SynBillErrInfo("3", msg));
			}
		}
	}

	/** 成本账簿 -> 同步到该账簿的业务单据id（calBillMap的键为“单据id,货主id”） */
	public static Map<Long, Set<Long>> getAcctIdBillIdsMap(Map<Long, DynamicObjectCollection> costAccountMap,
			Map<String, List<DynamicObject>> calBillMap) {
		Map<Long, Set<Long>> result = new HashMap<>(16);
		for (String key : calBillMap.keySet()) {
			// For example key "1001,2002" adds bill 1001 to the bill set of every cost account of
			// owner 2002, using and filling the owner cache.
			String[] ids = key.split(",");
			for (DynamicObject acct : getAllCostAccount(costAccountMap, Long.valueOf(ids[1]))) {
				result.computeIfAbsent(acct.getLong("id"), k -> new HashSet<>(16)).add(Long.valueOf(ids[0]));
			}
		}
		return result;
	}

	/** 扩展插件按业务类型调整同步账簿；未注册扩展时原样返回 */
	public static Map<Long, Set<Long>> getAcctIdBillIdsMap4Ex(String bizEntity, Map<Long, Set<Long>> acctIdBillIdsMap) {
		return acctIdBillIdsMap;
	}

	/** 成本账簿 -> 不生成核算成本记录的业务单据分录id；账簿未限定分录时为空 */
	public static Map<Long, Set<Long>> buildAcctIdBillEntryIdsMap(Map<Long, DynamicObjectCollection> costAccountMap,
			Map<String, List<DynamicObject>> calBillMap) {
		return new HashMap<>(16);
	}

	/** 扩展插件按分录给出不生成核算成本记录的分录（账簿 -> 分录id）；未注册扩展时不排除任何分录 */
	public static Map<Long, Set<Long>> getAcctIdBillEntryIdsMap4Ex(String bizEntity,
			Map<Long, Set<Long>> acctIdBillEntryIdsMap) {
		return new HashMap<>(16);
	}

	/** 去掉不同步该单据的成本账簿 */
	public static void removeNotSyncAcct4Ex(Collection<DynamicObject> costAccounts,
			Map<Long, Set<Long>> acctIdBillIdsMap, long billId) {
		// An account missing from the map, or whose bill set lacks billId, is removed from the
		// given collection in place.
		costAccounts.removeIf(acct -> {
			Set<Long> billIds = acctIdBillIdsMap.get(acct.getLong("id"));
			return billIds == null || !billIds.contains(billId);
		});
	}

	/** 扩展插件清除不处理字段；未注册扩展时不处理 */
	public static void clearNoDealFields4Ex(Map<Long, Set<DynamicObject>> costRecordMap) {
	}

	/** 核算单规则中映射到核算单物料的业务单据字段所在分录 */
	public static String getFirstEntryKeyByMatField(String entityName, Collection<DynamicObject> rules) {
		EntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		for (DynamicObject rule : rules) {
			for (DynamicObject fieldMap : rule.getDynamicObjectCollection("fieldmap")) {
				String sourceField = fieldMap.getString("sourcefield");
				if (!"material".equals(fieldMap.getString("calfield")) || sourceField == null
						|| sourceField.isEmpty()) {
					continue;
				}
				// Only the part before the first dot is looked up, so a path such as
				// "material.number" resolves to the material field; header fields are skipped
				// because their parent is not an EntryType, and null means no rule maps a material
				// from an entry.
				IDataEntityProperty property = entityType.findProperty(sourceField.split("\\.")[0]);
				if (property != null && property.getParent() instanceof EntryType) {
					return property.getParent().getName();
				}
			}
		}
		return null;
	}

	/** 单据的分录标识（不含关联分录），excludeSubEntry为true时不含子分录 */
	public static Set<String> getAllEntryKeys(String entityName, boolean excludeSubEntry) {
		// A LinkedHashSet keeps the metadata iteration order and drops repeated names.
		Set<String> keys = new LinkedHashSet<>(4);
		for (EntityType type : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().values()) {
			if (type instanceof EntryType && !(type instanceof LinkEntryType)
					&& !(excludeSubEntry && type instanceof SubEntryType)) {
				keys.add(type.getName());
			}
		}
		return keys;
	}

	/** 只保留主方单据已同步生成核算成本记录的核销记录 */
	public static DynamicObject[] checkBillsSync(DynamicObject[] writeOffInfos) {
		// Write-off records are grouped by bill type so cal_costrecord is queried once per
		// business entity.
		Map<String, Set<Long>> entityBillIds = new HashMap<>(4);
		for (DynamicObject info : writeOffInfos) {
			entityBillIds.computeIfAbsent(info.getString("billtype"), k -> new HashSet<>(16)).add(info.getLong("billid"));
		}
		Set<String> syncedKeys = new HashSet<>(16);
		for (Map.Entry<String, Set<Long>> entry : entityBillIds.entrySet()) {
			QFilter q = new QFilter("bizentityobject", "=", entry.getKey());
			q.and("bizbillid", "in", entry.getValue());
			for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "bizbillid", q.toArray())) {
				// The key is the entity name followed by the bill id, built the same way when
				// filtering below.
				syncedKeys.add(entry.getKey() + record.getLong("bizbillid"));
			}
		}
		// Input order is kept; records whose bill has no cost record are dropped.
		List<DynamicObject> result = new ArrayList<>(writeOffInfos.length);
		for (DynamicObject info : writeOffInfos) {
			if (syncedKeys.contains(info.getString("billtype") + info.getLong("billid"))) {
				result.add(info);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	/** 去掉已挂接到核算成本记录上的核销记录id */
	public static void removeHasWfIds(Set<Object> writeOffIds, Set<Long> bizBillIds) {
		QFilter q = new QFilter("entry.writeoffid", "in", writeOffIds);
		q.and("bizbillid", "in", bizBillIds);
		for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", q.toArray())) {
			// Each write-off id already present on a cost record entry of the given bills is
			// removed from the caller's set.
			writeOffIds.remove(record.getLong("entry.writeoffid"));
		}
	}

	/**
	 * 校验货主的成本账簿能否生成初始核算单：需有可用账簿、未结束初始化、设置了启用期间，且业务日期早于启用期间
	 */
	public static boolean verifyCostAccount(DynamicObjectCollection costAccColl, long ownerId, long billId,
			Map<Long, DynamicObject> ownerMap, Map<Long, Boolean> accEndInitMap, Set<Long> idSet,
			Map<Long, SynBillErrInfo> errMap, Map<Long, DynamicObject> costAcc2StartPeriod, DynamicObject billentry) {
		// Checks run in order and stop at the first failure: no account, then per account ended
		// initialization, missing start period and a business date not before the start date; only
		// that first message is kept.
		if (costAccColl == null || costAccColl.isEmpty()) {
			DynamicObject owner = ownerMap.get(ownerId);
			if (owner == null) {
				// The owner is loaded from cache and kept in ownerMap for later bills; if none is
				// found the message shows an empty owner.
				owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
				ownerMap.put(ownerId, owner);
			}
			String ownerDisplay = owner == null ? "" : owner.getString("number") + "（" + owner.getString("name") + "）";
			String msg = String.format(ResManager.loadKDString(
					"货主“%1$s”没有找到可用的成本账簿。请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主建立相应的成本账簿。",
					"SynBizBillHelper_17", "fi-cal-common"), ownerDisplay);
			return fail(billId, msg, idSet, errMap);
		}
		for (DynamicObject costAcc : costAccColl) {
			Long costAccId = costAcc.getLong("id");
			// End-of-initialization state is computed once per account and reused across bills
			// through accEndInitMap.
			Boolean isEndInit = accEndInitMap.computeIfAbsent(costAccId, PeriodHelper::isEndInit);
			if (isEndInit) {
				String msg = String.format(ResManager.loadKDString("成本账簿“%1$s（%2$s）”已结束初始化，同步生成初始核算单失败。",
						"SynBizBillHelper_18", "fi-cal-common"), costAcc.getString("number"), costAcc.getString("name"));
				return fail(billId, msg, idSet, errMap);
			}
			DynamicObject startPeriod = costAcc2StartPeriod.get(costAccId);
			if (startPeriod == null) {
				startPeriod = PeriodHelper.getStartPeriod(costAccId);
				if (startPeriod == null) {
					String msg = String.format(ResManager.loadKDString(
							"成本账簿“%1$s（%2$s）”未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。",
							"SynBizBillHelper_19", "fi-cal-common"), costAcc.getString("number"), costAcc.getString("name"));
					return fail(billId, msg, idSet, errMap);
				}
				// Only found start periods are cached; a missing one is looked up again for the
				// next bill.
				costAcc2StartPeriod.put(costAccId, startPeriod);
			}
			Date beginDate = startPeriod.getDate("begindate");
			// The comparison is strict: a business date equal to the start date already fails,
			// because it is not before it.
			if (!billentry.getDate("biztime").before(beginDate)) {
				String msg = String.format(ResManager.loadKDString(
						"单据业务日期必须小于成本账簿“%1$s（%2$s）”启用期间的开始日期“%3$s”，同步生成初始核算单失败。",
						"SynBizBillHelper_20", "fi-cal-common"), costAcc.getString("number"), costAcc.getString("name"),
						new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
				return fail(billId, msg, idSet, errMap);
			}
		}
		return true;
	}

	/**
	 * Besides recording the error, the bill id is taken out of the caller's idSet.
	 */
	private static boolean fail(long billId, String msg, Set<Long> idSet, Map<Long, SynBillErrInfo> errMap) {
		errMap.put(billId, new SynBillErrInfo("3", msg));
		idSet.remove(billId);
		return false;
	}

	/**
	 * 启用标准成本的成本账簿：初始核算单分录金额按标准成本（数量×标准单价）记，与原金额的差额记入成本差异；
	 * 取不到标准成本的业务单据记录错误
	 */
	public static void handleInitBillStdCost(DynamicObject[] initBills, Map<Long, CostAccountInfo> costAcc2Std,
			Map<Long, SynBillErrInfo> errMap, Map<Long, Long> billCurrencyMap, Map<Long, Long> calBillExratetableMap) {
		Set<Long> acctIds = new HashSet<>(16);
		for (DynamicObject bill : initBills) {
			acctIds.add(bill.getLong("costaccount_id"));
		}
		Set<Long> stdAcctIds = new HashSet<>(16);
		// Only accounts with standard cost enabled are processed; if none of the bills use one,
		// bills stay unchanged and no cost query runs.
		QFilter acctFilter = new QFilter("id", "in", acctIds);
		acctFilter.and("enablestandardcost", "=", true);
		for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id", acctFilter.toArray())) {
			stdAcctIds.add(acct.getLong("id"));
		}
		if (stdAcctIds.isEmpty()) {
			return;
		}
		Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
		Map<Long, Date> entryDateMap = new HashMap<>(64);
		for (DynamicObject bill : initBills) {
			long acctId = bill.getLong("costaccount_id");
			if (!stdAcctIds.contains(acctId)) {
				continue;
			}
			long calOrgId = bill.getLong("calorg_id");
			Date date = bill.getDate("bookdate");
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				Map<String, Object> param = new HashMap<>(8);
				param.put("uniqueID", entry.getLong("id"));
				param.put("invorg", calOrgId);
				param.put("date", date);
				param.put("material", entry.getLong("material_id"));
				// Parameters are grouped by "calOrgId_acctId" and identify each entry by its id;
				// the bill's bookdate is also remembered per entry to select the valid price row.
				paramsMap.computeIfAbsent(calOrgId + "_" + acctId, k -> new ArrayList<>(16)).add(param);
				entryDateMap.put(entry.getLong("id"), date);
			}
		}
		Map<Long, BigDecimal> entryStdPriceMap = new HashMap<>(64);
		try (DataSet ds = new StandardCostHelper().getStandardCost(paramsMap, false)) {
			for (Row row : ds) {
				Long entryId = row.getLong("entryid");
				Date date = entryDateMap.get(entryId);
				// A price row applies when effectdate ≤ bookdate < expdate; if several rows apply
				// their prices are summed, and a null price counts as zero.
				if (date != null && !row.getDate("effectdate").after(date) && row.getDate("expdate").after(date)) {
					BigDecimal price = row.getBigDecimal("standardprice");
					entryStdPriceMap.merge(entryId, price == null ? BigDecimal.ZERO : price, BigDecimal::add);
				}
			}
		}
		for (DynamicObject bill : initBills) {
			if (!stdAcctIds.contains(bill.getLong("costaccount_id"))) {
				continue;
			}
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				BigDecimal price = entryStdPriceMap.get(entry.getLong("id"));
				// Entries without an applicable price keep their amounts and mark the whole bill
				// failed; other entries of the same bill are still converted.
				if (price == null) {
					String msg = String.format(ResManager.loadKDString("物料“%1$s”没有有效的标准成本，同步生成初始核算单失败。",
							"SynBizBillHelper_21", "fi-cal-common"), entry.getString("material.number"));
					errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg));
					continue;
				}
				BigDecimal actual = entry.getBigDecimal("amount");
				// For example baseqty 10, standard price 5 and original amount 60 give amount 50
				// and costdiff 10; a null original amount counts as zero.
				BigDecimal std = entry.getBigDecimal("baseqty").multiply(price);
				entry.set("amount", std);
				entry.set("costdiff", (actual == null ? BigDecimal.ZERO : actual).subtract(std));
			}
		}
	}
}
