/*
 * Builds the inputs for retroactive cost adjustment from inventory cost records, reading rule
 * settings, outbound records, balances and in/out movements. getRetroActiveRuleMap finds the
 * enabled rule for an accounting org and book type, giving its two lists of summary dimensions and
 * its exclusion filter JSON. getOutCostRecordDataSet uses those values to query audited outbound
 * records, drop the excluded ones, add a "dimstr" key and reduce the rows per key.
 * getCalRetroActiveInfoListMap turns that result into CalRetroActiveInfo lists per key, and the
 * two setAdjust methods copy one such info onto a cost adjustment bill head or entry.
 * getBalanceSetQty and getCurCostRecordQty give period-end balance quantities and signed
 * current-period movements with matching column names.
 */
package kd.fi.cal.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.process.inner.PrevCalRangeFunction;
import kd.fi.cal.business.process.inner.PrevCalRetroActiveFieldReduceFunction;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.model.CalRetroActiveInfo;

public class CalRetroActiveHelper {

    /**
     * Fixed fields read from every outbound cost record, whatever the rule's summary keys are.
     * When a field is not a grouping key it is carried through the group-by with maxP on id.
     * calrange is selected as calrangeid and is never grouped or carried this way.
     */
    private static final String[] allCostRecordFields = {"billtype", "customer", "adminorg", "storageorgunit", "assist", "lot", "warehouse", "location", "invtype",
            "invstatus", "ownertype", "owner", "project", "tracknumber", "configuredcode", "productline", "wbs", "requiretype",
            "ecostcenter", "billno", "profitcenter", "cprofitcenter", "bizentityobject", "calrange", "caldimension", "balancecustomer", "bizbillid"};

