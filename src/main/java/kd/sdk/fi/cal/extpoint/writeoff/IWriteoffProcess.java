/*
 * Given an entity, bill ids and write-off record ids, returns one date per bill id.
 */
package kd.sdk.fi.cal.extpoint.writeoff;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 扩展点 FI_CAL_WRITEOFF：核销时单据的记账日期（单据 id → 日期）
 */
public interface IWriteoffProcess {

    Map<Long, Date> getWriteOffBillDateMap(String entity, Set<Long> billIds, Set<Long> wfRecIds);
}
