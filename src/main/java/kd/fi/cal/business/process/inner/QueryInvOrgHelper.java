/*
 * Queries the distinct, non-zero storageorgunit ids of the given bills, or of the cost records of
 * the given business bills. The ids are returned in first-seen order as a new mutable list.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 查询单据涉及的库存组织（storageorgunit），返回可修改的列表
 */
public class QueryInvOrgHelper {

    /** 指定实体的单据（表头或分录上的库存组织） */
    public List<Long> queryInvOrgByEntity(String entityName, List<Long> billIds) {
        return query(entityName, new QFilter("id", "in", billIds));
    }

    /** 业务单据对应的核算成本记录 */
    public List<Long> getCostRecordBillInvOrgIdListByBizBill(Collection<Long> bizBillIds) {
        return query("cal_costrecord", new QFilter("bizbillid", "in", bizBillIds));
    }

    private List<Long> query(String entityName, QFilter filter) {
        Set<Long> invOrgIds = new LinkedHashSet<>(16);
        // The field path is resolved for the entity, and the result is aliased to a fixed column
        // name so rows are read the same way for every entity.
        String field = CommonUtils.getFieldPath(entityName, "storageorgunit");
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                field + " as storageorgunit", filter.toArray(), null)) {
            for (Row row : ds) {
                Long invOrgId = row.getLong("storageorgunit");
                // Zero ids are skipped along with null ones.
                if (invOrgId != null && invOrgId != 0L) {
                    invOrgIds.add(invOrgId);
                }
            }
        }
        return new ArrayList<>(invOrgIds);
    }
}
