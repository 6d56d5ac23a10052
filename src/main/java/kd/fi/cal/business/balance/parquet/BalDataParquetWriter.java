/*
 * Writes a cost account's period-end balances into a Parquet file after a close, and clears
 * earlier output when a period is closed again. asyncWriteBalanceToParquet builds the folder and
 * file name, creates a pending task record on the caller's thread, then submits
 * doWriteBalanceParquet to MaccThreadHelper with the captured RequestContext. The worker marks the
 * record running, registers a file info row under the shared task key, streams cal_balance rows
 * into the file, and marks the record completed, or failed on any exception. cleanExistingData
 * marks the matching file info rows deleted and then removes the completed task records.
 */
package kd.fi.cal.business.balance.parquet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 余额表Parquet文件写入服务。
 * 在结账后，异步将期初余额表写入Parquet格式文件，使用MaccThreadHelper.execute提交异步线程。
 */
public class BalDataParquetWriter {

    private static final Log logger = LogFactory.getLog(BalDataParquetWriter.class);

    private static final String BALANCE_SELECT_FIELDS = "id,costaccount,calorg,calpolicy,period,endperiod,year,month,bizdate,"
            + "storageorgunit,ownertype,owner,material,assist,lot,warehouse,location,invtype,invstatus,"
            + "project,isstandardcost,baseunit,configuredcode,tracknumber,mversion,wbs,profitcenter,"
            + "periodbeginqty,beginstandardcost,periodbeginactualcost,periodbegincostdiff";

    private BalDataParquetWriter() {
    }

