/*
 * Works out cost prices for cost-record entries, or for caller-supplied parameter rows, by running
 * the enabled cal_pricescheme records in ranked order and then falling back to reference cost for
 * entries still without a price. The two getPrice4MoveAddAverage overloads read destination rows
 * from cal_costrecord. The two getPriceFromEntryParmsMap overloads build destination rows from
 * parameter maps through PriceDimensionHelperNew. Every path loads schemes with getPriceScheme and
 * fills a per-scheme map through getPriceBySchemeRow, where the first scheme to price an entry
 * wins. Log rows gather in calCostLogDys and are saved through CostPriceLogHelper. maxBoodate,
 * bizBillIds and singleCostPriceNum are never reset, so they carry over between calls on the same
 * instance.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CostPriceLogHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * Holds per-run state in its own fields and in the shared fields it uses (priceobject,
 * priceSchemeId, priceDimension, calCostLogDys, entryId_calCostLogvalueMap). The public entry
 * points are therefore not independent when called repeatedly on one instance.
 */
public class CostPrice4Others extends AbstractCostPriceHelper {

	private static Log log = LogFactory.getLog(CostPrice4Others.class);

	/**
	 * Raised to the latest non-null bookdate seen on any destination row in getPriceBySchemeRow
	 * and passed to getSrcDataSet; it is only ever raised, never lowered or cleared.
	 */
	private Date maxBoodate = null;// 最大记账日期

	/**
	 * Collects every non-null, non-zero bizbillid seen on destination rows and is passed whole to
	 * getSrcDataSet, so it also holds ids gathered for earlier scheme rows and earlier calls.
	 */
	private Set<Long> bizBillIds = new HashSet<>(16);// 业务单据id

	// 外部指定的取价配置
	private String singleCostPriceNum = null;

	/**
	 * Lazy cache of each calorg's isgetprice application parameter, so isSyncCostPriceAndNotCalorg
	 * reads the parameter once per org per instance.
	 */
	private Map<Long, Boolean> calOrg2SyncCostPrice = new HashMap<>(4);

	// 维度处理帮助类
	private PriceDimensionHelperNew priceDimensionHelperNew;

	/**
	 * Row index to currency map taken from PriceDimensionHelperNew in createDestDataSetByParmsMap;
	 * the isInt result builder reads it, so createDestDataSetByParmsMap must have run for the same
	 * parameters first.
	 */
	private Map<Object, Object> entryIdCurrencyIdMap;

	/**
	 * 是否为预核算取价，默认为false
	 */
	private boolean preCal = false;

