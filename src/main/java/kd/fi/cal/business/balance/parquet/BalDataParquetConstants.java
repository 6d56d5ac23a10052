/*
 * Holds the shared keys for balance-file output: the task-record entity name, the task key that
 * tags file info rows, the parameter key and path pieces used to build the folder, and the status
 * codes that task records store as strings.
 */
package kd.fi.cal.business.balance.parquet;

/**
 * 余额表写文件Parquet常量定义
 */
public class BalDataParquetConstants {

    /** 余额表Parquet文件信息实体 */
    public static final String CAL_BALDATAINFO = "cal_balbegdatainfo";

    /** Parquet文件任务Key */
    public static final String TASKKEY_PREFIX = "cal_bal_parquet";

    /** 文件子路径 */
    public static final String FILE_SUB_PATH = "balance/";

    /** 状态：待执行 */
    public static final String STATUS_PENDING = "0";

    /** 状态：执行中 */
    public static final String STATUS_PROCESSING = "1";

    /** 状态：已完成 */
    public static final String STATUS_COMPLETED = "2";

    /** 状态：失败 */
    public static final String STATUS_FAILED = "3";

    /** 参数配置key */
    public static final String CAL_LOCAL_FILE_PATH = "cal_local_file_path";

    /** 默认文件路径 */
    public static final String DEFAULT_FILE_PATH = "/cal/calculate/";

    private BalDataParquetConstants() {
    }
}
