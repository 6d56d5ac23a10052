/*
 * Stand-in for the platform's bill-conversion metadata service. Table definitions are rows of
 * the entity "botp_tabledefine": tableid, entitynumber, entrykey.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        QFilter f = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("entrykey", "=", entryKey));
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "tableid", new QFilter[]{f});
        return row == null ? null : new TableDefine(row.getLong("tableid"));
    }
}
