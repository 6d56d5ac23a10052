/*
 * Returns the inbound and outbound bill type id sets, plus a map of named bill type id sets.
 */
package kd.sdk.fi.cal.extpoint.costrecord;

import java.util.Map;
import java.util.Set;

/**
 * 扩展点 FI_CAL_GROUPBILLTYPEEX_EXCLUDE：生成集团成本记录的单据类型
 */
public interface ICalSynGroupBillEx {

    Set<Long> getGenCoRecordInBilltype();

    Set<Long> getGenCoRecordOutBilltype();

    Map<String, Set<Long>> getGenCoRecordBilltypeMap();
}
