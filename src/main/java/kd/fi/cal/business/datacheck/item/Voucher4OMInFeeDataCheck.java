/*
 * Defines the records that the base voucher check expects to carry a type E voucher: audited,
 * non-split cost records of outsourced-in entities, cleared on bill arrival or at period start,
 * with at least one non-zero fee-type cost. bookdate is the date field, and linked queries open
 * page type G.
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
 * @Description : 委外入库单费用生成凭证数据校验
 */
public class Voucher4OMInFeeDataCheck extends VoucherBaseDataCheck{

	@Override
    protected QFilter getBizQFilter() {

        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        QFilter bizQFilter = new QFilter("dischargetype", "in",
                new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue(), DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
        bizQFilter.and("bizentityobject", "in", omInBills);
        bizQFilter.and("issplitcreate", "=", Boolean.FALSE);
        bizQFilter.and("billstatus", "=", "C");

        // 任一费用类成本不为零
        QFilter feeQ = new QFilter("entry.fee", "!=", BigDecimal.ZERO);
        // The four amount tests are ORed, so an entry with fee 0 and resource 5 still matches; the
        // whole group is then ANDed onto bizQFilter.
        feeQ.or("entry.materialcost", "!=", BigDecimal.ZERO);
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
