/*
 * Stand-in for the platform's bill-link tracker. Links are rows of the entity "botp_bfrow":
 * stableid, sbillid, sid (source table, bill, entry) and ttableid, tbillid, tid (target). The
 * source table is the one botp_tabledefine gives for the source entity and entry.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        TableDefine table = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey);
        if (table == null || entryIds.length == 0) {
            return rows;
        }
        QFilter f = new QFilter("stableid", "=", table.getTableId()).and(new QFilter("sid", "in", entryIds));
        for (DynamicObject r : QueryServiceHelper.query("botp_bfrow", "ttableid,tbillid", new QFilter[]{f})) {
            rows.add(new BFRow(new BFRowId(r.getLong("ttableid"), r.getLong("tbillid"))));
        }
        return rows;
    }
}
