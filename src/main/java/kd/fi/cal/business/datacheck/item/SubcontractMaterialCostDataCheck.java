/*
 * Finds subcontract groups whose outbound actual cost and inbound material cost disagree. It first
 * loads completed group records for every write-off group setting, either through
 * BizGroupRecordBuilder or by querying cal_account_grouprecord. It then loads the cost record,
 * cost adjustment and standard cost difference entries that those records point to. The two sides
 * are joined per group and cost account, and their totals are compared. Each mismatch becomes one
 * ExceptionObj, unless its inbound period is later than the cost account's current period. The
 * list overload runs the check once per parameter and keeps only distinct descriptions.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.ReduceGroupOccupiedQtyFunction;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 委外算法的校验：用入库单生成组成的缓存信息，校验入库单的发料成本和发料单的实际材料成本是否一致。
 */
public class SubcontractMaterialCostDataCheck extends AbstractDataCheckPlugin {


    /**
     * Uses the same output aliases as ADJUST_SELECT_FIELDS and STDDIFF_SELECT_FIELDS, so the three
     * sources can be unioned in getCostRecordDS. Only cost records fill materialcost and
     * actualcost from separate fields.
     */
    private final static String COSTRECORD_SELECT_FIELDS =
            "billno,costaccount,costaccount.number as costaccountnum,localcurrency.amtprecision as amtprecision," +
                    "entry.id as entryid,entry.material.number as matnum,entry.materialcost as materialcost,entry.actualcost as actualcost,period";
    /**
     * Maps adjustamt to both materialcost and actualcost, so an adjustment row counts on whichever
     * side (type '0' or '1') its group record places it.
     */
    private final static String ADJUST_SELECT_FIELDS =
            "billno as billno,costaccount,costaccount.number as costaccountnum,currency.amtprecision as amtprecision," +
                    "entryentity.invbillentryid as entryid,entryentity.material.number as matnum,entryentity.adjustamt as materialcost,entryentity.adjustamt as actualcost,period";
    private final static String STDDIFF_SELECT_FIELDS = "billno as billno,costaccount as costaccount,costaccount.number as costaccountnum,currency.amtprecision as amtprecision," +
            "entryentity.invbillentryid as entryid,entryentity.material.number as matnum,entryentity.adjustamt as materialcost," +
            "entryentity.adjustamt as actualcost,period as period";


    /**
     * Number of group record ids put into one OrmInput "in" filter in getAccGroupRecDS.
     */
    private final static int SPLIT_SIZE = 500000;

    /**
     * Runs the whole check for one parameter set. It builds the group record rows, then the bill
     * rows they reference, and hands both to handleResult.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

        // Collects every write-off group setting id with no filter, so the check covers all such
        // settings.
        Set<String> wfGroupSettingids = new HashSet<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_writeoffgroupsetting", "id", null, null)) {
            for (Row row : dataSet) {
                wfGroupSettingids.add(row.getString("id"));
            }
        }
        DataSet acGroupRecDS;
        // Either branch returns the same columns (id, costcolumn, costfields, type, receid,
        // bookdate), so the rest of the flow does not depend on the model.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            acGroupRecDS = getAccGroupRecDSByBiz(param, wfGroupSettingids);
        } else {
            acGroupRecDS = getAccGroupRecDS(param, wfGroupSettingids);
        }
        // The copy gives getCostRecordDS its own pass over the rows, which it iterates to gather
        // entry ids. The original stays available for the join in handleResult.
        DataSet costRecordDS = getCostRecordDS(acGroupRecDS.copy(), param);
        return handleResult(acGroupRecDS, costRecordDS);
    }

    /**
     * Runs the check per parameter and keeps the first exception for each distinct description, in
     * parameter order. If several parameters report the same mismatch, it appears once.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
        Set<String> descSet = new HashSet<>(16);

        for (DataCheckParam param : paramList) {
            List<ExceptionObj> exceptionObjs = collectExceptionObj(param);
            if (exceptionObjs == null || exceptionObjs.isEmpty()) {
                continue;
            }
            for (ExceptionObj obj : exceptionObjs) {
                // Set.add returns false for a description already seen, which drops the duplicate.
                if (descSet.add(obj.getDescription())) {
                    finalExceptionList.add(obj);
                }
            }
        }
        return finalExceptionList;
    }

    /**
     * Builds group records through BizGroupRecordBuilder, keyed by cost account. With no cost
     * accounts given, it uses the enabled cost accounts of the given calorgs. If both are empty,
     * the map passed to the builder is empty.
     */
    private DataSet getAccGroupRecDSByBiz(DataCheckParam param, Set<String> wfGroupSettingids) {
        Set<Long> costAccounts = param.getCostAccount();
        Set<Long> calorgs = param.getCalorg();
        Set<Long> materials = param.getMaterial();
        if (costAccounts == null || costAccounts.isEmpty()) {
            costAccounts = new HashSet<>(4);
            if (calorgs != null && !calorgs.isEmpty()) {
                QFilter filter = new QFilter("calorg", "in", calorgs);
                filter.and("enable", "=", "1");
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id", filter.toArray(), null)) {
                    for (Row row : ds) {
                        costAccounts.add(row.getLong("id"));
                    }
                }
            }
        }

