/*
 * Builds a text key from a material, a range id and the range's configured field values, with an
 * underscore after each value. Two comma-separated field lists are used: rangeAndDivideStr, only
 * for ranges in emptyRanges, and rangeAndDimenSionStr. Field values come from a function supplied
 * by the caller. The dataset map functions share the same appendValues and toText rules, so keys
 * built from rows and keys built from adjustment entries are in the same text form.
 */
package kd.fi.cal.business.process.inner;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * 前期成本调整的维度key：物料_核算范围_[空范围时各划分依据值_]各核算维度值_，每个值后接“_”，
 * 基础资料取id，空值记为0。出库成本记录（PrevCalRangeFunction 的 dimstr）与成本调整单分录用同一格式
 */
public class PreDimBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> emptyRanges;

    private final Map<Long, String> rangeAndDivideStr;

    private final Map<Long, String> rangeAndDimenSionStr;

    public PreDimBuilder(Set<Long> emptyRanges, Map<Long, String> rangeAndDivideStr,
            Map<Long, String> rangeAndDimenSionStr) {
        this.emptyRanges = emptyRanges;
        this.rangeAndDivideStr = rangeAndDivideStr;
        this.rangeAndDimenSionStr = rangeAndDimenSionStr;
    }

    /** 成本调整单分录的维度key，字段按实体上所在位置从表头或分录取值 */
    public String creataAdjustDimKey(MainEntityType adjEntityType, DynamicObject costAdjustInfo,
            DynamicObject costAdjustEntry) {
        Long rangeId = toLong(costAdjustEntry.get("calrange"));
        return buildDimKey(costAdjustEntry.get("material"), rangeId, field -> {
            IDataEntityProperty property = adjEntityType.findProperty(field);
            // A field declared on an entry type is read from the entry, and any other field from
            // the head. A field not present on the chosen object gives null, which toText turns
            // into 0.
            DynamicObject dyc = property != null && property.getParent() instanceof EntryType ? costAdjustEntry
                    : costAdjustInfo;
            return dyc.getDataEntityType().getProperties().containsKey(field) ? dyc.get(field) : null;
        });
    }

    String buildDimKey(Object material, Long rangeId, Function<String, Object> fieldValue) {
        StringBuilder sb = new StringBuilder();
        // For example, material 100 with a null range and no field lists for that range gives
        // "100_0_".
        sb.append(toText(material)).append('_').append(rangeId == null ? 0L : rangeId).append('_');
        if (emptyRanges.contains(rangeId)) {
            appendValues(sb, rangeAndDivideStr.get(rangeId), fieldValue);
        }
        appendValues(sb, rangeAndDimenSionStr.get(rangeId), fieldValue);
        return sb.toString();
    }

    static void appendValues(StringBuilder sb, String fields, Function<String, Object> fieldValue) {
        if (fields == null) {
            return;
        }
        // Blank items and surrounding spaces are dropped, so the list "a, ,b" reads only fields a
        // and b.
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                sb.append(toText(fieldValue.apply(field.trim()))).append('_');
            }
        }
    }

    /**
     * A reference object is replaced by its primary key. Null or blank text becomes "0", so every
     * field still takes a slot and positions in the key stay aligned.
     */
    static String toText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? "0" : text;
    }

    static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Long.valueOf throws NumberFormatException when the text is not a whole number.
        return value == null ? null : Long.valueOf(value.toString());
    }
}
