/*
 * Holds one bill head's outcome from a filter check: the entries that passed and the distinct
 * reasons others failed. getErrorInfo joins those reasons with newlines, in the order they were
 * first added.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一张业务单据按核算单同步配置过滤条件的检查结果：通过的分录行与未通过的原因
 */
public class FilterResult {

    private final DynamicObject billHead;

    private final List<DynamicObject> validEntries = new ArrayList<>(16);

    /** 同一原因只记一次 */
    private final Set<String> errorInfos = new LinkedHashSet<>(4);

    public FilterResult(DynamicObject billHead) {
        this.billHead = billHead;
    }

    public void addValidEntry(DynamicObject entry) {
        validEntries.add(entry);
    }

    public boolean hasValidEntry() {
        return !validEntries.isEmpty();
    }

    public void appendErrorInfo(String errorInfo) {
        // Null and empty reasons are ignored, so they never show up as blank lines in
        // getErrorInfo.
        if (errorInfo != null && !errorInfo.isEmpty()) {
            errorInfos.add(errorInfo);
        }
    }

    public String getErrorInfo() {
        return String.join("\n", errorInfos);
    }

    public DynamicObject getBillHead() {
        return billHead;
    }
}
