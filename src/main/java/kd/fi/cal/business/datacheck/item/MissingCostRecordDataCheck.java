/*
 * Finds business bills that have no matching cost accounting record and reports them as exceptions
 * for data repair. For each enabled cal bill rule, the code queries the rule's source bills (owner
 * orgs derived from the cal orgs, plus inventory orgs, a bookdate window and the rule's own
 * filter) and the cost records of the same bill type. It left-joins the bills to the cost records
 * and keeps the bills that have no match. It then drops bills whose entries are all excluded from
 * accounting in every requested book. The date range comes from the parameter or from the current
 * accounting periods, and is split into windows when present. desc_entity_ids separately maps
 * source entity ids to business log ids.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 缺失核算记录的单据的数据巡检校验逻辑实现
 */
public class MissingCostRecordDataCheck extends AbstractDataCheckPlugin {
    private static Log log = LogFactory.getLog(MissingCostRecordDataCheck.class);

    /**
     * Builds the results for one parameter set: it resolves the cal orgs, derives owner orgs,
     * loads the rules and the date range, then runs one bill-versus-record comparison per rule and
     * per date window, appending every unmatched bill to the shared list.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        //按核算账簿+核算组织+期间，查询出业务单据与核算记录，出现差异的，则作为缺失的数据 待数据修复
        Set<Long> costAccountIds = param.getCostAccount();// 核算账簿
        Set<Long> calOrgIds = param.getCalorg();// 核算组织
        Set<Long> invOrgIds = param.getStorageOrgUnit();//库存组织
        //传了核算账簿时，取账簿的核算组织，并与传入的核算组织取交集
        calOrgIds = resolveCalOrgIds(costAccountIds, calOrgIds);
        // 根据核算组织，反查出业务组织
        Set<Long> ownIds = getOwnerIdsFromCalOrgIds(calOrgIds);
        // 获取所有的有效的核算单据规则
        Map<Long, Map<String, String>> calBillRuleMap = getCalBillRule();
        // 获取开始日期 ， 结束日期
        Map<String, Date> dateFilterMap = getStartEndDataMap(calOrgIds, costAccountIds, param);
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        // Null means there is no usable date range: the parameter has no start/end pair and either
        // no org/book filter was given or no current period had both dates. Each rule is then
        // compared once over all bookdates.
        if (dateFilterMap == null) {
            for (Map<String, String> map : calBillRuleMap.values()) {
                // 在中间库 （cal_costrecord） ,获取存在的业务单据
                DataSet bizBillDS = getBizBillDS(ownIds, invOrgIds, null, map);
                DataSet costRecordDS = getCostRecordDS(costAccountIds, calOrgIds, invOrgIds, null, map);
                handleExceptyionObj(bizBillDS, costRecordDS, exceptionObjs, map, costAccountIds);
            }
        } else {
            // The configured day count drives the split of the range into windows. Each element is
            // read as an array whose [0] and [1] become inclusive lower and upper bookdate bounds
            // in both queries.
            int splitBookdateDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SPILT_BOOKDATE_SIZE);
            List<Object[]> startDateEndDateList = DateUtils.getDateSpitDates(dateFilterMap.get("mindate"), dateFilterMap.get("maxdate"), splitBookdateDay);
            for (int i = 0; i < startDateEndDateList.size(); i++) {
                for (Map<String, String> map : calBillRuleMap.values()) {
                    // 在中间库 （cal_costrecord） ,获取存在的业务单据
                    //在中间库 （单据）,获取需要开核算的单据
                    try (AlgoContext context = Algo.newContext()) {
                        // Each window-and-rule pass gets its own Algo context, so the datasets
                        // built here are released when the try block ends. handleExceptyionObj
                        // must therefore consume them fully inside it.
                        DataSet bizBillDS = getBizBillDS(ownIds, invOrgIds, startDateEndDateList.get(i), map);
                        DataSet costRecordDS = getCostRecordDS(costAccountIds, calOrgIds, invOrgIds, startDateEndDateList.get(i), map);
                        handleExceptyionObj(bizBillDS, costRecordDS, exceptionObjs, map, costAccountIds);
                    }
                }
            }
        }
        return exceptionObjs;
    }


    /**
     * Runs the single-parameter check for each parameter and merges the results, keeping only the
     * first object for each description. For example, two parameters that both yield "ORG1：B001"
     * produce one entry.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
        Set<String> descSet = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            // The per-parameter list absorbs a null or empty result, so the dedup loop below never
            // sees null.
            List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
            List<ExceptionObj> exceptionObj = collectExceptionObj(param);
            if (exceptionObj != null && !exceptionObj.isEmpty()) {
                exceptionObjList.addAll(exceptionObj);
            }
            for (ExceptionObj obj : exceptionObjList) {
                String desc = obj.getDescription();
                if (descSet.contains(desc)) {
                    continue;
                }
                descSet.add(desc);
                finalExceptionList.add(obj);
            }
        }
        return finalExceptionList;
    }

    // 根据核算组织获取业务组织
    private Set<Long> getOwnerIdsFromCalOrgIds(Set<Long> calOrgIds) {
        // A null result makes getBizBillDS add the always-false 1<>1 filter, so no business bills
        // are read when no cal org is known.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return null;
        } else {
            // 根据核算组织获取业务组织
            DynamicObjectCollection infos = AccountingSysHelper.getAccountingSysColls(Arrays.asList(calOrgIds.toArray(new Long[0])), "bizorgentry.bizorg,number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
            Set<Long> ownerIds = new HashSet<>(16);
            for (DynamicObject info : infos) {
                ownerIds.add(info.getLong("bizorgentry.bizorg"));
            }
            return ownerIds;

        }
    }

    /**
     * With no books the supplied cal orgs pass through unchanged, possibly null. Otherwise the cal
     * orgs of the given non-group books are used, narrowed to the supplied cal orgs when any were
     * given. Example: book A in org 1 and book B in org 2, with cal orgs {2,3}, gives {2}. No
     * overlap gives an empty set, which leads to no bills being read.
     */
    private Set<Long> resolveCalOrgIds(Set<Long> costAccountIds, Set<Long> calOrgIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return calOrgIds;
        }
        QFilter filter = new QFilter("id", "in", costAccountIds);
        new CalGroupAccountHelper().addNotGroupAcctFilterSelf(filter);
        DynamicObjectCollection cas = QueryServiceHelper.query("cal_bd_costaccount",
                "calorg", filter.toArray());
        Set<Long> caCalorgIds = new HashSet<>(16);
        for (DynamicObject ca : cas) {
            caCalorgIds.add(ca.getLong("calorg"));
        }
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            caCalorgIds.retainAll(calOrgIds);
        }
        return caCalorgIds;
    }

    private void handleExceptyionObj(DataSet bizBillDS, DataSet costRecordDS,
            List<ExceptionObj> exceptionObjs, Map<String, String> map, Set<Long> costAccountIds) {
        // The left join matches bill id to bizbillid and also requires equal billstatus, so a bill
        // whose only record carries another status still counts as missing. The grouping leaves
        // one row per org number, bill number and id, even when the bill query returned several
        // rows per bill.
        String bizEntityObject = map.get("sourcebill");
        // 业务单据左join核算记录，取不到核算记录的，即为缺失核算记录的业务单据
        DataSet resDS = bizBillDS.join(costRecordDS, JoinType.LEFT).on("id", "bizbillid")
                .on("billstatus", "billstatus")
                .select(bizBillDS.getRowMeta().getFieldNames(), new String[] { "bizbillid" })
                .finish().where("bizbillid is null").groupBy(new String[] { "orgnumber", "billno", "id" })
                .finish();

        List<ExceptionObj> tempExceptionObjs = new ArrayList<>(16);
        Set<Long> missingBillIds = new HashSet<>(16);
        // Each unmatched bill becomes an exception keyed by its id and source entity, described as
        // "org number：bill number". That description is also the dedup key used in the list
        // version of collectExceptionObj.
        for (Row row : resDS) {
            String orgnumber = row.getString("orgnumber");
            String billno = row.getString("billno");
            Long id = row.getLong("id");
            ExceptionObj obj = new ExceptionObj(id, bizEntityObject);
            obj.setDescription(orgnumber + "：" + billno);
            tempExceptionObjs.add(obj);
            missingBillIds.add(id);
        }

        // Skips the entry and exclusion queries when nothing is missing.
        if (tempExceptionObjs.isEmpty()) {
            return;
        }
        // Exclusion is only checked against the requested books; with no books the returned set is
        // empty and every missing bill is reported.
        Set<Long> excludedBillIds = getExcludedBillIdsByEntryEx(bizEntityObject, missingBillIds, costAccountIds);

        for (ExceptionObj obj : tempExceptionObjs) {
            if (!excludedBillIds.contains(obj.getId())) {
                exceptionObjs.add(obj);
            }
        }
    }

    /**
     * 判断单据缺核算，是否由分录核算排除造成的，如果单据全部分录都是核算排除的，则不把单据放入发现待处理异常中
     *
     * @param bizEntityObject 业务实体编码
     * @param billIds 缺核算的单据ID集合
     * @param costAccountIds 核算账簿ID集合
     * @return 因为分录核算排除而不应该产生核算记录的单据ID集合
     */
    private Set<Long> getExcludedBillIdsByEntryEx(String bizEntityObject, Set<Long> billIds,
            Set<Long> costAccountIds) {
        // Returns an empty set when no books or no bill ids are given, so no bill is excluded in
        // that case.
        Set<Long> excludedBillIds = new HashSet<>(16);
        if (costAccountIds == null || costAccountIds.isEmpty() || billIds.isEmpty()) {
            return excludedBillIds;
        }

        // 1. 查询每个单据的所有分录ID
        Map<Long, Set<Long>> billEntryIdsMap = queryBillEntryIds(bizEntityObject, billIds);
        // Bills with no entry rows are absent from this map and so can never be excluded.
        if (billEntryIdsMap.isEmpty()) {
            return excludedBillIds;
        }

        // 2. 收集所有分录ID
        Set<Long> allEntryIds = new HashSet<>(16);
        for (Set<Long> entryIds : billEntryIdsMap.values()) {
            allEntryIds.addAll(entryIds);
        }

        // 3. 构造参数调用SynBizBillHelper
        Map<Long, Set<Long>> acctIdBillEntryIdsMap = new HashMap<>(16);
        // Every book is asked about the same full set of entry ids. The helper result is read per
        // book as the entry ids that are excluded from accounting in that book.
        for (Long acctId : costAccountIds) {
            acctIdBillEntryIdsMap.put(acctId, new HashSet<>(allEntryIds));
        }

        Map<Long, Set<Long>> noGenAcctIdBillEntryIdsMap = SynBizBillHelper
                .getAcctIdBillEntryIdsMap4Ex(bizEntityObject, acctIdBillEntryIdsMap);

        // 4. 判断哪些单据全部分录都是核算排除的
        if (noGenAcctIdBillEntryIdsMap.isEmpty()) {
            return excludedBillIds;
        }

        for (Map.Entry<Long, Set<Long>> billEntry : billEntryIdsMap.entrySet()) {
            Long billId = billEntry.getKey();
            Set<Long> entryIds = billEntry.getValue();

            // A bill is excluded only if, for every requested book, the excluded set contains all
            // of its entries. Example: bill entries {101,102}, book A excluded {101,102,201} and
            // book B excluded {101}: book B fails, so the bill stays reported.
            boolean allExcluded = true;
            for (Long acctId : costAccountIds) {
                Set<Long> noGenEntryIds = noGenAcctIdBillEntryIdsMap.get(acctId);
                if (noGenEntryIds == null || !noGenEntryIds.containsAll(entryIds)) {
                    allExcluded = false;
                    break;
                }
            }

            if (allExcluded) {
                excludedBillIds.add(billId);
            }
        }

        return excludedBillIds;
    }

    /**
     * 查询单据的所有分录ID
     * 遍历所有分录类型，针对每个分录类型单独查询，排除没有该分录类型的单据
     *
     * @param bizEntityObject 业务实体编码
     * @param billIds 单据ID集合
     * @return Map<单据ID, Set<分录ID>>
     */
    private Map<Long, Set<Long>> queryBillEntryIds(String bizEntityObject, Set<Long> billIds) {
        // Collects entry ids per bill across every entry key the helper lists for the entity,
        // merging them into one set per bill.
        Map<Long, Set<Long>> billEntryIdsMap = new HashMap<>(16);

        Set<String> entryKeys = SynBizBillHelper.getAllEntryKeys(bizEntityObject, true);
        if (entryKeys.isEmpty()) {
            return billEntryIdsMap;
        }

        QFilter idFilter = new QFilter("id", "in", billIds);

        // Each entry key is queried on its own and yields a row per entry. A null or zero entry id
        // means the bill has no row in that entry, so it is skipped.
        for (String entryKey : entryKeys) {
            String selectFields = "id," + entryKey + ".id as entryid";

            // An exception for one entry key is logged and the loop moves on. The map then holds
            // entries only from the keys that succeeded.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizEntityObject,
                    selectFields, idFilter.toArray(), null)) {
                for (Row row : ds) {
                    Long billId = row.getLong("id");
                    Long entryId = row.getLong("entryid");
                    if (entryId != null && entryId != 0) {
                        billEntryIdsMap.computeIfAbsent(billId, k -> new HashSet<>(16))
                                .add(entryId);
                    }
                }
            } catch (Exception e) {
                log.error("queryBillEntryIds error, entity:" + bizEntityObject + ", entryKey:" + entryKey, e);
            }
        }

        return billEntryIdsMap;
    }

    /**
     * 获取核算记录中间库 的 业务单据id
     */
    private DataSet getCostRecordDS(Set<Long> costAccountIds, Set<Long> calOrgIds, Set<Long> invOrgIds,
            Object[] bookDateArray, Map<String, String> map) {
        // Inbound rules (calbill cal_incalbill) look at IN cost records; every other rule looks at
        // OUT records.
        String calbill = map.get("calbill");
        String bizEntityObject = map.get("sourcebill");
        List<QFilter> qFilters = new ArrayList<>(16);
        if ("cal_incalbill".equals(calbill)) {
            qFilters.add(new QFilter("calbilltype", "=", "IN"));
        } else {
            qFilters.add(new QFilter("calbilltype", "=", "OUT"));
        }
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            qFilters.add(new QFilter("costaccount", "in", costAccountIds));
        }
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            qFilters.add(new QFilter("calorg", "in", calOrgIds));
        }
        if (invOrgIds != null && !invOrgIds.isEmpty()) {
            qFilters.add(new QFilter("storageorgunit", "in", invOrgIds));
        }
        // Bookdate bounds are inclusive on both ends, matching the bounds applied to the business
        // bills.
        if (bookDateArray != null) {
            qFilters.add(new QFilter("bookdate", ">=", bookDateArray[0]));
            qFilters.add(new QFilter("bookdate", "<=", bookDateArray[1]));
        }
        qFilters.add(new QFilter("billtype.billformid", "=", bizEntityObject));
        // The group-book exclusion below is attached to this filter object, because the next call
        // receives the last element of the list.
        qFilters.add(new QFilter("issplitcreate", "=", Boolean.FALSE));
        // 排除集团核算账簿
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(qFilters.get(qFilters.size() - 1));

        // Grouping on id, bizbillid and billstatus removes duplicate rows, leaving distinct
        // records for the join.
        DataSet costRecordDS = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_costrecord", "id,bizbillid,billstatus", qFilters.toArray(new QFilter[0]), null)
                .groupBy(new String[] { "id", "bizbillid", "billstatus" }).finish();
        return costRecordDS;
    }

    //获取需要开核算的业务单据
    private DataSet getBizBillDS(Set<Long> ownIds, Set<Long> invOrgIds, Object[] bookDateArray,
            Map<String, String> map) {
        // Builds the bill query from the rule's field map: owner, org, bookdate and billno name
        // fields of the source entity.
        String bizEntityObject = map.get("sourcebill");
        // 获取业务单据实体
        MainEntityType metadatatype = MetadataServiceHelper.getDataEntityType(bizEntityObject);
        String filter_tag = map.get("filter_tag");

        // The owner field is turned into a full path from its place in the metadata, for example
        // entry.owner. It becomes an empty string when the property is not found.
        String ownerKey = getRealField(map.get("owner"), metadatatype);
        String orgKey = map.get("org");
        if (StringUtils.isNotEmpty(orgKey)) {
            orgKey = CommonUtils.getFieldPath(map.get("sourcebill"), orgKey);
        }
        String bookdateKey = map.get("bookdate");
        String billnoKey = map.get("billno");
        List<QFilter> qFilters = new ArrayList<>(16);
        // With no owner orgs, 1<>1 makes the query return no rows instead of reading all bills.
        if (ownIds != null && !ownIds.isEmpty()) {
            qFilters.add(new QFilter(ownerKey, "in", ownIds));
        } else {
            qFilters.add(QFilter.of("1<>1"));
        }
        if (invOrgIds != null && !invOrgIds.isEmpty()) {
            qFilters.add(new QFilter(orgKey, "in", invOrgIds));
        }
        if (bookDateArray != null) {
            qFilters.add(new QFilter(bookdateKey, ">=", bookDateArray[0]));
            qFilters.add(new QFilter(bookdateKey, "<=", bookDateArray[1]));
        }
        // 增加过滤条件
        if (StringUtils.isNotEmpty(filter_tag)) {
            // The rule's stored filter is JSON for a FilterCondition. It is built against the
            // entity metadata into QFilters, which are combined with the filters above.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter_tag, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(metadatatype, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> list = filterBuilder.getQFilters();
            qFilters.addAll(list);
        }
        // For these entities the bill type's form id must also equal the entity code, the same
        // condition the cost record query applies.
        if ("im_mdc_omfeedbill".equals(bizEntityObject) || "im_mdc_omreturnbill".equals(bizEntityObject)
                || "im_mdc_omoutbill".equals(bizEntityObject) || "im_mdc_omproorder".equals(bizEntityObject)
                || "im_mdc_omreturnorder".equals(bizEntityObject) || "im_mdc_omfeedorder".equals(bizEntityObject)
                || "im_mdc_mftmanuinbill".equals(bizEntityObject) || "im_mdc_mftreturnbill".equals(bizEntityObject)
                || "im_mdc_mftproorder".equals(bizEntityObject) || "im_mdc_mftreturnorder".equals(bizEntityObject)
                || "im_mdc_mftfeedorder".equals(bizEntityObject)
                || "im_ospurinbill".equals(bizEntityObject) || "im_osmaterialreqoutbill".equals(bizEntityObject)) {
            // 这些单据还需按单据类型的表单标识过滤
            qFilters.add(new QFilter("billtype.billformid", "=", bizEntityObject));
        }
        try {
            // The aliases orgnumber and billno, together with id and billstatus, are the names the
            // join and grouping in handleExceptyionObj rely on. The grouping leaves one row for
            // each such combination.
            DataSet bizBillDS = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), bizEntityObject,
                            "id," + orgKey + ".number as orgnumber," + billnoKey + " as billno,billstatus", qFilters.toArray(new QFilter[0]), null)
                    .groupBy(new String[] { "id", "orgnumber", "billno", "billstatus" }).finish();
            return bizBillDS;
        } catch (Exception e) {
            // Logs the entity and filters, then rethrows, so a bad rule stops the whole check.
            log.error("-----------数据巡检业务对象：" + bizEntityObject + ",过滤条件：" + qFilters, e);
            throw e;
        }
    }

    /**
     * Resolves a field name to its query path. A header field stays as it is, a field on entry E
     * becomes "E.field", and a field on subentry S under entry E becomes "E.S.field". An unknown
     * field, a field without a parent, or a subentry whose parent is null gives "".
     */
    private String getRealField(String field, MainEntityType metadatatype) {
        IDataEntityProperty property = metadatatype.findProperty(field);
        if (property != null) {
            IDataEntityType parentyEntity = property.getParent();
            if (parentyEntity != null) {
                if (!(parentyEntity instanceof SubEntryType)) {
                    if (parentyEntity instanceof EntryType) {
                        return parentyEntity.getName() + '.' + field;
                    } else {
                        return field;
                    }
                } else {
                    IDataEntityType entryEntity = parentyEntity.getParent();
                    if (entryEntity != null) {
                        return entryEntity.getName() + '.' + parentyEntity.getName() + '.' + field;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Dates given in the parameter win, but only when both start and end are set. Otherwise the
     * current periods of the matching enabled system-control entries supply the range.
     */
    private Map<String, Date> getStartEndDataMap(Set<Long> calOrgIds, Set<Long> costAccountIds, DataCheckParam param) {
        Map<String, Date> map = new HashMap<>(4);
        // 如果参数有起始日期，结束日期，直接用
        if (param.getStartDate() != null && param.getEndDate() != null) {
            map.put("mindate", param.getStartDate());
            map.put("maxdate", param.getEndDate());
            return map;
        }
        QFilter qFilter = null;
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            qFilter = new QFilter("org", "in", calOrgIds);
        }
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            if (qFilter == null) {
                qFilter = new QFilter("entry.costaccount", "in", costAccountIds);
            } else {
                qFilter.and("entry.costaccount", "in", costAccountIds);
            }
        }
        // Without a cal org or book filter no range is derived, and the caller then skips date
        // filtering.
        if (qFilter == null) {
            return null;
        }
        qFilter.and("entry.isenabled", "=", true);
        DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.currentperiod.begindate,entry.currentperiod.enddate", qFilter.toArray());
        Date minDate = null;
        Date maxDate = null;
        // Takes the earliest begin date and the latest end date among the rows; rows missing
        // either date are ignored. Example: periods b1–e1 and b2–e2 with b1 before b2 and e1
        // before e2 give b1 to e2.
        for (DynamicObject info : infos) {
            Date begindate = info.getDate("entry.currentperiod.begindate");
            Date enddate = info.getDate("entry.currentperiod.enddate");
            if (begindate == null || enddate == null) {
                continue;
            }
            if (minDate == null || begindate.before(minDate)) {
                minDate = begindate;
            }
            if (maxDate == null || enddate.after(maxDate)) {
                maxDate = enddate;
            }
        }
        if (minDate != null && maxDate != null) {
            map.put("mindate", minDate);
            map.put("maxdate", maxDate);
            return map;
        }
        return null;
    }

    // 获取所有的核算单据规则中间库拼装的字段与业务单据字段进行映射关系
    private Map<Long, Map<String, String>> getCalBillRule() {
        // Reads enabled rules other than the initial bill and returns them by rule id. Each query
        // row is one field-map entry, so rows for the same id are folded into one map holding
        // calbill, sourcebill, filter_tag and each calfield mapped to its sourcefield. Entries
        // with an empty source field are skipped, and a rule whose entries are all empty does not
        // appear.
        Map<Long, Map<String, String>> calBillRuleMap = new HashMap<>(16);
        // 获取所有生效的单据规则
        QFilter ruleFilter = new QFilter("enable", "=", '1');
        ruleFilter.and("fieldmap.calfield", "in", new String[] { "owner", "org", "bookdate", "billno" });
        ruleFilter.and("calbill", "!=", "cal_initbill");
        try (DataSet calBillRules = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,calbill,sourcebill,filter_tag,fieldmap.calfield,fieldmap.sourcefield", ruleFilter.toArray(), "id");) {
            for (Row row : calBillRules) {
                Long id = row.getLong("id");
                String calBill = row.getString("calbill");
                String sourcebill = row.getString("sourcebill");
                String filter_tag = row.getString("filter_tag");
                String calField = row.getString("fieldmap.calfield");
                String sourceField = row.getString("fieldmap.sourcefield");
                if (StringUtils.isEmpty(sourceField)) {
                    continue;
                }
                Map<String, String> map = calBillRuleMap.computeIfAbsent(id, k -> new HashMap<>());
                map.put("calbill", calBill);
                map.put("sourcebill", sourcebill);
                map.put("filter_tag", filter_tag);
                map.put(calField, sourceField);
            }
            return calBillRuleMap;
        }
    }

    @Override
    protected Map<String, Set<Long>> desc_entity_ids(Map<String, Set<Long>> src_entity_ids, List<Long> costaccountIds,
            Date bookdate_start, Date bookdate_end) {
        // Maps the given source entity ids to cal_businesslog ids within the books and optional
        // bookdate bounds. Results from all entities accumulate in one set, and entities matching
        // neither branch add nothing.
        Map<String, Set<Long>> target = new HashMap<>();
        if (src_entity_ids == null) {
            return target;
        }
        for (Map.Entry<String, Set<Long>> entry : src_entity_ids.entrySet()) {
            String src_entity = entry.getKey();
            if (StringUtils.isEmpty(src_entity)) {
                continue;
            }

            Set<Long> ids = src_entity_ids.get(src_entity);
            try {
                // For cost record subentities, the ids are first turned into business bill ids
                // through the records in the given books and date range. The business logs are
                // then looked up by those bill ids and the same date range.
                if ("cal_costrecord_subentity".equals(src_entity)) {
                    Set<Long> bizbillids = new HashSet<>();
                    QFilter q = new QFilter("costaccount", "in", costaccountIds);
                    q.and("id", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), src_entity,
                            "id,bizbillid", new QFilter[] { q }, null);
                    for (Row row : dataSet) {
                        bizbillids.add(row.getLong("bizbillid"));
                    }
                    q = new QFilter("bizbillid", "in", bizbillids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_businesslog", "id", new QFilter[] { q }, null);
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
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_businesslog", "id", new QFilter[] { q }, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                }
            } catch (Exception e) {
                // Failures are logged at info level and rethrown, which stops processing of the
                // remaining entities.
                log.info("datacheck plugin error : ", e);
                throw e;
            }
        }
        return target;
    }
}
