/*
 * Supplies one extra QFilter to add to the write-off query.
 */
package kd.sdk.fi.cal.extpoint.writeoff;

import kd.bos.orm.query.QFilter;

/**
 * 扩展点 FI_CAL_WRITEOFF_QFILTER：核销取成本记录的附加过滤
 */
public interface ICalWriteOffFilter {

    QFilter getExtQfilter();
}
