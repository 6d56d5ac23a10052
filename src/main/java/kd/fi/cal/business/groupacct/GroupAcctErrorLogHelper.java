/*
 * Turns bills that failed group-book cost generation into error-log rows and persists them to
 * cal_groupcostlog. Callers first build rows against the nine-field layout from getErrRowMeta,
 * using collectNewRow for DataSet rows or collectNewRowByDy for loaded records. Both collectors
 * skip bill ids already in the caller's error set. writeGroupAcctGenLog then maps each result row
 * to a log object and saves the objects in chunks, clearing any older logs for the same bill
 * numbers first. deleteLog removes logs for a given set of bills, matched by bill object, bill
 * number and book-date range.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.util.BatchExcuteHelper;

/**
 * <p>集团本位币日志帮助类
 * 
 */
public class GroupAcctErrorLogHelper {
    /**
     * 获取错误单据的行元数据
     */
    public RowMeta getErrRowMeta() {
        // The field names here are the contract for the other methods: collectNewRow reads every
        // one of them by name from the source meta, and createNewLog reads them by name from each
        // result row, so renaming or dropping one breaks both.
        Field[] fields =
            new Field[] {new Field("costaccount", DataType.LongType), new Field("bookdate", DataType.DateType),
                new Field("billno", DataType.StringType), new Field("id", DataType.LongType),
                new Field("entity", DataType.StringType), new Field("bizobject", DataType.StringType),
                new Field("errmsg", DataType.StringType), new Field("bizbillnumber", DataType.StringType),
                new Field("storageorgunit", DataType.LongType)};
        RowMeta rowMeta = new RowMeta(fields);
        return rowMeta;
    }

    /**
     * 从原始数据的行数据集和行元数据，构建新的错误日志行
     */
    public void collectNewRow(Collector collector, Row row, Set<Long> errIds, RowMeta srcRowMeta, RowMeta resultRowMeta,
        String errorMsg) {
        // The id is read first so that bills already recorded in errIds are dropped before any
        // other work. This method never adds to errIds, so the caller must keep that set up to
        // date to avoid duplicate log rows.
        int billIdIndex = srcRowMeta.getFieldIndex("id");
        Long billId = row.getLong(billIdIndex);
        if (errIds.contains(billId)) {
            return;
        }
        // Indexes are resolved by name rather than position, so the source layout may order or
        // extend its fields freely, but it must contain all nine names.
        int srcCostAcctIndex = srcRowMeta.getFieldIndex("costaccount");
        int srcBookDateIndex = srcRowMeta.getFieldIndex("bookdate");
        int srcBillNoIndex = srcRowMeta.getFieldIndex("billno");
        int srcEntityIndex = srcRowMeta.getFieldIndex("entity");
        int srcBizObjectIndex = srcRowMeta.getFieldIndex("bizobject");
        int errmsgIndex = srcRowMeta.getFieldIndex("errmsg");
        int bizBillNumber = srcRowMeta.getFieldIndex("bizbillnumber");
        int storageOrgUnitIndex = srcRowMeta.getFieldIndex("storageorgunit");

        Long costAccountId = row.getLong(srcCostAcctIndex);
        Date bookDate = row.getDate(srcBookDateIndex);
        String billNo = row.getString(srcBillNoIndex);
        String entity = row.getString(srcEntityIndex);
        String bizObject = row.getString(srcBizObjectIndex);
        String errMsg = row.getString(errmsgIndex);
        String billNumber = row.getString(bizBillNumber);
        Long storageOrgUnit = row.getLong(storageOrgUnitIndex);

        // The output row is sized from the result meta and filled by name, so any result field
        // outside the nine stays null.
        RowX rowX = new RowX(new Object[resultRowMeta.getFieldCount()]);
        rowX.set(resultRowMeta.getFieldIndex("costaccount"), costAccountId);
        rowX.set(resultRowMeta.getFieldIndex("bookdate"), bookDate);
        rowX.set(resultRowMeta.getFieldIndex("billno"), billNo);
        rowX.set(resultRowMeta.getFieldIndex("id"), billId);
        rowX.set(resultRowMeta.getFieldIndex("entity"), entity);
        rowX.set(resultRowMeta.getFieldIndex("bizobject"), bizObject);
        // An error message already carried on the source row wins. The errorMsg argument is only a
        // fallback when that field is null or empty.
        if (!StringUtils.isEmpty(errMsg)) {
            rowX.set(resultRowMeta.getFieldIndex("errmsg"), errMsg);
        } else {
            rowX.set(resultRowMeta.getFieldIndex("errmsg"), errorMsg);
        }
        rowX.set(resultRowMeta.getFieldIndex("bizbillnumber"), billNumber);
        rowX.set(resultRowMeta.getFieldIndex("storageorgunit"), storageOrgUnit);

        collector.collect(rowX);
    }

