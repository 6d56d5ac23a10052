/*
 * Pairs each creation-type code stored on cost adjustment and difference bills with a Chinese
 * label that is localised on request. Most codes are one letter, but two are longer (WW-A5 and
 * B-A1), so lookups compare whole strings and never a single character.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单/差异单的生成方式（createtype）
 */
public enum CostAdjustBilCreateTypeEnum {
    HAND("A", "手工新增"),
    PUR_WIRTEOFF("B", "采购核销"),
    HAND_IMPORT("C", "引入"),
    FEE_SHARE("D", "费用分摊"),
    CAL_OUT_GROUP("F", "出库核算分组"),
    DIFF_SHARE("G", "差异分摊"),
    FEE_ESTIMATE("I", "费用暂估"),
    FEE_SHARE_RUSH_BACK("J", "费用分摊红冲"),
    CAL_OUT_TAILING("N", "出库核算尾差"),
    OM_WRITEOFF("U", "委外核销"),
    BILL_SYNC("X", "单据同步"),
    CAL_OUT("WW-A5", "出库核算"),
    PUR_ADJUSTESTIMATE("B-A1", "采购暂估调整");

    private final String value;

    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        // The resource key comes from the ordinal, e.g. HAND gives CostAdjustBilCreateTypeEnum_0,
        // so inserting or reordering constants shifts every later key.
        return ResManager.loadKDString(desc, "CostAdjustBilCreateTypeEnum_" + ordinal(), "fi-cal-business");
    }

    /** 生成方式编码的名称，未知编码返回 null */
    public static String getEnumDesc(String value) {
        for (CostAdjustBilCreateTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.getDesc();
            }
        }
        return null;
    }
}
