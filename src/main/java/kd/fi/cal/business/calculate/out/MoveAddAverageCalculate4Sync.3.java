package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;

public class MoveAddAverageCalculate4Sync {

	private String caldimensionStr;

	/**
	 * Cost account id to the period id used for new reports.
	 */
	private Map<Long, Long> periodMap = new HashMap<>(8);

	/**
	 * Reports built in this run, keyed by the group key of their rows.
	 */
	private Map<String, DynamicObject> rptMap = new HashMap<>();

	/**
	 * Next sequence of each stored report, filled by cacheRptInfo.
	 */
	private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap<>(16);

	private Map<Long, Long> rptIdPeriodDbMap = new HashMap<>(16);


	/**
	 * 根据明细数据构建计算报告并缓存到 rptMap
	 */
	private void cacheRpt(DataSet detailDataSet,String[] onFields, boolean isEmptyRange) {

		char innerSplit = '_';//分隔符
		String outSplit = "&";//评估域key+计算维度之间的分隔符


		Set<Long> rptSet = new HashSet<>();// 存储已生成的计算报告
		// Iterates a copy so the original dataset is still available for the build loop below;
		// this pass only collects the report ids already stored.
		for (Row row : detailDataSet.copy()) {
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			if (calrptid != 0) {
				rptSet.add(calrptid);
			}
		}

		DynamicObject[] rptInfos = BusinessDataServiceHelper.load(rptSet.toArray(),
				MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
		/**
		 * 将已经生成的计算报告转成map key:id(主键) value :计算报告
		 */
		Map<Object, DynamicObject> rptCacheMap = new HashMap<>(rptInfos.length);
		for (DynamicObject info : rptInfos) {
			rptCacheMap.put(info.getPkValue(), info);
		}
		IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");

		// 循环滚动中的明细数据,构建计算报告
		for (Row row : detailDataSet) {
			String key = getGroupKey(row, onFields, false);
			// 取出计算报告
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			long costaccount = row.getLong("costaccount");
			long material = row.getLong("material");
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			long calOrgId = row.getLong("calorgid");
			long calRangeId = row.getLong("calrange");
			String dividebasisStr = row.getString("dividebasisstr");
			String caldimensionStr = row.getString("caldimensionstr");
			String divideBasisValue = "";
			StringBuilder divideBasisValueSB = new StringBuilder();
			String caldimensionValue = "";
			StringBuilder caldimensionValueSB = new StringBuilder();

			if (StringUtils.isNotEmpty(dividebasisStr)) {

				String[] divideBasiss = dividebasisStr.split(",");
				for (String field : divideBasiss) {
					// 如果是核算维度的分组内容是空字符串，用 # 代替
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					divideBasisValueSB.append(value).append(innerSplit);
				}
				// Drops the trailing separator, e.g. values "A" and "" give "A_#_" and then "A_#".
				divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
			}
			// 维度值本身含分隔符时改用 _@, 连接
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				String dimensionConnector = String.valueOf(innerSplit);
				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					// The connector is chosen for the whole value before appending, so one row
					// never mixes "_" and "_@,".
					if (value.contains(String.valueOf(innerSplit))) {
						dimensionConnector = "_@,";
						break;
					}
				}
				for (String field : caldimensionStr.split(",")) {
					// 如果是核算维度的分组内容是空字符串，用 # 代替
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					caldimensionValueSB.append(value).append(dimensionConnector);
				}
				// Unlike the divide basis value, the trailing connector is kept, e.g. "P1_T2_", or
				// "P_1_@,T2_@," when a value contains "_".
				caldimensionValue = caldimensionValueSB.toString();

			}

			// 未生成计算报告
			if (!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)) {
				DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
				rptInfo.set("costaccount", costaccount);
				rptInfo.set("calorg", calOrgId);
				// Period comes from periodMap by cost account; it is null when the account has no
				// entry.
				rptInfo.set("period", periodMap.get(costaccount));

				rptInfo.set("material", material);
				rptInfo.set("dividebasis", dividebasisid);
				rptInfo.set("caldimension", caldimensionid);
				rptInfo.set("calrange", calRangeId);
				// The divide basis value is stored only for an empty range; otherwise the field is
				// left unset.
				if(isEmptyRange){
				rptInfo.set("dividebasisvalue", divideBasisValue);}
				rptInfo.set("caldimensionvalue", caldimensionValue);
				rptInfo.set("costdomainkey", getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));