    /**
     * Returns a map holding at most one entry, keyed "org_booktype" (for example org 100 and book
     * type 7 give "100_7"). Its value maps "muladjustsumkey", "muloutsumkey" and "redataranfilter"
     * to string sets. If either argument is null or 0, no query runs and the map is empty.
     */
    public static Map<String, Map<String, Set<String>>> getRetroActiveRuleMap(Long mulcalorg, Long mulbooktype) {
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = new HashMap<>();
        DynamicObject[] priceschemes;
        QFilter qcommonFilter = new QFilter("enable", "=", "1");
        // Rule lookup falls back through four tiers and stops at the first one that loads rows:
        // exact org and book type, then org with no book type, then book type with no org, then a
        // rule with neither set.
        if (mulcalorg != null && mulcalorg != 0L && mulbooktype != null && mulbooktype != 0L) {
            QFilter qFilter = new QFilter("mulcalorg.fbasedataid", "=", mulcalorg);
            qFilter.and("mulbooktype.fbasedataid", "=", mulbooktype);
            qFilter.and(qcommonFilter);
            priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[]{qFilter});
            if (null == priceschemes || priceschemes.length == 0) {
                qFilter = new QFilter("mulcalorg.fbasedataid", "=", mulcalorg);
                qFilter.and("mulbooktype.fbasedataid", "is null", null);
                qFilter.and(qcommonFilter);
                priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[]{qFilter});
                if (null == priceschemes || priceschemes.length == 0) {
                    qFilter = new QFilter("mulcalorg.fbasedataid", "is null", null);
                    qFilter.and("mulbooktype.fbasedataid", "=", mulbooktype);
                    qFilter.and(qcommonFilter);
                    priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[]{qFilter});
                    if (null == priceschemes || priceschemes.length == 0) {
                        qFilter = new QFilter("mulcalorg.fbasedataid", "is null", null);
                        qFilter.and("mulbooktype.fbasedataid", "is null", null);
                        qFilter.and(qcommonFilter);
                        priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[]{qFilter});
                    }
                }
            }
            // The key does not depend on which tier matched, so when several rules load, each put
            // replaces the last and only the final rule survives.
            if (priceschemes != null && priceschemes.length > 0) {
                for (DynamicObject dynamicObject : priceschemes) {
                    Map<String, Set<String>> map = new HashMap<>(16);
                    String muladjustsumkey = dynamicObject.getString("muladjustsumkey");
                    Set<String> muladjustsumkeySet = new HashSet<>(16);
                    // The comma-separated key list is split and blank pieces are dropped.
                    // "material" is added whenever the string was non-empty, so material is always
                    // a grouping dimension once any adjustment key is configured, and the set
                    // stays empty otherwise.
                    if (muladjustsumkey != null && !muladjustsumkey.isEmpty()) {
                        String[] muladjustsumkeys = muladjustsumkey.split(",");
                        if (muladjustsumkeys != null && muladjustsumkeys.length > 0) {
                            for (String muladjustsum : muladjustsumkeys) {
                                if (!StringUtils.isEmpty(muladjustsum)) {
                                    muladjustsumkeySet.add(muladjustsum);
                                }
                            }
                            muladjustsumkeySet.add("material");
                        }
                    }
                    map.put("muladjustsumkey", muladjustsumkeySet);


                    //调增结转
                    String muloutsumkey = dynamicObject.getString("muloutsumkey");
                    Set<String> muloutsumkeySet = new HashSet<>(16);
                    // Same parsing as the adjustment keys: blank pieces are skipped, and
                    // "material" is added only when some list was configured.
                    if (muloutsumkey != null && !StringUtils.isEmpty(muloutsumkey)) {
                        String[] muloutsumkeys = muloutsumkey.split(",");
                        if (muloutsumkeys != null && muloutsumkeys.length > 0) {
                            for (String muloutsum : muloutsumkeys) {
                                if (!StringUtils.isEmpty(muloutsum)) {
                                    muloutsumkeySet.add(muloutsum);
                                }
                            }
                            muloutsumkeySet.add("material");
                        }
                    }
                    map.put("muloutsumkey", muloutsumkeySet);

                    String key = mulcalorg + "_" + mulbooktype;
                    String redataranfilterjson_tag = dynamicObject.getString("redataranfilterjson_tag");
                    Set<String> redataranfilterSet = new HashSet<>(16);
                    // The raw exclusion-filter JSON is stored as a one-element set. It may be null
                    // or empty, and getOutCostRecordDataSet ignores empty entries.
                    redataranfilterSet.add(redataranfilterjson_tag);
                    map.put("redataranfilter", redataranfilterSet);

                    retroActiveRuleMap.put(key, map);
                }
            }

        }
        return retroActiveRuleMap;
    }


    /**
     * @param muladjustsumkeySet 调减分摊汇总维度
     * @param muloutsumkeySets   调增结转汇总维度
     * @param costaccountId      核算账簿
     * @param redataranfilterSets 出库单排除过滤条件json
     * @param rangeAndDivideStr  范围对应的分摊
     * @param rangeAndDimenSionStr 范围对应的维度
     * @param minCostRecordBookdate 传递过来最小的出库单日期 如果为空则不过滤
     * @param materialSet  传递过来应该需要处理的物料
     * @param emptyRanges  前端选择为空的范围 （不在关联关系但是出入库单有的）
     */
    public static DataSet getOutCostRecordDataSet(Set<String> muladjustsumkeySet, Set<String> muloutsumkeySets, Long costaccountId,
                                                  Set<String> redataranfilterSets, Date minCostRecordBookdate, Set<Long> materialSet, Set<Long> emptyRanges,
                                                  Map<Long, String> rangeAndDivideStr, Map<Long, String> rangeAndDimenSionStr) {
        //从出库单上获取一行
        Set<String> allNeedCostRecordFieldSet = new HashSet<>(16);

        // allNeedCostRecordFieldSet keeps only the fixed fields, while allCostRecordFieldSet also
        // takes the grouping keys, so the query selects the union of both.
        Set<String> allCostRecordFieldSet = new HashSet<>(16);
        for (String field : allCostRecordFields) {
            allNeedCostRecordFieldSet.add(field);
        }

        allCostRecordFieldSet.addAll(allNeedCostRecordFieldSet);
        Set<String> allGroupKeySet = new HashSet<>(16);
        StringBuilder allGroupKeySb = new StringBuilder();
        // caldimension and calrange are left out of the grouping keys because grouping uses the
        // computed "dimstr" column instead. For example, adjustment keys {material, warehouse,
        // calrange} and outbound keys {material, lot} give grouping keys {material, warehouse,
        // lot}.
        if (muladjustsumkeySet != null && !muladjustsumkeySet.isEmpty()) {
            for (String muladjustsumkey : muladjustsumkeySet) {
                if (!StringUtils.isEmpty(muladjustsumkey) && !"caldimension".equals(muladjustsumkey) && !"calrange".equals(muladjustsumkey)) {
                    allGroupKeySet.add(muladjustsumkey);
                }
            }
        }
        if (muloutsumkeySets != null && !muloutsumkeySets.isEmpty()) {
            for (String muloutsumkey : muloutsumkeySets) {
                if (!StringUtils.isEmpty(muloutsumkey) && !"caldimension".equals(muloutsumkey) && !"calrange".equals(muloutsumkey)) {
                    allGroupKeySet.add(muloutsumkey);
                }
            }
        }
        for (String allGroupKey : allGroupKeySet) {
            allGroupKeySb.append(allGroupKey).append(",");
        }
        allCostRecordFieldSet.addAll(allGroupKeySet);
        Set<String> diffMaxPSet = new HashSet<>(16);
        // diffMaxPSet collects the fixed fields that are not grouped, except calrange. In the
        // example above it holds every fixed field except warehouse, lot and calrange. Each of
        // these is later taken through maxP keyed on id.
        for (String allCostRecordField : allNeedCostRecordFieldSet) {
            if (!allGroupKeySet.contains(allCostRecordField)) {
                if ("calrange".equals(allCostRecordField)) {
                    continue;
                }
                diffMaxPSet.add(allCostRecordField);
            }
        }
        StringBuilder costRecordSb = new StringBuilder();
        MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // A field on the record header is selected by its plain name, and an entry field is
        // selected as "entry.<field> as <field>" so later steps see a flat name. A property whose
        // parent is neither type adds nothing to the select list.
        for (String costRecordField : allCostRecordFieldSet) {
            if (detailEntityType.findProperty(costRecordField).getParent() instanceof MainEntityType) {
                costRecordSb.append(costRecordField).append(",");
            } else if (detailEntityType.findProperty(costRecordField).getParent() instanceof EntryType) {
                if ("calrange".equals(costRecordField)) {
                    costRecordSb.append("entry.").append(costRecordField).append(" as ").append("calrangeid").append(",");
                } else {
                    costRecordSb.append("entry.").append(costRecordField).append(" as ").append(costRecordField).append(",");
                }
            }
        }
        // id is selected twice: once as "id" for the exclusion join and maxP, and once as
        // "targetid" for the max aggregate.
        costRecordSb.append("id,entry.baseqty as baseqty,entry.material.group.longnumber as materialgrouplnum,id as targetid");
        String costRecordSelectStr = costRecordSb.toString();
        // Base filter: audited (billstatus C), outbound, not split-created, not opening-balance,
        // in the given cost account. The bookdate lies between minCostRecordBookdate (when given)
        // and the current server time.
        QFilter recordFilter = new QFilter("issplitcreate", "=", false);
        recordFilter.and("billstatus", "=", "C");
        recordFilter.and("calbilltype", "=", "OUT");
        recordFilter.and("isinitbill", "=", false);

        recordFilter.and("costaccount", "=", costaccountId);
        if (materialSet != null && !materialSet.isEmpty()) {
            recordFilter.and("entry.material", "in", materialSet);
        }
        if (minCostRecordBookdate != null) {
            recordFilter.and("bookdate", ">=", minCostRecordBookdate);
        }
        recordFilter.and("bookdate", "<=", TimeServiceHelper.now());


        List<QFilter> allFilters = new ArrayList<>(16);
        allFilters.add(recordFilter);
        List<QFilter> redataranFilters = new ArrayList<>(16);
        // Each non-empty exclusion JSON is deserialized into a FilterCondition and compiled
        // against cal_costrecord_subentity metadata into a QFilter.
        if (redataranfilterSets != null && !redataranfilterSets.isEmpty()) {
            for (String redataranfilterjson : redataranfilterSets) {
                if (!StringUtils.isEmpty(redataranfilterjson)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(redataranfilterjson, FilterCondition.class);
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");

                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                    filterBuilder.buildFilter();

                    QFilter billnofilter = filterBuilder.getQFilter();
                    redataranFilters.add(billnofilter);
                }
            }
        }
        DataSet allOutRecordSet = QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity",
                costRecordSelectStr, allFilters.toArray(new QFilter[0]), null);
        // An anti-join removes the exclusions. The ids that match the exclusion filters plus the
        // base filter are queried, left-joined onto the outbound rows on id, and only rows with no
        // match (redataranid null) are kept. With no exclusion filter, this step is skipped
        // entirely.
        if (!redataranFilters.isEmpty()) {
            redataranFilters.addAll(allFilters);
            DataSet redataranRecordSet = QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity",
                    "id as redataranid", redataranFilters.toArray(new QFilter[0]), null);
            allOutRecordSet = allOutRecordSet.leftJoin(redataranRecordSet).on("id", "redataranid").
                    select(allOutRecordSet.getRowMeta().getFieldNames(), new String[]{"redataranid"}).finish();
            allOutRecordSet = allOutRecordSet.filter("redataranid is null");
            allOutRecordSet = allOutRecordSet.select(allOutRecordSet.getRowMeta().getFieldNames());
        }
        // The query does not select "dimstr", so the grouping below depends on this map function
        // adding it. The function uses the empty ranges and the per-range allocation and dimension
        // strings.
        MapFunction mapFunction = new PrevCalRangeFunction(emptyRanges, rangeAndDivideStr, rangeAndDimenSionStr, allOutRecordSet.getRowMeta());
        allOutRecordSet = allOutRecordSet.map(mapFunction);

        // allGroupKeySb already ends with a comma after each key, so appending "dimstr" gives, for
        // example, "material,warehouse,lot,dimstr". Key order follows HashSet iteration.
        String allGroupKeyStr = allGroupKeySb.append("dimstr").toString();
        // Rows are merged per grouping-key combination within a dimstr. Base quantities are
        // summed, the largest id becomes targetid, and every non-grouped fixed field is chosen
        // with maxP on id.
        GroupbyDataSet groupbyDataSet = allOutRecordSet.groupBy(allGroupKeyStr.split(",")).max("targetid").sum("baseqty");
        for (String diffMaxP : diffMaxPSet) {
            groupbyDataSet = groupbyDataSet.maxP("id", diffMaxP);
        }
        allOutRecordSet = groupbyDataSet.finish();
        // A second grouping on dimstr alone passes all merged rows of one dimension to the reduce
        // function, which gets the row meta of the merged set. getCalRetroActiveInfoListMap later
        // reads a "ratio" column from this output.
        allOutRecordSet = allOutRecordSet.groupBy(new String[]{"dimstr"}).reduceGroup(
                new PrevCalRetroActiveFieldReduceFunction(allOutRecordSet.getRowMeta()));
        return allOutRecordSet;
    }


    /**
     * 获取将dataset处理后生成的map  <String,List<CalRetroActiveInfo>,<维度,维度下排他后的记录>
     */
    public static Map<String, List<CalRetroActiveInfo>> getCalRetroActiveInfoListMap(DataSet allOutRecordSet, Long calOrgId) {
        // Each row becomes one CalRetroActiveInfo, appended under its dimstr in iteration order.
        // The method consumes allOutRecordSet by iterating it.
        Map<String, List<CalRetroActiveInfo>> calRetroActiveInfoListMap = new HashMap<>(16);
        for (Row row : allOutRecordSet) {
            String caldimensionKey = row.getString("dimstr");

            CalRetroActiveInfo calRetroActiveInfo = new CalRetroActiveInfo();
            // A null or 0 billtype on the row falls back to the "costsumbilltype" application
            // parameter for calOrgId. If that parameter is also absent, the info's bill type stays
            // unset.
            Long billtypeId = row.getLong("billtype");
            //设置单据类型
            if (billtypeId != null && billtypeId != 0L) {
                calRetroActiveInfo.setBilltype(billtypeId);
            } else {
                DynamicObject billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "costsumbilltype");
                if (billType != null) {
                    calRetroActiveInfo.setBilltype(billType.getLong("id"));
                }
            }
            calRetroActiveInfo.setCustomer(row.getLong("customer"));
            calRetroActiveInfo.setAdminorg(row.getLong("adminorg"));
            calRetroActiveInfo.setStorageorgunit(row.getLong("storageorgunit"));
            calRetroActiveInfo.setAssist(row.getLong("assist"));
            calRetroActiveInfo.setLot(row.getString("lot"));
            calRetroActiveInfo.setWarehouse(row.getLong("warehouse"));
            calRetroActiveInfo.setLocation(row.getLong("location"));
            calRetroActiveInfo.setInvtype(row.getLong("invtype"));
            calRetroActiveInfo.setInvstatus(row.getLong("invstatus"));
            calRetroActiveInfo.setOwnertype(row.getString("ownertype"));
            calRetroActiveInfo.setOwner(row.getLong("owner"));
            calRetroActiveInfo.setProject(row.getLong("project"));
            calRetroActiveInfo.setTracknumber(row.getLong("tracknumber"));
            calRetroActiveInfo.setConfiguredcode(row.getLong("configuredcode"));
            calRetroActiveInfo.setProductline(row.getLong("productline"));
            calRetroActiveInfo.setWbs(row.getLong("wbs"));
            calRetroActiveInfo.setRequiretype(row.getLong("requiretype"));
            calRetroActiveInfo.setEcostcenter(row.getLong("ecostcenter"));
            calRetroActiveInfo.setBillno(row.getString("billno"));
            calRetroActiveInfo.setProfitcenter(row.getLong("profitcenter"));
            calRetroActiveInfo.setCprofitcenter(row.getLong("cprofitcenter"));
            calRetroActiveInfo.setBizentityobject(row.getString("bizentityobject"));
            calRetroActiveInfo.setRatio(row.getBigDecimal("ratio"));
            // The invoicing bill id comes from the bizbillid column selected in
            // getOutCostRecordDataSet.
            calRetroActiveInfo.setInvbillid(row.getLong("bizbillid"));

            List<CalRetroActiveInfo> caldimensionList = calRetroActiveInfoListMap.get(caldimensionKey);
            if (null == caldimensionList) {
                caldimensionList = new ArrayList<>(16);
            }

            caldimensionList.add(calRetroActiveInfo);

            calRetroActiveInfoListMap.put(caldimensionKey, caldimensionList);
        }
        return calRetroActiveInfoListMap;
    }

    /**
     * Dimension fields are written only when they hold a non-null, non-zero id or a non-empty
     * string, so a missing value leaves the entry's existing value in place. A null result leaves
     * the entry untouched.
     */
    public static void setAdjustBillEntryByCalRetro(DynamicObject costAdjustBillEntry, CalRetroActiveInfo result) {
        if (result != null) {
            Long storageorgunit = result.getStorageorgunit();
            if (storageorgunit != null && storageorgunit != 0L) {
                costAdjustBillEntry.set("storageorgunit_id", storageorgunit);
            }
            Long assist = result.getAssist();
            if (assist != null && assist != 0L) {
                costAdjustBillEntry.set("assist_id", assist);
            }
            String lot = result.getLot();
            if (!StringUtils.isEmpty(lot)) {
                costAdjustBillEntry.set("lot", lot);
            }
            Long warehouse = result.getWarehouse();
            if (warehouse != null && warehouse != 0L) {
                costAdjustBillEntry.set("warehouse_id", warehouse);
            }
            Long location = result.getLocation();
            if (location != null && location != 0L) {
                costAdjustBillEntry.set("location_id", location);
            }
            Long invtype = result.getInvtype();
            if (invtype != null && invtype != 0L) {
                costAdjustBillEntry.set("invtype_id", invtype);
            }
            Long invstatus = result.getInvstatus();
            if (invstatus != null && invstatus != 0L) {
                costAdjustBillEntry.set("invstatus_id", invstatus);
            }

            String ownertype = result.getOwnertype();
            if (!StringUtils.isEmpty(ownertype)) {
                costAdjustBillEntry.set("ownertype", ownertype);
            }

            Long owner = result.getOwner();
            if (owner != null && owner != 0L) {
                costAdjustBillEntry.set("owner_id", owner);
            }
            Long project = result.getProject();
            if (project != null && project != 0L) {
                costAdjustBillEntry.set("project_id", project);
            }
            Long tracknumber = result.getTracknumber();
            if (tracknumber != null && tracknumber != 0L) {
                costAdjustBillEntry.set("tracknumber_id", tracknumber);
            }

            Long configuredcode = result.getConfiguredcode();
            if (configuredcode != null && configuredcode != 0L) {
                costAdjustBillEntry.set("configuredcode_id", configuredcode);
            }

            Long productline = result.getProductline();
            if (productline != null && productline != 0L) {
                costAdjustBillEntry.set("productline_id", productline);
            }

            Long wbs = result.getWbs();
            if (wbs != null && wbs != 0L) {
                costAdjustBillEntry.set("wbs_id", wbs);
            }

            Long requiretype = result.getRequiretype();
            if (requiretype != null && requiretype != 0L) {
                costAdjustBillEntry.set("requiretype_id", requiretype);
            }

            // The fields from here on are written unconditionally, so a null in the info clears
            // any value already on the entry.
            costAdjustBillEntry.set("ecostcenter_id", result.getEcostcenter());
            costAdjustBillEntry.set("profitcenter_id", result.getProfitcenter());
            costAdjustBillEntry.set("cprofitcenter_id", result.getCprofitcenter());
            costAdjustBillEntry.set("invbilltype_id", result.getBilltype());
            costAdjustBillEntry.set("invbillnum", result.getBillno());
            costAdjustBillEntry.set("invbillid", result.getInvbillid());
            costAdjustBillEntry.set("invbizentityobject", result.getBizentityobject());
        }
    }

    /**
     * Customer, admin org and bill type are copied as-is, nulls included. A null result changes
     * nothing.
     */
    public static void setAdjustBillHeadByCalRetro(DynamicObject costAdjustBill, CalRetroActiveInfo result) {
        if (result != null) {
            costAdjustBill.set("custsupplier_id", result.getCustomer());
            costAdjustBill.set("adminorg_id", result.getAdminorg());
            costAdjustBill.set("billtype_id", result.getBilltype());
        }
    }

    /**
     * Builds the balance select list: the dimension fields, calrange, the quantity aliased as
     * periodendqty, calorg unless it is already a dimension, the material group long number, and
     * blank dividevalue and caldimvalue columns. The new balance model reads baseqty_bal and the
     * old one reads periodendqty, so callers see one column name.
     */
    private static String getBalanceBizField(Set<String> dimFields) {
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            select.append(dimField).append(",");
        }
        if (CalBalanceModelHelper.isNewBalance()) {
            select.append("calrange,").append("baseqty_bal as periodendqty");
        } else {
            select.append("calrange,").append("periodendqty");
        }
        if (!dimFields.contains("calorg")) {
            select.append(",calorg");
        }
        select.append(",material.group.longnumber as materialgrouplnum,' ' as dividevalue,' ' as caldimvalue");
        return select.toString();
    }


    /**
     * 期末数量
     */
    public static DataSet getBalanceSetQty(Long costaccountId, Set<Long> materialEntryIds, DynamicObject currentPeriod) {
        // The filter always restricts to the cost account, and to the given materials only when
        // the set is non-empty.
        Set<String> dimFields = new BalanceDimFieldParser().getDimFields();
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        if (materialEntryIds != null && materialEntryIds.size() > 0) {
            filter.and("material", "in", materialEntryIds);
        }
        if (currentPeriod != null) {
            // Periods are compared as year*100+number. Year y, period 7 gives y*100+7, and period
            // 12 of year y (y*100+12) stays below period 1 of year y+1 ((y+1)*100+1).
            int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");

            // Keeps balance rows whose validity starts before the current period and ends in it or
            // later. These are the balances standing as the period opens. Without currentPeriod,
            // every period's rows are returned.
            filter.and("period", "<", periodNum);
            filter.and("endperiod", ">=", periodNum);
        }
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        DataSet balanceSet = QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), balanceEntity, getBalanceBizField(dimFields), filter.toArray(), null);
        // Only the new balance model is regrouped, to fold its cost-element breakdown into one
        // quantity per dimension combination.
        if (CalBalanceModelHelper.isNewBalance()) {
            balanceSet = groupIgnoreElement(balanceSet, dimFields);
        }

        return balanceSet;
    }

    /**
     * Groups on every dimension field except costelement and costsubelement, plus calrange,
     * materialgrouplnum, dividevalue, caldimvalue and calorg. These fields must exist in
     * balanceSet, as produced by getBalanceBizField.
     */
    private static DataSet groupIgnoreElement(DataSet balanceSet, Set<String> dimFields) {
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : dimFields) {
            if (!"costsubelement".equals(dimField) && !"costelement".equals(dimField)) {
                groupFields.append(dimField).append(",");
            }
        }
        groupFields.append("calrange,materialgrouplnum,dividevalue,caldimvalue,calorg");

        GroupbyDataSet groupByDataSet = balanceSet.groupBy(groupFields.toString().split(","));
        // With the data-compression parameter on, the element rows' quantities are summed. With it
        // off, the largest is taken. For example, rows of 5 and 5 for two elements give 10 in the
        // first case and 5 in the second.
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress) {
            groupByDataSet = groupByDataSet.sum("periodendqty");
        } else {
            groupByDataSet = groupByDataSet.max("periodendqty");
        }
        // Re-selects the original field list so the result keeps the same column order as the
        // ungrouped balance query.
        balanceSet = groupByDataSet.finish().select(balanceSet.getRowMeta().getFieldNames());
        return balanceSet;
    }


    /**
     * 从出入库单上 获取期末数量
     */
    public static DataSet getCurCostRecordQty(Long costaccountId, Set<Long> materialEntryIds, DynamicObject currentPeriod,
                                              Date maxCostRecordAuditdate) {
        StringBuilder costRecordSb = new StringBuilder();
        // Uses the same dimension fields as the balance query, plus calrange and calorg, so the
        // movement rows carry the balance dimensions alongside calrange and calorg.
        Set<String> dimBalFields = new BalanceDimFieldParser().getDimFields();
        dimBalFields.add("calrange");
        dimBalFields.add("calorg");
        MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // Header fields are selected by name, and entry fields are aliased to their plain names so
        // the columns line up by name with the balance query.
        for (String costRecordField : dimBalFields) {
            if (detailEntityType.findProperty(costRecordField).getParent() instanceof MainEntityType) {
                costRecordSb.append(costRecordField).append(",");
            } else if (detailEntityType.findProperty(costRecordField).getParent() instanceof EntryType) {
                costRecordSb.append("entry.").append(costRecordField).append(" as ").append(costRecordField).append(",");
            }
        }
        // The trailing comma is needed because each branch below appends its own signed quantity
        // column.
        costRecordSb.append("entry.material.group.longnumber as materialgrouplnum,' ' as dividevalue,' ' as caldimvalue").append(",");
        // Both directions share this filter: audited, not split-created, not opening-balance, in
        // the cost account. When given, it also limits material, bookdate to the period's begin
        // and end dates, and auditdate to maxCostRecordAuditdate.
        QFilter commonQf = new QFilter("issplitcreate", "=", false);
        commonQf.and("billstatus", "=", "C");
        commonQf.and("isinitbill", "=", false);
        commonQf.and("costaccount", "=", costaccountId);
        if (materialEntryIds != null && !materialEntryIds.isEmpty()) {
            commonQf.and("entry.material", "in", materialEntryIds);
        }
        if (currentPeriod != null) {
            commonQf.and("bookdate", ">=", currentPeriod.getDate("begindate"));
            commonQf.and("bookdate", "<=", currentPeriod.getDate("enddate"));
        }
        if (maxCostRecordAuditdate != null) {
            commonQf.and("auditdate", "<=", maxCostRecordAuditdate);
        }

        QFilter recordInFilter = new QFilter("calbilltype", "=", "IN");
        recordInFilter.and(commonQf);
        StringBuilder costRecordSbIn = new StringBuilder();
        costRecordSbIn.append(costRecordSb);
        // Inbound rows carry their base quantity positively as periodendqty.
        costRecordSbIn.append("entry.baseqty as periodendqty");
        String costRecordSelectStr = costRecordSbIn.toString();
        DataSet inRecordSet = QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity",
                costRecordSelectStr, recordInFilter.toArray(), null);


        QFilter recordOutFilter = new QFilter("calbilltype", "=", "OUT");
        recordOutFilter.and(commonQf);
        StringBuilder costRecordSbOut = new StringBuilder();
        costRecordSbOut.append(costRecordSb);
        // Outbound rows carry the negated base quantity. An inbound 10 and an outbound 4 in the
        // same dimensions then net to 6 when summed.
        costRecordSbOut.append("-1*entry.baseqty as periodendqty");
        costRecordSelectStr = costRecordSbOut.toString();
        DataSet outRecordSet = QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity",
                costRecordSelectStr, recordOutFilter.toArray(), null);

        // Both queries start from the same costRecordSb prefix, so their column lists match in
        // order and type, as the union needs.
        return inRecordSet.union(outRecordSet);
    }


}
