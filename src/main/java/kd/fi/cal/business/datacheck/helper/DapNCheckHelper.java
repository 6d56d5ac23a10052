/*
 * Removes from a dataset every row whose bill id appears as fsourcebillid in one of four tables,
 * so only bills without such a record remain. When organisations are configured, only records for
 * those organisations count. Each public filter collects ids from a copy of the dataset, looks
 * them up through getDapNDs, left-joins the matches back as dapnid and keeps the rows where dapnid
 * is null. The organisation set comes from the constructor. An optional bill id set is applied
 * only by the cost record filter and must be set through setBillId before that call.
 */
package kd.fi.cal.business.datacheck.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class DapNCheckHelper {
    //参与计算的组织集合
    private Set<Long> calOrgIds = null;
    // 限定检查范围的单据ID集合
    private Set<Long> billId = null;

    public DapNCheckHelper(Set<Long> calOrgIds){
        this.calOrgIds = calOrgIds;
    }

    public DataSet filterVouDapN4CostRec(DataSet dataSet){
        Set<Long> billIds = new HashSet<>(16);
        // Iterates a copy so the original dataset is still available for the join below.
        for (Row row : dataSet.copy()){
            Long billId = row.getLong("id");
            // Ids outside billId are not looked up, so their rows find no match and remain in the
            // result.
            if(this.billId != null && !this.billId.contains(billId)){
                continue;
            }
            billIds.add(billId);
        }
        // With no ids, the input is returned as is and no query runs.
        if(billIds.isEmpty()){
            return dataSet;
        }
        DataSet dapNDs = getDapNDs(billIds, "t_cal_calcostrecord_dapn");
        // The left join keeps every input row and adds dapnid, which is null when the bill has no
        // record in the table; the filter then keeps only those rows.
        dataSet = dataSet.leftJoin(dapNDs).on("id","dapnid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"dapnid"})
                .finish();
        dataSet = dataSet.filter("dapnid is null");
        return dataSet;
    }

    public DataSet filterVouDapN4CostAdj(DataSet dataSet){
        Set<Long> billIds = new HashSet<>(16);
        for (Row row : dataSet.copy()){
            Long billId = row.getLong("id");
            billIds.add(billId);
        }
        if(billIds.isEmpty()){
            return dataSet;
        }

        DataSet dapNDs = getDapNDs(billIds, "t_cal_costadjustbill_dapn");
        dataSet = dataSet.leftJoin(dapNDs).on("id","dapnid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"dapnid"})
                .finish();
        dataSet = dataSet.filter("dapnid is null");
        return dataSet;
    }

    public DataSet filterVouDapN4CostDiff(DataSet dataSet){
        Set<Long> billIds = new HashSet<>(16);
        for (Row row : dataSet.copy()){
            Long billId = row.getLong("id");
            billIds.add(billId);
        }
        if(billIds.isEmpty()){
            return dataSet;
        }
        DataSet dapNDs = getDapNDs(billIds, "t_cal_stdcostdiff_dapn");
        dataSet = dataSet.leftJoin(dapNDs).on("id","dapnid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"dapnid"})
                .finish();
        dataSet = dataSet.filter("dapnid is null");
        return dataSet;
    }

    public DataSet filterVouDapN4CostDiffGroup(DataSet dataSet){
        Set<Long> billIds = new HashSet<>(16);
        for (Row row : dataSet.copy()){
            Long billId = row.getLong("groupdiffbillid");
            // Null and zero group ids are not looked up, so those rows pass the filter.
            if(billId != null && !billId.equals(0L)){
                billIds.add(billId);
            }
        }
        if(billIds.isEmpty()){
            return dataSet;
        }
        DataSet dapNDs = getDapNDs(billIds, "t_cal_diffgroupbill_dapn");
        dataSet = dataSet.leftJoin(dapNDs).on("groupdiffbillid","dapnid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"dapnid"})
                .finish();
        dataSet = dataSet.filter("dapnid is null");
        return dataSet;
    }

    /**
     * Queries fsourcebillid as dapnid from tableName for the given ids, one query per batch, and
     * returns the union of the batch results.
     */
    private DataSet getDapNDs(Set<Long> billIds, String tableName) {
        if (billIds.isEmpty()) {
            billIds.add((long) -1);
        }
        // The batch size is a tenth of the id count, or the whole count when there are fewer than
        // ten ids. For example, 7 ids give one batch of 7, 100 ids give ten batches of 10, and 25
        // ids give 13 batches of at most 2.
        int batSize = billIds.size() / 10;
        if (batSize == 0) {
            batSize = billIds.size();
        }
        if (batSize < 1) {
            batSize = 1;
        }

        DataSet dapNDs = null;
        List<DataSet> dapNDsList = new ArrayList<>(16);

        Lists.partition(new ArrayList<>(billIds), batSize).forEach(tmpBillIds -> {
            SqlBuilder dapnSb1 = new SqlBuilder();
            dapnSb1.append("select fsourcebillid as dapnid from ");
            dapnSb1.append(tableName);
            dapnSb1.append(" where ");
            dapnSb1.appendIn("fsourcebillid",tmpBillIds.toArray());
            // Each batch adds its own minimum and maximum as a range bound alongside the IN list.
            dapnSb1.append(" and fsourcebillid >= ?", Collections.min(tmpBillIds));
            dapnSb1.append("and fsourcebillid <= ?", Collections.max(tmpBillIds));
            // Without organisations, the query is not restricted by forgid.
            if (calOrgIds != null && calOrgIds.size() > 0){
                dapnSb1.append(" and ");
                dapnSb1.appendIn("forgid",calOrgIds.toArray());
            }
            DataSet tmpDapNDs = DB.queryDataSet(getClass().getName(), new DBRoute("cal"), dapnSb1);
            dapNDsList.add(tmpDapNDs);
        });

        // Combines the per-batch datasets into one with union.
        if (dapNDsList.size() > 0) {
            dapNDs = dapNDsList.get(0);
            if (dapNDsList.size() > 1) {
                List<DataSet> otherDs = dapNDsList.subList(1, dapNDsList.size());
                dapNDs = dapNDs.union(otherDs.toArray(new DataSet[0]));
            }
        } else {
            SqlBuilder dapnSb = new SqlBuilder();
            dapnSb.append("select fsourcebillid as dapnid from t_cal_calcostrecord_dapn where fid = -1");
            dapNDs = DB.queryDataSet(getClass().getName(), new DBRoute("cal"), dapnSb);
        }

        return dapNDs;
    }

    public void setBillId(Set<Long> billId) {
        this.billId = billId;
    }
}
