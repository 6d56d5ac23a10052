/*
 * Finds cost records in the current period that have no generated voucher, per cost account, and
 * turns each one into an ExceptionObj. collectExceptionObj resolves each account's current period
 * and builds one cost-record query per account from getCommonDateFilter plus the subclass business
 * filter. It then merges and dedupes the rows and drops records that have vouchers via
 * filterNoVoucherRecord. The remaining rows pass through DapNCheckHelper and, where a subclass
 * enables it, collectScmBizFinParamSkipIds, whose ids are reported with a skip mark and their own
 * message. Subclasses steer the check through the null-returning hooks for date field, business
 * filter, voucher type and write-off type.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DapNCheckHelper;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.enums.EstimateBookModeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmBizFinanceParamHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;

/**
 * 基于财务核算组织+成本账簿的异常的信息收集策略
 */
public class VoucherBaseDataCheck extends DataEntityDataCheck {

	private static final Log logger = LogFactory.getLog(VoucherBaseDataCheck.class);

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

		List<ExceptionObj> exceptionObjs = new LinkedList<>();

		// A null or empty map means no cost account was found, so nothing is checked and an empty
		// list is returned.
		Map<Long, DynamicObject> accountPeriodMap = getAccountPeriodMapByParam(param);// 获取成本账簿的当前期间对象
		if (accountPeriodMap == null || accountPeriodMap.isEmpty()) {
			return exceptionObjs;
		}
		QFilter bizQFilter = getBizQFilter();
		List<OrmInput> allAccountIOs = new ArrayList<>(accountPeriodMap.size());
		for (Map.Entry<Long, DynamicObject> accountEntry : accountPeriodMap.entrySet()) {
			Long costAccountId = accountEntry.getKey();
			DynamicObject period = accountEntry.getValue();
			QFilter dateAndAccountQ = getCommonDateFilter(costAccountId, period, getDateName());
			// Each account gets its own date range because each account may sit in a different
			// current period; the subclass filter is ANDed in as a second QFilter.
			OrmInput accountIO = new OrmInput(this.getClass().getName(),"cal_costrecord_subentity",
					"id,billno,costaccount.number as accountnum,calorg as calorgid,calorg.number as orgnum,dischargetype", new QFilter[] { dateAndAccountQ, bizQFilter });
			allAccountIOs.add(accountIO);
		}
		Algo algo = Algo.create(this.getClass().getName());
		// All per-account inputs are read as one data set, so rows from every account go through
		// the same steps.
		DataSet sourceDataSet = algo.createDataSet(allAccountIOs.toArray(new OrmInput[allAccountIOs.size()]));
		DataSet recordDataSet = sourceDataSet;

		// Grouping on every selected field collapses identical rows, so a record is reported at
		// most once even if the query returned it more than once.
		recordDataSet = recordDataSet.groupBy(recordDataSet.getRowMeta().getFieldNames()).finish();// 去重
		DataSet groupedDataSet = recordDataSet;
		// The copy is iterated here so recordDataSet stays available for the DAPN filter and the
		// report loop; bizFinCopy follows the same pattern.
		DataSet noVoucherCopy = recordDataSet.copy();
		Set<Long> newNoVoucherSet = filterNoVoucherRecord(noVoucherCopy, getCheckVoucherType());//查询分录是否生成凭证分录
		noVoucherCopy.close();

		// When every record has a voucher there is nothing to report, and the data sets are closed
		// before the early return.
		if(newNoVoucherSet.isEmpty()){
			groupedDataSet.close();
			sourceDataSet.close();
			return exceptionObjs;
		}

		DapNCheckHelper dapNCheckHelper = new DapNCheckHelper(param.getCalorg());
		// The helper gets the selected calorgs and the unvouchered ids before it filters the rows
		// by its DAPN rules.
		dapNCheckHelper.setBillId(newNoVoucherSet);
		recordDataSet = dapNCheckHelper.filterVouDapN4CostRec(recordDataSet);//考虑DAPN规则
		DataSet bizFinCopy = recordDataSet.copy();
		Set<Long> bizFinSkipIdSet = collectScmBizFinParamSkipIds(bizFinCopy);
		bizFinCopy.close();

		String errorMessage = ResManager.loadKDString("核算组织 ：%1$s；成本账簿：%2$s；单据编号：%3$s",
				"VoucherBaseDataCheck_1", "fi-cal-business", new Object[0]);
		String bizFinSkipMessage = ResManager.loadKDString(
				"核算组织 ：%1$s；成本账簿：%2$s；单据编号：%3$s。供应链业财参数的暂估记账模式=暂估应付，"
						+ "冲回方式为单到冲回和差额调整时，不需要在存货检查采购和委外采购入库单是否生成凭证（由暂估应付负责）。",
				"VoucherBaseDataCheck_2", "fi-cal-business", new Object[0]);

