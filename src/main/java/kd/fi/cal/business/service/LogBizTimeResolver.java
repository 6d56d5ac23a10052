/*
 * Fills the biztime and bookdate fields of log rows from the business bills they point to.
 * setBizTime takes the entity of the first bill and picks the date fields that entity's metadata
 * declares. It fetches those fields for all bill ids in one query, under the aliases biztime and
 * bookdate, and matches each log to a row through its bizbillid. Logs are changed in place and are
 * not saved here.
 */
package kd.fi.cal.business.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务日志的业务时间与记账日期：从日志对应的业务单据读取（业务时间取 biztime，没有时取 bizdate；
 * 记账日期取 bookdate，没有时同业务时间），单据没有这些字段时不填
 */
public class LogBizTimeResolver {

    private final List<DynamicObject> logs;

    private final DynamicObject[] bizBills;

    public LogBizTimeResolver(String actionName, List<DynamicObject> logs, DynamicObject[] bizBills) {
        this.logs = logs;
        this.bizBills = bizBills;
    }

    public void setBizTime() {
        // Without bills or logs there is nothing to copy, so this returns before any metadata
        // lookup or query.
        if (bizBills == null || bizBills.length == 0 || logs.isEmpty()) {
            return;
        }
        // All bills are taken to be of the first bill's entity, because only its name is used for
        // the metadata lookup and the query.
        String entity = bizBills[0].getDataEntityType().getName();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        String bizTimeField = properties.containsKey("biztime") ? "biztime"
                : properties.containsKey("bizdate") ? "bizdate" : null;
        if (bizTimeField == null) {
            return;
        }
        // Example: an entity with bizdate but neither biztime nor bookdate is queried as
        // "id,bizdate as biztime,bizdate as bookdate", so both log fields get the same date.
        String bookDateField = properties.containsKey("bookdate") ? "bookdate" : bizTimeField;
        Set<Object> billIds = new HashSet<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            billIds.add(bizBill.getPkValue());
        }
        Map<Long, DynamicObject> billTimeMap = new HashMap<>(bizBills.length);
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "id," + bizTimeField + " as biztime," + bookDateField + " as bookdate",
                new QFilter("id", "in", billIds).toArray())) {
            billTimeMap.put(row.getLong("id"), row);
        }
        // Logs whose bizbillid has no queried row keep their current values.
        for (DynamicObject log : logs) {
            DynamicObject billTime = billTimeMap.get(log.getLong("bizbillid"));
            if (billTime != null) {
                log.set("biztime", billTime.getDate("biztime"));
                log.set("bookdate", billTime.getDate("bookdate"));
            }
        }
    }
}
