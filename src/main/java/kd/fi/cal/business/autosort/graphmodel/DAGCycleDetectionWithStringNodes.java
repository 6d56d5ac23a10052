/*
 * Reports whether a directed graph, given as node to successor list, has a cycle, by Kahn's
 * algorithm on in-degrees.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有向图环路检测：按入度逐个移除无前驱节点，移不完即有环
 */
public class DAGCycleDetectionWithStringNodes {

    public static <K> boolean hasCycle(Map<K, List<K>> graph) {
        // Nodes that appear only as targets are counted too, so inDegree holds every node of the
        // graph.
        Map<K, Integer> inDegree = new HashMap<>(graph.size() * 2);
        for (Map.Entry<K, List<K>> entry : graph.entrySet()) {
            inDegree.putIfAbsent(entry.getKey(), 0);
            for (K next : entry.getValue()) {
                inDegree.merge(next, 1, Integer::sum);
            }
        }
        Deque<K> queue = new ArrayDeque<>();
        for (Map.Entry<K, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }
        int removed = 0;
        while (!queue.isEmpty()) {
            K node = queue.poll();
            removed++;
            List<K> nexts = graph.get(node);
            if (nexts == null) {
                continue;
            }
            for (K next : nexts) {
                if (inDegree.merge(next, -1, Integer::sum) == 0) {
                    queue.add(next);
                }
            }
        }
        // Nodes on or behind a cycle never reach zero: for A→B and B→A both start at 1, nothing is
        // queued, and 0 < 2 gives true; an empty graph gives false.
        return removed < inDegree.size();
    }
}
