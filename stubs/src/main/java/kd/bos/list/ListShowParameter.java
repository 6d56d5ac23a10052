/* Stand-in for the platform's list page parameter (a plain holder). */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.OpenStyle;

public class ListShowParameter {

    private final OpenStyle openStyle = new OpenStyle();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final Map<String, Object> customParams = new HashMap<>();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private String appId;
    private String billFormId;
    private String caption;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }
}
