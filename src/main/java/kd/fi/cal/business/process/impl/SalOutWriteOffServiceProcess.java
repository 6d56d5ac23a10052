/*
 * Splits the cost records of sales-outbound bills to match receivable write-off records
 * (ar_verifyrecord). doProcessor reloads the records, rejects ones already split or being
 * un-written-off, and can take distributed locks on their business bills. Then, in a new
 * transaction scoped by a sharding hint, it runs a blue pass over sales-outbound lines and, for
 * negative-offset relations, a red pass over the counterpart lines. Each pass calls the inherited
 * splitCostRecord, which calls back into dealRecordA (written-off part) and dealRecordB
 * (remainder). Per-cost-subelement detail rows are rebuilt and keyed by ancestor entry id plus "_"
 * plus subelement id.
 */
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.WriteOffServerHelper;

public class SalOutWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

	/**
	 * Shared by all instances; used for the empty-input notice, reload results, the test delay and
	 * interrupted sleeps.
	 */
	private static final Log logger = LogFactory.getLog(SalOutWriteOffServiceProcess.class);

	/**
	 * 销售出库核销拆单
	 */
	public SalOutWriteOffServiceProcess() {
		super();
		// Sets the inherited bill-type marker to "OUT" before any processing method runs.
		calBillType = "OUT";
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void doProcessor(Map params, DynamicObject[] writeOffInfos) {
		// A null or empty batch only logs and returns; no error is recorded against any record and
		// nothing is locked.
		if (writeOffInfos == null || writeOffInfos.length < 1) {
			logger.info("销售出库核销拆单失败：传递参数为空");
			return;
		}
		//数据初始化
		this.writeOffInfos = writeOffInfos;
		// The input array and action name are kept in inherited fields, because later steps such
		// as the overflow auto-unwrite-off in dealRecordB read writeOffInfos rather than a
		// parameter.
		this.actionName = ActionEnum.SALE_WRITEOFF.getValue();
		
		// The "cal" app cache under the inherited lock_key holds one string of ids that are being
		// or have been un-written-off. Each record's id is checked as a substring of that string,
		// and a single match rejects the whole batch before any data is touched.
		IAppCache cache = AppCache.get("cal");
		String unwriteoff_ids = (String)cache.get(lock_key, String.class);
		boolean isUnWriteOff;
		if (unwriteoff_ids != null) {
			for (DynamicObject info : writeOffInfos) {
				isUnWriteOff = unwriteoff_ids.contains(String.valueOf(info.getLong("id")));
				if (isUnWriteOff) {
					throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("该核销记录正在反核销或者已经反核销结束。",
							"PurWriteOffServiceProcess_5", "fi-cal-business", new Object[0])), new Object[0]);
				}
			}
		}

		//核销数据基础校验
		checkBillAudit();
		
		//重新获取核销数据
		DynamicObject[] reLoadInfos = reLoadWriteRecord(writeOffInfos);
		
		// These business bill ids drive both the optional distributed locks and the sharding hint
		// below, so both cover the same set of cost records.
		Set<Long> allBizBillIds = getAllBizBillIds(writeOffInfos);
		// Locking only happens when the "salewrite_lock" database parameter is true. Each lock
		// returned by CalMoveDlock is registered through the inherited addLock under its key.
		if (CalDbParamServiceHelper.getBoolean("salewrite_lock")) {
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostRecord(allBizBillIds);
			for(Map.Entry<String, DLock> keyLockEntry : keyLockMap.entrySet()){
				addLock(keyLockEntry.getKey(), keyLockEntry.getValue());
			}			
		}

				
		//新开事务
		try (TXHandle txHandle = TX.requiresNew()) {
			// The hint routes every t_cal_calcostrecord access made while it is set to the shards
			// holding these fbizbillid values. It must be set before the cost records are queried
			// and closed afterwards.
			ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					new ShardingHintContext.ShardingHintCondition[] {
					new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, allBizBillIds) });
			// This hand-written failure tracking does what try-with-resources does: if closing the
			// hint fails after an earlier error, the close error is attached as suppressed instead
			// of replacing it.
			Throwable failure = null;
			try {
				ctx.set();
				try {
					//构建关联核销记录
					Set<Long> salOutIds = new HashSet<>(128);
					// Only records whose billtype is im_saloutbill enter the blue pass. salOutIds
					// is filled as a side effect and groupMap is keyed by sales-outbound entry id.
					Map<Long, DynamicObject> groupMap = this.buildGroupRecord(reLoadInfos, salOutIds);
					// When the batch holds no sales-outbound record, this block is skipped and the
					// transaction commits without changes.
					if (!salOutIds.isEmpty() && reLoadInfos != null && groupMap != null) {
						//成本类别和核销日期的映射
						Map<String, Date> dateMap = new HashMap<>(16);
						//负数行单据id与核销记录单据id的映射
						Map<Long, Long> billIdMap = new HashMap<>(16);
						// verifytype and verifyrelation come from the first reloaded record and
						// are applied to the whole batch.
						DynamicObject writeOffRecord = reLoadInfos[0];
						verifytype = writeOffRecord.getString("verifytype");

						//外部核销
						if ("extsys".equals(verifytype)){
							// External-system write-offs first go through the inherited
							// queryCalWriteoffRecordIdChange before any split.
							queryCalWriteoffRecordIdChange(reLoadInfos);
						}
						String verifyrelation = writeOffRecord.getString("verifyrelation");
						// dateMap is filled here with the write-off date of each split record,
						// keyed by bill id and cost account id. The red pass below reads it.
						for (Long salOutId : salOutIds) {
							//蓝字核销
							salWriteOff(salOutId, groupMap, verifyrelation, dateMap);
						}

						//负数核销关系，继续进行红字核销
						if ("salself".equals(verifyrelation) || "arfinself".equals(verifyrelation)
								|| "saloutwrittenoff".equals(verifyrelation) || "salreturnwrittenoff".equals(verifyrelation) || "1363799584391826432".equals(verifyrelation)) {
							//清除salOutIds和groupMap，方便进行负数调整
							salOutIds.clear();
							// Reusing the same set and map means the red pass sees only
							// counterpart bills. After this, groupMap holds entry rows (key
							// e_billentryid), not header records.
							groupMap.clear();
							// billIdMap links each counterpart bill id to the sales-outbound bill
							// id of its header, for the red split.
							groupMap = this.buildRedGroupRecord(reLoadInfos, salOutIds, billIdMap);
							// Red split per counterpart bill. Because groupMap was rebuilt,
							// dealRecordA/B take quantities from e_verifybaseqty here.
							for (Long salOutId : salOutIds) {
								//红字核销
								salRedWriteOff(salOutId, groupMap, dateMap, billIdMap);
							}
						}

						//最终表数据处理
						this.setWriteOffEndPeriod();

						// 校验生成凭证后调用审核凭证
						new CostRecordAuditInvoker().invoke(auditVoucherCostRecordIds);
						// 触发销售拆单事件
						CalCustomEventCallHelper.calSalesSplitOrderEventCall(auditVoucherCostRecordIds);
						//自动冲销
						Collection<DynamicObject> wfRecordDycs = groupMap.values();

						// The charge-off receives groupMap's values. These are header records
						// after a blue-only run, but write-off entry rows when the red pass ran.
						CalChargeOffHelper cutInvoiceHelper = new CalChargeOffHelper();
						cutInvoiceHelper.autoInvokeCharge(wfRecordDycs, "ar_verifyrecord");

					}
				} catch (KDBizException e3) {
					// Business errors and other exceptions both roll the transaction back and tag
					// every reloaded record, with code "3" or "4". The exception is not rethrown,
					// so the caller only sees it through the recorded messages.
					txHandle.markRollback();
					for (DynamicObject info : reLoadInfos) {
						this.addErrorMsg(info, "3", this.getErrorMsg(e3));
					}
				} catch (Exception e1) {
					txHandle.markRollback();
					for (DynamicObject info : reLoadInfos) {
						this.addErrorMsg(info, "4", this.getErrorMsg(e1));
					}
				}
			} catch (Throwable throwable) {
				// Only errors outside the two catches, such as ctx.set failing, reach here. They
				// are remembered for the finally block and rethrown unchanged.
				failure = throwable;
				throw throwable;
			} finally {
				if (ctx != null) {
					if (failure != null) {
						try {
							ctx.close();
						} catch (Throwable closeError) {
							failure.addSuppressed(closeError);
						}
					} else
						ctx.close();
				}
			}
		} catch (Throwable throwable) {
			// Rethrown as-is; this outer catch adds no handling of its own.
			throw throwable;
		}
	}

	/**
	 * 重新加载核销记录，并校验是否已拆单
	 * @param writeOffInfos 核销记录
	 * @return 重新加载的核销记录
	 */
	private DynamicObject[] reLoadWriteRecord(DynamicObject[] writeOffInfos) {
		// Ids come from getPkValue and are cast to Long, so primary keys are expected to be Long
		// values.
		int cSize = writeOffInfos.length;
		List<Long> ids = new ArrayList<>(cSize);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			ids.add((Long) writeOffInfo.getPkValue());
		}
		QFilter filter = new QFilter("id", "in", ids);
		String fields = this.getWriteOffFields();
		// The first load is followed by up to three retries 100 ms apart while nothing is found,
		// so at most four loads and about 300 ms of waiting.
		DynamicObject[] infos = BusinessDataServiceHelper.load("ar_verifyrecord", fields, new QFilter[] { filter });
		int i = 0;
		while (i < 3 && (infos == null || infos.length == 0)) {
			try {
				Thread.sleep(100L);
			}catch (InterruptedException e) {
				// An interrupted sleep is only logged, and the retry loop goes on.
				logger.info("SalOutWriteOffServiceProcess reLoadWriteRecord : ", e);
			}
			infos = BusinessDataServiceHelper.load("ar_verifyrecord",fields, new QFilter[] { filter });
			i++;
		}
		logger.info(writeOffInfos[0].getString("billno") + "重取核销记录结果："
				+ (infos == null || infos.length == 0 ? ResManager.loadKDString("核销记录不存在。", "SalOutWriteOffServiceProcess_0",
						"fi-cal-business", new Object[0])
						: new StringBuilder().append(infos[0].get("billno")).append(",").append(infos[0].get("id"))
								.toString()));
		// If the records are still missing, the inherited addQueue runs before the error is
		// thrown.
		if (infos == null || infos.length == 0) {
			this.addQueue();
			throw new KDBizException(new ErrorCode("5",
					ResManager.loadKDString("核销记录不存在。","SalOutWriteOffServiceProcess_0", "fi-cal-business", new Object[0])),new Object[0]);

		}

		// A record number starting with "test_delay" makes the call sleep 180000 ms, which is
		// three minutes, while still inside the caller's thread.
		if (infos[0].getString("billno").startsWith("test_delay")) {
			logger.info("核销测试,三分钟延时中");
			try {
				Thread.sleep(180000L);
			} catch (InterruptedException e) {
				logger.info("SalOutWriteOffServiceProcess reLoadWriteRecord : ", e);
			}
		}

		//核销单据id
		Set<Long> bizBillIds = this.getBizBillIdByWfRecord(infos);
		QFilter q = new QFilter("entry.writeoffid", "in", ids);
		QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bizBillIds);
		q.and(bizBillIdFilter);
		// Any such cost record rejects the whole batch with "already split", so the same write-off
		// is never split twice.
		if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
			throw new KDBizException(new ErrorCode("5",
					ResManager.loadKDString("核销记录已拆单。", "PurWriteOffServiceProcess_4", "fi-cal-business", new Object[0])), new Object[0]);
		}
		return infos;
	}

	/**
	 * The entry fields (e_billid, e_billentryid, e_verifybaseqty and others) are loaded here
	 * because the red pass and dealRecordA/B read them from the reloaded objects.
	 */
	private String getWriteOffFields() {
		StringBuilder selector = new StringBuilder();
		selector.append(
				"id,verifyseq,verifytype,billtype,billid,billno,billentryid,verifybaseqty,");
		selector.append("billdate,verifyrelation,asstacttype,asstact,currency,");
		selector.append(
				"entry,entry.id,entry.e_billtype,entry.e_verifyamount,entry.e_verifybaseqty,");
		selector.append("entry.e_asstacttype,entry.e_asstact,entry.e_currency,entry.e_billdate,");
		selector.append("entry.e_billno,entry.e_billid,entry.e_billentryid,entry.e_hadwrittenoff,entry.e_iswrittenoff,entry.e_writtenoffremark");
		return selector.toString();
	}

	/**
	 * SalOutWriteOffServiceProcess 构建销售出库核销记录。
	 * @param writeOffInfos 核销记录
	 * @param salOutIds 销售单据id
	 * @return Map<Long, DynamicObject>
	 */
	private Map<Long, DynamicObject> buildGroupRecord(DynamicObject[] writeOffInfos, Set<Long> salOutIds) {
		// Returns null only for null input; an empty or non-outbound batch gives an empty map.
		if (writeOffInfos == null) {
			return null;
		}
		int cSize = writeOffInfos.length;
		Map<Long, DynamicObject> groupMap = new HashMap<>(cSize);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			String billTypeName = writeOffInfo.getString("billtype");
			if ("im_saloutbill".equals(billTypeName)) {
				Long salOutID = writeOffInfo.getLong("billid");
				Long salOutEntryID = writeOffInfo.getLong("billentryid");
				// Keyed by sales-outbound entry id. If two records point at the same entry, the
				// later one overwrites the earlier one.
				groupMap.put(salOutEntryID, writeOffInfo);
				salOutIds.add(salOutID);
			}
		}
		return groupMap;
	}

	/**
	 * SalOutWriteOffServiceProcess 构建红字核销记录。
	 * @param writeOffInfos 核销记录
	 * @param purIds 被核销单据id
	 * @param billIdMap 单据映射关系
	 * @return Map<Long, DynamicObject>
	 */
	private Map<Long, DynamicObject> buildRedGroupRecord(DynamicObject[] writeOffInfos, Set<Long> purIds, Map<Long, Long> billIdMap) {
		// Returns null only for null input; records without entries add nothing.
		if (writeOffInfos == null) {
			return null;
		}
		int cSize = writeOffInfos.length;
		Map<Long, DynamicObject> groupMap = new HashMap<>(cSize);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			DynamicObjectCollection writeEntryColl = writeOffInfo.getDynamicObjectCollection("entry");
			if (writeEntryColl != null && !writeEntryColl.isEmpty()) {
				for (DynamicObject writeOffEntry : writeEntryColl) {
					Long purID = writeOffEntry.getLong("e_billid");
					Long purEntryID = writeOffEntry.getLong("e_billentryid");
					//被核销单据行id - 核销记录分录
					groupMap.put(purEntryID, writeOffEntry);
					// Later rows overwrite earlier ones, so the last header seen wins for each
					// counterpart bill id.
					billIdMap.put(purID, writeOffInfo.getLong("billid"));
					purIds.add(purID);
				}
			}
		}
		return groupMap;
	}

	/**
	 * 蓝字核销
	 * @param salOutId 销售出库单id
	 * @param groupMap	核销记录id-明细
	 * @param verifyRelation 核销关系
	 * @param dateMap 核销日期
	 */
	private void salWriteOff(Long salOutId, Map<Long, DynamicObject> groupMap, String verifyRelation, Map<String, Date> dateMap) {
		// 获取A、B单信息
		DynamicObject[] costRecords = this.getAllCostRecordByBizBillID(salOutId, groupMap.keySet());
		// Each cost record of the bill, restricted to the entry ids in groupMap, is split one at a
		// time and the original is saved after its split.
		int size = costRecords.length;
		Set<Long> ancestorIds = new HashSet<>(size);
		for (int i = 0; i < size; i++) {
			DynamicObject costRecordInfo = costRecords[i];
			DynamicObject subCostRecordInfo = this.splitCostRecord(costRecordInfo, groupMap, false, false, null, null);
			//成本类别和核销日期的映射
			dateMap.put(salOutId + "_" + subCostRecordInfo.getDynamicObject("costaccount").getLong("id"), subCostRecordInfo.getDate("writeoffdate"));
			// The original record passed in is saved, not the returned sub-record.
			this.saveCostRecordInfo(costRecordInfo);
			// 应收/应付核销时，记录源头成本记录id，用于标记已发票核销
			if ("arsalout".equals(verifyRelation) || "arsalreturn".equals(verifyRelation)
					|| "appurin".equals(verifyRelation) || "appurreturn".equals(verifyRelation) || "1363792412954068992".equals(verifyRelation)) {
				DynamicObjectCollection recordInfoEntrys = subCostRecordInfo.getDynamicObjectCollection("entry");
				if (recordInfoEntrys != null && recordInfoEntrys.size() > 0) {
					ancestorIds.add(
							((DynamicObject) recordInfoEntrys.get(0)).getLong("ancestorbillid"));
				}
			}
		}
		// One update marks all collected ancestor records as invoice-verified. The
		// fissubbillinvoiceverify = '0' condition leaves rows that are already marked untouched.
		if (ancestorIds.size() > 0) {
			DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fissubbillinvoiceverify = '1' where fid in ("
					+ StringUtils.join(ancestorIds.toArray(), ',') + ") and fissubbillinvoiceverify = '0'");
		}
	}

	/**
	 * 销售出库红字核销
	 * @param purID 被核销单据id
	 * @param groupMap 核销记录id-核销记录
	 * @param dateMap 核销日期
	 * @param billIdMap id映射关系
	 */
	private void salRedWriteOff(Long purID, Map<Long, DynamicObject> groupMap, Map<String, Date> dateMap, Map<Long, Long> billIdMap) {
		// 获取A、B单信息
		DynamicObject[] costRecords = this.getAllCostRecordByBizBillID(purID,groupMap.keySet());
		// Same loop as the blue pass, but with isRed true and the date and bill-id maps passed to
		// splitCostRecord.
		int size = costRecords.length;
		for (int i = 0; i < size; i++) {
			DynamicObject costRecordInfo = costRecords[i];
			this.splitCostRecord(costRecordInfo, groupMap, false, true, dateMap, billIdMap);
			this.saveCostRecordInfo(costRecordInfo);
		}
	}

	/**
	 * SalOutWriteOffServiceProcess 清空A单凭证标识
	 * @param newCostRecordA
	 */
	@Override
	protected void setABillVoucherFlag(DynamicObject newCostRecordA) {
		// A null record is ignored. Otherwise the A record is left with no carryover voucher
		// number and no financial voucher number or id.
		if (newCostRecordA == null) {
			return;
		}
		newCostRecordA.set("carryovervouchernum", null);// 结转凭证编号
		newCostRecordA.set("fivouchernum", null);// 财务凭证编号
		newCostRecordA.set("fivoucherid", null);// 财务凭证id
	}

	/**
	 * SalOutWriteOffServiceProcess 清空B单凭证标识
	 * @param newCostRecordB
	 */
	@Override
	protected void setBBillVoucherFlag(DynamicObject newCostRecordB, boolean istempVoucher) {
		// Same clearing as for A; istempVoucher has no effect in this override.
		if (newCostRecordB == null) {
			return;
		}
		newCostRecordB.set("carryovervouchernum", null);// 结转凭证编号
		newCostRecordB.set("fivouchernum", null);// 财务凭证编号
		newCostRecordB.set("fivoucherid", null);// 财务凭证id
	}

	/**
	 * 处理A的分录
	 * @param newRecordA A单
	 * @param groupMap 核销记录id-明细
	 * @param writeBack 
	 * @param isRedBill 
	 */
	@Override
	protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill) {
		// writeofftype resolution: red split gives "A"; a blue split with arsalout/arsalreturn
		// gives "B"; a blue split with a negative-offset relation gives "A"; any other relation
		// keeps the default "B".
		String writeofftype = "B";
		if (isRedBill) {
			//销售出库红字核销
			writeofftype = "A";
		} else {
			// The relation is read from an arbitrary first map value, so groupMap must be
			// non-empty; iterator().next() throws on an empty map.
			Set<Map.Entry<Long, DynamicObject>> mapEntrys = groupMap.entrySet();
			Map.Entry<Long, DynamicObject> mapEntry = mapEntrys.iterator().next();
			DynamicObject writeOffRecord = (DynamicObject) mapEntry.getValue();
			String verifyrelation = writeOffRecord.getString("verifyrelation");
			if ("arsalout".equals(verifyrelation) || "arsalreturn".equals(verifyrelation)) {
				writeofftype = "B";
			} else if ("salself".equals(verifyrelation) || "arfinself".equals(verifyrelation)
					|| "saloutwrittenoff".equals(verifyrelation) || "salreturnwrittenoff".equals(verifyrelation) || "1363799584391826432".equals(verifyrelation)) {
				writeofftype = "A";
			}
		}

		newRecordA.set("writeofftype", writeofftype);
		DynamicObjectCollection entrys = newRecordA.getDynamicObjectCollection("entry");
		IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry", entrys.size());
		// Walking backwards lets entrys.remove(i) drop unmatched lines without shifting the
		// indexes still to be visited.
		for (int i = entrys.size() - 1; i >= 0; i--) {
			DynamicObject entry = (DynamicObject) entrys.get(i);
			Long purEntryID = entry.getLong("bizbillentryid");
			DynamicObject writeOffInfo = groupMap.get(purEntryID);
			// Runs once per entry, before the match check, with the whole A record and the fixed
			// flag "S".
			WriteOffServerHelper.saveCalPurWriteoffBookdate(newRecordA, "S");
			if (writeOffInfo == null) {
				// A keeps only the lines being written off; lines of the bill not in groupMap are
				// dropped from A.
				entrys.remove(i);
			} else {
				// Every kept A line gets a fresh id from a block sized to the original entry
				// count, so A never reuses the source record's entry ids.
				entry.set("id", idGenerator.getId());
				// 核算单核销数量
				String baseQtyField = "verifybaseqty";
				if (isRedBill) {
					//负数情况下，传入的是e_verifybaseqty
					baseQtyField = "e_verifybaseqty";
				}
				BigDecimal writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
				BigDecimal baseqty = entry.getBigDecimal("baseqty");
				DynamicObject baseWFunit = entry.getDynamicObject("basewfunit");
				// When a write-off unit is set, the write-off quantity is in that unit. basewfqty
				// takes it, and the inherited getBasetQty converts it back to base quantity using
				// the old basewfqty, baseqty and base unit precision.
				if (baseWFunit != null) {
					BigDecimal baseWfQty = entry.getBigDecimal("basewfqty");
					DynamicObject baseunit = entry.getDynamicObject("baseunit");
					int baseUnitPrecision = baseunit.getInt("precision");
					entry.set("basewfqty", writeOffqty);
					writeOffqty = this.getBasetQty(writeOffqty, baseWfQty, baseqty, baseUnitPrecision);
				}

				// Costs are rescaled only for a partial write-off; on a full one the source
				// amounts are kept. Example: baseqty 10, write-off 4, unitactualcost 2.5, amount
				// precision 2 gives actualcost 10.00.
				if (writeOffqty.compareTo(baseqty) != 0) {// 本次部分核销，根据核销数量/调整单数量 计算出核销金额与数量

					// 调精（单价精度）
					DynamicObject localcurrency = newRecordA.getDynamicObject("localcurrency");
					int amtPrecision = localcurrency.getInt("amtprecision");

					BigDecimal unitActualCost = entry.getBigDecimal("unitactualcost");
					// Rounding mode 4 is BigDecimal half-up, so every amount here is rounded to
					// the currency's amount precision.
					BigDecimal actualCost = writeOffqty.multiply(unitActualCost).setScale(amtPrecision, 4);
					entry.set("actualcost", actualCost);

					BigDecimal oldUnitMaterialCost = entry.getBigDecimal("unitmaterialcost");
					BigDecimal oldUnitFee = entry.getBigDecimal("unitfee");
					BigDecimal oldUnitProcessCost = entry.getBigDecimal("unitprocesscost");
					BigDecimal oldUnitManufactureCost = entry.getBigDecimal("unitmanufacturecost");
					BigDecimal oldUnitResource = entry.getBigDecimal("unitresource");
					BigDecimal oldUnitStandardCost = entry.getBigDecimal("unitstandardcost");
					entry.set("materialcost", oldUnitMaterialCost.multiply(writeOffqty).setScale(amtPrecision, 4));
					entry.set("fee", oldUnitFee.multiply(writeOffqty).setScale(amtPrecision, 4));
					entry.set("processcost", oldUnitProcessCost.multiply(writeOffqty).setScale(amtPrecision, 4));
					entry.set("manufacturecost", oldUnitManufactureCost.multiply(writeOffqty).setScale(amtPrecision, 4));
					entry.set("resource", oldUnitResource.multiply(writeOffqty).setScale(amtPrecision, 4));
					entry.set("standardcost", oldUnitStandardCost.multiply(writeOffqty).setScale(amtPrecision, 4));

					BigDecimal localTax = entry.getBigDecimal("localtax");
					// Tax has no unit field, so it is prorated. With 4 of 10 and localtax 13.00:
					// 4/10 = 0.4000000000, times 13.00 is 5.2, stored as 5.20.
					localTax = writeOffqty.divide(baseqty, 10, 4).multiply(localTax).setScale(amtPrecision, 4);
					entry.set("localtax", localTax);
				}

				entry.set("baseqty", writeOffqty);

				// In the red case the map value is an entry row, so its parent header gives the
				// write-off id; in the blue case the value is the header itself.
				if (isRedBill) {
					//销售出库红字核销
					entry.set("writeoffid", ((DynamicObject) writeOffInfo.getParent()).getLong("id"));
				} else {
					// 核销单id
					entry.set("writeoffid", writeOffInfo.getLong("id"));
				}

			}
		}
	}

	/**
	 * 处理B的分录
	 * @param newRecordA a单
	 * @param newRecordB b单
	 * @param groupMap 核销记录id-明细
	 * @param isRedBill 是否负数
	 */
	@Override
	protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
		// B receives the remainder. Each B line is paired with the A line that has the same
		// bizbillentryid, and A's quantities and amounts are subtracted from it.
		DynamicObjectCollection entrys = newRecordB.getDynamicObjectCollection("entry");
		DynamicObjectCollection entryAs = newRecordA.getDynamicObjectCollection("entry");
		IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry", entrys.size());
		Set<Long> allBPurEntryids = new HashSet<>(4);
		DynamicObject localCurrency = newRecordA.getDynamicObject("localcurrency");
		int amtPrecision = localCurrency.getInt("amtprecision");
		for (int i = entrys.size() - 1; i >= 0; i--) {
			DynamicObject entry = (DynamicObject) entrys.get(i);
			long purEntryID = entry.getLong("bizbillentryid");
			// Ids are recorded before any removal, so lines fully written off below still count as
			// matched in the A check at the end.
			allBPurEntryids.add(purEntryID);

			DynamicObject entryA = null;
			// Linear scan; the first A line with the same business entry id is used, and a missing
			// one counts as zero in every subtraction.
			for (DynamicObject entryInfo : entryAs) {
				long purEntryIDA = entryInfo.getLong("bizbillentryid");
				if (purEntryID == purEntryIDA) {
					entryA = entryInfo;
					break;
				}
			}
			DynamicObject writeOffInfo = groupMap.get(purEntryID);
			if (writeOffInfo != null) {
				// 核算单核销数量
				String baseQtyField = "verifybaseqty";
				if (isRedBill) {
					//负数情况下，传入的是e_verifybaseqty
					baseQtyField = "e_verifybaseqty";
				}
				BigDecimal oldBaseQty = entry.getBigDecimal("baseqty");
				BigDecimal writeOqty = writeOffInfo.getBigDecimal(baseQtyField);
				DynamicObject baseWFunit = entry.getDynamicObject("basewfunit");
				if (baseWFunit != null) {
					// With a write-off unit, the remainder check runs on basewfqty instead of
					// baseqty.
					oldBaseQty = entry.getBigDecimal("basewfqty");
				}
				BigDecimal newQty = oldBaseQty.subtract(writeOqty);
				// Example: old quantity 4 and write-off 4 give 0, so the B line disappears
				// entirely.
				if (BigDecimal.ZERO.compareTo(newQty) == 0) {// B单全部核销后，去掉不需要的分录
					entrys.remove(i);
				} else if ((oldBaseQty.abs()).compareTo(writeOqty.abs()) < 0) {
					//核销数量超过可核销数量时，自动反核销并报错
					new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
					String billNumber = newRecordB.getString("billnumber");
					String materialNumber = "";
					DynamicObject material = entry.getDynamicObject("material");
					if (material != null) {
						materialNumber = material.getString("number");
					}
					String msg = String.format(ResManager.loadKDString("单据（%1$s）的核销基本数量（%2$s）超过了当前核算成本记录的可核销基本数量（%3$s），物料：%4$s，请联系技术人员处理。",
							"AbstractWriteOffServiceProcess_6", "fi-cal-business", new Object[0]), billNumber,
							writeOqty.toPlainString(), oldBaseQty.toPlainString(), materialNumber);
					throw new KDBizException(new ErrorCode("5", msg), new Object[0]);
				} else {
					// Existing B lines keep their ids; only lines without one (id 0) take a
					// generated id.
					if (entry.getLong("id") == 0) {
						entry.set("id", idGenerator.getId());
					}
					// Example: B actualcost 25.00 at baseqty 10 and A actualcost 10.00 leave B
					// 15.00 with baseqty 6, so A plus B still equals the source.
					BigDecimal bActualcost = entry.getBigDecimal("actualcost")
							.subtract(entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("actualcost"));
					entry.set("actualcost", bActualcost);
					BigDecimal localTaxB = entry.getBigDecimal("localtax")
							.subtract(entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("localtax"));
					entry.set("localtax", localTaxB);

					if (baseWFunit != null) {
						entry.set("basewfqty", newQty);

						BigDecimal aBillbaseQty = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("baseqty");
						BigDecimal oldCalBaseQty = entry.getBigDecimal("baseqty");
						// In the write-off unit case, base quantity is reduced by A's base
						// quantity rather than set from newQty, because newQty is in the write-off
						// unit.
						entry.set("baseqty", oldCalBaseQty.subtract(aBillbaseQty));
					} else {
						entry.set("baseqty", newQty);
					}
					BigDecimal oldMaterialCost = entry.getBigDecimal("materialcost");
					BigDecimal oldFee = entry.getBigDecimal("fee");
					BigDecimal oldProcessCost = entry.getBigDecimal("processcost");
					BigDecimal oldManufactureCost = entry.getBigDecimal("manufacturecost");
					BigDecimal oldResource = entry.getBigDecimal("resource");
					BigDecimal oldStandardCost = entry.getBigDecimal("standardcost");
					BigDecimal materialCost = entryA == null ? BigDecimal.ZERO
							: entryA.getBigDecimal("materialcost");
					BigDecimal fee = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("fee");
					BigDecimal processCost = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("processcost");
					BigDecimal manufactureCost = entryA == null ? BigDecimal.ZERO
							: entryA.getBigDecimal("manufacturecost");
					BigDecimal resource = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal("resource");
					BigDecimal standardCost = entryA == null ? BigDecimal.ZERO
							: entryA.getBigDecimal("standardcost");

					entry.set("materialcost", oldMaterialCost.subtract(materialCost));
					entry.set("fee", oldFee.subtract(fee));
					entry.set("processcost", oldProcessCost.subtract(processCost));
					entry.set("manufacturecost", oldManufactureCost.subtract(manufactureCost));
					entry.set("resource", oldResource.subtract(resource));
					entry.set("standardcost", oldStandardCost.subtract(standardCost));

					// Unit costs are recomputed only when unit times quantity no longer rounds to
					// the remaining amount, as done in divUnitCostByPrec.
					divUnitCostByPrec(entry, "actualcost", "unitactualcost", amtPrecision);
					divUnitCostByPrec(entry, "standardcost", "unitstandardcost", amtPrecision);
				}
			}

		}

		// Each A line must still have a B line with the same business entry id. A missing one
		// means that entry was already fully written off in the period, and the batch is
		// auto-un-written-off and rejected.
		for (DynamicObject entryInfo : entryAs) {
			long purEntryIDA = entryInfo.getLong("bizbillentryid");
			if (!allBPurEntryids.contains(purEntryIDA)) {
				new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);

				String billNumber = newRecordA.getString("billnumber");
				DynamicObject writeoffPeriod = newRecordA.getDynamicObject("writeoffperiod");
				String periodStr = "";
				if (writeoffPeriod != null) {
					// Period text is periodyear * 100 + periodnumber, so a four-digit year and
					// period 3 read as the year followed by "03".
					periodStr = String
							.valueOf(writeoffPeriod.getInt("periodyear") * 100 + writeoffPeriod.getInt("periodnumber"));
				}
				DynamicObject material = entryInfo.getDynamicObject("material");
				String materialNumber = material != null ? material.getString("number") : "";

				String msg = String.format(ResManager.loadKDString("单据（%1$s）的部分分录在核销期间（%2$s）已完全核销，不能再重复核销。物料：%3$s，请联系技术人员处理。",
						"AbstractWriteOffServiceProcess_8", "fi-cal-business", new Object[0]), billNumber,
						periodStr, materialNumber);
				throw new KDBizException(new ErrorCode("5", msg), new Object[0]);
			}
		}

	}

	/**
	 * 处理拆单后成本记录明细
	 */
	@Override
	protected void dealSalOutCostRecordDetal(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, Map<String, DynamicObject> oldCostRecordDetailMap,
			Map<String, DynamicObject> costRecordADetailMap) {
		// The base handling runs first. The detail work below is then pinned to the shard of the
		// original cost record's fid.
		super.dealSalOutCostRecordDetal(oldCostRecordInfo, newRecordA, oldCostRecordDetailMap, costRecordADetailMap);

		// 按成本记录ID分片
		ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fid", FilterType.eq, oldCostRecordInfo.getLong("id")) });
		Throwable failure = null;
		try {
			ctx.set();
			DynamicObject[] costRecordDetailArry = { newRecordA };
			// Cost elements for A are inserted before its detail rows are loaded in
			// buildCostRecordADetail, which reads them back by entry id.
			CostElementHelper.insertCostElements(costRecordDetailArry, Boolean.FALSE);
			// 构建原成本记录明细数据
			this.buildFatherDetails(oldCostRecordInfo, oldCostRecordDetailMap);
			// 根据原明细计算并保存A单明细
			this.buildCostRecordADetail(oldCostRecordDetailMap, costRecordADetailMap, newRecordA);
		} catch (Throwable throwable) {
			failure = throwable;
			throw throwable;
		} finally {
			if (ctx != null) {
				if (failure != null) {
					try {
						ctx.close();
					} catch (Throwable closeError) {
						failure.addSuppressed(closeError);
					}
				} else
					ctx.close();
			}
		}
	}

	/**
	 * 构建B单成本记录明细
	 */
	@Override
	protected void buildCostRecordBDetail(Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordB, boolean isNewB) {
		// A missing B record or one with no lines leaves its details untouched.
		if (newRecordB == null)
			return;
		DynamicObjectCollection costRecordEntry = newRecordB.getDynamicObjectCollection("entry");
		if ((costRecordEntry == null) || (costRecordEntry.isEmpty())) {
			return;
		}
		// Only a newly created B record gets fresh cost elements; an existing B record keeps its
		// detail rows and is updated in place.
		if (isNewB) {
			DynamicObject[] costRecordDetailArry = { newRecordB };
			CostElementHelper.insertCostElements(costRecordDetailArry);
		}
		int cSize = costRecordEntry.size();
		Set<Long> entryIds = new HashSet<>(cSize);
		// Entry id is mapped to ancestor entry id so each B detail can build the same key used by
		// the original and A maps.
		Map<Long, Long> relationIdMap = new HashMap<>(cSize);
		Map<Long, BigDecimal> qtyMap = new HashMap<>(cSize);
		for (DynamicObject entry : costRecordEntry) {
			long entryId =entry.getLong("id");
			entryIds.add(entryId);
			relationIdMap.put(entryId, entry.getLong("ancestorentryid"));
			qtyMap.put(entryId,entry.getBigDecimal("baseqty"));
		}
		DynamicObject[] costRecordBDetailArray = null;
		Long bizBillId = newRecordB.getLong("bizbillid");
		// The detail rows are loaded on the shard of the B record's bizbillid, not the original
		// fid used for A.
		ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.eq,bizBillId)});
		Throwable failure = null;
		try {
			ctx.set();
			costRecordBDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
					"id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost",
					new QFilter("entryid", "in", entryIds).toArray());
		} catch (Throwable throwable) {
			failure = throwable;
			throw throwable;
		} finally {
			if (ctx != null) {
				if (failure != null) {
					try {
						ctx.close();
					} catch (Throwable closeError) {
						failure.addSuppressed(closeError);
					}
				} else
					ctx.close();
			}
		}
		// No detail rows are found if the B record never had them.
		if (costRecordBDetailArray == null)
			return;// 未触发B单时，查出来没有明细数据
		Set<Long> needDelDetailIDs = new HashSet<>(16);
		for (DynamicObject dynamic : costRecordBDetailArray) {
			long entryId = dynamic.getLong("entryid");
			long ancestorEntryid = ((Long) relationIdMap.get(entryId));
			long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");
			DynamicObject oldCostRecordDetail = oldCostRecordDetailMap.get(ancestorEntryid + "_" + detailCostSubElemnetId);
			if (oldCostRecordDetail == null) {
				// A detail with no counterpart in the original is deleted only when the balance
				// data compression parameter is on; otherwise it is left unchanged.
				if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
					// 旧单据中不存在此条分录，那么删除新单据中多余的此条分录
					needDelDetailIDs.add(dynamic.getLong("id"));
				}
				continue;
			}
			BigDecimal oldUnitActualCost = oldCostRecordDetail.getBigDecimal("unitactualcost");
			BigDecimal oldActualCost = oldCostRecordDetail.getBigDecimal("actualcost");

			BigDecimal oldUnitStandardCost = oldCostRecordDetail.getBigDecimal("unitstandardcost");
			BigDecimal oldStandardCost = oldCostRecordDetail.getBigDecimal("standardcost");
			// For a new B the starting amounts are the original's; for an existing B they are the
			// detail's own, and its quantity is reset to the B line's baseqty.
			if (!isNewB) { // 更新已有B单时，取B单明细自身的成本和数量
				oldUnitActualCost = dynamic.getBigDecimal("unitactualcost");
				oldActualCost = dynamic.getBigDecimal("actualcost");

				oldUnitStandardCost = dynamic.getBigDecimal("unitstandardcost");
				oldStandardCost = dynamic.getBigDecimal("standardcost");
				dynamic.set("baseqty", qtyMap.get(entryId));
			}

			DynamicObject costRecordADetail = costRecordADetailMap.get(ancestorEntryid + "_" + detailCostSubElemnetId);
			if (costRecordADetail == null) {
				dynamic.set("actualcost", oldActualCost);
				dynamic.set("unitactualcost", oldUnitActualCost);

				dynamic.set("standardcost", oldStandardCost);
				dynamic.set("unitstandardcost", oldUnitStandardCost);
			} else { // 存在A单明细时，B单成本扣减A单明细成本
				BigDecimal aActualCost = costRecordADetail.getBigDecimal("actualcost");



				BigDecimal aStandardCost = costRecordADetail.getBigDecimal("standardcost");
				dynamic.set("actualcost", oldActualCost.subtract(aActualCost));
				dynamic.set("unitactualcost", oldUnitActualCost);

				dynamic.set("standardcost", oldStandardCost.subtract(aStandardCost));
				dynamic.set("unitstandardcost", oldUnitStandardCost);
			}
		}

		ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.eq,bizBillId)});
		Throwable saveFailure = null;
		try {
			ctx.set();
			// Save and delete run under the same bizbillid hint, so both touch the B record's
			// shard.
			SaveServiceHelper.save(costRecordBDetailArray);

			if (!needDelDetailIDs.isEmpty()) {
				DeleteServiceHelper.delete(
						MetadataServiceHelper.getDataEntityType("cal_costrecord_detail"), needDelDetailIDs.toArray());
			}
		} catch (Throwable throwable) {
			saveFailure = throwable;
			throw throwable;
		} finally {
			if (ctx != null) {
				if (saveFailure != null) {
					try {
						ctx.close();
					} catch (Throwable closeError) {
						saveFailure.addSuppressed(closeError);
					}
				} else
					ctx.close();
			}
		}
	}

	/**
	 * Runs under the fid hint set by dealSalOutCostRecordDetal. The return value is the same map
	 * that was passed in, now filled.
	 */
	private Map<String, DynamicObject> buildCostRecordADetail(Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordA) {
		DynamicObjectCollection costRecordEntry = newRecordA.getDynamicObjectCollection("entry");
		DynamicObject localcurrency = newRecordA.getDynamicObject("localcurrency");
		int amtPrecision = localcurrency.getInt("amtprecision");// 金额精度
		int cSize = costRecordEntry.size();
		Set<Long> entryIds = new HashSet<>(cSize);
		Map<Long, Long> relationIdMap = new HashMap<>(cSize);
		for (DynamicObject entry : costRecordEntry) {
			long entryId = entry.getLong("id");
			entryIds.add(entryId);
			relationIdMap.put(entryId, entry.getLong("ancestorentryid"));
		}
		// 加载A单明细
		DynamicObject[] costRecordADetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
				"id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost",
				new QFilter("entryid", "in", entryIds).toArray());
		// entryid - detials
		Map<Long, List<DynamicObject>> entryIdDtlDycs = new HashMap<>(16);
		Set<Long> needDelDetailIDs = new HashSet<>(16);
		for (DynamicObject dynamic : costRecordADetailArray) {
			long entryId = dynamic.getLong("entryid");
			// Details are grouped per A line so that the line totals can be rebuilt from them
			// afterwards.
			List<DynamicObject> dtlDycs = entryIdDtlDycs.computeIfAbsent(entryId, k -> new ArrayList<>(16));
			dtlDycs.add(dynamic);

			long ancestorEntryid = ((Long) relationIdMap.get(entryId));
			long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");
			DynamicObject oldCostRecordDetail = oldCostRecordDetailMap.get(ancestorEntryid + "_" + detailCostSubElemnetId);
			// Under the compression parameter, a detail with no original counterpart is deleted
			// and also left out of the A map.
			if (oldCostRecordDetail == null) {
				if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
					// 旧单据中不存在此条分录，那么删除新单据中多余的此条分录
					needDelDetailIDs.add(dynamic.getLong("id"));
				}
			} else {
				// 数量不同时，按原单价与核销数量计算成本
				BigDecimal oldBaseqty = oldCostRecordDetail.getBigDecimal("baseqty");
				BigDecimal baseqty = dynamic.getBigDecimal("baseqty");

				BigDecimal oldUnitActualCost = oldCostRecordDetail.getBigDecimal("unitactualcost");
				BigDecimal oldActualCost = oldCostRecordDetail.getBigDecimal("actualcost");
				BigDecimal oldUnitStandardCost = oldCostRecordDetail.getBigDecimal("unitstandardcost");
				BigDecimal oldStandardCost = oldCostRecordDetail.getBigDecimal("standardcost");

				// Equal quantities copy the original amounts exactly, avoiding rounding drift.
				// Otherwise, for example, unit 2.5 times quantity 4 at precision 2 gives 10.00.
				if (baseqty.compareTo(oldBaseqty) == 0) {
					dynamic.set("actualcost", oldActualCost);
					dynamic.set("standardcost", oldStandardCost);
				} else {
					dynamic.set("actualcost", oldUnitActualCost.multiply(baseqty).setScale(amtPrecision, 4));
					dynamic.set("standardcost", oldUnitStandardCost.multiply(baseqty).setScale(amtPrecision, 4));

				}
				dynamic.set("unitactualcost", oldUnitActualCost);
				dynamic.set("unitstandardcost", oldUnitStandardCost);

				// Registered under ancestor entry id + "_" + subelement id, the key
				// buildCostRecordBDetail uses to subtract A from B.
				costRecordADetailMap.put(ancestorEntryid + "_" + detailCostSubElemnetId, dynamic);
			}
		}
		Map<Long, String> subElesTypeMap = CostElementHelper.getSubElesType();
		for (DynamicObject entry : costRecordEntry) {
			Map<String, BigDecimal> subTypeSumCostMap = new HashMap<>(16);
			BigDecimal subStdCostSum = BigDecimal.ZERO;
			// Every A line is expected to have detail rows loaded above; get returns null for a
			// line with none.
			List<DynamicObject> subEntryDycs = entryIdDtlDycs.get(entry.getLong("id"));
			for (DynamicObject subEntryDyc : subEntryDycs) {
				long subEle = subEntryDyc.getLong("costsubelement_id");
				String subType = subElesTypeMap.get(subEle);
				// Actual cost is summed per subelement type from CostElementHelper; standard cost
				// is summed over all details regardless of type.
				BigDecimal tmpSumCost = subTypeSumCostMap.computeIfAbsent(subType, k -> BigDecimal.ZERO);
				BigDecimal subStdCost = subEntryDyc.getBigDecimal("standardcost");
				BigDecimal subActCost = subEntryDyc.getBigDecimal("actualcost");
				subTypeSumCostMap.put(subType, tmpSumCost.add(subActCost));
				subStdCostSum = subStdCostSum.add(subStdCost);
			}
			// Line totals are rebuilt only when details span more than one type; with a single
			// type the amounts set in dealRecordA stay.
			if (subTypeSumCostMap.size() > 1) {
				// 按成本子要素类型汇总
				BigDecimal matSubCostSum = subTypeSumCostMap.get("001"); // 材料成本
				matSubCostSum = matSubCostSum == null ? BigDecimal.ZERO : matSubCostSum;
				BigDecimal feeSubCostSum = subTypeSumCostMap.get("002"); // 费用
				feeSubCostSum = feeSubCostSum == null ? BigDecimal.ZERO : feeSubCostSum;
				BigDecimal manSubCostSum = subTypeSumCostMap.get("003"); // 制造费用
				manSubCostSum = manSubCostSum == null ? BigDecimal.ZERO : manSubCostSum;
				BigDecimal resSubCostSum = subTypeSumCostMap.get("004"); // 资源费
				resSubCostSum = resSubCostSum == null ? BigDecimal.ZERO : resSubCostSum;

				BigDecimal proSubCostSum = subTypeSumCostMap.get("005"); //工序成本
				proSubCostSum = proSubCostSum == null ? BigDecimal.ZERO : proSubCostSum;
				// 实际成本
				BigDecimal actualCost = matSubCostSum.add(feeSubCostSum).add(manSubCostSum).add(resSubCostSum).add(proSubCostSum);

				// Called before entry.set below, so it compares the line's previous amount with
				// the new sum.
				divEntryUnitCost(entry, actualCost, "actualcost", "unitactualcost");

				// 标准成本
				divEntryUnitCost(entry, subStdCostSum, "standardcost", "unitstandardcost");

				entry.set("materialcost", matSubCostSum);
				entry.set("fee", feeSubCostSum);
				entry.set("manufacturecost", manSubCostSum);
				entry.set("resource", resSubCostSum);
				entry.set("processcost", proSubCostSum);
				entry.set("actualcost", actualCost);
				entry.set("standardcost", subStdCostSum);
			}

		}
		// A details are saved before the extra ones are deleted; both run under the caller's fid
		// hint.
		SaveServiceHelper.save(costRecordADetailArray);
		if (!needDelDetailIDs.isEmpty()) {
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_costrecord_detail"),
					needDelDetailIDs.toArray());
		}
		return costRecordADetailMap;
	}

	private void divEntryUnitCost(DynamicObject entry, BigDecimal subCostSum, String costField,
								  String unitCostField) {
		String baseqty = "baseqty";
		BigDecimal baseQty = entry.getBigDecimal(baseqty);
		// 分录成本与明细汇总不一致时，按汇总重算单价
		if (entry.getBigDecimal(costField).compareTo(subCostSum) != 0) {
			// Example: sum 10.01 over quantity 4 gives 2.5025000000. The unit cost is left alone
			// when the amounts already agree.
			entry.set(unitCostField, subCostSum.divide(baseQty, 10, RoundingMode.HALF_UP));
		}
	}

	private void divUnitCostByPrec(DynamicObject entry, String costField, String unitCostField, int amtPrecison) {
		String baseqty = "baseqty";
		BigDecimal baseQty = entry.getBigDecimal(baseqty);
		BigDecimal unitCost = entry.getBigDecimal(unitCostField);
		// Example: unit 2.5 times quantity 6 rounds to 15.00. If the stored cost is 15.01, the
		// unit cost becomes 15.01 / 6 = 2.5016666667.
		BigDecimal roundCost = unitCost.multiply(baseQty).setScale(amtPrecison, RoundingMode.HALF_UP);
		BigDecimal cost = entry.getBigDecimal(costField);
		if (cost.compareTo(roundCost) != 0) {
			entry.set(unitCostField, cost.divide(baseQty, 10, RoundingMode.HALF_UP));
		}
	}

	/**
	 * A record without an entry collection adds nothing to the map.
	 */
	private void buildFatherDetails(DynamicObject oldCostRecordInfo, Map<String, DynamicObject> oldCostRecordDetailMap) {
		DynamicObjectCollection costRecordEntry = oldCostRecordInfo.getDynamicObjectCollection("entry");
		if (costRecordEntry == null)
			return;
		int cSize = costRecordEntry.size();
		Set<Long> entryIds = new HashSet<>(cSize);
		Map<Long, Long> relationIdMap = new HashMap<>(cSize);
		for (DynamicObject entry : costRecordEntry) {
			entryIds.add(entry.getLong("id"));
			relationIdMap.put(entry.getLong("id"), entry.getLong("ancestorentryid"));
		}

		// A read-only query of the original details. Fields are addressed as "costsubelement.id",
		// matching the getLong call below.
		DynamicObjectCollection allCostRecordDetails = QueryServiceHelper.query("cal_costrecord_detail",
				"entryid,costelement.id,costsubelement.id,baseunit.id,baseqty,unitactualcost,actualcost,currency.priceprecision,standardcost,unitstandardcost",
				new QFilter("entryid", "in", entryIds).toArray());
		if (allCostRecordDetails == null)
			return;
		// 按源头分录id和成本子要素构建原明细映射
		for (DynamicObject dynamic : allCostRecordDetails) {
			long detailEntryId = dynamic.getLong("entryid");
			long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");
			// Duplicate keys keep the last row, so the map holds one original detail per ancestor
			// entry and subelement pair.
			oldCostRecordDetailMap.put(relationIdMap.get(detailEntryId) + "_" + detailCostSubElemnetId, dynamic);
		}
	}

}
