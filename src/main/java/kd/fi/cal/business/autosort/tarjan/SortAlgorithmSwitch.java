/*
 * Reads the cal_sort_algorithm database parameter and maps it to a SortAlgorithmMode, with OLD as
 * the result for missing or unknown values. The boolean helpers all build on getAlgorithmMode, and
 * COMPARE makes both isNewAlgorithm and isOldAlgorithm return true.
 */
package kd.fi.cal.business.autosort.tarjan;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 排序算法切换器
 * <p>提供排序算法的模式切换功能</p>
 * <p>通过数据库参数 cal_sort_algorithm 控制使用哪种排序算法：</p>
 * <ul>
 *   <li>OLD: 使用旧算法（GraphNodeManager）</li>
 *   <li>NEW: 使用新算法（Tarjan SCC）</li>
 *   <li>COMPARE: 同时运行新旧算法</li>
 * </ul>
 */
public class SortAlgorithmSwitch {

    private static final Log logger = LogFactory.getLog(SortAlgorithmSwitch.class);

    /**
     * 排序算法模式的数据库参数 key
     */
    public static final String PARAM_KEY = "cal_sort_algorithm";

    /**
     * 默认算法模式
     */
    public static final String DEFAULT_MODE = "OLD";

    private SortAlgorithmSwitch() {
        // 工具类，禁止实例化
    }

    /**
     * 获取当前算法模式
     *
     * @return 当前算法模式
     */
    public static SortAlgorithmMode getAlgorithmMode() {
        // The parameter is read on every call with no caching, so a change takes effect on the
        // next call. Two helpers called one after another may therefore see different values.
        String paramValue = CalDbParamServiceHelper.getString(PARAM_KEY, null);

        if (paramValue == null || paramValue.isEmpty()) {
            return SortAlgorithmMode.OLD;
        }

        try {
            // The value is trimmed and upper-cased, so " compare " gives COMPARE. A blank value
            // such as "  " passes the empty check but trims to "", which valueOf rejects, so it
            // ends up in the catch.
            SortAlgorithmMode mode = SortAlgorithmMode.valueOf(paramValue.trim().toUpperCase());
            logger.info("SortAlgorithmSwitch: current mode = " + mode);
            return mode;
        } catch (IllegalArgumentException e) {
            logger.warn("SortAlgorithmSwitch: unrecognized mode value '" + paramValue
                    + "', falling back to OLD mode");
            return SortAlgorithmMode.OLD;
        }
    }

    /**
     * 判断是否使用新算法
     *
     * @return true 表示使用新算法
     */
    public static boolean isNewAlgorithm() {
        SortAlgorithmMode mode = getAlgorithmMode();
        return mode == SortAlgorithmMode.NEW || mode == SortAlgorithmMode.COMPARE;
    }

    /**
     * 判断是否使用旧算法
     *
     * @return true 表示使用旧算法
     */
    public static boolean isOldAlgorithm() {
        SortAlgorithmMode mode = getAlgorithmMode();
        return mode == SortAlgorithmMode.OLD || mode == SortAlgorithmMode.COMPARE;
    }

    /**
     * 判断是否为对比模式
     *
     * @return true 表示新旧算法同时运行
     */
    public static boolean isCompareMode() {
        return getAlgorithmMode() == SortAlgorithmMode.COMPARE;
    }
}
