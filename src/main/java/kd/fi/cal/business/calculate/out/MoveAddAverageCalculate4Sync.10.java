package kd.fi.cal.business.calculate.out;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.IDGenerator;

public class MoveAddAverageCalculate4Sync {
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    private Set<DynamicObject> insertRecentCost = new HashSet<>();
    private List<Object[]> updateRecentCostList = new ArrayList<>();

    private Map<Long, Long> entryInvOrgIdMap = new HashMap<>(16);

    private void writeRptByParquet(int entryCounts) throws IOException {
        logger.info("MoveAddAverageCalculate4Sync:[Parquet] 开始写入分录到文件");

        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        List<Object[]> entryStorUpdateParams = new ArrayList<>(16);

        String basePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_LOCAL_FILE_PATH, null);

        if (basePath == null || basePath.isEmpty()) {

            basePath = "/cal/calculate/";
        }

        // Ensures a trailing slash so that the path joins correctly. For example, "/data" becomes
        // "/data/caloutrpt/12/" for cost account 12.
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }

        IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");
        for (Map.Entry<String, DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long datafileid = caloutRptInfo.getLong("datafileid");
            Long id = caloutRptInfo.getLong("id");
            int nextSeq = 0;

            List<Object[]> entryRows = new ArrayList<>(rptEntryInfos.size());
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                // The 15 values must follow the column order of ENTRY_ROW_META.
                Object[] entryParam = new Object[15];


                entryParam[0] = id;  // 报告ID
                entryParam[1] = entryIdGenerator.getId();
                // The seq of the last entry is kept, and the head stores it plus one as the next
                // sequence. A report with no entries stores 1.
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");  //业务单据ID
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");  //业务单据分录ID
                entryParam[5] = rptEntryInfo.getString("billtypenum");  //单据类型编码
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                Date bizDate = rptEntryInfo.getDate("bizdate");
                // Dates are written as Timestamp strings, or an empty string when absent.
                entryParam[12] = bizDate != null ? new Timestamp(bizDate.getTime()).toString() : "";  //业务日期
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = auditDate != null ? new Timestamp(auditDate.getTime()).toString() : "";  //审核日期
                entryParam[14] = rptEntryInfo.getString("describe");  //说明

                entryRows.add(entryParam);
            }

            String calcNum = caloutRptInfo.getString("calnumber");
            // Without a calculation number, the current time in milliseconds is used as the task
            // key.
            if (calcNum == null || StringUtils.isEmpty(calcNum)) { //如果没有 就找当前系统日期 返回
                calcNum = String.valueOf(TimeServiceHelper.now().getTime());
            }

            // Stays 0 when the report has no entries in this run, and that 0 is the value the head
            // insert or update writes.
            Long datafileId = 0L;
            if (!entryRows.isEmpty()) {
                // Looks up the report's current file. If none is found, a new file named after the
                // report id is created under the cost account folder. Otherwise the rows are
                // appended using a copy of the found file info.
                FileInfoDTO existingFileInfo = FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(datafileid).build());
                if (existingFileInfo == null) { //新文件
                    String filePath = basePath + "caloutrpt/" + caloutRptInfo.getLong("costaccount") + "/";

                    FileInfoDTO fileInfo = FileInfoDTO.builder()
                            .id(id)
                            .bizkey(caloutRptInfo.getString("costdomainkey"))
                            .filepath(filePath)
                            .fileName(id + ".txt")
                            .filetype("0")
                            .storagetype("1")
                            .isdelete("0")
                            .taskkey(calcNum)
                            .descr("caloutrpt")
                            .build();
                    datafileId = FileInfoHelper.createFileInfo(fileInfo);
                    FileHelper.write(entryRows, fileInfo, ENTRY_ROW_META);
                } else { //存在 - 追加
                    FileInfoDTO fileInfo = existingFileInfo.deepCopy();
                    datafileId = (long) FileHelper.append(entryRows, fileInfo, ENTRY_ROW_META);
                }
                logger.info("MoveAddAverageCalculate4Sync:[Parquet] 报告" + id + "分录写入完成，共" + entryRows.size() + "条");
            }


            // Reports not loaded from the database are inserted. Loaded reports get their
            // sequence, time, dimensions and operator updated, along with their storage type and
            // file id.
            if (!entry.getValue().getDataEntityState().getFromDatabase()) {
                // These 23 values are in the column order of the insert statement below.
                Object[] headParam = new Object[23];
                headParam[0] = id;  // 报告ID
                headParam[1] = caloutRptInfo.getLong("costaccount");  //成本账簿ID
                headParam[2] = caloutRptInfo.getLong("dividebasis");  //分摊基准ID
                headParam[3] = caloutRptInfo.getLong("caldimension");  //分摊维度ID
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");  //分摊基准值
                headParam[5] = caloutRptInfo.getString("caldimensionValue");  //分摊纬度值KEY
                headParam[6] = caloutRptInfo.getLong("material");  //物料ID
                headParam[7] = caloutRptInfo.getString("accounttype");  //核算类型
                headParam[8] = caloutRptInfo.getLong("period");  //会计期间ID
                headParam[9] = caloutRptInfo.getDate("caltime");  //核算时间
                headParam[10] = caloutRptInfo.getString("calstatus");  //核算状态
                headParam[11] = nextSeq + 1;        //下个序列值
                headParam[12] = caloutRptInfo.getLong("calorg");        //核算组织
                headParam[13] = caloutRptInfo.getLong("calrange");   //核算范围
                headParam[14] = caloutRptInfo.getLong("operationuser");   //核算人
                headParam[15] = caloutRptInfo.getLong("assist");   //辅助特征
                headParam[16] = caloutRptInfo.getLong("configuredcode");   //配置编码
                headParam[17] = caloutRptInfo.getLong("project");   //项目
                headParam[18] = caloutRptInfo.getLong("tracknumber");   //跟踪号
                headParam[19] = "O";   //文件存储
                headParam[20] = datafileId;
                headParam[21] = calcNum;//核算总任务编号
                headParam[22] = caloutRptInfo.getString("costdomainkey");

                headParams.add(headParam);
            } else {

                Object[] headUpdateParam = new Object[8];
                headUpdateParam[0] = nextSeq + 1;
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());//核算时间变为核算的时间
                headUpdateParam[2] = caloutRptInfo.getLong("assist");   //辅助特征
                headUpdateParam[3] = caloutRptInfo.getLong("configuredcode");   //配置编码
                headUpdateParam[4] = caloutRptInfo.getLong("project");   //项目
                headUpdateParam[5] = caloutRptInfo.getLong("tracknumber");   //跟踪号
                headUpdateParam[6] = caloutRptInfo.getLong("operationuser");//核算人可以变更
                // The id comes last because it binds the where clause.
                headUpdateParam[7] = id;  // 报告ID
                headUpdateParams.add(headUpdateParam);

                Object[] entryStorParam = new Object[3];
                entryStorParam[0] = "O";
                entryStorParam[1] = datafileId;
                // The values are in this order: storage type, file id, then the report id for the
                // where clause.
                entryStorParam[2] = id;
                entryStorUpdateParams.add(entryStorParam);
            }
        }


        DBRoute dbRoute = new DBRoute("cal");
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE," +
                    "FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fstoragetype,fdatafileid,fcalnumber,fcostdomainkey) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?," +
                    "        ?,?,?,?,?,?,?,?,?,?,?,?)", headParams);
        }

        if (!headUpdateParams.isEmpty()) {
            //提交计算核算人变化也变
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,fassistid=?,fconfiguredcodeid=?,fprojectid=?,ftracknumberid=?,foperationuserid = ? where fid = ?", headUpdateParams);
        }

        if (!entryStorUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, "update t_cal_caloutrpt set fstoragetype=?,fdatafileid=? where fid=?", entryStorUpdateParams);
        }

        logger.info("MoveAddAverageCalculate4Sync:[Parquet] 写入完成");
    }


    /**
     * Column order and types must match entryParam indices 0 to 14. The two date columns are
     * strings because the dates are written as text.
     */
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

    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);

    /**
     * All rows sharing a detail key share one RecentCostInfo, built from the first such row, so
     * the recent values on later rows are ignored. A missing recentcostid counts as 0 and marks
     * the key for insert.
     */
    private void cacheMap(DataSet dataSet, String[] onFields, Map<String, RecentCostInfo> costMap, Set<String> insertSet, Map<String, Long> costIdMap, Map<Long, RecentCostInfo> detailRecentCostMap, Map<Long, String> detailKeyMap, Map<Long, List<BillInfo>> dataMap, List<Long> entryIdList) {
        for (Row row : dataSet) {
            String key = getGroupKey(row, onFields, true);
            String parentKey = getGroupKey(row, onFields, false);
            RecentCostInfo recentCostInfo = costMap.get(key);
            if (recentCostInfo == null) {
                recentCostInfo = new RecentCostInfo();
                BigDecimal qty = row.get("recentqty") == null ? BigDecimal.ZERO : row.getBigDecimal("recentqty");
                BigDecimal cost = row.get("recentcost") == null ? BigDecimal.ZERO : row.getBigDecimal("recentcost");
                BigDecimal price = row.get("price") == null ? BigDecimal.ZERO : row.getBigDecimal("price");
                long recentcostid = row.get("recentcostid") == null ? 0 : row.getLong("recentcostid");
                recentCostInfo.setId(recentcostid);
                recentCostInfo.setRecentQty(qty);
                recentCostInfo.setRecentCost(cost);
                recentCostInfo.setRecentPrice(price);
                recentCostInfo.setPriceUpdateTime(row.getDate("priceupdatetime"));
                if (recentcostid == 0) {
                    insertSet.add(key);
                } else {
                    costIdMap.put(key, recentcostid);
                }

                costMap.put(key, recentCostInfo);
            }

            BillInfo billInfo = buildBillInfo(row, parentKey);
            detailKeyMap.put(billInfo.getDetailId(), key);
            detailRecentCostMap.put(billInfo.getDetailId(), recentCostInfo);

            long entryId = billInfo.getBillEntryId();

            // Keeps each entry id once, in first-seen order. contains is a linear scan.
            if (!entryIdList.contains(entryId)) {

                entryIdList.add(entryId);
            }

            // If an entry id appears on several rows, the storage org of the last row wins.
            entryInvOrgIdMap.put(entryId, row.getLong("storageorgunit"));

            List<BillInfo> dataList = dataMap.get(entryId);

            if (dataList != null) {

                dataList.add(billInfo);
            } else {

                dataList = new ArrayList<>();

                dataList.add(billInfo);
                dataMap.put(entryId, dataList);
            }
        }
    }

    private void writeRecentCost(Map<String, RecentCostInfo> costMap, Set<String> insertSet, Map<String, Long> costIdMap, String[] onFields) {
        for (Map.Entry<String, RecentCostInfo> entry : costMap.entrySet()) {
            String key = entry.getKey();
            // Removes the last two ",@#" segments to get the report key used in rptMap. For
            // example, "1,@#2,@#3,@#4,@#5,@#6" becomes "1,@#2,@#3,@#4".
            String rptkey = key.substring(0, key.lastIndexOf(",@#"));
            rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
            RecentCostInfo info = entry.getValue();

            // An existing record whose recent quantity is zero or negative keeps its stored price.
            // The same freeze is applied to every detail key with the same report key. New records
            // are not frozen by this branch.
            if (!isDetail(key) && !insertSet.contains(key) && info.getRecentQty().compareTo(BigDecimal.ZERO) <= 0) {//如果父级的最新成本不变 则收发明细的最新成本也不变



                info.setUpdatePrice(false);
                // Scans the whole map for each matching key, so the cost grows with the square of
                // the number of keys.
                for (Map.Entry<String, RecentCostInfo> entry1 : costMap.entrySet()) {


                    String key1 = entry1.getKey();
                    if (isDetail(key1)) {
                        String rptkey1 = key1.substring(0, key1.lastIndexOf(",@#"));
                        rptkey1 = rptkey1.substring(0, rptkey1.lastIndexOf(",@#"));
                        if (rptkey.equals(rptkey1)) {
                            entry1.getValue().setUpdatePrice(false);
                        }
                    }
                }
            } else if (!isDetail(key) && info.getRecentCost().signum() * info.getRecentQty().signum() < 0) {//库存数量和成本异号
                info.setUpdatePrice(false);

                for (Map.Entry<String, RecentCostInfo> entry1 : costMap.entrySet()) {


                    String key1 = entry1.getKey();
                    if (isDetail(key1)) {
                        String rptkey1 = key1.substring(0, key1.lastIndexOf(",@#"));
                        rptkey1 = rptkey1.substring(0, rptkey1.lastIndexOf(",@#"));
                        if (rptkey.equals(rptkey1)) {
                            entry1.getValue().setUpdatePrice(false);
                        }
                    }
                }
            }

        }
        // This second pass runs only after every freeze is set, because in the first pass a detail
        // key may be visited before its parent.
        for (Map.Entry<String, RecentCostInfo> entry : costMap.entrySet()) {
            String key = entry.getKey();
            RecentCostInfo info = entry.getValue();


            String rptkey = key.substring(0, key.lastIndexOf(",@#"));
            rptkey = rptkey.substring(0, rptkey.lastIndexOf(",@#"));
            DynamicObject rptInfo = rptMap.get(rptkey);
            if (insertSet.contains(key)) {
                DynamicObject recentCostInfo = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
                // Segments 0 to 3 are the fixed fields from getGroupKey. Segment i+4 belongs to
                // onFields[i], so onFields must be in the same order that was used to build the
                // key.
                String[] value = key.split(",@#");
                long costAccount = Long.parseLong(value[0]);
                long currency = Long.parseLong(value[1]);
                long baseUnit = Long.parseLong(value[2]);
                long material = Long.parseLong(value[3]);
                recentCostInfo.set("costaccount", costAccount);
                recentCostInfo.set("currency", currency);
                recentCostInfo.set("baseunit", baseUnit);
                recentCostInfo.set("material", material);
                for (int i = 0; i < onFields.length; i++) {
                    recentCostInfo.set(onFields[i], value[i + 4]);
                }
                long costElement = Long.parseLong(recentCostInfo.get("costelement").toString());
                // A cost element of -1 gets no recent cost record.
                if (costElement == -1) {

                    continue;
                }

                recentCostInfo.set("recentqty", info.getRecentQty());
                recentCostInfo.set("recentcost", info.getRecentCost());
                recentCostInfo.set("calrptid", rptInfo.getLong("id"));
                if (info.isUpdatePrice()) {
                    // The unit price is cost over quantity at scale 10, rounded half up. For cost
                    // 100 and quantity 3 it is 33.3333333333. A zero quantity gives a zero price
                    // instead of dividing by zero.
                    recentCostInfo.set("price", info.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : info.getRecentCost().divide(info.getRecentQty(), 10, RoundingMode.HALF_UP));
                    recentCostInfo.set("priceupdatetime", TimeServiceHelper.now());
                }
                insertRecentCost.add(recentCostInfo);
            } else {
                // Keys not in insertSet were given their id in cacheMap. An id of -1 is skipped.
                long recentCostId = costIdMap.get(key);
                if (recentCostId != -1) {
                    if (info.isUpdatePrice()) {
                        // The values are in this order: cost, quantity, report id, price, price
                        // update time, and the record id last.
                        Object[] paramprice = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"), info.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : info.getRecentCost().divide(info.getRecentQty(), 10, RoundingMode.HALF_UP), new Timestamp(TimeServiceHelper.now().getTime()), recentCostId};

                        updateRecentCostList.add(paramprice);
                    } else {
                        // A frozen price keeps the stored price and its update time. Only cost,
                        // quantity and report id change.
                        Timestamp timestamp = info.getPriceUpdateTime() == null ? null : new Timestamp(info.getPriceUpdateTime().getTime());
                        Object[] param = new Object[]{info.getRecentCost(), info.getRecentQty(), rptInfo.getLong("id"), info.getRecentPrice(), timestamp, recentCostId};
                        updateRecentCostList.add(param);

                    }
                }
            }
        }
    }


    /**
     * Records whether a stored recent cost exists (non-zero id) and returns the unit cost. That is
     * the stored price, or cost over quantity at pricePrecision when calculating by cost element.
     * Rounding mode 4 is HALF_UP. A null or zero quantity gives zero.
     */
    private BigDecimal fetchCostByRecentCost(int pricePrecision, int amountPrecision, RecentCostInfo recentCostInfo, boolean isCalByCostElement) {
        if (recentCostInfo.getId() == 0L) {

            recentCostInfo.setHasRecentCost(false);
        } else {

            recentCostInfo.setHasRecentCost(true);
        }

        BigDecimal unitCost = recentCostInfo.getRecentPrice();
        if (isCalByCostElement) {

            unitCost = recentCostInfo.getRecentQty() == null || recentCostInfo.getRecentQty().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : recentCostInfo.getRecentCost().divide(recentCostInfo.getRecentQty(), pricePrecision, 4);
        }
        return unitCost;
    }

    /**
     * Builds the grouping key from cost account, currency, base unit, material, then each onFields
     * value, joined by ",@#". With hasCostElement false, costelement and costsubelement are left
     * out, which gives the parent key. Example: values 1, 2, 3, 4 and onFields [costelement, lot]
     * = [5, ""] give the detail key "1,@#2,@#3,@#4,@#5,@# " and the parent key "1,@#2,@#3,@#4,@#
     * ".
     */
    private String getGroupKey(Row row, String[] onFields, boolean hasCostElement) {
        StringBuilder key = new StringBuilder();
        long costAccount = row.getLong("costaccount");
        long currecy = row.getLong("currency");
        long baseUnit = row.getLong("baseunit");
        long material = row.getLong("material");
        key.append(costAccount).append(",@#");
        key.append(currecy).append(",@#");
        key.append(baseUnit).append(",@#");
        key.append(material).append(",@#");
        for (String field : onFields) {

            Object value = row.get(field);
            // An empty value becomes a single space so that no segment is empty. split in
            // writeRecentCost drops trailing empty strings and would otherwise return fewer values
            // than onFields expects.
            if ("".equals(value)) {

                value = " ";
            }
            if ("costelement".equals(field) || "costsubelement".equals(field)) {

                if (hasCostElement) {

                    key.append(value).append(",@#");
                }


            } else {

                key.append(value).append(",@#");
            }
        }
        // Drops the separator after the last segment. The separator is three characters long.
        return key.substring(0, key.length() - 3);
    }
}
