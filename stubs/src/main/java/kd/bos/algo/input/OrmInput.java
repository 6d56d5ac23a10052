/*
 * Stand-in for the platform's ORM input: an entity query (select fields and filters) read
 * through the ORM stand-in. With a row meta, the result takes its field names and types.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        return rowMeta == null ? ds : DataSet.of(rowMeta, ds.rows().iterator());
    }
}
