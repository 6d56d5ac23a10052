/*
 * Reports sales-out write-off records that costing has not yet split, as data-check exceptions on
 * ar_verifyrecord. collectExceptionObj settles a date range and splits it into windows. For each
 * window it collects sales-out and revenue-confirmation bills booked in that window and finds
 * unwritten-off verify records that reference them. It left-joins those records against the
 * write-off ids in cost records and keeps the records with no match. The costAccountIdSet field is
 * assigned first in collectExceptionObj and then read by getBeginDate, initOrgId and
 * getWriteOffCostRecord, so those helpers depend on that call order. desc_entity_ids separately
 * maps source entity ids to related cal_businesslog ids.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;

/**
 * Checks the ar_verifyrecord entity and selects only bizbillid; the actual detection runs in
 * collectExceptionObj(DataCheckParam) rather than in the DataSet-based overload.
 */
public class SalNoWriteOffDataCheckPlugin extends DataEntityDataCheck{

    /**
     * Used only in desc_entity_ids, to log a failure before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(SalNoWriteOffDataCheckPlugin.class);
    /**
     * Cost accounts taken from the parameter. When they are null and no start date is given,
     * getBeginDate fills this with every enabled account. Null or empty means no cost-account
     * restriction in initOrgId and getWriteOffCostRecord.
     */
    private Set<Long> costAccountIdSet ;
    /**
     * Calculation orgs from the parameter; initOrgId intersects the cost-account orgs with these.
     */
    private Set<Long> orgIds;
    @Override
    protected String getDataEntityType() {
        // The same type name is also attached to every ExceptionObj built in getExceptionObj.
        return "ar_verifyrecord";
    }

