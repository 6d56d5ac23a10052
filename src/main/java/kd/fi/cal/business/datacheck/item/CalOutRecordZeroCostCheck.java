/*
 * Reports inbound cost-record entries in each cost account's current period whose unit actual cost
 * is not positive and that belong to no group record, producing one ExceptionObj per distinct
 * bill, account, material and row number. Both public collectExceptionObj overloads build two
 * DataSets and left-join them on entryid = groupentryid. The first holds completed, non-initial,
 * non-split, non-gift cost-record entries with no cost price source; the second maps cost-record
 * entry ids to group ids. They then pass the joined rows to dealExceptionObject. The group DataSet
 * comes from business-group records when AcctGroupModelHelper.isBizGroupModel() is true, otherwise
 * from cal_account_grouprecord queried in batches. groupRecordIdSet is instance state filled on
 * the first traditional-model call and reused by later calls.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;

public class CalOutRecordZeroCostCheck extends DataEntityDataCheck {

    /**
     * Ids of type "1" group records, gathered on the first traditional-model call to
     * createBillGroupDataSet; once non-null it is never refilled, so later calls on the same
     * instance reuse these ids whatever params they pass.
     */
    private Set<Long> groupRecordIdSet = null;
    //最大数量
    private static final int SPLIT_SIZE = 5000;

    /**
     * Batch variant: builds the entry DataSet as a union over all params, then collects the union
     * of their cost accounts so current periods can be looked up for every account that may appear
     * in the rows.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        DataSet billGroupRecordDataSet = createBillGroupDataSet(paramList);
        DataSet costRecordDataSet = createCostRecordBizDataSet(paramList);
        //关联分组记录以取得分组id
        costRecordDataSet = costRecordDataSet.leftJoin(billGroupRecordDataSet).on("entryid", "groupentryid")
                .select(new String[]{"id", "costaccount", "periodid", "costaccountnumber", "billno", "actualcost", "unitactualcost",
                                "baseqty", "calbilltype", "ispresent", "materialnumber", "seq"},
                        new String[]{"groupid"}).finish();
        // Taken from the first param only, so paramList must hold at least one element or get(0)
        // throws.
        boolean isNeed = paramList.get(0).isNeedCalculatedLater();
        Set<Long> costAccountIdSet = new HashSet<>(16);
        // Only accounts in this set get a current period; rows whose cost account has no current
        // period are skipped in dealExceptionObject.
        for ( DataCheckParam param : paramList ) {
            costAccountIdSet.addAll(param.getCostAccount());
        }
        return dealExceptionObject(billGroupRecordDataSet, costRecordDataSet, costAccountIdSet, isNeed);
    }

    /**
     * Single-param variant; when the param names no cost accounts, every enabled cost account is
     * used for the current-period lookup instead.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet billGroupRecordDataSet = createBillGroupDataSet(param);
        DataSet costRecordDataSet = createCostRecordBizDataSet(param);
        //关联分组记录以取得分组id
        costRecordDataSet = costRecordDataSet.leftJoin(billGroupRecordDataSet).on("entryid", "groupentryid")
                .select(new String[]{"id", "costaccount", "periodid", "costaccountnumber", "billno", "actualcost", "unitactualcost",
                                "baseqty", "calbilltype", "ispresent", "materialnumber", "seq"},
                        new String[]{"groupid"}).finish();
        boolean isNeed = false;
        Set<Long> costAccountIdSet = param.getCostAccount();
        if ( costAccountIdSet == null || costAccountIdSet.isEmpty() ) {
            costAccountIdSet = new HashSet<>(16);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                    new QFilter("enable", "=", Boolean.TRUE).toArray());
            for ( DynamicObject costAccount : costAccounts ) {
                costAccountIdSet.add(costAccount.getLong("id"));
            }
        }
        return dealExceptionObject(billGroupRecordDataSet, costRecordDataSet, costAccountIdSet, isNeed);
    }

    /**
     * Walks the joined rows once and keeps only rows in their account's current period, with no
     * group, calbilltype "IN", not a gift and a bad unit cost. Examples: unitactualcost -1 is
     * reported; unitactualcost 0 with actualcost 10 and baseqty 5 is accepted because both signs
     * are positive; unitactualcost 0 with actualcost 10 and baseqty -5 is reported; unitactualcost
     * 0 with actualcost 0 is reported.
     */
    private List<ExceptionObj> dealExceptionObject(DataSet billGroupRecordDataSet, DataSet costRecordDataSet, Set<Long> costAccountIdSet, boolean isNeed) {
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        // Maps cost account id to its current period object; an account missing from the map has
        // no current period.
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        //已报告的记录键，避免重复报告
        Set<String> billNoSet = new HashSet<>(32);
        // 遍历记录，找出当前期间内不在组中、入库类型、非赠品且单位实际成本不正确的记录
        for ( Row row : costRecordDataSet ) {
            StringBuilder errorMsg = new StringBuilder();
            //记录键：billno_costaccount_materialnumber_seq
            Long costAccountId = row.getLong("costaccount");
            Long periodId = row.getLong("periodid");
            DynamicObject currentPeriod = currentPeriods.get(costAccountId);
            if ( null == currentPeriod ) {
                continue;
            }
            Long curPeriodid = currentPeriod.getLong("id");
            // Rows from later periods can arrive when the query used period >=
            // (needCalculatedLater); they are dropped here so only the current period is checked.
            boolean isCur = periodId.compareTo(curPeriodid) == 0;
            // 当前期间比较
            if ( !isCur ) {
                continue;
            }

            String costaccountnumber = row.getString("costaccountnumber");

            String materialnumber = row.getString("materialnumber");
            // A null seq becomes 0, so such entries share the "_0" suffix in the report key and
            // print row number 0.
            int seq = 0;
            if ( row.getInteger("seq") != null ) {
                seq = row.getInteger("seq");
            }
            String billno = row.getString("billno");
            // Report key, e.g. bill "B001", account 100, material "M01", seq 3 gives
            // "B001_100_M01_3"; a second row with the same key is not reported again.
            String accountBillkey = billno + "_" + costAccountId + "_" + materialnumber + "_" + seq;

            String groupid = row.getString("groupid");
            // groupid is filled only when the left join found a group row whose groupentryid
            // equals this entryid, so null means the entry is not in any group.
            boolean isInGroup = groupid != null;
            boolean isUnitActualCostCorrect = false;
            BigDecimal actualCost = row.getBigDecimal("actualcost");
            BigDecimal qty = row.getBigDecimal("baseqty");
            BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
            // Sign of the unit cost picks the case: negative is always wrong, positive is always
            // right, and zero depends on actualcost and baseqty below.
            int result = unitActualCost.compareTo(BigDecimal.ZERO);
            if ( result < 0 ) {
                //单位实际成本小于0 为异常记录
                isUnitActualCostCorrect = false;
            } else if ( result == 0 ) {
                //单位实际成本等于0时，需看实际成本、数量
                if ( actualCost.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) == 0 ) {
                    //单位实际成本为0 且实际成本或者数量为0 为异常记录
                    isUnitActualCostCorrect = false;
                } else {
                    //单位实际成本为0 但实际成本与数量不同方向时，为异常记录
                    isUnitActualCostCorrect = actualCost.signum() == qty.signum();
                }
            } else {
                // unitActualCost大于0 为正确成本
                isUnitActualCostCorrect = true;
            }
            //不在组中、入库类型、非赠品且单位实际成本不正确的记录为异常
            if ( !isInGroup
                    && "IN".equals(row.getString("calbilltype"))
                    && !row.getBoolean("ispresent")
                    && !isUnitActualCostCorrect
                    && !billNoSet.contains(accountBillkey) ) {
                // Key is stored before the message is built, so later duplicates fail the contains
                // test above.
                billNoSet.add(accountBillkey);
                String message = ResManager.loadKDString("成本账簿“%1$s”的入库类型核算成本记录，存在行号“%2$s” 物料编码“%3$s”的分录单位实际成本小于等于0的记录，请检查。",
                        "CalOutRecordZeroCostCheck_0", "fi-cal-business");
                // %1$s is the cost account number, %2$s the row number and %3$s the material
                // number; the bill number is appended after the localized suffix.
                message = String.format(message, costaccountnumber,
                        seq, materialnumber);
                errorMsg.append(message)
                        .append(ResManager.loadKDString("单据编号为：", "CalOutRecordZeroCostCheck_1", "fi-cal-business"))
                        .append(billno);
                // The exception points at the row's id column (the cost record id) in
                // cal_costrecord_subentity.
                ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), "cal_costrecord_subentity");
                exceptionObj.setDescription(errorMsg.toString());
                exceptiodObjList.add(exceptionObj);
            }
        }
        return exceptiodObjList;
    }

    /**
     * Accepts either one DataCheckParam or a List of them, cast unchecked. Both models return
     * groupid, costfields, costcolumn, iscompleted, grouptype and groupentryid, so callers can
     * join on groupentryid and read groupid either way. Returns null in the traditional model when
     * no group-id DataSet could be built.
     */
    public DataSet createBillGroupDataSet(Object param) {
        if ( AcctGroupModelHelper.isBizGroupModel() ) {//业务组模型
            Map<Long, Set<Object>> costAccount2MaterialidMap;
            if ( param instanceof DataCheckParam ) {
                costAccount2MaterialidMap = getCostAccountMaterialMap((DataCheckParam) param);
            } else {
                costAccount2MaterialidMap = getCostAccountMaterialMap(((List<DataCheckParam>) param).toArray(new DataCheckParam[0]));
            }
            DataSet groupDS = new BizGroupRecordBuilder().getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
            // Renames type and costrecordentryid so the business-group columns match those queried
            // from cal_account_grouprecord below.
            groupDS = groupDS.select("groupid,costfields,costcolumn,iscompleted,type as grouptype,costrecordentryid as groupentryid");
            return groupDS;
        }
        //传统数量组模型
        DataSet finalDataSet = null;
        // Ids are read only when the cache is empty, so the ids fetched for the first call's
        // params are reused on later calls.
        if ( groupRecordIdSet == null ) {
            groupRecordIdSet = new HashSet<Long>(16);
            DataSet groupIdDataSet;
            if ( param instanceof DataCheckParam ) {
                groupIdDataSet = getGroupRecordDataSet((DataCheckParam) param);
            } else {
                groupIdDataSet = getGroupRecordDataSet((List<DataCheckParam>) param);
            }
            // The list variant yields null when paramList is empty; the cached set then stays
            // empty but non-null.
            if ( groupIdDataSet == null ) {
                return null;
            }
            while ( groupIdDataSet.hasNext() ) {
                groupRecordIdSet.add(groupIdDataSet.next().getLong("id"));
            }
        }

        Set<Long> tempIdSet = new HashSet<Long>(16);

        // Ids are queried in batches: when tempIdSet reaches 5000 it is queried and unioned, then
        // restarted. For 12000 ids this gives batches of 5000 and 5000 in the loop, and the last
        // 2000 are queried after it.
        for ( Long groupid : groupRecordIdSet ) {
            if ( tempIdSet.size() >= SPLIT_SIZE ) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
                        "TO_CHAR(id) as groupid,groupsetting.costfields as costfields,groupsetting.costcolumn as costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid"
                        , new QFilter("id", "in", tempIdSet).toArray(), null);
                if ( finalDataSet == null ) {
                    finalDataSet = dataSet;
                } else {
                    finalDataSet = finalDataSet.union(dataSet);
                }
                tempIdSet = new HashSet<Long>();
            }
            tempIdSet.add(groupid);
        }

        // Queries the remaining partial batch; this runs even when tempIdSet is empty, e.g. when
        // no group records matched.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
                "TO_CHAR(id) as groupid,groupsetting.costfields as costfields,groupsetting.costcolumn as costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid"
                , new QFilter("id", "in", tempIdSet).toArray(), null);
        if ( finalDataSet == null ) {
            finalDataSet = dataSet;
        } else {
            finalDataSet = finalDataSet.union(dataSet);
        }
        return finalDataSet;
    }

    /**
     * Builds cost account id to material ids for the business-group builder, where an empty set
     * means all materials. When several params name the same account, their material sets are
     * merged. An all-material param on either side widens that account to all materials.
     */
    private Map<Long, Set<Object>> getCostAccountMaterialMap(DataCheckParam... params) {
        Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(16);
        for ( DataCheckParam param : params ) {
            Set<Long> costAccounts = param.getCostAccount();
            Set<Long> calorgs = param.getCalorg();
            Set<Long> materials = param.getMaterial();
            Set<Object> materialObjs = new HashSet<>();
            boolean allMaterial = param.isAllMaterial();
            // Materials are kept only for a non-all-material param; otherwise materialObjs stays
            // empty, which means no material restriction.
            if ( materials != null && !allMaterial ) {
                materialObjs = new HashSet<Object>(16);
                for ( Long material : materials ) {
                    materialObjs.add(material);
                }
            }
            // Without explicit cost accounts, the enabled accounts of the param's calorgs are
            // used; with neither, the param adds nothing to the map.
            if ( costAccounts == null || costAccounts.isEmpty() ) {
                costAccounts = new HashSet<>(16);
                if ( calorgs != null && !calorgs.isEmpty() ) {
                    QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
                    filter.and("calorg", "in", calorgs);
                    DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id", filter.toArray(), null);
                    try ( ds ) {
                        for ( Row row : ds ) {
                            costAccounts.add(row.getLong("id"));
                        }
                    }
                }
            }

            for ( Long costAccount : costAccounts ) {
                // Example: account 1 first gets {M1}; a later param with {M2} makes it {M1, M2}; a
                // later all-material param clears it to empty, i.e. all materials.
                Set<Object> curMaterialids = costAccount2MaterialidMap.get(costAccount);
                if ( curMaterialids == null ) {
                    costAccount2MaterialidMap.put(costAccount, materialObjs);
                } else if ( curMaterialids.isEmpty() || materialObjs.isEmpty() ) {
                    curMaterialids.clear();
                } else {
                    curMaterialids.addAll(materialObjs);
                }
            }
        }
        return costAccount2MaterialidMap;
    }


    /**
     * One OrmInput per param, all read by one Algo DataSet. With needCalculatedLater the filter
     * takes periods from the given one onward and book dates from the start date with no end.
     * Otherwise it takes exactly the given period and the start-to-end date range. The remaining
     * conditions match the single-param variant.
     */
    private DataSet createCostRecordBizDataSet(List<DataCheckParam> paramList) {
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();
        Object[] zeroInOutBizTypeIds = CommonSettingHelper.getZeroInOutBizTypeIds();
        List<OrmInput> rangesIO;
        rangesIO = new ArrayList<OrmInput>(paramList.size());
        for ( DataCheckParam param : paramList ) {

            QFilter filter = null;
            if ( param.isNeedCalculatedLater() ) {
                filter = new QFilter("period.id", ">=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
            } else {
                filter = new QFilter("period.id", "=", param.getPeriodId());
                filter.and("bookdate", ">=", param.getStartDate());
                filter.and("bookdate", "<=", param.getEndDate());
            }
            filter.and("costaccount.id", "in", param.getCostAccount());
            if ( param.getCalRangeId() != null ) {
                filter.and("entry.calrange", "=", param.getCalRangeId());
            }
            filter.and("isinitbill", "=", Boolean.FALSE);
            filter.and("issplitcreate", "=", Boolean.FALSE);
            filter.and("invscheme", "in", calInvSchemeIdSet);
            filter.and("entry.invtype", "in", calInvTypeIdSet);
            filter.and("biztype", "not in", noUpdateBalBizTypeSet);
            // The extra not-in clause is added only when zero in/out business types are
            // configured.
            if ( zeroInOutBizTypeIds.length > 0 ) {
                filter.and("biztype", "not in", zeroInOutBizTypeIds);
            }
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);
            filter.and("entry.ispresent", "=", Boolean.FALSE);
            filter.and("invscheme.zerocost", "=", Boolean.FALSE);
            //无成本来源
            QFilter costPriceSourceFilter = new QFilter("entry.costpricesource", "=", QEmptyValue.value);
            filter.and(costPriceSourceFilter);
            OrmInput rangeIO;
            // Material restriction is applied only for non-all-material params; copy() keeps the
            // base filter unchanged.
            if ( param.isAllMaterial() ) {
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), filter.toArray());
            } else {
                QFilter mFilter = filter.copy();
                mFilter.and("entry.material.id", "in", param.getMaterial());
                rangeIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), mFilter.toArray());
            }
            rangesIO.add(rangeIO);
        }


        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));
        return unionDataSet;
    }

    /**
     * Single-param variant: the range filters come from analyseBizRangeFilter, and entityType is
     * set to cal_costrecord_subentity just before that call. The fixed conditions are appended as
     * one extra QFilter in the same array.
     */
    private DataSet createCostRecordBizDataSet(DataCheckParam param) {
        Set<Long> calInvSchemeIdSet = SCMHelper.getCalInvSchemes();
        Set<Long> calInvTypeIdSet = SCMHelper.getCalInvTypes();
        Set<Long> noUpdateBalBizTypeSet = CommonSettingHelper.getNotUpdBalBizType();
        Object[] zeroInOutBizTypeIds = CommonSettingHelper.getZeroInOutBizTypeIds();
        entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        List<QFilter> fList = analyseBizRangeFilter(param);

        QFilter otherQ = new QFilter("isinitbill", "=", Boolean.FALSE);
        otherQ.and("issplitcreate", "=", Boolean.FALSE);
        otherQ.and("invscheme", "in", calInvSchemeIdSet);
        otherQ.and("entry.invtype", "in", calInvTypeIdSet);
        otherQ.and("biztype", "not in", noUpdateBalBizTypeSet);
        if ( zeroInOutBizTypeIds.length > 0 ) {
            otherQ.and("biztype", "not in", zeroInOutBizTypeIds);
        }
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        otherQ.and(billStatusf);
        otherQ.and("entry.ispresent", "=", Boolean.FALSE);
        otherQ.and("invscheme.zerocost", "=", Boolean.FALSE);

        //无成本来源
        QFilter costPriceSourceFilter = new QFilter("entry.costpricesource", "=", QEmptyValue.value);
        otherQ.and(costPriceSourceFilter);

        fList.add(otherQ);

        DataSet bizDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordBizField(), fList.toArray(new QFilter[0]), null);
        return bizDataSet;
    }

    /**
     * Collects ids of type "1" group records per param, with the same period rule as the
     * cost-record query. The first DataSet is kept and the rest are unioned onto it at the end.
     * The result is null for an empty list.
     */
    private DataSet getGroupRecordDataSet(List<DataCheckParam> paramList) {
        DataSet groupIdDataSet = null;
        List<DataSet> groupIdDataSets = new ArrayList<DataSet>(16);
        for ( DataCheckParam param : paramList ) {
            QFilter filter = new QFilter("entryentity.costaccount", "in", param.getCostAccount());
            if ( param.isNeedCalculatedLater() ) {
                filter.and("entryentity.period", ">=", param.getPeriodId());
            } else {
                filter.and("entryentity.period", "=", param.getPeriodId());
            }
            filter.and("entryentity.type", "=", "1");
            if ( param.isAllMaterial() ) {
                DataSet col = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_account_grouprecord", "id", filter.toArray(), null);
                if ( groupIdDataSet == null ) {
                    groupIdDataSet = col;
                } else {
                    groupIdDataSets.add(col);
                }
            } else {
                QFilter mfilter = filter.copy();
                // The material condition is added only here, for non-all-material params, on a
                // copy of the base filter.
                mfilter = mfilter.and("entryentity.material.id", "in", param.getMaterial());
                DataSet col = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_account_grouprecord", "id", mfilter.toArray(), null);
                if ( groupIdDataSet == null ) {
                    groupIdDataSet = col;
                } else {
                    groupIdDataSets.add(col);
                }
            }
        }
        if ( groupIdDataSet != null && !groupIdDataSets.isEmpty() ) {
            groupIdDataSet = groupIdDataSet.union(groupIdDataSets.toArray(new DataSet[0]));
        }
        return groupIdDataSet;
    }

    /**
     * Sets the inherited entityType to cal_account_grouprecord before building range filters; in
     * the single-param collectExceptionObj this runs before createCostRecordBizDataSet, which sets
     * entityType back to cal_costrecord_subentity.
     */
    private DataSet getGroupRecordDataSet(DataCheckParam param) {
        entityType = MetadataServiceHelper.getDataEntityType("cal_account_grouprecord");
        List<QFilter> fList = analyseBizRangeFilter(param);

        QFilter otherQ = new QFilter("entryentity.type", "=", "1");

        fList.add(otherQ);

        DataSet groupIdDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "cal_account_grouprecord", "id",
                fList.toArray(new QFilter[0]), null);
        return groupIdDataSet;
    }

    /**
     * The aliases entryid, periodid, costaccountnumber and the others are the column names used by
     * the join and by dealExceptionObject.
     */
    private String getCostRecordBizField() {
        return "id,entry.id as entryid,costaccount,period as periodid,billstatus,costaccount.number as costaccountnumber,billno,entry.actualcost as actualcost,entry.unitactualcost as unitactualcost,entry.baseqty as baseqty,entry.ispresent as ispresent,calbilltype,entry.material.number as materialnumber,entry.seq as seq";
    }

    /**
     * The cost-record entity, the same one that the ExceptionObj rows point to.
     */
    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // No field list is supplied; this check selects its own fields through
        // getCostRecordBizField.
        return null;
    }


    /**
     * The DataSet-based entry point returns null; results come only from the two overloads above.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Callers of this overload get null, not an empty list.
        return null;
    }

}
