/* Stand-in for the platform's application-parameter key: app, view type, org and books. */
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;
    private Long acctingBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(null, appId, viewType, orgId, actBookId, null);
    }

    public AppParam(String appNumber, String appId, String viewType, Long orgId, Long actBookId, Long acctingBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
        this.acctingBookId = acctingBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }

    public Long getAcctingBookId() {
        return acctingBookId;
    }
}
