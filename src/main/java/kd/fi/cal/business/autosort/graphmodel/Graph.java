/*
 * Orders a node set topologically by Kahn's algorithm over each node's before and next lists, so
 * that ready nodes come out in queue order.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个连通分量的节点，sort 给出拓扑顺序：前驱节点总排在后继节点之前
 */
public class Graph<K> {

    private final Set<Node<K>> nodes;

    public Graph(Set<Node<K>> nodes) {
        this.nodes = nodes;
    }

    public List<K> sort() {
        Map<Node<K>, Integer> inDegree = new HashMap<>(nodes.size() * 2);
        Deque<Node<K>> queue = new ArrayDeque<>();
        for (Node<K> node : nodes) {
            List<Node<K>> befores = node.getBeforeNodes();
            // In-degree is the number of before nodes, so a node reaches zero only if each of its
            // before nodes lists it among its next nodes.
            int degree = befores == null ? 0 : befores.size();
            inDegree.put(node, degree);
            if (degree == 0) {
                queue.add(node);
            }
        }
        List<K> result = new ArrayList<>(nodes.size());
        while (!queue.isEmpty()) {
            Node<K> node = queue.poll();
            result.add(node.getKey());
            List<Node<K>> nexts = node.getNextNodes();
            if (nexts == null) {
                continue;
            }
            for (Node<K> next : nexts) {
                if (inDegree.merge(next, -1, Integer::sum) == 0) {
                    queue.add(next);
                }
            }
        }
        // Nodes on a cycle are never queued and are absent here, so a result shorter than the node
        // set means a cycle remained.
        return result;
    }
}
