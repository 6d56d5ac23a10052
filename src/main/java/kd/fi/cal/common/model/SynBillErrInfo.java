/*
 * Holds one bill-sync error. The type is fixed at construction, the message can be rewritten
 * later, and the link info is set only by the three-argument constructor, so it stays null
 * otherwise.
 */
package kd.fi.cal.common.model;

/**
 * 单据同步的错误：错误类型、信息及联查
 */
public class SynBillErrInfo {

    private final String errorType;

    private String errorMsg;

    private LogLinkInfo linkInfo;

    public SynBillErrInfo(String errorType, String errorMsg) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public SynBillErrInfo(String errorType, String errorMsg, LogLinkInfo linkInfo) {
        this(errorType, errorMsg);
        this.linkInfo = linkInfo;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public LogLinkInfo getLinkInfo() {
        return linkInfo;
    }
}
