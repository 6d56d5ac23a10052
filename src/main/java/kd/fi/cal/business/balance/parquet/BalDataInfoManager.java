/*
 * Reads and writes the task records in the cal_balbegdatainfo entity, which track each
 * balance-file write per cost account and period. A record is created as pending and then moved
 * through the status codes in BalDataParquetConstants by updateStatus as the asynchronous writer
 * runs. The query methods filter by account, period and status, so the validator can find
 * outstanding or completed work and the query helper can locate a finished file. deleteRecords
 * removes records by id after their files have been marked deleted.
 */
package kd.fi.cal.business.balance.parquet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 余额表Parquet文件信息记录管理器。
 * 负责 cal_balbegdatainfo 实体的增删改查操作。
 */
public class BalDataInfoManager {

    private static final Log logger = LogFactory.getLog(BalDataInfoManager.class);

    private BalDataInfoManager() {
    }

    /**
     * 创建写文件任务记录。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @param period        期间编号
     * @param filePath      期初余额文件存储路径
     * @return 新创建的记录ID
     */
    public static Long createRecord(Long costAccountId, Long periodId, int period, String filePath) {
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(
                BalDataParquetConstants.CAL_BALDATAINFO);
        dataInfo.set("costaccount", costAccountId);
        // The period field holds the period id, and the queries below match on that id, not on the
        // period number.
        dataInfo.set("period", periodId);
        dataInfo.set("filepath", filePath);
        // Every new record starts pending, so the validator blocks a close of the same period
        // until the writer moves it to completed or failed.
        dataInfo.set("status", BalDataParquetConstants.STATUS_PENDING);
        dataInfo.set("createtime", new Date());
        dataInfo.set("updatetime", new Date());

        SaveServiceHelper.save(new DynamicObject[]{dataInfo});
        return dataInfo.getLong("id");
    }

    /**
     * 更新写文件任务状态。
     *
     * @param recordId 记录ID
     * @param status   状态值：0待执行, 1执行中, 2已完成, 3失败
     * @param errMsg   错误信息（不写入记录）
     */
    public static void updateStatus(Long recordId, String status, String errMsg) {
        DynamicObject dataInfo = BusinessDataServiceHelper.loadSingle(
                recordId, BalDataParquetConstants.CAL_BALDATAINFO);
        // A missing record is logged and skipped rather than thrown, so the writer's try block
        // carries on.
        if (dataInfo == null) {
            logger.warn("BalDataInfoManager.updateStatus: recordId=" + recordId + " not found");
            return;
        }
        // Only status and updatetime change; createtime keeps the value set at creation.
        dataInfo.set("status", status);
        dataInfo.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dataInfo});
    }

    /**
     * 查询指定核算组织和期间的未完成任务（状态为待执行或执行中）。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @return 未完成的记录列表
     */
    public static List<DynamicObject> queryPendingTasks(Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("costaccount", QCP.equals, costAccountId);
        filter.and("period", QCP.equals, periodId);
        // Completed (2) and failed (3) records are left out, so a failed write does not block a
        // later close.
        filter.and("status", QCP.in, new String[]{
                BalDataParquetConstants.STATUS_PENDING,
                BalDataParquetConstants.STATUS_PROCESSING
        });

        // Only the listed fields can be read on the returned rows; the validator reads id and
        // status.
        DynamicObjectCollection results = QueryServiceHelper.query(
                BalDataParquetConstants.CAL_BALDATAINFO,
                "id,costaccount,period,filepath,status,createtime",
                filter.toArray());
        return new ArrayList<>(results);
    }

    /**
     * 查询指定核算组织和期间的已完成记录。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @return 已完成的记录列表
     */
    public static List<DynamicObject> queryCompletedRecords(Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("costaccount", QCP.equals, costAccountId);
        filter.and("period", QCP.equals, periodId);
        // Matches only status 2, which the writer sets after FileHelper.write has returned.
        filter.and("status", QCP.equals, BalDataParquetConstants.STATUS_COMPLETED);

        DynamicObjectCollection results = QueryServiceHelper.query(
                BalDataParquetConstants.CAL_BALDATAINFO,
                "id,costaccount,period,filepath,status",
                filter.toArray());
        return new ArrayList<>(results);
    }

    /**
     * 查询指定核算组织和期间的已完成文件路径。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @return 文件路径，无则返回null
     */
    public static String queryCompletedFilePath(Long costAccountId, Long periodId) {
        List<DynamicObject> records = queryCompletedRecords(costAccountId, periodId);
        if (records.isEmpty()) {
            return null;
        }
        // With more than one completed record, the query's row order decides which path is
        // returned.
        return records.get(0).getString("filepath");
    }

    /**
     * 删除指定记录ID列表。
     *
     * @param recordIds 待删除的记录ID集合
     */
    public static void deleteRecords(Set<Long> recordIds) {
        // Null or empty input returns early, so no delete runs with an empty id filter.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        QFilter deleteFilter = new QFilter("id", QCP.in, recordIds);
        DeleteServiceHelper.delete(BalDataParquetConstants.CAL_BALDATAINFO, deleteFilter.toArray());
        logger.info("BalDataInfoManager.deleteRecords: deleted " + recordIds.size() + " records");
    }
}