				// 核算维度数据设置进计算报告
				if (StringUtils.isNotEmpty(caldimensionStr)) {
					for (String field : caldimensionStr.split(",")) {
						Object valueObj = row.get(field);
						if (valueObj != null) {
							String value = String.valueOf(valueObj);
							// Only these four dimension fields are copied onto the report; other
							// field names are ignored.
							if ("assist".equals(field)) {
								rptInfo.set(field, value);
							} else if ("configuredcode".equals(field)) {
								rptInfo.set(field, value);
							} else if ("project".equals(field)) {
								rptInfo.set(field, value);
							} else if ("tracknumber".equals(field)) {
								rptInfo.set(field, value);
							}
						}

					}
				}
				// 设置计算报告类型
				rptInfo.set("accounttype", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				rptInfo.set("caltime", TimeServiceHelper.now());
				rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
				rptInfo.set("calstatus", "A");
				rptInfo.set("id", idGenerator.getId());
				rptMap.put(key, rptInfo);
			} else {
				// 存在计算报告
				DynamicObject rptInfo = rptCacheMap.get(calrptid);
				// A report loaded from the database wins over one cached under the same key.
				if (rptInfo == null) {
					rptInfo = rptMap.get(key);
				}
				if (rptInfo != null) {
					// 计算依据值以 & 隔开，已包含时不再追加
					if (isEmptyRange){
						// Appended only when not already contained as a substring, so repeated
						// rows add each value once.
						if( rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0 ){
							rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
						}
					}
					// 相同评估域各自的计算维度值用 & 隔开，值本身含 & 时改用 &@,
					if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
						String outConnector=outSplit;
						// Values that contain "&" are joined with "&@," instead.
						if(caldimensionValue.contains(outSplit)){
							outConnector="&@,";
						}
						rptInfo.set("caldimensionvalue",
									rptInfo.get("caldimensionvalue") + outConnector + caldimensionValue);
					}
					rptInfo.set("caltime", TimeServiceHelper.now());
					rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
					// The domain key is overwritten with the values of the latest row for this
					// report.
					rptInfo.set("costdomainkey",
								getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));
					rptMap.put(key, rptInfo);
				}
			}
		}
	}

	/**
	 * 异步模式下根据明细数据构建计算报告并缓存到 rptMap
	 */
	private void cacheRptByAsynchronous(DataSet detailDataSet,String[] onFields, boolean isEmptyRange) {

		char innerSplit = '_';//分隔符

		// 计算报告ID-计算报告编号
		Map<Long, String> rptId2CalcNumber = new HashMap<>(16);
		// 计算报告ID-单据附件ID
		Map<Long, Long> rptId2FileId = new HashMap<>(16);
		// 循环滚动中的明细数据,构建计算报告
		for (Row row : detailDataSet) {
			String key = getGroupKey(row, onFields, false);
			// 取出计算报告
			long calrptid = row.get("calrptid") == null ? 0 : row.getLong("calrptid");
			// 已生成过的计算报告
			DynamicObject rptDyc = rptMap.get(key);
			// 查询计算报告的编码，存在一条明细数据对应多层的情况，所以缓存查询结果
			if (!rptId2CalcNumber.containsKey(calrptid)) {
				// 异步计算模式下，计算报告要维护编号和文件ID
				try (DataSet rptData = QueryServiceHelper.queryDataSet("kd.fi.cal.business.calculate.out.MoveAddAverageCalculate4Sync.cacheRptByAsynchronous",
						"cal_calculateoutrpt", "calnumber,datafileid", new QFilter("id", "=", calrptid).toArray(), null,
						1)) {
					for (Row rptRow : rptData) {
						// 计算报告-编号
						rptId2CalcNumber.put(calrptid, rptRow.getString("calnumber"));
						// 计算报告-单据附件ID
						rptId2FileId.put(calrptid, rptRow.getLong("datafileid"));
					}
				}
			}

			// 如果计算报告存在，则判断DB中是否存在
			if (rptDyc != null) {
				// For a key already cached, only the stored id, number and file id are rebound
				// from this row; no second report is built.
				if (calrptid != 0L) {// db中存在相同的计算报告
					rptDyc.set("id", calrptid);
					if (rptId2CalcNumber.containsKey(calrptid)) {
						rptDyc.set("calnumber", rptId2CalcNumber.get(calrptid));
					}
					if (rptId2FileId.containsKey(calrptid)) {
						rptDyc.set("datafileid", rptId2FileId.get(calrptid));
					}
				}
				continue;
			}
			// 查到明细数据中字符串对应的字段
			long costaccount = row.getLong("costaccount");
			long material = row.getLong("material");
			long dividebasisid = row.getLong("dividebasis");
			long caldimensionid = row.getLong("caldimension");
			long calOrgId = row.getLong("calorgid");
			long calRangeId = row.getLong("calrange");
			String dividebasisStr = row.getString("dividebasisstr");
			String caldimensionStr = row.getString("caldimensionstr");
			String divideBasisValue = "";
			StringBuilder divideBasisValueSB = new StringBuilder();
			String caldimensionValue = "";
			StringBuilder caldimensionValueSB = new StringBuilder();

			// 计算依据值用 _ 拼接，去掉末尾的分隔符
			if (StringUtils.isNotEmpty(dividebasisStr)) {
				for (String field : dividebasisStr.split(",")) {
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}

					divideBasisValueSB.append(value).append(innerSplit);
				}
				divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
			}
			// 维度值本身含分隔符时改用 _@, 连接
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				String dimensionConnector = String.valueOf(innerSplit);
				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					if (value.contains(String.valueOf(innerSplit))) {
						dimensionConnector = "_@,";
						break;
					}
				}

				for (String field : caldimensionStr.split(",")) {
					String value = row.get(field).toString();
					if (value.trim().isEmpty()) {
						value = "#";
					}
					caldimensionValueSB.append(value).append(dimensionConnector);
				}
				caldimensionValue = caldimensionValueSB.toString();

			}
			// 未生成计算报告数据
			DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
			rptInfo.set("costaccount", costaccount);
			rptInfo.set("calorg", calOrgId);
			rptInfo.set("period", periodMap.get(costaccount));

			rptInfo.set("material", material);
			rptInfo.set("dividebasis", dividebasisid);
			rptInfo.set("caldimension", caldimensionid);
			rptInfo.set("calrange", calRangeId);
			if(isEmptyRange){
			rptInfo.set("dividebasisvalue", divideBasisValue);}
			// 核算维度数据设置进计算报告
			if (StringUtils.isNotEmpty(caldimensionStr)) {
				for (String field : caldimensionStr.split(",")) {
					Object valueObj = row.get(field);
					if (valueObj != null) {
						String value = String.valueOf(valueObj);
						if ("assist".equals(field)) {
							rptInfo.set(field, value);
						} else if ("configuredcode".equals(field)) {
							rptInfo.set(field, value);
						} else if ("project".equals(field)) {
							rptInfo.set(field, value);
						} else if ("tracknumber".equals(field)) {
							rptInfo.set(field, value);
						}
					}

				}
			}
			rptInfo.set("caldimensionvalue", caldimensionValue);
			// 设置计算报告类型
			rptInfo.set("accounttype", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			rptInfo.set("caltime", TimeServiceHelper.now());
			rptInfo.set("calstatus", "A");
			// Holds the stored id, or 0 when the row has none; the final loop replaces 0 with a
			// generated id.
			rptInfo.set("id", calrptid);
			if (rptId2CalcNumber.containsKey(calrptid)) {
				rptInfo.set("calnumber", rptId2CalcNumber.get(calrptid));
			}
			if (rptId2FileId.containsKey(calrptid)) {
				rptInfo.set("datafileid", rptId2FileId.get(calrptid));
			}
			rptInfo.set("operationuser", RequestContext.get().getCurrUserId());
			rptInfo.set("costdomainkey", getDomainKey(costaccount, calRangeId, material, divideBasisValue, caldimensionValue));
			rptMap.put(key, rptInfo);
			// 标记为来自数据库，后续按更新处理
			rptInfo.getDataEntityState().setFromDatabase(true);

		}

		List<DynamicObject> newRptInfoDycs = new ArrayList<>(16);
		Set<Long> calRptIds = new HashSet<>(16);
		for (DynamicObject rptDyc : rptMap.values()) {
			calRptIds.add((Long) rptDyc.getPkValue());
		}
		cacheRptInfo(calRptIds);
		for (DynamicObject rptInfo : rptMap.values()) {
			long rptId = rptInfo.getLong("id");
			Long rptPeriod = rptIdPeriodDbMap.get(rptId);
			Long acctPeriod = periodMap.get(rptInfo.getLong("costaccount"));
			// A missing stored period or account period makes this false, so a nonzero id is kept
			// as an update. Example: stored period 5 and account period 6 give true, and the
			// report is re-created with a new id.
			boolean isRptPeriodLessAcctPeriod = rptPeriod != null && acctPeriod != null && rptPeriod < acctPeriod;

			// 新增 or 取到的期间比方案的期间小，新增
			if (rptId == 0L || isRptPeriodLessAcctPeriod) {
				newRptInfoDycs.add(rptInfo);
			}
		}
		if (newRptInfoDycs.size() > 0) {
			// The generator is sized to the number of reports that need new ids.
			IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt", newRptInfoDycs.size());
			for (DynamicObject newRptInfoDyc : newRptInfoDycs) {
				newRptInfoDyc.set("id", idGenerator.getId());
				// Reverses the from-database mark set above, so these reports are saved as inserts
				// rather than updates.
				newRptInfoDyc.getDataEntityState().setFromDatabase(false);
			}
		}

	}

	/**
	 * 按计算报告ID查询 nextseq 与 period，缓存到 rptIdNextSeqDbMap、rptIdPeriodDbMap
	 */
	private void cacheRptInfo(Set<Long> calRptIds) {

		// Ids absent from the table leave no map entry, including 0.
		QFilter calRptIdsFilter = new QFilter("id", "in", calRptIds);
		try (DataSet rptDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calculateoutrpt", "id,nextseq,period", new QFilter[] { calRptIdsFilter }, null)) {
			for (Row rptD : rptDs) {
				rptIdNextSeqDbMap.put(rptD.getLong("id"), rptD.getInteger("nextseq"));
				rptIdPeriodDbMap.put(rptD.getLong("id"), rptD.getLong("period"));
			}
		}

	}


}
