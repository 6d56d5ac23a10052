/*
 * Compares a sort result produced by a new algorithm against rows already stored in cal_sortresult
 * and writes the differences to the log, without changing any data. compareAndReport loads the
 * stored rows into OldSortEntry objects keyed by dimension and parses the new result's sortEntries
 * list into NewSortEntry objects keyed by dimensionKey. It then runs four independent checks in a
 * fixed order: node coverage, relative order within each sortlistid, inner/outer classification by
 * groupno, and loop flags. The two maps are built once and only read by the checks, so nodes are
 * matched purely by equal string keys.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SortResultComparator {
    private static final Log logger = LogFactory.getLog(SortResultComparator.class);
    /**
     * Prefix for the query's algo key; the query appends the method name to it.
     */
    private static final String ALGO_KEY = "kd.fi.cal.business.autosort.tarjan.SortResultComparator";

    private SortResultComparator() {
    }

    /**
     * Entry point. Anything the checks throw is caught and logged, so a failed comparison never
     * reaches the caller, and the elapsed time is logged in both cases. A null newAlgorithmResult
     * yields an empty new map, so every stored node is then reported as missing from the new
     * result.
     */
    public static void compareAndReport(Set<Long> costAccountIds, Map<String, Object> newAlgorithmResult) {
        logger.info("========== 排序结果对比报告 开始 ==========");
        long startTime = System.currentTimeMillis();
        try {
            Map<String, OldSortEntry> oldResults = loadOldSortResults(costAccountIds);
            logger.info("对比模式: 旧算法排序结果节点数 = " + oldResults.size());
            Map<String, NewSortEntry> newResults = parseNewAlgorithmResult(newAlgorithmResult);
            logger.info("对比模式: 新算法排序结果节点数 = " + newResults.size());
            compareNodeCoverage(oldResults, newResults);
            compareOrder(oldResults, newResults);
            compareGrouping(oldResults, newResults);
            compareLoopDetection(oldResults, newResults);
        } catch (Exception e) {
            logger.error("对比模式: 比对过程发生异常", e);
        }
        long elapsed = System.currentTimeMillis() - startTime;
        logger.info("========== 排序结果对比报告 结束 (耗时 " + elapsed + "ms) ==========");
    }

    /**
     * Reads every row of cal_sortresult when costAccountIds is null or empty, and otherwise only
     * rows whose costaccount is in the set; both branches select the same fields. The dimension
     * comes from the entryentity sub-entry, so one header can contribute several rows.
     */
    private static Map<String, OldSortEntry> loadOldSortResults(Set<Long> costAccountIds) {
        Map<String, OldSortEntry> results = new HashMap<String, OldSortEntry>(1024);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".loadOldSortResults", "cal_sortresult",
                    "groupno,groupseq,sortlistid,isloop,entryentity.dimension as dimension", null, null);
            populateOldResults(ds, results);
            return results;
        }
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".loadOldSortResults", "cal_sortresult",
                "groupno,groupseq,sortlistid,isloop,entryentity.dimension as dimension", filter.toArray(), null);
        populateOldResults(ds, results);
        return results;
    }

    /**
     * Copies each row into an OldSortEntry keyed by dimension. Rows with a null or empty dimension
     * are dropped, and a later row with the same dimension replaces the earlier one. The finally
     * block closes the DataSet even when reading fails.
     */
    private static void populateOldResults(DataSet ds, Map<String, OldSortEntry> results) {
        if (ds == null) {
            return;
        }
        try {
            for (Row row : ds) {
                OldSortEntry entry = new OldSortEntry();
                entry.dimensionId = row.getString("dimension");
                entry.groupno = row.getLong("groupno");
                entry.groupseq = row.getLong("groupseq");
                entry.sortlistid = row.getLong("sortlistid");
                String loopVal = row.getString("isloop");
                // Only the exact text "1" counts as a loop; null, "0" or any other value gives
                // false.
                entry.isLoop = "1".equals(loopVal);
                if (entry.dimensionId != null && !entry.dimensionId.isEmpty()) {
                    results.put(entry.dimensionId, entry);
                }
            }
        } finally {
            ds.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, NewSortEntry> parseNewAlgorithmResult(Map<String, Object> newAlgorithmResult) {
        Map<String, NewSortEntry> results = new HashMap<String, NewSortEntry>(1024);
        if (newAlgorithmResult == null) {
            logger.warn("对比模式: 新算法返回结果为 null，无法进行比对");
            return results;
        }
        Object sortEntries = newAlgorithmResult.get("sortEntries");
        if (sortEntries instanceof List) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) sortEntries;
            int order = 0;
            for (Map<String, Object> entryMap : entries) {
                NewSortEntry entry = new NewSortEntry();
                entry.dimensionKey = String.valueOf(entryMap.getOrDefault("dimensionKey", ""));
                entry.groupno = toLong(entryMap.get("groupno"));
                entry.groupseq = toInt(entryMap.get("groupseq"));
                entry.sortlistid = toLong(entryMap.get("sortlistid"));
                // Only a Boolean true counts; the string "true" gives false.
                entry.isLoop = Boolean.TRUE.equals(entryMap.get("isLoop"));
                // The counter advances for every element, including ones dropped below for an
                // empty key, so orders are list indices with possible gaps; e.g. entries A, "", B
                // get orders 0 and 2.
                entry.topologicalOrder = order++;
                if (!entry.dimensionKey.isEmpty()) {
                    results.put(entry.dimensionKey, entry);
                }
            }
        }
        return results;
    }

    /**
     * 对比旧算法和新算法覆盖的节点范围。
     * <p>
     * 旧算法：从 cal_sortresult 查询出的所有记录中的节点
     * 新算法：新算法返回结果 sortEntries 中的所有节点
     */
    private static void compareNodeCoverage(Map<String, OldSortEntry> oldResults,
                                            Map<String, NewSortEntry> newResults) {
        // Set differences on the dimension keys: keys only in the stored rows, and keys only in
        // the new result.
        Set<String> onlyInOld = new HashSet<String>(oldResults.keySet());
        onlyInOld.removeAll(newResults.keySet());

        Set<String> onlyInNew = new HashSet<String>(newResults.keySet());
        onlyInNew.removeAll(oldResults.keySet());

        if (!onlyInOld.isEmpty()) {
            logger.warn("对比模式 [节点覆盖差异]: 旧算法有但新算法没有的节点数 = " + onlyInOld.size());
            if (onlyInOld.size() <= 20) {
                logger.warn("  缺失节点: " + onlyInOld);
            } else {
                // HashSet order is unspecified, so these 20 sample keys are an arbitrary subset,
                // not the first in any sorted sense.
                List<String> sample = new ArrayList<String>(onlyInOld).subList(0, 20);
                logger.warn("  缺失节点(前20个): " + sample);
            }
        }

        if (!onlyInNew.isEmpty()) {
            logger.warn("对比模式 [节点覆盖差异]: 新算法有但旧算法没有的节点数 = " + onlyInNew.size());
            if (onlyInNew.size() <= 20) {
                logger.warn("  新增节点: " + onlyInNew);
            } else {
                List<String> sample = new ArrayList<String>(onlyInNew).subList(0, 20);
                logger.warn("  新增节点(前20个): " + sample);
            }
        }

        if (onlyInOld.isEmpty() && onlyInNew.isEmpty()) {
            logger.info("对比模式 [节点覆盖差异]: 无差异，新旧算法覆盖节点完全一致");
        }
    }

    /**
     * 对比排序顺序。
     * <p>
     * 旧算法中同一 sortlistid 的节点按 groupseq 比较先后。
     * 新算法中按 topologicalOrder 比较先后。
     * 因此按 sortlistid 分组，比较每组内新旧算法的相对顺序。
     */
    private static void compareOrder(Map<String, OldSortEntry> oldResults, Map<String, NewSortEntry> newResults) {
        // Groups the keys present in both maps by their stored sortlistid; nodes missing from the
        // new result take no part in the order check.
        Map<Long, List<String>> oldSortlistGroups = new HashMap<Long, List<String>>();
        for (Map.Entry<String, OldSortEntry> entry : oldResults.entrySet()) {
            String dimKey = entry.getKey();
            if (newResults.containsKey(dimKey)) {
                oldSortlistGroups.computeIfAbsent(entry.getValue().sortlistid, k -> new ArrayList<String>())
                        .add(dimKey);
            }
        }

        int orderDiffCount = 0;
        for (Map.Entry<Long, List<String>> group : oldSortlistGroups.entrySet()) {
            List<String> nodes = group.getValue();
            if (nodes.size() < 2) {
                continue;
            }
            // Checks every unordered pair within a group, so a group of k nodes costs k(k-1)/2
            // comparisons; e.g. 4 nodes give 6 pairs.
            for (int i = 0; i < nodes.size() - 1; i++) {
                for (int j = i + 1; j < nodes.size(); j++) {
                    String nodeA = nodes.get(i);
                    String nodeB = nodes.get(j);
                    NewSortEntry newA = newResults.get(nodeA);
                    NewSortEntry newB = newResults.get(nodeB);
                    OldSortEntry oldA = oldResults.get(nodeA);
                    OldSortEntry oldB = oldResults.get(nodeB);
                    if (newA == null || newB == null) {
                        continue;
                    }
                    // Equal groupseq values give false, which reads as B first. So two stored
                    // nodes that both have groupseq 5, with new orders 0 and 1, count as one
                    // difference.
                    boolean oldABeforeB = oldA.groupseq < oldB.groupseq;
                    boolean newABeforeB = newA.topologicalOrder < newB.topologicalOrder;
                    if (oldABeforeB != newABeforeB) {
                        orderDiffCount++;
                        // Every difference is counted, but only the first ten are logged in
                        // detail.
                        if (orderDiffCount <= 10) {
                            logger.warn("对比模式 [排序顺序差异]: sortlistid=" + group.getKey()
                                    + ", 节点 " + nodeA + " 和 " + nodeB
                                    + " 在新旧算法中相对顺序不同 (旧: " + (oldABeforeB ? "A先" : "B先")
                                    + ", 新: " + (newABeforeB ? "A先" : "B先") + ")");
                        }
                    }
                }
            }
        }

        if (orderDiffCount == 0) {
            logger.info("对比模式 [排序顺序差异]: 无差异，新旧算法排序顺序完全一致");
        } else {
            logger.warn("对比模式 [排序顺序差异]: 共发现 " + orderDiffCount + " 处顺序差异");
        }
    }

    /**
     * Compares only the inner/outer classification: a groupno of -1 counts as inner sort and any
     * other value as outer, so differing non-negative group numbers are not reported. Nodes absent
     * from the new result are skipped.
     */
    private static void compareGrouping(Map<String, OldSortEntry> oldResults, Map<String, NewSortEntry> newResults) {
        int groupDiffCount = 0;
        int innerOuterDiffCount = 0;

        for (Map.Entry<String, OldSortEntry> entry : oldResults.entrySet()) {
            String dimKey = entry.getKey();
            NewSortEntry newEntry = newResults.get(dimKey);
            if (newEntry == null) {
                continue;
            }
            OldSortEntry oldEntry = entry.getValue();
            boolean oldIsInner = oldEntry.groupno == -1;
            boolean newIsInner = newEntry.groupno == -1;
            if (oldIsInner != newIsInner) {
                innerOuterDiffCount++;
                if (innerOuterDiffCount <= 10) {
                    logger.warn("对比模式 [分组差异]: 节点 " + dimKey + " 内外排序分类不同"
                            + " (旧: " + (oldIsInner ? "内排序" : "外排序")
                            + ", 新: " + (newIsInner ? "内排序" : "外排序") + ")");
                }
            }
        }

        if (innerOuterDiffCount == 0) {
            logger.info("对比模式 [分组差异]: 无差异，新旧算法内外排序分类完全一致");
        } else {
            logger.warn("对比模式 [分组差异]: 共发现 " + innerOuterDiffCount + " 处内外排序分类差异");
        }
    }

    /**
     * 对比环路识别结果。
     * <p>
     * 统计新旧算法各自的环路节点数，并报告新算法识别为环路、
     * 但旧算法未标记为环路的节点（最多 20 个）。
     */
    private static void compareLoopDetection(Map<String, OldSortEntry> oldResults,
                                             Map<String, NewSortEntry> newResults) {
        int newLoopCount = 0;
        int oldLoopCount = 0;
        List<String> newLoopNodes = new ArrayList<String>();

        for (Map.Entry<String, NewSortEntry> entry : newResults.entrySet()) {
            if (entry.getValue().isLoop) {
                newLoopCount++;
                OldSortEntry oldEntry = oldResults.get(entry.getKey());
                if (oldEntry == null || !oldEntry.isLoop) {
                    // The list is capped at 20, so the difference count logged below is at most 20
                    // even when more new loop nodes lack a stored loop flag. Nodes flagged as
                    // loops only in the stored rows are not listed.
                    if (newLoopNodes.size() < 20) {
                        newLoopNodes.add(entry.getKey());
                    }
                }
            }
        }
        // The stored loop count covers all stored rows, including those with no match in the new
        // result.
        for (OldSortEntry entry : oldResults.values()) {
            if (entry.isLoop) {
                oldLoopCount++;
            }
        }

        logger.info("对比模式 [环路识别]: 旧算法环路节点数 = " + oldLoopCount
                + ", 新算法环路节点数 = " + newLoopCount);

        if (!newLoopNodes.isEmpty()) {
            logger.warn("对比模式 [环路识别差异]: 新算法识别出但旧算法未识别的环路节点数 = " + newLoopNodes.size());
            logger.warn("  环路节点(最多20个): " + newLoopNodes);
            logger.warn("  说明: 旧算法通过丢弃环边来避免环路，可能导致排序结果不准确。"
                    + "新算法通过 Tarjan SCC 正确识别环路并走方程组求解路径。");
        } else {
            logger.info("对比模式 [环路识别差异]: 无差异");
        }
    }

    /**
     * Lenient conversion for values from the result map: null gives 0, any Number is narrowed with
     * longValue (3.7 gives 3), other values are parsed from their text, and unparsable text such
     * as "abc" gives 0.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Same rules as toLong but for int. A Number beyond the int range wraps through intValue,
     * while text beyond the range fails to parse and gives 0.
     */
    private static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One stored cal_sortresult row; groupseq gives the stored order within a sortlistid.
     */
    private static class OldSortEntry {
        String dimensionId;
        long groupno;
        long groupseq;
        long sortlistid;
        boolean isLoop;
    }

    /**
     * One element of the new result; topologicalOrder is its index in the sortEntries list, set by
     * parseNewAlgorithmResult rather than read from the map.
     */
    private static class NewSortEntry {
        String dimensionKey;
        long groupno;
        int groupseq;
        long sortlistid;
        boolean isLoop;
        int topologicalOrder;
    }
}
