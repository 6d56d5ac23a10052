/*
 * Plain holder for one group relation setting: the source and target bill types, the sub-element
 * and cost column strings, and a map from bill to its main group field. All values are set through
 * setters, and the getters return the stored references as they are.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.List;
import java.util.Map;

/**
 * 核销成组关系配置：源/目标单据类型、成组成本子要素及成本项、各单据的成组主字段
 */
public class WfGroupRelationConfig {
    private List<String> srcBillTypes;
    private List<String> tgtBillTypes;
    private String subElements;
    private String costColumn;
    /**
     * Keyed by bill, with each bill's main group field as the value. The getter returns this same
     * map instance.
     */
    private Map<String, String> billMainFieldMap;

    public List<String> getSrcBillTypes() {
        return srcBillTypes;
    }

    public void setSrcBillTypes(List<String> srcBillTypes) {
        this.srcBillTypes = srcBillTypes;
    }

    public List<String> getTgtBillTypes() {
        return tgtBillTypes;
    }

    public void setTgtBillTypes(List<String> tgtBillTypes) {
        this.tgtBillTypes = tgtBillTypes;
    }

    public void setSubElements(String subElements) {
        this.subElements = subElements;
    }

    public void setCostColumn(String costColumn) {
        this.costColumn = costColumn;
    }

    public Map<String, String> getBillMainFieldMap() {
        return billMainFieldMap;
    }

    public void setBillMainFieldMap(Map<String, String> billMainFieldMap) {
        this.billMainFieldMap = billMainFieldMap;
    }
}
