/*
 * Stand-in for the platform's system-parameter service. Application parameters are kept in the
 * store table t_stub_appparam, one row per (app id, view type, org, book, key): the value as text
 * and its type (S string, B boolean, I integer, L long, N decimal, D date as epoch millis, or
 * "E:<entity>" for a base-data object kept by id).
 */
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.StubTables;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    private static void ensure() {
        StubTables.ensure("t_stub_appparam", "CREATE TABLE IF NOT EXISTS t_stub_appparam (fappid VARCHAR(100) NOT NULL,"
                + " fviewtype VARCHAR(20) NOT NULL, forgid BIGINT NOT NULL, fbookid BIGINT NOT NULL, fkey VARCHAR(200) NOT NULL,"
                + " ftype VARCHAR(120), fvalue CLOB, PRIMARY KEY (fappid, fviewtype, forgid, fbookid, fkey))");
    }

    private static Object[] key(AppParam p) {
        return new Object[]{p.getAppId(), String.valueOf(p.getViewType()), p.getOrgId() == null ? 0L : p.getOrgId(),
                p.getActBookId() == null ? 0L : p.getActBookId()};
    }

    /** Every parameter of the app for the org and book. */
    public static Map<String, Object> loadAll(AppParam param) {
        ensure();
        Object[] k = key(param);
        List<Map<String, Object>> rows = StubTables.query("SELECT fkey, ftype, fvalue FROM t_stub_appparam"
                + " WHERE fappid = ? AND fviewtype = ? AND forgid = ? AND fbookid = ?", k);
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            map.put((String) row.get("fkey"), decode((String) row.get("ftype"), row.get("fvalue")));
        }
        return map;
    }

    private static Object decode(String type, Object raw) {
        if (raw == null) {
            return null;
        }
        String v = raw.toString();
        switch (type == null ? "S" : type) {
            case "B":
                return Boolean.valueOf(v);
            case "I":
                return Integer.valueOf(v);
            case "L":
                return Long.valueOf(v);
            case "N":
                return new BigDecimal(v);
            case "D":
                return new Date(Long.parseLong(v));
            case "S":
                return v;
            default:
                return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(v), type.substring(2));
        }
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long actBookId, String key) {
        return loadAll(new AppParam(appId, viewType, orgId, actBookId)).get(key);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAll(param).get(key);
    }

    /** Writes every entry of the map (replacing earlier values of the same keys). */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        ensure();
        Object[] k = key(param);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String type;
            String text;
            if (v instanceof DynamicObject) {
                type = "E:" + ((DynamicObject) v).getDataEntityType().getName();
                text = String.valueOf(((DynamicObject) v).getPkValue());
            } else if (v instanceof Date) {
                type = "D";
                text = String.valueOf(((Date) v).getTime());
            } else {
                type = v instanceof Boolean ? "B" : v instanceof Integer ? "I" : v instanceof Long ? "L"
                        : v instanceof BigDecimal ? "N" : "S";
                text = v == null ? null : v.toString();
            }
            StubTables.update("MERGE INTO t_stub_appparam (fappid, fviewtype, forgid, fbookid, fkey, ftype, fvalue)"
                    + " KEY (fappid, fviewtype, forgid, fbookid, fkey) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    k[0], k[1], k[2], k[3], e.getKey(), type, text);
        }
    }
}
