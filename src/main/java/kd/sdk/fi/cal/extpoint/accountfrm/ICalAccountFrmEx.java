/*
 * Returns a list of maps, each linking one source bill to a voucher.
 */
package kd.sdk.fi.cal.extpoint.accountfrm;

import java.util.List;
import java.util.Map;

/**
 * 扩展点 FI_CAL_ACCOUNTFRM_EX：对账时补充源单与凭证的对应（键 entity、voucherid、sourcebillid）
 */
public interface ICalAccountFrmEx {

    List<Map<String, Object>> getSourceBillVoucherInfo();
}
