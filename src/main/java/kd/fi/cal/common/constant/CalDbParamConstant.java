/*
 * Only names parameters; it holds no values and does no lookup. Each value is its constant's name
 * in lower case, and the constants are kept in ASCII order of their names.
 */
package kd.fi.cal.common.constant;

/**
 * 核算数据库参数的键（值按键从参数表读取）
 */
public class CalDbParamConstant {

    /**
     * These are compile-time constants, so Java copies each string into the classes that use it. A
     * changed value takes effect there only after those classes are recompiled, and the text must
     * stay equal to the key under which the parameter is stored.
     */
    public static final String ALLOC_DIFF_RANGE = "alloc_diff_range";
    public static final String AUTOSORT_BATCHSIZE = "autosort_batchsize";
    public static final String AUTOSORT_REDIS_EXPIRE_TIME = "autosort_redis_expire_time";
    public static final String BALUPDATE_NEWTX = "balupdate_newtx";
    public static final String BEFOREACTIONLOG_DIAG = "beforeactionlog_diag";
    public static final String BIZGROUPRECORD_GEN_BY_FLOW = "bizgrouprecord_gen_by_flow";
    /**
     * This follows BIZGROUPRECORD_GEN_BY_FLOW because 'R' sorts before '_' in ASCII. The same rule
     * places CAL_BAL_DATA_COMPRESSION after CAL_BALUPDATE_BATCHSIZE and IS_23_NOT_13_GROUP after
     * ISGROUPDIFFBILL.
     */
    public static final String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";
    public static final String CALINITBILL_AUTO_AUDIT = "calinitbill_auto_audit";
    public static final String CALINTIME_CHECK_NEG_QTY = "calintime_check_neg_qty";
    public static final String CALINTIME_DEAL_NEG_PRICE = "calintime_deal_neg_price";
    /**
     * The CAL_ names come after CALINITBILL_ and CALINTIME_ names because 'I' sorts before '_'.
     */
    public static final String CAL_ACCOUNT4FRM_CACHE_TIMEOUT = "cal_account4frm_cache_timeout";
    public static final String CAL_ACCOUNT4FRM_SPLIT_SIZE = "cal_account4frm_split_size";
    public static final String CAL_BALUPDATE_BATCHSIZE = "cal_balupdate_batchsize";
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";
    public static final String CAL_LOCAL_FILE_PATH = "cal_local_file_path";
    public static final String CAL_MOVE_PRE_CAL = "cal_move_pre_cal";
    public static final String CAL_TASK_TYPE = "cal_task_type";
    public static final String CHECK_ERROR_LIMIT = "check_error_limit";
    public static final String COMMON_SPLITBATCHNUM = "common_splitbatchnum";
    public static final String COSTRECORDUPDATE_BATCHSIZE = "costrecordupdate_batchsize";
    public static final String DAILY_BAL = "daily_bal";
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";
    public static final String FIFO_ZERO_APPEND_RPT = "fifo_zero_append_rpt";
    public static final String GET_PRICE_INVORG_SPLIT = "get_price_invorg_split";
    public static final String GET_SCM_PRICE_NULL2ZERO = "get_scm_price_null2zero";
    public static final String GROUP_ACCTDATA_MODEL = "group_acctdata_model";
    public static final String HUGE_IN_BATCH_SIZE = "huge_in_batch_size";
    public static final String ISGROUPDIFFBILL = "isgroupdiffbill";
    public static final String IS_23_NOT_13_GROUP = "is_23_not_13_group";
    public static final String MOVEADDAVCAL_CALPRT_WRITEMODEL = "moveaddavcal_calprt_writemodel";
    public static final String NEED_AFTER_GROUP = "need_after_group";
    public static final String NEW_FEESHARE_ADJ_BATCHSIZE = "new_feeshare_adj_batchsize";
    public static final String NOT_NEG_QTY = "not_neg_qty";
    public static final String PRICE_PROV_BEGINDATE_USE_CUSMAPPING = "price_prov_begindate_use_cusmapping";
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";
    public static final String QUEUESETTING_CHANGED_UPDATE_COSTRECORD = "queuesetting_changed_update_costrecord";
    public static final String SAVE_BAL_RECORD = "save_bal_record";
    public static final String SETTLEACCOUNT_MODEL = "settleaccount_model";
    public static final String SPILT_BOOKDATE_SIZE = "spilt_bookdate_size";
    public static final String STDCOSTDIFF_JSON_DEALMODEL = "stdcostdiff_json_dealmodel";
    public static final String STOCKTYPE_CACHE_TIMEOUT = "stocktype_cache_timeout";
    public static final String SYNC_AUTO_RETRYTIMES = "sync_auto_retrytimes";
    public static final String UN_WRITEOFF_SIZE = "un_writeoff_size";
    public static final String VOUCHER_INV_BILLSTATUS = "voucher_inv_billstatus";
}
