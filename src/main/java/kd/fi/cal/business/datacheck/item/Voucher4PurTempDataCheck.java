/*
 * Reports opening-period purchase and outsourced-in cost records that are only partly written off
 * and still lack a type B voucher. For each cost account, the filter uses that account's period.
 * It keeps audited records cleared at period start, booked and written off by the period end, with
 * non-zero actual cost and a write-off end period that is unset or later than the current one. The
 * per-account inputs are merged and deduplicated. Voucher-less records are then found and narrowed
 * through DapNCheckHelper, and each remaining one becomes an exception carrying its org, account
 * and bill numbers.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DapNCheckHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description : 外购期初入库单对应暂估单是否完成暂估——校验该暂估单生成的凭证是否存在
 */
public class Voucher4PurTempDataCheck extends VoucherBaseDataCheck {

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		List<ExceptionObj> exceptionObjs = new LinkedList<>();

		//取出成本账簿对应的财务期间
		Map<Long, DynamicObject> accountPeriodMap = getAccountPeriodMapByParam(param);

		// An empty account-period map ends the check with no exceptions.
		if(accountPeriodMap == null || accountPeriodMap.isEmpty()){
			return exceptionObjs;
		}

		//1. 采购类业务单据条件
		Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
		QFilter purQFilter = new QFilter("bizentityobject", "in", purBills);

		//2. 循环筛选抛出校验错误成本记录数据集
		List<OrmInput> allAccountIOs = new ArrayList<>(accountPeriodMap.size());

		for (Map.Entry<Long, DynamicObject> accountEntry : accountPeriodMap.entrySet()) {
			Long costAccountId = accountEntry.getKey();
			DynamicObject period = accountEntry.getValue();
			Date endDate = period.getDate("enddate");
			// The period end is passed through getDayEndTime before the <= tests, so bookdate and
			// writeoffdate are both compared against the same adjusted bound.
			endDate = DateUtils.getDayEndTime(endDate);

            //期初暂估类型 and 部分核销 and（核销结束期间为空 or 核销结束期间 > 当前财务期间）
            QFilter bizQFilter = new QFilter("dischargetype", "=", DischargeTypeEnum.BEGINPERIODCLEAR.getValue());
            bizQFilter.and("billstatus", "=", "C");
            bizQFilter.and("bookdate", "<=", endDate);
            bizQFilter.and("writeoffdate", "<=", endDate);
            bizQFilter.and("writeoffstatus", "in", new String[]{"B"});  //B部分核销
            bizQFilter.and("costaccount", "=", costAccountId);
            bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);
            // A write-off end period of 0 counts as unset. The OR built on endPeriodQ1 keeps
            // records whose end period is 0 or an id greater than this period's id, e.g. with
            // period id 5, the values 0 and 6 pass and 5 fails.
            QFilter endPeriodQ1 = new QFilter("writeoffendperiod", "=", 0L);
            QFilter endPeriodQ2 = new QFilter("writeoffendperiod", ">", period.getLong("id"));
            endPeriodQ1.or(endPeriodQ2);

            // endPeriodQ1 now holds the whole OR group and sits in the filter array beside the
            // other two filters, so it narrows the same query.
            OrmInput accountIO = new OrmInput(this.getClass().getName(),  "cal_costrecord_subentity",
                    "id,billno,costaccount.number as accountnum,calorg.number as orgnum",
                    new QFilter[]{purQFilter, bizQFilter, endPeriodQ1});
            allAccountIOs.add(accountIO);
        }

		Algo algo = Algo.create(this.getClass().getName());
		//获取全部数据
		DataSet recordDataSet = algo.createDataSet(allAccountIOs.toArray(new OrmInput[allAccountIOs.size()]));
		// Grouping on every selected field removes duplicate rows before the voucher lookup.
		recordDataSet = recordDataSet.groupBy(recordDataSet.getRowMeta().getFieldNames()).finish();
		//过滤出没凭证的成本记录
		Set<Long> noVoucherIdSet = filterNoVoucherRecord(recordDataSet.copy(), "B");
		// filterNoVoucherRecord received a copy, so recordDataSet is still unread here; an empty
		// id set returns before the DapN step.
		if(noVoucherIdSet.isEmpty()){
			return exceptionObjs;
		}

		// 过滤已被dapN掉的数据
		DapNCheckHelper dapNCheckHelper = new DapNCheckHelper(param.getCalorg());
		dapNCheckHelper.setBillId(noVoucherIdSet);
		recordDataSet =  dapNCheckHelper.filterVouDapN4CostRec(recordDataSet);

		String errorMessage = ResManager.loadKDString("核算组织 ：%1$s；成本账簿：%2$s；单据编号：%3$s",
				"VoucherBaseDataCheck_1",
				"fi-cal-business", new Object[0]);

		for(Row row: recordDataSet){
			Long recordId = row.getLong("id");
			// Only ids in the no-voucher set are reported, whatever else the DapN-filtered dataset
			// still holds.
			if (noVoucherIdSet.contains(recordId)) {
				ExceptionObj exceptionObj = new ExceptionObj(recordId, "cal_costrecord_subentity");
				exceptionObj.setDescription(String.format(errorMessage, row.getString("orgnum"), row.getString("accountnum"), row.getString("billno")));
				exceptionObjs.add(exceptionObj);
			}

		}

		return exceptionObjs;
	}

	//取数在collectExceptionObj中实现
	@Override
	protected QFilter getBizQFilter() {
		return null;
	}

	/** 检查的凭证类型，为了校验凭证明细是否存在 **/
	@Override
	protected String getCheckVoucherType() {
		// The literal B passed to filterNoVoucherRecord above is separate from this value; keep
		// the two in step.
		return "B";
	}

	/**
	 * 单据查询右键的参数
	 */
	@Override
	protected Map<String, Object> desc_link_sp_param() {
		Map<String, Object> param = new HashMap<>();
		param.put("pagetype", "B");
		param.put("sqlQuery", "true");
		param.put("isShowTitle", "true");
		param.put("caption", getCaption("B"));
		return param;
	}
}
