/*
 * Pairs each check result status with the one-letter code stored on result entries and a display
 * name loaded through ResManager from the fi-cal-business resources.
 */
package kd.fi.cal.business.datacheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * 检查结果状态，值存于检查结果分录的 entrystatus；错误(B)和异常(C)使关账、结账检查不通过
 */
public enum ResultStatus {

    WARNING("A"),

    ERROR("B"),

    EXCEPTION("C"),

    SUCCESS("D");

    private final String value;

    ResultStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case WARNING:
                return ResManager.loadKDString("警告", "ResultStatus_0", "fi-cal-business");
            case ERROR:
                return ResManager.loadKDString("错误", "ResultStatus_1", "fi-cal-business");
            case EXCEPTION:
                return ResManager.loadKDString("异常", "ResultStatus_2", "fi-cal-business");
            // SUCCESS is the only constant that reaches the default branch, so a new constant
            // added without its own case would be shown as success.
            default:
                return ResManager.loadKDString("成功", "ResultStatus_3", "fi-cal-business");
        }
    }
}
