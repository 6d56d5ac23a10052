/*
 * Finds the strongly connected components of a directed graph whose nodes are numbered 1 to n,
 * using explicit stacks so deep graphs do not exhaust the thread stack. Callers add edges with
 * addEdge, call solve once, and then read component ids, member lists, root components and edges.
 * Index 0 marks the end of every adjacency list. Component ids are assigned in the order
 * components complete, which in Tarjan's algorithm is a reverse topological order of the component
 * graph.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Tarjan 强连通分量排序引擎。
 * 以 int[] 数组存储图（链式前向星），迭代方式执行 Tarjan 算法。
 */
public class TarjanSortEngine {

    private final int n;

    // 链式前向星
    private final int[] head, to, nxt;
    /**
     * Next free edge slot; it starts at 1 because 0 ends every adjacency list.
     */
    private int edgeCnt;

    // Tarjan
    private final int[] dfn, low, scc;
    /**
     * Holds nodes that have been visited but not yet placed in a component; a visited node has scc
     * 0 exactly while it is on this stack.
     */
    private final int[] tarjanStack;
    /**
     * Explicit call stack: for each frame, the node and the next edge it still has to scan.
     */
    private final int[] callNode, callEdgeIdx;
    private int timestamp;
    private int sccCount;
    private int tarjanTop;
    private int callTop;
    private final List<List<Integer>> sccNodes;

    /**
     * Arrays are sized n+1 because node 0 is unused. edgeCount is the most edges addEdge can take;
     * one more call writes past the arrays and throws ArrayIndexOutOfBoundsException.
     */
    public TarjanSortEngine(int n, int edgeCount) {
        this.n = n;
        this.head = new int[n + 1];
        this.to = new int[edgeCount + 1];
        this.nxt = new int[edgeCount + 1];
        this.edgeCnt = 1;
        this.dfn = new int[n + 1];
        this.low = new int[n + 1];
        this.scc = new int[n + 1];
        this.tarjanStack = new int[n + 1];
        this.callNode = new int[n + 1];
        this.callEdgeIdx = new int[n + 1];
        this.timestamp = 0;
        this.sccCount = 0;
        this.tarjanTop = -1;
        this.callTop = -1;
        this.sccNodes = new ArrayList<List<Integer>>();
        // Placeholder at index 0 so that component id k is found at sccNodes.get(k).
        this.sccNodes.add(null);
    }

    /**
     * Prepends the edge to u's list, so edges are later scanned in reverse insertion order; e.g.
     * addEdge(1,2) then addEdge(1,3) visits 3 before 2.
     */
    public void addEdge(int u, int v) {
        to[edgeCnt] = v;
        nxt[edgeCnt] = head[u];
        head[u] = edgeCnt;
        edgeCnt++;
    }

    /**
     * Starts a search from every node still unvisited, so every node, isolated ones included, ends
     * up in a component; a lone node forms a component of one.
     */
    public void solve() {
        for (int i = 1; i <= n; i++) {
            if (dfn[i] == 0) {
                tarjanIterative(i);
            }
        }
    }

    private void tarjanIterative(int start) {
        final int[] dfn = this.dfn;
        final int[] low = this.low;

        low[start] = dfn[start] = ++timestamp;
        tarjanStack[++tarjanTop] = start;
        callNode[0] = start;
        callEdgeIdx[0] = head[start];
        callTop = 0;

        while (callTop >= 0) {
            final int u = callNode[callTop];
            final int e = callEdgeIdx[callTop];

            if (e != 0) {
                final int v = to[e];
                // The frame's cursor advances before any descent, so after the child returns the
                // scan resumes at the next edge.
                callEdgeIdx[callTop] = nxt[e];

                if (dfn[v] == 0) {
                    // 遍历边 u-v（Tree Edge）
                    // 下降到孩子
                    low[v] = dfn[v] = ++timestamp;
                    tarjanStack[++tarjanTop] = v;
                    callTop++;
                    callNode[callTop] = v;
                    callEdgeIdx[callTop] = head[v];
                } else if (scc[v] == 0) {
                    // 遍历边 u-v（v 仍在 tarjan 栈内）
                    low[u] = Math.min(low[u], dfn[v]);
                }
            } else {
                // 回溯
                callTop--;
                // The parent's low is updated from the finished child before u is checked as a
                // root.
                if (callTop >= 0) {
                    // 用 u 的 low 更新父节点
                    int parent = callNode[callTop];
                    low[parent] = Math.min(low[parent], low[u]);
                }
                // u 是 SCC 根：其分量内节点离开 tarjanStack
                if (low[u] == dfn[u]) {
                    // Pops down to u inclusive. Setting scc marks these nodes as off the stack, so
                    // later edges into them fail the scc check and leave low unchanged.
                    sccCount++;
                    List<Integer> component = new ArrayList<Integer>();
                    int w;
                    do {
                        w = tarjanStack[tarjanTop--];
                        scc[w] = sccCount;
                        component.add(w);
                    } while (w != u);
                    sccNodes.add(component);
                }
            }
        }
    }

    // ===================== Getters =====================

    public int getNodeCount() {
        return n;
    }

    public int getSccCount() {
        return sccCount;
    }

    public int getSccOf(int v) {
        return scc[v];
    }

    /**
     * Returns the internal array itself, indexed by node with slot 0 unused, so writes by a caller
     * change the engine's results.
     */
    public int[] getScc() {
        return scc;
    }

    public List<Integer> getSccNodes(int sccId) {
        return Collections.unmodifiableList(sccNodes.get(sccId));
    }

    public int getDfn(int v) {
        return dfn[v];
    }

    /** 返回根 SCC（入度为 0）ID 列表，ID 从 1 开始 */
    public List<Integer> getRootSCCs() {
        // Counts, for each component, the edges entering from other components; parallel edges add
        // more than once, but only zero matters. Call this after solve: before it, sccCount is 0
        // and the list is empty.
        int[] sccIn = new int[sccCount + 1];
        for (int u = 1; u <= n; u++) {
            for (int e = head[u]; e != 0; e = nxt[e]) {
                int v = to[e];
                if (scc[u] != scc[v]) {
                    sccIn[scc[v]]++;
                }
            }
        }
        List<Integer> roots = new ArrayList<Integer>();
        for (int i = 1; i <= sccCount; i++) {
            if (sccIn[i] == 0) roots.add(i);
        }
        return roots;
    }

    /** 节点的出度 */
    public int getOutDegree(int u) {
        // Counts every stored edge, so duplicate edges and self-loops each add one.
        int count = 0;
        for (int e = head[u]; e != 0; e = nxt[e]) {
            count++;
        }
        return count;
    }

    /** 遍历节点出边的函数式接口（IntConsumer 避免装箱） */
    public void forEachOutEdge(int u, IntConsumer consumer) {
        for (int e = head[u]; e != 0; e = nxt[e]) {
            consumer.accept(to[e]);
        }
    }

    /** 遍历所有边的函数式接口 */
    public void forEachEdge(IntPairConsumer consumer) {
        for (int u = 1; u <= n; u++) {
            for (int e = head[u]; e != 0; e = nxt[e]) {
                consumer.accept(u, to[e]);
            }
        }
    }

}
