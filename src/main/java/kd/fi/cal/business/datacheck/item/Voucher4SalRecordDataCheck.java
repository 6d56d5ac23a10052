/*
 * Narrows the shared cost-record voucher check to sale write-off records by supplying the business
 * filter, voucher type, date field, write-off type and drill-down page parameters that the base
 * flow reads.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 销售结转-凭证衔接异常
 */
public class Voucher4SalRecordDataCheck extends VoucherBaseDataCheck {

	@Override
	protected QFilter getBizQFilter() {
		// Only records whose bizentityobject is among the entity numbers configured under
		// outsplitebiztype are checked.
		Set<String> saleBills = CommonSettingHelper.getBizEntityNumbers("outsplitebiztype");
		QFilter saleQFilter = new QFilter("bizentityobject", "in", saleBills);
		saleQFilter.and("writeoffstatus", "=", "A");
		saleQFilter.and("billstatus", "=", "C");// 审核
		saleQFilter.and("writeofftype", "=", "B");
		saleQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);//核算成本不等于0
		return saleQFilter;
	}

	@Override
	protected String getCheckVoucherType() {
		return "D";
	}

	@Override
	protected String getDateName() {
		return "writeoffdate";// 核销日期
	}

	@Override
	protected Map<String, Object> desc_link_sp_param() {
		Map<String, Object> param = new HashMap<>();
		param.put("pagetype", "E");
		param.put("sqlQuery", "true");
		param.put("isShowTitle", "true");
		param.put("caption", getCaption("E"));
		return param;
	}

	@Override
	protected String getWriteOffType() {
		// The base class uses this to look up the minimum book date for the bookdate bound.
		return "S";
	}
}
