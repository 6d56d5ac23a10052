package kd.fi.cal.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckResult;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;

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
            DataCheckResult result = new DataCheckTaskExecutor().commitSync(task, param);
            return show(result.getResult().getLong("id"));
        });
    }

    /** The result as stored: header status, then per item its status, description and objects found. */
    static String show(long resultId) {
        DynamicObject r = BusinessDataServiceHelper.loadSingle(resultId, "cal_datacheck_result");
        StringBuilder sb = new StringBuilder("result ").append(resultId).append(" status ").append(r.getString("status"));
        for (DynamicObject e : r.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = e.getDynamicObject("checkitem");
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
            return s == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}
