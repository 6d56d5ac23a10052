/*
 * Picks and launches sort algorithms according to the mode that
 * SortAlgorithmSwitch.getAlgorithmMode returns. In COMPARE mode both shouldRun checks return true,
 * so a caller can run the old and new algorithms side by side. Every new-algorithm call goes
 * through DispatchServiceHelper to CalSortService in fi/cal, with its arguments packed into a
 * single map. executeNewAlgorithmAndReturn hands back that service's result map, or null, for
 * comparison.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SortRouter {

    private static final Log logger = LogFactory.getLog(SortRouter.class);

    private SortRouter() {
    }

    /**
     * 判断当前是否需要运行旧算法
     */
    public static boolean shouldRunOldAlgorithm() {
        SortAlgorithmMode mode = SortAlgorithmSwitch.getAlgorithmMode();
        return mode == SortAlgorithmMode.OLD || mode == SortAlgorithmMode.COMPARE;
    }

    /**
     * True in NEW and COMPARE modes, false otherwise.
     */
    public static boolean shouldRunNewAlgorithm() {
        SortAlgorithmMode mode = SortAlgorithmSwitch.getAlgorithmMode();
        return mode == SortAlgorithmMode.NEW || mode == SortAlgorithmMode.COMPARE;
    }

    /**
     * 执行新算法（按期间）
     */
    public static void executeNewAlgorithm(Set<Long> costAccountIds, Long periodId) {
        logger.info("SortRouter: executing NEW algorithm (Tarjan) for costAccountIds=" + costAccountIds
                + ", periodId=" + periodId);
        // The service receives a single map argument holding the account set and periodId. Any
        // exception from the dispatch call propagates to the caller, unlike in
        // executeNewAlgorithmAndReturn.
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("costAccountIds", costAccountIds);
        params.put("periodId", periodId);
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalSortService", "sort",
                new Object[]{params});
        logger.info("SortRouter: NEW algorithm execution completed successfully");
    }

    /**
     * Makes the same call as the period overload, but the map carries minBeginDate in place of
     * periodId.
     */
    public static void executeNewAlgorithm(Set<Long> costAccountIds, Date minBeginDate) {
        logger.info("SortRouter: executing NEW algorithm (Tarjan) for costAccountIds=" + costAccountIds
                + ", minBeginDate=" + minBeginDate);
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("costAccountIds", costAccountIds);
        params.put("minBeginDate", minBeginDate);
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalSortService", "sort",
                new Object[]{params});
        logger.info("SortRouter: NEW algorithm execution completed successfully");
    }

    /**
     * 执行新算法并返回排序结果（供比对使用）
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> executeNewAlgorithmAndReturn(Set<Long> costAccountIds, Long periodId) {
        logger.info("SortRouter: executing NEW algorithm (Tarjan) with return for comparison, costAccountIds="
                + costAccountIds + ", periodId=" + periodId);
        try {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("costAccountIds", costAccountIds);
            params.put("periodId", periodId);
            Object result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalSortService",
                    "sortAndReturn", new Object[]{params});
            // Any non-Map result, including null, is logged and turned into null, and so is any
            // exception; callers must handle a null return.
            if (result instanceof Map) {
                logger.info("SortRouter: NEW algorithm returned results for comparison");
                return (Map<String, Object>) result;
            }
            logger.warn("SortRouter: NEW algorithm returned unexpected result type: "
                    + (result != null ? result.getClass().getName() : "null"));
            return null;
        } catch (Exception e) {
            logger.error("SortRouter: NEW algorithm execution failed during comparison", e);
            return null;
        }
    }
}
