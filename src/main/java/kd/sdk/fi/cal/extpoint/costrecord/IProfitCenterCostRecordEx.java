/*
 * Returns a boxed Boolean, so an implementation may answer null.
 */
package kd.sdk.fi.cal.extpoint.costrecord;

/**
 * 扩展点 FI_CAL_PROFITCENTER_COSTRECORD：利润中心入库是否使用外购成本带入规则
 */
public interface IProfitCenterCostRecordEx {

    Boolean isUseStandardFallback();
}
