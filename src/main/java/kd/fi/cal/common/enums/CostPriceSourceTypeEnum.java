/*
 * Encodes where an entry's cost price came from as a letter, with a flag telling whether that
 * source counts as designated cost. The static helpers all parse the comma-wrapped multi-source
 * string through split: getCostPriceSourceValue merges and normalises it, and the others pick the
 * last code or turn codes into localised names.
 */
package kd.fi.cal.common.enums;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本价来源（分录 costpricesource，多选：存为 ",A,G,"，最后一个为当前来源）及是否指定成本
 */
public enum CostPriceSourceTypeEnum {
    DOCUMENT_SPECIFICATION("A", "单据指定", "1"),
    STAND_COST_SPECIFICATION("B", "标准成本指定", "1"),
    ACTUAL_COST_SPECIFICATION("C", "指定核算成本", "1"),
    CALCULATE_COST_SPECIFICATION("D", "核算计算", "0"),
    GROUP_COST_SPECIFICATION("E", "组成本指定", "1"),
    FEE_SHARE_SPECIFICATION("F", "费用分摊指定", "1"),
    GET_COST_SPECIFICATION("G", "取价", "0"),
    FEE_TEMP_SPECIFICATION("H", "暂估费用分摊指定", "1"),
    PROFITCENTER_COST_SPECIFICATION("I", "利润中心指定成本", "1");

    private final String value;

    private final String desc;

    /**
     * String flag, "1" for the designated sources and "0" for D and G.
     */
    private final String designated;

    CostPriceSourceTypeEnum(String value, String desc, String designated) {
        this.value = value;
        this.desc = desc;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    public String getDesignated() {
        return designated;
    }

    public static String getCostpriceSourceSql() {
        // Parameters bind in order: source string, designated flag, entry id.
        return "update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
    }

    /** 各来源串（可为 "A"、"A,G"、",A,G,"）依次合并为存储值，重复的来源移到最后 */
    public static String getCostPriceSourceValue(String... sources) {
        Set<String> codes = new LinkedHashSet<>();
        for (String source : sources) {
            for (String code : split(source)) {
                // Removing before adding moves a repeated code to the end, e.g. ("A,G", "A") gives
                // ",G,A,", so the latest argument's codes become current.
                codes.remove(code);
                codes.add(code);
            }
        }
        // With no codes the result is a single space, not an empty string.
        return codes.isEmpty() ? " " : "," + String.join(",", codes) + ",";
    }

    public static String getValueStrBySourceValue(String value) {
        // Passing one string only normalises it, e.g. "G, A" becomes ",G,A,".
        return getCostPriceSourceValue(value);
    }

    /** 最后一个来源编码，没有时返回 null */
    public static String getLastByCostPriceSource(String sources) {
        List<String> codes = split(sources);
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** 按当前（最后一个）来源取枚举 */
    public static CostPriceSourceTypeEnum getEnumByValue(String sources) {
        String last = getLastByCostPriceSource(sources);
        for (CostPriceSourceTypeEnum e : values()) {
            // A null last code never equals a value, so empty or null input returns null.
            if (e.value.equals(last)) {
                return e;
            }
        }
        return null;
    }

    /** 各来源的名称，以逗号连接 */
    public static String getAllNameByCostPriceSources(String sources) {
        List<String> names = new ArrayList<>();
        for (String code : split(sources)) {
            for (CostPriceSourceTypeEnum e : values()) {
                if (e.value.equals(code)) {
                    // Unknown codes are skipped, and a repeated code yields its name twice.
                    names.add(ResManager.loadKDString(e.desc, "CostPriceSourceTypeEnum_" + e.ordinal(), "fi-cal-business"));
                }
            }
        }
        return String.join(",", names);
    }

    private static List<String> split(String sources) {
        List<String> codes = new ArrayList<>();
        if (sources != null) {
            // Leading and trailing commas give empty pieces, which are dropped with blank ones;
            // null input gives an empty list.
            for (String code : sources.split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim());
                }
            }
        }
        return codes;
    }
}