    @Override
    protected Set<String> getSelectedFields() {
        String selectedFields = "bizbillid";
        // The string has no comma, so the split yields a one-element set.
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // Must run before getBeginDate and initOrgId, which both read or fill this field.
        costAccountIdSet = param.getCostAccount();
        Date beginDate = null;
        Date endDate = null;
        if(param.getStartDate() != null){
            beginDate = param.getStartDate();
        } else {
            beginDate = getBeginDate(param);
        }
        // A missing begin date means there are no cost accounts or no current periods, and the
        // method returns null instead of an empty list.
        if(beginDate == null){
            return null;
        }

        // Without an explicit end date, the range ends at the start of the current day.
        if(param.getEndDate() == null) {
            Date now = TimeServiceHelper.now();
            endDate = DateUtils.getDayStartTime(now);
        } else {
            endDate = param.getEndDate();
        }

        Set<Long> newOrgIds = initOrgId(param);
        int splitBookdateDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SPILT_BOOKDATE_SIZE);
        // Each element holds a window start at index 0 and a window end at index 1, sized by the
        // configured day count, so each query covers a bounded bookdate range.
        List<Object[]> startDateEndDateList = DateUtils.getDateSpitDates(beginDate, endDate, splitBookdateDay);
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        for (int i = 0; i < startDateEndDateList.size(); i++) {
            // Each window gets its own AlgoContext, which is closed at the end of the iteration
            // together with the datasets created in it.
            try(AlgoContext context = Algo.newContext()){
                Object[] startDateEndDate = startDateEndDateList.get(i);
                Date curStartDate =  (Date) startDateEndDate[0];
                Date curEndDate = (Date) startDateEndDate[1];
                DataSet auxDataSet = getAuxBills(curStartDate, curEndDate, param, newOrgIds);
                Map<String, Set<Long>> auxbillMap = getAuxBillMap(auxDataSet);
                if(auxbillMap.isEmpty()){
                    continue;
                }
                DataSet writeOffInfosData = getWriteOffData(auxbillMap, newOrgIds);
                Set<Long> bizbillIds = new HashSet<>(16);
                // A copy is iterated so that writeOffInfosData itself stays unread for the join
                // below.
                for (Row row : writeOffInfosData.copy()) {
                    bizbillIds.add(row.getLong("billid"));
                }
                if(bizbillIds.isEmpty()){
                    continue;
                }
                Set<Long> writeOffIds = new HashSet<>(16);
                DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
                if(writeOffCostRecord != null){
                    // Left join on verify-record id = cost-record entry.writeoffid; rows with a
                    // null writeoffid are write-offs for which no cost record exists.
                    JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);
                    joinNoWriteOffData.on("id", "entry.writeoffid");
                    DataSet noWriteOffData = joinNoWriteOffData.select(new String[]{"id"}, new String[]{"entry.writeoffid"}).finish().filter("entry.writeoffid is null");
                    writeOffIds.clear();
                    for (Row row: noWriteOffData) {
                        writeOffIds.add(row.getLong("id"));
                    }
                    // No unmatched write-off in this window, so nothing is reported for it.
                    if(writeOffIds == null || writeOffIds.isEmpty()){
                        continue;
                    }
                }
                DynamicObject[] writeOffInfos = getWriteOffInfos(writeOffIds);
                // The unmatched records pass through SynBizBillHelper.checkBillsSync before they
                // become exceptions.
                writeOffInfos = SynBizBillHelper.checkBillsSync(writeOffInfos);
                exceptionObjs.addAll(getExceptionObj(writeOffInfos));
            }
        }

        return exceptionObjs;
    }

    /**
     * Returns the earliest current-period begin date over the cost accounts. For example, two
     * accounts whose periods begin on the first of different months yield the earlier month's
     * first day.
     */
    private Date getBeginDate(DataCheckParam param){
        // Fills the shared field, so the later org lookup and the cost-record query are limited to
        // these enabled accounts.
        if(costAccountIdSet == null){
            costAccountIdSet = new HashSet<>(16);
            QFilter q = new QFilter("entry.isenabled", "=", "1");
            DynamicObjectCollection sysctrlEntrys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
            for (DynamicObject sysctrlEntry : sysctrlEntrys) {
                costAccountIdSet.add(sysctrlEntry.getLong("entry.costaccount"));
            }
        }
        if(costAccountIdSet.isEmpty()){
            return null;
        }
        Date beginDate = null;
        DynamicObjectCollection sysPeriods = PeriodHelper.getSysCtrlEntity(costAccountIdSet.toArray(new Long[0]), "entry.currentperiod.begindate");
        for (DynamicObject sysPeriod : sysPeriods) {
            Date nowBeginDate = sysPeriod.getDate("entry.currentperiod.begindate");
            // Accounts without a current period are skipped; if every one is skipped, null is
            // returned and the caller stops.
            if(nowBeginDate == null){
                continue;
            }
            if(beginDate == null){
                beginDate = nowBeginDate;
                continue;
            }
            if(beginDate.after(nowBeginDate)){
                beginDate = nowBeginDate;
            }
        }
        return beginDate;
    }

    /**
     * Builds one dataset that unions sales-out bills and revenue-confirmation bills booked between
     * the two dates, each row tagged with its entity name.
     */
    private DataSet getAuxBills(Date beginDate, Date endDate, DataCheckParam param, Set<Long> newOrgIds) {
        QFilter q = new QFilter("bookdate", ">=", beginDate);
        q.and("bookdate", "<=", endDate);
        // Sales-out needs its own filter for the entry-level conditions below; cfmQ is q itself,
        // so it is not copied.
        QFilter salOutQ = q.copy();
        QFilter cfmQ = q;
        // An empty org set adds no org condition here, unlike getWriteOffData, which then matches
        // nothing.
        if(newOrgIds != null && !newOrgIds.isEmpty()){
            salOutQ.and(new QFilter("billentry.outowner", "in", newOrgIds));
            cfmQ.and(new QFilter("org", "in", newOrgIds));
        }

        Set<Long> matIds = param.getMaterial();
        if(matIds != null && !matIds.isEmpty()){
            salOutQ.and(new QFilter("billentry.material", "in", matIds));
            cfmQ.and(new QFilter("entry.e_material", "in", matIds));
        }

        // Only sales-out lines that are not logistics bills count.
        salOutQ.and(new QFilter("billentry.logisticsbill", "=", false));
        List<OrmInput> auxBillIOs = new ArrayList<>(16);
        // The constant bizobject column lets getAuxBillMap group ids by entity after the union.
        OrmInput salOutBillIO = new OrmInput(this.getClass().getName(), "im_saloutbill","id,'im_saloutbill' as bizobject" , salOutQ.toArray());
        OrmInput cfmBillIO = new OrmInput(this.getClass().getName(), "ar_revcfmbill", "id,'ar_revcfmbill' as bizobject", cfmQ.toArray());
        auxBillIOs.add(salOutBillIO);
        auxBillIOs.add(cfmBillIO);
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(auxBillIOs.toArray( new OrmInput[auxBillIOs.size()] ));
    }

    /**
     * Groups bill ids by entity name; an id repeated by several entry rows collapses in the set.
     */
    private Map<String, Set<Long>> getAuxBillMap(DataSet auxDataSet) {
        Map<String, Set<Long>> auxBillIdMap = new HashMap<>(16);
        for (Row row : auxDataSet) {
            Long billId = row.getLong("id");
            String bizObject = row.getString("bizobject");
            Set<Long> billIdSet = auxBillIdMap.get(bizObject);
            if(billIdSet == null){
                billIdSet = new HashSet<>(16);
            }
            billIdSet.add(billId);
            auxBillIdMap.put(bizObject, billIdSet);
        }
        return auxBillIdMap;
    }

    /**
     * Loads the fields that getExceptionObj formats into the message.
     */
    private DynamicObject[] getWriteOffInfos(Set<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        String writeOffSelectors = "id,billno,org.number,entry.e_billno,verifyseq,billid,billentryid,billtype";
        DynamicObjectCollection arInfos = QueryServiceHelper.query("ar_verifyrecord", writeOffSelectors, filter.toArray());
        return arInfos.toArray(new DynamicObject[0]);
    }


    /**
     * Selects verify records with main bill type im_saloutbill, one of the listed verify relations
     * and an entry not yet written off, whose entries point at the auxiliary bills.
     */
    private DataSet getWriteOffData(Map<String, Set<Long>> auxBillIdMap, Set<Long> newOrgIds) {
        QFilter writeoffQ = new QFilter("billtype", "=", "im_saloutbill");
        writeoffQ.and("verifyrelation", "in", new String[]{"arsalout", "arsalreturn", "salself", "arfinself","saloutwrittenoff","salreturnwrittenoff"});
        if(newOrgIds != null && !newOrgIds.isEmpty()){
            writeoffQ.and("org", "in", newOrgIds);
        } else {
            // The always-false condition makes an empty org set match no verify record.
            writeoffQ.and(QFilter.of("1<>1"));
        }
        writeoffQ.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> entry : auxBillIdMap.entrySet()) {
            Set<Long> billIds = entry.getValue();
            // Ids are split into batches; each batch and entity becomes one OrmInput, and
            // createDataSet unions them all.
            List<Set<Long>> lists = CommonUtils.getSplitList(billIds);
            for (Set<Long> bills : lists) {
                QFilter q = writeoffQ.copy();
                q.and("entry.e_billtype", "=", entry.getKey());
                q.and("entry.e_billid", "in", bills);
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord", "id,billid", q.toArray());
                verifyRecordIOs.add(verifyRecordIO);
            }
        }
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(verifyRecordIOs.toArray( new OrmInput[verifyRecordIOs.size()] ));
    }

    /**
     * Returns the write-off ids recorded in cost-record entries for the given business bills. It
     * returns null only when bizbillIds is empty, because otherwise at least one batch is queried.
     */
    private DataSet getWriteOffCostRecord(Set<Long> bizbillIds) {
        Set<Long> billIds = new HashSet<>(16);
        DataSet totalDataSet = null;
        Set<DataSet> costRecordsDataSets = new HashSet<>(16);
        QFilter extFilter = null;
        // Extension filters come from the FI_CAL_WRITEOFF_QFILTER plugin point; only the first one
        // returned is applied.
        PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(null, ICalWriteOffFilter.class, "FI_CAL_WRITEOFF_QFILTER", null);
        List<QFilter> extFilters = pluginProxy.callReplace(writeOffFilter -> {
           QFilter q =  writeOffFilter.getExtQfilter();
           return q;
        });
        if( extFilters != null && !extFilters.isEmpty() ){
            extFilter = extFilters.get(0);
        }

        for (Long id : bizbillIds) {
            billIds.add(id);
            // Queries in batches of 50000 ids. For example, 120000 ids give two batches here and
            // the remaining 20000 are queried after the loop.
            if (billIds.size() >= 50000) {
                QFilter costRecordQ = new QFilter("bizbillid", "in", billIds);
                if(costAccountIdSet != null && !costAccountIdSet.isEmpty()){
                    costRecordQ.and("costaccount", "in", costAccountIdSet);
                }
                // Cost accounts whose accountcosttype is B are excluded.
                costRecordQ.and("costaccount.accountcosttype", "!=", 'B');

                if(extFilter != null){
                    costRecordQ.and(extFilter);
                }
                // The sharding hint on fbizbillid uses the same ids as the filter, so the query on
                // t_cal_calcostrecord can be routed by them; the hint applies while ctx is open.
                ShardingHintContext.ShardingHintCondition[] shardingHintConditions = new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, billIds)};
                try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",shardingHintConditions)) {
                    ctx.set();
                    DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid",
                            costRecordQ.toArray(), null);
                    // The first result is kept as the base and later batches are collected, so all
                    // of them can be unioned once at the end.
                    if (totalDataSet == null) {
                        totalDataSet = writeOffCostRecords;
                    } else {
                        costRecordsDataSets.add(writeOffCostRecords);
                    }
                    // Clearing starts the next batch and leaves the set empty if the loop ends
                    // exactly on a batch boundary.
                    billIds.clear();

                }
            }
        }

        // Queries the last partial batch with the same conditions as the loop.
        if(billIds.size() > 0){
            QFilter costRecordQ = new QFilter("bizbillid", "in", billIds);
            if(costAccountIdSet != null && !costAccountIdSet.isEmpty()){
                costRecordQ.and("costaccount", "in", costAccountIdSet);
            }
            costRecordQ.and("costaccount.accountcosttype", "!=", 'B');
            if(extFilter != null){
                costRecordQ.and(extFilter);
            }
            ShardingHintContext.ShardingHintCondition[] shardingHintConditions = new ShardingHintContext.ShardingHintCondition[]{
                    new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, billIds)};
            try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",shardingHintConditions)) {
                ctx.set();
                DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid",
                        costRecordQ.toArray(), null);
                if (totalDataSet == null) {
                    totalDataSet = writeOffCostRecords;
                } else {
                    costRecordsDataSets.add(writeOffCostRecords);
                }
                billIds.clear();
            }
        }
        // A single batch needs no union.
        if(totalDataSet != null && !costRecordsDataSets.isEmpty()){
            totalDataSet = totalDataSet.union(costRecordsDataSets.toArray(new DataSet[0]));
        }
        return totalDataSet;
    }

    /**
     * Each record is keyed by org number, main bill number, aux bill number and verify sequence
     * joined with commas. Records with an identical key produce one exception that carries the id
     * last put.
     */
    private List<ExceptionObj> getExceptionObj(DynamicObject[] writeOffInfos) {
        List<ExceptionObj> exceptionObjs = new LinkedList<>();

        Map<String, Long> infosNumberMap = new HashMap<>(writeOffInfos.length);
        for (DynamicObject writeOffInfo : writeOffInfos) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(writeOffInfo.getString("org.number"));
            sBuilder.append(',');
            sBuilder.append(writeOffInfo.getString("billno"));
            sBuilder.append(',');
            sBuilder.append(writeOffInfo.getString("entry.e_billno"));
            sBuilder.append(',');
            sBuilder.append(writeOffInfo.getString("verifyseq"));
            infosNumberMap.put(sBuilder.toString(), writeOffInfo.getLong("id"));
        }
        for (Map.Entry<String, Long> infoNumber : infosNumberMap.entrySet()) {
            // Splitting on commas restores the four parts in the order they were appended.
            String[] infoNumberArray = infoNumber.getKey().split(",");
            // Placeholders 1 to 4 receive org number, main bill number, auxiliary bill number and
            // verify sequence.
            String  errorMsg = String.format(ResManager.loadKDString("核算组织“%1$s”，核销记录主方单据“%2$s”，辅方单据“%3$s”，核销序号“%4$s”，核算未自动拆单，请重新执行。",
                    "PurNoWriteOffDataCheckPlugin_5", "fi-cal-business"), infoNumberArray[0], infoNumberArray[1],
                    infoNumberArray[2], infoNumberArray[3]);
            // The exception points at the verify-record id, not at the bill.
            ExceptionObj exceptionObj = new ExceptionObj(infoNumber.getValue(), getDataEntityType());
            exceptionObj.setDescription(errorMsg);
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    /**
     * Collects the calculation orgs of enabled, non-group cost accounts and intersects them with
     * the parameter orgs. It then adds the business-org owners from those orgs' accounting
     * systems, so the result can contain orgs outside the parameter set.
     */
    private Set<Long> initOrgId(DataCheckParam param) {
        orgIds = param.getCalorg();
        Set<Long> newOrgIds = new HashSet<>(16);

        QFilter accountQ = new QFilter("enable", "=", "1");
        if(costAccountIdSet != null && !costAccountIdSet.isEmpty()){
            accountQ.and("id", "in", costAccountIdSet);
        }
        CalGroupAccountHelper groupHelper = new CalGroupAccountHelper();
        groupHelper.addNotGroupAcctFilterSelf(accountQ);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg", accountQ.toArray());
        for (DynamicObject costAccount : costAccounts) {
           newOrgIds.add(costAccount.getLong("calorg"));
        }
        // An empty set is returned as is; getWriteOffData then matches nothing.
        if(newOrgIds.isEmpty()){
            return newOrgIds;
        }

        //交集
        if(orgIds != null && !orgIds.isEmpty()){
                newOrgIds.retainAll(orgIds);
        }

        String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid";
        DynamicObjectCollection accountSysColls =  AccountingSysHelper.getAccountingSysColls(new ArrayList<>(newOrgIds), selectFileds);
        if(!accountSysColls.isEmpty()){
            for (DynamicObject accountSysColl : accountSysColls) {
                // Owners are added to the same set, so sales-out bills whose outowner is a
                // business org are also matched.
                newOrgIds.add(accountSysColl.getLong("ownerid"));
            }
        }
        return newOrgIds;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Not used by this check; the work happens in collectExceptionObj(DataCheckParam).
        return null;
    }
    @Override
    protected Map<String, Set<Long>> desc_entity_ids(Map<String, Set<Long>> src_entity_ids, List<Long> costaccountIds, Date bookdate_start, Date bookdate_end) {
        Map<String, Set<Long>> target = new HashMap<>();
        if(src_entity_ids == null){
            return target;
        }
        for(Map.Entry<String, Set<Long>> entry: src_entity_ids.entrySet()){
            String src_entity = entry.getKey();
            if(StringUtils.isEmpty(src_entity)) continue;
            Set<Long> ids = src_entity_ids.get(src_entity);
            try {
                // Cost records are first resolved to their business bill ids within the given cost
                // accounts, and those bill ids are then looked up in the business log.
                if ("cal_costrecord_subentity".equals(src_entity)) {
                    Set<Long> bizbillids = new HashSet<>();
                    //获取核算成本数据业务单据id
                    QFilter q = new QFilter("costaccount", "in", costaccountIds);
                    q.and("id", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), src_entity
                            , "id,bizbillid", new QFilter[]{q}, null);
                    for (Row row : dataSet) {
                        bizbillids.add(row.getLong("bizbillid"));
                    }
                    //根据核算成本数据业务单据,获取所有会反写核算业务表的单据id
                    q = new QFilter("bizbillid", "in", bizbillids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog"
                            , "id", new QFilter[]{q}, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }

                } else if ("cal_costestimatebill".equals(src_entity) || src_entity.startsWith("ap_")
                        || src_entity.startsWith("ar_") || src_entity.startsWith("im_")) {
                    QFilter q = new QFilter("bizbillid", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog"
                            , "id", new QFilter[]{q}, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                }
            } catch (Exception e) {
                // Logs and rethrows, so one failing entity aborts the whole mapping.
                logger.info("datacheck plugin error : ", e);
                throw e;
            }
        }
        return target;
    }
}
