/*
 * Selects audited purchase and outsourced-in cost records cleared on bill arrival or at period
 * start, with write-off type A, write-off status A, no temporary-voucher flag and non-zero actual
 * cost. These are checked against type A vouchers dated by writeoffdate. The SCM business-finance
 * parameter check is enabled, and the base class is given write-off type I.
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
 * @Description : 外购入库单生成凭证数据校验
 */
public class Voucher4PurStandardDataCheck extends VoucherBaseDataCheck {

    @Override
    protected QFilter getBizQFilter() {

        //1. 采购类业务单据条件
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));

        QFilter bizQFilter = new QFilter("dischargetype", "in",
                new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue(), DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
        bizQFilter.and("bizentityobject", "in", purBills);
        bizQFilter.and("writeofftype", "=", "A");
        bizQFilter.and("writeoffstatus", "=", "A");
        bizQFilter.and("billstatus", "=", "C");
        // The flag must be false here, while the return check requires it true, so no record falls
        // under both checks.
        bizQFilter.and("istempvoucher", "=", Boolean.FALSE);
        bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);

        return bizQFilter;
    }

    /** 检查的凭证类型，为了校验凭证明细是否存在 **/
    @Override
    protected String getCheckVoucherType() {
        return "A";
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
        param.put("pagetype", "A");
        param.put("sqlQuery", "true");
        param.put("isShowTitle", "true");
        param.put("caption", getCaption("A"));
        return param;
    }

    @Override
    protected String getWriteOffType() {
        return "I";
    }
}
