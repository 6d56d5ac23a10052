package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ExchangeRateHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 采购核销
 *
 */
public class PurWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

	private static final Log logger = LogFactory.getLog(PurWriteOffServiceProcess.class);

	/** 核算组织参数 pur_have_swappl 缓存 */
	private Map<Long, Boolean> pur_have_swapplParamMap = new HashMap<>(16);
	/** 成本账簿是否按成本要素核算 */
	private Map<Long, Boolean> calbycostelementParamMap = new HashMap<>(16);
	/** 成本账簿计价策略是否按含税金额核算 */
	private Map<Long, Boolean> costAccountSupportTaxAmtMap = new HashMap<>(16);
	/** 成本账簿计价策略的汇率表 */
	private Map<Long, Long> costAccountExrateTableMap = new HashMap<>(16);
	/** 分录明细是否回写 */
	private Map<Long, Boolean> entryWriteBackMap = new HashMap<>(16);

	/** 应付单 */
	private Map<Object, DynamicObject> apBillMap = new HashMap<>(16);
	/** 主业务单明细 */
	private Map<Long, DynamicObject> invBillEntryMap = new HashMap<>(16);
	/** 主业务单对应的成本记录分录 */
	private Map<Long, DynamicObject> ancestorBillEntryMap = new HashMap<>(16);
	/**
	 * 在途材料调整单id
	 */
	private Set<Long> prevInAdjustIds = new HashSet<>(16);

	/** 是否启用新余额模型 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	/** 是否委外入库核销 */
	private boolean isOutSource = false;

	// 待审核的成本调整单和标准成本差异单id
	private Set<Long> costAdjustIds = new HashSet<>(16);
	/**
	 * Ids of saved standard-cost difference bills waiting for audit. auditCostAdjust clears this
	 * set after a successful audit, so the next receipt in doProcessor's loop does not submit the
	 * same bills again.
	 */
	private Set<Long> diffCostAdjustIds = new HashSet<>(16);

	// 不需要更新结余表的业务类型
	private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
	// 业务类型不更新结余表的成本记录id
	private Set<Long> notUpdCostRecordIds = new HashSet<>(16);
	// 委外入库单据实体编码
	private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
	// 是否按单位成本计算
	private boolean isCalByUnitPrice = false;

	// 红蓝核销的核销关系
	private String redVerifyRelation = "";

	@SdkDeprecated
	public PurWriteOffServiceProcess() {
		super();
		// IN is the calBillType this processor hands to the inherited logic, marking it as the
		// handler for inbound cost records.
		this.calBillType = "IN";
	}

	/**
	 * 采购核销处理器
	 */
	@Override
	public void doProcessor(Map params, DynamicObject[] writeOffInfos) {
		// A null or empty batch only logs and returns. No lock is taken, no transaction is opened
		// and no voucher write-back runs.
		if (writeOffInfos == null || writeOffInfos.length < 1) {
			logger.info("采购核销失败：传递参数为空");
			return;
		}
		// 1.基本参数
		this.writeOffInfos = writeOffInfos;
		actionName = ActionEnum.PUR_WRITEOFF.getValue();

		// 正在反核销或已反核销的核销记录不允许核销
		IAppCache cache = AppCache.get("cal");
		// The app cache under lock_key holds a string of write-off ids that the un-write-off
		// process has marked. If any incoming record's id occurs in that string, the whole batch
		// is rejected before validation, locking or reloading.
		String unwriteoff_ids = (String) cache.get(lock_key, String.class);
		if (unwriteoff_ids != null) {
			for (DynamicObject info : writeOffInfos) {
				boolean isUnWriteOff = unwriteoff_ids.contains(String.valueOf(info.getLong("id")));
				if (isUnWriteOff) {
					throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("该核销记录正在反核销或者已经反核销结束。",
							"PurWriteOffServiceProcess_5", "fi-cal-business", new Object[0])));
				}
			}
		}
		// 采购核销是否成功
		boolean isSuccess = true;

		// 2. 校验
		checkBillAudit();
		// 校验委外采购入库红冲核销前是否已进行材料核销
		check4NegPmIn();

		long time = System.currentTimeMillis();
		logger.info("采购核销开始：" + (time));
		// 3.1 核销记录校验
		DynamicObject[] reLoadInfos = reLoadWriteRecord(writeOffInfos);
		// 业务参数
		boolean purInRelation = false;
		// The relation flags are declared outside the transaction block because the voucher
		// write-back after it reads them. They stay false if an exception is thrown before the
		// relation is classified.
		boolean omInRelation = false;

		// 核算处理分组
		Set<Long> purIds = new HashSet<>();

		// 核销记录分组
		Map<Long, DynamicObject> groupMap = buildGroupRecord(reLoadInfos, purIds);
		// 记录每张采购入库单的成本记录，便于后面处理
		Map<Long, DynamicObject[]> purCostRecordMap = new HashMap<>(16);
		// The business bill ids of all incoming records feed both the optional distributed locks
		// and the sharding hint on t_cal_calcostrecord below.
		Set<Long> allBizBillIds = getAllBizBillIds(writeOffInfos);
		// With the purwrite_lock parameter on, one lock per business bill is taken through
		// CalMoveDlock and registered with addLock before the transaction opens. auditCostAdjust
		// checks the same parameter and then passes move_notlock, so the audit operation does not
		// try to lock again.
		if (CalDbParamServiceHelper.getBoolean("purwrite_lock")) {
			// 加锁
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostRecord(allBizBillIds);
			for (Map.Entry<String, DLock> keyLockEntry : keyLockMap.entrySet()) {
				addLock(keyLockEntry.getKey(), keyLockEntry.getValue());
			}
		}
		// TX.requiresNew gives this run its own transaction. Every catch branch marks it for
		// rollback, and the outer finally closes it. The voucher write-back further down therefore
		// runs only after the handle is closed.
		TXHandle txHandle = TX.requiresNew();
		// The sharding hint limits cost-record table access to shards whose fbizbillid is in this
		// batch. Queries made inside the block rely on it being set before they run.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[] { new ShardingHintContext.ShardingHintCondition(
						"fbizbillid", FilterType.in_range, allBizBillIds) });) {
			/*
			 * 分库分表标识代码块
			 */
			ctx.set();
			// Returning here leaves through try-with-resources and the finally block, so the
			// sharding context and the transaction handle are still closed, and doProcessor ends
			// without the voucher write-back.
			if (purIds.isEmpty()) {
				return;
			}
			try {
				// 采购核销处理
				DynamicObject wrireOff = reLoadInfos[0];
				// The first reloaded record decides the bill type, verify type and relation for
				// the whole batch, so every record in one call is treated as sharing them.
				String billTypeName = wrireOff.getString("billtype");
				// 是否委外入库单关联关系
				isOutSource = omInBills.contains(billTypeName);
				verifytype = wrireOff.getString("verifytype");
				// For extsys records, write-off record id changes are handled first. Elsewhere,
				// extsys turns off same-period write-back, adjustment and difference bills, and
				// in-transit adjustment handling.
				if ("extsys".equals(verifytype)) {
					// 外部系统核销记录id变更处理
					queryCalWriteoffRecordIdChange(reLoadInfos);
				}
				String verifyrelation = wrireOff.getString("verifyrelation");
				// Relation codes are compared as literal strings. apfinself matches both the
				// purchase red/blue and the outsourced red/blue sets, so it always goes to the
				// red/blue branch.
				purInRelation = "appurin".equals(verifyrelation)
						|| "appurreturn".equals(verifyrelation)
						|| "1363765058710014976".equals(verifyrelation);
				boolean purRedRelation = "purself".equals(verifyrelation)
						|| "apfinself".equals(verifyrelation)
						|| "purwrittenoff".equals(verifyrelation) || "purreturnwrittenoff".equals(verifyrelation)
						|| "1363768884041091072".equals(verifyrelation);
				omInRelation = "apomin".equals(verifyrelation)
						|| "apominreturn".equals(verifyrelation);
				boolean omInRedRelation = "ominself".equals(verifyrelation)
						|| "apfinself".equals(verifyrelation);
				// The helper is given the same map and set instances this class fills later:
				// apBillMap in cacheApBill and notUpdCostRecordIds in standardCreateCostAdustBill.
				profitWfHelper.setBillEIdWfRecMap(groupMap);
				profitWfHelper.setApBillMap(apBillMap);
				profitWfHelper.setNotUpdBalBizType(notUpdBalBizType);
				profitWfHelper.setNotUpdCostRecordIds(notUpdCostRecordIds);
				// Payables must be cached before any cost record is processed, because
				// getApAmountByWfEntryDyc, getStandardVertifyAmt and the bill-head builders look
				// the payable up by e_billid and read fields from it without a null check.
				if (purInRelation || omInRelation) {
					// 采购入库、委外入库与应付核销
					cacheApBill(reLoadInfos);
					// 缓存主业务单分录及对应成本记录分录
					cacheInvAndAncestorBill(reLoadInfos, true);
					// Cost records are loaded one receipt at a time. They are also kept in
					// purCostRecordMap, because their discharge types are checked after the
					// transaction to decide the voucher write-back.
					for (Long purID : purIds) {
						DynamicObject[] costRecords = getAllCostRecordByBizBillID(purID, groupMap.keySet());
						purCostRecordMap.put(purID, costRecords);
						// purWriteOff receives the full purIds set on every iteration, so
						// getInCalBillMap queries the inbound calculation bills of all receipts in
						// the batch each time.
						purWriteOff(groupMap, purIds, costRecords);
					}
					// In-transit adjustment handling runs once, after all receipts, over the ids
					// that createCostAdjustBill and flushAdj2Db collected in prevInAdjustIds.
					dealPrevCostAdjust();
				} else if (purRedRelation || omInRedRelation) {
					// 红蓝单核销，先处理蓝单成本记录
					cacheInvAndAncestorBill(reLoadInfos, true);
					// dateMap carries the write-off date of each blue-side A record, keyed
					// purID_costaccountId, to the red-side split. billIdMap links entry-side bill
					// ids back to the main bill id.
					Map<String, Date> dateMap = new HashMap<>(16);
					Map<Long, Long> billIdMap = new HashMap<>(16);
					for (Long purID : purIds) {
						purBlueWriteOff(purID, groupMap, dateMap);
					}
					// Both collections are emptied and rebuilt from the verification entries. The
					// caches are then refilled with isMainBill false, because
					// cacheInvAndAncestorBill clears and replaces invBillEntryMap and
					// ancestorBillEntryMap on every call.
					purIds.clear();
					groupMap.clear();
					// 再处理核销分录对应的单据
					cacheInvAndAncestorBill(reLoadInfos, false);
					// buildRedGroupRecord also stores redVerifyRelation, which dealRecordA reads
					// when it handles red records.
					groupMap = buildRedGroupRecord(reLoadInfos, purIds, billIdMap);
					for (Long purID : purIds) {
						purRedWriteOff(purID, groupMap, dateMap, billIdMap);
					}
				}

				// Both paths reach the shared finishing steps: the write-off end period, audit of
				// the cost records collected in auditVoucherCostRecordIds, and automatic
				// charge-off.
				setWriteOffEndPeriod();
				// 审核成本记录
				new CostRecordAuditInvoker().invoke(auditVoucherCostRecordIds);
				// 自动冲销处理
				Collection<DynamicObject> wfRecordDycs = groupMap.values();
				// In the red/blue path groupMap now holds verification entry rows instead of
				// record headers, and those rows are what the charge-off helper receives.
				new CalChargeOffHelper().autoInvokeCharge(wfRecordDycs, "ap_verifyrecord");
			} catch (KDBizException bizEx) {
				// Business exceptions mark the rollback and attach error code 3 to every reloaded
				// record. Other exceptions use code 4. The batch fails as a whole, never per
				// record.
				txHandle.markRollback();
				isSuccess = false;
				for (DynamicObject info : reLoadInfos) {
					addErrorMsg(info, "3", getErrorMsg(bizEx));
				}
			} catch (Exception ex) {
				txHandle.markRollback();
				isSuccess = false;
				for (DynamicObject info : reLoadInfos) {
					addErrorMsg(info, "4", getErrorMsg(ex));
				}
			} catch (Throwable throwable) {
				// Errors and other throwables are logged, wrapped in an Exception for the message,
				// and reported with code 4 like ordinary exceptions.
				logger.info("PurWriteOffServiceProcess-doProcessor-Throwable", throwable);
				txHandle.markRollback();
				isSuccess = false;
				for (DynamicObject info : reLoadInfos) {
					addErrorMsg(info, "4", getErrorMsg(new Exception(throwable)));
				}
			}
		} finally {
			// Closing the handle ends the transaction whether it succeeded or was marked for
			// rollback.
			txHandle.close();
		}

		// 票到冲回、期初冲回的成本记录回写应付相关凭证
		if (isSuccess && (purInRelation || omInRelation)) {
			// A receipt qualifies for payable voucher write-back if at least one of its cost
			// records has the bill-come clearing or the beginning-period clearing discharge type.
			// The inner loop stops at the first match.
			Set<Long> vendorPurIdSet = new HashSet<>(16);
			for (Long purID : purIds) {
				DynamicObject[] costRecords = purCostRecordMap.get(purID);
				if (costRecords != null && costRecords.length > 0) {
					for (DynamicObject costrecord : costRecords) {
						String dischargetype = costrecord.getString("dischargetype");
						if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)
								|| DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargetype)) {
							vendorPurIdSet.add(purID);
							break;
						}
					}
				}
			}
			// The write-back uses the original writeOffInfos instead of the reloaded ones, and is
			// limited to receipts in vendorPurIdSet.
			purWriteOffVendor(writeOffInfos, vendorPurIdSet);
		}
		logger.info("采购核销耗时：" + (System.currentTimeMillis() - time));
	}

	/**
	 * 处理在途材料调整单
	 */
	private void dealPrevCostAdjust() {
		// External-system write-offs create no adjustment bills, so there is nothing in
		// prevInAdjustIds to process.
		if ("extsys".equals(verifytype)) {
			return;
		}
		PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
		prevCostAdjustProcessHelper.dealOutAdjustSet(prevInAdjustIds);
	}

	/**
	 * 缓存应付单
	 *
	 * @param writeOffInfos
	 */
	private void cacheApBill(DynamicObject[] writeOffInfos) {
		// Payable ids come from every verification entry of every record. Records without entries
		// add nothing.
		Set<Long> apIdSet = new HashSet<>();
		for (DynamicObject writeOffInfo : writeOffInfos) {
			DynamicObjectCollection entry = writeOffInfo.getDynamicObjectCollection("entry");
			if (entry == null || entry.isEmpty()) {
				continue;
			}
			for (DynamicObject writeOffEntry : entry) {
				apIdSet.add(writeOffEntry.getLong("e_billid"));
			}
		}

		QFilter q = new QFilter("id", "in", apIdSet);

		// Only these payable fields are loaded. The amount methods read istaxdeduction and
		// exratedate, the bill-head builders read creator and auditor, and createCostAdjustBill
		// reads currency and exchangerate. Any new read needs its field added here.
		DynamicObject[] apInfos = BusinessDataServiceHelper.load("ap_finapbill",
				"id,istaxdeduction,exratetable,exratedate,creator,auditor,currency,basecurrency,exchangerate", q.toArray());

		for (DynamicObject apInfo : apInfos) {
			// Keys are the payable ids as Long, matching the Long values that callers take from
			// e_billid for lookup.
			apBillMap.put(apInfo.getLong("id"), apInfo);
		}

	}

	/**
	 * 缓存业务单分录及对应的成本记录分录
	 *
	 * @param writeOffInfos
	 * @param isMainBill
	 *            true:核销记录主单 false:核销分录对应的单据
	 */
	private void cacheInvAndAncestorBill(DynamicObject[] writeOffInfos, boolean isMainBill) {
		// Collects the bill ids and the entry ids of the verified lines so that only those entries
		// are cached.
		Set<Long> invIdSet = new HashSet<>(16);
		Set<Long> invEntryIdSet = new HashSet<>(16);
		String billEntity = "";
		if (isMainBill) {
			// In main-bill mode the entity comes from the first record's billtype, and ids come
			// from each record's billid and billentryid.
			billEntity = writeOffInfos[0].getString("billtype");
			for (DynamicObject writeOffInfo : writeOffInfos) {
				invIdSet.add(writeOffInfo.getLong("billid"));
				invEntryIdSet.add(writeOffInfo.getLong("billentryid"));
			}
		} else {
			// 单据id存放在核销分录里
			DynamicObjectCollection entry = writeOffInfos[0].getDynamicObjectCollection("entry");
			if (entry != null && !entry.isEmpty()) {
				billEntity = entry.get(0).getString("e_billtype");
				for (DynamicObject writeOffInfo : writeOffInfos) {
					DynamicObjectCollection writeEntryColl = writeOffInfo.getDynamicObjectCollection("entry");
					if (writeEntryColl == null) {
						continue;
					}
					for (DynamicObject writeOffEntry : writeEntryColl) {
						invIdSet.add(writeOffEntry.getLong("e_billid"));
						invEntryIdSet.add(writeOffEntry.getLong("e_billentryid"));
					}
				}
			}
		}
		// Clearing first makes each call replace the cache. The second call in the red/blue path
		// therefore drops the main-bill entries.
		invBillEntryMap.clear();
		MainEntityType invEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
		DynamicObject[] invInfos = BusinessDataServiceHelper.load(invIdSet.toArray(), invEntityType);
		for (DynamicObject invInfo : invInfos) {
			for (DynamicObject entry : invInfo.getDynamicObjectCollection("billentry")) {
				// 只保留核销涉及的分录
				Long entryID = entry.getLong("id");
				// Bill entries not named by a verification line are left out, so getInvAmount and
				// getRedBlueAmount find only verified lines.
				if (invEntryIdSet.contains(entryID)) {
					invBillEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}
		// 缓存业务单对应的非拆单成本记录分录
		ancestorBillEntryMap.clear();

		// Only original, non-split cost records are cached, keyed by cost-record entry id.
		// getInvAmount and getRedBlueAmount look them up by a split entry's ancestorentryid to
		// compare the bill amount with the original cost.
		QFilter recordQ = new QFilter("bizbillid", "in", invIdSet);
		recordQ.and("entry.bizbillentryid", "in", invEntryIdSet);
		recordQ.and("issplitcreate", "=", Boolean.FALSE);
		DynamicObject[] recordInfos = BusinessDataServiceHelper.load("cal_costrecord_subentity",
				"entry.id,entry.materialcost,entry.processcost", recordQ.toArray());

		for (DynamicObject recordInfo : recordInfos) {
			for (DynamicObject entry : recordInfo.getDynamicObjectCollection("entry")) {
				ancestorBillEntryMap.put(entry.getLong("id"), entry);
			}
		}

	}

	/**
	 * 红蓝单核销：处理核销分录对应单据的成本记录
	 *
	 * @param purID
	 *            入库单id
	 * @param groupMap
	 *            核销分录分组
	 * @param dateMap 核销日期Map
	 * @param billIdMap 单据ID Map
	 */
	private void purRedWriteOff(Long purID, Map<Long, DynamicObject> groupMap, Map<String, Date> dateMap,
								Map<Long, Long> billIdMap) {
		// 与核销相关的成本记录
		DynamicObject[] costRecords = getAllCostRecordByBizBillID(purID, groupMap.keySet());
		// 缓存计价策略参数
		cacheCostAccountSupportTaxAmt(costRecords);
		// Each red-side cost record is split with the red-bill flag and the dates collected from
		// the blue side, and the original record is saved after its split.
		int size = costRecords.length;
		for (int i = 0; i < size; i++) {
			DynamicObject costRecordInfo = costRecords[i];
			// 拆分生成A/B单，保存拆分单
			splitCostRecord(costRecordInfo, groupMap, false, true, dateMap, billIdMap);
			// 保存当前成本记录
			saveCostRecordInfo(costRecordInfo);
		}
	}

	/**
	 * 缓存计价策略设置，用于判断是否按含税金额核算
	 *
	 * @param costRecords
	 */
	private void cacheCostAccountSupportTaxAmt(DynamicObject[] costRecords) {
		// Assumes every cost record has a costaccount reference.
		Set<Long> costAccountIds = new HashSet<>(16);
		for (DynamicObject costRecord : costRecords) {
			costAccountIds.add(costRecord.getDynamicObject("costaccount").getLong("id"));
		}

		// One query reads the tax-inclusive pricing flag and the exchange-rate table of each cost
		// account's pricing policy. The maps are never cleared, so entries from earlier calls
		// stay.
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
				"id,calpolicy.supporttaxamt,calpolicy.exratetable.id exratetable", new QFilter("id", "in", costAccountIds).toArray());

		for (DynamicObject dynamicObject : costAccounts) {
			// 按含税金额核算
			costAccountSupportTaxAmtMap.put(dynamicObject.getLong("id"),
					dynamicObject.getBoolean("calpolicy.supporttaxamt"));
			// Amount methods unbox costAccountSupportTaxAmtMap with booleanValue(), so this cache
			// must hold the cost account before they run for a record.
			costAccountExrateTableMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("exratetable"));
		}

	}

	/**
	 * 红蓝单核销：处理核销记录主单的成本记录
	 *
	 * @param purID
	 *            入库单id
	 * @param groupMap
	 *            核销分录分组
	 * @param dateMap
	 *            核销日期Map
	 */
	private void purBlueWriteOff(Long purID, Map<Long, DynamicObject> groupMap, Map<String, Date> dateMap) {
		// 与核销相关的成本记录
		DynamicObject[] costRecords = getAllCostRecordByBizBillID(purID, groupMap.keySet());
		// 缓存计价策略参数
		cacheCostAccountSupportTaxAmt(costRecords);
		// Each blue-side record is split without write-back and without the red flag. The original
		// is then saved, like on the red side.
		int size = costRecords.length;
		for (int i = 0; i < size; i++) {
			DynamicObject costRecordInfo = costRecords[i];
			// 生成A/B单，保存拆分单
			DynamicObject costRecordAInfo = splitCostRecord(costRecordInfo, groupMap, false, false, null, null);
			// The key joins the receipt id and the cost-account id with an underscore; receipt
			// 1001 in cost account 55 gives 1001_55. purRedWriteOff reads these dates through
			// splitCostRecord.
			dateMap.put(purID + "_"
					+ costRecordAInfo.getDynamicObject("costaccount").getLong("id"), costRecordAInfo.getDate("writeoffdate"));
			saveCostRecordInfo(costRecordInfo);
		}
	}

	/**
	 * 核销记录重新取数校验
	 *
	 * @param writeOffInfos
	 * @return
	 */
	private DynamicObject[] reLoadWriteRecord(DynamicObject[] writeOffInfos) {
		// Reloads by primary key so that later steps work with the fields from getWriteOffFields
		// instead of whatever the caller passed.
		int cSize = writeOffInfos.length;
		List<Object> ids = new ArrayList<>(cSize);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			ids.add(writeOffInfo.getPkValue());
		}
		QFilter filter = new QFilter("id", "in", ids);
		String fields = getWriteOffFields();
		DynamicObject[] infos = BusinessDataServiceHelper.load("ap_verifyrecord", fields, new QFilter[] { filter });
		int i = 0;
		// 未取到时等待100ms后重取
		while (i < 3) { // 等待次数
			if (infos != null && infos.length != 0) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException interrupted) {
				logger.info("PurWriteOffServiceProcess reLoadWriteRecord", interrupted);
			}
			infos = BusinessDataServiceHelper.load("ap_verifyrecord", fields, new QFilter[] { filter });
			i++;
		}

		logger.info(writeOffInfos[0].getString("billno") + "重取核销记录结果："
				+ ((infos == null || infos.length == 0) ? ResManager.loadKDString("核销记录不存在。",
						"SalOutWriteOffServiceProcess_0", "fi-cal-business", new Object[0])
						: (infos[0].get("billno") + "," + infos[0].get("id"))));

		// After the retries run out, addQueue is called and the batch is rejected with error code
		// 5.
		if (infos == null || infos.length == 0) {
			addQueue();
			throw new KDBizException(
					new ErrorCode("5", ResManager.loadKDString("核销记录不存在。", "SalOutWriteOffServiceProcess_0", "fi-cal-business", new Object[0])));
		}

		if (writeOffInfos[0].getString("billno").startsWith("test_delay")) {
			logger.info("核销测试,三分钟延时中");
			try {
				Thread.sleep(1000 * 60 * 3);
			} catch (InterruptedException interrupted) {
				logger.info("PurWriteOffServiceProcess reLoadWriteRecord", interrupted);
			}
		}

		// 校验是否已拆单
		Set<Long> bizbillids = new HashSet<>(16);
		// Business bill ids of the reloaded records narrow the split check to cost records of
		// these bills.
		for (DynamicObject info : infos) {
			bizbillids.add(info.getLong("billid"));
		}
		// If any cost record of these bills already has an entry whose writeoffid is one of the
		// incoming record ids, the records count as already split, and the whole batch is
		// rejected.
		QFilter q = new QFilter("entry.writeoffid", "in", ids);
		q.and("bizbillid", "in", bizbillids);
		if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
			throw new KDBizException(new ErrorCode("5",
					ResManager.loadKDString("核销记录已拆单。", "PurWriteOffServiceProcess_4", "fi-cal-business", new Object[0])));
		}

		return infos;
	}

	/**
	 * 核销记录明细字段取数串
	 *
	 * @return
	 */
	private String getWriteOffFields() {
		// This field list is the contract for every read of a verification header or entry in this
		// class. createProfitAdjOrStdBill also uses it to load other records. Reading a new field
		// means adding it here.
		StringBuilder selector = new StringBuilder();
		selector.append(
				"id,verifyseq,verifytype,billtype,billid,billno,billentryid,basecurrency,verifyqty,verifybaseqty,verifyintercostamt,");
		selector.append(
				"billdate,verifyrelation,verifyamount,asstacttype,asstact,currency,entry.e_verifyqty,");
		selector.append(
				"entry.id,entry.e_billtype,entry.e_verifyamount,entry.e_verifybaseqty,entry.material.id,");
		selector.append(
				"entry.e_asstacttype,entry.e_asstact,entry.e_currency,entry.e_billdate,entry.e_billno,entry.e_billentryid,");
		selector.append(
				"entry.e_billid,entry.e_swappl,entry.e_basecurrency,entry.e_localverifyamt,entry.e_localverifytaxamt,entry.e_verifytaxamount,entry.e_verifyintercostamt,entry.e_hadwrittenoff,entry.e_iswrittenoff,entry.e_writtenoffremark");
		return selector.toString();
	}

	/**
	 * 核销记录按主单分录id分组
	 *
	 * @param writeOffInfos
	 * @return
	 */
	private Map<Long, DynamicObject> buildGroupRecord(DynamicObject[] writeOffInfos, Set<Long> purIds) {
		// Keyed by the main bill's entry id. If two records verify the same entry, only the last
		// one is kept. Every main bill id goes into purIds.
		Map<Long, DynamicObject> groupMap = new HashMap<>(writeOffInfos.length);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			Long purID = writeOffInfo.getLong("billid");
			Long purEntryID = writeOffInfo.getLong("billentryid");
			groupMap.put(purEntryID, writeOffInfo);
			purIds.add(purID);
		}
		return groupMap;
	}

	/**
	 * 核销分录按对应单据分录id分组
	 *
	 * @param writeOffInfos
	 * @param purIds
	 * @param billIdMap 单据ID Map
	 * @return
	 */
	private Map<Long, DynamicObject> buildRedGroupRecord(DynamicObject[] writeOffInfos, Set<Long> purIds, Map<Long, Long> billIdMap) {
		// The relation of the first record is kept for dealRecordA, which on the red side cannot
		// read it from the entry rows it gets through groupMap.
		redVerifyRelation = writeOffInfos[0].getString("verifyrelation");
		Map<Long, DynamicObject> groupMap = new HashMap<>(16);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			DynamicObjectCollection writeEntryColl = writeOffInfo.getDynamicObjectCollection("entry");
			if (writeEntryColl == null || writeEntryColl.isEmpty()) {
				continue;
			}
			for (DynamicObject writeOffEntry : writeEntryColl) {
				Long purID = writeOffEntry.getLong("e_billid");
				Long purEntryID = writeOffEntry.getLong("e_billentryid");
				// Values are verification entry rows, not headers. Later code reaches the header
				// through getParent(), and dealRecordA reads e_ fields because of this.
				groupMap.put(purEntryID, writeOffEntry);
				// Maps each entry-side bill id to the main bill id of its record. With duplicates,
				// the last record wins.
				billIdMap.put(purID, writeOffInfo.getLong("billid"));
				purIds.add(purID);
			}
		}
		return groupMap;
	}

	/**
	 * 采购单核销处理
	 *
	 * @param groupMap
	 *            核销记录
	 * @param purIds
	 *            采购单id
	 * @param costRecords
	 *            采购单id关联的成本记录
	 */
	private void purWriteOff(Map<Long, DynamicObject> groupMap, Set<Long> purIds, DynamicObject[] costRecords) {
		// 缓存成本记录相关【计价策略】的参数
		cacheCostAccountSupportTaxAmt(costRecords);

		Map<Long, DynamicObject> inCalBillMap = new HashMap<>(16);
		getInCalBillMap(purIds, inCalBillMap);

		int size = costRecords.length;
		Set<Long> entryIdSet = new HashSet<>();
		Set<Long> idSet = new HashSet<>();
		Set<Long> ancestorIds = new HashSet<>();
		for (int i = 0; i < size; i++) {
			DynamicObject costRecordInfo = costRecords[i];
			Long calOrgId = costRecordInfo.getDynamicObject("calorg").getLong("id");
			// issameperiodwriteback is read per calculation organization, and a null value counts
			// as A. Only A allows a same-period write-back, and only if isWriteBackCostRecord also
			// agrees.
			String writeBackMessage = (String) ParamsHelper.getAppParam(calOrgId, "issameperiodwriteback");
			if (writeBackMessage == null) {
				writeBackMessage = "A";
			}
			boolean writeBack = false;
			if ("A".equals(writeBackMessage)) {
				writeBack = isWriteBackCostRecord(costRecordInfo, groupMap);
			}

			// External-system write-offs never write back into the original record.
			if ("extsys".equals(verifytype)) {
				writeBack = false;
			}

			DynamicObject costRecordInfoA;
			// Write-back updates the parent record's costs in place and generates adjustments only
			// for entries it cannot write back. Otherwise the record is split and every
			// non-standard entry gets adjustment bill lines.
			if (writeBack) {
				costRecordInfoA = dealCostRecordByEntry(costRecordInfo, groupMap);
			} else {
				costRecordInfoA = splitCostRecord(costRecordInfo, groupMap, writeBack, false, null, null);
				// 非标准成本分录生成成本调整单
				createCostAdjustBill(costRecordInfoA, groupMap);
			}
			// 标准成本分录生成标准成本差异单
			standardCreateCostAdustBill(costRecordInfoA, groupMap, inCalBillMap, costRecordInfoA);
			// 保存当前成本记录
			saveCostRecordInfo(costRecordInfo);
			// 回写当期 同步更新成本余额表
			if (writeBack) {
				// Only written-back records contribute entry ids and record ids to the balance
				// update below, because their amounts changed in place.
				for (DynamicObject entry : costRecordInfo.getDynamicObjectCollection("entry")) {
					entryIdSet.add(entry.getLong("id"));
				}
				idSet.add(costRecordInfo.getLong("id"));
			}
			DynamicObjectCollection recordInfoAEntrys = costRecordInfoA.getDynamicObjectCollection("entry");
			// The first A entry's ancestorbillid names the original record. It is collected so
			// that record can be flagged as verified by a sub-bill.
			if (recordInfoAEntrys.size() > 0){
				ancestorIds.add(recordInfoAEntrys.get(0).getLong("ancestorbillid"));
			}
		}
		// 生成差异单/标准差异单
		createProfitAdjOrStdBill();
		// 审核成本调整单和标准成本差异单
		auditCostAdjust(costAdjustIds, false);
		// Both audits run per receipt. auditCostAdjust clears its set on success, so each bill is
		// audited once.
		auditCostAdjust(diffCostAdjustIds, true);
		// 回写引用方的已核销字段
		if (ancestorIds.size() > 0) {
			// The id list is joined straight into the SQL text. Only rows still at 0 are switched
			// to 1.
			DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fissubbillinvoiceverify = '1' where fid in ("
					+ StringUtils.join(ancestorIds.toArray(), ',')
					+ ") and fissubbillinvoiceverify = '0'");
		}
		// With the new balance model, the balance operation is called for written-back records.
		// With the old model, entry-level balances are updated only when the daily-balance
		// parameter is on.
		if (isNewBalance) {
			// 核销引起成本金额变动,回写成本余额表
			if (!idSet.isEmpty()) {
				new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.WRITE_OFF);
			}
		} else {
			// 旧余额模型下按日结余参数更新余额
			if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL) && entryIdSet.size() > 0) {
				// 回写当期
				new BalanceCalculator().updateBalance4Others(entryIdSet.toArray(),
						BalanceSourceEnum.WRITE_OFF, idSet);
			}
		}

	}

	/**
	 * 按组审核 标准成本差异与非标准成本调整
	 *
	 */
	private void auditCostAdjust(Set<Long> costAdjustBillIds, boolean isDiff) {
		// The entity follows the flag: standard-cost difference bills or cost adjustment bills.
		String entityNumber = isDiff ? "cal_stdcostdiffbill"
				: "cal_costadjust_subentity";

		// Nothing to audit, so the set stays untouched.
		if (costAdjustBillIds.isEmpty()) {
			return;
		}
		DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIds.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));
		// The auditor of the first bill is used for the whole batch. createCostAdjustHead and
		// createStandardCostAdjustHead copy it from the payable.
		String auditorId = costAdjusts[0].getDynamicObject("auditor").getString("id");
		List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(costAdjusts, isDiff);

		// The audit receives the serialized per-entry detail parameters, permission is marked as
		// granted, and the auditor is passed only when it is neither empty nor 0.
		OperateOption option = OperateOption.create();
		String params = SerializationUtils.toJsonString(paramsList);
		option.setVariableValue("CostAdjustDetailParms", params);
		option.setVariableValue("ishasright", "true");
		if (!StringUtils.isEmpty(auditorId) && !"0".equals(auditorId)) {
			option.setVariableValue("auditor_id", auditorId);
		}
		if (CalDbParamServiceHelper.getBoolean("purwrite_lock")) {
			option.setVariableValue("move_notlock", "true");
		}

		OperationResult result = OperationServiceHelper.executeOperate("audit", entityNumber, costAdjusts, option);

		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();

		// On failure, the message joins a fixed lead text, every error or validation message and
		// the result message, and is thrown as a business exception. The caller's catch then rolls
		// back the whole write-off.
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("成本调整单审核失败，系统问题，请重新执行。",
					"PurWriteOffServiceProcess_1", "fi-cal-business", new Object[0]));

			if (!errors.isEmpty()) {
				for (IOperateInfo error : errors) {
					OperateInfo operror = (OperateInfo) error;

					msg.append(operror.getMessage()).append('\n');
				}
			}
			msg.append(result.getMessage()).append('\n');
			throw new KDBizException(msg.toString());
		}
		// 已审核的单据不再随下一张入库单重复审核
		costAdjustBillIds.clear();
	}

	/**
	 * 缓存存货入库核算单，按业务单分录id
	 *
	 * @param purIds
	 * @param inCalBillMap
	 */
	private void getInCalBillMap(Set<Long> purIds, Map<Long, DynamicObject> inCalBillMap) {
		// The query returns one row per bill entry, with header fields repeated. Each row is keyed
		// by its receipt entry id, so getStandardVertifyAmt can find the entry amount and
		// quantity, and the bill's currency and rate settings, directly.
		DynamicObjectCollection inCalBills = QueryServiceHelper.query("cal_incalbill",
				"bizbillid,localcurrency,localcurrency.id,entry.bizbillentryid,entry.amount,entry.baseqty,entry.localamount,entry.localtaxamount,exratetable.id,exratedate",
				new QFilter("bizbillid", "in", purIds).toArray());

		for (DynamicObject inCalBill : inCalBills) {
			long bizBillEntryId = inCalBill.getLong("entry.bizbillentryid");
			inCalBillMap.put(bizBillEntryId, inCalBill);
		}
	}

	/**
	 * 生成标准成本差异单
	 *
	 * @param costRecordInfo
	 * @param groupMap
	 * @param inCalBillMap
	 * @param costRecordInfoA
	 */
	private void standardCreateCostAdustBill(DynamicObject costRecordInfo, Map<Long, DynamicObject> groupMap,
											 Map<Long, DynamicObject> inCalBillMap, DynamicObject costRecordInfoA) {
		// External-system write-offs produce no difference bills.
		if ("extsys".equals(verifytype)) {
			return;
		}

		// 成本账簿启用标准成本时所有分录都生成标准成本差异
		boolean enableStandardCostOrMeria = enableStandardCostOrMeria(costRecordInfo);
		Map<String, DynamicObject> costAdjustMap = new HashMap<>(16);
		DynamicObjectCollection entrys = costRecordInfo.getDynamicObjectCollection("entry");
		// Records whose business type is listed as not updating balances are remembered.
		// buildCostAdjustDetail then books their differences to the outsourcing process cost
		// elements.
		boolean noUpdFlag = notUpdBalBizType.contains(costRecordInfo.getDynamicObject("biztype").getPkValue());
		if (noUpdFlag) {
			notUpdCostRecordIds.add(costRecordInfo.getLong("id"));
		}
		for (DynamicObject recordEntry : entrys) {
			// 成本记录 核算项目类型
			String accountType = recordEntry.getString("accounttype");
			if (enableStandardCostOrMeria || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
				// 标准成本分组
				createStandardCostAdjustBill(costRecordInfo, recordEntry, groupMap, costAdjustMap, inCalBillMap,
						costRecordInfoA);
			}
		}
		// Only bills that got at least one line are in the map, so nothing is saved when every
		// difference is zero.
		if (costAdjustMap.isEmpty()) {
			return;
		}
		List<DynamicObject> costAdjustList = new ArrayList<>(costAdjustMap.size());
		for (Map.Entry<String, DynamicObject> mapEntry : costAdjustMap.entrySet()) {
			costAdjustList.add(mapEntry.getValue());
		}
		SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));
        for (DynamicObject info : costAdjustList) {
            // The saved ids are audited together in purWriteOff after all records of the receipt.
            diffCostAdjustIds.add(info.getLong("id"));
        }
	}

	/**
	 * @param costRecordInfo
	 * @return boolean 成本账簿是否启用标准成本
	 */
	private boolean enableStandardCostOrMeria(DynamicObject costRecordInfo) {
		return costRecordInfo.getDynamicObject("costaccount")
				.getBoolean("enablestandardcost");
	}

	/**
	 * 生成标准成本调整
	 *
	 * @param costRecordInfo
	 * @param recordEntry
	 * @param groupMap
	 * @param costAdjustMap
	 * @param inCalBillMap
	 * @param costRecordInfoA
	 */
	private void createStandardCostAdjustBill(DynamicObject costRecordInfo, DynamicObject recordEntry,
                                              Map<Long, DynamicObject> groupMap, Map<String, DynamicObject> costAdjustMap,
											  Map<Long, DynamicObject> inCalBillMap, DynamicObject costRecordInfoA) {
		// The cost-record entry is tied to its verification record through the business entry id.
		// Entries with no verification record get no difference.
		Long purEntryID = recordEntry.getLong("bizbillentryid");
		DynamicObject writeOffInfo = groupMap.get(purEntryID);
		// 无对应核销记录时跳过
		if (writeOffInfo == null) {
			return;
		}

		DynamicObjectCollection writeOffEntrys = writeOffInfo.getDynamicObjectCollection("entry");
		// 核销的应付金额
		BigDecimal apAmount = getApAmount(costRecordInfoA, writeOffInfo);
		// 委外取加工费
		BigDecimal materialCost = recordEntry.getBigDecimal("materialcost");
		if (isOutSource)
			materialCost = recordEntry.getBigDecimal("processcost");
		// 累计分录的差异金额
		BigDecimal preDiffAmt = BigDecimal.ZERO;
		int i = 0;
		for (DynamicObject writeOffEntry : writeOffEntrys) {
			// 最后一笔分录，需要清差
			boolean isLastEntry = i == writeOffEntrys.size() - 1;
			// 每个往来单位一张差异单
			String key = buildKey(writeOffEntry);
			DynamicObject costAdjustBill = costAdjustMap.get(key);
			if (costAdjustBill == null) {
				// 业务日期取成本记录A的核销日期
				Date bizDate = getWriteOffDate(costRecordInfoA, groupMap);
				costAdjustBill = createStandardCostAdjustHead(costRecordInfo, writeOffInfo, writeOffEntry, bizDate);
			}
			if (!isLastEntry) {
				preDiffAmt = preDiffAmt.add(addStandardCostAdjustBillEntry(costRecordInfo, recordEntry, costAdjustBill,
						writeOffEntry, groupMap, inCalBillMap, null));
			} else {
				// 清除累计差异
				BigDecimal diffAmt = apAmount.subtract(materialCost).subtract(preDiffAmt);
				addStandardCostAdjustBillEntry(costRecordInfo, recordEntry, costAdjustBill, writeOffEntry, groupMap,
						inCalBillMap, diffAmt);
			}
			i++;

			// 避免生成空单据
			if (costAdjustBill.getDynamicObjectCollection("entryentity").size() == 0) {
				continue;
			}

			costAdjustMap.put(key, costAdjustBill);
		}

	}

	/**
	 * 产生标准成本差异单分录
	 *
	 * @param costRecordInfo
	 * @param recordEntry
	 * @param costAdjustBill
	 * @param writeOffEntry
	 * @param groupMap
	 * @param inCalBillMap
	 * @param diffAmt
	 * @return
	 */
	private BigDecimal addStandardCostAdjustBillEntry(DynamicObject costRecordInfo, DynamicObject recordEntry,
                                                      DynamicObject costAdjustBill, DynamicObject writeOffEntry, Map<Long, DynamicObject> groupMap,
													  Map<Long, DynamicObject> inCalBillMap, BigDecimal diffAmt) {
		// A non-null diffAmt, passed for the last entry, is used as it is. Otherwise the
		// difference is computed from unit prices. A zero difference returns without adding a
		// line.
		BigDecimal adjustAmt = BigDecimal.ZERO;
		if (diffAmt != null) {
			adjustAmt = diffAmt;
		} else {
			adjustAmt = getStandardVertifyAmt(writeOffEntry, costRecordInfo, inCalBillMap, recordEntry);
		}
		if (adjustAmt.compareTo(BigDecimal.ZERO) == 0) {
			return adjustAmt;
		}

		Long purEntryID = recordEntry.getLong("bizbillentryid");
		// A record without a verification record adds no line but still returns the amount, so the
		// caller's running total includes it.
		DynamicObject writeOffInfo = groupMap.get(purEntryID);
		// 无对应核销记录时跳过
		if (writeOffInfo == null) {
			return adjustAmt;
		}

		String lot = recordEntry.getString("lot");
		long warehsBillID = recordEntry.getLong("warehouse_id");
		long locationID = recordEntry.getLong("location_id");
		long ownerID = recordEntry.getLong("owner_id");
		long assistId = recordEntry.getLong("assist_id");
		long srcBillType = 0L;
		int srcEntitySeq = 0;
		long srcBillId = 0L;
		long srcEntryId = 0L;
		// Looks up the payable detail entry named by e_billentryid to fill the source fields of
		// the line. If it is not found, the source ids and sequence stay 0.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".createCostAdjustBill" + '1',
				"ap_finapbill", "id,billtypeid,detailentry.id,detailentry.seq",
				new QFilter[] { new QFilter("detailentry.id", "=", writeOffEntry.getLong("e_billentryid")) },
				null)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				srcBillType = row.getLong("billtypeid");
				srcEntitySeq = row.getInteger("detailentry.seq");
				srcBillId = row.getLong("id");
				srcEntryId = row.getLong("detailentry.id");
			}
		}
		// 调整单分录
		DynamicObject entry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
		entry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
		entry.set("material", recordEntry.get("material"));

		entry.set("lot", lot);
		// biztype is set again on the head for every line. The line carries the same amount as
		// both adjustamt and diff_h.
		costAdjustBill.set("biztype", "A");
		entry.set("adjustamt", adjustAmt);
		entry.set("diff_h", adjustAmt);
		entry.set("warehouse", warehsBillID);
		entry.set("location", locationID);
		entry.set("ownertype", "bos_org");
		entry.set("owner", ownerID);
		entry.set("ecostcenter", recordEntry.getLong("ecostcenter_id"));
		entry.set("assist", assistId);
		entry.set("invbilltype", costRecordInfo.get("billtype"));
		entry.set("invbillnum", costRecordInfo.getString("billno"));
		entry.set("inventryseq", recordEntry.get("seq"));
		entry.set("invbillid", costRecordInfo.get("id"));
		entry.set("invbizentityobject", "cal_costrecord");
		entry.set("invbillentryid", recordEntry.get("id"));
		entry.set("srcbilltype", srcBillType);
		entry.set("srcbillnum", writeOffEntry.getString("e_billno"));
		entry.set("srcentryseq", srcEntitySeq);
		entry.set("srcbillid", srcBillId);
		entry.set("srcbillentryid", srcEntryId);
		entry.set("srcbizentityobject", "ap_finapbill");
		entry.set("baseunit", recordEntry.get("baseunit"));
		entry.set("project", recordEntry.get("project"));
		entry.set("invtype", recordEntry.get("invtype"));
		entry.set("invstatus", recordEntry.get("invstatus"));
		entry.set("mversion", recordEntry.get("mversion"));
		entry.set("tracknumber", recordEntry.get("tracknumber"));
		entry.set("wbs", recordEntry.get("wbs"));
		entry.set("profitcenter", recordEntry.get("profitcenter"));
		entry.set("cprofitcenter", recordEntry.get("cprofitcenter"));
		entry.set("requiretype", recordEntry.get("requiretype"));
		entry.set("configuredcode", recordEntry.get("configuredcode"));
		entry.set("noupdatecalfields", recordEntry.get("noupdatecalfields"));
		entry.set("stocktype", recordEntry.get("stocktype"));

		// Configured extra fields are copied from the cost-record entry to the new line by
		// matching metadata between the two entities.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		CommonSettingHelper.setExFieldValue(exFieldSet, MetadataServiceHelper.getDataEntityType("cal_costadjustbill"),
				MetadataServiceHelper.getDataEntityType("cal_costrecord"), entry, recordEntry);

		return adjustAmt;
	}

	/**
	 * 计算标准成本核销金额
	 *
	 * @param writeOffEntry
	 * @param costRecordInfo
	 * @param recordEntry
	 * @param inCalBillMap
	 * @return
	 */
	private BigDecimal getStandardVertifyAmt(DynamicObject writeOffEntry, DynamicObject costRecordInfo,
											 Map<Long, DynamicObject> inCalBillMap, DynamicObject recordEntry) {
		BigDecimal adjustAmt = BigDecimal.ZERO;
		// 成本记录本位币
		DynamicObject localcurrency = costRecordInfo.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");
		// 成本账簿
		DynamicObject costAccount = costRecordInfo.getDynamicObject("costaccount");
		// 是否按含税金额核算
		boolean supportTaxAmt = costAccountSupportTaxAmtMap
				.get(costRecordInfo.getDynamicObject("costaccount").getLong("id"))
				.booleanValue();
		// 关联应付单
		Long apBillId = writeOffEntry.getLong("e_billid");
		DynamicObject apBillInfo = apBillMap.get(apBillId);
		boolean isTaxDeduction = apBillInfo.getBoolean("istaxdeduction");
		// 核销本位币金额：优先取核销的接口成本，其次按含税或不含税取数
		BigDecimal apLocalAmount = null;
		// A non-zero interface cost on the verification entry takes priority. Otherwise the
		// tax-inclusive local amount is used, unless tax is not counted and the payable deducts
		// tax, in which case the tax-exclusive amount is used.
		BigDecimal interCostAmt = writeOffEntry.getBigDecimal("e_verifyintercostamt");
		if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0) {
			apLocalAmount = interCostAmt;
		} else {
			if (supportTaxAmt) {
				apLocalAmount = writeOffEntry.getBigDecimal("e_localverifytaxamt");
			} else if (isTaxDeduction) {
				apLocalAmount = writeOffEntry.getBigDecimal("e_localverifyamt");
			} else {
				apLocalAmount = writeOffEntry.getBigDecimal("e_localverifytaxamt");
			}
		}
		DynamicObject calOrg = costRecordInfo.getDynamicObject("calorg");
		boolean pur_have_swappl = false;
		// pur_have_swappl is cached per calculation organization after its first read.
		if (pur_have_swapplParamMap.containsKey(calOrg.getLong("id"))) {
			pur_have_swappl = pur_have_swapplParamMap.get(calOrg.getLong("id")).booleanValue();
		} else {
			pur_have_swappl = (boolean) ParamsHelper.getAppParam(calOrg.getLong("id"), "pur_have_swappl");
			pur_have_swapplParamMap.put(calOrg.getLong("id"), pur_have_swappl);
		}

		// 参数未开启时扣减 e_swappl
		BigDecimal swappl = writeOffEntry.getBigDecimal("e_swappl");
		// With the parameter off, e_swappl is subtracted from the local payable amount.
		if (!pur_have_swappl) {
			apLocalAmount = apLocalAmount.subtract(swappl);
		}

		// 核销金额转换为成本记录本位币金额
		BigDecimal verifyBaseQty = writeOffEntry.getBigDecimal("e_verifybaseqty");
		DynamicObject apLocalCurrency = writeOffEntry.getDynamicObject("e_basecurrency");
		apBillInfo.getDynamicObject("exratetable");
		Long calExrateTableId = costAccountExrateTableMap.get(costRecordInfo.getDynamicObject("costaccount").getLong("id"));
		Date exrateDate = apBillInfo.getDate("exratedate");
		Date apBizDate = writeOffEntry.getDate("e_billdate");

		Long purEntryID = recordEntry.getLong("bizbillentryid");
		// The inbound calculation bill row for this receipt entry supplies the booked amount and
		// quantity. It uses the same tax rule as the payable side.
		DynamicObject inCalBill = inCalBillMap.get(purEntryID);

		BigDecimal incalbillAmount = null;
		if (supportTaxAmt) {
			incalbillAmount = inCalBill.getBigDecimal("entry.localtaxamount");
		} else if (isTaxDeduction) {
			incalbillAmount = inCalBill.getBigDecimal("entry.localamount");
		} else {
			incalbillAmount = inCalBill.getBigDecimal("entry.localtaxamount");
		}
		BigDecimal baseQty = inCalBill.getBigDecimal("entry.baseqty");
		// 存货入库核算单本位币转换为成本记录本位币
		long localcurrencyId = inCalBill.getLong("localcurrency.id");
		DynamicObject calBillLocalCurrency = BusinessDataServiceHelper.loadSingleFromCache(localcurrencyId,
				"bd_currency");
		long calBillExrateTable = inCalBill.getLong("exratetable.id");
		Date calBillExrateDate = inCalBill.getDate("exratedate");

		// If the payable's local currency differs from the cost record's, the amount is converted
		// with the cost account's rate table, dated by the payable's rate date or, if that is
		// missing, its bill date. Without a direct rate it goes through two USD rates.
		if (apLocalCurrency.getLong("id") != localcurrency.getLong("id")) {
			ExchangeRateHelper exchangeRateHelper = new ExchangeRateHelper(apLocalCurrency, localcurrency, costAccount, exrateDate == null ? apBizDate : exrateDate, calExrateTableId);
			BigDecimal exchangeRate = exchangeRateHelper.getExchangeRate();
			if (exchangeRate != null) {
				apLocalAmount = exchangeRateHelper.getTargetAmount(exchangeRate, apLocalAmount, amtPrecision,
						(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate"));
			} else {
				Map<String, BigDecimal> rateMap = exchangeRateHelper.getExchangeRate4TargetUSD();
				BigDecimal exchangeRate4TargetUSD = rateMap.get("exchangeRate4TargetUSD");
				BigDecimal exchangeRate4sourceUSD = rateMap.get("exchangeRate4sourceUSD");
				apLocalAmount = exchangeRateHelper
						.getTargetAmount(exchangeRate4sourceUSD,
								exchangeRateHelper.getTargetAmount(exchangeRate4TargetUSD, apLocalAmount, amtPrecision,
										(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4TargetUSD")),
								amtPrecision, (String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4sourceUSD"));
			}
		}
		// The inbound calculation bill is converted the same way, but with its own rate table. Its
		// date falls back to the payable bill date.
		if (calBillLocalCurrency.getLong("id") != localcurrency.getLong("id")) {
			ExchangeRateHelper exchangeRateHelper = new ExchangeRateHelper(calBillLocalCurrency, localcurrency, costAccount, calBillExrateDate == null ? apBizDate : calBillExrateDate, calBillExrateTable);
			BigDecimal exchangeRate = exchangeRateHelper.getExchangeRate();
			if (exchangeRate != null) {
				incalbillAmount = exchangeRateHelper.getTargetAmount(exchangeRate, incalbillAmount, amtPrecision,
						(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate"));
			} else {
				Map<String, BigDecimal> rateMap = exchangeRateHelper.getExchangeRate4TargetUSD();
				BigDecimal exchangeRate4TargetUSD = rateMap.get("exchangeRate4TargetUSD");
				BigDecimal exchangeRate4sourceUSD = rateMap.get("exchangeRate4sourceUSD");
				incalbillAmount = exchangeRateHelper.getTargetAmount(exchangeRate4sourceUSD,
						exchangeRateHelper.getTargetAmount(exchangeRate4TargetUSD, incalbillAmount, amtPrecision,
								(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4TargetUSD")),
						amtPrecision, (String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4sourceUSD"));
			}
		}

		// 调整金额 = (核销单价 - 入库单价) * 核销基本数量
		apLocalAmount = apLocalAmount.divide(verifyBaseQty, 10, BigDecimal.ROUND_HALF_UP);
		incalbillAmount = incalbillAmount.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
		adjustAmt = apLocalAmount.subtract(incalbillAmount).multiply(verifyBaseQty);
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so the result is rounded half up to the
		// local currency's amount precision.
		adjustAmt = adjustAmt.setScale(amtPrecision, 4);

		return adjustAmt;
	}

	/**
	 * 构建标准成本调整单表头
	 *
	 * @param costRecordInfo
	 * @param writeOffInfo
	 * @param writeOffEntry
	 * @param bizDate
	 * @return
	 */
	private DynamicObject createStandardCostAdjustHead(DynamicObject costRecordInfo, DynamicObject writeOffInfo,
                                                       DynamicObject writeOffEntry, Date bizDate) {
		// 调整单单头
		DynamicObject costAdjustBill = BusinessDataServiceHelper
				.newDynamicObject("cal_stdcostdiffbill");
		// Counterparty, currency and dates come from the verification entry, the cost record and
		// the A record's write-off date, and the create type tells outsourced write-offs from
		// purchase write-offs.
		costAdjustBill.set("cstype", writeOffEntry.get("e_asstacttype"));
		costAdjustBill.set("custsupplier", writeOffEntry.get("e_asstact"));
		costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
		costAdjustBill.set("bizdate", bizDate);
		costAdjustBill.set("bookdate", bizDate);
		costAdjustBill.set("biztype", "A");
		costAdjustBill.set("billstatus", "B");
		if (isOutSource) {
			costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue());
		} else {
			costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue());
		}
		costAdjustBill.set("costaccount", costRecordInfo.getDynamicObject("costaccount"));
		// 获取核算组织
		Object accountID = costRecordInfo.getDynamicObject("costaccount").get("masterid");
		DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount",
				"calorg");
		costAdjustBill.set("calorg", costAccont.get("calorg"));

		costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		Date date = TimeServiceHelper.now();
		costAdjustBill.set("createtime", date);
		// 取应付单创建人和审核人
		DynamicObjectCollection entrys = writeOffInfo.getDynamicObjectCollection("entry");
		// Creator and auditor come from the payable of the record's first verification entry.
		// auditCostAdjust later reuses this auditor.
		Long apBillId = entrys.get(0).getLong("e_billid");
		DynamicObject apBillInfo = apBillMap.get(apBillId);
		Long userId = (Long) apBillInfo.getDynamicObject("creator").getPkValue();
		costAdjustBill.set("creator_id", userId);
		Long auditorId = (Long) apBillInfo.getDynamicObject("auditor").getPkValue();
		costAdjustBill.set("auditor_id", auditorId);
		costAdjustBill.set("adminorg", costRecordInfo.getDynamicObject("adminorg"));
		// 生成编码
		String number = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjustBill, costAccont.getString("calorg_id"));
		costAdjustBill.set("billno", number);
		return costAdjustBill;
	}

	/**
	 * 生成成本调整单
	 *
	 * @param costRecordInfo
	 * @param groupMap
	 */
	private void createCostAdjustBill(DynamicObject costRecordInfo, Map<Long, DynamicObject> groupMap) {
		// External-system write-offs create no adjustment bills.
		if ("extsys".equals(verifytype)) {
			return;
		}
		Map<String, DynamicObject> costAdjustMap = new HashMap<>(16);
		DynamicObjectCollection entrys = costRecordInfo.getDynamicObjectCollection("entry");
		String accountType = null;
		for (DynamicObject recordEntry : entrys) {
			// 成本记录 核算项目类型
			accountType = recordEntry.getString("accounttype");
			// Standard-cost entries are skipped here because standardCreateCostAdustBill gives
			// them difference bills.
			if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
				// 标准成本分组
				continue;
			} else {
				// 非标准成本处理
				createCostAdjustBill(costRecordInfo, recordEntry, groupMap, costAdjustMap);
			}
		}
		if (costAdjustMap.isEmpty()) {
			return;
		}
		List<DynamicObject> costAdjustList = new ArrayList<>(costAdjustMap.size());
		for (Map.Entry<String, DynamicObject> mapEntry : costAdjustMap.entrySet()) {
			costAdjustList.add(mapEntry.getValue());
		}
		// Only bills with lines reach this point, since empty heads never enter costAdjustMap.
		SaveServiceHelper.save(costAdjustList.toArray(new DynamicObject[costAdjustList.size()]));
		// 记录成本调整单id，再统一审核
        for (DynamicObject info : costAdjustList) {
            // Each id is queued both for audit and for the in-transit adjustment handling in
            // dealPrevCostAdjust.
            costAdjustIds.add(info.getLong("id"));
            prevInAdjustIds.add(info.getLong("id"));
        }
	}

	/**
	 * 构造调整单审核参数
	 * @param costAdjusts
	 * @param flag
	 * @return
	 */
	private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] costAdjusts, boolean flag) {
		// Builds one parameter per adjustment line, carrying the amount and the cost element and
		// sub-element it is booked to.
		List<CostAdjustDetailParams> paramsList = new ArrayList<>();
		// 获取默认成本项目
		Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
		// 成本类型id|物料id 对应的成本要素
		Map<String, Long[]> materiaCostTypeMap = CostElementHelper.getMaterialCostElement(costAdjusts);
		// 成本账簿是否按成本要素核算
		boolean isCostRecordDetail = false;
		for (DynamicObject dynamic : costAdjusts) {
			// Whether a cost account books by cost element is read once and cached per account id.
			if (calbycostelementParamMap.containsKey(dynamic.getLong("costaccount_id"))) {
				isCostRecordDetail = calbycostelementParamMap.get(dynamic.getLong("costaccount_id")).booleanValue();
			} else {
				isCostRecordDetail = ParamsHelper
						.getCostElementByCostAccount(dynamic.getLong("costaccount_id"));
				calbycostelementParamMap.put(dynamic.getLong("costaccount_id"), isCostRecordDetail);
			}
			DynamicObjectCollection costadjustEntry = dynamic.getDynamicObjectCollection("entryentity");
			long costTypeid = getCostTypeId(dynamic);
			for (DynamicObject entry : costadjustEntry) {
				long entryId = entry.getLong("id");
				long materialId = entry.getLong("material.id");
				Long[] elementIds = defaultElementIds;
				// When booking by element, the cost type and material mapping replaces the default
				// if it exists. For outsourced receipts, the outsourcing process elements replace
				// both.
				if (isCostRecordDetail) {
					Long[] middleElementIds = materiaCostTypeMap.get(costTypeid + "|" + materialId);
					if (middleElementIds != null) {
						elementIds = middleElementIds;
					}
					if (isOutSource) {
						elementIds = CostElementHelper.getOutSourceProcessElements();
					}
				}
				// 构造分录调整参数
				CostAdjustDetailParams param = new CostAdjustDetailParams();
				param.setAdjustAmt(entry.getBigDecimal("adjustamt"));

				param.setEntryid(entryId);
				// For difference bills the amount is also sent as the difference value.
				if (flag) {
					param.setDdiff_h(entry.getBigDecimal("adjustamt"));
				}
				// Index 1 of the element array is the cost element and index 0 the sub-element,
				// the same order used for the outsourcing override below.
				param.setCostElementId(elementIds[1]);
				param.setCostSubElementId(elementIds[0]);

				long invbillid = entry.getLong("invbillid");
				// Difference lines of records whose business type does not update balances are
				// booked to the outsourcing process elements.
				if (flag && notUpdCostRecordIds.contains(invbillid)) {
					Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
					param.setCostElementId(outSourceProcessElements[1]);
					param.setCostSubElementId(outSourceProcessElements[0]);
				}
				paramsList.add(param);
			}
		}
		return paramsList;
	}

	/**
	 * 判断成本记录是否可以同期回写
	 * 
	 * @param costRecordInfo
	 * @param groupMap
	 * @return
	 */
	private boolean isWriteBackCostRecord(DynamicObject costRecordInfo, Map<Long, DynamicObject> groupMap) {
		boolean hasVoucher = costRecordInfo.getBoolean("isvoucher");
		boolean isInitBill = costRecordInfo.getBoolean("isinitbill");
		// 成本记录期间不早于当前期间才可以回写
		Long costAccountID = costRecordInfo.getLong("costaccount.id");
		String costAcctNum = costRecordInfo.getString("costaccount.number");

		// The current period is cached per cost account in the inherited accountPeriod map. A null
		// period means the account has not finished initialization, and the call throws.
		DynamicObject currentPeriod = accountPeriod.get(costAccountID);
		if (currentPeriod == null) {
			currentPeriod = PeriodHelper.getCurrentPeriod(costAccountID);
			accountPeriod.put(costAccountID, currentPeriod);
		}
		boolean isGTCurrentPeriod = false;
		DynamicObject bizPeriod = BusinessDataServiceHelper.loadSingle(costRecordInfo.getDynamicObject("period").getLong("id"), "bd_period", "id,begindate,enddate");
		if (currentPeriod == null) {
			String acctPeriodMsg = ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "AbstractWriteOffServiceProcess_4", "fi-cal-business",
					new Object[0]);
			acctPeriodMsg = String.format(acctPeriodMsg, costAcctNum);
			throw new KDBizException(acctPeriodMsg);
		}
		// A result of 0 or 1 means the record's period is the current period or later. Only those
		// can be written back.
		int comparers = PeriodHelper.compare2period(bizPeriod, currentPeriod);
		if (comparers == 0 || comparers == 1) {
			isGTCurrentPeriod = true;
		}
		// 拆单的成本记录,不回写
		boolean isSplitCreate = costRecordInfo.getBoolean("issplitcreate");
		// 核销的应付单日期都在成本记录期间内才回写
		boolean isSamePeriod = true;

		// Each payable date on a verified entry must fall in the record's period, with begindate
		// included and enddate excluded. A payable dated exactly on enddate prevents write-back.
		Long recordPeriodId = costRecordInfo.getDynamicObject("period").getLong("id");
		DynamicObject recordPeriod = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate",
				new QFilter("id", "=", recordPeriodId).toArray());
		Date startDate = recordPeriod.getDate("begindate");
		Date endDate = recordPeriod.getDate("enddate");
		DynamicObjectCollection recordEntrys = costRecordInfo.getDynamicObjectCollection("entry");
		for (DynamicObject entry : recordEntrys) {
			Long purEntryID = entry.getLong("bizbillentryid");
			DynamicObject writeOffInfo = groupMap.get(purEntryID);
			if (writeOffInfo == null) {
				continue;
			}
			DynamicObjectCollection apInfos = writeOffInfo.getDynamicObjectCollection("entry");
			if (apInfos != null) {
				for (DynamicObject apInfo : apInfos) {
					Date apdate = apInfo.getDate("e_billdate");
					if (apdate.compareTo(startDate) >= 0 && apdate.before(endDate)) {
						continue;
					} else {
						isSamePeriod = false;
						break;
					}
				}
			}
		}
		// Write-back needs all of these: no voucher, a current or later period, an original record
		// that was not split, not an initial bill, and every payable date in the period.
		if (hasVoucher || !isGTCurrentPeriod || isSplitCreate || isInitBill || !isSamePeriod) {
			return false;
		}
		return true;
	}

	/**
	 * 按分录处理回写，不回写的分录生成成本调整单
	 * 
	 * @param costRecordInfo
	 * @param groupMap
	 * @return
	 */
	private DynamicObject dealCostRecordByEntry(DynamicObject costRecordInfo, Map<Long, DynamicObject> groupMap) {
		// 用于生成A单
		DynamicObject costRecordInfoA = null;
		DynamicObjectCollection recordEntrys = costRecordInfo.getDynamicObjectCollection("entry");
		DynamicObjectCollection writeBackEntrys = new DynamicObjectCollection();
		DynamicObjectCollection unWriteBackEntrys = new DynamicObjectCollection();
		DynamicObjectCollection afterWriteBackEntrys = new DynamicObjectCollection();
		DynamicObjectCollection createCostAdjustBillEntrys = new DynamicObjectCollection();
		// 不回写、需生成成本调整单的分录
		Set<Long> createCostAdjustBillEntryIds = new HashSet<>();
		// Moving-average, FIN_FOUT and standard-cost entries are never written back in place. They
		// are recorded so their A entries get adjustment bills, and all other entries are written
		// back.
		for (DynamicObject entry : recordEntrys) {
			String accountType = entry.getString("accounttype");
			if (AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType)
					|| AccountTypeEnum.FIN_FOUT.getValue().equals(accountType)
					|| AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
				// 这些核算方法的分录不回写，生成成本调整单
				long bizBillEntryId = entry.getLong("bizbillentryid");
				// dealRecordAAmt reads this flag. A false flag makes the A entry use the
				// receipt-based amount instead of the payable amount.
				entryWriteBackMap.put(bizBillEntryId, false);
				createCostAdjustBillEntryIds.add(entry.getLong("ancestorentryid"));
				unWriteBackEntrys.add(entry);
			} else {
				// 其余分录同期回写成本
				writeBackEntrys.add(entry);
			}
		}

		if (writeBackEntrys.size() > 0) {
			// 处理回写父单
			costRecordInfo.set("entry", writeBackEntrys);
			dealParentRecord(costRecordInfo, groupMap);

			DynamicObjectCollection entrys = costRecordInfo.getDynamicObjectCollection("entry");
			afterWriteBackEntrys.addAll(entrys);
			if (unWriteBackEntrys.size() > 0) {
				afterWriteBackEntrys.addAll(unWriteBackEntrys);
			}
			// 重置父单分录
			costRecordInfo.set("entry", afterWriteBackEntrys);
		}
		// 处理对父单的拆单处理
		costRecordInfoA = splitCostRecord(costRecordInfo, groupMap, true, false, null, null);
		DynamicObjectCollection recordAEntrys = costRecordInfoA.getDynamicObjectCollection("entry");
		// A entries descended from entries that were not written back are briefly set as the A
		// record's only entries, so createCostAdjustBill sees just those. The full collection is
		// put back afterwards.
		if (createCostAdjustBillEntryIds.size() > 0) {
			for (DynamicObject entry : recordAEntrys) {
				// 不回写的分录
				if (createCostAdjustBillEntryIds.contains(entry.getLong("ancestorentryid"))) {
					createCostAdjustBillEntrys.add(entry);
				}
			}
			if (createCostAdjustBillEntrys.size() > 0) {
				// 生成成本调整单
				costRecordInfoA.set("entry", createCostAdjustBillEntrys);
				createCostAdjustBill(costRecordInfoA, groupMap);
			}
			costRecordInfoA.set("entry", recordAEntrys);
		}
		logger.info("dealCostRecordByEntry/costRecordInfoA=" + costRecordInfoA);
		return costRecordInfoA;
	}

	/**
	 * 处理回写当期的成本记录单
	 * 
	 * @param costRecordInfo
	 * @param groupMap
	 */
	private void dealParentRecord(DynamicObject costRecordInfo, Map<Long, DynamicObject> groupMap) {
		// Collects per-entry cost deltas for the cost-detail table while fullWriteOff or
		// partWriteOff rewrite the entries' costs.
		DynamicObjectCollection recordEntrys = costRecordInfo.getDynamicObjectCollection("entry");
		// 分录id 对应 成本差额、分录id、成本子要素id
		Map<Long, Object[]> costRecordDetailMap = new HashMap<>(16);
		// 成本类型
		Long[] costTypeIds = new Long[] { getCostTypeId(costRecordInfo) };
		// 存放需要查询的物料ids
		Set<Long> materialIdSet = new HashSet<>();
		for (DynamicObject entry : recordEntrys) {
			materialIdSet.add(entry.getLong("material.id"));
		}
		// 成本类型id|物料ID 对应的成本要素
		Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(
				costRecordInfo.getDynamicObject("calorg").getLong("id"), costTypeIds, materialIdSet.toArray(new Long[] {}));
		// 成本账簿是否按成本要素核算
		boolean isCostDetail = false;
		// Whether booking is by cost element is cached per cost account, the same cache
		// buildCostAdjustDetail uses.
		if (calbycostelementParamMap
				.containsKey(costRecordInfo.getDynamicObject("costaccount").getLong("id"))) {
			isCostDetail = calbycostelementParamMap
					.get(costRecordInfo.getDynamicObject("costaccount").getLong("id"))
					.booleanValue();
		} else {
			isCostDetail = ParamsHelper.getCostElementByCostAccount(
					costRecordInfo.getDynamicObject("costaccount").getLong("id"));
			calbycostelementParamMap.put(costRecordInfo.getDynamicObject("costaccount").getLong("id"),
					isCostDetail);
		}
		// 默认材料成本要素 id
		long defalutElementId = CostElementHelper.getDefalutMaterialId();
		for (DynamicObject entry : recordEntrys) {
			Long purEntryID = entry.getLong("bizbillentryid");
			DynamicObject writeOffRecord = groupMap.get(purEntryID);
			if (writeOffRecord == null) {
				continue;
			}
			// If a write-off unit is set, its quantity is compared with the verified base quantity
			// to decide between a full and a partial write-off.
			BigDecimal baseqty = entry.getBigDecimal("baseqty");
			DynamicObject baseWFUnit = entry.getDynamicObject("basewfunit");
			if (baseWFUnit != null) {
				baseqty = entry.getBigDecimal("basewfqty");
			}
			BigDecimal purQty = writeOffRecord.getBigDecimal("verifybaseqty");
			if (baseqty.compareTo(purQty) == 0) {
				// 全部核销
				fullWriteOff(costRecordInfo, entry, writeOffRecord, costRecordDetailMap, cosTypeMaterialMap,
						isCostDetail, defalutElementId);
			} else {
				// 部分核销
				partWriteOff(costRecordInfo, entry, writeOffRecord, costRecordDetailMap, cosTypeMaterialMap,
						isCostDetail, defalutElementId);
			}
		}
		// 更新成本明细
		dealCostRecordDetail(costRecordDetailMap, costRecordInfo.getLong("id"));
	}

	/**
	 * 处理成本明细分录
	 * 
	 * @param costRecordDetailMap
	 * @param id
	 */
	private void dealCostRecordDetail(Map<Long, Object[]> costRecordDetailMap, long id) {
		if (costRecordDetailMap.isEmpty()) {
			return;
		}
		Set<Long> entryIds = costRecordDetailMap.keySet();
		// Each array holds delta, entry id and sub-element id, in the order of the SQL parameters
		// in getCostRecordDetailSql.
		List<Object[]> objects = new ArrayList<>(costRecordDetailMap.values());

		// The sharding hint names this cost record's id so the batch update reaches the right
		// shard.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fid", FilterType.eq, id) });) {
			/*
			 * 分库分表标识代码块
			 */
			ctx.set();
			// Batch update first. Then the unit actual costs are recomputed from the new totals,
			// and the cost price source is recalculated for the same entries.
			DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), objects);
			caculateDetailUnitActual(entryIds);
			CostElementHelper.calCostpricesourceRecordCost(entryIds.toArray(new Long[] {}), "PurWriteOff");
		}
		
	}

	/**
	 * 计算明细分录的实际单位成本
	 * 
	 * @param entryIdSet
	 *            成本记录的分录ID
	 */
	public static void caculateDetailUnitActual(Set<Long> entryIdSet) {
		// 1 取出明细
		DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
				"id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
				new QFilter("entryid", "in", entryIdSet).toArray());

		// 2 循环计算单位实际成本
		for (DynamicObject costDetail : costDetailArray) {

			BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
			BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
			// Detail rows with zero quantity keep their old unit cost. The others get actual cost
			// divided by quantity at 10 decimals, half up.
			if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal unitActualcost = actualcost.divide(baseqty, 10, BigDecimal.ROUND_HALF_UP);
				costDetail.set("unitactualcost", unitActualcost);
			}
		}

		// 3 保存数据
		SaveServiceHelper.save(costDetailArray);
	}

	/**
	 * The statement adds to factualcost instead of overwriting it, so every array passed to it
	 * must hold a difference, not a new total.
	 */
	private String getCostRecordDetailSql() {
		return "update t_cal_costrecord_detail set factualcost = factualcost + ?  "
				+ " where fentryid = ? and fcostsubelementid = ?";
	}

	/**
	 * 全部核销
	 * 
	 * @param costRecordInfo
	 * @param recordEntry
	 * @param writeOffRecord
	 */
	private void fullWriteOff(DynamicObject costRecordInfo, DynamicObject recordEntry, DynamicObject writeOffRecord,
			Map<Long, Object[]> costRecordDetailMap, Map<String, Long[]> cosTypeMaterialMap, Boolean isCostDetail,
			Long defalutElementId) {
		// 获取所有的全部核销金额
		BigDecimal apWriteOffAmt = getApAmount(costRecordInfo, writeOffRecord);
		// A full write-off sets the entry's material or processing cost to the payable total and
		// recomputes the unit cost over the entry's base quantity.
		int pricePrecision = 10;
		BigDecimal baseqty = recordEntry.getBigDecimal("baseqty");
		if (isOutSource) {
			// Outsourced receipts rewrite processing cost. The detail delta is new minus old, so
			// moving from 900 to 1000 adds 100 to the detail row.
			BigDecimal processCost = apWriteOffAmt;
			BigDecimal oldProcessCost = recordEntry.getBigDecimal("processcost");
			recordEntry.set("processcost", processCost);
			BigDecimal unitProcessCost = apWriteOffAmt.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
			recordEntry.set("unitprocesscost", unitProcessCost);
			// 成本明细增加 当前成本 - 原成本
			long entryId = recordEntry.getLong("id");
			processCost = processCost.subtract(oldProcessCost);
			long elementId = defalutElementId;
			// When booking by element, the outsourcing process sub-element replaces the default.
			if (isCostDetail) {
				Long[] elementIds = CostElementHelper.getOutSourceProcessElements();
				elementId = elementIds[0];
			}
			costRecordDetailMap.put(entryId, new Object[] { processCost, entryId, elementId });
		} else {
			BigDecimal materialCost = apWriteOffAmt;
			BigDecimal oldMaterialCost = recordEntry.getBigDecimal("materialcost");
			recordEntry.set("materialcost", materialCost);
			BigDecimal unitPurchaseCost = apWriteOffAmt.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
			recordEntry.set("unitmaterialcost", unitPurchaseCost);
			// 成本明细增加 当前成本 - 原成本
			long entryId = recordEntry.getLong("id");
			long costTypeId = getCostTypeId(costRecordInfo);
			long materialId = recordEntry.getLong("material.id");
			materialCost = materialCost.subtract(oldMaterialCost);
			long elementId = defalutElementId;
			// The material sub-element comes from the cost type and material mapping when booking
			// by element and a mapping exists. Otherwise the default is used.
			Long[] elementIds = cosTypeMaterialMap.get(costTypeId + "|" + materialId);
			if (isCostDetail && elementIds != null) {
				elementId = elementIds[0];
			}
			costRecordDetailMap.put(entryId, new Object[] { materialCost, entryId, elementId });
		}
	}

	/**
	 * 部分核销
	 * 
	 * @param costRecordInfo
	 * @param recordEntry
	 * @param writeOffRecord
	 */
	private void partWriteOff(DynamicObject costRecordInfo, DynamicObject recordEntry, DynamicObject writeOffRecord,
			Map<Long, Object[]> costRecordDetailMap, Map<String, Long[]> cosTypeMaterialMap, Boolean isCostDetail,
			Long defalutElementId) {
		// A partial write-off takes the unit cost from the payable amount over the verified
		// quantity and applies it to the entry's full base quantity.
		BigDecimal apWriteOffAmt = getApAmount(costRecordInfo, writeOffRecord);
		BigDecimal purQty = writeOffRecord.getBigDecimal("verifybaseqty");
		// 获取精度
		DynamicObject localcurrency = costRecordInfo.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");
		int pricePrecision = 10;
		BigDecimal baseqty = recordEntry.getBigDecimal("baseqty");

		DynamicObject baseWFunit = recordEntry.getDynamicObject("basewfunit");
		// With a write-off unit, the verified quantity is converted by the inherited getBasetQty
		// using the base unit's precision before dividing.
		if (baseWFunit != null) {
			BigDecimal baseWfQty = recordEntry.getBigDecimal("basewfqty");
			DynamicObject baseunit = recordEntry.getDynamicObject("baseunit");
			int baseUnitPrecision = baseunit.getInt("precision");
			purQty = getBasetQty(purQty, baseWfQty, baseqty, baseUnitPrecision);
		}
		if (isOutSource) {
			// Unit processing cost is payable over verified quantity at 10 decimals. Entry cost is
			// that unit times base quantity, rounded to the amount precision: 550 for 5 on an
			// entry of 10 gives 110 and 1100.
			BigDecimal unitProcessCost = apWriteOffAmt.divide(purQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
			recordEntry.set("unitprocesscost", unitProcessCost);
			BigDecimal processCost = unitProcessCost.multiply(baseqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);

			BigDecimal oldProcessCost = recordEntry.getBigDecimal("processcost");
			recordEntry.set("processcost", processCost);

			// 成本明细增加 当前成本 - 原成本
			long entryId = recordEntry.getLong("id");
			processCost = processCost.subtract(oldProcessCost);
			long elementId = defalutElementId;
			if (isCostDetail) {
				Long[] elementIds = CostElementHelper.getOutSourceProcessElements();
				elementId = elementIds[0];
			}
			costRecordDetailMap.put(entryId, new Object[] { processCost, entryId, elementId });
		} else {
			// 单位成本信息
			BigDecimal unitMaterialCost = apWriteOffAmt.divide(purQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
			recordEntry.set("unitmaterialcost", unitMaterialCost);
			BigDecimal materialCost = unitMaterialCost.multiply(baseqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);

			// 更新材料金额
			BigDecimal oldMaterialCost = recordEntry.getBigDecimal("materialcost");
			recordEntry.set("materialcost", materialCost);

			// 成本明细增加 当前成本 - 原成本
			long entryId = recordEntry.getLong("id");
			long costTypeId = getCostTypeId(costRecordInfo);
			long materialId = recordEntry.getLong("material.id");
			materialCost = materialCost.subtract(oldMaterialCost);
			// 成本子要素
			long elementId = defalutElementId;
			Long[] elementIds = cosTypeMaterialMap.get(costTypeId + "|" + materialId);
			if (isCostDetail && elementIds != null) {
				elementId = elementIds[0];
			}
			costRecordDetailMap.put(entryId, new Object[] { materialCost, entryId, elementId });
		}
	}

	/**
	 * 按核销分录生成成本调整单分录
	 * 
	 * @param costRecordInfo
	 * @param costRecordEntry
	 * @param groupMap
	 * @param costAdjustMap
	 */
	private void createCostAdjustBill(DynamicObject costRecordInfo, DynamicObject costRecordEntry,
			Map<Long, DynamicObject> groupMap, Map<String, DynamicObject> costAdjustMap) {
		// Adds lines to per-counterparty adjustment bills for one non-standard cost-record entry,
		// one line per verification entry that has a non-zero difference.
		Long purEntryID = costRecordEntry.getLong("bizbillentryid");
		DynamicObject writeOffInfo = groupMap.get(purEntryID);
		// 无对应核销记录时跳过
		if (writeOffInfo == null) {
			return;
		}
		BigDecimal unitMaterialCost = costRecordEntry.getBigDecimal("unitmaterialcost");
		BigDecimal materialCost = costRecordEntry.getBigDecimal("materialcost");
		BigDecimal unitProcesscostCost = costRecordEntry.getBigDecimal("unitprocesscost");
		BigDecimal processcostCost = costRecordEntry.getBigDecimal("processcost");
		DynamicObjectCollection writeOffEntrys = writeOffInfo.getDynamicObjectCollection("entry");

		// 核销单分录中的基本数量汇总
		BigDecimal assitWfBaseQtyAll = BigDecimal.ZERO;
		// 成本记录分录的基本数量
		BigDecimal mainWfBaseQty = costRecordEntry.getBigDecimal("baseqty");

		// The verified quantities of all verification entries are summed to see whether they cover
		// the cost-record entry's full quantity.
		for (DynamicObject wfEntryDyc : writeOffEntrys) {
			// 累加核销分录的核销基本数量
			assitWfBaseQtyAll = assitWfBaseQtyAll.add(wfEntryDyc.getBigDecimal("e_verifybaseqty"));
		}

		boolean qtyEqualWfAll = mainWfBaseQty.equals(assitWfBaseQtyAll);

		BigDecimal preToTalDiffAmt = BigDecimal.ZERO;
		BigDecimal preToTalAssitWfQty = BigDecimal.ZERO;
		for (int i = 0; i < writeOffEntrys.size(); i++) {
			DynamicObject writeOffEntry = writeOffEntrys.get(i);
			String key = buildKey(writeOffEntry);
			DynamicObject costAdjustBill = costAdjustMap.get(key);
			// A head is created for a new counterparty key. It only enters costAdjustMap once it
			// has a line.
			if (costAdjustBill == null) {
				costAdjustBill = createCostAdjustHead(costRecordInfo, writeOffInfo, writeOffEntry);
			}
			BigDecimal diffAmt = BigDecimal.ZERO;
			BigDecimal entryApAmt = getApAmountByWfEntryDyc(costRecordInfo, writeOffEntry);

			DynamicObject currencyDyc = costRecordInfo.getDynamicObject("localcurrency");
			int amtPrecision = currencyDyc.getInt("amtprecision");
			// Outsourced receipts compare against processing cost and unit processing cost instead
			// of the material values.
			if (isOutSource) {
				materialCost = processcostCost;
				unitMaterialCost = unitProcesscostCost;
			}

			// A single verification entry takes the whole gap. Middle entries compare their
			// payable amount with their quantity times unit cost, and keep running totals of
			// difference and quantity.
			if (writeOffEntrys.size() == 1) {
				diffAmt = entryApAmt.subtract(materialCost);
			} else if (i != writeOffEntrys.size() - 1) {
				BigDecimal assitWfBaseQty = writeOffEntry.getBigDecimal("e_verifybaseqty");
				diffAmt = entryApAmt
						.subtract(assitWfBaseQty.multiply(unitMaterialCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
				preToTalDiffAmt = preToTalDiffAmt.add(diffAmt);
				preToTalAssitWfQty = preToTalAssitWfQty.add(assitWfBaseQty);
			} else {
				BigDecimal apTotalAmount = getApAmount(costRecordInfo, writeOffInfo);
				if (qtyEqualWfAll) {
					diffAmt = apTotalAmount.subtract(materialCost).subtract(preToTalDiffAmt);
				} else {
					diffAmt = entryApAmt.subtract(mainWfBaseQty.subtract(preToTalAssitWfQty).multiply(unitMaterialCost)
							.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
				}
			}

			// 设置业务币别和汇率
			DynamicObjectCollection entrys = writeOffInfo.getDynamicObjectCollection("entry");
			Long apBillId = entrys.get(0).getLong("e_billid");
			DynamicObject apBillInfo = apBillMap.get(apBillId);

			// If the payable's currency is missing or equals the bill's local currency, the
			// business currency is the local currency with rate 1. Otherwise the payable's
			// currency and exchange rate are used.
			DynamicObject bizcurrency = apBillInfo.getDynamicObject("currency");
			boolean sameCurrency = (bizcurrency == null)
					|| (bizcurrency.getLong("id") == costAdjustBill.getLong("currency.id"));
			if (sameCurrency) {
				costAdjustBill.set("bizcurrency", costAdjustBill.get("currency"));
				costAdjustBill.set("exchangerate", BigDecimal.ONE);
			} else {
				costAdjustBill.set("bizcurrency", bizcurrency);
				costAdjustBill.set("exchangerate", apBillInfo.get("exchangerate"));
			}

			// 差异如果是0，不产生分录
			diffAmt = diffAmt.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
			StringBuilder logInfo = new StringBuilder();
			logInfo.append("materialCost=").append(materialCost.toPlainString()).append(",");
			logInfo.append("apAmt=").append(entryApAmt.toPlainString()).append(",");
			logInfo.append("diffAmt=").append(diffAmt.toPlainString());
			WriteLogHelper.writeInfoLog(logger, logInfo.toString(), new Object[0]);
			if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
				DynamicObject newAdjBillEntryDyc = addCostAdjustBillEntry(costRecordInfo, costRecordEntry,
						costAdjustBill, writeOffEntry, groupMap);
				// A null line means no verification record was found, so this entry is skipped
				// without storing the bill.
				if (newAdjBillEntryDyc == null) {
					continue;
				}
				newAdjBillEntryDyc.set("adjustamt", diffAmt);
				if (sameCurrency) {
					newAdjBillEntryDyc.set("bizadjustamt", diffAmt);
				} else {
					// With differing currencies, the business-currency amount is the entry's
					// verified amount minus the record header's verified amount.
					BigDecimal bizadjustamt = writeOffEntry.getBigDecimal("e_verifyamount")
							.subtract(writeOffInfo.getBigDecimal("verifyamount"));
					newAdjBillEntryDyc.set("bizadjustamt", bizadjustamt);
				}
			}
			// 避免生成空单据
			if (costAdjustBill.getDynamicObjectCollection("entryentity").size() == 0) {
				continue;
			}

			costAdjustMap.put(key, costAdjustBill);
		}
	}

	/**
	 * 核销分录按往来单位类型和往来单位分组
	 * 
	 * @param writeOffEntry
	 * @return
	 */
	private String buildKey(DynamicObject writeOffEntry) {
		// The key is the counterparty type string followed by the counterparty id, so bills are
		// grouped per type and party pair.
		String asstacttype = writeOffEntry.getString("e_asstacttype");
		DynamicObject asstact = writeOffEntry.getDynamicObject("e_asstact");
		return asstacttype + asstact.getLong("id");
	}

	/**
	 * 构建成本调整单表头
	 * 
	 * @param costRecordInfo
	 * @param writeOffInfo
	 * @param writeOffEntry
	 * @return
	 */
	private DynamicObject createCostAdjustHead(DynamicObject costRecordInfo, DynamicObject writeOffInfo,
			DynamicObject writeOffEntry) {
		// 调整单单头
		DynamicObject costAdjustBill = BusinessDataServiceHelper
				.newDynamicObject("cal_costadjustbill");
		// Built like the standard difference head, but for cal_costadjustbill, and dated by this
		// record's own write-off date.
		costAdjustBill.set("cstype", writeOffEntry.get("e_asstacttype"));
		costAdjustBill.set("custsupplier", writeOffEntry.get("e_asstact"));
		costAdjustBill.set("currency", costRecordInfo.get("localcurrency"));
		costAdjustBill.set("bizdate", costRecordInfo.getDate("writeoffdate"));
		costAdjustBill.set("bookdate", costRecordInfo.getDate("writeoffdate"));
		costAdjustBill.set("biztype", "A");
		costAdjustBill.set("billstatus", "B");
		if (isOutSource) {
			costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue());
		} else {
			costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue());
		}
		costAdjustBill.set("costaccount",
				costRecordInfo.getDynamicObject("costaccount"));
		// 获取核算组织
		Object accountID = costRecordInfo.getDynamicObject("costaccount").get("masterid");
		// The cost account is reloaded by masterid to get the calculation organization used for
		// the head and for bill numbering.
		DynamicObject costAccont = BusinessDataServiceHelper.loadSingle(accountID, "cal_bd_costaccount",
				"calorg");
		costAdjustBill.set("calorg", costAccont.get("calorg"));

		costAdjustBill.set("billtype", costRecordInfo.get("billtype"));
		Date date = TimeServiceHelper.now();
		costAdjustBill.set("createtime", date);
		// 取应付单创建人和审核人
		DynamicObjectCollection entrys = writeOffInfo.getDynamicObjectCollection("entry");
		// Creator and auditor come from the payable of the first verification entry.
		Long apBillId = entrys.get(0).getLong("e_billid");
		DynamicObject apBillInfo = apBillMap.get(apBillId);
		Long userId = (Long) apBillInfo.getDynamicObject("creator").getPkValue();
		costAdjustBill.set("creator_id", userId);
		Long auditorId = (Long) apBillInfo.getDynamicObject("auditor").getPkValue();
		costAdjustBill.set("auditor_id", auditorId);
		costAdjustBill.set("adminorg", costRecordInfo.getDynamicObject("adminorg"));
		// 生成编码
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, costAccont.getString("calorg_id"));
		costAdjustBill.set("billno", number);
		return costAdjustBill;
	}

	/**
	 * 构建成本调整单分录
	 * 
	 * @param costRecordInfo
	 * @param costRecordEntry
	 * @param groupMap
	 * @param costAdjustBillHead
	 * @param writeOffEntry
	 * @return
	 */
	private DynamicObject addCostAdjustBillEntry(DynamicObject costRecordInfo, DynamicObject costRecordEntry,
			DynamicObject costAdjustBillHead, DynamicObject writeOffEntry, Map<Long, DynamicObject> groupMap) {
		// Returns the new line, or null if the entry has no verification record. The caller sets
		// the amounts on the returned line.
		MainEntityType costRecordEntityType = MetadataServiceHelper
				.getDataEntityType("cal_costrecord");
		MainEntityType costAdjustEntityType = MetadataServiceHelper
				.getDataEntityType("cal_costadjustbill");
		Long purEntryID = costRecordEntry.getLong("bizbillentryid");
		DynamicObject writeOffInfo = groupMap.get(purEntryID);
		// 无对应核销记录时跳过
		if (writeOffInfo == null) {
			return null;
		}

		String lot = costRecordEntry.getString("lot");
		long warehsBillID = costRecordEntry.getLong("warehouse_id");
		long locationID = costRecordEntry.getLong("location_id");
		long ownerID = costRecordEntry.getLong("owner_id");
		long assistId = costRecordEntry.getLong("assist_id");

		long srcBillType = 0;
		int srcEntitySeq = 0;
		long srcBillId = 0;
		long srcEntryId = 0;
		// Source bill type, sequence, id and entry id come from the payable detail entry named by
		// e_billentryid. They stay 0 if it is not found.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".createCostAdjustBill" + '1',
				"ap_finapbill", "id,billtypeid,detailentry.id,detailentry.seq",
				new QFilter[] { new QFilter("detailentry.id", "=", writeOffEntry.getLong("e_billentryid")) },
				null)) {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				srcBillType = row.getLong("billtypeid");
				srcEntitySeq = row.getInteger("detailentry.seq");
				srcBillId = row.getLong("id");
				srcEntryId = row.getLong("detailentry.id");
			}
		}
		// 调整单分录
		DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
		entry.set("storageorgunit", costRecordInfo.get("storageorgunit"));
		entry.set("material", costRecordEntry.get("material"));

		entry.set("lot", lot);
		costAdjustBillHead.set("biztype", "A");
		entry.set("warehouse", warehsBillID);
		entry.set("location", locationID);
		entry.set("ownertype", "bos_org");
		entry.set("owner", ownerID);
		entry.set("ecostcenter", costRecordEntry.getLong("ecostcenter_id"));
		entry.set("assist", assistId);
		entry.set("invbilltype", costRecordInfo.get("billtype"));
		entry.set("invbillnum", costRecordInfo.getString("billno"));
		entry.set("inventryseq", costRecordEntry.get("seq"));
		entry.set("invbillid", costRecordInfo.get("id"));
		entry.set("invbizentityobject", "cal_costrecord");
		entry.set("invbillentryid", costRecordEntry.get("id"));
		entry.set("srcbilltype", srcBillType);
		entry.set("srcbillnum", writeOffEntry.getString("e_billno"));
		entry.set("srcentryseq", srcEntitySeq);
		entry.set("srcbillid", srcBillId);
		entry.set("srcbillentryid", srcEntryId);
		entry.set("srcbizentityobject", "ap_finapbill");
		entry.set("baseunit", costRecordEntry.get("baseunit"));
		entry.set("project", costRecordEntry.get("project"));
		entry.set("invtype", costRecordEntry.get("invtype"));
		entry.set("invstatus", costRecordEntry.get("invstatus"));
		entry.set("mversion", costRecordEntry.get("mversion"));
		entry.set("tracknumber", costRecordEntry.get("tracknumber"));
		entry.set("wbs", costRecordEntry.get("wbs"));
		entry.set("profitcenter", costRecordEntry.get("profitcenter"));
		entry.set("cprofitcenter", costRecordEntry.get("cprofitcenter"));
		entry.set("requiretype", costRecordEntry.get("requiretype"));
		entry.set("configuredcode", costRecordEntry.get("configuredcode"));
		entry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));
		entry.set("stocktype", costRecordEntry.get("stocktype"));

		// Configured extra fields are copied from the cost-record entry to the adjustment line by
		// matching metadata.
		Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
		CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, entry,
				costRecordEntry);
		return entry;
	}

	/**
	 * A单凭证标识
	 *
	 * @param newCostRecordA
	 */
	@Override
	protected void setABillVoucherFlag(DynamicObject newCostRecordA) {
		// Clears every voucher flag, number and id that the A record copied from its source. Only
		// the temporary-voucher flag can come out true.
		if (newCostRecordA == null) {
			return;
		}

		String dischargeType = newCostRecordA.getString("dischargetype");
		Long bizBillId = newCostRecordA.getLong("bizbillid");
		long costAccountId = newCostRecordA.getDynamicObject("costaccount").getLong("id");
		Long writeOffPeriodId = (Long) newCostRecordA.get("writeoffperiod_id");

		Boolean isTempVoucher = false;
		// For bill-come clearing, the temporary-voucher flag comes from the original non-split
		// record of the same bill and cost account. Failing that, it comes from the latest
		// earlier-period split record with writeoffstatus B.
		if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
			QFilter q = new QFilter("bizbillid", "=", bizBillId);
			q.and("issplitcreate", "=", Boolean.FALSE);
			q.and("costaccount", "=", costAccountId);
			DynamicObject srcInfo = QueryServiceHelper.queryOne("cal_costrecord", "id,istempvoucher", q.toArray());
			if (srcInfo != null && srcInfo.getBoolean("istempvoucher")) {
				isTempVoucher = true;
			} else {
				q = new QFilter("bizbillid", "=", bizBillId);
				q.and("issplitcreate", "=", Boolean.TRUE);
				q.and("costaccount", "=", costAccountId);
				q.and("writeoffstatus", "=", "B");
				q.and("writeoffperiod", "<", writeOffPeriodId);
				DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord",
						"id,istempvoucher", q.toArray(), "writeoffperiod desc", 1);
				if (!coll.isEmpty() && coll.get(0).getBoolean("istempvoucher")) {
					isTempVoucher = true;
				}
			}
		}
		newCostRecordA.set("istempvoucher", isTempVoucher);
		newCostRecordA.set("isfivoucher", Boolean.valueOf(false));
		newCostRecordA.set("isdischargevoucher", Boolean.valueOf(false));
		newCostRecordA.set("iscostcarryover", Boolean.valueOf(false));
		newCostRecordA.set("isfeevoucher", Boolean.valueOf(false));

		newCostRecordA.set("fivouchernum", null);
		newCostRecordA.set("tempvouchernum", null);
		newCostRecordA.set("dischargevouchernum", null);
		newCostRecordA.set("carryovervouchernum", null);
		newCostRecordA.set("feevouchernum", null);

		newCostRecordA.set("fivoucherid", null);
		newCostRecordA.set("tempvoucherid", null);
		newCostRecordA.set("dischargevoucherid", null);
		newCostRecordA.set("carryovervoucherid", null);
		newCostRecordA.set("feevoucherid", null);
	}

	/**
	 * B单凭证标识
	 *
	 * @param newCostRecordB
	 * @param istempVoucher
	 */
	@Override
	protected void setBBillVoucherFlag(DynamicObject newCostRecordB, boolean istempVoucher) {
		// Same reset as for A, except that the temporary-voucher flag is taken from the caller.
		if (newCostRecordB == null) {
			return;
		}
		newCostRecordB.set("isfivoucher", Boolean.valueOf(false));
		newCostRecordB.set("istempvoucher", Boolean.valueOf(istempVoucher));
		newCostRecordB.set("isdischargevoucher", Boolean.valueOf(false));
		newCostRecordB.set("iscostcarryover", Boolean.valueOf(false));
		newCostRecordB.set("isfeevoucher", Boolean.valueOf(false));

		newCostRecordB.set("fivouchernum", null);
		newCostRecordB.set("tempvouchernum", null);
		newCostRecordB.set("dischargevouchernum", null);
		newCostRecordB.set("carryovervouchernum", null);
		newCostRecordB.set("feevouchernum", null);

		newCostRecordB.set("fivoucherid", null);
		newCostRecordB.set("tempvoucherid", null);
		newCostRecordB.set("dischargevoucherid", null);
		newCostRecordB.set("carryovervoucherid", null);
		newCostRecordB.set("feevoucherid", null);
	}

	/**
	 * 获取核销记录全部分录的应付金额（成本记录本位币）
	 *
	 * @param costRecordInfo
	 * @param writeOffInfo
	 * @return
	 */
	private BigDecimal getApAmount(DynamicObject costRecordInfo, DynamicObject writeOffInfo) {
		// Adds the local-currency payable amount of each verification entry, then rounds the total
		// half up to the cost record's amount precision.
		BigDecimal totalAmt = BigDecimal.ZERO;
		DynamicObjectCollection entrys = writeOffInfo.getDynamicObjectCollection("entry");
		// 成本记录本位币
		DynamicObject localcurrency = costRecordInfo.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");

		for (DynamicObject entry : entrys) {
			BigDecimal amount = getApAmountByWfEntryDyc(costRecordInfo, entry);
			totalAmt = totalAmt.add(amount);
		}
		totalAmt = totalAmt.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
		return totalAmt;
	}

	private BigDecimal getInvAmount(DynamicObject costRecordInfo, DynamicObject entry, DynamicObject writeOffInfo,
			boolean purInRelation) {
		// Sets isCalByUnitPrice as a second result. Callers must read it right after this call,
		// because getRedBlueAmount and later calls overwrite it.
		isCalByUnitPrice = false;
		BigDecimal invAmout = BigDecimal.ZERO;
		DynamicObject localcurrency = costRecordInfo.getDynamicObject("localcurrency");
		boolean supportTaxAmt = costAccountSupportTaxAmtMap
				.get(costRecordInfo.getDynamicObject("costaccount").getLong("id"))
				.booleanValue();

		Long invBillCurrencyId = writeOffInfo.getLong("basecurrency_id");
		// If the record's base currency differs from the cost record's local currency, the
		// unit-price fallback is used.
		boolean isSameCurrency = (invBillCurrencyId.compareTo(localcurrency.getLong("id")) == 0);
		if (isSameCurrency) {
			DynamicObject invBillEntry = invBillEntryMap.get(entry.getLong("bizbillentryid"));
			DynamicObject ancestorBillEntry = ancestorBillEntryMap
					.get(entry.getLong("ancestorentryid"));
			// 业务单分录或成本记录分录缺失时按单位成本计算
			if (invBillEntry == null || ancestorBillEntry == null) {
				WriteLogHelper.writeInfoLog(logger, "PurWriteOffServiceProcess-getInvAmount-invBillEntry-empty", new Object[0]);
				logger.info("主辅方单据获取为空");
				isCalByUnitPrice = true;
				return BigDecimal.ZERO;
			}
			// A zero interface cost means the receipt's own amount is compared with the original
			// cost. Otherwise the interface cost is compared.
			BigDecimal invBillSrcIntercost = invBillEntry.getBigDecimal("intercostamt");
			boolean isZeroInterCost = (invBillSrcIntercost.compareTo(BigDecimal.ZERO) == 0);
			BigDecimal ancestorBillAmt = BigDecimal.ZERO;
			if (purInRelation) {
				ancestorBillAmt = ancestorBillEntry.getBigDecimal("materialcost");
			} else {
				// 委外取加工费
				ancestorBillAmt = ancestorBillEntry.getBigDecimal("processcost");
			}
			if (isZeroInterCost) {
				// 无接口成本，按业务单金额比较
				BigDecimal invBillAmt = BigDecimal.ZERO;
				if (supportTaxAmt) {
					invBillAmt = invBillEntry.getBigDecimal("curamountandtax");
				} else {
					invBillAmt = invBillEntry.getBigDecimal("curamount");
				}
				// If the receipt amount equals the original cost, the receipt entry is
				// recalculated at the header's verified quantity, and its amount, with or without
				// tax, becomes the result. A mismatch falls back to unit price.
				boolean isSameCost = (invBillAmt.compareTo(ancestorBillAmt) == 0);
				if (isSameCost) {
					if (invBillEntry != null) {
						DynamicObject wfRecHeadDyc = writeOffInfo;
						// Entry rows belong to a record header, and the bill type and verified
						// quantity are read from that header.
						if (writeOffInfo.getParent() != null) {
							wfRecHeadDyc = (DynamicObject) wfRecHeadDyc.getParent();
						}
						Map<String, Object> resultMap = getInvCalServiceResult(wfRecHeadDyc.getString("billtype"),
								invBillEntry, "qty", wfRecHeadDyc.getBigDecimal("verifyqty"));
						// If the recalculation returns nothing, the result stays zero while the
						// fallback flag stays false.
						if (resultMap != null) {
							if (supportTaxAmt) {
								invAmout = (BigDecimal) resultMap.get("curamountandtax");
							} else {
								invAmout = (BigDecimal) resultMap.get("curamount");
							}
						}
					}
				} else {
					// 单位成本计算
					isCalByUnitPrice = true;
				}
			} else {
				// If the interface cost equals the original cost, the interface cost is
				// recalculated at the verified quantity. Otherwise the unit price is used.
				boolean isSameCost = (invBillSrcIntercost.compareTo(ancestorBillAmt) == 0);
				// 接口成本一致时按核销数量重算接口成本
				if (isSameCost) {
					DynamicObject wfRecHeadDyc = writeOffInfo;
					if (writeOffInfo.getParent() != null) {
						wfRecHeadDyc = (DynamicObject) wfRecHeadDyc.getParent();
					}
					Map<String, Object> resultMap = getInvCalServiceResult(wfRecHeadDyc.getString("billtype"),
							invBillEntry, "qty", wfRecHeadDyc.getBigDecimal("verifyqty"));
					if (resultMap != null) {
						invAmout = (BigDecimal) resultMap.get("intercostamt");
					}
				} else {
					isCalByUnitPrice = true;
				}
			}
		} else {
			isCalByUnitPrice = true;
		}
		return invAmout;
	}

	/**
	 * 红蓝核销金额
	 * 
	 * @param costRecordInfo
	 * @param entry
	 * @param writeOffInfo
	 * @param purRedRelation
	 * @return
	 */
	private BigDecimal getRedBlueAmount(DynamicObject costRecordInfo, DynamicObject entry, DynamicObject writeOffInfo,
			boolean purRedRelation) {
		// Same contract as getInvAmount: a zero result with isCalByUnitPrice true tells the caller
		// to price by unit cost.
		isCalByUnitPrice = false;
		BigDecimal invAmout = BigDecimal.ZERO;
		DynamicObject invBillEntry = invBillEntryMap.get(entry.getLong("bizbillentryid"));
		DynamicObject ancestorBillEntry = ancestorBillEntryMap
				.get(entry.getLong("ancestorentryid"));
		// 业务单分录或成本记录分录缺失时按单位成本计算
		if (invBillEntry == null || ancestorBillEntry == null) {
			WriteLogHelper.writeInfoLog(logger, "PurWriteOffServiceProcess-getRedBlueAmount-invBillEntry-empty", new Object[0]);
			isCalByUnitPrice = true;
			return invAmout;
		}
		BigDecimal invBillSrcIntercost = invBillEntry.getBigDecimal("intercostamt");
		// A zero interface cost on the receipt entry always means unit-price pricing here.
		if (invBillSrcIntercost.compareTo(BigDecimal.ZERO) == 0) {
			WriteLogHelper.writeInfoLog(logger, "PurWriteOffServiceProcess-getRedBlueAmount-invBillSrcIntercost-empty", new Object[0]);
			isCalByUnitPrice = true;
			return invAmout;
		}
		BigDecimal ancestorBillAmt = BigDecimal.ZERO;
		if (purRedRelation) {
			ancestorBillAmt = ancestorBillEntry.getBigDecimal("materialcost");
		} else {
			ancestorBillAmt = ancestorBillEntry.getBigDecimal("processcost");
		}
		// 接口成本与成本记录一致时按核销数量重算接口成本
		if (invBillSrcIntercost.compareTo(ancestorBillAmt) == 0) {
			DynamicObject wfRecHeadDyc = writeOffInfo;
			// When the row is a verification entry, the header's verified quantity is negated
			// before recalculation, so a header quantity of 5 becomes -5 for the entry-side bill.
			BigDecimal sign = BigDecimal.ONE;
			if (writeOffInfo.getParent() != null) {
				wfRecHeadDyc = (DynamicObject) (wfRecHeadDyc.getParent());
				// 核销分录取表头数量时取反
				sign = sign.negate();
			}
			String billType = wfRecHeadDyc.getString("billtype");
			Map<String, Object> resultMap = this.getInvCalServiceResult(billType,
					invBillEntry, "qty", wfRecHeadDyc.getBigDecimal("verifyqty").multiply(sign));
			if (resultMap != null) {
				invAmout = (BigDecimal) resultMap.get("intercostamt");
			}
		} else {
			// 单位成本计算
			isCalByUnitPrice = true;
		}
		return invAmout;
	}

	private String getDischargetype(DynamicObject calCostRecord) {
		return calCostRecord.getString("dischargetype");
	}

	/**
	 * Fills each A entry with the verified quantity and cost, and removes entries that no
	 * verification row in groupMap covers.
	 */
	@Override
	protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack,
			boolean isRedBill) {
		// 核销类型
		String writeofftype = "B";
		boolean purInRelation = false;
		boolean purRedRelation = false;
		// Red records use write-off type A and the stored red relation. purInRelation stays false
		// on this path.
		if (isRedBill) {
			writeofftype = "A";
			purRedRelation = "purself".equals(redVerifyRelation) || "apfinself".equals(redVerifyRelation)
					|| "purwrittenoff".equals(redVerifyRelation) || "purreturnwrittenoff".equals(redVerifyRelation)
					|| "1363768884041091072".equals(redVerifyRelation);
		} else {
			// For blue records, the relation is read from the first value in groupMap. It must
			// agree with the classification doProcessor made from the same records.
			Map.Entry<Long, DynamicObject> mapEntry = groupMap.entrySet().iterator().next();
			DynamicObject wrireOff = mapEntry.getValue();
			String verifyrelation = wrireOff.getString("verifyrelation");
			purInRelation = "appurin".equals(verifyrelation)
					|| "appurreturn".equals(verifyrelation)
					|| "1363765058710014976".equals(verifyrelation);
			purRedRelation = "purself".equals(verifyrelation)
					|| "apfinself".equals(verifyrelation)
					|| "purwrittenoff".equals(verifyrelation) || "purreturnwrittenoff".equals(verifyrelation)
					|| "1363768884041091072".equals(verifyrelation);
			boolean omInRelation = "apomin".equals(verifyrelation)
					|| "apominreturn".equals(verifyrelation);
			boolean omInRedRelation = "ominself".equals(verifyrelation) || "apfinself".equals(verifyrelation);
			if (purInRelation || omInRelation) {
				// 采购入库、委外入库与应付核销
				writeofftype = "B";
			} else if (purRedRelation || omInRedRelation) {
				// 红蓝单核销
				writeofftype = "A";
			}
		}
		newRecordA.set("writeofftype", writeofftype);

		DynamicObjectCollection entrys = newRecordA.getDynamicObjectCollection("entry");
		// 成本记录本位币
		DynamicObject localcurrency = newRecordA.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");
		boolean isUseActualCost = isUseActualCost(newRecordA);
		// Entries are walked backwards so that removing one does not shift the ones still to
		// visit.
		for (int i = entrys.size() - 1; i >= 0; i--) {
			DynamicObject entry = entrys.get(i);
			// 匹配核销单
			Long purEntryID = entry.getLong("bizbillentryid");
			DynamicObject writeOffInfo = groupMap.get(purEntryID);
			// Red rows are verification entries, so quantity and amount come from the e_ fields.
			String baseQtyField = "verifybaseqty";
			String verifyamountField = "verifyamount";
			if (isRedBill) {
				baseQtyField = "e_verifybaseqty";
				verifyamountField = "e_verifyamount";
			}

			// 保存采购核销记账日期
			WriteOffServerHelper.saveCalPurWriteoffBookdate(newRecordA, "I");
			if (writeOffInfo == null) {
				entrys.remove(i);
			} else {
				// 核销基本数量
				BigDecimal writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
				BigDecimal baseqty = entry.getBigDecimal("baseqty");
				DynamicObject baseWFunit = entry.getDynamicObject("basewfunit");
				// With a write-off unit, basewfqty takes the verified quantity and writeOffqty is
				// converted to base units through getBasetQty.
				if (baseWFunit != null) {
					// 核销基本单位
					BigDecimal baseWfQty = entry.getBigDecimal("basewfqty");
					DynamicObject baseunit = entry.getDynamicObject("baseunit");
					int baseUnitPrecision = baseunit.getInt("precision");
					entry.set("basewfqty", writeOffqty);
					writeOffqty = getBasetQty(writeOffqty, baseWfQty, baseqty, baseUnitPrecision);
				}
				// 核销金额及单位成本
				BigDecimal verifyamount = writeOffInfo.getBigDecimal(verifyamountField);
				entry.set("baseqty", writeOffqty);
				// The unit cost from the verified amount is used only on the external-system path.
				BigDecimal unitMaterialcost = verifyamount.divide(writeOffqty, 10, RoundingMode.HALF_UP);
				// 标准成本
				BigDecimal unitStandardcost = entry.getBigDecimal("unitstandardcost");
				// Standard cost is verified quantity times unit standard cost, unrounded.
				BigDecimal standarcCost = writeOffqty.multiply(unitStandardcost);
				entry.set("standardcost", standarcCost);
				if ("extsys".equals(verifytype)) {
					// 外部系统核销按核销金额作为成本
					dealRecordAAmt4EAS(amtPrecision, entry, writeOffqty, verifyamount, baseqty, unitMaterialcost);
				} else {
					dealRecordAAmt(newRecordA, writeBack, writeofftype, purInRelation, purRedRelation, amtPrecision, isUseActualCost,
							entry, purEntryID, writeOffInfo, writeOffqty, baseqty);
				}
				// After the amounts are set, the cost kinds the A record does not carry are zeroed
				// and the cost price source fields reset.
				setOtherCostZero(entry);
				entry.set("costpricesource", " ");
				entry.set("designatedcost", "0");
				// On red records the writeoffid is the parent record's id. On blue records it is
				// the verification record's own id.
				if (isRedBill) {
					entry.set("writeoffid", ((DynamicObject) writeOffInfo.getParent()).getLong("id"));
				} else {
					entry.set("writeoffid", writeOffInfo.getLong("id"));
				}
			}
		}
	}

	/**
	 * 外部系统核销：按核销金额设置成本
	 * @param amtPrecision
	 * @param entry
	 * @param writeOffqty
	 * @param verifyamount
	 * @param baseqty
	 * @param unitMaterialcost
	 */
	private void dealRecordAAmt4EAS(int amtPrecision, DynamicObject entry, BigDecimal writeOffqty, BigDecimal verifyamount, BigDecimal baseqty, BigDecimal unitMaterialcost) {
		// External-system write-offs use the verified amount directly for material, processing and
		// actual cost. Tax is prorated: 4 of 10 with tax 130 gives 52.
		entry.set("materialcost", verifyamount);
		entry.set("processcost", verifyamount);
		BigDecimal localTax = entry.getBigDecimal("localtax");
		localTax = writeOffqty.divide(baseqty, 8, BigDecimal.ROUND_HALF_UP).multiply(localTax)
				.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
		entry.set("localtax", localTax);
		entry.set("actualcost", verifyamount);
		entry.set("unitactualcost", unitMaterialcost);
		entry.set("unitmaterialcost", unitMaterialcost);
		if (isOutSource) {
			entry.set("actualcost", verifyamount);
			entry.set("unitactualcost", unitMaterialcost);
		}
	}

	/**
	 * A单 分录金额处理
	 * @param newRecordA
	 * @param writeBack
	 * @param writeofftype
	 * @param purInRelation
	 * @param purRedRelation
	 * @param amtPrecision
	 * @param isUseActualCost
	 * @param entry
	 * @param purEntryID
	 * @param writeOffInfo
	 * @param writeOffqty
	 * @param baseqty
	 */
	private void dealRecordAAmt(DynamicObject newRecordA, boolean writeBack, String writeofftype, boolean purInRelation, boolean purRedRelation, int amtPrecision, boolean isUseActualCost, DynamicObject entry, Long purEntryID, DynamicObject writeOffInfo, BigDecimal writeOffqty, BigDecimal baseqty) {
		// 部分核销时按核销数量重算成本
		if (writeOffqty.compareTo(baseqty) != 0) {
			// A partial write-off reprices the entry. The unit cost is the stored material unit
			// cost, or the actual unit cost if isUseActualCost is true.
			BigDecimal unitMaterialcost = entry.getBigDecimal("unitmaterialcost");
			if (isUseActualCost) {
				unitMaterialcost = entry.getBigDecimal("unitactualcost");
			}
			BigDecimal materialCost = BigDecimal.ZERO;
			BigDecimal processCost = BigDecimal.ZERO;
			// 单位加工费
			BigDecimal unitProcessCost = entry.getBigDecimal("unitprocesscost");

			// For write-off type B, an entry written back in the same period takes the payable
			// amount. A flag of false in entryWriteBackMap sends it to the receipt-based amount,
			// and an entry with no flag counts as written back.
			if ("B".equals(writeofftype)) {
				// 分录同期回写时取应付金额
				if (writeBack && !Boolean.FALSE.equals(entryWriteBackMap.get(entry.getLong("bizbillentryid")))) {
					BigDecimal apAmount = getApAmount(newRecordA, writeOffInfo);
					materialCost = apAmount;
					processCost = apAmount;
				} else {
					BigDecimal invAmt = getInvAmount(newRecordA, entry, writeOffInfo, purInRelation);
					// In the unit-price fallback, cost is unit cost times verified quantity,
					// rounded half up: 12.5 x 4 gives 50.00.
					if (isCalByUnitPrice) {
						materialCost = unitMaterialcost.multiply(writeOffqty).setScale(amtPrecision,
								BigDecimal.ROUND_HALF_UP);
						processCost = unitProcessCost.multiply(writeOffqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
					} else {
						processCost = invAmt;
						materialCost = invAmt;
					}
				}
			} else if ("A".equals(writeofftype)) {
				// Red/blue write-offs use the recalculated interface cost, or unit price if the
				// fallback flag is set.
				BigDecimal invAmt = getRedBlueAmount(newRecordA, entry, writeOffInfo, purRedRelation);
				if (isCalByUnitPrice) {
					materialCost = unitMaterialcost.multiply(writeOffqty).setScale(amtPrecision,
							BigDecimal.ROUND_HALF_UP);
					processCost = unitProcessCost.multiply(writeOffqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
				} else {
					processCost = invAmt;
					materialCost = invAmt;
				}
			}
			// 更新全部成本
			entry.set("materialcost", materialCost);
			entry.set("processcost", processCost);

			WriteLogHelper.writeInfoLog(logger,
					purEntryID + ",writeoffqty = " + writeOffqty + ",baseqty = "
							+ baseqty + ",unitmaterialcost = " + unitMaterialcost + ",materialCost = " + materialCost
							+ ",unitprocesscost = " + unitProcessCost + ",processCost = " + processCost, new Object[0]);
			// 按核销数量比例计算税额
			BigDecimal localTax = entry.getBigDecimal("localtax");
			// Local tax is scaled by verified over booked quantity, the ratio taken at 8 decimals.
			// 4 of 10 with tax 130 gives 52.
			localTax = writeOffqty.divide(baseqty, 8, BigDecimal.ROUND_HALF_UP).multiply(localTax).setScale(amtPrecision,
					BigDecimal.ROUND_HALF_UP);
			entry.set("localtax", localTax);

			// Actual cost follows material cost, or processing cost for outsourced receipts, along
			// with the matching unit cost.
			entry.set("actualcost", materialCost);
			entry.set("unitactualcost", unitMaterialcost);
			entry.set("unitmaterialcost", unitMaterialcost);
			// 加工费
			if (isOutSource) {
				entry.set("actualcost", processCost);
				entry.set("unitactualcost", unitProcessCost);
			}
		} else {
			// 全部核销，直接更新实际成本
			if (isOutSource) {
				// 加工费
				entry.set("actualcost", entry.getBigDecimal("processcost"));
				entry.set("unitactualcost",
						entry.getBigDecimal("unitprocesscost"));
			} else if (isUseActualCost) {
				entry.set("actualcost", entry.getBigDecimal("actualcost"));
				entry.set("unitactualcost",
						entry.getBigDecimal("unitactualcost"));
				entry.set("materialcost", entry.getBigDecimal("actualcost"));
				entry.set("unitmaterialcost",
						entry.getBigDecimal("unitactualcost"));
			} else {
				entry.set("actualcost", entry.getBigDecimal("materialcost"));
				entry.set("unitactualcost",
						entry.getBigDecimal("unitmaterialcost"));
			}
			// A full write-off keeps the entry's amounts and only sets actual cost. Marking the
			// business entry as fully verified lets createProfitAdjOrStdBill take its cost as the
			// remainder after other records.
			profitWfHelper.addAllWfBizEId(entry.getLong("bizbillentryid"));
		}
	}

	/**
	 * 清除其它成本项
	 * 
	 * @param entry
	 */
	private void setOtherCostZero(DynamicObject entry) {
		// A write-off record carries only the purchased cost kind. Fees, manufacturing and
		// resource costs are zeroed, plus material cost for outsourced receipts or processing cost
		// otherwise.
		entry.set("fee", BigDecimal.ZERO);
		entry.set("unitfee", BigDecimal.ZERO);
		entry.set("unitmanufacturecost", BigDecimal.ZERO);
		entry.set("manufacturecost", BigDecimal.ZERO);
		entry.set("unitresource", BigDecimal.ZERO);
		entry.set("resource", BigDecimal.ZERO);
		if (isOutSource) {
			entry.set("unitmaterialcost", BigDecimal.ZERO);
			entry.set("materialcost", BigDecimal.ZERO);
		} else {
			entry.set("unitprocesscost", BigDecimal.ZERO);
			entry.set("processcost", BigDecimal.ZERO);
		}

	}

	@Override
	protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
		// Reduces each B entry, the unverified remainder, by its matching A entry. It fails if a
		// verification exceeds the remaining quantity or if an A entry has no B entry.
		DynamicObjectCollection entrys = newRecordB.getDynamicObjectCollection("entry");
		DynamicObjectCollection entryAs = newRecordA.getDynamicObjectCollection("entry");
		// 是否使用实际成本
		boolean isUseActualCost = isUseActualCost(newRecordA);
		// Business entry ids of all B entries, used after the loop to check that every A entry was
		// matched.
		Set<Long> allBPurEntryids = new HashSet<>(4);
		for (int i = entrys.size() - 1; i >= 0; i--) {
			DynamicObject entry = entrys.get(i);
			long purEntryID = entry.getLong("bizbillentryid");
			allBPurEntryids.add(purEntryID);
			// 对应的A单分录
			DynamicObject entryA = null;
			// The A entry is found by business entry id. The first match wins, and a missing match
			// leaves entryA null, so the subtractions below subtract zero.
			for (DynamicObject entryInfo : entryAs) {
				long purEntryIDA = entryInfo.getLong("bizbillentryid");
				if (purEntryID == purEntryIDA) {
					entryA = entryInfo;
					break;
				}
			}
			// 匹配核销单
			DynamicObject writeOffInfo = groupMap.get(purEntryID);
			if (writeOffInfo != null) {
				String baseQtyField = "verifybaseqty";
				if (isRedBill) {
					baseQtyField = "e_verifybaseqty";
				}
				// 调整基本数量
				BigDecimal oldBaseQty = entry.getBigDecimal("baseqty");
				BigDecimal writeOqty = writeOffInfo.getBigDecimal(baseQtyField);
				DynamicObject baseWFunit = entry.getDynamicObject("basewfunit");
				if (baseWFunit != null) {
					oldBaseQty = entry.getBigDecimal("basewfqty");
				}
				// 剩余未核销数量
				BigDecimal newQty = oldBaseQty.subtract(writeOqty);
				if (BigDecimal.ZERO.compareTo(newQty) == 0) {
					// 基本数量 = 核销数量
					entrys.remove(i);
				} else {
					// If the verified quantity is larger in absolute value than what is left, the
					// batch is un-written-off automatically and a business exception names the
					// bill and material.
					if (oldBaseQty.abs().compareTo(writeOqty.abs()) < 0) {
						new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
						String billNumber = newRecordB.getString("billnumber");
						String materialNumber = "";
						DynamicObject material = entry.getDynamicObject("material");
						if (material != null) {
							materialNumber = material.getString("number");
						}
						String msg = String.format(ResManager.loadKDString(
								"单据（%1$s）的核销基本数量（%2$s）超过了当前核算成本记录的可核销基本数量（%3$s），物料：%4$s，请联系技术人员处理。",
								"AbstractWriteOffServiceProcess_6", "fi-cal-business", new Object[0]), billNumber,
								writeOqty.toPlainString(), oldBaseQty.toPlainString(), materialNumber);
						throw new KDBizException(new ErrorCode("5", msg));
					}
					// With a write-off unit, basewfqty gets the remainder while base quantity is
					// reduced by the A entry's base quantity.
					if (baseWFunit != null) {
						entry.set("basewfqty", newQty);
						BigDecimal aBillbaseQty = entryA == null ? BigDecimal.ZERO
								: entryA.getBigDecimal("baseqty");
						BigDecimal oldCalBaseQty = entry.getBigDecimal("baseqty");
						entry.set("baseqty", oldCalBaseQty.subtract(aBillbaseQty));
					} else {
						entry.set("baseqty", newQty);
					}
					// 减去A单的成本
					BigDecimal materialCostB = entry.getBigDecimal("materialcost").subtract(
							entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("materialcost"));
					if (isUseActualCost) {
						materialCostB = entry.getBigDecimal("actualcost").subtract(
								entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("materialcost"));

					}
					BigDecimal processCostB = entry.getBigDecimal("processcost").subtract(
							entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("processcost"));
					BigDecimal standardCostB = entry.getBigDecimal("standardcost").subtract(
							entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("standardcost"));

					entry.set("materialcost", materialCostB);
					entry.set("processcost", processCostB);
					entry.set("standardcost", standardCostB);

					// 实际成本及单位成本
					entry.set("actualcost", materialCostB);
					if (isUseActualCost) {
						entry.set("unitactualcost",
								entry.getBigDecimal("unitactualcost"));
						entry.set("unitmaterialcost",
								entry.getBigDecimal("unitactualcost"));
					} else {
						entry.set("unitactualcost",
								entry.getBigDecimal("unitmaterialcost"));
					}
					// 加工费
					if (isOutSource) {
						entry.set("actualcost", processCostB);
						entry.set("unitactualcost",
								entry.getBigDecimal("unitprocesscost"));
					}
					setOtherCostZero(entry);
					entry.set("costpricesource", " ");
					entry.set("designatedcost", "0");

					// Local tax on B is what remains after A's tax, so the two together keep the
					// original total.
					BigDecimal localTaxB = entry.getBigDecimal("localtax")
							.subtract(entryA == null ? BigDecimal.ZERO
									: entryA.getBigDecimal("localtax"));
					entry.set("localtax", localTaxB);
				}
			}
		}
		// A单分录必须都能在B单中匹配上，否则中断
		for (DynamicObject entryInfo : entryAs) {
			long purEntryIDA = entryInfo.getLong("bizbillentryid");
			if (!allBPurEntryids.contains(purEntryIDA)) {
				new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
				String billNumber = newRecordA.getString("billnumber");
				DynamicObject writeoffPeriod = newRecordA.getDynamicObject("writeoffperiod");
				String periodStr = "";
				if (writeoffPeriod != null) {
					periodStr = String.valueOf(
							writeoffPeriod.getInt("periodyear") * 100 + writeoffPeriod.getInt("periodnumber"));
				}
				DynamicObject material = entryInfo.getDynamicObject("material");
				String materialNumber = material != null ? material.getString("number") : "";
				String msg = String.format(ResManager.loadKDString(
						"单据（%1$s）的部分分录在核销期间（%2$s）已完全核销，不能再重复核销。物料：%3$s，请联系技术人员处理。",
						"AbstractWriteOffServiceProcess_8", "fi-cal-business", new Object[0]), billNumber, periodStr,
						materialNumber);
				throw new KDBizException(new ErrorCode("5", msg));
			}
		}
	}

	/**
	 * 计算核销分录的应付金额（成本记录本位币）
	 *
	 * @param costRecordDyc
	 * @param wfRecordEntryDyc
	 * @return
	 */
	private BigDecimal getApAmountByWfEntryDyc(DynamicObject costRecordDyc, DynamicObject wfRecordEntryDyc) {

		// 核算组织
		DynamicObject calOrg = costRecordDyc.getDynamicObject("calorg");
		// Converts one verification entry's payable amount into the cost record's local currency,
		// using the same source choice and swappl rule as getStandardVertifyAmt.
		DynamicObject localcurrency = costRecordDyc.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");

		boolean supportTaxAmt = costAccountSupportTaxAmtMap
				.get(costRecordDyc.getDynamicObject("costaccount").getLong("id"))
				.booleanValue();

		// pur_have_swappl is read once per calculation organization, in the same cache
		// getStandardVertifyAmt uses.
		boolean pur_have_swappl = false;
		if (pur_have_swapplParamMap.containsKey(calOrg.getLong("id"))) {
			pur_have_swappl = pur_have_swapplParamMap.get(calOrg.getLong("id")).booleanValue();
		} else {
			pur_have_swappl = (boolean) ParamsHelper.getAppParam(calOrg.getLong("id"), "pur_have_swappl");
			pur_have_swapplParamMap.put(calOrg.getLong("id"), pur_have_swappl);
		}

		// 本位币
		DynamicObject apLocalCurrency = wfRecordEntryDyc.getDynamicObject("e_basecurrency");
		// A missing local or transaction currency on the verification entry stops the write-off
		// with a business exception.
		if (apLocalCurrency == null) {
			throw new KDBizException(ResManager.loadKDString("核销记录对应的应付单本位币为空。", "PurWriteOffServiceProcess_2", "fi-cal-business", new Object[0]));
		}

		// 交易币别
		DynamicObject apCurrency = wfRecordEntryDyc.getDynamicObject("e_currency");
		if (apCurrency == null) {
			throw new KDBizException(ResManager.loadKDString("核销记录对应的应付单币种为空。", "PurWriteOffServiceProcess_3", "fi-cal-business", new Object[0]));
		}

		// 应付单是否抵扣税额
		Long apBillId = wfRecordEntryDyc.getLong("e_billid");
		DynamicObject apBillInfo = apBillMap.get(apBillId);
		// The payable must be in apBillMap. istaxdeduction decides between tax-exclusive and
		// tax-inclusive amounts when the cost account does not count tax.
		boolean isTaxDeduction = apBillInfo.getBoolean("istaxdeduction");

		// 应付单汇率日期
		apBillInfo.getDynamicObject("exratetable");
		Date exrateDate = apBillInfo.getDate("exratedate");

		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal apLocalAmount = null;
		BigDecimal apAmount = null;
		// 优先取核销的接口成本
		BigDecimal interCostAmt = wfRecordEntryDyc.getBigDecimal("e_verifyintercostamt");
		// A non-zero interface cost is used for both the local and the transaction amount.
		// Otherwise local and transaction amounts are taken as a pair: tax-inclusive, or
		// tax-exclusive for tax-deducting payables.
		boolean intercostNotNull = interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0;
		if (intercostNotNull) {
			apAmount = interCostAmt;
			apLocalAmount = interCostAmt;
		} else {
			if (supportTaxAmt) {
				// 按含税金额核算
				apLocalAmount = wfRecordEntryDyc.getBigDecimal("e_localverifytaxamt");
				apAmount = wfRecordEntryDyc.getBigDecimal("e_verifytaxamount");
			} else if (isTaxDeduction) {
				apLocalAmount = wfRecordEntryDyc.getBigDecimal("e_localverifyamt");
				apAmount = wfRecordEntryDyc.getBigDecimal("e_verifyamount");
			} else {
				apLocalAmount = wfRecordEntryDyc.getBigDecimal("e_localverifytaxamt");
				apAmount = wfRecordEntryDyc.getBigDecimal("e_verifytaxamount");
			}
		}
		// 参数未开启时扣减 e_swappl
		BigDecimal swappl = wfRecordEntryDyc.getBigDecimal("e_swappl");
		// swappl is subtracted from the local amount only, so the transaction amount still
		// includes it.
		if (!pur_have_swappl) {
			apLocalAmount = apLocalAmount.subtract(swappl);
		}
		Date apBizDate = wfRecordEntryDyc.getDate("e_billdate");
		// If the currencies match, the local amount is used unconverted and unrounded here.
		// getApAmount rounds the total.
		if (apLocalCurrency.getLong("id") == localcurrency.getLong("id")) {
			// 本位币一致，不需要转换
			amount = apLocalAmount;
		} else {
			// 核销记录的本位币与成本记录本位币不一致需要转换
			DynamicObject costAccount = costRecordDyc.getDynamicObject("costaccount");
			Long calExrateTableId = costAccountExrateTableMap.get(costRecordDyc.getDynamicObject("costaccount").getLong("id"));
			// By default the transaction-currency amount is converted from the payable currency,
			// dated by the rate date or the bill date.
			ExchangeRateHelper exchangeRateHelper = new ExchangeRateHelper(apCurrency, localcurrency, costAccount,
					exrateDate == null ? apBizDate : exrateDate, calExrateTableId);
			// If swappl was subtracted or an interface cost applies, only the local amount
			// reflects it. The conversion then starts from the payable's local currency and amount
			// instead.
			if(!pur_have_swappl || intercostNotNull) {
				exchangeRateHelper = new ExchangeRateHelper(apLocalCurrency, localcurrency, costAccount,
						exrateDate == null ? apBizDate : exrateDate, calExrateTableId);
				apAmount = apLocalAmount;
			}
			BigDecimal exchangeRate = exchangeRateHelper.getExchangeRate();
			// A direct rate converts once. Otherwise the amount goes through two USD rates, each
			// step rounded to the amount precision.
			if (exchangeRate != null) {
				amount = exchangeRateHelper.getTargetAmount(exchangeRate, apAmount, amtPrecision,
						(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate"));
			} else {
				Map<String, BigDecimal> rateMap = exchangeRateHelper.getExchangeRate4TargetUSD();
				BigDecimal exchangeRate4TargetUSD = rateMap.get("exchangeRate4TargetUSD");
				BigDecimal exchangeRate4sourceUSD = rateMap.get("exchangeRate4sourceUSD");
				amount = exchangeRateHelper.getTargetAmount(exchangeRate4sourceUSD,
						exchangeRateHelper.getTargetAmount(exchangeRate4TargetUSD, apAmount, amtPrecision,
								(String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4TargetUSD")),
						amtPrecision, (String) exchangeRateHelper.getConvertModeMap().get("exchangeRate4sourceUSD"));
			}
		}
		return amount;
	}

	/**
	 * 调用凭证回写服务处理应付单相关凭证
	 *
	 * @param writeOffInfos
	 * @param vendorPurIdSet
	 */
	private void purWriteOffVendor(DynamicObject[] writeOffInfos, Set<Long> vendorPurIdSet) {
		// Payable ids are taken only from records whose receipt qualified in doProcessor.
		Set<Long> sourcebillIdSet = new HashSet<>(16);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			Long purID = writeOffInfo.getLong("billid");
			if (vendorPurIdSet.contains(purID)) {
				DynamicObjectCollection entry = writeOffInfo.getDynamicObjectCollection("entry");
				if (entry == null) {
					continue;
				}
				for (DynamicObject writeOffEntry : entry) {
					sourcebillIdSet.add(writeOffEntry.getLong("e_billid"));
				}
			}
		}
		if (sourcebillIdSet.size() > 0) {
			QFilter filter = new QFilter("sourcebillid", "in", sourcebillIdSet);
			// ai_daptracker rows link each payable to the vouchers generated from it.
			DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,sourcebillid",
					new QFilter[] { filter });
			// 获取以凭证id为键，来源单据id为值的Map
			Map<Long, Set<Long>> voucherSourcebillIdMap = new HashMap<>(16);
			// Groups payable ids by voucher id, so each voucher gets one service call with all its
			// payables.
			for (DynamicObject daptracker : daptrackers) {
				Long voucherid = daptracker.getLong("voucherid");
				Long sourcebillid = daptracker.getLong("sourcebillid");
				Set<Long> sourcebillIds = voucherSourcebillIdMap.get(voucherid);
				if (null == sourcebillIds) {
					sourcebillIds = new HashSet<>(16);
					sourcebillIds.add(sourcebillid);
					voucherSourcebillIdMap.put(voucherid, sourcebillIds);
				} else {
					sourcebillIds.add(sourcebillid);
				}
			}
			if (voucherSourcebillIdMap.size() > 0) {
				Map<Long, Long> vouCostRecIdPurInIdMap = getVouCostRecIdPurInIdMap();
				for (Map.Entry<Long, Set<Long>> mapEntry : voucherSourcebillIdMap.entrySet()) {
					logger.info("凭证id：" + mapEntry.getKey()
							+ "开始调用微服务VoucherWriteBackService.fiApWriteBack,操作值为" + mapEntry.getValue());
					try {
						// The write-back service receives the operation value 1, the payable ids,
						// the voucher id, a null argument and the map from the inherited
						// getVouCostRecIdPurInIdMap.
						DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService",
								"fiApWriteBackSpCostRecIds", new Object[] { "1", mapEntry.getValue(), mapEntry.getKey(),
										null, vouCostRecIdPurInIdMap });
					} catch (Throwable ex) {
						logger.error("凭证id：" + mapEntry.getKey()
								+ "调用微服务VoucherWriteBackService.costRecordWriteBack异常", ex);
						// A failing call is logged with its voucher id and rethrown, so the
						// remaining vouchers are not processed.
						throw ex;
					}
				}

			}
		}
	}

	/**
	 * Returns false here, so in this class every isUseActualCost branch takes the material-cost
	 * path unless a subclass overrides it.
	 */
	public boolean isUseActualCost(DynamicObject newRecordA) {
		return false;
	}

	/**
	 * 修改业务单分录指定字段后重算分录金额
	 */
	private Map<String, Object> getInvCalServiceResult(String billEntityNum, DynamicObject entry, String changeProp, BigDecimal changeQty) {
		// The given entry, often the cached receipt entry, is changed before recalculation, so
		// later reads of that entry see the new quantity.
		entry.set(changeProp, changeQty);
		return AlgorithmHelper.entryCalculate(billEntityNum, entry, changeProp);
	}

	/**
	 * 校验委外采购入库红冲核销前是否已进行材料核销
	 */
	private void check4NegPmIn() {
		// 委外红字入库单
		Set<Long> redOsPurInIds = new HashSet<>(16);
		// A red/blue outsourced write-off is one where both the record's bill and an entry's bill
		// are im_ospurinbill. The entry-side bills are checked.
		for (DynamicObject wfDyc : writeOffInfos) {
			String mainBillEntity = wfDyc.getString("billtype");
			boolean isMainOsPurIn = "im_ospurinbill".equals(mainBillEntity);
			DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
			for (DynamicObject wfEntryDyc : wfEntryDycs) {
				String assBillEntity = wfEntryDyc.getString("e_billtype");
				boolean isAssOsPurIn = "im_ospurinbill".equals(assBillEntity);
				boolean isOsRedBlueWf = isMainOsPurIn && isAssOsPurIn;
				if (isOsRedBlueWf) {
					redOsPurInIds.add(wfEntryDyc.getLong("e_billid"));
				}
			}
		}
		if (redOsPurInIds.isEmpty()) {
			return;
		}
		// 委外红字入库id 和单据号
		Map<Long, String> redOsPurInBillNoMap = new HashMap<>(16);
		// 存在非N子类型分录的委外入库单
		Set<Long> hasFeeOsInIds = new HashSet<>(16);
		// Only bills with at least one entry whose subtype is not N are checked further. Their
		// bill numbers are kept for error messages.
		QFilter osInBillIdF = new QFilter("id", "in", redOsPurInIds);
		osInBillIdF.and("billentry.subtype", "!=", "N");
		DataSet osPurInDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_ospurinbill",
				"id,billno", osInBillIdF.toArray(), null);
		for (Row row : osPurInDs) {
			hasFeeOsInIds.add(row.getLong("id"));
			redOsPurInBillNoMap.put(row.getLong("id"), row.getString("billno"));
		}
		// 只校验存在非N子类型分录的委外入库单
		redOsPurInIds.retainAll(hasFeeOsInIds);
		if (redOsPurInIds.isEmpty()) {
			return;
		}
		QFilter billIdF = new QFilter("entry.billid", "in", redOsPurInIds);
		DataSet osPurWfRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord",
				"id,entry.billid billid,entry.billno billno", billIdF.toArray(), null);
		// 委外入库单id 对应的委外核销记录id
		Map<Long, Set<Long>> redOsPurInWfRecIdsMap = new HashMap<>(16);
		for (Row row : osPurWfRecDs) {
			Long osPurBillId = row.getLong("billid");
			Long osPurWfId = row.getLong("id");
			Set<Long> osWfRecIds = redOsPurInWfRecIdsMap.computeIfAbsent(osPurBillId, k -> new HashSet<>(16));
			osWfRecIds.add(osPurWfId);
		}
		// 没有委外核销记录的委外入库单
		Set<Long> hasNoMatRecOsInBillIds = new HashSet<>(16);
		Set<String> noMatRecErrorBillNos = new HashSet<>(16);
		// A checked bill with no outsourced write-off record at all means material write-off has
		// not been done, and the batch is queued and rejected.
		for (Long redOsPurInId : redOsPurInIds) {
			if (!redOsPurInWfRecIdsMap.containsKey(redOsPurInId)) {
				hasNoMatRecOsInBillIds.add(redOsPurInId);
				String errorBillNo = redOsPurInBillNoMap.get(redOsPurInId);
				noMatRecErrorBillNos.add(errorBillNo);
			}
		}
		if (noMatRecErrorBillNos.size() > 0) {
			addQueue();
			logger.info("check4NegPmIn-hasNoMatRecOsInBillNos==>{},billIds==>{}", noMatRecErrorBillNos,
					hasNoMatRecOsInBillIds);
			throw new KDBizException(ResManager.loadKDString(
					"委外采购入库红冲核销失败，请先进行材料核销。", "PurWriteOffServiceProcess_6", "fi-cal-business",
					new Object[0]));
		}

		// 所有委外核销记录id
		Set<Long> allOsWfRecIds = new HashSet<>(16);
		for (Set<Long> item : redOsPurInWfRecIdsMap.values()) {
			allOsWfRecIds.addAll(item);
		}
		QFilter wfRecIdF = new QFilter("id", "in", allOsWfRecIds);
		DataSet wfRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord",
				"id,entry.billid billid,entry.billentryid billentryid,entry.billtype billtype", wfRecIdF.toArray(),
				null);
		// 委外出库单分录id 对应 委外出库单id
		Map<Long, Long> outBillEIdIdMap = new HashMap<>(16);
		// The DataSet is copied because it is read twice: once for the outbound bill map, and once
		// below for the records to check.
		for (Row row : wfRecDs.copy()) {
			String entity = row.getString("billtype");
			if ("im_osmaterialreqoutbill".equals(entity)) {
				Long billId = row.getLong("billid");
				Long bizBillEId = row.getLong("billentryid");
				outBillEIdIdMap.put(bizBillEId, billId);
			}
		}
		// 校验委外出库单是否满足核算规则
		CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper("im_osmaterialreqoutbill",
				new HashSet<>(outBillEIdIdMap.values()));
		calBillRuleCheckHelper.addSkipProperty("billstatus");
		Set<Long> failBillIds = calBillRuleCheckHelper.check();
		Set<Long> needCheckWfRecId = new HashSet<>(16);
		for (Row row : wfRecDs) {
			String entity = row.getString("billtype");
			Long billId = row.getLong("billid");
			Long wfRecId = row.getLong("id");
			boolean isOsOutBill = "im_osmaterialreqoutbill".equals(entity);
			// 不满足核算规则的委外出库单不需要校验
			if (isOsOutBill && !failBillIds.contains(billId)) {
				needCheckWfRecId.add(wfRecId);
			}
		}
		// 已进入核算分组的委外核销记录
		QFilter bizBillIdGroupF = new QFilter("entryentity.bizbillid", "in", redOsPurInIds);
		bizBillIdGroupF.and("entryentity.groupno", "in", needCheckWfRecId);
		DataSet acctGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
				"entryentity.groupno groupno", bizBillIdGroupF.toArray(), null);
		Set<Long> hasGroupWfRecIds = new HashSet<>(16);
		for (Row row : acctGroupDs) {
			hasGroupWfRecIds.add(row.getLong("groupno"));
		}
		// 需校验但未进入核算分组的委外核销记录
		Set<String> errorBillNos = new HashSet<>(16);
		Set<Long> errorWfRecIds = new HashSet<>(16);
		for (Map.Entry<Long, Set<Long>> entry : redOsPurInWfRecIdsMap.entrySet()) {
			Long redOsPuInId = entry.getKey();
			Set<Long> wfRecIds = entry.getValue();
			// Each bill's set is reduced in place to required records that are not yet grouped.
			// Any left over makes the bill fail.
			wfRecIds.retainAll(needCheckWfRecId);
			wfRecIds.removeAll(hasGroupWfRecIds);
			if (wfRecIds.size() > 0) {
				String errorBillNo = redOsPurInBillNoMap.get(redOsPuInId);
				errorBillNos.add(errorBillNo);
				errorWfRecIds.addAll(wfRecIds);
			}
		}
		if (errorBillNos.size() > 0) {
			addQueue();
			logger.info("check4NegPmIn-errorBillNos==>{},errorWfRecIds==>{}", errorBillNos, errorWfRecIds);
			throw new KDBizException(ResManager.loadKDString(
					"委外采购入库红冲核销失败，请先进行材料核销。", "PurWriteOffServiceProcess_6", "fi-cal-business",
					new Object[0]));
		}
	}

	/**
	 * 生成标准成本差异单/成本调整单
	 */
	private void createProfitAdjOrStdBill() {
		// Works over the cost-record entries the helper collected per business entry, and creates
		// a difference for each against its verification record.
		Map<Long, List<DynamicObject>> bizEIdProfitCostRecEntDycsMap = profitWfHelper.getBizEIdProfitCostRecEntDycsMap();
		// 所有处理的成本记录
		Map<Long, DynamicObject> costIdCostRecDycMap = new HashMap<>(16);
		// Parent records are deduplicated by id so that pricing settings are cached once for all
		// of them.
		for (List<DynamicObject> profitCostRecEntDycs : bizEIdProfitCostRecEntDycsMap.values()) {
			for (DynamicObject profitCostRecEntDyc : profitCostRecEntDycs) {
				DynamicObject profitCostRecDyc = (DynamicObject) profitCostRecEntDyc.getParent();
				costIdCostRecDycMap.put(profitCostRecDyc.getLong("id"), profitCostRecDyc);
			}
		}
		// 缓存计价策略参数
		cacheCostAccountSupportTaxAmt(costIdCostRecDycMap.values().toArray(new DynamicObject[] {}));
		String wfFields = getWriteOffFields();
		// 加载同一业务单分录的其它核销记录
		Map<Long, List<DynamicObject>> bizEIdOtherWfRecsMap = profitWfHelper.loadOtherWfRecsByWfAllCostRec(wfFields);
		for (Map.Entry<Long, List<DynamicObject>> entry : bizEIdProfitCostRecEntDycsMap.entrySet()) {
			Long bizEId = entry.getKey();
			List<DynamicObject> profitCostRecEntDycs = entry.getValue();
			for (DynamicObject profitCostRecEntDyc : profitCostRecEntDycs) {
				DynamicObject profitCostRecDyc = (DynamicObject) profitCostRecEntDyc.getParent();
				DynamicObject wfDyc = (DynamicObject) profitWfHelper.getBillEIdWfRecMap().get(bizEId);
				if (wfDyc == null) {
					continue;
				}
				boolean isAllWf = profitWfHelper.getAllWfBizEIds().contains(bizEId);
				// 核销的应付金额
				BigDecimal apAmt = getApAmount(profitCostRecDyc, wfDyc);
				BigDecimal curWfCost = BigDecimal.ZERO;
				// For a fully verified entry, this record's cost is the entry's total cost minus
				// the costs of the other records: 1000 total with 600 elsewhere leaves 400.
				if (isAllWf) {
					boolean isUseActualCost = isUseActualCost(profitCostRecDyc);
					BigDecimal allCost = profitCostRecEntDyc.getBigDecimal("materialcost");
					if (isOutSource) {
						allCost = profitCostRecEntDyc.getBigDecimal("processcost");
					}
					if (isUseActualCost) {
						allCost = profitCostRecEntDyc.getBigDecimal("actualcost");
					}
					List<DynamicObject> otherWfDycs = bizEIdOtherWfRecsMap.get(bizEId);
					otherWfDycs = otherWfDycs == null ? new ArrayList<>(16) : otherWfDycs;
					BigDecimal otherWfCost = BigDecimal.ZERO;
					for (DynamicObject otherWfDyc : otherWfDycs) {
						BigDecimal tmpWfCost = getCurWfCost(profitCostRecEntDyc, profitCostRecDyc, otherWfDyc);
						otherWfCost = otherWfCost.add(tmpWfCost);
					}
					curWfCost = allCost.subtract(otherWfCost);
				} else {
					curWfCost = getCurWfCost(profitCostRecEntDyc, profitCostRecDyc, wfDyc);
				}
				// 差异 = 应付金额 - 本次核销成本
				BigDecimal diffAmt = apAmt.subtract(curWfCost);
				// 核销日期
				Date writeOffDate = getWriteOffDate(profitCostRecDyc, profitWfHelper.getBillEIdWfRecMap());
				profitWfHelper.createAdjOrStdDiff(diffAmt, bizEId, profitCostRecEntDyc, writeOffDate);
			}
		}
		// 保存调整单
		profitWfHelper.flushAdj2Db(costAdjustIds, prevInAdjustIds);
	}

	/**
	 * 获取本次核销的成本金额
	 * 
	 * @param profitCostRecEntDyc
	 * @param profitCostRecDyc
	 * @param wfDyc
	 * @return
	 */
	private BigDecimal getCurWfCost(DynamicObject profitCostRecEntDyc, DynamicObject profitCostRecDyc,
			DynamicObject wfDyc) {
		// getInvAmount must run first because it sets isCalByUnitPrice, which is read below.
		// Material pricing is used unless the receipt is outsourced.
		BigDecimal invAmt = getInvAmount(profitCostRecDyc, profitCostRecEntDyc, wfDyc, !isOutSource);
		BigDecimal unitMaterialcost = profitCostRecEntDyc.getBigDecimal("unitmaterialcost");
		boolean isUseActualCost = isUseActualCost(profitCostRecDyc);
		if (isUseActualCost) {
			unitMaterialcost = profitCostRecEntDyc.getBigDecimal("unitactualcost");
		}
		BigDecimal curWfCost = BigDecimal.ZERO;
		BigDecimal unitProcessCost = profitCostRecEntDyc.getBigDecimal("unitprocesscost");
		// The quantity is the record header's verifybaseqty, so wfDyc must be a header row.
		BigDecimal writeOffqty = wfDyc.getBigDecimal("verifybaseqty");
		DynamicObject localcurrency = profitCostRecDyc.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");
		// In the fallback, cost is unit cost times quantity, rounded to the local amount
		// precision, with processing cost used for outsourced receipts. Otherwise the recalculated
		// receipt amount is used.
		if (isCalByUnitPrice) {
			curWfCost = unitMaterialcost.multiply(writeOffqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
			if (isOutSource) {
				curWfCost = unitProcessCost.multiply(writeOffqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
			}
		} else {
			curWfCost = invAmt;
		}
		return curWfCost;
	}
}
