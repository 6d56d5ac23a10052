/*
 * Finds opening-period purchase and outsourced-in cost records that have no type C voucher and
 * reports each one as an exception. For every cost account and its period, one ORM input selects
 * audited, non-split initial records cleared at period start with non-zero actual cost. The inputs
 * are merged into one dataset and deduplicated. Records without vouchers are then found, the
 * result is narrowed through DapNCheckHelper, and the exception objects are built last.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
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

/**
 * @Description : 外购期初入库退货单对应暂估单是否完成暂估——校验该暂估单生成的凭证是否存在
 * 逻辑：初始化的期初单据且单据状态为已审核，按成本账簿及其期间查找成本记录
 */
public class Voucher4PurBeginBackDataCheck extends VoucherBaseDataCheck {

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		List<ExceptionObj> exceptionObjs = new LinkedList<>();

		//取出成本账簿对应的财务期间
		Map<Long, DynamicObject> accountPeriodMap = getAccountPeriodMapByParam(param);

		// With no cost account and period there is nothing to query, so an empty list is returned
		// before any dataset is built.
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

			QFilter bizQFilter = new QFilter("dischargetype", "in", new String[]{DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
			bizQFilter.and("isinitbill", "=", Boolean.TRUE);
			bizQFilter.and("billstatus", "=", "C");
			bizQFilter.and("issplitcreate", "=", Boolean.FALSE);
			bizQFilter.and("costaccount", "=", costAccountId);
			// Each input is bound to one cost account and the period mapped to it, so different
			// accounts can be checked in different periods.
			bizQFilter.and("period", "=", period.getLong("id"));
			bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);

			OrmInput accountIO = new OrmInput(this.getClass().getName(),  "cal_costrecord_subentity",
					"id,billno,costaccount.number as accountnum,calorg.number as orgnum",
					new QFilter[]{purQFilter, bizQFilter});
			allAccountIOs.add(accountIO);
		}

		Algo algo = Algo.create(this.getClass().getName());
		//获取全部数据
		DataSet recordDataSet = algo.createDataSet(allAccountIOs.toArray(new OrmInput[allAccountIOs.size()]));
		// Grouping on every selected field collapses duplicate rows, so each record id appears
		// once.
		recordDataSet = recordDataSet.groupBy(recordDataSet.getRowMeta().getFieldNames()).finish();
		//过滤出没凭证的成本记录
		Set<Long> noVoucherIdSet = filterNoVoucherRecord(recordDataSet.copy(), "C");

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
			// Only records that are both missing a voucher and still present after the DapN filter
			// are reported.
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
		// collectExceptionObj passes its own literal C to filterNoVoucherRecord instead of calling
		// this method, so a change here does not alter that lookup.
		return "C";
	}

	/**
	 * 单据查询右键的参数
	 */
	@Override
	protected Map<String, Object> desc_link_sp_param() {
		Map<String, Object> param = new HashMap<>();
		param.put("pagetype", "C");
		param.put("sqlQuery", "true");
		param.put("isShowTitle", "true");
		param.put("caption", getCaption("C"));
		return param;
	}
}
