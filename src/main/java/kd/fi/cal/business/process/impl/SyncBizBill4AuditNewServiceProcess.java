/*
 * Carries audited inventory business bills into cost accounting. doProcessor builds initial calc
 * bills, stamps audit data and periods, then loads the bills' cost records and passes them through
 * profit-center handling, stop-sync, legality, period and standard-cost checks, pricing,
 * price-source updates and a zero-price check. Each check records failures in errMap keyed by
 * business bill id, and removeErrorCostRecord drops those bills from the shared costRecordMap
 * before the next step. init must run first, and the cache methods must run before the checks that
 * read their sets. errMap is reported in a finally block.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordCostHandle;
import kd.fi.cal.business.process.inner.PeriodChecker;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.business.profitcenter.ProfitCenterHelper;
import kd.fi.cal.business.profitcenter.ProfitCenterRecordCostHandle;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 * Holds per-run state in its fields: errMap, the entity name and entry key, and the cached id sets
 * are filled during doProcessor, and nothing in this class clears them, so they carry over if
 * doProcessor is called again on the same instance.
 */
public class SyncBizBill4AuditNewServiceProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(SyncBizBill4AuditNewServiceProcess.class);

    /**
     * Error per business bill id. A later put for the same bill replaces the earlier entry, and
     * any bill id present here is dropped by removeErrorCostRecord and removeErrorBizBillDyc.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);

    /**
     * Entity name of the first bill passed to doProcessor; every later query, SQL filter and
     * entity-number comparison uses it for the whole batch.
     */
    private String bizbillentityname;
    /**
     * Entity numbers from the purbiztype setting, read when the instance is built; doProcessor
     * adds the ominbiztype numbers before checkAmountZero consults this set to decide whether the
     * zero-price check applies.
     */
    private Set<String> purOutSourceBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");

    /** key is account id*/
    private Map<Long, Boolean> enableStandCostMap = new HashMap<>(16);
    /** 不更新期初余额的业务类型ID集合*/
    private Set<Long> notUpdBalBizTypeIdSet = new HashSet<>(16);
    /** key is invscheme ID  参与核算的收发类别ID集合 */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
    /** key is invtype ID  参与核算的存货分组ID集合 */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);

    /**
     * Name of the bill's main entry entity as found by getEntryKey; it is passed on to
     * CostRecordCostHandle and is null when the entity has no plain entry.
     */
    private String bizbillentrykey;

    /**
     * Runs the whole audit sync for one batch. Each stage narrows the working set: setOperateInfo
     * may remove bill ids, and after every check the cost records are recomputed from
     * costRecordMap minus the bills in errMap. The method returns early when no bills, no ids or
     * no cost records remain, and errors gathered up to that point are still reported by the
     * finally block.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // The finally block reports errMap on every exit path, including early returns and
        // exceptions thrown by a stage.
        try{
            // 0.必要性检查
            if (bizBills == null || bizBills.length < 1) {
                return;
            }
            Long currtime = System.currentTimeMillis();

            // Only the first bill sets the entity name and entry key, so the whole batch is
            // handled as bills of one entity type.
            DynamicObject bizBill = bizBills[0];
            logger.debug("SyncBizBill4AuditNewServiceProcess-进入插件-" + bizBill.getString("billno") + ":" + System.currentTimeMillis());

            // 单据同步初始化
            init(bizBill);
            // 1. 生成初始化核算单
            CreateInitCalBillProcess createInitCalBillProcess = new CreateInitCalBillProcess();
            // Initial calc bills are built for the full batch before any filtering; errors from
            // that processor go into this processor's error list rather than into errMap.
            createInitCalBillProcess.doProcessor(params, bizBills);
            getErrors().addAll(createInitCalBillProcess.getErrors());

            // Bills of the im_initbill entity stop here once their initial calc bills are built;
            // no audit stamping or cost record checks run for them.
            if (bizBills.length == 0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
                return;
            }
            // 将委外入库业务单据添加到采购业务单据集合中
            Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
            // Adds to the field set; because it is a set, adding the same numbers again has no
            // effect.
            purOutSourceBills.addAll(omInBills);

            // 2.获取核算单生成的核算成本记录
            Set<Long> allBizBillId = new HashSet<>(16);
            for (DynamicObject item : bizBills) {
                allBizBillId.add(item.getLong("id"));
            }

            currtime = System.currentTimeMillis();
            // 更新核算单及核算成本记录的审核人,审核时间
            setOperateInfo(allBizBillId);

            if(allBizBillId.isEmpty()){
                return;
            }
            // Cost records are loaded only for the bill ids that survived audit stamping.
            DynamicObject[] costRecordDycs = loadCostRecordDycs(allBizBillId);

            // 利润中心核算成本记录处理
            ProfitCenterRecordCostHandle profitCenterRecordCostHandle = new ProfitCenterRecordCostHandle(bizBills, costRecordDycs);
            // The profit-center handler returns the array used from here on, so later steps work
            // on its result rather than on what was loaded.
            costRecordDycs = profitCenterRecordCostHandle.handle();

            // 回写分录的核算参数串
            List<Object[]> updateCalParamValueParams = new ArrayList<>(16);
            // Each entry with a non-empty calparamstr is written straight to the entry table by
            // its id; this happens for every loaded record before any later check can exclude it.
            for (DynamicObject info : costRecordDycs) {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    String calparamstr = entry.getString("calparamstr");
                    if (StringUtils.isEmpty(calparamstr)) {
                        continue;
                    }

                    Long entryId = entry.getLong("id");
                    updateCalParamValueParams.add(new Object[]{calparamstr, entryId});
                }
            }
            if (!updateCalParamValueParams.isEmpty()) {
                String updateCalParamValuesql = " update t_cal_calcostrecordentry set fcalparamstr = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCalParamValuesql, updateCalParamValueParams);
            }

            // Groups records by business bill id; this map is the master list that
            // removeErrorCostRecord prunes, so a bill's records disappear from later stages as
            // soon as the bill gets an error.
            Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>(16);
            for (DynamicObject item : costRecordDycs) {
                Long bizBillId = item.getLong("bizbillid");
                Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
                recordDycs.add(item);
            }

            currtime = System.currentTimeMillis();

            // 成本记录停止同步
            Map<Long, SynBillErrInfo> stopSyncBizBillMap = new StopSyncBizBillHelper().doStopSync(costRecordMap);
            // The stop-sync helper may return null, so its result is merged only when present.
            if (stopSyncBizBillMap != null && !stopSyncBizBillMap.isEmpty()) {
                errMap.putAll(stopSyncBizBillMap);
            }
            // Both arrays are rebuilt from the error state, so the legality checker receives only
            // bills that are still valid.
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            bizBills = removeErrorBizBillDyc(bizBills);

            // 3.业务合法性校验
            SyncOpLegalChecker opCheck = new SyncOpLegalChecker(bizBills, ActionEnum.AUDIT.getValue());
            // The checker gets the audit action value; its errors are merged and the cost records
            // recomputed, while the bill array is filtered again only after the period check.
            opCheck.doCheck();
            errMap.putAll(opCheck.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);

            // 4.期间合法性校验
            PeriodChecker periodChecker = new PeriodChecker(costRecordDycs);
            periodChecker.doCheck();
            errMap.putAll(periodChecker.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            // With no cost records left there is nothing to stamp, price or check, so the method
            // stops; errors gathered so far are still reported.
            if (costRecordDycs.length < 1) {
                return;
            }
            bizBills = removeErrorBizBillDyc(bizBills);
            // Only records that passed the legality and period checks get their entry audit time
            // written.
            setCostRecordEntryAuditDate(costRecordDycs);

            // 不更新期初余额的业务类型
            Set<Long> notUpdbizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
            // 缓存核算账簿是否启用标准成本
            cacheAcctEnableStandCostMap(costRecordDycs);

            // The enable-standard-cost map filled just above is read by checkAmountZero, and the
            // scheme and type id sets cached next limit which entries checkCadMatcostInfo
            // examines, so both caches must be filled before those checks.
            currtime = System.currentTimeMillis();
            // 缓存参与核算的收发类别和存货分组信息
            cacheInvSchemeAndInvTypeInfos();
            currtime = System.currentTimeMillis();
            // checkCadMatcostInfo records bills whose standard-cost entries lack a valid standard
            // cost on the adjusted audit date; the records are then recomputed and the method
            // stops if none remain.
            try (TraceSpan span = Tracer.create("SyncBizBill4AuditNewServiceProcess.checkCadMatcostInfo", "checkCadMatcostInfo")) {
                checkCadMatcostInfo(costRecordDycs);
            }
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            currtime = System.currentTimeMillis();
            if (costRecordDycs.length < 1) {
                return;
            }
            currtime = System.currentTimeMillis();
            // String.valueOf turns a missing type parameter into the text null rather than a null
            // reference; the value goes to both the pricing handler and the price-source update.
            String auditType = String.valueOf(params.get("type"));
            // costRecordCostHandle refills costRecordMap with the handler's output, so later
            // pruning acts on the priced records.
            costRecordDycs = costRecordCostHandle(bizBills, costRecordDycs, costRecordMap, auditType);

            // Sets price source, designated-cost and calculated flags on entries and saves every
            // remaining record.
            updateAfterCostPriceSource(costRecordDycs, auditType);

            // 校验标准成本下单价为0的核算成本记录
            checkAmountZero(costRecordDycs, notUpdbizTypeIds, bizBills);
            // After checkAmountZero the records are pruned once more; errors it found are reported
            // by the finally block.
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            if (costRecordDycs.length >= 1) {
                return;
            }
        }finally {
            // Each bill's single entry in errMap becomes one error message through addErrorMsg.
            if(!errMap.isEmpty()){
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Prices the cost records only when the ifromsubmit customer parameter is absent; otherwise
     * the array passes through unchanged. Cost elements are added first, then CostRecordCostHandle
     * runs with sync pricing on. Because the handler returns its own array, the caller's
     * costRecordMap is cleared and rebuilt from it by business bill id, and only then are the
     * handler's errors merged and erroneous bills pruned, so bills that were removed earlier do
     * not come back from the old map.
     */
    private DynamicObject[] costRecordCostHandle(DynamicObject[] bizBills,DynamicObject[] costRecordDycs, Map<Long, Set<DynamicObject>> costRecordMap, String auditType) {
        if(calProcessContext.getCustomerParams("ifromsubmit") == null){
            // 非提交时已核算的情况下才进行定价
            CostElementHelper.addCostRecElements(costRecordDycs);
            // 核算成本定价处理
            CostRecordCostHandle costHandle = new CostRecordCostHandle(costRecordDycs, auditType);
            costHandle.setBizBillEntityName(bizbillentityname);
            costHandle.setBizBillEntryKey(bizbillentrykey);
            costHandle.setSyncPrice(Boolean.TRUE);
            costRecordDycs = costHandle.handle();
            costRecordMap.clear();
            for (DynamicObject costRecordDyc : costRecordDycs) {
                Long bizBillId = costRecordDyc.getLong("bizbillid");
                Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
                recordDycs.add(costRecordDyc);
            }
            errMap.putAll(costHandle.getErrMap());
            costRecordDycs = removeErrorCostRecord(costRecordMap);
            bizBills = removeErrorBizBillDyc(bizBills);
        }
        return costRecordDycs;

    }


    /**
     * Sets the entity name and entry key from the given bill and loads the not-update-balance
     * business type ids that checkCadMatcostInfo uses to skip records; doProcessor calls it before
     * any other stage.
     */
    protected void init(DynamicObject bizBill) {
        Long currtime = System.currentTimeMillis();
        logger.info("SyncBizBill4AuditNewServiceProcess-进入插件-" + bizBill.getString("billno") + ":" + System.currentTimeMillis());
        bizbillentityname = bizBill.getDataEntityType().getName();
        bizbillentrykey = getEntryKey(bizbillentityname);

        notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();

        logger.info("SyncBizBill4AuditNewServiceProcess-结束初始化方法init："
                + (currtime - System.currentTimeMillis()));
    }

    /**
     * 标准成本下单价和金额为0的核算成本记录不符合核算要求，记录错误
     */
    private void checkAmountZero(DynamicObject[] recordDycs, Set<Long> bizTypeIdSet, DynamicObject[] bizBills) {
        // 非采购及委外业务单据不校验
        if (!purOutSourceBills.contains(bizbillentityname)) {
            // Only bills whose entity number is in the purchase or outsourcing-inbound set get
            // this check; for every other entity nothing is recorded.
            return;
        }
        // ProfitCenterHelper fills this map in place keyed by entry id; entries mapped to true are
        // treated as group targets and skipped below, and entries absent from it count as false.
        Map<Long, Boolean> costRecordGroupTargetMap = new HashMap<>(16);
        ProfitCenterHelper.getBizGroupRecordByBizIds(bizBills, costRecordGroupTargetMap, null, null, null, null);
        // The template takes the business entity name first and the bill number second.
        String msg19Template = ResManager.loadKDString("在标准成本法下，%1$s%2$s单价为0，不符合核算要求。请联系制单人或者IT人员先反审核该单据，录入正确的单价后再重新提交审核。",
                "SyncBizBill4AuditServiceProcess_19", "fi-cal-business", new Object[0]);
        for (DynamicObject recordDyc : recordDycs) {
            // 不更新期初余额的业务类型
            boolean notUpdBal = bizTypeIdSet.contains(recordDyc.getLong("biztype_id"));

            DynamicObjectCollection recordEntryDycs = recordDyc.getDynamicObjectCollection("entry");
            Long costAccountId = recordDyc.getLong("costaccount_id");
            for (DynamicObject recordEntryDyc : recordEntryDycs) {
                String accountType = recordEntryDyc.getString("accounttype");
                BigDecimal actualCost = recordEntryDyc.getBigDecimal("actualcost");
                BigDecimal unitActualCost = recordEntryDyc.getBigDecimal("unitactualcost");
                // 标准成本法，或者该核算账簿启用了标准成本
                boolean stdAcct = AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) || enableStandCostMap.get(costAccountId);
                boolean isFree = recordEntryDyc.getBoolean("ispresent");
                // 移动平均或者先进先出
                boolean moveOrFIFO = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType) ||
                        AccountTypeEnum.FIN_FOUT.getValue().equals(accountType);
                // Both the total and the unit actual cost must be exactly zero; compareTo ignores
                // scale, so 0.00 counts as zero.
                boolean actIsZero = actualCost.compareTo(BigDecimal.ZERO) == 0 && unitActualCost.compareTo(BigDecimal.ZERO) == 0;
                // 收发类别是否零成本
                DynamicObject invscheme = recordDyc.getDynamicObject("invscheme");
                boolean zerocost = invscheme.getBoolean("zerocost");
                // The zero-in-zero-out business types are read from the common setting for every
                // entry; the set stays empty when the setting lists none.
                Set<Long> zeroInOutBizTypeIds = new HashSet<>();
                DynamicObject settingObj = CommonSettingHelper.getSettingObj();
                DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
                for (DynamicObject bizType : bizTypes) {
                    zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
                }
                long biztype = recordDyc.getDynamicObject("biztype").getLong("id");
                String biztypenumber = recordDyc.getDynamicObject("bizentityobject").getString("number");
                Long entryId = recordEntryDyc.getLong("id");
                // A missing group-target flag defaults to false.
                Boolean isdest = costRecordGroupTargetMap.get(entryId);
                if(null == isdest){
                    isdest = false;
                }

                // 标准成本、非赠品、金额和单价为0、非零成本、非零出零入业务且需更新期初余额时报错
                if (stdAcct && !isFree && actIsZero && !zerocost && !moveOrFIFO && !notUpdBal
                        && !("im_purinbill".equals(biztypenumber) || "im_ospurinbill".equals(biztypenumber))
                        && (zeroInOutBizTypeIds.isEmpty() || !zeroInOutBizTypeIds.contains(biztype))&& !isdest) {
                    // Reached only when all conditions hold: for example a standard-cost, non-gift
                    // entry with cost 0 and unit cost 0 on a non-zero-cost scheme, not moving
                    // average or FIFO, with a balance-updating business type, not on a purchase or
                    // outsourced purchase inbound bill, not a zero-in-zero-out type and not a
                    // group target.
                    String billNumber = recordDyc.getString("billnumber");
                    String bizEntityName = recordDyc.getDynamicObject("bizentityobject").getString("name");
                    String msg19 = String.format(msg19Template, 
                        bizEntityName, billNumber);
                    // Error code 3 is stored against the business bill id and the entry loop
                    // stops, since one failing entry is enough to reject the record; later failing
                    // records of the same bill replace the entry with the same kind of message.
                    errMap.put(recordDyc.getLong("bizbillid"), new SynBillErrInfo("3", msg19));
                    break;
                }
            }
        }
    }

    /**
     * Queries each cost account referenced by the records and caches its enablestandardcost flag
     * by account id in the field map; accounts that the query does not return get no entry.
     */
    private void cacheAcctEnableStandCostMap(DynamicObject[] recordDycs) {
        Set<Object> costAccountIds = new HashSet<>(16);
        for(DynamicObject info : recordDycs){
            costAccountIds.add(info.get("costaccount_id"));
        }
        QFilter Acctf = new QFilter("id","in",costAccountIds);
        DynamicObjectCollection costAccountDycs = QueryServiceHelper.query("cal_bd_costaccount", "id,enablestandardcost,costtype,costtype.name", Acctf.toArray());
        for(DynamicObject costAccountDyc : costAccountDycs){
            Long id = costAccountDyc.getLong("id");
            Boolean enableStandCost = costAccountDyc.getBoolean("enablestandardcost");
            enableStandCostMap.put(id, enableStandCost);
        }
    }

    /**
     * 校验启用标准成本的核算成本记录分录在审核日期是否维护了标准成本，未维护的记录错误
     */
    private void checkCadMatcostInfo(DynamicObject[] infos) {
        // A null array means there is nothing to check.
        if (infos == null) {
            return;
        }
        int cSize = infos.length;
        //核算账簿集合
        Set<Object> costAccountIds = new HashSet<>(cSize);
        for (DynamicObject info : infos) {
            costAccountIds.add(info.get("costaccount_id"));
        }
        QFilter q = new QFilter("id", "in", costAccountIds);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,enablestandardcost,costtype,costtype.name,costtype.number", q.toArray());
        int cSize1 = costAccountIds==null ? 16 : costAccountIds.size();
        Map<Long, Long> billCostTypeMap = new HashMap<>(cSize1);
        // This local map shadows the field of the same name and is keyed by the account id as
        // text, which matches the string lookup by costaccount_id further down; accounts without a
        // cost type are left out, so for them only the entry's own account type can select the
        // entry.
        Map<String, Boolean> enableStandCostMap = new HashMap<>(cSize1);
        for (DynamicObject costaccount : costAccounts) {
            String id = costaccount.getString("id");
            String costtype = costaccount.getString("costtype");
            Boolean enableStandCost = costaccount.getBoolean("enablestandardcost");
            if (id != null && costtype != null) {
                enableStandCostMap.put(id, enableStandCost);
            }
        }
        // One row per checked entry holds entry id, bill id, cost type, material, adjusted audit
        // date and book date; the standard cost query result is later joined to these rows by
        // entry id.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("entryid", DateType.LongType), new Field("bizbillid", DateType.LongType), new Field("costtype", DateType.LongType),
                new Field("material", DateType.LongType), new Field("auditdate", DateType.TimestampType), new Field("bookdate", DateType.TimestampType)}

        );
        DataSetBuilder billMatCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> costTypeSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);

        // Maps each cost record id to the cost type chosen from its audit date, cost account, calc
        // org, storage org and book date; rows for records missing from the map carry a null cost
        // type and are excluded later.
        billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos, new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "bookdate"}, 0);

        //替换标准成本校验逻辑
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        for (DynamicObject info : infos) {
            Long invscheme = info.getLong("invscheme_id");
            Long bizType = info.getLong("biztype_id");
            // Records with a not-update-balance business type are not checked at all.
            if (notUpdBalBizTypeIdSet.contains(bizType)) {
                continue;
            }
            Long bizBillId = info.getLong("bizbillid");
            String costAccountId = info.getString("costaccount_id");
            // 核算组织ID
            String calorgId = info.getString("calorg_id");
            //存货组织
            String storageorgunitId = info.getString("storageorgunit_id");
            //核算组织_CostAccountId
            String paramKey = calorgId + "_" + costAccountId;
            // Standard cost query parameters are grouped by calc org and cost account; for example
            // calc org 100 with account 200 gives the key 100_200.
            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            // The date used for both the standard cost lookup and the validity comparison is the
            // adjusted date from getStandardCostDate, not the raw audit date.
            auditdate = getStandardCostDate(auditdate, bookdate);
            Boolean enableStandCost = enableStandCostMap.get(costAccountId);
            Long costTypeId = billCostTypeMap.get(info.getLong("id"));
            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : coll) {
                Long invtype = entryInfo.getLong("invtype_id");
                // An entry is checked only when both the record's inventory scheme and the entry's
                // inventory type were cached as isforwardamount; if either cache is empty, nothing
                // is checked.
                if (!isCalInvSchemeIds.contains(invscheme) || !isCalInvTypeIds.contains(invtype)) {
                    continue;
                }
                String accounttype = entryInfo.getString("accounttype");
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) || Boolean.TRUE.equals(enableStandCost)) {//标准成本法或账簿启用标准成本
                    Map<String, Object> param = new HashMap<>(16);
                    Long materialId = entryInfo.getLong("material_id");
                    materialIdSet.add(materialId);
                    Long entryid = entryInfo.getLong("id");
                    // uniqueID carries the entry id so the standard cost result can be joined back
                    // to this entry.
                    param.put("uniqueID", entryid);
                    param.put("invorg", storageorgunitId);
                    param.put("date", auditdate);
                    param.put("material", materialId);
                    // 跳过分录上不更新的核算维度
                    String noupdatecalfields = entryInfo.getString("noupdatecalfields");


                    // Each configured calc dimension is added to the query parameters unless the
                    // entry lists it in noupdatecalfields (a plain substring test) or
                    // cal_costrecord has no such property; base data values become their id
                    // through getBaseId, other DynamicObject values become their primary key, and
                    // a null value becomes 0L.
                    if (calDimensionSet != null && calDimensionSet.size() > 0) {
                        for (String calDimension : calDimensionSet) {
                            if (StringUtils.isNotEmpty(noupdatecalfields)) {
                                if (noupdatecalfields.contains(calDimension)) {
                                    continue;
                                }
                            }
                            Object value = entryInfo.get(calDimension);
                            IDataEntityProperty property = dataEntityType.findProperty(calDimension);
                            if (null == property) {
                                continue;
                            }
                            if (property instanceof BasedataProp) {
                                value = getBaseId(entryInfo, calDimension);
                            }

                            if (value != null) {
                                if (value instanceof DynamicObject) {
                                    param.put(calDimension, ((DynamicObject) value).getPkValue());
                                } else {
                                    param.put(calDimension, value);
                                }
                            } else {
                                param.put(calDimension, 0L);
                            }
                        }
                    }

                    // Entries with the same org and account key share one parameter list.
                    List<Map<String, Object>> params = paramsMap.get(paramKey);
                    if (null == params || params.size() == 0) {

                        params = new ArrayList<>(16);
                        params.add(param);
                        paramsMap.put(paramKey, params);
                    } else {
                        params.add(param);
                    }


                    billMatCostDataSetBuilder.append(new Object[]{entryid, bizBillId, costTypeId, materialId, auditdate, bookdate});
                }
            }

        }
        // Cost types are gathered per org and book date; errMap is passed in, so this helper may
        // also record errors for bills.
        costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos, new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype", "bookdate"}, errMap, 0);
        // Without cost types, materials or query parameters there is nothing to compare, so no
        // standard cost errors are raised.
        if (costTypeSet.isEmpty() || materialIdSet.isEmpty() || paramsMap.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> costTypeInfosMap = CostTypeHelper.getCostTypeInfos(costTypeSet);

        // 根据条件查询相关标准成本数据
        try (DataSet queryMatCostInfoDataSet = new StandardCostHelper().getStandardCost(paramsMap, true);
             DataSet billMatCostDataSet = billMatCostDataSetBuilder.build()) {

            // Keeps, per entry, the standard cost rows whose validity covers the adjusted audit
            // date: effectdate on or before it and expdate after it. For example, an entry audited
            // at noon matches a row effective from the previous day and expiring the next day,
            // while a row expiring at exactly that noon does not match.
            DataSet dataSet = billMatCostDataSet.groupBy(new String[]{"entryid", "bizbillid", "costtype", "material", "auditdate"}).finish()
                    .join(queryMatCostInfoDataSet, JoinType.INNER).on("entryid", "entryid")
                    .select(new String[]{"entryid", "bizbillid", "costtype", "material", "auditdate"}, new String[]{"effectdate", "expdate"}).finish()
                    .where("effectdate <= auditdate and expdate > auditdate");
            // The left join from all entry rows brings back auditdate only for entries that
            // matched; an entry with no valid row gets a null auditdate, and the next filter keeps
            // exactly those entries that also have a cost type.
            dataSet = billMatCostDataSet.join(dataSet, JoinType.LEFT).on("entryid", "entryid")
                    .select(new String[]{"entryid", "bizbillid", "costtype", "material"}, new String[]{"auditdate"}).finish();
            dataSet = dataSet.where("auditdate = null and costtype is not null");
            //获取校验后缺失标准成本的单据集合，以及对应的物料集合
            Set<Long> matIds = new HashSet<>(16);
            // Missing materials are grouped by business bill and then by cost type, so one message
            // can be built per bill; entryIdMatIdMap keeps one material per entry for the
            // dimension lookup.
            Map<Long, Map<Long, Set<Long>>> noCostInfoBizBillIdCostTypeMatMaps = new HashMap<>(16);
            Map<Long, Long> entryIdMatIdMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Long bizbillid = row.getLong("bizbillid");
                Long costType = row.getLong("costtype");
                Long entryId = row.getLong("entryid");
                Long matId = row.getLong("material");
                //以业务单ID形成key值
                Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = noCostInfoBizBillIdCostTypeMatMaps.get(bizbillid);
                if (noCostInfoCostTypeMatMaps == null) {
                    noCostInfoCostTypeMatMaps = new HashMap<>(16);
                    noCostInfoBizBillIdCostTypeMatMaps.put(bizbillid, noCostInfoCostTypeMatMaps);
                }
                //以成本类型ID形成key值
                Set<Long> noCostInfoMatIds = noCostInfoCostTypeMatMaps.get(costType);
                if (noCostInfoMatIds == null) {
                    noCostInfoMatIds = new HashSet<>(16);
                    noCostInfoCostTypeMatMaps.put(costType, noCostInfoMatIds);
                }
                noCostInfoMatIds.add(matId);
                matIds.add(matId);
                entryIdMatIdMap.put(entryId, matId);
            }
            // No entry lacks a standard cost, so no error is recorded.
            if (matIds.isEmpty()) {
                return;
            }

            // 查询物料编号，用于提示拼接
            Map<Long, String> materialNumMap = new HashMap<>(16);
            QFilter materialFilter = new QFilter("id", "in", matIds);
            DataSet materialDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_material", "id,number", materialFilter.toArray(), null);
            try {
                for (Row row : materialDS) {
                    Long matId = row.getLong("id");
                    String number = row.getString("number");
                    materialNumMap.put(matId, number);
                }
            } finally {
                if (materialDS != null) {
                    materialDS.close();
                }
            }

            // 获取成本类型ID和物料核算维度（用于失败提示）
            Long firstCosttypeId = noCostInfoBizBillIdCostTypeMatMaps.values().stream()  
                    .flatMap(m -> m.keySet().stream())
                    .findFirst()
                    .orElse(null);
            List<Long> allMatIdList = new ArrayList<>(matIds);
            Map<Long, String> dimensionMap = null;
            if (firstCosttypeId != null && !allMatIdList.isEmpty()) {
                try {
                    // Asks the cad service of the macc app for each material's dimension field
                    // names as a comma-separated string; on failure the warning is logged and
                    // dimensionMap stays null, so messages list material numbers only.
                    dimensionMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                            "MatCostInfoPriceService", "getMaterialDimension",
                            new Object[]{firstCosttypeId, allMatIdList});
                } catch (Exception ex) {
                    logger.warn("getMaterialDimension error", ex);
                }
            }

            // 批量查询所有分录的维度值
            Map<Long, DynamicObject> entryDimValueMap = new HashMap<>(16);
            if (!entryIdMatIdMap.isEmpty()) {
                String dimFields = "id,entry.id,entry.material_id,"
                        + "entry.configuredcode,entry.configuredcode.number,"
                        + "entry.tracknumber,entry.tracknumber.number,"
                        + "entry.lot,entry.lot.number,"
                        + "entry.project,entry.project.number,"
                        + "entry.wbs,entry.wbs.number,"
                        + "entry.assist";
                // Loads the cost records that own the missing entries with only the dimension
                // fields, then keeps just those entries keyed by entry id.
                DynamicObject[] entryDimObjs = BusinessDataServiceHelper.load("cal_costrecord", dimFields,
                        new QFilter[]{new QFilter("entry.id", "in", entryIdMatIdMap.keySet())});
                // 从已加载的表头对象中提取分录
                for (DynamicObject obj : entryDimObjs) {
                    DynamicObjectCollection entries = obj.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        if (entryIdMatIdMap.containsKey(entry.getLong("id"))) {
                            entryDimValueMap.put(entry.getLong("id"), entry);
                        }
                    }
                }
            }

            // 维度字段名称映射（返回格式：物料，配置号:M，跟踪号:N）
            Map<String, String> dimNameMap = new HashMap<>(8);
            // Display names for the known dimension fields; any other field name returned by the
            // service is shown as it is.
            dimNameMap.put("configuredcode", ResManager.loadKDString("配置号", "SyncBizBill4AuditNewServiceProcess_2", "fi-cal-business", new Object[0]));
            dimNameMap.put("tracknumber", ResManager.loadKDString("跟踪号", "SyncBizBill4AuditNewServiceProcess_3", "fi-cal-business", new Object[0]));
            dimNameMap.put("assist", ResManager.loadKDString("辅助属性", "SyncBizBill4AuditNewServiceProcess_4", "fi-cal-business", new Object[0]));
            dimNameMap.put("lot", ResManager.loadKDString("批号", "SyncBizBill4AuditNewServiceProcess_5", "fi-cal-business", new Object[0]));
            dimNameMap.put("project", ResManager.loadKDString("项目号", "SyncBizBill4AuditNewServiceProcess_6", "fi-cal-business", new Object[0]));
            dimNameMap.put("wbs", ResManager.loadKDString("WBS号", "SyncBizBill4AuditNewServiceProcess_7", "fi-cal-business", new Object[0]));

            // 收集所有辅助属性值ID
            Set<Long> auxptyIds = new HashSet<>(16);
            // Assist values that are null, 0 or not parseable as a long are skipped, so only real
            // ids are looked up.
            for (DynamicObject dimEntry : entryDimValueMap.values()) {
                Object assistVal = dimEntry.get("assist");
                if (assistVal != null && !"0".equals(String.valueOf(assistVal))) {
                    try {
                        auxptyIds.add(Long.parseLong(String.valueOf(assistVal)));
                    } catch (Exception ex) {
                        // 忽略无效的辅助属性值ID
                    }
                }
            }
            // 批量查询辅助属性值名称映射
            Map<Long, String> auxValueNameMap = new HashMap<>(16);
            if (!auxptyIds.isEmpty()) {
                try {
                    // If the name lookup fails, the map stays empty and the raw assist id is shown
                    // instead of a name.
                    auxValueNameMap = DiffAllocationCheckHelper.getAuxValueNameMap(auxptyIds);
                } catch (Exception ex) {
                    logger.warn("getAuxValueNameMap error", ex);
                }
            }

            //对标准成本进行校验，返回不存在标准成本的提示信息
            for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : noCostInfoBizBillIdCostTypeMatMaps.entrySet()) {
                // Builds one message per bill, concatenating one sentence per cost type; cost
                // types missing from costTypeInfosMap add nothing.
                Long bizBillId = bizBillMapEntry.getKey();
                Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = bizBillMapEntry.getValue();
                StringBuilder msg = new StringBuilder();
                for (Map.Entry<Long, Set<Long>> mapEntry : noCostInfoCostTypeMatMaps.entrySet()) {
                    Long costtypeId = mapEntry.getKey();
                    Set<Long> materialIds = mapEntry.getValue();
                    if (costTypeInfosMap.get(costtypeId) == null) {
                        continue;
                    }
                    String costTypeName = costTypeInfosMap.get(costtypeId).getString("name");
                    String costTypeNum = costTypeInfosMap.get(costtypeId).getString("number");
                    costTypeNum = costTypeNum == null ? "" : costTypeNum;
                    costTypeName = costTypeName == null ? "" : costTypeName;

                    // 拼接物料编码和核算维度信息
                    List<String> matDescs = new ArrayList<>(16);
                    for (Long matId : materialIds) {
                        // 物料编码
                        String materialNum = materialNumMap.get(matId);
                        // Each material's description starts with its number, and dimension values
                        // are appended after it.
                        StringBuilder dimDesc = new StringBuilder(materialNum);

                        // 获取该物料的核算维度列表
                        String dimStr = dimensionMap != null ? dimensionMap.get(matId) : null;
                        if (dimStr != null && !dimStr.isEmpty()) {
                            // 从批量查询的结果中获取该物料的分录信息和维度值
                            DynamicObject entryObj = null;
                            // Dimension values come from the first entry found for this material
                            // in the map's iteration order, even when the material appears in
                            // several entries.
                            for (Map.Entry<Long, Long> eidEntry : entryIdMatIdMap.entrySet()) {
                                if (eidEntry.getValue().equals(matId) && entryDimValueMap.containsKey(eidEntry.getKey())) {
                                    entryObj = entryDimValueMap.get(eidEntry.getKey());
                                    break;
                                }
                            }
                            // 根据维度字段名获取对应值
                            if (entryObj != null) {
                                for (String dim : dimStr.split(",")) {
                                    dim = dim.trim();
                                    String dimName = dimNameMap.getOrDefault(dim, dim);
                                    // 跳过与物料编码重复的物料字段
                                    if ("material".equals(dimName)) {
                                        continue;
                                    }
                                    String dimValue = "";
                                    try {
                                        // assist字段特殊处理：从辅助属性值表获取名称
                                        if ("assist".equals(dim)) {
                                            Object v = entryObj.get(dim);
                                            if (v != null && !"0".equals(String.valueOf(v))) {
                                                Long auxId = Long.parseLong(String.valueOf(v));
                                                dimValue = auxValueNameMap.getOrDefault(auxId, String.valueOf(v));
                                            }
                                        } else {
                                            DynamicObject dimObj = entryObj.getDynamicObject(dim);
                                            dimValue = dimObj == null ? " " : dimObj.getString("number");
                                        }
                                    } catch (Exception ex) {
                                        // A failure on one dimension is logged, and that dimension
                                        // is left out of the text.
                                        logger.warn("get dimension value error: " + dim, ex);
                                    }
                                    if (!dimValue.isEmpty()) {
                                        dimDesc.append("，").append(dimName).append(":").append(dimValue);
                                    }
                                }
                            }
                        }
                        matDescs.add(dimDesc.toString());
                    }

                    if (!matDescs.isEmpty()) {
                        // Material descriptions are joined with a spaced semicolon, so
                        // descriptions A and B give A ; B, and the cost type is shown as its
                        // number followed by its name in parentheses.
                        String matInfo = String.join(" ; ", matDescs);
                        // 提示顺序：物料，配置号:M，跟踪号:N
                        String errorMsg = String.format(
                                ResManager.loadKDString(
                                        "物料“%1$s”没有找到标准成本，请联系成本会计在“管理会计云>标准成本核算>产品成本估算>价格管理>物料成本信息”菜单下维护该物料在成本类型为“%2$s”下的标准成本",
                                        "SyncBizBill4AuditServiceProcess_31",
                                        "fi-cal-business",
                                        new Object[0]),
                                matInfo,
                                new StringBuilder(costTypeNum).append(" (").append(costTypeName).append(")").toString());
                        msg.append(errorMsg);
                    }
                }
                if (msg.length() > 0) {
                    // The link opens the material cost info list filtered by the first cost type,
                    // for example {"costtype":123}; error code 3 replaces any earlier error
                    // recorded for the bill.
                    LogLinkInfo linkInfo30 = new LogLinkInfo("cad_matcostinfo", "cal", "list", new StringBuilder().append("{\"costtype\":").append(firstCosttypeId).append("}").toString());
                    errMap.put(bizBillId, new SynBillErrInfo("3",msg.toString(), linkInfo30));
                }
            }

        }
    }

    /**
     * 缓存参与核算的收发类别和存货分组信息
     */
    private void cacheInvSchemeAndInvTypeInfos() {
        //缓存收发类别信息
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        // Only inventory schemes flagged isforwardamount are cached; the ids are added to the
        // field set, which is not cleared here.
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        //缓存存货分组信息
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        // Inventory types are cached the same way; checkCadMatcostInfo requires an entry to match
        // both sets.
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * Returns the first entity in the bill's metadata that is an entry but neither a link entry
     * nor a sub entry, following getAllEntities iteration order; returns null when there is none.
     */
    private String getEntryKey(String entityname) {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityname);
        Map<String, EntityType> allEntities = bizEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entryItem : allEntities.entrySet()) {
            EntityType entityType = entryItem.getValue();
            if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType) && !(entityType instanceof SubEntryType)) {
                return entityType.getName();
            }
        }
        return null;
    }


    /**
     * Writes auditor and audit time from the business bill onto the inbound and outbound calc
     * bills and the cost records, then resets cost record periods and, under the old group model,
     * group data. Bills with no audit time are either rejected or stamped with the current time,
     * and rejected ids are removed from the caller's set, which is how doProcessor loses them.
     */
    private void setOperateInfo(Set<Long> bizBillIds) {
        if (bizBillIds.size() == 0) {
            return;
        }
        String updateInCalBillSql = "update t_cal_incalbill set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateCostRecordSql = "update t_cal_calcostrecord set fauditorid = ?,fauditdate = ? where fbizentityobjectid = ? and fbizbillid = ?";
        // The cost record update gets an extra filter from CalGroupAccountHelper that excludes
        // group accounts; the calc bill updates do not.
        updateCostRecordSql = new CalGroupAccountHelper().addNotGroupAcctFilter4CostRecordSql(updateCostRecordSql, bizBillIds);

        List<Object[]> updateParams = new ArrayList<>(16);
        Map<Long, Date> bizBillIdNewBookDateMap = new HashMap<>(16);
        // The select list includes bookdate only when the entity defines that field; only that
        // branch gathers book dates for period and group resetting.
        boolean containsBookdateField = EntityMetadataCache.getDataEntityType(bizbillentityname)
                .getProperties().containsKey("bookdate");
        String selectFields = containsBookdateField ?
                "id,billno,billstatus,modifier,modifytime,auditor,auditdate,bookdate,biztime"
                : "id,billno,billstatus,modifier,modifytime,auditor,auditdate,biztime";
        String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(bizbillentityname).getDisplayName().getLocaleValue();
        String unAuditMsgTemplate = ResManager.loadKDString("%1$s%2$s未审核，无法进行存货核算同步。请先联系制单人进行审核。", "SyncBizBill4AuditServiceProcess_25",
                "fi-cal-business", new Object[]{});
        String auditTimeEmptyMsgTemplate = ResManager.loadKDString("%1$s%2$s的审核时间为空，无法进行存货核算同步。请先联系制单人或者IT人员进行确认处理。"
                        + "建议方法：1、反审核单据。2.重新提交审核", "SyncBizBill4AuditServiceProcess_26",
                "fi-cal-business", new Object[]{});

        Date maxBookDate = null;
        Date minBookDate = null;
        //启用业财一体时，审核时间为空则取当前时间
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");

        try (DataSet billAuditDateDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizbillentityname,
                selectFields, new QFilter("id", "in", bizBillIds).toArray(), null)) {
            if(containsBookdateField){
                for (Row row : billAuditDateDs) {
                    Date auditdate = row.getDate("auditdate");
                    if (auditdate == null) {
                        if(!isBizFinInt){
                            String billNo = row.getString("billno");
                            String billStatus = row.getString("billstatus");
                            String unAuditMsg;
                            // Status C bills get the message saying the audit time is empty; any
                            // other status gets the message saying the bill is not audited. Both
                            // are stored with code 5.
                            if ("C".equals(billStatus)) {
                                unAuditMsg = String.format(auditTimeEmptyMsgTemplate, bizEntityDisplayName, billNo == null ? "" : billNo);
                            } else {
                                unAuditMsg = String.format(unAuditMsgTemplate, bizEntityDisplayName, billNo == null ? "" : billNo);
                            }
                            errMap.put(row.getLong("id"), new SynBillErrInfo("5",unAuditMsg));
                            // Removing the id from the caller's set keeps the bill out of the
                            // period reset, the group update and doProcessor's cost record
                            // loading.
                            bizBillIds.remove(row.getLong("id"));
                            continue;
                        }else{
                            auditdate=TimeServiceHelper.now();
                        }
                    }
                    bizBillIdNewBookDateMap.put(row.getLong("id"),
                        row.getDate("bookdate"));
                    Date temp = row.getDate("bookdate");
                    // Tracks the earliest and latest book date across accepted bills; for book
                    // dates on days 3, 1 and 5 of a month, min is day 1 and max is day 5, and
                    // these bound the period query in resetCostRecordPeriod.
                    if(null == maxBookDate){
                        maxBookDate = temp;
                    }else if(temp.compareTo(maxBookDate) > 0){
                        maxBookDate = temp;
                    }
                    if(null == minBookDate){
                        minBookDate = temp;
                    }else if(temp.compareTo(minBookDate) < 0){
                        minBookDate = temp;
                    }
                    // Parameter order matches the placeholders: auditor, audit time, entity name,
                    // bill id. All three update statements share these parameters.
                    updateParams.add(new Object[]{row.get("auditor"), new Timestamp(auditdate.getTime()),
                            bizbillentityname, row.get("id")});
                }
            }else{
                // Entities with no bookdate field check the audit date in the same way, and they
                // give no book-date range.
                for (Row row : billAuditDateDs) {
                    Date auditdate = row.getDate("auditdate");
                    if (auditdate == null) {
                        if (!isBizFinInt) {
                            String billNo = row.getString("billno");
                            String unAuditMsg = String.format("C".equals(row.getString("billstatus")) ? auditTimeEmptyMsgTemplate : unAuditMsgTemplate,
                                    bizEntityDisplayName, billNo == null ? "" : billNo);
                            errMap.put(row.getLong("id"), new SynBillErrInfo("5", unAuditMsg));
                            bizBillIds.remove(row.getLong("id"));
                            continue;
                        }
                        // Reached only when INV0005 is enabled, matching the bookdate branch.
                        auditdate = TimeServiceHelper.now();
                    }
                    updateParams.add(new Object[]{row.get("auditor"), new Timestamp(auditdate.getTime()),
                            bizbillentityname, row.get("id")});
                }
            }
        }

        if (updateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }
        // For entities without bookdate, both bounds stay null and the book date map stays empty.
        resetCostRecordPeriod(bizBillIds, maxBookDate, minBookDate);
        // Group record book dates and update times are handled here only under the old group
        // model.
        if (!AcctGroupModelHelper.isNewGroupModel()) {
            resetBillGroup(bizBillIdNewBookDateMap);
            handleGroupUpdateTime(bizBillIds);
        }
    }

    /**
     * 将业务单据的记账日期更新到分组记录分录
     */
    private void resetBillGroup(Map<Long, Date> bizBillIdNewBookDateMap) {
        // Copies each bill's book date onto its group record entries; an empty map, as for
        // entities without bookdate, means there is nothing to do.
        if (bizBillIdNewBookDateMap.isEmpty()) {
            return;
        }
        List<Object[]> billGroupBookDateParams = new ArrayList<>(16);
        String updateBillGroupSql = "update t_cal_grouprecordentry set fbookdate = ? where fbizbillid = ?";
        for (Map.Entry<Long, Date> item : bizBillIdNewBookDateMap.entrySet()) {
            billGroupBookDateParams.add(new Object[]{item.getValue(), item.getKey()});
        }
        if (billGroupBookDateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateBillGroupSql, billGroupBookDateParams);
        }
    }

    /**
     * Finds the group record entry rows of the given bills and stamps the current time on the
     * group bill records whose fid matches those rows' fid.
     */
    private void handleGroupUpdateTime(Set<Long> allBizBillId) {
        if (allBizBillId.isEmpty()) {
            return;
        }
        StringBuilder sql1 = new StringBuilder();
        sql1.append("select fid from t_cal_grouprecordentry where fbizbillid in ");
        sql1.append(DBUtil.getInStringFromSet2(allBizBillId));
        Set<Long> ids = new HashSet<>();
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(),
                sql1.toString())) {
            for (Row row : dataSet) {
                ids.add(row.getLong("fid"));
            }
        }
        if (!ids.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            sql.append("update t_cal_groupbillrecord set fupdatetime = ? where fid in ");
            sql.append(DBUtil.getInStringFromSet2(ids));
            DB.execute(CommonUtils.getCalDBRouteKey(), sql.toString(), new Object[]{TimeServiceHelper.now()});
        }
    }

    /**
     * 过滤掉出错业务单据的核算成本记录
     *
     * @param costRecordMap
     */
    private DynamicObject[] removeErrorCostRecord(Map<Long, Set<DynamicObject>> costRecordMap) {
        // Mutates costRecordMap by removing every bill in errMap, so later calls start from the
        // pruned map. For example, with records {1: a, b} and {2: c} and bill 2 in errMap, the map
        // keeps only bill 1, and a and b are returned in no fixed order, since a HashSet collects
        // them.
        for(Long errorBillId : errMap.keySet()){
            costRecordMap.remove(errorBillId);
        }
        Set<DynamicObject> newCostRecordDycs = new HashSet<>(16);
        for (Set<DynamicObject> item : costRecordMap.values()) {
            newCostRecordDycs.addAll(item);
        }
        return newCostRecordDycs.toArray(new DynamicObject[]{});
    }

    /**
     * Keeps the bills with no entry in errMap, in their original order.
     */
    private DynamicObject[] removeErrorBizBillDyc(DynamicObject[] bizBills) {
        List<DynamicObject> newBizDycs = new ArrayList<>(16);
        for (DynamicObject billDyc : bizBills) {
            if (!errMap.containsKey(billDyc.getLong("id"))) {
                newBizDycs.add(billDyc);
            }
        }
        return newBizDycs.toArray(new DynamicObject[]{});
    }

    /**
     * Sets the audit time of every entry row of each record, matched by the header id, to that
     * record's header audit date.
     */
    private void setCostRecordEntryAuditDate(DynamicObject[] costRecordDycs) {
        String updateCostRecordEntrySql = "update t_cal_calcostrecordentry set faudittime = ? where fid = ?";
        List<Object[]> updateParams = new ArrayList<>(16);
        for (DynamicObject item : costRecordDycs) {
            updateParams.add(new Object[]{item.get("auditdate"), item.get("id")});
        }
        if (updateParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordEntrySql, updateParams);
        }
    }

    /**
     * Finds the ids of cost records of the given bills with status B or C, excluding group
     * accounts, then loads the full objects. Without the ifromsubmit customer parameter they are
     * loaded with the cal_costrecord_subentity metadata; otherwise with cal_costrecord.
     */
    private DynamicObject[] loadCostRecordDycs(Set<Long> allBizBillId) {
        Set<Long> costRecordIds = new HashSet<>(16);
        QFilter qf = new QFilter("bizbillid", "in", allBizBillId);
        qf.and(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(qf);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id", qf.toArray(), null)) {
            for (Row row : dataSet) {
                long id = row.getLong("id");
                costRecordIds.add(id);
            }
        }

        String entity = "cal_costrecord";
        if(calProcessContext.getCustomerParams("ifromsubmit")==null){
            entity = "cal_costrecord_subentity";
        }

        return BusinessDataServiceHelper.load(costRecordIds.toArray(), MetadataServiceHelper.getDataEntityType(entity));
    }

    /**
     * 还原正确的成本核算期间信息
     *
     * @param bizBillIds
     */
    private void resetCostRecordPeriod(Set<Long> bizBillIds, Date maxBookDate, Date minBookDate) {
        // Recomputes period, write-off period and write-off date for the bills' cost records, but
        // only if at least one record has a business date different from its book date.
        List<Object[]> updateCostRecordParams = new ArrayList<>(16);
        String updateCostRecordPeriodSql = "update t_cal_calcostrecord set fperiodid = ?,fwriteoffperiodid = ?,fwriteoffdate = ? where fid = ?";
        QFilter costRecordQF = new QFilter("bizbillid", "in", bizBillIds);
        costRecordQF.and(new QFilter("bizentityobject", "=", bizbillentityname));
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordQF);
        boolean resetBookDate = false;
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id, costaccount, bookdate, bizdate, costaccount.calpolicy.periodtype as costperiodtype, isinitbill", costRecordQF.toArray(), null)) {
            Set<Long> periodTypeIdSet = new HashSet<>(16);
            // A copy is iterated so that costRecordDs can still be joined with the periods
            // afterwards.
            for (Row costRecord : costRecordDs.copy()) {
                // Only the period types of records whose dates differ are collected; once any
                // record differs, the join below updates every record whose period type is among
                // them, including records with equal dates.
                if (costRecord.getDate("bizdate").compareTo(costRecord.getDate("bookdate")) != 0) {
                    resetBookDate = true;
                    periodTypeIdSet.add(costRecord.getLong("costperiodtype"));
                }
            }
            //当前单据所有的单据核算时间都未发生变化则无需调整核算期间
            if (!resetBookDate ) {
                return;
            }
            // Selects non-adjustment periods of the collected period types that overlap the span
            // from minBookDate to maxBookDate.
            QFilter periodQF = new QFilter("periodtype", "in", periodTypeIdSet);
            periodQF.and("begindate", "<=", maxBookDate);
            periodQF.and("enddate", ">=", minBookDate);
            periodQF.and(new QFilter("isadjustperiod", "=", false));
            //这里查询的期间信息是会计期间的所有信息包含非开启期间的信息
            try (DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period", "id, periodtype, begindate, enddate", periodQF.toArray(), null)) {
                // Each record is paired with the period of its period type whose begin and end
                // dates contain the record's book date.
                DataSet dataSet = costRecordDs.join(periodDs)
                        .on("costperiodtype", "periodtype")
                        .select(new String[]{"id as costrecordid", "bookdate", "isinitbill",
                                        "costaccount"},
                                new String[]{"id as periodid", "begindate", "enddate"}).finish()
                        .filter("bookdate >= begindate and bookdate <= enddate");
                for (Row row : dataSet) {
                    // Initial-bill records go to the account's current period when their book date
                    // is not after its end date, with the period begin date as write-off date;
                    // otherwise they take the period containing the book date. Without a current
                    // period the whole sync is aborted, with a message that depends on whether
                    // initialization has ended.
                    if (row.getBoolean("isinitbill")) {
                        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(row.getLong("costaccount"));
                        if (null == currentPeriod) {
                            String periodErrMsg;
                            if (!PeriodHelper.isEndInit(row.getLong("costaccount"))) {
                                periodErrMsg = ResManager.loadKDString("成本账簿未结束初始化。导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下找到成本账簿的设置进行结束初始化后再重新执行同步。", "CostRecordBuilder_7", "fi-cal-business", new Object[0]);
                            } else {
                                periodErrMsg = ResManager.loadKDString("成本账簿未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。", "CostRecordBuilder_5", "fi-cal-business", new Object[0]);
                            }
                            throw new KDBizException(periodErrMsg);
                        }
                        // 记账日期不晚于当前期间结束日期时归入当前期间
                        Date enddate = currentPeriod.getDate("enddate");
                        Date bookdate = row.getDate("bookdate");
                        if (bookdate.compareTo(enddate) <= 0) {
                            long currentPeriodId = currentPeriod.getLong("id");
                            Timestamp begindate = new Timestamp(currentPeriod.getDate("begindate").getTime());
                            updateCostRecordParams.add(new Object[]{ currentPeriodId, currentPeriodId, begindate, row.get("costrecordid")});
                        } else {
                            updateCostRecordParams.add(new Object[]{ row.get("periodid"), row.get("periodid"), row.get("bookdate"), row.get("costrecordid")});
                        }
                    } else {
                        // Ordinary records use the period containing the book date for both period
                        // columns and the book date as write-off date.
                        updateCostRecordParams.add(new Object[]{ row.get("periodid"), row.get("periodid"), row.get("bookdate"), row.get("costrecordid")});
                    }
                }
            }
        }
        if (updateCostRecordParams.size() > 0) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordPeriodSql, updateCostRecordParams);
        }
    }

    /**
     * 标准成本取价日期规则
     *
     * @return 执行后标准成本时间
     */
    public static Date getStandardCostDate(Date auditdate, Date bookdate) {
        // With either date missing, the audit date is returned unchanged, possibly null.
        if (null == auditdate || null == bookdate) {
            return auditdate;
        }

        // 规则1：审核时间与业务日期为同一天时，业务日期取审核时间 时分秒
        if (DateUtils.isTheSameDay(auditdate, bookdate)) {
            // 先把bookdate置为bookdate的最小时间
            bookdate = DateUtils.getDayStartTime(bookdate);

            //取得审核时间的时，分，秒
            int hour = DateUtils.getIntByDate(auditdate, 11);
            int minute = DateUtils.getIntByDate(auditdate, 12);
            int second = DateUtils.getIntByDate(auditdate, 13);

            // Example: an audit at 14:05:09 on the same day as the book date gives that day at
            // 14:05:09, while an audit on any other day gives the book day's end time. Calendar
            // fields 11, 12 and 13 are hour of day, minute and second.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bookdate);
            calendar.set(11, hour);
            calendar.set(12, minute);
            calendar.set(13, second);
            bookdate = calendar.getTime();
        } else {
            // 规则2：审核时间与业务日期为非同一天，业务日期取为23：59：59
            bookdate = DateUtils.getDayEndTime(bookdate);
        }
        // checkCadMatcostInfo uses the returned date in place of the audit date.
        return bookdate;
    }
    /**
     * 单据价格来源更新
     * */
    private void updateAfterCostPriceSource(DynamicObject[] infos, String type){
        // 零出零入业务类型
        Set<Long> zeroInOutBizTypeIds = new HashSet<>();
        // Zero-in-zero-out business types are read from the common setting once for all records.
        DynamicObject settingObj = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizTypes = settingObj.getDynamicObjectCollection("zeroinoutbiztype");
        for (DynamicObject bizType : bizTypes) {
            zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
        }

        for (DynamicObject costRecord : infos) {
            DynamicObject bizentityobject = costRecord.getDynamicObject("bizentityobject");
            DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
            for(DynamicObject entry :entrys){
                String accountType = entry.getString("accounttype");
                // 零成本收发类别下的加权平均、期间先进先出分录标记为已计算
                DynamicObject invscheme = costRecord.getDynamicObject("invscheme");
                boolean zerocost = invscheme.getBoolean("zerocost");
                // Zero-cost schemes mark weighted average and period FIFO entries as calculated
                // before any skip, so this also applies to entries skipped below.
                if(zerocost&&(AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType)||AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType))){
                    entry.set("iscalculated",true);
                }
                // 价格来源需按审核类型由预估计算更新时跳过
                String costpricesource = entry.getString("costpricesource");

                // Entries whose price source is to be updated from estimated calculation for this
                // audit type are left alone from here on.
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(type, costpricesource);
                if (isUpdateFromExpCalcute) {
                    continue;
                }

                BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
                // With a non-zero unit cost, weighted average, special, period FIFO and standard
                // cost entries get document specification only when no source is set, while any
                // other account type is always overwritten. Entries with a null or zero unit cost
                // fall through to the rules below.
                if (unitactualcost != null && unitactualcost.compareTo(BigDecimal.ZERO) != 0) {
                    if(AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType) || AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accountType)
                            || AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType) ||AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)){
                        if(StringUtils.isEmpty(costpricesource)){
                            entry.set("costpricesource", CostPriceSourceTypeEnum
                                    .getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                            entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                        }
                    }else{
                        entry.set("costpricesource", CostPriceSourceTypeEnum
                                .getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                    }
                    continue;
                }
                // The entity object's id is compared against entity numbers here.
                String bizEntityObject = bizentityobject.getString("id");
                if("im_purinbill".equals(bizEntityObject) || "im_mdc_omcmplinbill".equals(bizEntityObject)||
                        "im_mdc_ominbill".equals(bizEntityObject)
                        ||"im_ospurinbill".equals(bizEntityObject)||"im_otherinbill".equals(bizEntityObject)){
                    boolean ispresent = entry.getBoolean("ispresent");
                    // Gift entries on these inbound bills take document specification as their
                    // price source.
                    if(ispresent){
                        entry.set("costpricesource", CostPriceSourceTypeEnum
                                .getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                    }
                }
                // Zero-cost schemes force document specification regardless of entity.
                if(zerocost){
                    entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                }
                // 零出零入业务类型
                DynamicObject biztypeDy = costRecord.getDynamicObject("biztype");
                // A missing business type becomes 0.
                long biztype = 0;
                if(biztypeDy!=null){
                    biztype = biztypeDy.getLong("id");
                }
                if(zeroInOutBizTypeIds != null && zeroInOutBizTypeIds.contains(biztype)) {

                    // For zero-in-zero-out types, standard cost entries change only on purchase or
                    // outsourced purchase inbound bills, moving average and FIFO entries always
                    // change, and other account types keep their source.
                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                        if(!"im_purinbill".equals(bizEntityObject) && !"im_ospurinbill".equals(bizEntityObject)){
                            continue;
                        }
                        entry.set("costpricesource", CostPriceSourceTypeEnum
                                .getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());

                    } else if(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accountType)||AccountTypeEnum.FIN_FOUT.getValue().equals(accountType)) {
                        entry.set("costpricesource", CostPriceSourceTypeEnum
                                .getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                        entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                    }
                }

            }
        }
        // Every record is saved when the array is non-empty, whether or not any of its entries
        // changed.
        if(infos.length>0){
            SaveServiceHelper.save(infos);
        }

    }


    /**
     * 取基础资料ID值
     */
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        // Starts from the _id field and uses the raw field value only when it is a non-zero Long;
        // for example, a value of 55L gives 55, while a DynamicObject or 0L keeps the _id value.
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }
}