		for (Row row : recordDataSet) {
			Long recordId = row.getLong("id");
			// Rows not in newNoVoucherSet have a voucher and are passed over; a skip id is still
			// reported, but marked and with the message explaining why no voucher is expected.
			if (newNoVoucherSet.contains(recordId)) {
				if (bizFinSkipIdSet.contains(recordId)) {
					ExceptionObj skipObj = new ExceptionObj(recordId, "cal_costrecord_subentity");
					skipObj.setDescription(String.format(bizFinSkipMessage, row.getString("orgnum"),row.getString("accountnum"),row.getString("billno")));
					skipObj.markScmBizFinSkip();
					exceptionObjs.add(skipObj);
					continue;
				}
				ExceptionObj exceptionObj = new ExceptionObj(recordId, "cal_costrecord_subentity");
				exceptionObj.setDescription(String.format(errorMessage,row.getString("orgnum"),row.getString("accountnum"),row.getString("billno")));
				exceptionObjs.add(exceptionObj);
			}
		}
		recordDataSet.close();
		groupedDataSet.close();
		sourceDataSet.close();
		return exceptionObjs;

	}

	/**
	 * 查询需要按业财参数跳过检查的记录id
	 */
	protected Set<Long> collectScmBizFinParamSkipIds(DataSet dataSet) {
		Set<Long> skipIds = new HashSet<>();
		// The base check never skips, because isScmBizFinParamCheckEnabled returns false unless a
		// subclass overrides it.
		if (!isScmBizFinParamCheckEnabled()) {
			return skipIds;
		}
		try {
			// With the business-finance parameter switched off, every non-null record id in the
			// set is skipped.
			if (!ScmBizFinanceParamHelper.isBizFinParamEnabled()) {
				for (Row row : dataSet) {
					Long recordId = row.getLong("id");
					if (recordId != null) {
						skipIds.add(recordId);
					}
				}
				if (!skipIds.isEmpty()) {
					logger.warn("业财参数日志 VoucherBaseDataCheck#collectScmBizFinParamSkipIds: scmbizfin disabled, skip all, skipCount="
							+ skipIds.size());
				}
				return skipIds;
			}
			Set<Long> orgIds = new HashSet<>();
			Map<Long, Long> recordOrgMap = new HashMap<>(16);
			Map<Long, String> recordDischargeMap = new HashMap<>(16);
			for (Row row : dataSet) {
				Long recordId = row.getLong("id");
                Long orgId = row.getLong("calorgid");
                String dischargeType = row.getString("dischargetype");
				// Records with no org or with org 0 stay out of both maps and so are never
				// skipped.
				if (recordId != null && orgId != null && orgId != 0L) {
					orgIds.add(orgId);
					recordOrgMap.put(recordId, orgId);
					recordDischargeMap.put(recordId, dischargeType);
				}
			}
			if (orgIds.isEmpty()) {
				return skipIds;
			}
			Map<Long, String> modeMap = ScmBizFinanceParamHelper.queryEstimateBookMode(orgIds);
			Set<Long> estimateApOrgs = new HashSet<>();
			for (Map.Entry<Long, String> entry : modeMap.entrySet()) {
				if (EstimateBookModeEnum.ESTIMATE_AP.getValue().equals(entry.getValue())) {
					estimateApOrgs.add(entry.getKey());
				}
			}
			if (estimateApOrgs.isEmpty()) {
				return skipIds;
			}
			for (Map.Entry<Long, Long> entry : recordOrgMap.entrySet()) {
				Long recordId = entry.getKey();
				Long orgId = entry.getValue();
				// For example, record 1 in an ESTIMATE_AP org with another discharge type is
				// skipped, record 2 in the same org with BEGINPERIODCLEAR is reported normally,
				// and record 3 in an org with a different mode is reported normally.
				if (!estimateApOrgs.contains(orgId)) {
					continue;
				}
				String dischargeType = recordDischargeMap.get(recordId);
				if (!DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
					skipIds.add(recordId);// 不跳过期初差异调整冲回的单据
				}
			}
			if (!skipIds.isEmpty()) {
				logger.warn("业财参数日志 VoucherBaseDataCheck#collectScmBizFinParamSkipIds: " + ResManager.loadKDString("供应链业财参数的暂估记账模式=暂估应付，冲回方式为单到冲回和差额调整时，不需要在存货检查采购和委外采购入库单是否生成凭证。",
						"VoucherBaseDataCheck_3", "fi-cal-business", new Object[0]) + " skipCount=" + skipIds.size());
			}
			return skipIds;
		} catch (Exception ex) {
			logger.warn("业财参数日志 VoucherBaseDataCheck#collectScmBizFinParamSkipIds: failed", ex);
			return new HashSet<>();
		}
	}

	protected boolean isScmBizFinParamCheckEnabled() {
		return false;
	}
	/**
	 * 财务核算组织+成本账簿下公用的日期filter
	 * @param costAccountId 成本账簿
	 * @param currentPeriod 当前期间
	 * @param dateName  日期字段名
	 * @return
	 */
	protected QFilter getCommonDateFilter(Long costAccountId, DynamicObject currentPeriod, String dateName){
		Date beginDate = currentPeriod.getDate("begindate");// 期间开始范围
		Date endDate = currentPeriod.getDate("enddate");// 期间结束范围
		// Both period bounds are inclusive.
		QFilter q = new QFilter("costaccount", "=", costAccountId);
		q.and(dateName, ">=", beginDate);
		q.and(dateName, "<=", endDate);
		//核销时取的开启核算账期日
		Date minBookDate = WriteOffServerHelper.getMinBookDateByPurAccountId(costAccountId, currentPeriod.getLong("id"), getWriteOffType());
		// The bookdate lower bound is added only when the write-off helper finds a minimum book
		// date for this account, period and getWriteOffType, and a date field name is set.
		if(minBookDate==null || StringUtils.isEmpty(dateName)){
			return q;
		}
		q.and("bookdate", ">=", minBookDate);
		return q;
	}
	/**
	 * 查询没有生成凭证的业务单据
	 * @param dataSet
	 * @param voucherType
	 * @return
	 */
	protected Set<Long> filterNoVoucherRecord(DataSet dataSet, String voucherType) {
		Set<Long> costRecordIdSet = new HashSet<>();
		for (Row row : dataSet) {
			costRecordIdSet.add(row.getLong("id"));
		}

		// An empty id set returns at once, so no voucher query is run with an empty in-list.
		if(costRecordIdSet.isEmpty()){
            return costRecordIdSet;
        }
		// 查询涉及的记录中是否有生成的凭证
		{
			// A null voucher type drops the type condition, so a voucher of any type counts as
			// generated.
			QFilter[] q = voucherType == null ? new QFilter[0] : new QFilter[] { new QFilter("vouchertype", "=", voucherType) };
			QFilter inQFilter = new QFilter("costrecordid", "in", costRecordIdSet);
			DataSet vouDs = new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(),
					"cal_voucher",
					"id,costrecordid,voucherid",
					q,
					null,
					inQFilter);
			// 排除有关联成本单据的凭证分录
			for (Row info : vouDs) {
				// For example, ids {1, 2, 3} with voucher rows for record 2 leave {1, 3}; several
				// vouchers for one record only remove it once.
				costRecordIdSet.remove(info.getLong("costrecordid"));
			}
		}
		return costRecordIdSet;
	}

	/**
	 * 获取查询条件传入的成本账簿-期间map
	 * @param param 数据检查公用核查数据集
	 * @return
	 */
	protected Map<Long, DynamicObject> getAccountPeriodMapByParam(DataCheckParam param){
		// 获取列表查询条件中选择的账簿,查询对应是当前期，否则，查当前开启核算期间
		Set<Long> accountIdSet = getCostAccountIdSet(param);

		// Returns null rather than an empty map; collectExceptionObj treats both the same way.
		if (accountIdSet == null || accountIdSet.isEmpty()) {
			return null;
		}

		// 获取成本账簿对应的当前期间
		return PeriodHelper.getCurrentPeriods(accountIdSet);
	}
	/**
	 * 获取成本账簿
	 * @param param
	 * @return
	 */
	private Set<Long> getCostAccountIdSet(DataCheckParam param) {
		Set<Long> accountIdSet = param.getCostAccount();
		Set<Long> orgIdSet = param.getCalorg();
		// 查询条件未选择成本账簿，查询成本账簿
		if(accountIdSet == null || accountIdSet.isEmpty()) {
			// 启用的
			QFilter accountQ = new QFilter("enable", "=", "1");
			if(orgIdSet != null && !orgIdSet.isEmpty()) {
				accountQ.and("calorg", "in", orgIdSet);
			}
			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
					accountQ.toArray());
			accountIdSet = new HashSet<>(16);
			for(DynamicObject costAccount:costAccounts) {
				accountIdSet.add(costAccount.getLong("id"));
			}
		}
		// When the param already holds accounts, that same set is returned as is.
		return accountIdSet;
	}

	/**
	 * 获取日期字段名
	 * @return
	 */
	protected String getDateName() {
		// Subclasses return the field that places a record in the period, such as writeoffdate for
		// sales.
		return null;
	}

	/**
	 * 方法描述：返回检查对象的业务条件
	 * <p>
	 * 系统扩展点
	 *
	 * @return
	 */
	protected QFilter getBizQFilter() {
		// Subclasses return the condition that picks which cost records are checked; it is ANDed
		// with the per-account date filter.
		return null;
	}

	/**
	 * 方法描述：返回凭证类型
	 * <p>
	 * 系统扩展点
	 *
	 * @return
	 */
	protected String getCheckVoucherType() {
		// A null voucher type means a voucher of any type counts in filterNoVoucherRecord.
		return null;
	}

	@Override
	public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
		return null;
	}

	/**
	 * 获取业务单据类型
	 * @return
	 */
	@Override
	protected String getDataEntityType() {
		// Matches the entity queried in collectExceptionObj and the entity named on every
		// ExceptionObj.
		return "cal_costrecord_subentity";
	}
	/**
	 * 获取查询的字段
	 * @return
	 */
	@Override
	protected Set<String> getSelectedFields() {
		return null;
	}

	/**
	 * 核销明细类型，用于查核销起始日期
	 * @return
	 */
	protected String getWriteOffType() {
		// Passed to WriteOffServerHelper.getMinBookDateByPurAccountId; a null date from that
		// helper drops the bookdate bound.
		return null;
	}
}
