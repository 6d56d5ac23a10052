/* Stand-in for the platform's ORM entry point. */
package kd.bos.orm;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Field names and types of an entity query's result, without reading rows. */
    public RowMeta createRowMeta(String entity, String fields) {
        return QueryServiceHelper.queryDataSet("ORM", entity, fields, new QFilter[] {QFilter.of("1 = 0")}, null).getRowMeta();
    }
}
