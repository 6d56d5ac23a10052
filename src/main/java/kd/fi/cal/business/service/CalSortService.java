/*
 * Builds a directed graph from calculation-object relations, finds strongly connected components
 * with TarjanSortEngine and weakly connected groups with a union-find, and turns them into ordered
 * sort entries. doSort does all the work and is shared by both entry points. sort persists the
 * entries as cal_sortresult rows and stamps the sort id onto the relation table. sortAndReturn
 * strips the loaded domain data and returns the list. Each weak group gets one sort list id and
 * one group number, and a group whose objects share one head key becomes an inner sort.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.tarjan.TarjanSortEngine;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 计算对象排序服务（Tarjan 强连通分量算法）：
 * 计算对象关系为有向边，弱连通的计算对象为一个排序编号，强连通分量为环路，按拓扑顺序给出组内顺序
 */
public class CalSortService {

    /**
     * Prefix of the algo keys for both data set queries.
     */
    private static final String ALGO_KEY = "kd.fi.cal.business.service.CalSortService";

    private static final String DOMAIN_FIELDS = "id,dimensionkey,costaccount,costaccount.calorg as calorg,calrange,"
            + "material,period,accounttype,dividebasis,caldimension,dividebasisval,caldimensionval";

    /**
     * Sequence written for every object of an inner-sort group instead of a running number.
     */
    private static final long DEFAULT_GROUP_SEQ = 99999999L;

