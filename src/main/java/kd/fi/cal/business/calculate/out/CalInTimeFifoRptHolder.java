/*
 * Collects cost-calculation output report headers and their entry rows in memory during a FIFO
 * costing run, then saves them in batches. Headers already stored are preloaded by id together
 * with their stored next sequence number and period. New headers are created by key when neither
 * cache holds one. addRptEntry and addRptEntry4CostAdjust append rows whose text columns read "qty
 * * price = amount". writeRptBySql finally writes every header in rptMap: entry rows go either to
 * relational tables or to one Parquet file per header, chosen by a parameter. Callers must set the
 * org, period, field-type map, entity name and operation type before adding rows, because those
 * fields feed the header and entry contents.
 */
package kd.fi.cal.business.calculate.out;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.IDGenerator;

/**
 * 即时核算出库明细账纪录   和 即时核算出库明细账分录 保存
 *
 */
public class CalInTimeFifoRptHolder {

    private static final Log logger = LogFactory.getLog(CalInTimeFifoRptHolder.class);

    /**
     * Read once when the holder is built. When true, createOrUpdateRpt first tries to reuse the
     * latest stored header linked to a matching FIFO balance before it creates a new header.
     */
    private final Boolean fifoZeroAppendRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.FIFO_ZERO_APPEND_RPT);
    /**
     * Keyed by report id and filled only by createEmptyRptDycs. It holds placeholder headers that
     * carry just an id and are flagged as loaded from the database. createOrUpdateRpt looks here
     * by calrptid before it tries the string key.
     */
    private Map<Object, DynamicObject> rptCacheMap = new HashMap<>(16);
    /**
     * key: calrptid  rptDyc中nextSeq
     */
    private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap<>(16);


    /**
     * key: calrptid  value: 期间id
     */
    private Map<Long, Long> rptIdPeriodDbMap = new HashMap<>(16);

    /**
     * 出库明细账id生成器  出库明细账分录id生成器
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");
    /**
     * Both write paths draw a fresh entry id for every row at flush time, not when the row is
     * added. A fallback from the Parquet path to the database path therefore draws new ids.
     */
    private final IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");

    /**
     * key:需要保存的出库明细账内存数据（非DB）
     */
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    /**
     * 出库明细账表头插入语句，参数顺序与字段顺序一致
     */
    private static final String insertSql = "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid) values (?,?,?,?,?,?,?,?,?,?,?,        ?,?,?,?,?,?,?,?,?,?)";

    /**
     * 出库明细账分录插入语句，参数顺序与字段顺序一致
     */
    private static final String insertEntrySql = "insert into t_cal_caloutrptentry("
            + "FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER,FINSTR,FOUTSTR,FBALANCESTR,FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?,        ?,?,?,?)";

    /**
     * Holds 12 placeholders, in the same order as the headUpdateParam arrays. It leaves period,
     * material, cost account and status untouched, so those stay as stored for existing headers.
     */
    private static final String updateSql = "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,foperationuserid = ?, "
            + "fdividebasisid = ?, fdividebasisvalue = ?, fcaldimensionid = ?, fcaldimensionvalue= ?, fassistid=?, "
            + "fconfiguredcodeid=?, fprojectid=?,ftracknumberid=? where fid = ?";
    /**
     * Used only by the Parquet path, for existing headers that received a new entry file.
     */
    private static final String updateEntryStorSql = "update t_cal_caloutrpt set fstoragetype=?,fdatafileid=? where fid=?";

    /** 分录 Parquet 行元数据 */
    private static final RowMeta ENTRY_ROW_META = new RowMeta(new Field[]{
            new Field("fid", DataType.LongType),
            new Field("fentryid", DataType.LongType),
            new Field("fseq", DataType.IntegerType),
            new Field("fbizbillid", DataType.LongType),
            new Field("fbizbillentryid", DataType.LongType),
            new Field("fbilltypenum", DataType.StringType),
            new Field("fbilltype", DataType.StringType),
            new Field("fbillnumber", DataType.StringType),
            new Field("finstr", DataType.StringType),
            new Field("foutstr", DataType.StringType),
            new Field("fbalancestr", DataType.StringType),
            new Field("fparententryid", DataType.LongType),
            new Field("fbizdate", DataType.StringType),
            new Field("fauditdate", DataType.StringType),
            new Field("fdescribe", DataType.StringType)
    });

    /**
     * Copied into newly filled headers by updateRptHeadInfo. Set it through setCalOrgId before any
     * header is created.
     */
    private Long calOrgId;
    /**
     * 当前期间id
     */
    private long curPeriodId;

    /**
     * Marks which onFields hold numeric ids. getZeroBalRptInfo parses those key parts as Long and
     * compares the others as strings. Set it before createOrUpdateRpt can reach that lookup.
     */
    private Map<String, Boolean> fieldIsBaseDateMap;

    /**
     * Chooses how addRptEntry fills the describe column: raw source text for cost-adjust entities,
     * enum names for cost-record entities, nothing otherwise.
     */
    private String entityName;
    /**
     * The value "0" negates the in and out amounts and wraps the bill type label in the
     * reverse-audit format.
     */
    private String opType;

    /**
     * Joins divide-basis values. In dimension values it decides whether the plain or the longer
     * connector is used.
     */
    private static final char innerSplit = '_';

    /**
     * 子要素id=>subName
     */
    private final Map<Long, String> subEleIdNameMap = new HashMap<>(16);

    /**
     * Loads the sub-element names once per holder. Entry rows for sub-elements take their bill
     * number from this map, and an id missing from it yields a null bill number.
     */
    public CalInTimeFifoRptHolder() {
        cacheSubEleIdNameMap();
    }

    /**
     *
     * @param rptIdSet k ： calrptid ；记录id
     */
    public void createEmptyRptDycs(Set<Long> rptIdSet) {
        // Ids that are null or 0 are skipped, so a 0 calrptid can never match rptCacheMap later.
        for (Long rptId : rptIdSet) {
            if (rptId != null && !rptId.equals(0L)) {

                //有明细账的情况
                DynamicObject rptDyc = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
                rptDyc.set("id", rptId);
                // The from-database flag set below is what routes this header to the update
                // statement instead of the insert when the holder is flushed.
                rptCacheMap.put(rptId, rptDyc);
                //标记为数据库中已存在的明细账
                rptDyc.getDataEntityState().setFromDatabase(true);
            }
        }

        // The query covers every id cached so far, not only this call's set. Earlier ids are read
        // again and their map values replaced with current stored values. The stored periods later
        // seed the sharding hint in writeRptEntryToDB.
        Set<Object> rptIds = rptCacheMap.keySet();
        QFilter calRptIdsFilter = new QFilter("id", "in", rptIds);
        try (DataSet rptDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_calculateoutrpt", "id,nextseq,period",
                new QFilter[]{calRptIdsFilter}, null)) {
            for (Row rptD : rptDs) {
                rptIdNextSeqDbMap.put(rptD.getLong("id"), rptD.getInteger("nextseq"));
                rptIdPeriodDbMap.put(rptD.getLong("id"), rptD.getLong("period"));
            }
        }

    }


    /**
     * The parameter is read on every flush, and only "FILE" in any letter case selects Parquet.
     * Any exception from the Parquet path is logged and the database path then rebuilds all rows
     * from rptMap.
     */
    public void writeRptBySql() {
        String entryWriteMode = CalDbParamServiceHelper.getString(
                "calrpt_entry_write_mode", null);
        if ("FILE".equalsIgnoreCase(entryWriteMode)) {
            try {
                writeRptEntryToParquet();
                return;   // 文件写入成功，直接返回
            } catch (Exception e) {
                logger.error("CalInTimeFifoRptHolder: 分录写入Parquet文件失败，降级为关系型数据库", e);
            }
        }
        writeRptEntryToDB();
    }

    /**
     * 传统方式：分录写入关系型数据库
     */
    private void writeRptEntryToDB() {
        // Three batches are collected: inserts for new headers, entry rows, and updates for
        // headers flagged as from the database.
        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> entryParams = new ArrayList<>(rptMap.size());
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        // Seeding with the preloaded periods lets the sharding hint cover the periods of reused
        // stored headers.
        periods.addAll(rptIdPeriodDbMap.values());
        Long id;
        Iterator<Map.Entry<String, DynamicObject>> iterator = rptMap.entrySet().iterator();

        Map.Entry<String, DynamicObject> entry;
        DynamicObject caloutRptInfo;
        while(iterator.hasNext()) {
            entry = iterator.next();
            caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            id = caloutRptInfo.getLong("id");
            // After the inner loop this holds the seq of the last row in the header, and the
            // header stores it plus one. Rows with seq 4, 5, 6 give FNEXTSEQ 7. A header with no
            // rows keeps 0 here, giving 1. This relies on rows being appended in rising seq order.
            int nextSeq = 0;
            Iterator entryIterator = rptEntryInfos.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject rptEntryInfo = (DynamicObject)entryIterator.next();
                // The cost account and period are collected only for headers that have rows,
                // because they exist only to route the entry insert.
                costaccountIds.add(caloutRptInfo.getLong("costaccount"));
                periods.add(caloutRptInfo.getLong("period"));
                Object[] entryParam = new Object[15];
                entryParam[0] = id;
                entryParam[1] = this.entryIdGenerator.getId();
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");
                entryParam[5] = rptEntryInfo.getString("billtypenum");
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                // Dates are turned into Timestamps for the JDBC batch. This path dereferences both
                // dates, while the Parquet path writes an empty string for a missing date.
                entryParam[12] = new Timestamp(bizDate.getTime());
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = new Timestamp(auditDate.getTime());
                entryParam[14] = rptEntryInfo.getString("describe");
                entryParams.add(entryParam);
            }

            // New headers get a full 21-value insert. Headers loaded or reused from the database
            // only get the update statement.
            if (!((DynamicObject)entry.getValue()).getDataEntityState().getFromDatabase()) {
                Object[] headParam = new Object[21];
                headParam[0] = id;
                headParam[1] = caloutRptInfo.getLong("costaccount");
                headParam[2] = caloutRptInfo.getLong("dividebasis");
                headParam[3] = caloutRptInfo.getLong("caldimension");
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");
                headParam[5] = caloutRptInfo.getString("caldimensionValue");
                headParam[6] = caloutRptInfo.getLong("material");
                headParam[7] = caloutRptInfo.getString("accounttype");
                headParam[8] = caloutRptInfo.getLong("period");
                headParam[9] = caloutRptInfo.getDate("caltime");
                headParam[10] = caloutRptInfo.getString("calstatus");
                headParam[11] = nextSeq + 1;
                headParam[12] = caloutRptInfo.getLong("calorg");
                headParam[13] = caloutRptInfo.getLong("calrange");
                headParam[14] = caloutRptInfo.getLong("operationuser");
                headParam[15] = caloutRptInfo.getLong("assist");
                headParam[16] = caloutRptInfo.getLong("configuredcode");
                headParam[17] = caloutRptInfo.getLong("project");
                headParam[18] = caloutRptInfo.getLong("tracknumber");
                // Stores storage type "1" with data file id 0. The Parquet path instead writes "2"
                // with the id of the created file.
                headParam[19] = "1";
                headParam[20] = 0L;
                headParams.add(headParam);
            } else {
                Object[] headUpdateParam = new Object[12];
                headUpdateParam[0] = nextSeq + 1;
                // For existing headers the update stamps the current server time, not the caltime
                // kept on the object.
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());
                headUpdateParam[2] = caloutRptInfo.get("operationuser");
                headUpdateParam[3] = caloutRptInfo.get("dividebasis");
                headUpdateParam[4] = caloutRptInfo.get("dividebasisvalue");
                headUpdateParam[5] = caloutRptInfo.get("caldimension");
                headUpdateParam[6] = caloutRptInfo.get("caldimensionvalue");
                headUpdateParam[7] = caloutRptInfo.getLong("assist");
                headUpdateParam[8] = caloutRptInfo.getLong("configuredcode");
                headUpdateParam[9] = caloutRptInfo.getLong("project");
                headUpdateParam[10] = caloutRptInfo.getLong("tracknumber");
                headUpdateParam[11] = id;
                headUpdateParams.add(headUpdateParam);
            }
        }

        // The order is header inserts first, then entry inserts under the sharding hint, then
        // header updates.
        DBRoute dbRoute = new DBRoute("cal");
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql, headParams);
        }

        // Restricts routing of the entry insert to the collected cost accounts and periods for
        // t_cal_caloutrpt. The block below sets the hint and always closes it.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("FCOSTACCOUNTID", FilterType.in_range, costaccountIds), new ShardingHintContext.ShardingHintCondition("FPERIODID", FilterType.in_range, periods)});
        Throwable e = null;

        try {
            ctx.set();
            if (!entryParams.isEmpty()) {
                DB.executeBatch(dbRoute, insertEntrySql, entryParams);
            }
        } catch (Throwable e2) {
            // The original throwable is kept so that a failure while closing the hint is attached
            // to it as suppressed rather than replacing it.
            e = e2;
            throw e2;
        } finally {
            if (ctx != null) {
                if (e != null) {
                    try {
                        ctx.close();
                    } catch (Throwable e3) {
                        e.addSuppressed(e3);
                    }
                } else {
                    ctx.close();
                }
            }

        }

        // Header updates run after the entries are written and outside the sharding hint.
        if (!headUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, updateSql, headUpdateParams);
        }

    }

    /**
     * 本地文件方式：分录写入 parquet 格式，主表数据仍写入关系型数据库
     */
    private void writeRptEntryToParquet() throws IOException {
        // Only entry rows go to files. Header inserts and updates still go to the relational
        // tables, and no sharding hint is set because no entry rows are inserted into the database
        // here.
        logger.info("CalInTimeFifoRptHolder:[Parquet] 开始写入分录到文件");

        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        List<Object[]> entryStorUpdateParams = new ArrayList<>(16);

        // 获取基础路径
        String basePath = CalDbParamServiceHelper.getString(
                CalDbParamConstant.CAL_LOCAL_FILE_PATH, null);
        // A missing or empty parameter falls back to the default base directory.
        if (basePath == null || basePath.isEmpty()) {
            basePath = "/cal/calculate/";
        }
        // Ensures a trailing slash, so the file path concatenation gives e.g.
        // "/cal/calculate/caloutrpt/123/entry.parquet".
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }

        for (Map.Entry<String, DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long id = caloutRptInfo.getLong("id");
            // Same rule as the database path: the header's next sequence becomes the last row's
            // seq plus one, or 1 when the header has no rows.
            int nextSeq = 0;

            // 收集该主记录下的所有分录行
            List<Object[]> entryRows = new ArrayList<>(rptEntryInfos.size());
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                Object[] entryParam = new Object[15];
                entryParam[0] = id;
                entryParam[1] = this.entryIdGenerator.getId();
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");
                entryParam[5] = rptEntryInfo.getString("billtypenum");
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                // ENTRY_ROW_META declares the date columns as StringType, so dates are stored as
                // Timestamp text, and a null date becomes "".
                entryParam[12] = bizDate != null ? new Timestamp(bizDate.getTime()).toString() : "";
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = auditDate != null ? new Timestamp(auditDate.getTime()).toString() : "";
                entryParam[14] = rptEntryInfo.getString("describe");
                entryRows.add(entryParam);
            }

            // 写入 Parquet 文件
            Long datafileId = 0L;
            // Only a header with rows gets a file. Otherwise datafileId stays 0.
            if (!entryRows.isEmpty()) {
                // 路径格式：{basePath}caloutrpt/{rptId}/entry.parquet
                String filePath = basePath + "caloutrpt/" + id + "/entry.parquet";
                // One file record per header, keyed by the report id. Its id is stored on the
                // header so the rows can be found again.
                FileInfoDTO fileInfo = FileInfoDTO.builder()
                        .bizkey(String.valueOf(id))
                        .filepath(filePath)
                        .filetype("H")
                        .storagetype("0")
                        .isdelete("0")
                        .taskkey("caloutrpt_entry_" + id)
                        .descr(ResManager.loadKDString(
                                "出库核算报告分录-Parquet文件。",
                                "CalInTimeFifoRptHolder_Parquet_1",
                                "fi-cal-business",
                                new Object[0]))
                        .build();
                // The file record is created before the data is written, so a write failure leaves
                // a record whose file may be incomplete or absent.
                datafileId = FileInfoHelper.createFileInfo(fileInfo);

                // The column order of ENTRY_ROW_META must match the entryParam index order built
                // above.
                FileHelper.write(entryRows, fileInfo, ENTRY_ROW_META);
                logger.info("CalInTimeFifoRptHolder:[Parquet] 报告" + id + "分录写入完成，共" + entryRows.size() + "条");
            }

            // 主表数据同样写入关系型数据库
            if (!((DynamicObject) entry.getValue()).getDataEntityState().getFromDatabase()) {
                // A new header is inserted with storage type "2" and the file id, which is 0 when
                // it had no rows.
                Object[] headParam = new Object[21];
                headParam[0] = id;
                headParam[1] = caloutRptInfo.getLong("costaccount");
                headParam[2] = caloutRptInfo.getLong("dividebasis");
                headParam[3] = caloutRptInfo.getLong("caldimension");
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");
                headParam[5] = caloutRptInfo.getString("caldimensionValue");
                headParam[6] = caloutRptInfo.getLong("material");
                headParam[7] = caloutRptInfo.getString("accounttype");
                headParam[8] = caloutRptInfo.getLong("period");
                headParam[9] = caloutRptInfo.getDate("caltime");
                headParam[10] = caloutRptInfo.getString("calstatus");
                headParam[11] = nextSeq + 1;
                headParam[12] = caloutRptInfo.getLong("calorg");
                headParam[13] = caloutRptInfo.getLong("calrange");
                headParam[14] = caloutRptInfo.getLong("operationuser");
                headParam[15] = caloutRptInfo.getLong("assist");
                headParam[16] = caloutRptInfo.getLong("configuredcode");
                headParam[17] = caloutRptInfo.getLong("project");
                headParam[18] = caloutRptInfo.getLong("tracknumber");
                // 本地文件方式: fstoragetype=2, fdatafileid=文件ID
                headParam[19] = "2";
                // Stores the file id returned by createFileInfo, or 0 when no file was written for
                // this header.
                headParam[20] = datafileId;
                headParams.add(headParam);
            } else {
                // 更新主表
                Object[] headUpdateParam = new Object[12];
                // The same sequence and field update as the database path.
                headUpdateParam[0] = nextSeq + 1;
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());
                headUpdateParam[2] = caloutRptInfo.get("operationuser");
                headUpdateParam[3] = caloutRptInfo.get("dividebasis");
                headUpdateParam[4] = caloutRptInfo.get("dividebasisvalue");
                headUpdateParam[5] = caloutRptInfo.get("caldimension");
                headUpdateParam[6] = caloutRptInfo.get("caldimensionvalue");
                headUpdateParam[7] = caloutRptInfo.getLong("assist");
                headUpdateParam[8] = caloutRptInfo.getLong("configuredcode");
                headUpdateParam[9] = caloutRptInfo.getLong("project");
                headUpdateParam[10] = caloutRptInfo.getLong("tracknumber");
                headUpdateParam[11] = id;
                headUpdateParams.add(headUpdateParam);

                // 更新分录存储方式和数据文件id
                Object[] entryStorParam = new Object[3];
                // A storage switch is queued only when rows were written, so an existing header
                // with no new rows keeps its stored type and file id.
                entryStorParam[0] = "2";
                entryStorParam[1] = datafileId;
                entryStorParam[2] = id;
                if (!entryRows.isEmpty()) {
                    entryStorUpdateParams.add(entryStorParam);
                }
            }
        }

        // 执行 DB 写入
        DBRoute dbRoute = new DBRoute("cal");
        // Inserts run first, then field updates, then storage switches. Each runs only if it has
        // parameters.
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql, headParams);
        }
        if (!headUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, updateSql, headUpdateParams);
        }
        if (!entryStorUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, updateEntryStorSql, entryStorUpdateParams);
        }

        // Logged only when every batch above has returned without an exception.
        logger.info("CalInTimeFifoRptHolder:[Parquet] 写入完成");
    }

    /**
     * Returns the live map. Changes made by callers affect what writeRptBySql later saves.
     */
    public Map<String, DynamicObject> getRptMap() {
        return rptMap;
    }


    /**
     * Finds the sequence number for the next row. The stored value is consulted only for a stored
     * header (nonzero id and from-database flag) whose in-memory nextSeq is not above 1. The
     * result is never below 1 and is written back to the header. For example, in-memory 0 with
     * stored 8 gives 8, in-memory 5 gives 5, and a new header gives 1.
     */
    public int getCurrSeq(DynamicObject rptInfoDyc) {
        long calRptId = rptInfoDyc.getLong("id");
        int nextSeq = rptInfoDyc.getInt("nextSeq");
        boolean isFromDataBase = calRptId != 0 && rptInfoDyc.getDataEntityState().getFromDatabase();
        if (isFromDataBase) {
            // A value above 1 means rows were already numbered in memory, so it wins over the
            // stored value.
            if (nextSeq > 1) {
            } else {
                Integer nextSeqDb = rptIdNextSeqDbMap.get(calRptId);
                if (nextSeqDb != null) {
                    nextSeq = nextSeqDb;
                } else {
                    //数据库中不存在该明细账，重新生成id
                    rptInfoDyc.set("id", DB.genLongId("t_cal_caloutrpt"));
                    // When the id has no stored header, it gets a new id from DB.genLongId instead
                    // of idGenerator and is flagged as new, so the writers insert it. rptCacheMap
                    // still holds it under the old id.
                    rptInfoDyc.getDataEntityState().setFromDatabase(false);
                }
            }
        }
        if (nextSeq <= 1) {
            nextSeq = 1;
        }
        rptInfoDyc.set("nextSeq", nextSeq);

        return nextSeq;
    }

    /**
     * 更新出库明细账的头
     *
     * @param rptInfo
     * @param isEmptyRange
     * @param row
     */
    public void updateRptHeadInfo(DynamicObject rptInfo, boolean isEmptyRange, Row row) {
        // Reads the identity fields from the calculation row. They are applied below only while
        // the header has no material.
        long costaccount = row.getLong("costaccount");
        long material = row.getLong("material");
        long dividebasisid = row.getLong("dividebasis");
        long caldimensionid = row.getLong("caldimension");
        long calRangeId = row.getLong("calrange");
        String dividebasisStr = row.getString("dividebasisstr");
        String caldimensionStr = row.getString("caldimensionstr");
        String divideBasisValue = "";
        StringBuilder divideBasisValueSB = new StringBuilder();
        String caldimensionValue = "";
        StringBuilder caldimensionValueSB = new StringBuilder();

        //拼接划分依据值，空值用‘#’代替
        if (StringUtils.isNotEmpty(dividebasisStr)) {
            // dividebasisStr lists row field names, separated by commas. Each value is turned into
            // text, a blank becomes "#", and the parts are joined with '_'. The trailing '_' is
            // then cut off, so "A", " ", "C" gives "A_#_C".
            for (String s : dividebasisStr.split(",")) {
                String value = row.get(s).toString();
                if (value.trim().isEmpty()) {
                    value = "#";
                }
                divideBasisValueSB.append(value).append(innerSplit);
            }
            //去掉最后一个‘_’
            divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
        }
        if (StringUtils.isNotEmpty(caldimensionStr)) {
            //维度值本身含‘_’时改用‘_@,’作为连接符
            String dimensionConnector = String.valueOf(innerSplit);
            // One connector is chosen for all values. If any dimension value contains '_', every
            // separator becomes "_@,", e.g. "a_b","x" gives "a_b_@,x_@,". This pass converts every
            // value with String.valueOf, so a null dimension field does not change the connector.
            for (String s : caldimensionStr.split(",")) {
                // String.valueOf turns a null into text here, so only real values containing '_'
                // switch the connector.
                String value = String.valueOf(row.get(s));
                if (value.contains(String.valueOf(innerSplit))) {
                    dimensionConnector = "_@,";
                    break;
                }
            }
            // Unlike the divide basis, null fields are skipped without a "#" and the trailing
            // connector is kept. Values "x", " ", "y" give "x_#_y_".
            for (String s : caldimensionStr.split(",")) {
                Object valueObj = row.get(s);
                if (valueObj == null) {
                    continue;
                }
                String value = String.valueOf(valueObj);
                // These four dimension fields are also copied onto the header's own fields, as
                // text, before the blank-to-"#" step.
                if ("assist".equals(s)) {
                    rptInfo.set(s, value);
                } else if ("configuredcode".equals(s)) {
                    rptInfo.set(s, value);
                } else if ("project".equals(s)) {
                    rptInfo.set(s, value);
                } else if ("tracknumber".equals(s)) {
                    rptInfo.set(s, value);
                }
                if (value.trim().isEmpty()) {
                    value = "#";
                }
                caldimensionValueSB.append(value).append(dimensionConnector);
            }
            // With no non-null dimension values, the value stays "".
            if (caldimensionValueSB.length() > 0) {
                caldimensionValue = caldimensionValueSB.toString();
            }
        }

        // The divide-basis value is written only when the range is empty. Otherwise the header
        // keeps the value it already has.
        if (isEmptyRange) {
            rptInfo.set("dividebasisvalue", divideBasisValue);
        }

        // The dimension value, calculation time and operator are overwritten on every call, even
        // with "".
        rptInfo.set("caldimensionvalue", caldimensionValue);
        rptInfo.set("caltime", TimeServiceHelper.now());
        rptInfo.set("operationuser", Long.valueOf(RequestContext.get().getUserId()));
        //新增单据时
        if (rptInfo.get("material") == null || rptInfo.get("material").equals(0L)) {
            // This runs while material is null or 0, which covers headers from createNewRpt and
            // the id-only placeholders from createEmptyRptDycs. For stored headers updateSql does
            // not write cost account or period, so those values only feed the sharding hint. The
            // account type, status "A" and curPeriodId are set only here.
            rptInfo.set("costaccount", costaccount);
            rptInfo.set("calorg", calOrgId);
            rptInfo.set("material", material);
            rptInfo.set("dividebasis", dividebasisid);
            rptInfo.set("caldimension", caldimensionid);
            rptInfo.set("accounttype", AccountTypeEnum.FIN_FOUT.getValue());
            rptInfo.set("calstatus", "A");
            rptInfo.set("period", this.curPeriodId);
            rptInfo.set("calrange", calRangeId);
        }
    }

    /**
     * The id comes from idGenerator and the header is not flagged as from the database, so it is
     * inserted on flush. It is not put in any map; the caller registers it.
     */
    public DynamicObject createNewRpt() {
        DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
        rptInfo.set("id", this.idGenerator.getId());
        return rptInfo;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    /**
     * 新建或者更新出库明细账
     *
     * @param calrptid 数据库存在明细账id ， 不进行查询明细账id操作
     * @param key
     * @param onFields
     * @param row
     * @param isEmptyRange
     */
    public void createOrUpdateRpt(long calrptid, String key, String[] onFields, Row row, boolean isEmptyRange) {
        // rptCacheMap is checked by stored id first, then rptMap by key. A header found either way
        // is stored under the key so that addRptEntry can later find it through getRptKey.
        long costAccountId = row.getLong("costaccount");
        if (rptCacheMap.containsKey(calrptid) || rptMap.containsKey(key)) {
            DynamicObject rptInfo = rptCacheMap.get(calrptid);
            if (rptInfo == null) {
                rptInfo = rptMap.get(key);
            }
            // Guards against a key mapped to null, which getZeroBalRptInfo can store when the
            // preload does not cache the found id.
            if (rptInfo != null) {
                //已经存在的对象，对头部数据进行更新
                updateRptHeadInfo(rptInfo, isEmptyRange, row);
                rptMap.put(key, rptInfo);
            }

        } else {
            DynamicObject rptInfo = null;
            if (fifoZeroAppendRpt) {
                // When a header is reused, getZeroBalRptInfo has already put it in rptMap, so only
                // its fields need refreshing.
                rptInfo = getZeroBalRptInfo(key, onFields, costAccountId);
                if (rptInfo != null) {
                    updateRptHeadInfo(rptInfo, isEmptyRange, row);
                }
            }
            if (rptInfo == null) {
                rptInfo = createNewRpt();
                updateRptHeadInfo(rptInfo, isEmptyRange, row);
                rptMap.put(key, rptInfo);
            }
        }
    }

    /**
     * The key is split on ",@#". Part 0 is the material id, and part i+1 belongs to onFields[i].
     * For example, key "1001,@#5,@#abc" with onFields ["stock","lot"], where stock is a numeric id
     * field, filters on material 1001, stock 5 and lot "abc", plus the cost account.
     */
    private DynamicObject getZeroBalRptInfo(String key, String[] onFields, long costAccountId) {
        DynamicObject rptInfo = null;
        String[] keys = key.split(",@#");
        QFilter q = new QFilter("material", "=", Long.valueOf(keys[0]));
        q.and(new QFilter("costaccount", "=", costAccountId));

        for (int i = 0; i < onFields.length; i++) {
            //成本要素和子要素不参与过滤
            if ("costelement".equals(onFields[i]) || "costsubelement".equals(onFields[i])) {
                // Skipped fields still use up their slot in the key, because the index i+1 keeps
                // moving with i.
                continue;
            }
            Boolean fieldIsBaseDate = fieldIsBaseDateMap.get(onFields[i]);
            // A field missing from the map is compared as text.
            boolean isBaseDate = fieldIsBaseDate == null ? false : fieldIsBaseDate.booleanValue();
            if (isBaseDate) {
                q.and(onFields[i], "=", Long.valueOf(keys[i + 1]));
            } else {
                q.and(onFields[i], "=", keys[i + 1]);
            }
        }

        DynamicObjectCollection balColl = QueryServiceHelper.query("cal_balance_fifo",
                "calrptid", q.toArray());
        Set<Long> balIdSet = new HashSet<>(balColl.size());
        for (DynamicObject balInfo : balColl) {
            balIdSet.add(balInfo.getLong("calrptid"));
        }

        if (!balIdSet.isEmpty()) {
            // Of all reports linked to matching balances, only the one with the latest caltime is
            // taken.
            DynamicObjectCollection rptColl = QueryServiceHelper.query("cal_calculateoutrpt",
                    "id", new QFilter("id", "in", balIdSet).toArray(), "caltime desc", 1);
            if (!rptColl.isEmpty()) {
                Set<Long> rptIdSet = new HashSet<>(16);
                long rptId = rptColl.get(0).getLong("id");
                rptIdSet.add(rptId);
                // Preloading marks the header as stored and caches its stored next sequence and
                // period for getCurrSeq and the sharding hint.
                createEmptyRptDycs(rptIdSet);
                rptInfo = rptCacheMap.get(rptId);
                rptMap.put(key, rptInfo);
            }
        }
        return rptInfo;
    }

    public void setFieldIsBaseDateMap(Map<String, Boolean> fieldIsBaseDateMap) {
        this.fieldIsBaseDateMap = fieldIsBaseDateMap;
    }

    /**
     * The full key carries two more ",@#" segments than the header key. The last one is parsed as
     * the cost sub-element id, and -1 marks a main row. updateRptMap receives balance id to header
     * id pairs for balances that must point at this header.
     */
    public void addRptEntry(String key, FiFoBillInfo billInfo, List<FiFoBalInfo> balList, Map<Long, Long> updateRptMap) {
        String[] keys = key.split(",@#");
        key = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(key);

        // This also replaces the header id when a flagged stored header has no stored row (see
        // getCurrSeq).
        int currSeq = getCurrSeq(rptInfo);
        rptInfo.set("nextSeq", currSeq++);

        for (FiFoBalInfo balInfo : balList) {
            Long dbRptId = balInfo.getDbRptId();
            boolean dbRptIsEmpty = dbRptId == null || dbRptId.equals(0L);
            long newRptId = rptInfo.getLong("id");
            // A balance is remapped when it has no report id or a different one. Report id 0 is
            // mapped, 900 versus header 901 is mapped, and 901 versus 901 is not.
            if (dbRptIsEmpty || (!dbRptIsEmpty) && (!dbRptId.equals(newRptId))) {
                updateRptMap.put(balInfo.getBalId(), newRptId);
            }
        }
        long costSubElement = Long.parseLong(keys[keys.length-1]);
        boolean isSubEntry = costSubElement != -1;

        //子要素分录金额及结存金额均为0时不生成分录
        if (isSubEntry
                && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0
                && isBalListZero(balList)) {
            // Returns before a row is added. The balance remapping above has already been
            // recorded.
            return;
        }

        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        String billno = billInfo.getBillNo();
        String billtypenumber = billInfo.getBillTypeNum();
        String billtypename = billInfo.getBillTypeName();

        long billId = billInfo.getBillId();
        long billEntryId = billInfo.getBillEntryId();

        long eid = billInfo.getBillEntryId();
        long parentId = 0;

        // A sub-element row shows the sub-element name as its bill number and points to the bill
        // entry as its parent.
        if (isSubEntry) {
            billno = subEleIdNameMap.get(costSubElement);

            parentId = eid;
            billtypename = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_0", "fi-cal-business",
                    new Object[0]);
        }
        Set<String> priceTypes = billInfo.getPriceTypeNames();
        StringBuilder billTypeSb = new StringBuilder();
        // Price type names are appended inside full-width brackets, joined by commas. Types "A"
        // and "B" turn label "L" into "L（A,B）".
        if (!priceTypes.isEmpty()) {
            billTypeSb.append('（');
            for (String priceType : priceTypes) {
                billTypeSb.append(priceType);
                billTypeSb.append(',');
            }
            billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
            billTypeSb.append('）');
            billtypename += billTypeSb;
        }
        if ("0".equals(opType)) {
            String msg = String.format(
                    ResManager.loadKDString("%1$s（反审核）", "FIFOCalculate_13", "fi-cal-business", new Object[0]),
                    billtypename);
            billtypename = msg;
        }
        // The row takes the header's nextSeq and the header moves on by one. nextSeq 7 gives row
        // seq 7 and header 8, and the writers later store the last seq plus one.
        int seq = rptInfo.getInt("nextSeq");
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);

        rptInfo.set("nextSeq", seq + 1);
        rptEntry.set("bizbillid", billId);
        rptEntry.set("bizbillentryid", billEntryId);
        rptEntry.set("billnumber", billno);
        rptEntry.set("billtypenum", billtypenumber);
        rptEntry.set("billtype", billtypename);
        rptEntry.set("bizdate", billInfo.getBizDate());
        rptEntry.set("auditdate", billInfo.getAuditDate());

        // Rounds the bill and balance quantities and costs in place with HALF_UP. It must run
        // before the strings below so that they show the rounded values. The callers' objects are
        // changed too.
        handlePrecision(billInfo, balList);

        // Only one of in and out is filled, chosen by the bill's queue type. The other stays null.
        rptEntry.set("instr", getInStr(billInfo, isSubEntry));
        rptEntry.set("outstr", getOutStr(billInfo, isSubEntry));
        rptEntry.set("balancestr", getBalanceStr(balList, displaypricepc, billInfo));
        rptEntry.set("parententryid", parentId);
        String costpricesource = billInfo.getCostpricesource();
        // Cost-adjust entities store the raw price source text on main rows. Cost-record entities
        // store its resolved names, only when these are non-empty. For all other entities describe
        // is left unset.
        if (("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName))) {
            if (!isSubEntry) {
                rptEntry.set("describe", costpricesource);
            }
        } else if (!isSubEntry
                && ("cal_costrecord_subentity".equals(entityName)
                || "cal_costrecord".equals(entityName))) {// 调整单据的描述不一样
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                rptEntry.set("describe", costPriceSourceStr);
            }
        }

    }

    /**
     * Adds one main row for a cost-adjust entry, then one child row per sub-entry with a nonzero
     * adjusted amount. Each row shows zero quantity and price with the adjustment as its amount.
     * With precisions 2, 4 and 2, an adjustment of 12.345 gives "0.00 * 0.0000 = 12.35".
     */
    public void addRptEntry4CostAdjust(String key, FiFoBillInfo billInfo, FiFoBalInfo parentBalInfo, Map<Long, FiFoBalInfo> detailBalMap, DynamicObject costAdjustbill, DynamicObject costAdjustEntry) {
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(rptKey);
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();

        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();

        // Sequences come from getCurrSeq, so a stored header continues from its stored next
        // sequence.
        int seq = getCurrSeq(rptInfo);
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq + 1);
        rptEntry.set("bizbillid", costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid", costAdjustEntry.get("id"));
        rptEntry.set("billnumber", costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum", "cal_costadjustbill");
        rptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));
        String msg = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business",
                new Object[0]);
        // When the entry carries an inventory bill number, the label uses the format that includes
        // it.
        String invbillnum = costAdjustEntry.getString("invbillnum");
        if (StringUtils.isNotEmpty(invbillnum)) {
            msg = String.format(
                    ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14",
                            "fi-cal-business", new Object[0]),
                    invbillnum);
        }

        rptEntry.set("describe", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
        rptEntry.set("billtype", msg);
        StringBuilder str = new StringBuilder();
        //(0*0 = 调整金额)
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" * ").append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                .append(" = ")
                .append(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
        rptEntry.set("outstr", str.toString());
        str.setLength(0);
        // The balance column shows the parent balance with a price derived from cost divided by
        // quantity, not a stored price.
        str.append(toBigDecimalString(parentBalInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP)))
                .append(" * ")
                .append(toBigDecimalString(getPriceStr(parentBalInfo, displaypricepc).setScale(displaypricepc, BigDecimal.ROUND_HALF_UP)))
                .append(" = ")
                .append(toBigDecimalString(parentBalInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));

        rptEntry.set("balancestr", str.toString());
        rptEntry.set("parententryid", Long.valueOf(0L));
        //子分录数据填充
        for (DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")) {
            // Sub-entries with zero adjusted amount get no row and use no sequence number.
            if (detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject rpt1 = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            long costSubElement = detail.getLong("costsubelement");
            // Looked up by sub-entry id. The caller must supply a balance for every sub-entry with
            // a nonzero amount.
            FiFoBalInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));

            // nextSeq was just raised above 1, so getCurrSeq returns the in-memory value. The
            // children follow on: main row 5 gives children 6, 7 and so on.
            seq = getCurrSeq(rptInfo);

            rptInfo.set("nextSeq", seq + 1);
            rpt1.set("seq", seq);
            rpt1.set("bizbillid", costAdjustbill.get("id"));
            rpt1.set("bizbillentryid", detail.get("id"));
            String subName = subEleIdNameMap.get(costSubElement);

            rpt1.set("billnumber", subName);
            rpt1.set("billtypenum", "cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_10", "fi-cal-business",
                    new Object[0]);
            rpt1.set("billtype", msg1);
            rpt1.set("bizdate", costAdjustbill.getDate("bookdate"));
            rpt1.set("auditdate", costAdjustbill.getDate("auditdate"));
            //(0*0 = 子要素调整金额)
            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" * ")
                    .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(" = ")
                    .append(toBigDecimalString(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));

            rpt1.set("outstr", str.toString());

            //结存数量 * 单价 = 结存成本
            str.setLength(0);
            str.append(toBigDecimalString(detailBalInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP))).append(" * ")
                    .append(toBigDecimalString(getPriceStr(detailBalInfo, displaypricepc).setScale(displaypricepc, BigDecimal.ROUND_HALF_UP)))
                    .append(" = ")
                    .append(toBigDecimalString(detailBalInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));

            rpt1.set("balancestr", str.toString());
            // Child rows point at the cost-adjust entry id, while the main row has parent 0.
            rpt1.set("parententryid", costAdjustEntry.getLong("id"));
        }

    }

    /**
     * Drops the last two ",@#" segments, so "A,@#B,@#C,@#D" gives "A,@#B". The key needs at least
     * two separators.
     */
    private String getRptKey(String key) {
        String rptkey = key.substring(0, key.lastIndexOf(",@#"));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
        return rptkey;
    }

    /**
     * A null or empty list counts as zero. Only cost is compared; quantity is ignored.
     */
    private boolean isBalListZero(List<FiFoBalInfo> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        for (FiFoBalInfo info : list) {
            if (info.getCost().compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds HALF_UP to the bill's precisions. A quantity of 1.005 at precision 2 becomes 1.01.
     */
    private void handlePrecision(FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
        billInfo.setCost(billInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
        for (FiFoBalInfo balInfo : balList) {
            balInfo.setQty(balInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
            balInfo.setCost(balInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
        }

    }

    /**
     * Only queue type "0" gives an in string; any other returns null. Sub-element rows show only
     * the amount. With quantity 3.00, cost 30.00 and price precision 4 this gives "3.00 * 10.0000
     * = 30.00". For opType "0" it gives "(-3.00) * 10.0000 = (-30.00)", because the price is not
     * negated.
     */
    private Object getInStr(FiFoBillInfo billInfo, boolean isSubEntry) {
        BigDecimal sign = BigDecimal.ONE;
        if ("0".equals(opType)) {
            sign = new BigDecimal("-1");
        }
        String queueType = billInfo.getQueueType();
        if ("0".equals(queueType)) {
            StringBuilder str = new StringBuilder();
            if (!isSubEntry) {
                str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ").append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
            }
            str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
            return str.toString();
        }
        return null;
    }

    /**
     * Mirrors getInStr for queue type "1", the outgoing side.
     */
    private Object getOutStr(FiFoBillInfo billInfo, boolean isSubEntry) {
        BigDecimal sign = BigDecimal.ONE;
        if ("0".equals(opType)) {
            sign = new BigDecimal("-1");
        }
        String queueType = billInfo.getQueueType();
        if ("1".equals(queueType)) {
            StringBuilder str = new StringBuilder();
            if (!isSubEntry) {
                str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ").append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
            }
            str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
            return str.toString();
        }
        return null;
    }

    /**
     * Negative values are wrapped in parentheses, so -2.50 gives "(-2.50)". Zero and positive
     * values are shown plain.
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = '(' + bgStr + ')';
        }

        return bgStr;
    }

    /**
     * A null or zero cost, or a zero quantity, gives zero at the price precision. Otherwise it is
     * cost divided by quantity, rounded HALF_UP, so a cost of 10 and quantity 3 at precision 4
     * give 3.3333.
     */
    private BigDecimal getPriceStr(FiFoBalInfo balInfo, int pricePrecision) {
        if (balInfo.getCost() == null || balInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        if (balInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }

        BigDecimal price = balInfo.getCost().divide(balInfo.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
        return price;
    }

    /**
     * The zero-cost check comes first, so a zero cost shows price 0 even if an explicit price is
     * set. After that, a nonzero explicit price wins over cost divided by quantity.
     */
    private BigDecimal getPriceStr(FiFoBillInfo billInfo) {
        if (billInfo.getCost() == null || billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        if (billInfo.getPrice() != null && billInfo.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            return billInfo.getPrice().setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        if (billInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal price = billInfo.getCost().divide(billInfo.getQty(), billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        return price;
    }

    /**
     * Writes one line per balance layer, each ending with a newline. It uses the layer's stored
     * price, not a derived one, and skips layers whose quantity and cost are both zero.
     */
    private Object getBalanceStr(List<FiFoBalInfo> balList, int pricePrecision, FiFoBillInfo billInfo) {
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        StringBuilder str = new StringBuilder();

        int max = 5;
        int i = 0;
        for (FiFoBalInfo balInfo : balList) {
            //数量金额0 ，不显示
            if (balInfo.getQty().signum() == 0 && balInfo.getCost().signum() == 0) {
                continue;
            }
            // The "..." is added only when a sixth nonzero layer appears. Exactly five nonzero
            // layers print five lines with no marker, and seven print five lines plus "...".
            if (i >= max) {
                str.append("...");
                break;
            }
            str.append(toBigDecimalString(balInfo.getQty())).append(" * ").append(
                    toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ").append(
                    toBigDecimalString(balInfo.getCost())).append("\n");
            i++;
        }
        // When nothing was printed, an empty list gives zeros at each precision, and a list of
        // only zero layers prints its last layer.
        if (str.length() <= 0) {
            if (balList.isEmpty()) {
                //结存为空，此时 返回0 * 0 = 0
                str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(
                        " * ").append(BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(
                        " = ").append(BigDecimal.ZERO.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(
                        "\n");
            } else {
                FiFoBalInfo balInfo = balList.get(balList.size() - 1);
                str.append(toBigDecimalString(balInfo.getQty())).append(" * ").append(
                        toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(
                        " = ").append(toBigDecimalString(balInfo.getCost())).append("\n");
            }
        }
        return str.toString();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }


    /**
     * Only sub-elements with syncflag "1" are loaded. Later ids are looked up by id, and a missing
     * id gives a null name.
     */
    private void cacheSubEleIdNameMap() {
        QFilter subEleF = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cad_subelement",
                "id,name", subEleF.toArray(),
                null)) {
            for (Row row : dataSet) {
                subEleIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }
    }


}
