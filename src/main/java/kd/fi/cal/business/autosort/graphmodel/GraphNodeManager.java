/*
 * Keeps a directed graph of keys and turns it into an order. addVector registers both endpoints in
 * nodeMap and rebuilds a key-to-successor-keys map of the whole graph with the proposed edge
 * added. It links the two nodes only if the cycle check on that map reports no loop. The sort
 * methods split the graph into weakly connected components by walking predecessor and successor
 * links from one node, and pass each component to Graph for ordering. They then number the
 * components from 1, concatenate their orders, or map each key to its 1-based position. All state
 * lives in nodeMap, so edges must be added before sorting.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphNodeManager<K> {

    /**
     * Holds one Node per key. getNode fills it lazily, and nodes are never removed, including
     * those whose edge addVector rejected.
     */
    private Map<K, Node<K>> nodeMap = new HashMap<K, Node<K>>();

    public Map<K, Node<K>> getNodeMap() {
        return nodeMap;
    }

    public boolean addVector(K beforeK, K afterK) {

        // A self-edge is reported as accepted but creates neither a node nor a link.
        if (beforeK.equals(afterK)) {
            return true;
        }

        // Both nodes are registered before the cycle check, so a rejected edge still leaves its
        // keys in nodeMap, where they show up as isolated or partly linked nodes in later sorts.
        Node<K> beforeNode = getNode(beforeK);
        Node<K> afterNode = getNode(afterK);


        //验证环路的
        Map<K, List<K>> graph = new HashMap<K, List<K>>(16);
        // The adjacency map is rebuilt from every node on each call, so every call costs O(V+E). A
        // node without successors gets an empty list, so every key appears in the map.
        for (Node<K> value : nodeMap.values()) {
            List<Node<K>> nextNodes = value.getNextNodes();
            nextNodes = nextNodes == null ? new ArrayList<Node<K>>(16) : nextNodes;

            List<K> nextKeyList = new ArrayList<K>(16);

            for (Node<K> nextNode : nextNodes) {
                K key = nextNode.getKey();
                nextKeyList.add(key);
            }

            graph.put(value.getKey(), nextKeyList);

        }

        //当前的
        List<K> nextNodeS = graph.get(beforeK);
        // beforeK is always present in graph here because getNode registered it, so adding afterK
        // changes the list the cycle check reads. The proposed edge exists only in this map until
        // appendNext runs.
        nextNodeS = nextNodeS == null ? new ArrayList<K>(16) : nextNodeS;

        nextNodeS.add(afterK);

        boolean hasLoop = DAGCycleDetectionWithStringNodes.hasCycle(graph);


        if (hasLoop) { //有环结束
            return false;
        }

        // appendNext returns false only for equal keys, which were excluded above, so this returns
        // true. Repeating an existing edge appends it a second time.
        return beforeNode.appendNext(afterNode);
    }

    private Node<K> getNode(K k) {
        return nodeMap.computeIfAbsent(k, (key) -> {
            return new Node<K>(key);
        });
    }

    /**
     * Group numbers start at 1 and follow HashSet iteration order, so which component gets which
     * number depends on hashing. An empty manager returns an empty map.
     */
    public Map<Integer, List<K>> groupSort() {
        //複製一份
        Set<Node<K>> nodeList = new HashSet<>(nodeMap.values());
        //输出结果
        Map<Integer, List<K>> listMap = new HashMap<Integer, List<K>>(1024);
        int groupNo = 1;
        while (nodeList.size() > 0) {
            Node<K> node = nodeList.iterator().next();
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);

            Graph<K> graph = new Graph<>(nodeSet);

            List<K> list = graph.sort();

            listMap.put(groupNo, list);

            //已经计算的清除
            nodeList.removeAll(nodeSet);
            groupNo++;
        }

        return listMap;
    }

    //直接返回结果
    public List<K> linearSort2List() {

        // Components appear in the order their first node comes from nodeMap.values(), and each
        // contributes its whole Graph order before the next component starts.
        List<Node<K>> nodeList = new ArrayList<Node<K>>(nodeMap.values());
        List<K> list = new ArrayList<K>();

        while (nodeList.size() > 0) {
            Node<K> node = nodeList.get(0);
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);
            Graph<K> graph = new Graph<K>(nodeSet);

            list.addAll(graph.sort());

            nodeList.removeAll(nodeSet);

        }

        return list;
    }


    public Map<K, Integer> linearSort2Map() {

        List<Node<K>> nodeList = new ArrayList<Node<K>>(nodeMap.values());
        List<K> list = new ArrayList<K>(256);

        while (nodeList.size() > 0) {
            Node<K> node = nodeList.get(0);
            Set<Node<K>> nodeSet = roundNodeAndSplitGraph(node);
            Graph<K> graph = new Graph<K>(nodeSet);

            list.addAll(graph.sort());

            nodeList.removeAll(nodeSet);

        }

        Map<K, Integer> map = new HashMap<K, Integer>(list.size());

        for (int i = 0; i < list.size(); i++) {
            // Positions are 1-based over the concatenated order, e.g. [a, b, c] maps to a=1, b=2,
            // c=3.
            map.put(list.get(i), i + 1);
        }

        return map;
    }

    //获取节点和链接关系
    public Set<Node<K>> roundNodeAndSplitGraph(Node<K> node) {

        Set<Node<K>> nodeSet = new HashSet<>();
        roundNode(node, nodeSet);

        return nodeSet;
    }


    /**
     * Runs a depth-first walk in both directions, so the set becomes the weakly connected
     * component. For example, from b in a→b←c it reaches both a and c. Recursion depth grows with
     * the length of the longest path walked.
     */
    public void roundNode(Node<K> node, Set<Node<K>> nodeSet) {

        // The entry check stops revisits, which also ends the walk on links that point back to a
        // visited node.
        if (nodeSet.contains(node)){
            return;
        }

        nodeSet.add(node);

        for (Node<K> newNode : node.getAllConnectedNodes()) {
            if (newNode.equals(node)){
                continue;
            }
            roundNode(newNode, nodeSet);
        }

    }

    public boolean isEmpty() {
        return nodeMap.isEmpty();
    }

    /**
     * The nine edges join all ten keys into one component, so groupSort yields a single group
     * numbered 1. The result is discarded.
     */
    public static void main(String[] args) {

        GraphNodeManager<String> graphM = new GraphNodeManager<>();

        graphM.addVector("779583408610242560_01", "779583408643798016_01");
        graphM.addVector("779583408610242560_01", "779583408836736000_01");

        graphM.addVector("779583408610242560_20191231", "779583408836736000_20191231");
        graphM.addVector("779583408836736000_01", "779583408836736000_20191231");
        graphM.addVector("779583408836736000_20200101JBBF", "779583408836736000_20191231");

        graphM.addVector("779583408610242560_20200101JBBF", "779583408836736000_20200101JBBF");
        graphM.addVector("779583408610242560_20200201JBBF", "779583408836736000_20200201JBBF");

        graphM.addVector("779583408836736000_01", "779583408836736000_20200201JBBF");
        graphM.addVector("779583408836736000_01", "833102316792993792_01");

        graphM.groupSort();
    }

}
