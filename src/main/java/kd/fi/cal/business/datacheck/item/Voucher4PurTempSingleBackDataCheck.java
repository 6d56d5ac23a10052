/*
 * Selects audited, non-initial purchase and outsourced-in cost records cleared on bill arrival
 * that are partly written off, have no temporary-voucher flag and carry non-zero actual cost.
 * These feed the base voucher check by writeoffdate, and linked queries open page type B.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * @Description : 外购入库退货单生成凭证数据校验
 */
public class Voucher4PurTempSingleBackDataCheck extends VoucherBaseDataCheck{

	//筛选条件：核销状态=B（部分核销），非初始化，非临时凭证
	@Override
	protected QFilter getBizQFilter() {

		Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));

		// Only bill-arrival clearing is included; partly written-off records cleared at period
		// start fall to the check that filters on BEGINPERIODCLEAR.
		QFilter bizQFilter = new QFilter("dischargetype", "in",
				new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
		bizQFilter.and("bizentityobject", "in", purBills);
		bizQFilter.and("writeoffstatus", "=", "B");
		bizQFilter.and("billstatus", "=", "C");
		bizQFilter.and("isinitbill", "=", Boolean.FALSE);
		bizQFilter.and("istempvoucher", "=", Boolean.FALSE);
		bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);

		return bizQFilter;
	}


	/** 凭证生成取数的日期字段 **/
	@Override
	protected String getDateName() {
		return "writeoffdate";
	}

	@Override
	protected boolean isScmBizFinParamCheckEnabled() {
		return true;
	}

	@Override
	protected String getCheckVoucherType() {
		// 不限定凭证类型
		return null;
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
