/*
 * Supplies the base voucher check with audited purchase or outsourced-in cost records cleared on
 * bill arrival, with write-off type B, write-off status A, the temporary-voucher flag set and
 * non-zero actual cost. These are checked against type C vouchers dated by writeoffdate.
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
public class Voucher4PurBackDataCheck extends VoucherBaseDataCheck{

	@Override
	protected QFilter getBizQFilter() {

		Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		// Outsourced-in entity numbers are merged in, so both business types fall under this
		// check.
		purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));

		QFilter bizQFilter = new QFilter("dischargetype", "in",
				new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
		bizQFilter.and("bizentityobject", "in", purBills);
		bizQFilter.and("writeofftype", "=", "B");
		bizQFilter.and("writeoffstatus", "=", "A");
		bizQFilter.and("billstatus", "=", "C");
		bizQFilter.and("istempvoucher", "=", Boolean.TRUE);
		bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);
		return bizQFilter;
	}

	/** 检查的凭证类型，为了校验凭证明细是否存在 **/
	@Override
	protected String getCheckVoucherType() {
		return "C";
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

	/**
	 * 单据查询右键的参数
	 */
	@Override
	protected Map<String, Object> desc_link_sp_param() {
		Map<String, Object> param = new HashMap<>();
		// Page type and caption both use C, the same code as the checked voucher type; keep them
		// aligned when changing either.
		param.put("pagetype", "C");
		param.put("sqlQuery", "true");
		param.put("isShowTitle", "true");
		param.put("caption", getCaption("C"));
		return param;
	}

	@Override
	protected String getWriteOffType() {
		return "I";
	}
}
