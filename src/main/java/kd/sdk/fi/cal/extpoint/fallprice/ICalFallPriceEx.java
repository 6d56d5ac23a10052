/*
 * Supplies a string-to-string field map and a hook that sets extra properties on a provision bill.
 */
package kd.sdk.fi.cal.extpoint.fallprice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点 FI_CAL_FALLPRICEEX：跌价准备单的开始日期字段与属性补充
 */
public interface ICalFallPriceEx {

    Map<String, String> getProvBillBeginDateField();

    void extract2ProvBillSetProps(DynamicObject provBill);
}
