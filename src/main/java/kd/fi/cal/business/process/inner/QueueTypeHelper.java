/*
 * Sets queuetype and signnum on the entries of cost records or cost adjustment bills. It updates
 * both the in-memory objects and, through a batch SQL update, the entry table. Bills are grouped
 * by cost account id and bill entity; for adjustments the entity is the bill type's form id.
 * getSettingQueueTypes matches each group's bills against queue settings, using each setting's
 * filter condition and optional plugin. A matched bill gets the setting's queue type with signnum
 * -1, and an unmatched bill gets a default from its own type with signnum 1.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 序列类型（queuetype：0 入库队列，1 出库队列）与正负标记（signnum）的赋值，并直接写入数据库。
 * 单据满足成本账簿+单据对象的启用的序列设置（cal_queuesetting：过滤条件、插件）时，按设置的序列类型（A→0，B→1）、signnum=-1；
 * 否则核算成本记录按核算单据类型（IN→0，其余→1），成本调整单/标准成本差异单按业务类型（A→0，其余→1），signnum=1
 */
public class QueueTypeHelper {

    /**
     * These fields are read from cal_queuesetting: filterstr_tag holds the JSON filter condition,
     * and bizplugin.plugin holds the plugin class name.
     */
    private static final String SETTING_FIELDS = "id,costaccount,billtype,queuetype,filterstr_tag,bizplugin.plugin";

