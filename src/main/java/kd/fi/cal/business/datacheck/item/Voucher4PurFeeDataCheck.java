/*
 * Selects audited, non-split purchase cost records cleared on bill arrival or at period start
 * whose entries carry any non-zero fee-type cost, for the base check against type E vouchers by
 * bookdate. Unlike the outsourced-in fee check, it tests processcost instead of materialcost and
 * covers only purchase entities.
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
 * @Description : 外购入库单费用生成凭证数据校验
 */
public class Voucher4PurFeeDataCheck extends VoucherBaseDataCheck{

	@Override
	protected QFilter getBizQFilter() {

		Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		QFilter bizQFilter = new QFilter("dischargetype", "in",
				new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue(), DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
		bizQFilter.and("bizentityobject", "in", purBills);
		bizQFilter.and("issplitcreate", "=", Boolean.FALSE);
		bizQFilter.and("billstatus", "=", "C");

		// 任一费用类成本不为零
		QFilter feeQ = new QFilter("entry.fee", "!=", BigDecimal.ZERO);
		// One non-zero amount is enough, e.g. an entry with fee 0 and processcost 3 matches.
		feeQ.or("entry.processcost", "!=", BigDecimal.ZERO);
		feeQ.or("entry.resource", "!=", BigDecimal.ZERO);
		feeQ.or("entry.manufacturecost", "!=", BigDecimal.ZERO);

		return bizQFilter.and(feeQ);

	}

	@Override
	protected String getCheckVoucherType() {
		return "E";
	}

	@Override
	protected String getDateName() {
		return "bookdate";
	}

	/**
	 * 单据查询右键的参数
	 */
	@Override
	protected Map<String, Object> desc_link_sp_param() {
		Map<String, Object> param = new HashMap<>();
		param.put("pagetype", "G");
		param.put("sqlQuery", "true");
		param.put("isShowTitle", "true");
		param.put("caption", getCaption("G"));
		return param;
	}


}