	/**
	 * 入库汇总核算取价
	 */
	public CostPriceResultInfo[] getPrice4MoveAddAverage(List<Long> costRecordEntryIds, QFilter q,
			Long[] costRecordIds) {

		// A null or empty entry list returns null before any scheme is loaded or any log row is
		// built.
		if (costRecordEntryIds == null || costRecordEntryIds.isEmpty()) {
			return null;
		}

		// Start time for the elapsed-milliseconds value written into each success log row.
		long methodStartTime = System.currentTimeMillis();

		// Also sets the shared priceobject field and appends enable = 1 to q; a null result sends
		// control to the reference-cost-only branch after this block.
		DynamicObject[] priceSchemes = getPriceScheme(q);
		if (priceSchemes != null && priceSchemes.length > 0) {
			// 重置次序
			priceSchemes = costPriceRangeHelper.reset_rank(priceSchemes);

			List<CostPriceResultInfo> result = new ArrayList<>(16);

			// Taken from the first scheme after reranking; it selects which log value map is built
			// for all entries in this call.
			String pricetype = priceSchemes[0].getString("priceobject");
			// 存储entry_月末生成的日志头id
			entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMap(new HashSet<Long>(costRecordEntryIds),
					costRecordIds != null ? new HashSet<>(Arrays.asList(costRecordIds)) : new HashSet<Long>(),
					pricetype);

			// Entry id to accepted result across all schemes; because of putIfAbsent below, an
			// entry priced by an earlier-ranked scheme keeps that price.
			Map<Long, CostPriceResultInfo> resultMap = new HashMap<>(16);

			for (DynamicObject priceScheme : priceSchemes) {
				log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number") + "\\n待取价的核算成本记录分录entryids:"
						+ costRecordEntryIds + "\\n");
				String schemeNum = priceScheme.getString("number");
				// priceSchemeId and priceDimension are shared fields overwritten for each scheme,
				// so after the loop they hold the last scheme's values, which the stamping loop
				// further down relies on.
				priceSchemeId = priceScheme.getLong("id");

				log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + (System.currentTimeMillis()));
				// 按配置维度进行取价
				priceDimension = priceScheme.getString("pricedimension");

				String errmsg = "";
				// A fresh copy per scheme, because getPriceBySchemeRow removes priced ids from it
				// and those removals must not carry into the next scheme.
				Set<Long> needCostPriceEntryIds = new HashSet<>(costRecordEntryIds);
				// 一张取价配置下取到所有分录的出库核算价
				Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap;

				// Datasets built for this scheme belong to this AlgoContext, which closes when the
				// iteration ends, so none of them are reused after the loop.
				try (AlgoContext context = Algo.newContext()) {

					DataSet destCostRecordDS = null;
					// For priceobject C the scheme's bill filter is applied to the business bills
					// behind the records, and schemeEntryIds shrinks to the entries whose business
					// bill entry matched.
					if ("C".equals(priceobject)) {
						String billFilter = priceScheme.getString("billfilter_tag");
						String entityObject = priceScheme.getString("entityobject_id");
						List<Long> schemeEntryIds = new ArrayList<>(costRecordEntryIds);
						destCostRecordDS = this.getDestCostRecordDS(entityObject, billFilter, costRecordIds,
								schemeEntryIds);
						// getDestCostRecordDS 会重写传入的schemeEntryIds（costRecordEntryIds的副本）
						// needCostPriceEntryIds 已经刷新为schemeEntryIds
						needCostPriceEntryIds = new HashSet<>(schemeEntryIds);

					} else {
						destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);
					}

					// Checks a copy, so the dataset handed to getPriceBySchemeRow is not consumed
					// by the emptiness test.
					if (destCostRecordDS == null || destCostRecordDS.copy().isEmpty()) {
						CostPriceResultInfo info = this.getErrorCostPriceResultInfo(ResManager.loadKDString(
								"单据同步取价失败，不满足单据过滤条件：1.“成本取价配置”中的过滤条件配置是否满足。2.入库方向的赠品分录行不走取价",
								"CostPrice4Others_5", "fi-cal-business"));
						info.setPriceschemeId(this.priceSchemeId);
						info.setPricedimension(this.priceDimension);
						info.setPriceobject(this.priceobject);
						// The failure is logged against every requested entry, and the scheme is
						// skipped without adding anything to result or resultMap.
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
								entryId_calCostLogvalueMap, null));
						continue;
					}

					DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
					currentSchemePriceInfoMap = new HashMap<>(16);

					this.getPriceBySchemeRow(costRecordIds, schemeNum, priceDimension, needCostPriceEntryIds,
							destCostRecordDS, entryentitys, currentSchemePriceInfoMap, priceSchemeId, priceScheme);

					log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"
							+ (System.currentTimeMillis()));
					log.info("CostPrice4Others-同步单据取价结束，取价结果为:" + currentSchemePriceInfoMap.toString()
							+ (System.currentTimeMillis()));
					for (Map.Entry<Long, CostPriceResultInfo> entry : currentSchemePriceInfoMap.entrySet()) {
						Long key = entry.getKey();
						CostPriceResultInfo value = entry.getValue();
						// putIfAbsent returns null only for a new key, so only accepted results
						// are stamped. Example: scheme A prices entry 10 and scheme B prices it
						// again, so B's result for 10 is dropped and never stamped.
						if (resultMap.putIfAbsent(key, value) == null) {
							value.setPriceschemeId(priceSchemeId);
							value.setPricedimension(priceDimension);
						}

					}

				} catch (Exception e) {
					// A failing scheme adds an error info, without an entry id, to result and
					// processing moves on to the next scheme.
					errmsg = e.getMessage();
					log.error("CostPrice4Others getPrice4MoveAddAverage", e);
					CostPriceResultInfo info = this.getErrorCostPriceResultInfo(errmsg);
					info.setPriceschemeId(priceSchemeId);
					info.setPricedimension(priceDimension);
					info.setPriceobject(priceobject);
					info.setCurrentCostPriceTypeName(currentCostPriceTypeName);
					result.add(info);
					continue;
				}

			}
			// Reference-cost fallback runs only when priceobject is not C; the destination rows
			// are queried again because the per-scheme datasets were closed with their contexts.
			if (!"C".equals(priceobject)) {
				DataSet destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);

				try {
					// Adds reference-cost results only for entries still absent from resultMap, or
					// logs one failure for all of them.
					referenceCostFallback(destCostRecordDS, resultMap);
				} finally {
					if (destCostRecordDS != null) {
						destCostRecordDS.close();
					}
				}

			}

			// Result now mixes error infos from failed schemes with the accepted per-entry
			// results.
			result.addAll(resultMap.values());

			for (CostPriceResultInfo priceResultInfo : result) {
				// A result without a scheme (a reference-cost fallback) is stamped with the scheme
				// id and dimension left by the last scheme processed.
				if (priceResultInfo.getPriceschemeId() == null) {
					priceResultInfo.setPriceschemeId(priceSchemeId);
					priceResultInfo.setPricedimension(priceDimension);
				}
				// Success rows are logged only when the entry has a log value map; failures are
				// logged against the full requested entry list.
				if (priceResultInfo.isSuccess()) {
					Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
					if (valueMap != null && !valueMap.isEmpty()) {
						calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap,
								System.currentTimeMillis() - methodStartTime));
					}
				} else {
					calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(priceResultInfo,
							costRecordEntryIds, entryId_calCostLogvalueMap, priceResultInfo.getCurrentCostPriceTypeName()));
				}
			}
			// With priceobject C nothing is saved during pre-calculation; otherwise
			// pre-calculation keeps only log rows whose pricestatus is su.
			if ("C".equals(priceobject)) {

				// 如果是月末同步单据取价 调用同步单据也生成记录即可
				if (!this.preCal) {
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "C");
				}
			} else {
				Set<DynamicObject> resultCostLogDys = new HashSet<>(16);
				// 判断是否为预核算取价，预核算的话需要过滤只存储获取成功的日志
				if (this.preCal) {
					for (DynamicObject logDy : calCostLogDys) {
						String pricestatus = logDy.getString("pricestatus");
						if ("su".equals(pricestatus)) {
							resultCostLogDys.add(logDy);
						}
					}

					CostPriceLogHelper.saveCalCostLogDys(resultCostLogDys, "C");
				} else {
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "C");
				}

			}

			// May be an empty array, e.g. when priceobject is C and every scheme's bill filter
			// matched no business bill entry.
			return result.toArray(new CostPriceResultInfo[0]);
		}

		// 判断是否预热 先保存记录
		entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMap(new HashSet<Long>(costRecordEntryIds),
				costRecordIds != null ? new HashSet<>(Arrays.asList(costRecordIds)) : new HashSet<Long>(), "C");
		// No scheme matched. priceobject came from extractPriceobjectFromFilter, and only a non-C
		// value gets the reference-cost-only path; C returns null.
		if (!"C".equals(priceobject)) {
			CostPriceResultInfo[] asList = this.doReferenceCostFallback(costRecordEntryIds, costRecordIds);
			if (asList != null) {

				for (CostPriceResultInfo priceResultInfo : asList) {
					// No scheme was loaded in this call, so these stamps carry whatever the shared
					// fields hold from earlier use of this instance, possibly null.
					priceResultInfo.setPriceschemeId(priceSchemeId);
					priceResultInfo.setPricedimension(priceDimension);
					Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
					if (valueMap != null && !valueMap.isEmpty()) {
						calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap,
								System.currentTimeMillis() - methodStartTime));
					}

				}

				Set<DynamicObject> resultCostLogDys = new HashSet<>(16);
				// 判断是否为预核算取价，预核算的话需要过滤只存储获取成功的日志
				if (this.preCal) {
					for (DynamicObject logDy : calCostLogDys) {
						String pricestatus = logDy.getString("pricestatus");
						if ("su".equals(pricestatus)) {
							resultCostLogDys.add(logDy);
						}
					}

					CostPriceLogHelper.saveCalCostLogDys(resultCostLogDys, "C");
				} else {
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, "C");
				}

				// When doReferenceCostFallback returns null, control drops to the final return
				// null and the failure row it logged is not saved here.
				return asList;

			}
		}
		return null;
	}

	/**
	 * @param costRecordEntryIds
	 * @param q
	 * @return
	 */
	public Map<Long, CostPriceResultInfo> getPrice4MoveAddAverage(List<Long> costRecordEntryIds, QFilter q,
			Long[] costRecordIds, String costPriceNumber) {
		// Null or empty input returns null with no logging.
		if (costRecordEntryIds == null || costRecordEntryIds.isEmpty()) {
			return null;
		}

		long methodStartTime = System.currentTimeMillis();

		DynamicObject[] priceSchemes = getPriceScheme(q);
		if (priceSchemes != null && priceSchemes.length > 0) {
			// 重置次序
			priceSchemes = costPriceRangeHelper.reset_rank(priceSchemes);
			// Entry id to accepted result; callers get this map directly instead of an array.
			Map<Long, CostPriceResultInfo> result = new HashMap<>();

			List<CostPriceResultInfo> resultMessages = new ArrayList<>(16);

			String pricetype = priceSchemes[0].getString("priceobject");
			// 存储entry_月末生成的日志头id
			entryId_calCostLogvalueMap = CostPriceLogHelper.buildEntryIdValueMap(new HashSet<Long>(costRecordEntryIds),
					costRecordIds != null ? new HashSet<>(Arrays.asList(costRecordIds)) : new HashSet<Long>(),
					pricetype);

			for (DynamicObject priceScheme : priceSchemes) {
				// Restricts getPriceBySchemeRow to scheme rows whose costprice equals this number;
				// a null number means no restriction, and the value stays on the instance after
				// the call.
				this.singleCostPriceNum = costPriceNumber;
				log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number") + "\\n待取价的核算成本记录分录entryids:"
						+ costRecordEntryIds + "\\n");
				String schemeNum = priceScheme.getString("number");
				priceSchemeId = priceScheme.getLong("id");

				log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + (System.currentTimeMillis()));
				// 按配置维度进行取价
				priceDimension = priceScheme.getString("pricedimension");

				String errmsg = "";
				Set<Long> needCostPriceEntryIds = new HashSet<>(costRecordEntryIds);
				// 一张取价配置下取到所有分录的出库核算价
				Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap;

				try (AlgoContext context = Algo.newContext()) {

					// Always the plain destination query, whatever the priceobject; the
					// bill-filter variant used by the other overload is not applied.
					DataSet destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);
					// The failure is logged, but execution goes on to getPriceBySchemeRow with the
					// same dataset instead of skipping the scheme.
					if (destCostRecordDS == null || destCostRecordDS.copy().isEmpty()) {
						CostPriceResultInfo info = this.getErrorCostPriceResultInfo(ResManager.loadKDString(
								"单据同步取价失败，不满足单据过滤条件：1.“成本取价配置”中的过滤条件配置是否满足。2.入库方向的赠品分录行不走取价",
								"CostPrice4Others_5", "fi-cal-business"));
						info.setPriceschemeId(this.priceSchemeId);
						info.setPricedimension(this.priceDimension);
						info.setPriceobject(this.priceobject);
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
								entryId_calCostLogvalueMap, null));
					}

					DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
					currentSchemePriceInfoMap = new HashMap<>(16);
					this.getPriceBySchemeRow(costRecordIds, schemeNum, priceDimension, needCostPriceEntryIds,
							destCostRecordDS, entryentitys, currentSchemePriceInfoMap, priceSchemeId, priceScheme);

					log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"
							+ (System.currentTimeMillis()));
					log.info("CostPrice4Others-同步单据取价结束，取价结果为:" + currentSchemePriceInfoMap.toString()
							+ (System.currentTimeMillis()));

					if (result == null) {
						result = new HashMap<>();
					}
					for (Map.Entry<Long, CostPriceResultInfo> entry : currentSchemePriceInfoMap.entrySet()) {
						Long key = entry.getKey();
						CostPriceResultInfo value = entry.getValue();
						// Same first-scheme-wins rule: only results for entries not yet in result
						// are stamped and kept.
						if (result.putIfAbsent(key, value) == null) {
							value.setPriceschemeId(priceSchemeId);
							value.setPricedimension(priceDimension);
						}

					}

				} catch (Exception e) {
					errmsg = e.getMessage();
					log.error("CostPrice4Others getPrice4MoveAddAverage", e);
					CostPriceResultInfo info = this.getErrorCostPriceResultInfo(errmsg);
					info.setPriceschemeId(priceSchemeId);
					info.setPricedimension(priceDimension);
					info.setPriceobject(priceobject);
					info.setCurrentCostPriceTypeName(currentCostPriceTypeName);
					resultMessages.add(info);
				}

			}

			if (!resultMessages.isEmpty()) {
				for (CostPriceResultInfo resultInfo : resultMessages) {
					calCostLogDys
							.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(resultInfo, costRecordEntryIds,
									entryId_calCostLogvalueMap, resultInfo.getCurrentCostPriceTypeName()));
				}

			}

			// Fresh destination rows for the fallback; a null query result saves the logs gathered
			// so far and returns null, discarding the scheme results.
			DataSet destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);
			if (destCostRecordDS == null) {
				CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
				return null;
			}
			try {
				referenceCostFallback(destCostRecordDS, result);
			} finally {
				destCostRecordDS.close();
			}

			for (CostPriceResultInfo priceResultInfo : result.values()) {
				if (priceResultInfo.getPriceschemeId() == null) {
					priceResultInfo.setPriceschemeId(priceSchemeId);
					priceResultInfo.setPricedimension(priceDimension);
				}
				// Every returned result, whether from a scheme or from reference cost, is stamped
				// with the current priceobject.
				priceResultInfo.setPriceobject(priceobject);
				Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
				if (valueMap != null && !valueMap.isEmpty()) {
					calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap,
							System.currentTimeMillis() - methodStartTime));
				}

			}
			// Saved with a null type and without the pre-calculation filter used by the array
			// overload.
			CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);

			return result;
		}

		return null;

	}

	public Map<Integer, Map<Long, BigDecimal>> getPriceFromEntryParmsMap(List<Map<String, Object>> parms, QFilter q,
			String costPriceNumber) {
		// Null or empty parameters return null.
		if (parms != null && !parms.isEmpty()) {

			long methodStartTime = System.currentTimeMillis();
			// 参数组装完成后 重新过滤参数
			DynamicObject[] priceSchemes = getPriceScheme(q);

			if (priceSchemes != null && priceSchemes.length > 0) {
				// 重置次序
				priceSchemes = costPriceRangeHelper.reset_rank(priceSchemes);
				// resultMap
				Map<Integer, Map<Long, BigDecimal>> result = new HashMap<>();
				// Row indexes are widened to long for failure logging; parameters whose rowIndex
				// is neither Integer nor Long are left out of this list.
				List<Long> costRecordEntryIds = new ArrayList<>(16);
				for (Map<String, Object> parm : parms) {
					Object rowIndex = parm.get("rowIndex");
					if (rowIndex instanceof Integer) {
						costRecordEntryIds.add(((Integer) rowIndex).longValue());
					} else if (rowIndex instanceof Long) {
						costRecordEntryIds.add((Long) rowIndex);
					}
				}

				String pricetype = priceSchemes[0].getString("priceobject");
				// 存储entry_月末生成的日志头id
				entryId_calCostLogvalueMap = CostPriceLogHelper.buildRowIndexValueMapByParms(parms, pricetype);

				for (DynamicObject priceScheme : priceSchemes) {
					this.singleCostPriceNum = costPriceNumber;
					log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number"));
					String schemeNum = priceScheme.getString("number");
					priceSchemeId = priceScheme.getLong("id");

					log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + (System.currentTimeMillis()));
					// 按配置维度进行取价
					String priceDimension = priceScheme.getString("pricedimension");

					try (AlgoContext context = Algo.newContext()) {
						// Filled by createDestDataSetByParmsMap, which rebuilds the destination
						// rows from parms for every scheme and also replaces
						// priceDimensionHelperNew and entryIdCurrencyIdMap.
						Set<Long> needCostPriceEntryIds = new HashSet<>();
						// 构造目标分录
						DataSet destCostRecordDS = createDestDataSetByParmsMap(parms, needCostPriceEntryIds);

						// 更改destDataSet 根据取价维度 匹配源
						DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");

						// 一张取价配置下取到所有分录的出库核算价
						Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
						// 进行取价
						this.getPriceBySchemeRow(null, schemeNum, priceDimension, needCostPriceEntryIds, destCostRecordDS,
								entryentitys, currentSchemePriceInfoMap, priceSchemeId, priceScheme);

						log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"
								+ "取价结果为:" + currentSchemePriceInfoMap.toString() + (System.currentTimeMillis()));

						// 组装返回结果
						Map<Integer, Map<Long, BigDecimal>> resultMap = getResultMapByCostPriceResultInfo(
								currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]));

						// Every scheme result is stamped with this scheme, and a log row is built
						// where a log value map exists for its row index.
						for (CostPriceResultInfo priceResultInfo : currentSchemePriceInfoMap.values()) {
							priceResultInfo.setPriceschemeId(priceSchemeId);
							priceResultInfo.setPricedimension(priceDimension);
							Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
							if (valueMap != null && !valueMap.isEmpty()) {
								calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo,
										valueMap, System.currentTimeMillis() - methodStartTime));
							}
						}

						// Merges per row, then per cost element. Example: scheme A gives row 3
						// {e1: 5} and scheme B gives row 3 {e1: 6, e2: 2}, so row 3 ends as {e1:
						// 5, e2: 2}. The stored inner map is A's own map object, which is filled
						// in place.
						for (Map.Entry<Integer, Map<Long, BigDecimal>> entry : resultMap.entrySet()) {
							// GM:Integer CST:Long
							Integer key = entry.getKey();
							Map<Long, BigDecimal> value = entry.getValue();
							// 防止出错
							result.putIfAbsent(key, value);

							// 合并已有结果中缺少的价格
							Map<Long, BigDecimal> curValue = result.get(key);
							for (Map.Entry<Long, BigDecimal> valueEntry : value.entrySet()) {
								Long valueKey = valueEntry.getKey();
								BigDecimal valueValue = valueEntry.getValue();
								curValue.putIfAbsent(valueKey, valueValue);
							}
						}

					} catch (Exception e) {
						// A failing scheme is logged against every row index and the loop
						// continues with the next scheme.
						log.error("CostPrice4Others getPrice4MoveAddAverage", e);
						String errmsg = e.getMessage();
						CostPriceResultInfo info = this.getErrorCostPriceResultInfo(errmsg);
						info.setPriceschemeId(priceSchemeId);
						info.setPricedimension(priceDimension);
						info.setPriceobject(priceobject);
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
								entryId_calCostLogvalueMap, currentCostPriceTypeName));
						continue;
					}

				}

				// Destination rows are rebuilt for the fallback because each scheme's dataset
				// belonged to its closed AlgoContext.
				Set<Long> needCostPriceEntryIds = new HashSet<>();
				DataSet destCostRecordDS = this.createDestDataSetByParmsMap(parms, needCostPriceEntryIds);
				if (destCostRecordDS == null) {
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
					return null;
				}
				try {
					// Fills rows with no price from any scheme; the elapsed time is measured once
					// here and written into each fallback log row.
					referenceCostFallback4Param(destCostRecordDS, result, System.currentTimeMillis() - methodStartTime);
				} finally {
					destCostRecordDS.close();
				}
				CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
				return result;
			}

		}

		return null;

	}

	/**
	 * Reference-cost fallback for the int-keyed result. It picks rows whose row index is not yet
	 * in result and that have a cost account and material, asks ReferenceCostHelper for all of
	 * them at once, logs success or one shared failure, and puts the converted prices into result.
	 */
	private void referenceCostFallback4Param(DataSet destCostRecordDS, Map<Integer, Map<Long, BigDecimal>> result,
			long time) {
		ReferenceCostHelper refCostHelper = new ReferenceCostHelper();
		Map<Long, Long> entryCostAccountMap = new HashMap<>(16);
		Map<Long, Long> entryMaterialMap = new HashMap<>(16);
		Map<Long, Date> entryBookDateMap = new HashMap<>(16);
		List<Long> costRecordEntryIds = new ArrayList<>(16);
		DataSet origCopy = destCostRecordDS.copy();
		try {
			for (Row row : origCopy) {
				Long entryId = row.getLong("entryid");

				// result is keyed by Integer, so the entry id is narrowed before the lookup; a
				// Long key would never match.
				if (result.containsKey(entryId.intValue())) {
					continue;
				}
				Long costAccountId = row.getLong("costaccount");
				Long materialId = row.getLong("material");
				Date bookDate = row.getDate("bookdate");
				// Rows without a cost account or material are neither priced nor logged here.
				if (costAccountId == null || materialId == null) {
					continue;
				}

				entryCostAccountMap.put(entryId, costAccountId);
				entryMaterialMap.put(entryId, materialId);
				entryBookDateMap.put(entryId, bookDate);
				costRecordEntryIds.add(entryId);
			}
		} finally {
			origCopy.close();
		}
		// With no candidates, nothing is queried and no failure row is written.
		if (entryCostAccountMap.isEmpty()) {
			return;
		}

		Map<Long, CostPriceResultInfo> refResults = refCostHelper.batchGetReferenceCost(entryCostAccountMap,
				entryMaterialMap, entryBookDateMap, null, true);
		if (refResults != null && !refResults.isEmpty()) {

			for (CostPriceResultInfo priceResultInfo : refResults.values()) {

				priceResultInfo.setPriceschemeId(priceSchemeId);
				priceResultInfo.setPricedimension(priceDimension);
				priceResultInfo.setPriceobject(priceobject);

				Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());

				if (valueMap != null && !valueMap.isEmpty()) {
					calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap, time));
				}
			}
		} else {
			// One failure info is logged against every candidate row index, labelled with the
			// reference-cost price type name.
			CostPriceResultInfo info = this.getErrorCostPriceResultInfo(ResManager.loadKDString(
					"入库汇总核算取价失败，不满足获取“参考成本”的过滤条件，请检查记账日期，成本账簿，物料是否满足条件", "CostPrice4Others_8",
					"fi-cal-business"));
			info.setPriceschemeId(this.priceSchemeId);
			info.setPricedimension(this.priceDimension);
			info.setPriceobject(this.priceobject);
			calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
					entryId_calCostLogvalueMap, ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business")));
		}

		if (refResults == null || refResults.isEmpty()) {
			return;
		}

		Map<Integer, Map<Long, BigDecimal>> resultMap = this
				.getResultMapByCostPriceResultInfo(refResults.values().toArray(new CostPriceResultInfo[0]));
		for (Map.Entry<Integer, Map<Long, BigDecimal>> entry : resultMap.entrySet()) {
			Map<Long, BigDecimal> refResult = entry.getValue();
			// Uses put, so a reference-cost map replaces any map already stored under that row
			// index.
			result.put(entry.getKey(), refResult);
		}
	}

	/**
	 * Adapter for callers that key parameter maps by row index, where an Integer key gives the GM
	 * form and a Long key the CST form. It rewrites organisations for profit-centre pricing,
	 * narrows q by entity object, runs the schemes like the List overload, and fills gaps with
	 * reference cost. Returns a row index to field/value map, or null.
	 */
	public Map<Object, Map<String, Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params,
			QFilter q, Object priceObject) {
		if (params != null && !params.isEmpty()) {

			long methodStartTime = System.currentTimeMillis();
			// 适配后的参数组装
			List<Map<String, Object>> parmList = new ArrayList<>(4);
			// Overwritten for every parameter, so the type of the last key iterated decides the
			// key form for all rows; keys of another type leave it unchanged.
			boolean isInt = true;// true为int型GM false 为 long型 CST
			String entityObject = null;
			for (Map.Entry<Object, Map<String, Object>> objectMapEntry : params.entrySet()) {
				Object rowIndex = objectMapEntry.getKey();
				Map<String, Object> map = objectMapEntry.getValue();
				// Also overwritten for every parameter; the last map's entityobject becomes the
				// scheme filter further down.
				entityObject = (String) map.get("entityobject");

				if (rowIndex instanceof Integer) {
					isInt = true;
				} else if (rowIndex instanceof Long) {
					isInt = false;
				}
				// The caller's own maps gain a rowIndex entry, and they are the objects passed on
				// as parmList.
				map.put("rowIndex", rowIndex);
				parmList.add(map);
			}

			// The three pricing-side flags on the range helper are all set from the caller's
			// priceObject before the profit-centre check reads one of them.
			costPriceRangeHelper.setIsPriceOut_profitCenter(priceObject);
			costPriceRangeHelper.setIsPriceOut_Inner(priceObject);
			costPriceRangeHelper.setIsPriceOut_outer(priceObject);
			// isPriceOut_profitCenter改变组织为 计算组织/货主
			if (costPriceRangeHelper.isPriceOut_profitCenter()) {
				Set<Long> profitcenterIds = new HashSet<>();
				for (Map<String, Object> value : params.values()) {
					if (value.containsKey("profitcenter")) {
						Object o = value.get("profitcenter");
						if (o instanceof Long) {
							profitcenterIds.add((Long) o);
						}
					}
				}
				// Maps each profit centre to an array whose element 0 is written into owner and
				// calorg; only Long profitcenter values are collected.
				Map<Long, Long[]> profitcenterId_calorgId_costaccountId = costPriceRangeHelper
						.prepareProfitCenterCostAccount(profitcenterIds);

				for (Map<String, Object> value : params.values()) {
					// 获取对应利润中心
					if (value.containsKey("profitcenter")) {
						Object o = value.get("profitcenter");
						if (o instanceof Long) {
							Long profitcenterId = (Long) o;
							Long[] calorgId_costAccountId = profitcenterId_calorgId_costaccountId.get(profitcenterId);
							// Only keys already present are replaced, and the caller's maps are
							// changed in place, so later steps see the substituted organisation.
							if (value.containsKey("owner") && calorgId_costAccountId != null) {
								// owner
								value.put("owner", calorgId_costAccountId[0]);
							}
							if (value.containsKey("calorg") && calorgId_costAccountId != null) {
								// calorg
								value.put("calorg", calorgId_costAccountId[0]);
							}
						}
					}
				}

				log.info("利润中心外部单据取价【" + priceObject + "】取价替换后参数为:" + params);
			}
			// Narrows the caller's q to the last seen entity object before schemes are loaded.
			q.and("entityobject", "=", entityObject);

			DynamicObject[] priceSchemes = getPriceScheme(q);
			if (priceSchemes != null && priceSchemes.length > 0) {
				// 重置次序
				priceSchemes = costPriceRangeHelper.reset_rank(priceSchemes);
				// resultMap
				Map<Object, Map<String, Object>> result = new HashMap<>();
				List<Long> costRecordEntryIds = new ArrayList<>(16);
				for (Map<String, Object> parm : parmList) {
					Object rowIndex = parm.get("rowIndex");
					if (rowIndex instanceof Integer) {
						costRecordEntryIds.add(((Integer) rowIndex).longValue());
					} else if (rowIndex instanceof Long) {
						costRecordEntryIds.add((Long) rowIndex);
					}
				}

				String pricetype = priceSchemes[0].getString("priceobject");
				// 存储entry_月末生成的日志头id
				entryId_calCostLogvalueMap = CostPriceLogHelper.buildRowIndexValueMapByParms(parmList, pricetype);

				for (DynamicObject priceScheme : priceSchemes) {
					log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number"));
					String schemeNum = priceScheme.getString("number");
					priceSchemeId = priceScheme.getLong("id");
					log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + (System.currentTimeMillis()));
					// 按配置维度进行取价
					String priceDimension = priceScheme.getString("pricedimension");

					try (AlgoContext context = Algo.newContext()) {
						Set<Long> needCostPriceEntryIds = new HashSet<>();
						// 构造目标分录
						DataSet destCostRecordDS = this.createDestDataSetByParmsMap(parmList, needCostPriceEntryIds);
						// 更改destDataSet 根据取价维度 匹配源
						DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
						// 一张取价配置下取到所有分录的出库核算价
						Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);

						this.getPriceBySchemeRow(null, schemeNum, priceDimension, needCostPriceEntryIds, destCostRecordDS,
								entryentitys, currentSchemePriceInfoMap, priceSchemeId, priceScheme);

						log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!"
								+ "取价结果为:" + currentSchemePriceInfoMap.toString() + (System.currentTimeMillis()));

						// 组装返回结果
						Map<Object, Map<String, Object>> resultMap = this.getResultMapByCostPriceResultInfo(
								currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]), isInt);

						for (CostPriceResultInfo priceResultInfo : currentSchemePriceInfoMap.values()) {
							priceResultInfo.setPriceschemeId(priceSchemeId);
							priceResultInfo.setPricedimension(priceDimension);
							Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());

							if (valueMap != null && !valueMap.isEmpty()) {
								calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo,
										valueMap, System.currentTimeMillis() - methodStartTime));
							}

						}

						// Same merge rule as the List overload, per row and then per field name,
						// so the earlier scheme's values win and later schemes only add missing
						// fields.
						for (Map.Entry<Object, Map<String, Object>> resultEntry : resultMap.entrySet()) {
							// GM:Integer CST:Long
							Object resultKey = resultEntry.getKey();
							Map<String, Object> resultValue = resultEntry.getValue();
							// 防止出错
							result.putIfAbsent(resultKey, resultValue);

							// 合并已有结果中缺少的价格
							Map<String, Object> value = result.get(resultKey);
							for (Map.Entry<String, Object> resultValueEntry : resultValue.entrySet()) {
								String key = resultValueEntry.getKey();
								Object valueValue = resultValueEntry.getValue();
								value.putIfAbsent(key, valueValue);
							}
						}

					} catch (Exception e) {
						// Unlike the List overload, a scheme failure saves the logs gathered so
						// far and rethrows, so later schemes and the reference-cost fallback do
						// not run.
						log.error("CostPrice4Others getPrice4SCM", e);
						String errmsg = e.getMessage();
						CostPriceResultInfo info = this.getErrorCostPriceResultInfo(errmsg);
						info.setPriceschemeId(priceSchemeId);
						info.setPricedimension(priceDimension);
						info.setPriceobject(priceobject);
						calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
								entryId_calCostLogvalueMap, currentCostPriceTypeName));
						CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
						throw e;
					}
				}

				// Built again so the fallback sees every parameter row; it also refreshes
				// entryIdCurrencyIdMap used when converting fallback results.
				Set<Long> needCostPriceEntryIds = new HashSet<>();
				// 构造目标分录
				DataSet destCostRecordDS = this.createDestDataSetByParmsMap(parmList, needCostPriceEntryIds);
				if (destCostRecordDS == null) {
					CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
					return null;
				}

				try {
					// Fills rows with no price yet; isInt makes the fallback use the same key form
					// as the scheme results.
					referenceCostFallback(destCostRecordDS, result, isInt, System.currentTimeMillis() - methodStartTime);
				} finally {
					destCostRecordDS.close();
				}

				CostPriceLogHelper.saveCalCostLogDys(calCostLogDys, null);
				return result;
			}
		}

		return null;

	}

	/**
	 * 参考成本取价（支持int与long类型的rowindex）
	 * 
	 * @param destCostRecordDS
	 * @param result
	 * @param isInt
	 *            是否为int类型 true = int
	 * @param time
	 */
	private void referenceCostFallback(DataSet destCostRecordDS, Map<Object, Map<String, Object>> result, boolean isInt,
			long time) {
		// Gathers candidates from a copy so the caller's dataset stays usable and can be closed by
		// the caller.
		ReferenceCostHelper refCostHelper = new ReferenceCostHelper();
		Map<Long, Long> entryCostAccountMap = new HashMap<>(16);
		Map<Long, Long> entryMaterialMap = new HashMap<>(16);
		Map<Long, Date> entryBookDateMap = new HashMap<>(16);
		DataSet origCopy = destCostRecordDS.copy();

		List<Long> costRecordEntryIds = new ArrayList<>(16);
		try {
			for (Row row : origCopy) {
				Long entryId = row.getLong("entryid");
				Object entryIdObj = entryId;
				// The lookup key must have the same type as the keys built from scheme results.
				// Example: row 7 priced as Integer 7 is not found by Long 7L and would be priced
				// again.
				if (isInt) {
					entryIdObj = entryId.intValue();
				}
				if (result.containsKey(entryIdObj)) {
					continue;
				}

				Long costAccountId = row.getLong("costaccount");
				Long materialId = row.getLong("material");
				Date bookDate = row.getDate("bookdate");
				// Rows lacking a cost account or material stay unpriced and get no log row.
				if (costAccountId == null || materialId == null) {
					continue;
				}

				entryCostAccountMap.put(entryId, costAccountId);
				entryMaterialMap.put(entryId, materialId);
				entryBookDateMap.put(entryId, bookDate);

				costRecordEntryIds.add(entryId);
			}
		} finally {
			origCopy.close();
		}
		if (entryCostAccountMap.isEmpty()) {
			return;
		}
		Map<Long, CostPriceResultInfo> refResults = refCostHelper.batchGetReferenceCost(entryCostAccountMap,
				entryMaterialMap, entryBookDateMap, null, true);

		// Each reference-cost result is stamped with the shared scheme id and dimension, the last
		// values left in those fields.
		if (refResults != null && !refResults.isEmpty()) {
			for (CostPriceResultInfo priceResultInfo : refResults.values()) {
				priceResultInfo.setPriceschemeId(priceSchemeId);
				priceResultInfo.setPricedimension(priceDimension);
				Map<String, Object> valueMap = entryId_calCostLogvalueMap.get(priceResultInfo.getEntryId());
				if (valueMap != null && !valueMap.isEmpty()) {
					calCostLogDys.addAll(CostPriceLogHelper.buildCostPriceLogByResult(priceResultInfo, valueMap, time));
				}

			}
		} else {
			// A single failure info is logged against every candidate entry when reference cost
			// returns nothing.
			CostPriceResultInfo info = this.getErrorCostPriceResultInfo(
					ResManager.loadKDString("单据同步取价失败，不满足获取“参考成本”的过滤条件，请检查记账日期，成本账簿，物料是否满足条件",
							"CostPrice4Others_6", "fi-cal-business"));
			info.setPriceschemeId(this.priceSchemeId);
			info.setPricedimension(this.priceDimension);
			info.setPriceobject(this.priceobject);
			this.calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
					this.entryId_calCostLogvalueMap, ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business")));
		}

		if (refResults == null || refResults.isEmpty()) {
			return;
		}

		// Currency for these rows comes from entryIdCurrencyIdMap, last refreshed by the
		// createDestDataSetByParmsMap call made just before this fallback.
		Map<Object, Map<String, Object>> resultMap = this
				.getResultMapByCostPriceResultInfo(refResults.values().toArray(new CostPriceResultInfo[0]), isInt);
		for (Map.Entry<Object, Map<String, Object>> entry : resultMap.entrySet()) {
			Map<String, Object> refResult = entry.getValue();
			result.put(entry.getKey(), refResult);
		}
	}

	/**
	 * Converts results to row index to cost-element price maps: a detail result contributes its
	 * sub-element unit cost map as is, and any other result contributes one value under a fixed
	 * element key.
	 */
	private Map<Integer, Map<Long, BigDecimal>> getResultMapByCostPriceResultInfo(CostPriceResultInfo[] resultInfos) {
		Map<Integer, Map<Long, BigDecimal>> map = new HashMap<>(16);
		for (CostPriceResultInfo resultInfo : resultInfos) {
			Long entryId = resultInfo.getEntryId();
			if (resultInfo.isDetail()) {
				// intValue keeps the low 32 bits, so the key matches the caller's row index only
				// when the entry id came from an Integer row index.
				map.put((entryId).intValue(), resultInfo.getCostSubElementUnitcostMap());
			} else {
				Map<String, BigDecimal> entryUnitcostMap = resultInfo.getEntryUnitcostMap();
				BigDecimal actualcost = BigDecimal.ZERO;
				// Takes whichever value the map's iterator returns first; an empty map leaves the
				// price at zero.
				if (!entryUnitcostMap.isEmpty()) {
					actualcost = entryUnitcostMap.values().iterator().next();
				}
				Map<Long, BigDecimal> detailMap = new HashMap<>(4);
				detailMap.put(773175233367685120L, actualcost);// 成本要素 实际成本
				map.put((entryId).intValue(), detailMap);

			}
		}

		return map;
	}

	/**
	 * Converts results to row maps in Integer or Long key form. Each map holds unitactualcost
	 * (detail results only), the entry unit cost fields, unit and currency.
	 */
	private Map<Object, Map<String, Object>> getResultMapByCostPriceResultInfo(CostPriceResultInfo[] resultInfos,
			boolean isInt) {
		Map<Object, Map<String, Object>> map = new HashMap<>(16);
		for (CostPriceResultInfo resultInfo : resultInfos) {
			Long entryId = resultInfo.getEntryId();
			Map<String, BigDecimal> entryUnitcostMap = resultInfo.getEntryUnitcostMap();
			Map<String, Object> resmap = new HashMap<>(4);
			Object id = entryId;
			if (isInt) {
				id = entryId.intValue();
			}
			if (resultInfo.isDetail()) {
				resmap.put("unitactualcost", resultInfo.getTotalUnitCost());
			}
			// putAll runs after unitactualcost is set, so a same-named key in the entry unit cost
			// map replaces the detail total.
			resmap.putAll(entryUnitcostMap);

			resmap.put("unit", resultInfo.getBaseunit());
			// Looked up with the key in its chosen Integer or Long form; a currency map keyed with
			// the other type would give a null currency.
			resmap.put("currency", entryIdCurrencyIdMap.get(id));
			map.put(id, resmap);

		}
		return map;
	}

	/**
	 * 根据参数组装 目标分录
	 * 
	 * @param parms
	 *            参数
	 * @param needCostPriceEntryIds
	 *            需要取价的entryids
	 * @return DataSet 目标分录org
	 */
	private DataSet createDestDataSetByParmsMap(List<Map<String, Object>> parms, Set<Long> needCostPriceEntryIds) {

		// Keyed by rowIndex, so a repeated rowIndex keeps only the last parameter map.
		Map<Object, Map<String, Object>> paramsMap = new HashMap<>(16);
		for (Map<String, Object> parm : parms) {
			Object rowIndex = parm.get("rowIndex");
			paramsMap.put(rowIndex, parm);
		}

		// A new helper for every call, so dimension state from the previous scheme or call is not
		// reused.
		this.priceDimensionHelperNew = new PriceDimensionHelperNew(paramsMap, costPriceRangeHelper);
		// 获取已经填充过的分录
		needCostPriceEntryIds.addAll(priceDimensionHelperNew.getEntryids());

		// Replaced on each call; the isInt result builder reads whatever this call stored.
		entryIdCurrencyIdMap = priceDimensionHelperNew.getEntryIdCurrencyIdMap();

		return priceDimensionHelperNew.createDestDataSet();

	}

	/**
	 * 成本取价配置状态启用
	 * 
	 * @param q
	 * @return
	 */
	public boolean isHasEnablePriceScheme(QFilter q) {
		// Works on a copy, so the caller's filter is left unchanged, unlike getPriceScheme.
		QFilter filter = q.copy().and("enable", "=", "1");
		boolean isHasEnablePrice = QueryServiceHelper.exists("cal_pricescheme", filter.toArray());
		return isHasEnablePrice;
	}

	/**
	 * 获取启用的取价配置
	 * 
	 * @param q
	 * @return
	 */
	private DynamicObject[] getPriceScheme(QFilter q) {
		// Appends to the caller's filter in place; calling this twice with the same q adds the
		// enable condition twice.
		q.and("enable", "=", "1");
		DynamicObject[] priceSchemes = BusinessDataServiceHelper.load("cal_pricescheme", getSchemeSelectFields(),
				q.toArray());
		if (priceSchemes != null && priceSchemes.length != 0) {
			// priceobject comes from the first scheme in load order, before any reranking by the
			// caller.
			priceobject = priceSchemes[0].getString("priceobject");
		}else{
			// With no scheme, priceobject is recovered from the filter text so the callers can
			// still choose the reference-cost path.
			extractPriceobjectFromFilter(q);
			return null;
		}

		return priceSchemes;
	}
	
	/**
	 * 未匹配到取价配置时，从过滤条件中解析取价对象
	 * @param q
	 */
	private void extractPriceobjectFromFilter(QFilter q) {
		// Takes the first single-quoted value after the text priceobject. Example: for text
		// containing priceobject = 'X' the value is X; without a closing quote priceobject keeps
		// its old value.
		String filterStr = q.toString();
		String pri = "priceobject";
		int idx = filterStr.indexOf(pri);
		if (idx >= 0){
			int start = filterStr.indexOf("'", idx);
			int end = filterStr.indexOf("'", start + 1);
			if (start >= 0 && end >= 0){
				priceobject = filterStr.substring(start + 1, end);
			}
		}
	}

	/**
	 * 执行异常时返回的取价结果
	 * 
	 * @param errmsg
	 * @return
	 */
	private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg) {
		// The info has no entry id; callers set scheme, dimension and priceobject, and the log
		// helper spreads it over the entry list it is given.
		CostPriceResultInfo info = new CostPriceResultInfo();
		info.setSuccess(false);
		String errorMsg = String.format(ResManager.loadKDString("未取到价格。原因为：%1$s。", "CostPriceHelper_1", "fi-cal-business"), errmsg);
		info.setErrMsg(errorMsg);
		return info;
	}

	/**
	 * @param costRecordIds 
	 * 
	 * @param schemeNum
	 * @param priceDimension
	 * @param needCostPriceEntryIds
	 * @param destCostRecordDS
	 * @param entryentitys
	 * @param currentSchemePriceInfoMap
	 * @param schemeId          取价配置
	 * @param priceScheme 
	 */
	private void getPriceBySchemeRow(Long[] costRecordIds, String schemeNum, String priceDimension,
			Set<Long> needCostPriceEntryIds, DataSet destCostRecordDS, DynamicObjectCollection entryentitys,
			Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, Long schemeId, DynamicObject priceScheme) {
		// 按取价维度 获取取价来源数据
		for (DynamicObject schemeRow : entryentitys) {

			// Rebuilt for each scheme row from needCostPriceEntryIds, which shrinks as earlier
			// rows price entries, so failure logs name only entries still unpriced.
			Set<Long> needLogEntryIds = new HashSet<>(16);
			needLogEntryIds.addAll(needCostPriceEntryIds);
			String costPriceNum = schemeRow.getString("costprice");
			// 外部选择的取价配置
			if (this.singleCostPriceNum != null && !this.singleCostPriceNum.equals(costPriceNum)) {
				continue;
			}
			// 过滤出能够命中某一个取价范围的分录
			destCostRecordDS = this.costPriceRangeHelper.rangeFilter(destCostRecordDS, priceScheme);

			// Priority level per destination entry, as the range helper computed it during
			// rangeFilter; it is only logged here.
			Map<Long, Integer> destEntryIdPriceLevel = this.costPriceRangeHelper.getDestEntryId_priceLevel();
			log.info("CostPrice4Others-进行取价【" + schemeNum + " : " + schemeRow.getString("costprice")
					+ "】优先级判定分录数据" + destEntryIdPriceLevel);

			// keySet is a live view of the result map, so it also reflects results added by
			// earlier rows of this scheme.
			Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
			if (!currentHasPriceEntryIds.isEmpty()) {
				// Drops already priced entries from the work list and the destination rows.
				// Example: rows 1 and 2 priced entries 5 and 6, so row 3 queries sources only for
				// the remaining entries.
				needCostPriceEntryIds.removeAll(currentHasPriceEntryIds);
				// 对于日志记录分录在这里也过滤，如果一条取价配置取得都是价格则不需要继续循环了
				needLogEntryIds.removeAll(currentHasPriceEntryIds);

				destCostRecordDS = destCostRecordDS
						.where(new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
			}

			Set<Long> materialIds = new HashSet<Long>(16);
			Set<Long> costAccountIds = new HashSet<Long>(16);
			Set<String> divideBasisStrSet = new HashSet<String>(16);
			Set<String> dimensionStrSet = new HashSet<String>(16);
			Set<Long> destEntryIds = new HashSet<Long>(16);// 后续查询源记录需要的分录条件
			// The copy is read to build the source-query keys; the original dataset is narrowed
			// again below.
			DataSet destDSCopy = destCostRecordDS.copy();
			for (Row row : destDSCopy) {
				Long calorg = row.getLong("calorg");

				// 判断核算组织是否“同步单据成本价”，且不同步到本系统
				if (isSyncCostPriceAndNotCalorg(calorg)) {
					// Skipped rows contribute nothing to the source query and are cut from the
					// destination rows by the in-filter below.
					continue;
				}
				materialIds.add(row.getLong("material"));
				costAccountIds.add(row.getLong("costaccount"));
				divideBasisStrSet.add(row.getString("dividebasis"));
				dimensionStrSet.add(row.getString("caldimension"));
				destEntryIds.add(row.getLong("entryid"));

				Date bookdate = row.getDate("bookdate");
				Long bizbillid = row.getLong("bizbillid");
				if (bizbillid != null && bizbillid.compareTo(0L) != 0) {
					bizBillIds.add(bizbillid);
				}
				if (bookdate != null && (maxBoodate == null || (maxBoodate != null && maxBoodate.before(bookdate)))) {
					maxBoodate = bookdate;
				}
				// 初始化 优先级值
				Long entryId = row.getLong("entryid");
				// Every remaining entry gets a starting priority before this row can price it.
				this.costPriceRangeHelper.initDestEntryId_priceLevel(entryId);

			}
			// No entry left, either all priced or all excluded by org settings, so the remaining
			// scheme rows are not processed at all.
			if (destEntryIds.isEmpty()) {
				break;
			} else {
				destCostRecordDS = destCostRecordDS.where(new QFilter("entryid", "in", destEntryIds).toString());
			}
			// Prepares this scheme row's source side before either the plugin or the source-query
			// path runs.
			this.prepareSrcDataSet(schemeRow);

			if (StringUtils.isNotEmpty(this.costPricePlugin)) {
				// With a plugin configured, the plugin fills the result map instead of the source
				// dataset being queried.
				handleCostPricePlugin(needCostPriceEntryIds, costRecordIds, currentSchemePriceInfoMap);
				// A failure is logged only when the whole result map is still empty, not per
				// unpriced entry.
				if (currentSchemePriceInfoMap.isEmpty()) {
					CostPriceResultInfo info = this.getErrorCostPriceResultInfo(String
							.format(ResManager.loadKDString("取价插件：“%1$s” 未返回价格", "CostPrice4Others_2", "fi-cal-business"),
									costPricePlugin));
					info.setPriceschemeId(priceScheme.getLong("id"));
					info.setPricedimension(priceDimension);
					info.setPriceobject(this.priceobject);
					this.calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info,
							new ArrayList<>(needLogEntryIds), entryId_calCostLogvalueMap, null));
					needLogEntryIds.removeAll(needCostPriceEntryIds);
				}

			} else {
				// 根据源核心获取条件构造源DataSet
				DataSet srcDataSet = this.getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds,
						maxBoodate, schemeId);
				// An empty source for this row moves on to the next row without a failure log.
				if (srcDataSet == null || srcDataSet.copy().isEmpty()) {
					continue;
				}

				String costPriceType = getCostPriceType(schemeRow);
				// Price type C takes prices straight from source rows whose srcentryid is renamed
				// to entryid, so no dimension matching is done.
				if ("C".equals(costPriceType)) {
					srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,bookdate,baseunit,"
							+ currentSrcVarsStr);

					handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
				} else {
					// 普通的核算成本记录汇总分录取价
					DataSet destDsCopyForPrice = destCostRecordDS.copy();
					// 处理取价维度
					this.handlePriceDimension(priceDimension, destDsCopyForPrice, srcDataSet, divideBasisStrSet,
							dimensionStrSet, costPriceType, currentSchemePriceInfoMap, schemeNum);

					// The failure is logged only when nothing at all has been priced under this
					// scheme so far.
					if (currentSchemePriceInfoMap.isEmpty()) {
						CostPriceResultInfo info = this.getErrorCostPriceResultInfo(ResManager.loadKDString(
								"取价来源数据根据取价维度未返回价格，请检查取价维度对应的维度值是否匹配", "CostPrice4Others_4", "fi-cal-business"));
						info.setPriceschemeId(priceScheme.getLong("id"));
						info.setPricedimension(priceDimension);
						info.setPriceobject(this.priceobject);
						this.calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info,
								new ArrayList<>(needLogEntryIds), entryId_calCostLogvalueMap,
								schemeRow.getString("pricedisplay")));
					}
				}

			}

			// Updates entry priorities from the results so far, before the next scheme row is
			// filtered by range.
			this.costPriceRangeHelper.setDestEntryId_priceLevel(currentSchemePriceInfoMap, priceScheme);

		}
	}

	/**
	 * 仅参考成本兜底取价（指定单据/分录）
	 */
	private CostPriceResultInfo[] doReferenceCostFallback(List<Long> costRecordEntryIds, Long[] costRecordIds) {
		// Null when the destination query returns nothing; the dataset is closed in every case
		// once reference cost has run.
		DataSet destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);
		if (destCostRecordDS == null) {
			return null;
		}
		try {
			Map<Long, CostPriceResultInfo> refMap = new HashMap<>(16);
			referenceCostFallback(destCostRecordDS, refMap);
			// An empty map means reference cost priced nothing; the failure log row has already
			// been added by referenceCostFallback.
			if (refMap.isEmpty()) {
				return null;
			}
			log.info("CostPrice4Others-参考成本兜底取价结束，结果:" + refMap.toString());
			return refMap.values().toArray(new CostPriceResultInfo[0]);
		} finally {
			destCostRecordDS.close();
		}
	}

	/**
	 * 仅参考成本兜底取价（指定单据/分录）—— Map 版本
	 */
	private Map<Long, CostPriceResultInfo> doReferenceCostFallbackMap(List<Long> costRecordEntryIds, Long[] costRecordIds) {
		// Same as doReferenceCostFallback but returns the entry id map itself.
		DataSet destCostRecordDS = this.getDestCostRecordDS(costRecordEntryIds, costRecordIds);
		if (destCostRecordDS == null) {
			return null;
		}
		try {
			Map<Long, CostPriceResultInfo> refMap = new HashMap<>(16);
			referenceCostFallback(destCostRecordDS, refMap);
			if (refMap.isEmpty()) {
				return null;
			}
			log.info("CostPrice4Others-参考成本兜底取价结束，结果:" + refMap.toString());
			return refMap;
		} finally {
			destCostRecordDS.close();
		}
	}

	/**
	 * 参考成本兜底取价
	 */
	private void referenceCostFallback(DataSet destCostRecordDS, Map<Long, CostPriceResultInfo> schemePriceInfoMap) {
		ReferenceCostHelper refCostHelper = new ReferenceCostHelper();
		// 成本账簿
		Map<Long, Long> entryCostAccountMap = new HashMap<>(16);
		// 物料
		Map<Long, Long> entryMaterialMap = new HashMap<>(16);
		// 记账日期
		Map<Long, Date> entryBookDateMap = new HashMap<>(16);

		// Works on a copy, so the caller keeps ownership of the original dataset and closes it.
		DataSet origCopy = destCostRecordDS.copy();
		List<Long> costRecordEntryIds = new ArrayList<>(16);
		try {
			for (Row row : origCopy) {
				Long entryId = row.getLong("entryid");
				// Entries already priced by a scheme keep that price and are not sent to reference
				// cost.
				if (schemePriceInfoMap.containsKey(entryId)) {
					continue;
				}
				Long costAccountId = row.getLong("costaccount");
				Long materialId = row.getLong("material");
				Date bookDate = row.getDate("bookdate");
				// Rows lacking a cost account or material are neither priced nor logged.
				if (costAccountId == null || materialId == null) {
					continue;
				}

				entryCostAccountMap.put(entryId, costAccountId);
				entryMaterialMap.put(entryId, materialId);
				entryBookDateMap.put(entryId, bookDate);

				costRecordEntryIds.add(entryId);
			}
		} finally {
			origCopy.close();
		}
		if (entryCostAccountMap.isEmpty()) {
			return;
		}

		Map<Long, CostPriceResultInfo> refResults = refCostHelper.batchGetReferenceCost(entryCostAccountMap,
				entryMaterialMap, entryBookDateMap, null, true);

		if (refResults != null && !refResults.isEmpty()) {
			log.info("CostPrice4Others-参考成本兜底取价结束，结果:" + refResults.toString());

			for (Map.Entry<Long, CostPriceResultInfo> entry : refResults.entrySet()) {
				CostPriceResultInfo refResult = entry.getValue();
				refResult.setPriceobject(this.priceobject);
				// Adds each reference-cost result under its entry id with the current priceobject,
				// so later stamping and logging treat it like a scheme result.
				schemePriceInfoMap.put(entry.getKey(), refResult);
				log.info("CostPrice4Others-参考成本兜底取价成功 entryId=" + entry.getKey()
						+ ", price=" + refResult.getTotalUnitCost());
			}
		} else {
			// One failure info is logged against every candidate entry when reference cost returns
			// nothing.
			CostPriceResultInfo info = this.getErrorCostPriceResultInfo(
					ResManager.loadKDString("单据同步取价失败，不满足获取“参考成本”的过滤条件，请检查记账日期，成本账簿，物料是否满足条件",
							"CostPrice4Others_6", "fi-cal-business"));
			info.setPriceschemeId(this.priceSchemeId);
			info.setPricedimension(this.priceDimension);
			info.setPriceobject(this.priceobject);
			this.calCostLogDys.addAll(CostPriceLogHelper.buildFailCostPriceLogByResult(info, costRecordEntryIds,
					this.entryId_calCostLogvalueMap, ResManager.loadKDString("参考成本", "ReferenceCostHelper_0", "fi-cal-business")));
		}

	}

	/**
	 * 如果是同步成本价格的核算组织，只对启用了界面“取价状态”（同步成本价格）才应该获取价格
	 * 
	 * @param calorg
	 * @return
	 */
	private boolean isSyncCostPriceAndNotCalorg(Long calorg) {
		// The org setting matters only when priceobject is C; other price objects never skip a row
		// here.
		if ("C".equals(this.priceobject)) {
			Boolean syncCostPrice = this.calOrg2SyncCostPrice.get(calorg);
			// The parameter is read once per org and cached for later rows and calls.
			if (syncCostPrice == null) {
				syncCostPrice = (Boolean) ParamsHelper.getAppParam(calorg, "isgetprice");
				this.calOrg2SyncCostPrice.put(calorg, syncCostPrice);
			}
			// Returns true, meaning skip this row, when the org's isgetprice flag is false.
			return !syncCostPrice;
		}

		return false;
	}

	/**
	 * 获取目标数据
	 * 
	 * @param costRecordEntryIds
	 * @param costRecordIds
	 * @return 业务单据ID/核算成本记录分录ID/物料/成本核算维度/取价维度字段值
	 */
	private DataSet getDestCostRecordDS(List<Long> costRecordEntryIds, Long[] costRecordIds) {
		// Entry ids are always filtered; record header ids are added only when given and
		// non-empty.
		QFilter qbill = new QFilter("entry.id", "in", costRecordEntryIds);
		if (costRecordIds != null && costRecordIds.length != 0) {
			qbill.and("id", "in", costRecordIds);
		}
		// Keeps rows whose calbilltype is OUT or whose entry.ispresent is 0; other rows never
		// reach pricing.
		qbill.and((new QFilter("calbilltype", "=", "OUT")).or("entry.ispresent", "=", "0"));
		DataSet destDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				this.selectFields("dest"), qbill.toArray(), null);

		return destDataSet;
	}

	/**
	 * 获取满足取价配置单据过滤条件的目标数据，并将costRecordEntryIds重写为命中的分录
	 * 
	 * @param bizBillType
	 *            业务单据类型
	 * @param billFilter
	 *            取价配置的单据过滤条件
	 * @param costRecordIds
	 * @param costRecordEntryIds
	 * @return
	 */
	private DataSet getDestCostRecordDS(String bizBillType, String billFilter, Long[] costRecordIds,
			List<Long> costRecordEntryIds) {

		Set<Long> curBizBillIds = new HashSet<>(16);

		// Reads the business bill ids behind the requested records and entries, so the scheme's
		// bill filter can be applied to those bills only.
		QFilter costRecF = new QFilter("id", "in", costRecordIds);
		costRecF.and("entry.id", "in", costRecordEntryIds);
		// 获取指定记录对应的业务单据id集合
		DataSet bizBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "bizbillid",
				costRecF.toArray(), null);
		for (Row row : bizBillDs) {
			curBizBillIds.add(row.getLong("bizbillid"));
		}

		QFilter bizBillFilter = new QFilter("id", "in", curBizBillIds);

		// 取价配置的过滤条件 对本次业务单据进行二次筛选
		if (StringUtils.isNotEmpty(billFilter)) {

			// The scheme's bill filter is stored as JSON; it is turned into a QFilter against the
			// metadata of the business bill entity.
			FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizBillType);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			bizBillFilter.and(filterBuilder.getQFilter());
		}

		// 最终符合过滤条件业务单据分录Id
		Set<Long> matchBizBillEntryIds = new HashSet<>(16);
		// 获取取价配置中分两key 业务单据对应的分录的ID
		Set<String> entryKeyS = SynBizBillHelper.getAllEntryKeys(bizBillType, true);
		Set<String> entryIdKeys = new HashSet<>(16);
		StringBuilder selSb = new StringBuilder(16);
		// Builds the select list, e.g. entry keys a and b give "a.id,b.id", so every entry table's
		// id is read in one query.
		for (String entryKey : entryKeyS) {
			String entryIdKey = entryKey + ".id";
			entryIdKeys.add(entryIdKey);
			selSb.append(entryIdKey).append(",");
		}

		if (selSb.length() > 0) {
			selSb.deleteCharAt(selSb.length() - 1);
		}

		// 根据取价配置中的过滤条件调整满足配置的业务单据分录ID集合
		DataSet bizBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizBillType, selSb.toString(),
				bizBillFilter.toArray(), null);
		try {
			for (Row row : bizBillDS) {
				for (String entryIdKey : entryIdKeys) {
					// Each business bill row contributes one id per entry key, so the set may also
					// hold ids from several entry tables.
					matchBizBillEntryIds.add(row.getLong(entryIdKey));
				}

			}
		} finally {
			if (bizBillDS != null) {
				bizBillDS.close();
			}
		}

		// No matching business bill entry means no destination rows; the caller treats null as a
		// failed scheme.
		if (matchBizBillEntryIds.isEmpty()) {
			return null;
		}

		QFilter destDsFilter = new QFilter("id", "in", costRecordIds);
		destDsFilter.and("entry.id", "in", costRecordEntryIds);
		// Only cost-record entries linked to a matched business bill entry stay, under the same
		// OUT or ispresent = 0 rule as the plain query.
		destDsFilter.and(new QFilter("entry.bizbillentryid", "in", matchBizBillEntryIds));
		destDsFilter.and((new QFilter("calbilltype", "=", "OUT")).or("entry.ispresent", "=", "0"));

		Set<Long> needCostPriceEntryIds = new HashSet<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				this.selectFields("dest"), destDsFilter.toArray(), null);
		// Reads a copy, so the returned dataset is still unread for the caller.
		for (Row row : dataSet.copy()) {
			Long costRecEntryId = row.getLong("entryid");
			needCostPriceEntryIds.add(costRecEntryId);
		}
		// 过滤满足条件的核算记录分录
		costRecordEntryIds.clear();
		costRecordEntryIds.addAll(needCostPriceEntryIds);

		return dataSet;
	}

	/**
	 * 设置是否为预核算取价,（取价状态取“预核算取价”）
	 * @param preCal 
	 */
	public void setPreCal(boolean preCal) {
		// Read only by the array-returning getPrice4MoveAddAverage, where it decides which log
		// rows are saved.
		this.preCal = preCal;
	}
}
