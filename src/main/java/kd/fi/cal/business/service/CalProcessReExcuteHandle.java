/*
 * Re-runs follow-up processing for bills that have already been audited. It does this by finding
 * failed business-log entries, unwritten-off verification records and revaluation payable bills
 * linked to the audited ids, then re-triggering the matching operation, workflow or cal service
 * action. handle takes a map from bill entity number to audited ids and runs five steps in a fixed
 * order; no step passes results to the next, and each one queries the data again. The public
 * writeOffBillReExcuter, compensateEstimateAdjustByBillIds, autoMatWriteOff and
 * autoMatWriteOffBatchSyc can also be called on their own, and autoMatWriteOffBatchSyc feeds
 * autoMatWriteOff one entity at a time. The only shared state is the static logger.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;

/**
 * @Description 审核后流程如果有执行错误再执行之
 */
public class CalProcessReExcuteHandle {


    /**
     * Only the two compensation methods write to this logger, once before and once after their
     * service call.
     */
    private static final Log logger = LogFactory.getLog(CalProcessReExcuteHandle.class);

    /**
     * Every step receives the same map and reads only its own keys, so a step whose keys are
     * absent or empty does nothing. Nothing here catches exceptions, so a failure in one step
     * stops all later steps.
     */
    public void handle(Map<String, List<Long>> auditBillIdMap){
        //自动执行物料核算审批流
        autoExeMatWfErrorLog(auditBillIdMap);
        //应付审批流
        autoExeApWfErrorLog(auditBillIdMap);
        //应收审批流
        autoExeArWfErrorLog(auditBillIdMap);
        //重估审批流
        autoCostestimateBillErrorLog(auditBillIdMap);
        //补偿暂估重估单（无暂估调整单）
        compensateEstimateAdjust(auditBillIdMap);
    }



