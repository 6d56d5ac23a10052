/*
 * Finds the completed balance file recorded for a cost account and period and reads it back as a
 * DataSet. Both lookups go through the completed-record query, so a file whose task is pending,
 * running or failed counts as absent. Read errors are logged and turned into null, so callers test
 * for null rather than catch.
 */
package kd.fi.cal.business.balance.parquet;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.file.parquet.helper.FileHelper;

/**
 * 余额表Parquet数据查询辅助类。
 * 提供从Parquet文件读取期初余额数据的能力。
 */
public class BalDataParquetQueryHelper {

    private static final Log logger = LogFactory.getLog(BalDataParquetQueryHelper.class);

    private BalDataParquetQueryHelper() {
    }

    /**
     * 根据核算组织和期间获取期初余额DataSet。
     * 从Parquet文件读取期初余额数据。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @return 期初余额DataSet，无数据返回null
     */
    public static DataSet queryBalanceData(Long costAccountId, Long periodId) {
        String filePath = BalDataInfoManager.queryCompletedFilePath(costAccountId, periodId);
        if (filePath == null) {
            logger.info("BalDataParquetQueryHelper: 未找到余额Parquet文件记录, costAccount="
                    + costAccountId + ", periodId=" + periodId);
            return null;
        }

        // A completed record does not guarantee a readable file: readFromFile can still return
        // null, so null from this method means either no record or a failed read.
        return readFromFile(filePath);
    }

    /**
     * 从Parquet文件读取余额数据为DataSet。
     *
     * @param filePath 文件完整路径
     * @return DataSet对象，读取失败返回null
     */
    public static DataSet readFromFile(String filePath) {
        try {
            // The DataSet is returned open, and DataSet is closeable, so the caller must close it.
            DataSet dataSet = FileHelper.readAsDataSet(filePath, null);
            logger.info("BalDataParquetQueryHelper: 成功读取余额文件, filePath=" + filePath);
            return dataSet;
        } catch (Exception e) {
            logger.error("BalDataParquetQueryHelper: 读取余额文件失败, filePath=" + filePath, e);
            return null;
        }
    }

    /**
     * 判断是否存在可用的期初余额文件。
     *
     * @param costAccountId 核算组织ID
     * @param periodId      期间ID
     * @return true表示存在可用文件
     */
    public static boolean hasBalanceFile(Long costAccountId, Long periodId) {
        String filePath = BalDataInfoManager.queryCompletedFilePath(costAccountId, periodId);
        // An empty path counts as no file; this checks only the record and never opens the file.
        return filePath != null && !filePath.isEmpty();
    }
}
