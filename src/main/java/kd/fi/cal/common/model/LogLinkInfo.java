/*
 * Immutable set of values for opening a linked form from a log entry; the filter text is stored
 * and returned unchanged.
 */
package kd.fi.cal.common.model;

/**
 * 业务日志中错误信息的联查：表单、应用、打开方式（list/form）及过滤条件（json）
 */
public class LogLinkInfo {

    private final String formId;

    private final String appId;

    /**
     * Class comment names list or form; the constructor does not check it.
     */
    private final String showType;

    /**
     * Kept as text and never parsed here.
     */
    private final String filter;

    public LogLinkInfo(String formId, String appId, String showType, String filter) {
        this.formId = formId;
        this.appId = appId;
        this.showType = showType;
        this.filter = filter;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public String getShowType() {
        return showType;
    }

    public String getFilter() {
        return filter;
    }
}