        // materialObjs stays null when no materials are given, and that null is what every cost
        // account is mapped to.
        Set<Object> materialObjs = null;
        if (materials != null && !materials.isEmpty()) {
            materialObjs = new HashSet<>(16);
            for (Long material : materials) {
                materialObjs.add(material);
            }
        }
        Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
        for (Long costAccount : costAccounts) {
            costAccount2MaterialidMap.put(costAccount, materialObjs);
        }
        // The needAfterGroup option is passed as false to the builder.
        DataSet acGroupRecDS = new BizGroupRecordBuilder(Collections.singletonMap("needAfterGroup", false)).getAllGroupRecordDataSetByCostAccount(
                costAccount2MaterialidMap);
        // With no settings, the placeholder 0 keeps the "in" list syntactically valid.
        acGroupRecDS = acGroupRecDS.where("iscompleted = true and groupsetting in (" + (wfGroupSettingids.isEmpty() ? "0" : String.join(",", wfGroupSettingids)) + ")");
        RowMeta rowMeta = acGroupRecDS.getRowMeta();
        // The grouping step is skipped when the builder's DataSet has no row metadata. The reduce
        // function is built from that metadata.
        if (rowMeta != null) {
            acGroupRecDS = acGroupRecDS.groupBy(new String[]{"groupid", "groupsetting", "booktype"}).reduceGroup(new ReduceGroupOccupiedQtyFunction(rowMeta));
        }
        // Renames groupid to id and costrecordentryid to receid, to match the columns of
        // getAccGroupRecDS.
        acGroupRecDS = acGroupRecDS.select("groupid as id,costcolumn,costfields,type,costrecordentryid as receid,bookdate");
        return acGroupRecDS;
    }

    /**
     * Reads only ids through getACFilter first. It then reloads the full rows in batches of
     * SPLIT_SIZE ids and combines all batches into one DataSet with Algo.
     */
    private DataSet getAccGroupRecDS(DataCheckParam param, Set<String> wfGroupSettingids) {
        DataSet acIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_account_grouprecord",
                "id",
                getACFilter(param, wfGroupSettingids),
                null);

        List<OrmInput> inputs = new ArrayList<>(16);
        Set<Long> tempIdSet = new HashSet<>(SPLIT_SIZE);
        String selectFields = "id,costcolumn,costfields,entryentity.type as type,entryentity.costrecordentryid as receid,entryentity.bookdate as bookdate";
        // One RowMeta is shared by every OrmInput, so all batches have the same schema.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", selectFields);
        for (Row row : acIdDS) {
            // The size is checked before the add, so each flushed batch holds exactly SPLIT_SIZE
            // ids. For example, 1,200,000 ids give two full batches and a final one of 200,000.
            if (tempIdSet.size() >= SPLIT_SIZE) {
                QFilter acFilter = new QFilter("id", "in", tempIdSet);
                OrmInput input = new OrmInput(this.getClass().getName(),
                        "cal_account_grouprecord",
                        selectFields,
                        acFilter.toArray(), rowMeta);
                inputs.add(input);
                tempIdSet = new HashSet<>(SPLIT_SIZE);
            }
            tempIdSet.add(row.getLong("id"));
        }

        // The final batch takes whatever ids remain after the loop.
        QFilter acFilter = new QFilter("id", "in", tempIdSet);
        OrmInput input = new OrmInput(this.getClass().getName(),
                "cal_account_grouprecord",
                selectFields,
                acFilter.toArray(), rowMeta);
        inputs.add(input);

        return Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
    }

    /**
     * Collects the distinct receid values and, per batch of split_size, builds three queries.
     * These cover approved cost records by entry id, approved cost adjustments created as
     * CAL_OUT_GROUP, and approved standard cost difference bills with createtype WW-A5 linked by
     * invbillentryid. All three are unioned into one DataSet with identical columns.
     */
    private DataSet getCostRecordDS(DataSet groupRecCopy, DataCheckParam param) {

        final int split_size = 100000;

        QFilter recFilter = getRecFilter(param, "cal_costrecord_subentity");
        List<Input> inputs = new ArrayList<>(16);
        List<Input> adjustInputs = new ArrayList<>(16);
        List<DataSet> stddiffDataSets = new ArrayList<>(16);
        Set<Long> recEntryIds = new HashSet<>(16);
        // Duplicate receid values are collapsed by the set, so a batch counts distinct entry ids.
        for (Row row : groupRecCopy) {
            recEntryIds.add(row.getLong("receid"));
            // The size is checked after the add, so every flushed batch holds exactly split_size
            // ids. The remainder is handled after the loop.
            if (recEntryIds.size() >= split_size) {
                QFilter filter = new QFilter("entry.id", "in", recEntryIds);
                // billstatus 'C' limits every source to bills in that status.
                filter.and("billstatus", "=", 'C');
                filter.and(recFilter);
                inputs.add(new OrmInput(this.getClass().getName(),
                        "cal_costrecord_subentity",
                        COSTRECORD_SELECT_FIELDS,
                        filter.toArray()));

                QFilter adjustFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
                // Only adjustments with the CAL_OUT_GROUP create type are included.
                adjustFilter.and("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
                adjustFilter.and("billstatus", "=", 'C');
                adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));

                adjustInputs.add(new OrmInput(this.getClass().getName(),
                        "cal_costadjust_subentity",
                        ADJUST_SELECT_FIELDS,
                        adjustFilter.toArray()));

                QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
                stddiffFilter.and("createtype", "=", "WW-A5");
                stddiffFilter.and("billstatus", "=", 'C');
                stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
                // The difference bill amounts live in a JSON sub-entry, so they are read through
                // DiffJsonEntryServiceHelper and not through an OrmInput.
                DataSet stddiffDS = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
                        "cal_stdcostdiffbill",
                        STDDIFF_SELECT_FIELDS,
                        "entryentity.subentryentity",
                        stddiffFilter.toArray(),
                        null);
                // Puts the columns in the same order as the OrmInput sources, because union
                // combines DataSets column by column.
                stddiffDS = stddiffDS.select("billno,costaccount,costaccountnum,amtprecision,entryid,matnum,materialcost,actualcost,period");
                stddiffDataSets.add(stddiffDS);

                // A new set is started instead of clearing the old one, because the filters just
                // built still refer to it.
                recEntryIds = new HashSet<>(split_size);
            }
        }

        // Builds the same three queries for the ids left over from the last partial batch.
        QFilter filter = new QFilter("entry.id", "in", recEntryIds);
        filter.and("billstatus", "=", 'C');
        filter.and(recFilter);
        inputs.add(new OrmInput(this.getClass().getName(),
                "cal_costrecord_subentity",
                COSTRECORD_SELECT_FIELDS,
                filter.toArray()));

        QFilter adjustFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
        adjustFilter.and("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
        adjustFilter.and("billstatus", "=", 'C');
        adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));
        adjustInputs.add(new OrmInput(this.getClass().getName(),
                "cal_costadjust_subentity",
                ADJUST_SELECT_FIELDS,
                adjustFilter.toArray()));

        //增加迂回标准成本差异单
        QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
        stddiffFilter.and("createtype", "=", "WW-A5");
        stddiffFilter.and("billstatus", "=", 'C');
        stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
        DataSet stddiffDS = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill",
                STDDIFF_SELECT_FIELDS,
                "entryentity.subentryentity",
                stddiffFilter.toArray(),
                null);
        stddiffDS = stddiffDS.select("billno,costaccount,costaccountnum,amtprecision,entryid,matnum,materialcost,actualcost,period");
        stddiffDataSets.add(stddiffDS);

        // 成本记录单
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        //成本调整单
        if (!adjustInputs.isEmpty()) {
            DataSet adjustDS = Algo.create(this.getClass().getName()).createDataSet(adjustInputs.toArray(new OrmInput[0]));
            // Adjustment rows are appended after the cost record rows.
            ds = ds.union(adjustDS);
        }

        // 标准成本差异单
        if (!stddiffDataSets.isEmpty()) {
            for (DataSet stddiff : stddiffDataSets) {
                ds = ds.union(stddiff);
            }
        }

        return ds;
    }

    /**
     * Joins group records to bill rows on receid = entryid. Rows of type '0' are summed as the
     * source actual cost, and rows of type '1' as the destination material cost, per group id and
     * cost account. A pair is reported only when the two totals are neither equal nor exact
     * negatives of each other.
     */
    private List<ExceptionObj> handleResult(DataSet acGroupRecDS, DataSet costRecordDS) {

        // distinct drops identical bill rows, for example the same entry returned by more than one
        // source.
        costRecordDS = costRecordDS.distinct();

        // 按成本记录分录关联核算分组记录，找出对应的单据
        DataSet innerDS = acGroupRecDS.join(costRecordDS, JoinType.INNER).on("receid", "entryid").select(new String[]{"id", "type"},
                new String[]{"entryid", "billno", "costaccount", "costaccountnum", "amtprecision", "matnum", "materialcost", "actualcost", "period"}).finish();

        // distinct drops rows repeated by several group entries pointing to the same bill entry.
        // maxP takes costaccountnum and amtprecision from the row with the largest entryid.
        // groupConcat joins the bill numbers with commas.
        DataSet srcDS = innerDS.copy().where("type = '0'")
                .distinct()
                .groupBy(new String[]{"id", "costaccount"}).maxP("entryid", "costaccountnum").maxP("entryid", "amtprecision")
                .sum("actualcost")
                .groupConcat("billno", "srcbillnos", ",").finish().select("id as srcid,costaccount,costaccountnum,amtprecision,actualcost as srcactualcost,srcbillnos");
        // destperiod is the latest period in the group. destcostaccount is taken from that row and
        // equals costaccount, because costaccount is a grouping key. It is kept so the join can
        // also match on cost account.
        DataSet destDS = innerDS.where("type = '1'")
                .groupBy(new String[]{"id", "costaccount"})
                .sum("materialcost")
                .max("period", "destperiod")
                .maxP("period", "costaccount", "destcostaccount")
                .groupConcat("billno", "destbillnos", ",")
                .finish()
                .select("id as destid,materialcost as destmaterialcost,destperiod,destcostaccount,destbillnos");
        // Both keys must match. For example, source 100 and destination 100 is skipped, and source
        // 100 with destination -100 is also skipped. Source 100 with destination 90 is reported
        // with a difference of -10.
        DataSet resDS = srcDS.join(destDS, JoinType.INNER).on("srcid", "destid").on("costaccount", "destcostaccount")
                .select(new String[]{"srcid", "costaccount", "costaccountnum", "amtprecision", "srcactualcost", "srcbillnos"},
                        new String[]{"destmaterialcost", "destperiod", "destcostaccount", "destbillnos"}
                        )
                .finish().where("srcactualcost <> destmaterialcost and srcactualcost + destmaterialcost <> 0");

        List<ExceptionObj> result = new ArrayList<>(16);
        Map<Long, Long> costAcctIdCurPeriodIdMap = new HashMap<>(16);
        // The current period is looked up once per cost account through the map, however many rows
        // share that account.
        for (Row row : resDS) {
            Long destCostAccountId = row.getLong("destcostaccount");
            Long destPeriodId = row.getLong("destperiod");

            //入库期间晚于成本账簿当前期间的不校验
            long curPeriodId = getCurPeriodIdByCache(costAcctIdCurPeriodIdMap, destCostAccountId);
            // A current period id of 0 means none was found, and the row is then checked
            // regardless of its period.
            if ((curPeriodId != 0) && (destPeriodId > curPeriodId)) {
                continue;
            }
            // amtprecision is read from the source side's maxP row and is used to round all three
            // amounts in the message.
            int amtprecision = row.getInteger("amtprecision");
            BigDecimal srcActualcost = row.getBigDecimal("srcactualcost");
            BigDecimal destMaterialcost = row.getBigDecimal("destmaterialcost");
            // The difference is destination minus source, so a destination of 90 against a source
            // of 100 shows -10.
            BigDecimal diffAmount = destMaterialcost.subtract(srcActualcost);
            String costaccountnum = row.getString("costaccountnum");
            String srcBillnos = row.getString("srcbillnos");
            String destBillnos = row.getString("destbillnos");
            // The set merges bill numbers from both sides and removes repeats. Its iteration order
            // is not the order the bills were listed in.
            Set<String> allBillnos = new HashSet<>(16);
            if (srcBillnos != null) {
                for (String no : srcBillnos.split(",")) {
                    allBillnos.add(no.trim());
                }
            }
            if (destBillnos != null) {
                for (String no : destBillnos.split(",")) {
                    allBillnos.add(no.trim());
                }
            }
            // Every exception carries id 0 and the cost record entity name. Only the description
            // tells exceptions apart, which is what the list overload deduplicates on.
            ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_costrecord_subentity");
            String errmsg = String.format(ResManager.loadKDString("成本账簿：%1$s委外入库单的材料成本与发料单的实际成本不一致，请联系研发！（入库材料成本合计：%2$s，发料实际成本合计：%3$s，差异金额：%4$s）涉及单据：%5$s。", "SubcontractMaterialCostDataCheck_0", "fi-cal-business",
                            new Object[0]), costaccountnum, destMaterialcost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    srcActualcost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(), diffAmount.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    String.join(" ", allBillnos));
            exceptionObj.setDescription(errmsg);
            result.add(exceptionObj);
        }
        return result;
    }

    /**
     * Caches the current period per cost account. A missing period is cached as 0, so a failed
     * lookup is not repeated. A null account returns 0 without touching the cache.
     */
    private long getCurPeriodIdByCache(Map<Long, Long> costAcctIdCurPeriodIdMap, Long destCostAccountId) {
        long curPeriodId = 0;
        if (destCostAccountId != null) {
            Long cacheCurPeriodId = costAcctIdCurPeriodIdMap.get(destCostAccountId);
            if (cacheCurPeriodId == null) {
                DynamicObject curPeriodDyc = PeriodHelper.getCurrentPeriod(destCostAccountId);
                if (curPeriodDyc != null) {
                    curPeriodId = curPeriodDyc.getLong("id");
                }
                costAcctIdCurPeriodIdMap.put(destCostAccountId, curPeriodId);
            } else {
                curPeriodId = cacheCurPeriodId;
            }
        }
        return curPeriodId;
    }

    /**
     * Starts from "1=1" so each optional condition can be added with and. Adjustment and standard
     * cost difference bills keep material on entryentity, while cost records keep it on entry.
     */
    private QFilter getRecFilter(DataCheckParam param, String entity) {
        QFilter recFilter = QFilter.of("1=1");
        Set<Long> costAccountIds = param.getCostAccount();
        Set<Long> calorgIds = param.getCalorg();
        Set<Long> materialIds = param.getMaterial();

        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            recFilter.and("costaccount", "in", costAccountIds);
        }
        if (calorgIds != null && !calorgIds.isEmpty()) {
            recFilter.and("calorg", "in", calorgIds);
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
                recFilter.and("entryentity.material", "in", materialIds);
            } else {
                recFilter.and("entry.material", "in", materialIds);
            }
        }
        return recFilter;
    }

    /**
     * Filters cal_account_grouprecord to completed write-off groups. The group setting condition
     * is added only when settings exist.
     */
    private QFilter[] getACFilter(DataCheckParam param, Set<String> wfGroupSettingids) {
        QFilter filter = new QFilter("groupsettingtype", "=", "cal_writeoffgroupsetting");
        filter.and("iscompleted", "=", true);
        if (!wfGroupSettingids.isEmpty()) {
            filter.and("groupsetting", "in", wfGroupSettingids);
        }
        Set<Long> costAccounts = param.getCostAccount();
        Set<Long> calOrgs = param.getCalorg();
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();

        QFilter periodFilter = null;

        // periodFilter targets cal_sysctrlentity and is used only when no full date range is
        // given.
        if (calOrgs != null && !calOrgs.isEmpty()) {
            periodFilter = new QFilter("org", "in", calOrgs);
        }

        if (costAccounts != null && !costAccounts.isEmpty()) {
            filter.and("entryentity.costaccount", "in", costAccounts);

            if (periodFilter == null) {
                periodFilter = new QFilter("entry.costaccount", "in", costAccounts);
            } else {
                periodFilter.and("entry.costaccount", "in", costAccounts);
            }
        }
        // Selects every bd_period that overlaps the range (begins on or before the end and ends on
        // or after the start). A range running from the middle of one period into the next
        // therefore picks both periods.
        if (startDate != null && endDate != null) {
            Set<Long> periods = new HashSet<>(16);
            QFilter dateFilter = new QFilter("begindate", "<=", endDate);
            dateFilter.and("enddate", ">=", startDate);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id", dateFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    periods.add(row.getLong("id"));
                }
            }
            filter.and("entryentity.period", "in", periods);
        } else if (periodFilter != null) {
            periodFilter.and("entry.isenabled", "=", true);
            DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod", periodFilter.toArray());
            Set<Long> periods = new HashSet<>(16);
            for (DynamicObject info : infos) {
                periods.add(info.getLong("entry.currentperiod"));
            }
            if (!periods.isEmpty()) {
                filter.and("entryentity.period", "in", periods);
            }
        }
        // Material ids narrow the group record entries directly.
        Set<Long> materialIds = param.getMaterial();
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and("entryentity.material", "in", materialIds);
        }
        return filter.toArray();
    }
}