    public static void assignQueueType4CostRecord(DynamicObject[] costRecords) {
        if (costRecords == null || costRecords.length == 0) {
            return;
        }
        Map<String, Set<Long>> keyBillIdsMap = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            // Grouping by account and entity lets getSettingQueueTypes run one settings query and
            // one match query per setting, instead of one per record.
            keyBillIdsMap.computeIfAbsent(getKey(costRecord, "costaccount", "bizentityobject"), k -> new HashSet<>(16))
                    .add(costRecord.getLong("bizbillid"));
        }
        Map<String, Map<Long, String>> keyQueueTypesMap = getSettingQueueTypes(keyBillIdsMap, null);
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject costRecord : costRecords) {
            // Every key is put into the result map, so the outer get never returns null. The inner
            // get returns null when no setting matched the bill.
            String queueType = keyQueueTypesMap.get(getKey(costRecord, "costaccount", "bizentityobject"))
                    .get(costRecord.getLong("bizbillid"));
            String defaultType = "IN".equals(costRecord.getString("calbilltype")) ? "0" : "1";
            setQueueType(costRecord.getDynamicObjectCollection("entry"), queueType, defaultType, params);
        }
        // The SQL update covers only the entry ids collected in params; the in-memory entries were
        // already set in setQueueType.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                "update t_cal_calcostrecordentry set fqueuetype = ?, fsignnum = ? where fentryid = ?", params);
    }

    /**
     * @param queueSetting 要应用的序列设置；为null时取各单据账簿与单据类型上启用的设置
     */
    public static void assingQueueType4CostAdjust(DynamicObject[] bills, boolean isStdDiff, DynamicObject queueSetting) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        Set<Long> billIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        Map<Long, String> billFormIdMap = new HashMap<>(bills.length);
        // The bill type's form id is read from the database rather than from the passed objects.
        // Bills missing from this query get null, so their key ends in "null".
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,billtype.billformid",
                new QFilter("id", "in", billIds).toArray())) {
            billFormIdMap.put(row.getLong("id"), row.getString("billtype.billformid"));
        }
        Map<String, Set<Long>> keyBillIdsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            keyBillIdsMap.computeIfAbsent(getAdjustKey(bill, billFormIdMap), k -> new HashSet<>(16))
                    .add(bill.getLong("id"));
        }
        // When queueSetting is given, that one setting is applied to every group, whatever its own
        // account or bill type.
        Map<String, Map<Long, String>> keyQueueTypesMap = getSettingQueueTypes(keyBillIdsMap, queueSetting);
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            String queueType = keyQueueTypesMap.get(getAdjustKey(bill, billFormIdMap)).get(bill.getLong("id"));
            // When no setting matches, business type A goes to queue 0 and any other type to queue
            // 1.
            String defaultType = "A".equals(bill.getString("biztype")) ? "0" : "1";
            setQueueType(bill.getDynamicObjectCollection("entryentity"), queueType, defaultType, params);
        }
        // Standard cost difference bills and cost adjustment bills update different entry tables,
        // though both read their entries from entryentity.
        String table = isStdDiff ? "t_cal_stdcostdiffentry" : "t_cal_costadjustbillentry";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                "update " + table + " set fqueuetype = ?, fsignnum = ? where fentryid = ?", params);
    }

    private static void setQueueType(List<DynamicObject> entries, String queueType, String defaultType,
            List<Object[]> params) {
        // A matched setting sets signnum to -1. The same type and sign are applied to every entry
        // of the bill.
        int signnum = queueType == null ? 1 : -1;
        String type = queueType == null ? defaultType : queueType;
        for (DynamicObject entry : entries) {
            entry.set("queuetype", type);
            entry.set("signnum", signnum);
            params.add(new Object[] {type, signnum, entry.getLong("id")});
        }
    }

    /** 账簿id|单据对象 */
    private static String getKey(DynamicObject bill, String acctField, String entityField) {
        DynamicObject entityObject = bill.getDynamicObject(entityField);
        // A missing entity object leaves the entity part empty, as in "12|". The split with limit
        // -1 below keeps that empty part.
        return bill.getDynamicObject(acctField).getPkValue() + "|" + (entityObject == null ? "" : entityObject.getPkValue());
    }

    private static String getAdjustKey(DynamicObject bill, Map<Long, String> billFormIdMap) {
        return bill.getDynamicObject("costaccount").getPkValue() + "|" + billFormIdMap.get(bill.getLong("id"));
    }

    /**
     * 每个 账簿id|单据对象 → 满足设置的单据id→序列类型（第一个满足的设置生效）
     */
    private static Map<String, Map<Long, String>> getSettingQueueTypes(Map<String, Set<Long>> keyBillIdsMap,
            DynamicObject queueSetting) {
        Map<String, List<DynamicObject>> keySettingsMap = new HashMap<>(16);
        if (queueSetting != null) {
            for (String key : keyBillIdsMap.keySet()) {
                keySettingsMap.put(key, Collections.singletonList(queueSetting));
            }
        } else {
            Set<Long> acctIds = new HashSet<>(16);
            Set<String> entities = new HashSet<>(16);
            for (String key : keyBillIdsMap.keySet()) {
                // Limit -1 keeps a trailing empty entity, so parts[1] always exists.
                String[] parts = key.split("\\|", -1);
                acctIds.add(Long.valueOf(parts[0]));
                entities.add(parts[1]);
            }
            QFilter filter = new QFilter("costaccount", "in", acctIds);
            filter.and("billtype", "in", entities);
            filter.and("enable", "=", Boolean.TRUE);
            // Results are ordered by id, so when several enabled settings share a key, the one
            // with the lowest id is tried first.
            for (DynamicObject setting : QueryServiceHelper.query("cal_queuesetting", SETTING_FIELDS, filter.toArray(), "id")) {
                // This key must produce the same text as getKey: the account id, then the billtype
                // value stored on the setting.
                keySettingsMap.computeIfAbsent(setting.getLong("costaccount") + "|" + setting.getString("billtype"),
                        k -> new ArrayList<>(2)).add(setting);
            }
        }
        Map<String, Map<Long, String>> result = new HashMap<>(keyBillIdsMap.size());
        for (Map.Entry<String, Set<Long>> keyBillIds : keyBillIdsMap.entrySet()) {
            Map<Long, String> billQueueTypeMap = new HashMap<>(16);
            result.put(keyBillIds.getKey(), billQueueTypeMap);
            String entity = keyBillIds.getKey().split("\\|", -1)[1];
            for (DynamicObject setting : keySettingsMap.getOrDefault(keyBillIds.getKey(), Collections.emptyList())) {
                String settingQueue = setting.getString("queuetype");
                // A queue value other than A or B maps to null, and that setting is skipped.
                String queueType = "A".equals(settingQueue) ? "0" : "B".equals(settingQueue) ? "1" : null;
                Set<Long> billIds = new HashSet<>(keyBillIds.getValue());
                // Bills already matched by an earlier setting are removed, so the first matching
                // setting wins and later settings only see the remaining bills.
                billIds.removeAll(billQueueTypeMap.keySet());
                if (queueType == null || billIds.isEmpty()) {
                    continue;
                }
                for (Long billId : matchSetting(setting, entity, billIds)) {
                    billQueueTypeMap.put(billId, queueType);
                }
            }
        }
        return result;
    }

    private static Set<Long> matchSetting(DynamicObject setting, String entity, Set<Long> billIds) {
        List<QFilter> filters = new ArrayList<>(4);
        String filterStr = setting.getString("filterstr_tag");
        // Without a filter condition, the setting matches every given bill that still exists in
        // the entity.
        if (StringUtils.isNotEmpty(filterStr)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), condition);
            builder.buildFilter();
            filters.addAll(builder.getQFilters());
        }
        // The id filter limits the stored condition to the bills in this group.
        filters.add(new QFilter("id", "in", billIds));
        Set<Long> matched = new HashSet<>(billIds.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            matched.add(row.getLong("id"));
        }
        String plugin = setting.getString("bizplugin.plugin");
        // With no plugin, or when the filter matched nothing, the filter result is returned as is.
        if (StringUtils.isEmpty(plugin) || matched.isEmpty()) {
            return matched;
        }
        IBizPlugin pluginImpl = (IBizPlugin) TypesContainer.getOrRegisterSingletonInstance(plugin);
        Set<Long> pluginMatched = new HashSet<>(matched.size());
        for (Long billId : matched) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("bizentitynumber", entity);
            params.put("billid", billId);
            // A bill is kept only when doPlugin returns Boolean.TRUE; null or any other result
            // drops it.
            if (Boolean.TRUE.equals(pluginImpl.doPlugin(params, null))) {
                pluginMatched.add(billId);
            }
        }
        return pluginMatched;
    }
}
