/*
 * Ranks price scheme scopes, with smaller numbers preferred; DEFAULT_INIT holds 99, so it sorts
 * after every other level.
 */
package kd.fi.cal.business.costprice;

/**
 * 取价方案适用范围的优先级，数值越小越优先：组织+账簿类型、组织、账簿类型、不限
 */
public enum CostPriceLevel {
    ORG_PROFIT_CENTER(1),
    ORG_COMPANY_GROUP_LEGAL(2),
    ORG_NONE(3),
    NONE_PROFIT_CENTER(4),
    NONE_COMPANY_GROUP_LEGAL(5),
    EMPTY(6),
    DEFAULT_INIT(99);

    private final int level;

    CostPriceLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
