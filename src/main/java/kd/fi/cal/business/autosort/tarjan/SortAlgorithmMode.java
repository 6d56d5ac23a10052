/*
 * Names the three sort modes and gives each one a display text loaded through ResManager under its
 * own resource key. The texts are fetched once, when the enum constants are created, and
 * getDescription only returns that stored string.
 */
package kd.fi.cal.business.autosort.tarjan;

import kd.bos.dataentity.resource.ResManager;

/**
 * 排序算法模式枚举
 * <p>用于标识当前使用的排序算法类型</p>
 */
public enum SortAlgorithmMode {

    /**
     * 旧算法（GraphNodeManager）
     */
    OLD(getOldModel()),

    /**
     * 新算法（Tarjan SCC）
     */
    NEW(getNewModel()),

    /**
     * 对比模式（新旧算法同时运行）
     */
    COMPARE(getCompareModel());

    private final String description;

    SortAlgorithmMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    private static String getOldModel() {
        return ResManager.loadKDString("旧算法（GraphNodeManager）","SortAlgorithmMode_1",
                "fi-cal-business", new Object[0]);
    }

    private static String getNewModel() {
        return ResManager.loadKDString("新算法（Tarjan SCC）", "SortAlgorithmMode_2",
                "fi-cal-business", new Object[0]);
    }

    private static String getCompareModel() {
        return ResManager.loadKDString("对比模式（新旧算法同时运行）", "SortAlgorithmMode_3",
                "fi-cal-business", new Object[0]);
    }
}
