/*
 * Queries outsourced inbound bills (im_ospurinbill) that have at least one of the given entries
 * with a subtype different from the given value. The ids of those bills are added to the caller's
 * set.
 */
package kd.fi.cal.business.process.inner;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外入库单信息：按分录子类型找出单据
 */
public class OmInBillInfoHelper {

    /**
     * 给定分录中存在子类型不是 subType 的委外入库单（如 subType 为不投料“N”时，即有投料的单据，其成本要等委外核销），
     * 其单据id加入 outBizBillIds
     */
    public void getSubTypeAndBizId(Set<Long> bizBillIds, Set<Long> bizBillEntryIds, String subType,
            Set<Long> outBizBillIds) {
        // If either id set is empty nothing can match, so the query is skipped and outBizBillIds
        // is left unchanged.
        if (bizBillIds.isEmpty() || bizBillEntryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", bizBillIds);
        filter.and("billentry.id", "in", bizBillEntryIds);
        filter.and("billentry.subtype", "!=", subType);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_ospurinbill", "id",
                filter.toArray(), null)) {
            for (Row row : ds) {
                outBizBillIds.add(row.getLong("id"));
            }
        }
    }
}
