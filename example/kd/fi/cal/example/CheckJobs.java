/*
 * Registers the data-check jobs. D1 runs a check task synchronously with parameters built from the
 * arguments. D2 and D3 start from a stored cal_datacheck_result: resultEntry picks one item's
 * entry, and plugin builds that item's check from its configured class. D2 asks the plugin for
 * list pages and D3 has it repair the objects found, then saves the result. Absent lists and dates
 * reach the services as null through ids and date.
 */
package kd.fi.cal.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckResult;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.item.AbstractDataCheckPlugin;
import kd.fi.cal.business.datacheck.item.IDataCheck;

/** The start's jobs D1-D3: the data-check task and its items. */
final class CheckJobs {

    private CheckJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // D1: task=ID [costaccount=IDS] [calorg=IDS] [startdate=yyyy-MM-dd] [enddate=...] [msgreceiver=IDS] [msgstatus=,A,B,C]
        jobs.put("D1", a -> {
            DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(Long.valueOf(a.get("task")));
            DataCheckParam param = new DataCheckParam();
            param.setCostAccount(ids(a.get("costaccount")));
            param.setCalorg(ids(a.get("calorg")));
            param.setStartDate(date(a.get("startdate")));
            param.setEndDate(date(a.get("enddate")));
            param.setMsgReceiver(ids(a.get("msgreceiver")));
            param.setMsgStatus(a.get("msgstatus"));
            // The printed result is reloaded by the id the executor returns, so it shows what was
            // stored.
            DataCheckResult result = new DataCheckTaskExecutor().commitSync(task, param);
            return show(result.getResult().getLong("id"));
        });
        // D2: result=ID item=NUMBER [pages=ENTITIES] [costaccount=IDS] [startdate=...] [enddate=...]: the list pages the
        // item's objects link to (pages: the link pages configured; by default the entities of the objects found)
        jobs.put("D2", a -> {
            DynamicObject entry = resultEntry(a);
            Map<String, Set<Long>> ids = new LinkedHashMap<>();
            for (DynamicObject d : entry.getDynamicObjectCollection("subentryentity")) {
                // Ids are grouped by object type in first-seen order, and an id repeated within
                // one type is kept once.
                ids.computeIfAbsent(d.getString("objtype"), k -> new LinkedHashSet<>()).add(d.getLong("objid"));
            }
            // Without pages the object types found serve as the pages. pages=a,b replaces them in
            // the order given.
            Set<String> pages = a.get("pages") == null ? ids.keySet() : new LinkedHashSet<>(Arrays.asList(a.get("pages").split(",")));
            Set<Long> accts = ids(a.get("costaccount"));
            StringBuilder sb = new StringBuilder();
            // The plugin must extend AbstractDataCheckPlugin, or the cast throws
            // ClassCastException. The accounts are passed as a list, or as null when costaccount
            // is absent.
            for (ListShowParameter p : ((AbstractDataCheckPlugin) plugin(entry)).desc_listShowParameter(pages, ids,
                    entry.getString("checkitem.number"), accts == null ? null : new ArrayList<>(accts),
                    date(a.get("startdate")), date(a.get("enddate")))) {
                // Custom parameters are copied into a TreeMap so they print in key order.
                sb.append(p.getAppId()).append(' ').append(p.getBillFormId()).append(' ').append(p.getCaption()).append(' ')
                        .append(p.getLinkQueryPkIdCollection().getPkIds()).append(' ').append(new TreeMap<>(p.getCustomParams()))
                        .append(' ').append(p.getListFilterParameter().getFilter()).append('\n');
            }
            return sb.toString();
        });
        // D3: result=ID item=NUMBER: the item's repair of the objects it found; they are then marked repaired
        jobs.put("D3", a -> {
            DynamicObject entry = resultEntry(a);
            List<ExceptionObj> objs = new ArrayList<>();
            // Every sub-entry becomes an exception object, repaired or not. The flags are set and
            // saved only if dealExceptionObj returns.
            for (DynamicObject d : entry.getDynamicObjectCollection("subentryentity")) {
                ExceptionObj obj = new ExceptionObj(d.getLong("objid"), d.getString("objtype"), d.getString("objdes"));
                obj.setExtralInfo(d.getString("extralinfo"));
                objs.add(obj);
            }
            plugin(entry).dealExceptionObj(objs);
            for (DynamicObject d : entry.getDynamicObjectCollection("subentryentity")) {
                d.set("isrepaired", Boolean.TRUE);
            }
            // The whole parent result is saved, because the flags sit on its nested sub-entries.
            DynamicObject result = (DynamicObject) entry.getParent();
            SaveServiceHelper.save(new DynamicObject[]{result});
            return entry.getString("checkitem.number") + " repaired " + objs.size() + "\n" + show(result.getLong("id"));
        });
    }

    /** The entry of the result (result=ID) for the check item numbered item=NUMBER. */
    static DynamicObject resultEntry(Map<String, String> a) {
        // Returns the first entry whose check item number equals item. If none matches it throws
        // IllegalArgumentException naming both values.
        DynamicObject r = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("result")), "cal_datacheck_result");
        for (DynamicObject e : r.getDynamicObjectCollection("entryentity")) {
            if (a.get("item").equals(e.getString("checkitem.number"))) {
                return e;
            }
        }
        throw new IllegalArgumentException("no item " + a.get("item") + " in result " + a.get("result"));
    }

    static IDataCheck plugin(DynamicObject resultEntry) {
        try {
            // Only the plugin class name is given; a reflective failure is rethrown unchecked as
            // IllegalStateException.
            return new DataCheckTaskEntry(null, resultEntry.getString("checkitem.plugin"), null, null).createDataCheck();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The result as stored: header status, then per item its status, description and objects found. */
    static String show(long resultId) {
        DynamicObject r = BusinessDataServiceHelper.loadSingle(resultId, "cal_datacheck_result");
        StringBuilder sb = new StringBuilder("result ").append(resultId).append(" status ").append(r.getString("status"));
        for (DynamicObject e : r.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = e.getDynamicObject("checkitem");
            // A missing check item prints null. The running status and entry status are written
            // with no space between them, and each object goes on its own line indented by two
            // spaces.
            sb.append('\n').append(item == null ? null : item.getString("number")).append(' ')
                    .append(e.getString("runingstatus")).append(e.getString("entrystatus")).append(' ')
                    .append(e.getString("description"));
            for (DynamicObject d : e.getDynamicObjectCollection("subentryentity")) {
                sb.append("\n  ").append(d.getString("objtype")).append(' ').append(d.getLong("objid"))
                        .append(' ').append(d.getString("objdes"));
            }
        }
        return sb.toString();
    }

    static Set<Long> ids(String s) {
        // Unlike CalcJobs.ids, null or empty input gives null, and the LinkedHashSet keeps the
        // given order.
        if (s == null || s.isEmpty()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (String id : s.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    static Date date(String s) {
        try {
            // Parses to midnight in the default time zone, with a new formatter on every call.
            // Text that does not parse becomes IllegalArgumentException carrying the text.
            return s == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}