    /**
     * 排序并保存排序结果
     */
    public void sort(Map<String, Object> params) {
        List<Map<String, Object>> entries = doSort(params);
        if (entries.isEmpty()) {
            return;
        }
        // Results are replaced per dimension: old rows for these dimensions are deleted before the
        // new ones are saved.
        Set<Long> dimIds = new HashSet<>(entries.size());
        List<DynamicObject> sortResults = new ArrayList<>(entries.size());
        List<Object[]> sortIdParams = new ArrayList<>(entries.size());
        for (Map<String, Object> entry : entries) {
            Map<String, Object> domain = (Map<String, Object>) entry.get("domain");
            dimIds.add((Long) domain.get("id"));
            // One result bill per calculation object, each with a single entry row.
            DynamicObject sortInfo = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
            sortInfo.set("groupno", entry.get("groupno"));
            sortInfo.set("groupseq", entry.get("groupseq"));
            sortInfo.set("sortlistid", entry.get("sortlistid"));
            // isLoop true becomes '1' and anything else '0'.
            sortInfo.set("isloop", Boolean.TRUE.equals(entry.get("isLoop")) ? '1' : '0');
            sortInfo.set("headcalorg_id", domain.get("calorg"));
            sortInfo.set("costaccount_id", domain.get("costaccount"));
            sortInfo.set("calrange_id", domain.get("calrange"));
            sortInfo.set("material_id", domain.get("material"));
            sortInfo.set("period_id", domain.get("period"));
            sortInfo.set("accounttype", domain.get("accounttype"));
            DynamicObject sortEntry = sortInfo.getDynamicObjectCollection("entryentity").addNew();
            sortEntry.set("dimension", domain.get("id"));
            sortEntry.set("dividebasis", domain.get("dividebasis"));
            sortEntry.set("caldimension", domain.get("caldimension"));
            sortEntry.set("dividebasisvalue", domain.get("dividebasisval"));
            sortEntry.set("caldimensionvalue", domain.get("caldimensionval"));
            sortEntry.set("seq", 1);
            sortResults.add(sortInfo);
            // Holds sortlistid and dimensionkey in the order of the two UPDATE placeholders below.
            sortIdParams.add(new Object[]{entry.get("sortlistid"), domain.get("dimensionkey")});
        }
        // Runs in a new transaction apart from any caller's, so delete, save and both updates
        // commit or roll back together; the exception is rethrown after rollback is marked.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("cal_sortresult",
                        new QFilter("entryentity.dimension", "in", dimIds).toArray());
                SaveServiceHelper.save(sortResults.toArray(new DynamicObject[0]));
                // Relations are stamped by matching the dimension key first on the source side,
                // then on the target side.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FSDIMENSIONKEY = ?", sortIdParams);
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                        "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FTDIMENSIONKEY = ?", sortIdParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 排序但不保存，返回 {"sortEntries": 按拓扑顺序的 [dimensionKey, groupno, groupseq, sortlistid, isLoop]}
     */
    public Map<String, Object> sortAndReturn(Map<String, Object> params) {
        List<Map<String, Object>> entries = doSort(params);
        for (Map<String, Object> entry : entries) {
            entry.remove("domain");
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("sortEntries", entries);
        return result;
    }

    private List<Map<String, Object>> doSort(Map<String, Object> params) {
        // 1.计算对象关系（数量大于0且源与目标不同的为有向边）
        Set<Long> costAccountIds = (Set<Long>) params.get("costAccountIds");
        // Relations with a count of 0 or less are not edges.
        QFilter filter = new QFilter("count", ">", 0);
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            filter.and("sdimension.costaccount", "in", costAccountIds);
        }
        Long periodId = (Long) params.get("periodId");
        Date minBeginDate = (Date) params.get("minBeginDate");
        // A period id takes precedence; the minimum begin date applies only without one, and with
        // neither no period filter is added.
        if (periodId != null) {
            filter.and("sdimension.period", "=", periodId);
        } else if (minBeginDate != null) {
            filter.and("sdimension.period.begindate", ">=", minBeginDate);
        }
        Map<Long, Integer> nodeIndex = new LinkedHashMap<>(16);
        List<long[]> edges = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".doSort", "cal_costdomaingroup",
                "sdimension,tdimension", filter.toArray(), "id")) {
            for (Row row : ds) {
                long s = row.getLong("sdimension");
                long t = row.getLong("tdimension");
                // Self-relations are dropped, so a node enters the graph only through an edge to
                // another node and a single-node component is never a loop.
                if (s == t) {
                    continue;
                }
                // Nodes are numbered from 1 in first-appearance order; index 0 is unused in
                // nodeIds and parent.
                nodeIndex.putIfAbsent(s, nodeIndex.size() + 1);
                nodeIndex.putIfAbsent(t, nodeIndex.size() + 1);
                edges.add(new long[]{s, t});
            }
        }
        List<Map<String, Object>> entries = new ArrayList<>(nodeIndex.size());
        if (nodeIndex.isEmpty()) {
            return entries;
        }
        int n = nodeIndex.size();
        Long[] nodeIds = new Long[n + 1];
        for (Map.Entry<Long, Integer> item : nodeIndex.entrySet()) {
            nodeIds[item.getValue()] = item.getKey();
        }
        // 2.强连通分量；弱连通分量（并查集）为排序编号
        TarjanSortEngine engine = new TarjanSortEngine(n, edges.size());
        int[] parent = new int[n + 1];
        for (int i = 1; i <= n; i++) {
            parent[i] = i;
        }
        for (long[] edge : edges) {
            int u = nodeIndex.get(edge[0]);
            int v = nodeIndex.get(edge[1]);
            engine.addEdge(u, v);
            // Links u's root under v's root while ignoring edge direction, which gives weak
            // connectivity.
            parent[find(parent, u)] = find(parent, v);
        }
        engine.solve();

        // 3.计算对象信息，用于区分内外排序（排序编号内只有一个头部维度时为内排序）
        Map<Long, Map<String, Object>> domainMap = new HashMap<>(n);
        // Only objects that appear in an edge are loaded, and a node with no row here gets no
        // entry below.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY + ".domain", "cal_costdomain", DOMAIN_FIELDS,
                new QFilter("id", "in", nodeIndex.keySet()).toArray(), null)) {
            String[] fields = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> domain = new HashMap<>(16);
                for (String field : fields) {
                    domain.put(field, row.get(field));
                }
                // id is stored again as a Long so later casts and map lookups use the same type.
                domain.put("id", row.getLong("id"));
                domainMap.put(row.getLong("id"), domain);
            }
        }

        // 4.按拓扑顺序（分量完成顺序的逆序）列出各排序编号的计算对象
        Map<Integer, List<Integer>> weakGroups = new LinkedHashMap<>(16);
        for (int scc = engine.getSccCount(); scc >= 1; scc--) {
            List<Integer> sccNodes = new ArrayList<>(engine.getSccNodes(scc));
            // Nodes inside a component are sorted by index, i.e. first-appearance order, to keep
            // the output stable.
            sccNodes.sort(null);
            for (Integer node : sccNodes) {
                // Weak groups are ordered by the first component reached, and nodes within a group
                // follow component order.
                weakGroups.computeIfAbsent(find(parent, node), k -> new ArrayList<>(4)).add(node);
            }
        }
        // One sort list id and one group number per weak group, consumed by index in weakGroups
        // order.
        long[] sortListIds = DBServiceHelper.genLongIds("cal_sortresult", weakGroups.size());
        long[] groupNos = DBServiceHelper.genLongIds("t_cal_sortresult", weakGroups.size());
        int index = 0;
        for (List<Integer> group : weakGroups.values()) {
            Set<String> headKeys = new HashSet<>(4);
            for (Integer node : group) {
                headKeys.add(getHeadKey(domainMap.get(nodeIds[node])));
            }
            // Example: edges A to B, B to A, B to C with one shared head key give an inner group
            // where A, B and C get groupno -1 and sequence 99999999, and only A and B are loops.
            // If C had another head key, the group would be outer with sequences 1, 2, 3.
            boolean inner = headKeys.size() == 1;
            int groupSeq = 1;
            for (Integer node : group) {
                Map<String, Object> entry = new HashMap<>(8);
                entry.put("dimensionKey", String.valueOf(nodeIds[node]));
                entry.put("groupno", inner ? -1L : groupNos[index]);
                entry.put("groupseq", inner ? DEFAULT_GROUP_SEQ : groupSeq);
                entry.put("sortlistid", sortListIds[index]);
                // A node is in a loop when its component holds more than one node.
                entry.put("isLoop", engine.getSccNodes(engine.getSccOf(node)).size() > 1);
                Map<String, Object> domain = domainMap.get(nodeIds[node]);
                if (domain != null) {
                    entry.put("domain", domain);
                    entries.add(entry);
                }
                groupSeq++;
            }
            index++;
        }
        return entries;
    }

    /**
     * Finds the root with path halving: each step points x at its grandparent, which shortens
     * later lookups.
     */
    private static int find(int[] parent, int x) {
        while (parent[x] != x) {
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    /**
     * 头部维度：账簿@核算组织@核算范围@物料@计价方法@期间
     */
    private static String getHeadKey(Map<String, Object> domain) {
        if (domain == null) {
            return "";
        }
        // Objects with equal values in all six fields share a head key; null values print as
        // "null".
        return domain.get("costaccount") + "@" + domain.get("calorg") + "@" + domain.get("calrange") + "@"
                + domain.get("material") + "@" + domain.get("accounttype") + "@" + domain.get("period");
    }
}