    /**
     * 将错误日志结果集写入到数据库cal_groupcostlog表中
     */
    public void writeGroupAcctGenLog(GroupAcctGenContext ctx, DataSet resultDs) {
        // Log objects are buffered and flushed once the buffer passes 10000 entries. Each flush
        // therefore holds 10001 objects, and the remainder is flushed after the loop.
        List<DynamicObject> logDycs = new ArrayList<>(16);
        // One timestamp is taken for the whole run, so every log row written by this call shares
        // the same exetime.
        Date now = TimeServiceHelper.now();
        for (Row row : resultDs) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_groupcostlog");
            DynamicObject newLogDyc = new DynamicObject(entityType);
            createNewLog(now, row, newLogDyc, ctx);
            logDycs.add(newLogDyc);
            // Each flush deletes and saves in its own new transaction. An earlier chunk stays
            // committed even if a later chunk fails.
            if (logDycs.size() > 10000) {
                saveGenLog(logDycs);
                logDycs.clear();
            }
        }
        if (logDycs.size() > 0) {
            saveGenLog(logDycs);
        }
    }
    
    /**
     * Deletes every existing cal_groupcostlog row whose billno is in the chunk and whose bookdate
     * lies between the chunk's earliest and latest book dates, then saves the chunk. The filter is
     * not narrowed by bill object or group book.
     */
    private void saveGenLog(List<DynamicObject> logDycs) {
    	 // For example, book dates of the 5th, 2nd and 9th of one month give a delete window from
    	 // the 2nd to the 9th inclusive.
    	 Date minBookDate = null;
         Date maxBookDate = null;
         Set<String> billNos = new HashSet<>(16);
         for (DynamicObject logDyc : logDycs) {
         	String billno = logDyc.getString("billno");
         	Date bookDate = logDyc.getDate("bookdate");
					if (minBookDate == null || bookDate.before(minBookDate)) {
         		minBookDate = bookDate;
         	}
         	if (maxBookDate == null || bookDate.after(maxBookDate)) {
         		maxBookDate = bookDate;
         	}
         	billNos.add(billno);
         }
         // The delete filter is built before the transaction opens, so the new transaction covers
         // only the delete and the save.
         QFilter billNoF = new QFilter("billno", "in", billNos);
         billNoF.and("bookdate", ">=", minBookDate);
         billNoF.and("bookdate", "<=", maxBookDate);
    	
        // TX.requiresNew suspends any caller transaction. The delete and the save commit or roll
        // back together, independent of the caller.
        try (TXHandle txHandle = TX.requiresNew(); TraceSpan span = Tracer.create("saveGenLog", "saveGenLog");) {
        	// 再次删除，避免产生重复的异常日志
        	DeleteServiceHelper.delete("cal_groupcostlog", billNoF.toArray());
        	// 直接保存结果集
            SaveServiceHelper.save(logDycs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 将结果集每一行数据生成一条异常日志的动态对象
     *
     * @param now 这批异常日志的处理时间
     * @param row 需要生成日志的数据行对象
     * @param newLogDyc 生成的一条日志的动态对象
     * @param ctx 集团本位币生成上下文类
     */
    private void createNewLog(Date now, Row row, DynamicObject newLogDyc, GroupAcctGenContext ctx) {
        // Every log written here is recorded as an audit action with success flag "3". The row's
        // costaccount goes to legalcostaccount, while groupcostacctount comes from the context.
        newLogDyc.set("exetime", now);
        newLogDyc.set("legalcostaccount", row.getLong("costaccount"));
        newLogDyc.set("bookdate", row.getDate("bookdate"));
        newLogDyc.set("groupcostacctount", ctx.getGroupAcctId());
        newLogDyc.set("billobject", row.getString("entity"));
        newLogDyc.set("bizentityobject", row.getString("bizobject"));
        newLogDyc.set("billno", row.getString("billno"));
        newLogDyc.set("actionname", ActionEnum.AUDIT.getValue());
        newLogDyc.set("success", "3");
        newLogDyc.set("bizbillid", row.getLong("id"));
        String errMsg = row.getString("errmsg");
        // log_tag keeps the full message. Only the log field is shortened.
        newLogDyc.set("log_tag", errMsg);
        // Messages longer than 200 characters keep their first 200 characters plus "...". A
        // 250-character message is therefore stored in log as 203 characters.
        if (errMsg.length() > 200) {
            errMsg = errMsg.substring(0, 200);
            errMsg += "...";
        }
        newLogDyc.set("log", errMsg);
        String bizBillNumber = row.getString("bizbillnumber");
        newLogDyc.set("bizbillnumber", bizBillNumber);
        Long storageOrgUnit = row.getLong("storageorgunit");
        newLogDyc.set("storageorgunit", storageOrgUnit);
    }

    /**
     * 删除传入单据集合的对应集团本位币生成日志
     *
     * @param billDycs 需要删除集团本位币生成日志的单据集合
     */
    public void deleteLog(Set<DynamicObject> billDycs) {
        // A null or empty set is a no-op, so no unfiltered delete is ever issued.
        if (billDycs == null || billDycs.isEmpty()) {
            return;
        }
        // The entity type is taken from the first element only, so every object in the set is
        // expected to share one entity type.
        IDataEntityType dataEntityType = billDycs.iterator().next().getDataEntityType();
        String entity = dataEntityType.getName();
        // Sub-entity names are mapped to the bill object name under which logs are stored.
        // cal_costrecord_subentity becomes cal_costrecord, and cal_costadjust_subentity becomes
        // cal_costadjustbill.
        if ("cal_costrecord_subentity".equals(entity)) {
            entity = "cal_costrecord";
        }
        if ("cal_costadjust_subentity".equals(entity)) {
            entity = "cal_costadjustbill";
        }
        if ("cal_stdcostdiffbill".equals(entity)) {
            entity = "cal_stdcostdiffbill";
        }
        // Bill numbers are collected together with the min and max book dates, in the same way as
        // saveGenLog, so the delete can use a date range.
        Set<String> billNos = new HashSet<>(16);
        Date minBookDate = null;
        Date maxBookDate = null;
        for (DynamicObject billDyc : billDycs) {
            String billNo = billDyc.getString("billno");
            billNos.add(billNo);
            Date curBillBookDate  = billDyc.getDate("bookdate");
            if (minBookDate == null || curBillBookDate.before(minBookDate)) {
                minBookDate = curBillBookDate;
            }
            if (maxBookDate == null || curBillBookDate.after(maxBookDate)) {
                maxBookDate = curBillBookDate;
            }
        }
        // Unlike saveGenLog, this filter also requires billobject to match, so logs of other bill
        // types with the same numbers are kept.
        QFilter entityF = new QFilter("billobject", "=", entity);
        entityF.and("billno", "in", billNos);
        entityF.and("bookdate", ">=", minBookDate);
        entityF.and("bookdate", "<=", maxBookDate);
        // The delete runs through BatchExcuteHelper with a batch size of 10000.
        BatchExcuteHelper.batchDelete("cal_groupcostlog", entityF, 10000, true);
    }

    /**
     * Returns the same nine field names as getErrRowMeta, in the same order, for callers that need
     * the log's field list.
     */
    public String[] getLogNeedFields() {
        RowMeta errRowMeta = getErrRowMeta();
        String[] fieldNames = errRowMeta.getFieldNames();
        return fieldNames;
    }

    /**
     * 从原始数据的动态对象和行元数据，构建新的错误日志行
     */
    public void collectNewRowByDy(Collector collector, DynamicObject row, Set<Long> errIds, RowMeta resultRowMeta,
        String errorMsg, Map<Long, Long> bizIdLeaIdMap) {
        // Skips bills already in errIds, in the same way as collectNewRow, and never adds to that
        // set.
        Long billId = row.getLong("id");
        if (errIds.contains(billId)) {
            return;
        }
        Date bookDate = row.getDate("bookdate");
        String billNo = row.getString("billno");
        String bizObject = row.getString("bizentityobject");
        String billNumber = row.getString("billnumber");
        Long storageOrgUnit = row.getLong("storageorgunit");
        Long bizbillid = row.getLong("bizbillid");

        RowX rowX = new RowX(new Object[resultRowMeta.getFieldCount()]);
        // The cost account is not read from the record. It is looked up in bizIdLeaIdMap by the
        // record's bizbillid, so a missing key leaves costaccount null.
        rowX.set(resultRowMeta.getFieldIndex("costaccount"), bizIdLeaIdMap.get(bizbillid));
        rowX.set(resultRowMeta.getFieldIndex("bookdate"), bookDate);
        rowX.set(resultRowMeta.getFieldIndex("billno"), billNo);
        rowX.set(resultRowMeta.getFieldIndex("id"), billId);
        // The bill object is always written as cal_costrecord, whatever entity the record came
        // from.
        rowX.set(resultRowMeta.getFieldIndex("entity"), "cal_costrecord");
        rowX.set(resultRowMeta.getFieldIndex("bizobject"), bizObject);
        // Unlike collectNewRow, any message on the record is ignored and the errorMsg argument is
        // always used.
        rowX.set(resultRowMeta.getFieldIndex("errmsg"), errorMsg);
        rowX.set(resultRowMeta.getFieldIndex("bizbillnumber"), billNumber);
        rowX.set(resultRowMeta.getFieldIndex("storageorgunit"), storageOrgUnit);

        collector.collect(rowX);
    }

}
