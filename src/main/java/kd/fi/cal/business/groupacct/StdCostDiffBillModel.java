/*
 * Holds one standard cost difference adjustment bill while it is built in memory, as positional
 * value arrays ready for batch inserts. There is a head row, a localized head row, entry rows
 * keyed by cost record entry id, and counters for entry and detail sequence numbers. A flag
 * records whether any sub-element difference is non-zero, so bills whose flag is never set can be
 * dropped before saving.
 */
package kd.fi.cal.business.groupacct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 核算标准成本差异调整单数据实体对象
 */
public class StdCostDiffBillModel implements Serializable {
    // 头结构key值
    private String headKey = "";
    // 表头数组
    private Object[] headers;
    // 表头多语言数组
    private Object[] headers_l;
    // 表体数组
    private Map<String, Object[]> entrys = new HashMap<>(16);
    // 分录明细
    private Map<String, Object[]> details = new HashMap<>(16);
    // 分录起始行号
    private Integer entrySeq = 1;
    // 分录明细行号
    private Map<String, Integer> detailSeqs = new HashMap<>(16);
    // 存在差异金额不为0的子要素
    private Boolean hasSubEleNotZero = Boolean.FALSE;

    public String getHeadKey() {
        return headKey;
    }

    public void setHeadKey(String headKey) {
        this.headKey = headKey;
    }

    public Object[] getHeaders() {
        return headers;
    }

    public void setHeaders(Object[] headers) {
        this.headers = headers;
    }

    public Object[] getHeaders_l() {
        return headers_l;
    }

    public void setHeaders_l(Object[] headers_l) {
        this.headers_l = headers_l;
    }

    public Map<String, Object[]> getEntrys() {
        return entrys;
    }

    public void setEntrys(Map<String, Object[]> entrys) {
        this.entrys = entrys;
    }

    public Map<String, Object[]> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object[]> details) {
        this.details = details;
    }

    /**
     * Next sequence number to give a new entry. It starts at 1 and is raised by one each time an
     * entry is created for this bill.
     */
    public Integer getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(Integer entrySeq) {
        this.entrySeq = entrySeq;
    }

    /**
     * Last detail sequence number used per entry key. A missing key means the entry has no detail
     * yet, so its first detail gets 1.
     */
    public Map<String, Integer> getDetailSeqs() {
        return detailSeqs;
    }

    public void setDetailSeqs(Map<String, Integer> detailSeqs) {
        this.detailSeqs = detailSeqs;
    }

    /**
     * Once set to true by a non-zero sub-element amount, the builder never sets it back to false.
     */
    public void setHasSubEleNotZero(Boolean hasSubEleNotZero) {
        this.hasSubEleNotZero = hasSubEleNotZero;
    }

    public Boolean getHasSubEleNotZero() {
        return hasSubEleNotZero;
    }

}
