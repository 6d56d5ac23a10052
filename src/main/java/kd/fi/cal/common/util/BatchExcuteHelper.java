/*
 * Deletes every row of an entity that matches a filter, in fixed-size batches. It first reads all
 * matching ids into a set, then splits them with CommonUtils.split and deletes each batch through
 * an id-in filter. When newTx is set, each batch runs in its own new transaction; otherwise it
 * runs in the caller's.
 */
package kd.fi.cal.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BatchExcuteHelper {

    /** 按过滤条件分批删除单据，每批 batchSize 张；newTx 时每批在独立事务中删除 */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean newTx) {
        // All ids are read and the dataset is closed before the first delete runs, so the deletes
        // never work against an open query.
        Set<Long> ids = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BatchExcuteHelper.class.getName(), entity, "id",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        for (Set<Long> batch : CommonUtils.split(ids, batchSize)) {
            QFilter[] batchFilter = new QFilter("id", "in", batch).toArray();
            if (!newTx) {
                DeleteServiceHelper.delete(entity, batchFilter);
                continue;
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DeleteServiceHelper.delete(entity, batchFilter);
                } catch (Throwable e) {
                    // Marks the new transaction for rollback before rethrowing, so the failing
                    // batch is not committed, and the exception stops the remaining batches.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }
}