    /**
     * Not called from handle. It merges every id list into one set regardless of the entity key,
     * so ids of different bill types are matched against the log's bizbillid together, and
     * duplicates collapse in the HashSet.
     */
    public void autoExeCurBizBillErrorLog(Map<String, List<Long>> auditBillIdMap){
        Set<Long> bizBillIds = new HashSet(16);
        for (List<Long> auditBillIds : auditBillIdMap.values()) {
            bizBillIds.addAll(auditBillIds);
        }
        QFilter bizBillIdsF = new QFilter("bizbillid", QCP.in, bizBillIds);
        // Unlike the workflow retries below, which accept statuses 0, 3 and 4, this status list
        // also includes 5.
        QFilter errorLogF = new QFilter("success", QCP.in, new String[]{"0", "3", "4", "5"});
        List<Object> errorLongIds = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                new QFilter[]{bizBillIdsF, errorLogF},
                null,
                -1
        );
        if (errorLongIds.isEmpty()) {
            //没日志，就不再执行
            return;
        }
        // 重新执行
        OperateOption option = OperateOption.create();
        // 该变量用于单据是否有操作权限的校验
        option.setVariableValue("ishasright", "true");
        // All matching logs go to the "excute" operation in one batch. The returned result is not
        // inspected.
        OperationServiceHelper.executeOperate("excute", "cal_businesslog",
                errorLongIds.toArray(), option);
    }
    /*
     *自动执行物料核算审批流
     */
    private void autoExeMatWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        // For outsourced in-bills, the workflow records are found through their entry.billid
        // first. Their ids, not the in-bill ids, are then matched against the log's bizbillid,
        // because these logs are keyed by workflow record.
        List<Long> omInBillIds = auditBillIdMap.get("im_mdc_ominbill");
        if(omInBillIds!=null&&omInBillIds.size()>0){
            //如果没有物料核算审批流的单据，就不要再执行了
            QFilter omInBillIdF = new QFilter("entry.billid", QCP.in, omInBillIds);
            List<Object> matWfRecordId = QueryServiceHelper.queryPrimaryKeys("im_mdc_omwrfrecord",
                    omInBillIdF.toArray(),
                    null,
                    -1
            );
            QFilter wfIdF = new QFilter("bizbillid", QCP.in, matWfRecordId);
            QFilter errorLogF = new QFilter("success", QCP.in, new String[]{"0", "3", "4"});
            List<Object> errorWfLogId = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF, errorLogF},
                    null,
                    -1
            );
            if(!errorWfLogId.isEmpty()){
            // 重新执行
            OperateOption option = OperateOption.create();
            // 该变量用于单据是否有操作权限的校验
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("excute", "cal_businesslog",
                    errorWfLogId.toArray(), option);
            }
        }
        // Repeats the same two-step lookup for the "im_ospurinbill" key against "im_oswfrecord".
        // The early return below only ends the method, since this is its last block.
        List<Long> osPurInBillIds = auditBillIdMap.get("im_ospurinbill");
        if(osPurInBillIds!=null&&osPurInBillIds.size()>0){
            //如果没有物料核算审批流的单据，就不要再执行了
            QFilter osPurInBillIdF = new QFilter("entry.billid", QCP.in, osPurInBillIds);
            List<Object> matWfRecordId = QueryServiceHelper.queryPrimaryKeys("im_oswfrecord",
                    osPurInBillIdF.toArray(),
                    null,
                    -1
            );
            QFilter wfIdF = new QFilter("bizbillid", QCP.in, matWfRecordId);
            QFilter errorLogF = new QFilter("success", QCP.in, new String[]{"0", "3", "4"});
            List<Object> errorWfLogId = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF, errorLogF},
                    null,
                    -1
            );
            if(errorWfLogId.isEmpty()){
                //没日志，就不再执行
                return;
            }
            // 重新执行
            OperateOption option = OperateOption.create();
            // 该变量用于单据是否有操作权限的校验
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("excute", "cal_businesslog",
                    errorWfLogId.toArray(), option);
        }
    }

    /**
     *应付审批流
     */
    private void autoExeApWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        // Collects purchase, outsourced and outsourced-purchase in-bill ids into a list. An id
        // present under two keys would appear twice, which an IN filter tolerates.
        List<Long> allInBillIds = new ArrayList<>(16);
        List<Long> purInBIllIds = auditBillIdMap.get("im_purinbill");
        List<Long> omInBIllIds = auditBillIdMap.get("im_mdc_ominbill");
        List<Long> osPurInBIllIds = auditBillIdMap.get("im_ospurinbill");
        if(purInBIllIds!=null&&purInBIllIds.size()>0){
            allInBillIds.addAll(purInBIllIds);
        }
        if(omInBIllIds!=null&&omInBIllIds.size()>0){
            allInBillIds.addAll(omInBIllIds);
        }
        if(osPurInBIllIds!=null&&osPurInBIllIds.size()>0){
            allInBillIds.addAll(osPurInBIllIds);
        }
        if(allInBillIds.size()>0){
            QFilter allInBillIdF = new QFilter("billid",QCP.in,allInBillIds);
            // Limits the query to verification records whose entry is not yet written off; records
            // already written off are not retried.
            allInBillIdF.and(new QFilter("entry.e_iswrittenoff",QCP.equals,Boolean.FALSE));
            Set<Long> apWfRecordIds = new HashSet<>(16);
            String apVerifyrecordEntity = "ap_verifyrecord";
            DataSet apWfRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    apVerifyrecordEntity, "id",
                    allInBillIdF.toArray(), null, -1);
            // The DataSet is closed in finally so it is released even if reading a row throws.
            try {
                for (Row row : apWfRecordDs) {
                    apWfRecordIds.add(row.getLong("id"));
                }
            } finally {
                if (apWfRecordDs != null) {
                    apWfRecordDs.close();
                }
            }
            // The ids found here act only as seeds: writeOffBillReExcuter widens them to sibling
            // records that share the same bill and verify sequence before starting the purchase
            // write-off workflow.
            writeOffBillReExcuter(apVerifyrecordEntity,apWfRecordIds, ActionEnum.PUR_WRITEOFF.getValue());
        }
    }

    /**
     *应收审批流
     */
    private void autoExeArWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        // Mirrors autoExeApWfErrorLog for sales out-bills against ar_verifyrecord with the sale
        // write-off action. The DataSet variable keeps the ap name but reads receivable records.
        List<Long> salOutBillIds = auditBillIdMap.get("im_saloutbill");
        if (salOutBillIds != null && salOutBillIds.size() > 0) {
            QFilter salOutBillIdF = new QFilter("billid", QCP.in, salOutBillIds);
            salOutBillIdF.and(new QFilter("entry.e_iswrittenoff", QCP.equals, Boolean.FALSE));
            Set<Long> arWfRecordIds = new HashSet<>(16);
            String arVerifyrecordEntity = "ar_verifyrecord";
            DataSet apWfRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    arVerifyrecordEntity, "id",
                    salOutBillIdF.toArray(), null, -1);
            try {
                for (Row row : apWfRecordDs) {
                    arWfRecordIds.add(row.getLong("id"));
                }
            } finally {
                if (apWfRecordDs != null) {
                    apWfRecordDs.close();
                }
            }
            writeOffBillReExcuter(arVerifyrecordEntity, arWfRecordIds, ActionEnum.SALE_WRITEOFF.getValue());
        }
    }

    /**
     *重估审批流
     */
    private void autoCostestimateBillErrorLog(Map<String, List<Long>> auditBillIdMap){
        // Walks two levels of revaluation payables: first those whose entries come from the
        // purchase in-bills, then those whose entries come from that first level. Example: in-bill
        // 1 yields busbill 10, and busbill 20 has source 10, so the set becomes {10, 20}. A third
        // level is not followed.
        Set<Long> allInBillIds = new HashSet<>(16);
        List<Long> purInBIllIds = auditBillIdMap.get("im_purinbill");

        //应付
        String apBusBillEntity = "ap_busbill";

        Set<Long> apBusbillIds = new HashSet<>(16);
        if(purInBIllIds!=null&&purInBIllIds.size()>0){
            QFilter apBusBillIdF = new QFilter("entry.e_srcbillid", QCP.in , purInBIllIds);
            apBusBillIdF.and(new QFilter("isrevaluation", QCP.equals , Boolean.TRUE));
            DataSet apBusBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    apBusBillEntity, "id",
                    apBusBillIdF.toArray(), null, -1);
            try {
                for (Row row : apBusBillDs) {
                    apBusbillIds.add(row.getLong("id"));
                }
            } finally {
                if (apBusBillDs != null) {
                    apBusBillDs.close();
                }
            }
        }
        // The second-level query runs only when the first level found something, so without
        // purchase in-bills the service call below is skipped.
        if (apBusbillIds.size() > 0) {
            Set<Long> revbillIds = new HashSet<>(16);
            QFilter revbillIdF = new QFilter("entry.e_srcbillid", QCP.in, apBusbillIds);
            revbillIdF.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
            DataSet revbillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    apBusBillEntity, "id",
                    revbillIdF.toArray(), null, -1);
            try {
                for (Row row : revbillDs) {
                    revbillIds.add(row.getLong("id"));
                }
            } finally {
                if (revbillDs != null) {
                    revbillDs.close();
                }
            }
            allInBillIds.addAll(apBusbillIds);
            allInBillIds.addAll(revbillIds);
        }
        if(allInBillIds.size()>0){
            // Calls the cal service with the re-estimate action, a null second argument, the
            // collected ids and the entity name.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                    new Object[]{ActionEnum.REESTIMATE.getValue(), null, allInBillIds, "ap_busbill"});
        }
    }

    /**
     * 补偿暂估重估单（无暂估调整单）
     * 找出指定入库单的暂估重估单，对尚无暂估调整单的重新发起重估
     * 
     * @param auditBillIdMap 审核后的单据ID映射
     */
    private void compensateEstimateAdjust(Map<String, List<Long>> auditBillIdMap) {
        // Without purchase in-bill ids nothing is compensated. The other map keys are ignored
        // here.
        List<Long> purInBillIds = auditBillIdMap.get("im_purinbill");
        if (purInBillIds == null || purInBillIds.isEmpty()) {
            return;
        }
        
        // 查找重估单：
        // 1. 来源采购入库单
        // 2. 是重估单(isrevaluation=true)
        // 3. isallocate=0
        // 4. 单据状态已审核(billstatus=C)
        String apBusBillEntity = "ap_busbill";
        QFilter srcBillFilter = new QFilter("entry.e_srcbillid", QCP.in, purInBillIds);
        srcBillFilter.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
        // isallocate is compared with the string "0", and status with "C"; these four conditions
        // together define an unfinished revaluation bill throughout this class.
        srcBillFilter.and(new QFilter("entry.isallocate", QCP.equals, "0"));
        srcBillFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        
        Set<Long> unfinishedApBillIds = new HashSet<>(16);
        DataSet apDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                srcBillFilter.toArray(), null, -1);
        try {
            for (Row row : apDs) {
                unfinishedApBillIds.add(row.getLong("id"));
            }
        } finally {
            if (apDs != null) {
                apDs.close();
            }
        }
        
        // If no candidate bills are found, both adjustment-bill queries are skipped.
        if (unfinishedApBillIds.isEmpty()) {
            return;
        }
        
        // 过滤已有调整单的重估单
        Set<Long> hasAdjustBillIds = new HashSet<>(16);
        // The same two filters are applied to the cost adjustment entity and the standard cost
        // difference entity. Only adjustments created with the PUR_ADJUSTESTIMATE create type
        // count as already existing.
        QFilter adjustSrcFilter = new QFilter("entryentity.srcbillid", QCP.in, unfinishedApBillIds);
        QFilter createTypeFilter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        
        // 成本调整单
        List<DynamicObject> existAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", 
                "entryentity.srcbillid", new QFilter[]{adjustSrcFilter, createTypeFilter});
        if (existAdjusts != null) {
            for (DynamicObject adj : existAdjusts) {
                // The value read is the source payable id, which is what gets removed from the
                // candidates later.
                hasAdjustBillIds.add(adj.getLong("entryentity.srcbillid"));
            }
        }
        
        // 标准成本差异单
        List<DynamicObject> existStdDiffs = QueryServiceHelper.query("cal_stdcostdiffbill", 
                "entryentity.srcbillid", new QFilter[]{adjustSrcFilter, createTypeFilter});
        if (existStdDiffs != null) {
            for (DynamicObject diff : existStdDiffs) {
                hasAdjustBillIds.add(diff.getLong("entryentity.srcbillid"));
            }
        }
        
        // 去除已有调整单的
        unfinishedApBillIds.removeAll(hasAdjustBillIds);
        // Example: candidates {10, 11, 12}, a cost adjustment citing 11 and a standard cost
        // difference citing 12 leave {10}. An empty result ends the method without dispatching.
        if (unfinishedApBillIds.isEmpty()) {
            return;
        }
        
        // 收集所有需要补偿的重估单ID
        Set<Long> allCompensateIds = new HashSet<>(unfinishedApBillIds);
        
        // 1. 调整单：取其来源暂估单，满足条件的一并补偿
        QFilter adjustBillFilter = new QFilter("id", QCP.in, unfinishedApBillIds);
        // For remaining candidates flagged isadjust, their entry source id points to an earlier
        // estimate bill that may also need re-estimating.
        adjustBillFilter.and(new QFilter("isadjust", QCP.equals, Boolean.TRUE));
        Set<Long> estimateBillIds = new HashSet<>(16);
        DataSet adjustDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, 
                "entry.e_srcbillid", adjustBillFilter.toArray(), null, -1);
        try {
            for (Row row : adjustDs) {
                long estimateId = row.getLong("entry.e_srcbillid");
                // A source id of zero means the entry has no source and is skipped.
                if (estimateId != 0) {
                    estimateBillIds.add(estimateId);
                }
            }
        } finally {
            if (adjustDs != null) {
                adjustDs.close();
            }
        }
        // Source estimate bills are added only if they pass the same revaluation, allocate and
        // status conditions. They are not checked against existing adjustment bills the way the
        // candidates were.
        if (!estimateBillIds.isEmpty()) {
            QFilter estimateFilter = new QFilter("id", QCP.in, estimateBillIds);
            estimateFilter.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
            estimateFilter.and(new QFilter("entry.isallocate", QCP.equals, "0"));
            estimateFilter.and(new QFilter("billstatus", QCP.equals, "C"));
            DataSet estDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                    estimateFilter.toArray(), null, -1);
            try {
                for (Row row : estDs) {
                    allCompensateIds.add(row.getLong("id"));
                }
            } finally {
                if (estDs != null) {
                    estDs.close();
                }
            }
        }
        
        // 2. 核销重估：
        // 查找来源于上述单据的核销业务重估单(writeoffbusiness=true)
        Set<Long> wfRevBillIds = new HashSet<>(16);
        // Also picks up write-off revaluation bills, with writeoffbusiness true, that are sourced
        // from the remaining candidates and meet the same three conditions.
        QFilter wfFilter = new QFilter("entry.e_srcbillid", QCP.in, unfinishedApBillIds);
        wfFilter.and(new QFilter("writeoffbusiness", QCP.equals, Boolean.TRUE));
        wfFilter.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
        wfFilter.and(new QFilter("entry.isallocate", QCP.equals, "0"));
        wfFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                wfFilter.toArray(), null, -1);
        try {
            for (Row row : wfDs) {
                wfRevBillIds.add(row.getLong("id"));
            }
        } finally {
            if (wfDs != null) {
                wfDs.close();
            }
        }
        allCompensateIds.addAll(wfRevBillIds);
        
        if (allCompensateIds.isEmpty()) {
            return;
        }
        
        // Both log lines report the size of the submitted set. The second does not reflect the
        // service's result.
        logger.info("compensateEstimateAdjust-补偿暂估重估，待补偿单据数量：" + allCompensateIds.size());
        
        // One dispatch covers candidates, their source estimates and the write-off revaluations,
        // all under the ap_busbill entity.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{ActionEnum.REESTIMATE.getValue(), null, allCompensateIds, "ap_busbill"});
        
        logger.info("compensateEstimateAdjust-补偿暂估重估完成，已提交补偿单据数量：" + allCompensateIds.size());
    }


    /**
     * Given seed verification record ids of entityObject, this finds every unwritten-off record of
     * the same entity sharing both billid and verifyseq with a seed. It then passes the result
     * through SynBizBillHelper.removeHasWfIds and starts the batch workflow on what remains.
     */
    public void writeOffBillReExcuter(String entityObject,Set<Long> writeOffBillIds,String actionname){
        // All four datasets are declared before the try so the finally block can close whichever
        // ones were opened.
        DataSet allDataSet = null, writeOffBillDataSet=null,dataSet=null,dataSettemp=null;
        // Holds Object because Row.get returns Object; the ids are cast to Long just before the
        // workflow call.
        Set<Object> billIds = new HashSet<>(1024);
        try{
            QFilter q = new QFilter("id", "in",writeOffBillIds);
            writeOffBillDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),entityObject , "id,billid,verifyseq", q.toArray(),null);
            //多次使用该dataset，因此先copy出来
            dataSettemp = writeOffBillDataSet.copy();
            Set<Long> invBillIds = new HashSet<>(64);
            Set<Object> verifySeqs = new HashSet<>(64);
            // 排除单据id为空或核销序号为空的记录
            for(Row row : dataSettemp) {
                Long invBillId = row.getLong("billId");
                Object verifySeq = row.get("verifyseq");
                // Seeds with a null or zero bill id, or a null verify sequence, contribute nothing
                // to the widened query.
                if(invBillId != null && invBillId != 0L && verifySeq != null) {
                    invBillIds.add(invBillId);
                    verifySeqs.add(verifySeq);
                }
            }
            // When no valid seed exists, billIds stays empty and the method returns below without
            // starting any workflow.
            if(!invBillIds.isEmpty() && !verifySeqs.isEmpty()) {
                QFilter qFilter = new QFilter("billid", QCP.in, invBillIds);
                // billid and verifyseq are filtered as separate IN lists, so cross combinations
                // can come back. Example: seeds (100, 7) and (200, 8) also match a record (100,
                // 8).
                qFilter.and("verifyseq", QCP.in, verifySeqs);
                qFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
                allDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),entityObject , "id,billid,verifyseq", qFilter.toArray(),null);
                // The inner join on both billid and verifyseq against the seeds keeps only exact
                // pairs, dropping the cross combinations the IN filter let through.
                dataSet = allDataSet.join(writeOffBillDataSet ,JoinType.INNER).on("billid","billid")
                        .on("verifyseq","verifyseq").select(new String[]{"id", "billid"},null).finish();
                Set<Long> bizBillIds = new HashSet<>(16);
                for(Row row : dataSet){
                    billIds.add(row.get("id"));
                    bizBillIds.add(row.getLong("billid"));
                }
                // The helper receives both the record ids and their bill ids. Whatever billIds
                // holds after it returns is what reaches the workflow.
                SynBizBillHelper.removeHasWfIds(billIds,bizBillIds);
            }
        }finally {
            if (allDataSet != null) {
                allDataSet.close();
            }
            if (writeOffBillDataSet != null) {
                writeOffBillDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
            if (dataSettemp != null) {
                dataSettemp.close();
            }
        }
        // Returns with no workflow call when nothing survived the join and the helper.
        if (billIds.isEmpty()) {
            return;

        }
        Set<Long> wfIds = new HashSet<>(16);
        for (Object billId : billIds) {
            // The cast relies on the joined id column holding Long values.
            wfIds.add((Long) billId);
        }
        // The action name picks the workflow action, e.g. the purchase or sale write-off value
        // passed by the callers above.
        new WfHelper().invokeBatchWfByIds(actionname, entityObject, wfIds);
    }

    /**
     * 根据暂估应付单ID补偿重估
     * 对尚无暂估调整单的重估单，连同其来源暂估单与核销业务重估单一并重新发起重估
     *
     * @param apBusBillIds 暂估应付单ID集合
     */
    public void compensateEstimateAdjustByBillIds(Set<Long> apBusBillIds) {
        // Runs the same steps as compensateEstimateAdjust but starts directly from payable bill
        // ids instead of from purchase in-bills. Null or empty input does nothing.
        if (apBusBillIds == null || apBusBillIds.isEmpty()) {
            return;
        }

        String apBusBillEntity = "ap_busbill";

        // 查找重估单：选中的暂估应付单，是重估单(isrevaluation=true)，isallocate=0，单据状态已审核(billstatus=C)
        QFilter billFilter = new QFilter("id", QCP.in, apBusBillIds);
        // Candidates must be revaluation bills with isallocate "0" and status "C"; any other ids
        // passed in are ignored.
        billFilter.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
        billFilter.and(new QFilter("entry.isallocate", QCP.equals, "0"));
        billFilter.and(new QFilter("billstatus", QCP.equals, "C"));

        Set<Long> unfinishedIds = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                billFilter.toArray(), null, -1);
        try {
            for (Row row : ds) {
                unfinishedIds.add(row.getLong("id"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Unlike compensateEstimateAdjust, both early exits here log why nothing was compensated.
        if (unfinishedIds.isEmpty()) {
            logger.info("compensateEstimateAdjustByBillIds-无需补偿的暂估应付单");
            return;
        }

        // 过滤已有调整单的重估单
        Set<Long> hasAdjustIds = new HashSet<>(16);
        // Only adjustments created with the PUR_ADJUSTESTIMATE create type, in either adjustment
        // entity, remove a candidate.
        QFilter adjustSrcFilter = new QFilter("entryentity.srcbillid", QCP.in, unfinishedIds);
        QFilter createTypeFilter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());

        // 成本调整单
        List<DynamicObject> existAdjusts = QueryServiceHelper.query("cal_costadjust_subentity",
                "entryentity.srcbillid", new QFilter[]{adjustSrcFilter, createTypeFilter});
        if (existAdjusts != null) {
            for (DynamicObject adj : existAdjusts) {
                hasAdjustIds.add(adj.getLong("entryentity.srcbillid"));
            }
        }

        // 标准成本差异单
        List<DynamicObject> existStdDiffs = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.srcbillid", new QFilter[]{adjustSrcFilter, createTypeFilter});
        if (existStdDiffs != null) {
            for (DynamicObject diff : existStdDiffs) {
                hasAdjustIds.add(diff.getLong("entryentity.srcbillid"));
            }
        }

        // 去除已有调整单的
        unfinishedIds.removeAll(hasAdjustIds);
        if (unfinishedIds.isEmpty()) {
            logger.info("compensateEstimateAdjustByBillIds-所有暂估应付单已有调整单，无需补偿");
            return;
        }

        // 收集所有需要补偿的重估单ID
        Set<Long> allCompensateIds = new HashSet<>(unfinishedIds);

        // 1. 调整单：补偿其来源暂估单
        QFilter adjustFilter = new QFilter("id", QCP.in, unfinishedIds);
        adjustFilter.and(new QFilter("isadjust", QCP.equals, Boolean.TRUE));
        // Here a non-zero source estimate id is added directly, without re-checking the
        // revaluation, allocate and status conditions that compensateEstimateAdjust applies.
        DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity,
                "entry.e_srcbillid", adjustFilter.toArray(), null, -1);
        try {
            for (Row row : adjDs) {
                long estimateId = row.getLong("entry.e_srcbillid");
                if (estimateId != 0) {
                    allCompensateIds.add(estimateId);
                }
            }
        } finally {
            if (adjDs != null) {
                adjDs.close();
            }
        }

        // 2. 核销重估：查找来源于unfinishedIds的核销业务重估单
        QFilter wfFilter = new QFilter("entry.e_srcbillid", QCP.in, unfinishedIds);
        wfFilter.and(new QFilter("writeoffbusiness", QCP.equals, Boolean.TRUE));
        wfFilter.and(new QFilter("isrevaluation", QCP.equals, Boolean.TRUE));
        wfFilter.and(new QFilter("entry.isallocate", QCP.equals, "0"));
        wfFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                wfFilter.toArray(), null, -1);
        try {
            for (Row row : wfDs) {
                allCompensateIds.add(row.getLong("id"));
            }
        } finally {
            if (wfDs != null) {
                wfDs.close();
            }
        }

        // The set cannot be empty here, because it starts as a copy of the non-empty candidate
        // set.
        logger.info("compensateEstimateAdjustByBillIds-补偿暂估重估，待补偿单据数量：" + allCompensateIds.size());

        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{ActionEnum.REESTIMATE.getValue(), null, allCompensateIds, "ap_busbill"});

        logger.info("compensateEstimateAdjustByBillIds-补偿暂估重估完成");
    }

    /**
     * 对委外入库类单据执行物料核销
     * @param entityName 单据实体
     * @param billIds 单据id
     */
    public void autoMatWriteOff(String entityName, Set<Long> billIds) {

        // An empty id set returns before any settings lookup.
        if (billIds.isEmpty()) {
            return;
        }

        // Only entity numbers that the common setting lists under "ominbiztype" are processed; any
        // other entity returns without action.
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        if (!omInBills.contains(entityName)) {
            return;
        }

        // The records come back sorted by billid, so all records of one bill are adjacent, which
        // the batching below relies on.
        DataSet srcDataSet = getOmWfDs(billIds, omInBills);

        Set<Long> tmpWfRecordIds = new HashSet<>(16);
        Long preBillId = null;
        // Both entity types are resolved once and reused for every batch.
        MainEntityType omPurWfEntityType = EntityMetadataCache.getDataEntityType("im_mdc_omwrfrecord");
        MainEntityType omSimpleWfEntityType = EntityMetadataCache.getDataEntityType("im_oswfrecord");

        for (Row row : srcDataSet) {
            Long curBillId = row.getLong("billid");
            // 分批提交：攒满100条后，在单据切换处提交，同一单据不拆分
            boolean diffBillId = preBillId != null && !curBillId.equals(preBillId);
            // A batch is flushed only when it holds at least 100 ids and the bill id changes, so
            // one bill's records are never split across batches. Example: 99 records of bill A,
            // then 5 of bill B, give a batch of 104, which is flushed when bill C appears.
            if (diffBillId && tmpWfRecordIds.size() >= 100) {
                // 提交审批流
                invokeMatWf(tmpWfRecordIds, omPurWfEntityType, omSimpleWfEntityType);
                tmpWfRecordIds= new HashSet<>(16);
            }
            // The id stored is the workflow record id, not the bill id.
            tmpWfRecordIds.add(row.getLong("id"));
            preBillId = curBillId;
        }
        // 提交剩余部分
        if (tmpWfRecordIds.size() > 0) {
            // Submits the last partial batch, which can be smaller than 100.
            invokeMatWf(tmpWfRecordIds, omPurWfEntityType, omSimpleWfEntityType);
        }
    }

    /**
     * 获取审批流的dataset
     * @param billIds 单据id
     * @param  omInBills 委外入库单据类型
     * @return DataSet
     */
    private DataSet getOmWfDs(Set<Long> billIds, Set<String> omInBills) {
        // The same filter, on entry bill id and entry bill type, is applied to both workflow
        // record entities.
        QFilter billIdF = new QFilter("entry.billid", QCP.in, billIds);
        QFilter entityF = new QFilter("entry.billtype", QCP.in, omInBills);
        billIdF.and(entityF);
        List<OrmInput> inputs = new ArrayList<>(16);
        OrmInput omPurBillInput = new OrmInput(this.getClass().getName(), "im_oswfrecord",
                "id,entry.billid billid", billIdF.toArray());
        OrmInput omSimpleBillInput = new OrmInput(this.getClass().getName(), "im_mdc_omwrfrecord",
                "id,entry.billid billid", billIdF.toArray());
        inputs.add(omPurBillInput);
        inputs.add(omSimpleBillInput);
        // 根据单据id获取对应的审批流记录id
        DataSet srcDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        // Sorting by billid is what keeps each bill's records together for the batching in
        // autoMatWriteOff.
        srcDataSet = srcDataSet.orderBy(new String[]{"billid"});
        return srcDataSet;
    }

    private void invokeMatWf(Set<Long> tmpWfRecordIds, 
                             MainEntityType omPurWfEntityType,
                             MainEntityType omSimpleWfEntityType) {
        List<DynamicObject> wfDycs = new ArrayList<>(16);
        // 根据审批流记录id加载对应的记录
        DynamicObject[] omPurWfDycs = BusinessDataServiceHelper.load(tmpWfRecordIds.toArray(), omPurWfEntityType);
        DynamicObject[] omSimpleWfDycs = BusinessDataServiceHelper.load(tmpWfRecordIds.toArray(), omSimpleWfEntityType);

        // Records from both entity types are combined into one array, which is sent with the
        // material write-off action in a single service call.
        wfDycs.addAll(Arrays.asList(omPurWfDycs));
        wfDycs.addAll(Arrays.asList(omSimpleWfDycs));
        // 调起审批流
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{ActionEnum.MATERIALWRITEOFF.getValue(), null, wfDycs.toArray(new DynamicObject[0])});
    }
    
    /**
     * 手工批量同步后，对尚未分组的委外入库单执行物料核销
     * @param costRecF 核算流水记录的筛选条件
     */
    public void autoMatWriteOffBatchSyc(QFilter costRecF) {
        // The caller's filter object is extended in place with this entity restriction, so the
        // caller sees the change.
        costRecF.and("bizentityobject", QCP.in, new String[]{"im_ospurinbill",
                "im_mdc_ominbill"});
        DataSet srcCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "bizbillid,bizentityobject", costRecF.toArray(), null);

        Map<String, Set<Long>> mainEntityBizBillIdsMap = new HashMap<>(16);

        // Iterates a copy so srcCostRecDs can still be used in the join below.
        for (Row row : srcCostRecDs.copy()) {
            String entity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = mainEntityBizBillIdsMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }

        DataSet groupDs = null;
        // Group records come from BizGroupRecordBuilder in the business-group model. Otherwise
        // they come from one of two group record entities, chosen by isNewGroupModel. Both paths
        // provide a bizbillid column for the join.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            groupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(mainEntityBizBillIdsMap);
        } else {
            Set<Long> allBizBillIds = new HashSet<>(16);
            for (Map.Entry<String, Set<Long>> entry : mainEntityBizBillIdsMap.entrySet()) {
                Set<Long> bizBillIds = entry.getValue();
                allBizBillIds.addAll(bizBillIds);
            }
            QFilter tgtIdF = new QFilter("entryentity.bizbillid", QCP.in, allBizBillIds);
            String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ?
                    "cal_account_grouprecord" : "cal_groupbillrecord";
            String tgSelectFields = "id,entryentity.bizbillid as bizbillid";
            groupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey, tgSelectFields,
                    new QFilter[] {tgtIdF}, null);
        }

        // A left join followed by a null filter keeps only cost records whose bill has no group
        // record. Example: if bills 1 and 2 are synced and only bill 2 has a group record, only
        // bill 1 remains.
        srcCostRecDs = srcCostRecDs.leftJoin(groupDs).on("bizbillid", "bizbillid")
                .select(new String[]{"bizbillid", "bizentityobject"},
                        new String[]{"bizbillid groupbizbillid"}).finish()
                .filter("groupbizbillid is null");

        Map<String, Set<Long>> needMatWfMainEntityBizBillIdsMap = new HashMap<>(16);
        // The ungrouped bills are regrouped by their entity, so each entity gets one
        // autoMatWriteOff call.
        for (Row row : srcCostRecDs) {
            String entity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = needMatWfMainEntityBizBillIdsMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }

        for (Map.Entry<String, Set<Long>> entry : needMatWfMainEntityBizBillIdsMap.entrySet()) {
            String entityName = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // Each call uses a fresh instance, and autoMatWriteOff re-checks the entity against
            // the outsourced in-bill types before acting.
            new CalProcessReExcuteHandle().autoMatWriteOff(entityName, billIds);
        }
    }
}
