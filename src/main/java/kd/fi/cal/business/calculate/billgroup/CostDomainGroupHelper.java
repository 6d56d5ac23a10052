/*
 * Keeps the cost-domain group table in step with the account group records. Each group record's
 * source entries (type "0") and target entries are mapped through their cost record entries to
 * cost domains. Every distinct pair of differing domains becomes an edge keyed
 * "sourceKey|targetKey", and its count is the number of source/target entry pairs that form it.
 * The public methods choose which group records to read, getEdges and getDomains turn them into
 * edges, and saveGroups writes missing domains and creates, rewrites or deletes group rows, then
 * optionally hands the written group ids to AutoSortServic. The filterGroupAcct flag, set
 * beforehand, applies to every record load.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本域组维护：成组记录中源分录所在成本域（计算对象 cal_costdomain）到目标分录所在成本域的关系（cal_costdomaingroup，
 * count 为该关系的源/目标分录对数），变化后触发排序。
 */
public class CostDomainGroupHelper {

    /**
     * Read by every loadRecords call and handed to BizGroupRecordBuilder, so it must be set before
     * any public method runs; it is false by default.
     */
    private boolean filterGroupAcct = false;
    /**
     * Both field-name lists are read once per instance. getDomains adds each named field to its
     * cost record query, only once even if the field is in both lists, and copies the values into
     * every domain.
     */
    private final String[] divideBasis = CommonSettingHelper.getDivideBasis();
    private final String[] calDimension = CommonSettingHelper.getCalDimension();

    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
    }

    /**
     * 新增或更新这些核算单据（及分录，可为空）所在成组记录的成本域组
     */
    public void insertAndUpdateCostDomainGroup(Set<Long> calbillids, Set<Long> calentryids) {
        // Without bill ids there is no record to read, so nothing is written or sorted.
        if (calbillids == null || calbillids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entryentity.calbillid", "in", calbillids);
        // Entry ids only narrow the bill filter; a null or empty set means all entries of the
        // bills.
        if (calentryids != null && !calentryids.isEmpty()) {
            filter.and("entryentity.calentryid", "in", calentryids);
        }
        // Counts are taken across all stored records of the same materials, because saveGroups
        // overwrites count rather than adding to it.
        saveGroups(getEdgesWithOtherRecords(loadRecords(filter)), false, true);
    }

    /**
     * 业务成组模式：按业务单据取成组记录后新增或更新成本域组
     */
    public void insertAndUpdateCostDomainGroupByBizBill(Map<String, Set<Long>> formId2BizbillidMap) {
        // The method returns early only when every set in the map is null or empty; one non-empty
        // set is enough to continue.
        boolean isEmpty = true;
        for (Set<Long> ids : formId2BizbillidMap.values()) {
            isEmpty = isEmpty && (ids == null || ids.isEmpty());
        }
        if (isEmpty) {
            return;
        }
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
        // The builder gets the same flag, so its record load follows the same account filter as
        // loadRecords.
        builder.setFilterGroupAcct(filterGroupAcct);
        saveGroups(getEdgesWithOtherRecords(builder.getAllGroupRecordByBizBillIds(formId2BizbillidMap)), false, true);
    }

    /**
     * 含这些核算分录的成组记录将被删除：去掉它们形成的、其余成组记录不再形成的成本域组关系
     */
    public void deleteAndUpdateCostDomainGroup(Set<Long> calEntryIds) {
        if (calEntryIds == null || calEntryIds.isEmpty()) {
            return;
        }
        // These are the records that contain any of the entries; their edges are the candidates
        // for deletion.
        DynamicObject[] records = loadRecords(new QFilter("entryentity.calentryid", "in", calEntryIds));
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        // 同物料的其余成组记录（去掉这些分录后）仍形成的关系保留
        DynamicObject[] leftRecords = loadRecords(new QFilter("entryentity.material", "in", materialIds));
        for (DynamicObject record : leftRecords) {
            record.getDynamicObjectCollection("entryentity").removeIf(entry -> calEntryIds.contains(entry.getLong("calentryid")));
        }
        Map<String, Object[]> edges = getEdges(records);
        // An edge is deleted only if no remaining entry still forms it. Example: if record R1
        // forms A|B and R2 of the same material also forms A|B, deleting R1's entries keeps A|B,
        // while an edge C|D formed only by R1 is removed.
        edges.keySet().removeAll(getEdges(leftRecords).keySet());
        // Delete mode returns inside saveGroups before the sort step, so the sort flag has no
        // effect here.
        saveGroups(edges, true, true);
    }

    /**
     * 按账簿重建成本域组（排序由调用方执行）
     */
    public void rebuildCostDomainGroupByAcctIds(Set<Long> acctIds) {
        // Groups are found through the account of their source domain and removed first.
        // saveGroups then finds no old row for these accounts and creates each edge anew, with the
        // count from the loaded records; sorting is left to the caller.
        DeleteServiceHelper.delete("cal_costdomaingroup", new QFilter("sdimension.costaccount", "in", acctIds).toArray());
        saveGroups(getEdges(loadRecords(new QFilter("entryentity.costaccount", "in", acctIds))), false, false);
    }

    /**
     * 这些成组记录形成的关系，分录对数连同同物料的其余已存成组记录一起数
     */
    private Map<String, Object[]> getEdgesWithOtherRecords(DynamicObject[] records) {
        // Only the given records decide which edges are returned; the extra records loaded below
        // only add to the counts.
        Map<String, Object[]> edges = getEdges(records);
        if (edges.isEmpty()) {
            return edges;
        }
        Set<Object> recordIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        // The list starts with the given records, so they count even if the material query below
        // does not return them.
        List<DynamicObject> allRecords = new ArrayList<>(Arrays.asList(records));
        for (DynamicObject record : records) {
            recordIds.add(record.getPkValue());
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        for (DynamicObject record : loadRecords(new QFilter("entryentity.material", "in", materialIds))) {
            // Records already in the list are skipped by primary key, so their pairs are not
            // counted twice.
            if (!recordIds.contains(record.getPkValue())) {
                allRecords.add(record);
            }
        }
        Map<String, Object[]> allEdges = getEdges(allRecords.toArray(new DynamicObject[0]));
        // Edges formed only by other records are dropped and stay out of this save. Example: if
        // the given records form A|B once and other stored records form A|B twice and C|D once,
        // the result is A|B with count 3.
        allEdges.keySet().retainAll(edges.keySet());
        return allEdges;
    }

    private DynamicObject[] loadRecords(QFilter filter) {
        // Every load goes through this helper, so filterGroupAcct also affects the other-records
        // and left-records loads.
        new CalGroupAccountHelper().addNotGroupAcctFilterByAcctFieldIf("entryentity.costaccount", filter, filterGroupAcct);
        return BusinessDataServiceHelper.load("cal_account_grouprecord", BizGroupRecordBuilder.ACCOUNT_GROUP_LOAD, filter.toArray());
    }

    /**
     * 成组记录 -> 源域key|目标域key => [源域, 目标域, 分录对数]
     */
    private Map<String, Object[]> getEdges(DynamicObject[] records) {
        Map<String, Object[]> edges = new HashMap<>(16);
        if (records == null || records.length == 0) {
            return edges;
        }
        // Cost record entry ids from all records are gathered first, so the domains come from one
        // query instead of one query per entry.
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                costRecordEntryIds.add(entry.getLong("costrecordentryid"));
            }
        }
        Map<Long, Map<String, Object>> domainMap = getDomains(costRecordEntryIds);
        for (DynamicObject record : records) {
            List<Map<String, Object>> srcDomains = new ArrayList<>(4);
            List<Map<String, Object>> tgtDomains = new ArrayList<>(4);
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> domain = domainMap.get(entry.getLong("costrecordentryid"));
                // Entries whose cost record entry returned no row are left out of every pair.
                if (domain != null) {
                    ("0".equals(entry.getString("type")) ? srcDomains : tgtDomains).add(domain);
                }
            }
            // Each source entry is paired with each target entry of the same record. A record with
            // two sources in domain A and three targets in domain B adds 6 to A|B.
            for (Map<String, Object> src : srcDomains) {
                for (Map<String, Object> tgt : tgtDomains) {
                    String key = src.get("dimensionkey") + "|" + tgt.get("dimensionkey");
                    // Pairs whose two domains share a key are skipped, so no edge links a domain
                    // to itself.
                    if (src.get("dimensionkey").equals(tgt.get("dimensionkey"))) {
                        continue;
                    }
                    // The first pair creates the edge and holds that pair's two domain maps; later
                    // pairs with the same key only raise the count in slot 2.
                    Object[] edge = edges.computeIfAbsent(key, k -> new Object[]{src, tgt, 0});
                    edge[2] = (Integer) edge[2] + 1;
                }
            }
        }
        return edges;
    }

    /**
     * 成本记录分录所在的成本域（计算对象）字段值
     */
    private Map<Long, Map<String, Object>> getDomains(Set<Long> costRecordEntryIds) {
        // The entry id is selected to key the result. The two ...str columns are comma lists of
        // field names that getValueStr reads from the same row.
        StringBuilder selects = new StringBuilder("entry.id as entryid,costaccount,calorg,entry.calrange as calrange,"
                + "costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,"
                + "entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,"
                + "period,entry.material as material,entry.accounttype as accounttype");
        Set<String> dimFields = new HashSet<>(16);
        for (String[] fields : new String[][]{divideBasis, calDimension}) {
            for (String field : fields) {
                // Set.add returns false for a field already added, so a field in both lists is
                // selected once and its alias is not repeated.
                if (dimFields.add(field)) {
                    selects.append(',').append(CommonUtils.getFieldPath("cal_costrecord", field)).append(" as ").append(field);
                }
            }
        }
        Map<Long, Map<String, Object>> domainMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", selects.toString(),
                new QFilter("entry.id", "in", costRecordEntryIds).toArray())) {
            Map<String, Object> domain = new HashMap<>(16);
            // Every key put into this map is later set by name on a new cal_costdomain object in
            // saveGroups.
            for (String field : new String[]{"costaccount", "calorg", "calrange", "dividebasis", "caldimension", "period", "material", "accounttype"}) {
                domain.put(field, row.get(field));
            }
            for (String field : dimFields) {
                domain.put(field, row.get(field));
            }
            String divideVal = getValueStr(row, row.getString("dividebasisstr"));
            String dimVal = getValueStr(row, row.getString("caldimensionstr"));
            domain.put("dividebasisval", divideVal);
            domain.put("caldimensionval", dimVal);
            CostDomainKeyHelper keyHelper = new CostDomainKeyHelper();
            keyHelper.setCostaccount(row.getLong("costaccount"));
            keyHelper.setCalrange(row.getLong("calrange"));
            keyHelper.setMaterial(row.getLong("material"));
            // The divide-basis value enters the key only when calrange is 0. Otherwise an empty
            // string is passed, so domains that differ only in that value share a key.
            keyHelper.setDivideBasisValue(row.getLong("calrange") == 0L ? divideVal : "");
            keyHelper.setCalDimensionValue(dimVal);
            domain.put("dimensionkey", keyHelper.getCostDomainDimsionKey());
            // The map is keyed by cost record entry id, which matches costrecordentryid on the
            // group record entries in getEdges.
            domainMap.put(row.getLong("entryid"), domain);
        }
        return domainMap;
    }

    private String getValueStr(DynamicObject row, String fields) {
        StringBuilder value = new StringBuilder();
        if (fields != null) {
            // The list is trimmed of commas and split, and empty pieces from doubled commas are
            // skipped. Example: fields "lot,,project" with lot "L1" and a blank project give
            // "L1_#_"; a null list gives an empty string.
            for (String field : CommonUtils.trimComma(fields).split(",")) {
                if (!field.isEmpty()) {
                    Object v = row.get(field);
                    value.append(v == null || v.toString().trim().isEmpty() ? "#" : v).append('_');
                }
            }
        }
        return value.toString();
    }

    /**
     * 落库：成本域按 dimensionkey 新增；成本域组按源/目标域key新增、更新 count，删除模式下删除；需要时触发排序
     */
    private void saveGroups(Map<String, Object[]> edges, boolean isDelete, boolean sort) {
        // With no edge there is no query, save or sort.
        if (edges.isEmpty()) {
            return;
        }
        Set<String> sKeys = new HashSet<>(16);
        Set<String> tKeys = new HashSet<>(16);
        Map<String, Map<String, Object>> domains = new HashMap<>(16);
        for (Object[] edge : edges.values()) {
            Map<String, Object> src = (Map<String, Object>) edge[0];
            Map<String, Object> tgt = (Map<String, Object>) edge[1];
            sKeys.add((String) src.get("dimensionkey"));
            tKeys.add((String) tgt.get("dimensionkey"));
            domains.put((String) src.get("dimensionkey"), src);
            domains.put((String) tgt.get("dimensionkey"), tgt);
        }
        // Each key set is matched on its own, so the query can return source/target combinations
        // that are not edges. Only rows whose combined key is in edges are used below.
        QFilter groupF = new QFilter("sdimensionkey", "in", sKeys);
        groupF.and("tdimensionkey", "in", tKeys);
        Map<String, Long> groupIdMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costdomaingroup", "id,sdimensionkey,tdimensionkey", groupF.toArray())) {
            // The key uses the same "|" format as the edge keys, so the two can be matched
            // directly.
            groupIdMap.put(row.getString("sdimensionkey") + "|" + row.getString("tdimensionkey"), row.getLong("id"));
        }
        // Delete mode removes only the group rows; domains are kept and nothing is sorted.
        if (isDelete) {
            Set<Long> delIds = new HashSet<>(16);
            for (String key : edges.keySet()) {
                if (groupIdMap.containsKey(key)) {
                    delIds.add(groupIdMap.get(key));
                }
            }
            DeleteServiceHelper.delete("cal_costdomaingroup", new QFilter("id", "in", delIds).toArray());
            return;
        }
        // Existing domains are reused by key and only missing keys get a new row. Their generated
        // ids go into domainIdMap before the groups are built, so new groups can point at them.
        Map<String, Long> domainIdMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costdomain", "id,dimensionkey",
                new QFilter("dimensionkey", "in", domains.keySet()).toArray())) {
            domainIdMap.put(row.getString("dimensionkey"), row.getLong("id"));
        }
        List<DynamicObject> newDomains = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Object>> item : domains.entrySet()) {
            if (domainIdMap.containsKey(item.getKey())) {
                continue;
            }
            DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("cal_costdomain");
            long id = DB.genLongId("t_cal_costdomain");
            domain.set("id", id);
            for (Map.Entry<String, Object> field : item.getValue().entrySet()) {
                domain.set(field.getKey(), field.getValue());
            }
            domainIdMap.put(item.getKey(), id);
            newDomains.add(domain);
        }
        if (!newDomains.isEmpty()) {
            // Domains are saved before the groups that reference them.
            SaveServiceHelper.save(newDomains.toArray(new DynamicObject[0]));
        }
        // Old groups are loaded as full objects, so their count can be set and saved in place.
        DynamicObject[] oldGroups = BusinessDataServiceHelper.load(groupIdMap.values().toArray(),
                MetadataServiceHelper.getDataEntityType("cal_costdomaingroup"));
        Map<Long, DynamicObject> oldGroupMap = new HashMap<>(16);
        for (DynamicObject group : oldGroups) {
            oldGroupMap.put(group.getLong("id"), group);
        }
        List<DynamicObject> saveGroups = new ArrayList<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        for (Map.Entry<String, Object[]> item : edges.entrySet()) {
            Map<String, Object> src = (Map<String, Object>) item.getValue()[0];
            Map<String, Object> tgt = (Map<String, Object>) item.getValue()[1];
            Long id = groupIdMap.get(item.getKey());
            DynamicObject group = id == null ? null : oldGroupMap.get(id);
            // A new group stores both domain ids and keys, both materials and whether the
            // materials are equal. An old group keeps these and only gets its count changed.
            if (group == null) {
                group = BusinessDataServiceHelper.newDynamicObject("cal_costdomaingroup");
                id = DB.genLongId("t_cal_costdomaingroup");
                group.set("id", id);
                group.set("sdimension", domainIdMap.get((String) src.get("dimensionkey")));
                group.set("tdimension", domainIdMap.get((String) tgt.get("dimensionkey")));
                group.set("sdimensionkey", src.get("dimensionkey"));
                group.set("tdimensionkey", tgt.get("dimensionkey"));
                group.set("smaterial", src.get("material"));
                group.set("tmaterial", tgt.get("material"));
                group.set("issamematerial", src.get("material").equals(tgt.get("material")));
            }
            // The count replaces the stored value rather than adding to it, which is why callers
            // pass counts over all relevant records.
            group.set("count", item.getValue()[2]);
            saveGroups.add(group);
            groupIds.add(id);
        }
        SaveServiceHelper.save(saveGroups.toArray(new DynamicObject[0]));
        // Only the ids of groups written in this call are sorted.
        if (sort) {
            new AutoSortServic().sortByAsync(groupIds);
        }
    }
}
