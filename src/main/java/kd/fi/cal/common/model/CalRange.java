/*
 * Holds one costing range read from a loaded record: its account type, costing dimension, divide
 * basis and condition entries. Each entry keeps only the fields that have a value, as strings, and
 * getValidCalRangeEntry returns the first entry whose conditions all match a data row. A range
 * with no entries counts as empty. CostAccount keeps empty and non-empty ranges apart on that
 * basis.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算范围（cal_bd_calrange）：核算方法、核算维度、分摊基准及范围条件分录；没有条件分录的为空范围
 */
public class CalRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long rangeId;

    private final String accountType;

    private final Long calDimensionID;

    private final String caldimension;

    private final List<String> dividebasis;

    private final List<CalRangeEntry> entries = new ArrayList<>();

    /** range 需含 id,accounttype,caldimension(.caldimension),dividebasis(.dividebasis) 及分录 entry */
    public CalRange(DynamicObject range) {
        rangeId = range.getLong("id");
        accountType = range.getString("accounttype");
        DynamicObject calDim = range.getDynamicObject("caldimension");
        // A missing dimension gives id 0 and an empty dimension string rather than null.
        calDimensionID = calDim == null ? 0L : calDim.getLong("id");
        caldimension = calDim == null ? "" : CommonUtils.trimComma(calDim.getString("caldimension"));
        DynamicObject divide = range.getDynamicObject("dividebasis");
        String divideStr = divide == null ? "" : CommonUtils.trimComma(divide.getString("dividebasis"));
        // An empty basis gives a modifiable empty list; otherwise the trimmed text is split on
        // commas, so "a,b" becomes [a, b] in a fixed-size list.
        dividebasis = divideStr.isEmpty() ? new ArrayList<>() : Arrays.asList(divideStr.split(","));
        // Entries keep the collection's order, which decides which entry wins in
        // getValidCalRangeEntry.
        for (DynamicObject entry : range.getDynamicObjectCollection("entry")) {
            entries.add(new CalRangeEntry(entry));
        }
    }

    /** 第一条条件全部满足的分录，没有时返回 null */
    public CalRangeEntry getValidCalRangeEntry(RowX row, RowMeta rowMeta) {
        for (CalRangeEntry entry : entries) {
            if (entry.isValid(row, rowMeta)) {
                return entry;
            }
        }
        return null;
    }

    public Long getRangeId() {
        return rangeId;
    }

    public String getAccountType() {
        return accountType;
    }

    public Long getCalDimensionID() {
        return calDimensionID;
    }

    public String getCaldimension() {
        return caldimension;
    }

    public List<String> getDividebasis() {
        return dividebasis;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * 范围条件分录：分录上有值的维度字段（基础资料取 id）都须与数据行相同
     */
    public static class CalRangeEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Field name to required value, as a string. Reference fields hold their primary key.
         */
        private final Map<String, String> conditions = new HashMap<>(8);

        CalRangeEntry(DynamicObject entry) {
            // Every property of the entry is scanned, so any field added to the entry type becomes
            // a condition once it has a value.
            for (IDataEntityProperty prop : entry.getDataEntityType().getProperties()) {
                String name = prop.getName();
                Object value = entry.get(name);
                if (value instanceof DynamicObject) {
                    // Reference objects are reduced to their primary key, so a row must carry the
                    // id, not the object, to match.
                    value = ((DynamicObject) value).getPkValue();
                }
                // Skips id and seq, plus null, blank and "0" values, so a cleared or zero
                // reference imposes no condition.
                if ("id".equals(name) || "seq".equals(name) || value == null || "".equals(value.toString().trim())
                        || "0".equals(value.toString())) {
                    continue;
                }
                conditions.put(name, value.toString());
            }
        }

        boolean isValid(RowX row, RowMeta rowMeta) {
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                // A condition field missing from the row metadata makes the entry fail rather than
                // be ignored.
                int index = rowMeta.getFieldIndex(condition.getKey(), false);
                // Compares string forms, so a condition "100" matches a row value of 100L.
                if (index < 0 || !condition.getValue().equals(String.valueOf(row.get(index)))) {
                    return false;
                }
            }
            return true;
        }
    }
}
