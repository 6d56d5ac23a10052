/*
 * Stand-in for the platform's coding-rule service: increasing numbers per entity, the counter
 * kept in the store table t_stub_coderule. A number is the entity's initials in upper case, the
 * date (yyyyMMdd) and a 6-digit sequence, e.g. CCS20240131000001 for cal_costadjust_subentity.
 */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StubTables;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    private static synchronized long[] next(String entity, int count) {
        StubTables.ensure("t_stub_coderule", "CREATE TABLE IF NOT EXISTS t_stub_coderule"
                + " (fentity VARCHAR(100) PRIMARY KEY, fseq BIGINT NOT NULL)");
        List<Map<String, Object>> rows = StubTables.query("SELECT fseq FROM t_stub_coderule WHERE fentity = ?", entity);
        long last = rows.isEmpty() ? 0L : ((Number) rows.get(0).get("fseq")).longValue();
        if (rows.isEmpty()) {
            StubTables.update("INSERT INTO t_stub_coderule (fentity, fseq) VALUES (?, ?)", entity, last + count);
        } else {
            StubTables.update("UPDATE t_stub_coderule SET fseq = ? WHERE fentity = ?", last + count, entity);
        }
        return new long[]{last + 1, last + count};
    }

    private static String format(String entity, long seq) {
        StringBuilder prefix = new StringBuilder();
        for (String part : entity.split("_")) {
            if (!part.isEmpty()) {
                prefix.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", seq);
    }

    /**
     * bill and orgId are ignored in this stub, so the number depends only on the entity and
     * today's date; the platform applies the coding rule set up for the entity and organization,
     * which can use the bill's fields.
     */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return format(entity, next(entity, 1)[0]);
    }

    public static List<String> getNumbers(String entity, List<DynamicObject> bills) {
        List<String> numbers = new ArrayList<>(bills.size());
        if (bills.isEmpty()) {
            return numbers;
        }
        long[] range = next(entity, bills.size());
        for (long seq = range[0]; seq <= range[1]; seq++) {
            numbers.add(format(entity, seq));
        }
        return numbers;
    }
}