    /**
     * 异步写余额表数据到Parquet文件。
     * 在结账后触发，不阻塞结账业务。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @param period        期间编号
     */
    public static void asyncWriteBalanceToParquet(Long costAccountId, Long periodId, int period) {
        // With the default base path, account 100 and period 5, the folder is
        // /cal/calculate/balance/100/5/ and the file is 100_5.parquet.
        String filePath = buildFilePath(costAccountId, period);
        String fileName = costAccountId + "_" + period + ".parquet";

        // 先创建一条记录，状态为待执行
        Long recordId = BalDataInfoManager.createRecord(costAccountId, periodId, period, filePath+fileName);

        logger.info("BalDataParquetWriter: 提交异步写文件任务, costAccount="
                + costAccountId + ", period=" + period + ", recordId=" + recordId);

        // Captured on the calling thread and handed to execute together with the task, since the
        // task runs on another thread.
        RequestContext ctx = RequestContext.get();

        // 提交异步线程执行写文件
        MaccThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                doWriteBalanceParquet(costAccountId, periodId, period, filePath, fileName, recordId);
            }
        }, MaccTaskType.CAL_BAL_RECAL_HANDLE, ctx);
    }

    /**
     * 实际执行的写文件逻辑。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @param period        期间编号
     * @param filePath      文件路径
     * @param fileName      文件名
     * @param recordId      记录ID
     */
    private static void doWriteBalanceParquet(Long costAccountId, Long periodId, int period, String filePath, String fileName, Long recordId) {
        // Any exception from here on, including one from the update to running, lands in the
        // catch, which moves the record to failed.
        try {
            // 1. 更新状态为执行中
            BalDataInfoManager.updateStatus(recordId, BalDataParquetConstants.STATUS_PROCESSING, null);

            // 2. 创建文件信息记录
            FileInfoDTO fileInfo = FileInfoDTO.builder()
                    .bizkey(costAccountId + "_" + period)
                    .bizmonth(period)
                    .filepath(filePath)
                    .fileName(fileName)
                    .filetype("0")
                    .storagetype("1")
                    .isdelete("0")
                    .taskkey(BalDataParquetConstants.TASKKEY_PREFIX)
                    .descr(String.format(ResManager.loadKDString("期末余额数据-账簿：%1$s，-期间：%2$s", "BalDataParquetWriter_0", "fi-cal-business"), costAccountId, period))
                    .build();

            // bizkey matches the file name stem, such as 100_5, and taskkey is the key that
            // cleanExistingData searches on.
            Long fileInfoId = FileInfoHelper.createFileInfo(fileInfo);
            logger.info("BalDataParquetWriter: 文件信息创建完成, fileInfoId=" + fileInfoId);

            // 3. 查询期末余额数据并写入Parquet文件
            QFilter balanceFilter = new QFilter("costaccount", QCP.equals, costAccountId);
            // Takes balance rows whose range covers the closed period: period before it and
            // endperiod at or after it. For period 5, a row with period 3 and endperiod 9 is
            // taken, while rows with period 5 or endperiod 4 are not.
            balanceFilter.and("period", QCP.less_than, period);
            balanceFilter.and("endperiod", QCP.large_equals, period);

            // try-with-resources closes the DataSet whether FileHelper.write returns or throws.
            try (DataSet balanceDataSet = QueryServiceHelper.queryDataSet(
                "BalDataParquetWriter",
                "cal_balance",
                getSelectFileds(),
                balanceFilter.toArray(),
                null)) {
                FileHelper.write(balanceDataSet, fileInfo);
            }

            // 4. 更新状态为已完成
            BalDataInfoManager.updateStatus(recordId, BalDataParquetConstants.STATUS_COMPLETED, null);
            logger.info("BalDataParquetWriter: 写文件完成, costAccount=" + costAccountId + ", period=" + period);

        } catch (Exception e) {
            // 5. 捕获异常，更新状态为失败
            String errMsg = e.getMessage();
            // A 720-character message keeps its first 500 characters; a null message passes
            // through unchanged.
            if (errMsg != null && errMsg.length() > 500) {
                errMsg = errMsg.substring(0, 500);
            }
            BalDataInfoManager.updateStatus(recordId, BalDataParquetConstants.STATUS_FAILED, errMsg);
            logger.error("BalDataParquetWriter: 写文件失败, costAccount=" + costAccountId
                    + ", period=" + period, e);
        }
    }

    /**
     * 构建文件存储路径。
     * 格式：basePath + balance/ + costAccount/ + period/
     *
     * @param costAccountId 核算组织ID
     * @param period        期间
     * @return 文件路径
     */
    private static String buildFilePath(Long costAccountId, int period) {
        // A non-empty parameter replaces the default; a value of /data/cal becomes /data/cal/ and
        // gives /data/cal/balance/100/5/ for account 100 and period 5.
        String basePath = CalDbParamServiceHelper.getString(
                BalDataParquetConstants.CAL_LOCAL_FILE_PATH, null);
        if (basePath == null || basePath.isEmpty()) {
            basePath = BalDataParquetConstants.DEFAULT_FILE_PATH;
        }
        // 确保以/结尾
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        return basePath + BalDataParquetConstants.FILE_SUB_PATH
                + costAccountId + "/" + period + "/";
    }

    /**
     * 清理指定核算组织和期间的已存在数据（含Parquet文件和DB记录），用于重跑场景。
     * <p>
     * 清理步骤：
     * 1. 通过 FileHelper.setFileDelete 删除文件信息库记录
     * 2. 删除 cal_balbegdatainfo 记录
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     */
    public static void cleanExistingData(Long costAccountId, Long periodId) {
        List<DynamicObject> completedRecords = BalDataInfoManager.queryCompletedRecords(costAccountId, periodId);
        if (completedRecords.isEmpty()) {
            return;
        }

        // Sized to the record count, since each record adds one id.
        Set<Long> recordIds = new HashSet<>(completedRecords.size());
        for (DynamicObject record : completedRecords) {
            String filepath = record.getString("filepath");
            // 使用 FileHelper.setFileDelete 删除文件
            if (filepath != null && !filepath.isEmpty()) {
                // The match is on this task key plus the file's folder: the file info keeps the
                // folder and the file name apart.
                FileInfoQuery query = FileInfoQuery.builder()
                        .taskkey(BalDataParquetConstants.TASKKEY_PREFIX)
                        .filepath(filepath.substring(0, filepath.lastIndexOf('/') + 1))
                        .build();
                // Runs once per record that has a path; records with a null or empty path skip
                // this step, but their ids are still deleted below.
                FileHelper.setFileDelete(query);
            }
            recordIds.add(record.getLong("id"));
        }

        // 删除 cal_balbegdatainfo 记录
        BalDataInfoManager.deleteRecords(recordIds);

        logger.info("BalDataParquetWriter: clear_data_finsh,costAccount=" + costAccountId
                + ", periodId=" + periodId + ",delete_record_size:="+recordIds.size());
    }
        /**
         * Builds the cal_balance field list: the dimension fields first, then the four period-end
         * amounts aliased to begin-of-period column names. Extension fields from
         * CommonSettingHelper are appended, each with a leading comma, so fields a and b add ,a,b
         * and an empty set adds nothing.
         */
        private static String getSelectFileds() {
        Set<String> extFileds = CommonSettingHelper.getExFieldSet();
        StringBuilder extFiledsStr = new StringBuilder();
        for (String extFiled : extFileds){
            extFiledsStr.append(",");
            extFiledsStr.append(extFiled);
        }
        return "id,costaccount,calorg,calpolicy,period,endperiod,year,month,bizdate,"
            + "storageorgunit,ownertype,owner,material,assist,lot,warehouse,location,invtype,invstatus,"
            + "project,isstandardcost,baseunit,configuredcode,tracknumber,mversion,wbs,profitcenter,"
            + "periodendqty as periodbeginqty,periodendstandardcost as beginstandardcost,periodendactualcost as periodbeginactualcost,periodendcostdiff as periodbegincostdiff"+extFiledsStr;
    }
}
