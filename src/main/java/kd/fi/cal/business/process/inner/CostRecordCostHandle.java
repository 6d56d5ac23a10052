/*
 * Computes the standard and actual cost amounts of the cost-record documents passed to the
 * constructor, and writes them into entry fields and per-subelement detail rows. The constructor
 * loads reference data up front: inventory schemes and types with isforwardamount, cost-account
 * flags, each record's cost type, material cost elements and subelement types. handle then runs
 * the steps in a fixed order: standard cost, actual cost, cost-price retrieval, an optional reload
 * from the database, zero-cost clearing and the final totals. The standard-cost pass fills the
 * entry-level maps and the detail index that the actual-cost pass reads, so both passes must run
 * on the same instance and in that order. Error messages are kept in errMap and noCostTypeErrMap
 * for the caller, and the setters for bill entity name, entry key and syncPrice must be called
 * before handle.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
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
import kd.fi.cal.business.costprice.CostPrice4SyncBillHelper;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * <b>计算成本记录的标准成本与实际成本</b>
 *
 * @desc kd.fi.cal.business.process.inner.CostRecordCostHandle
 */
public class CostRecordCostHandle {

    private static final Log logger = LogFactory.getLog(CostRecordCostHandle.class);

    /**
     * Cost-record documents being processed. reLoadCostRecFromDb may replace this array with fresh
     * copies, and cacheDetailDyc, getCostRecDycMap and getCalByCostEleMap all iterate whatever
     * array it holds at the time.
     */
    private DynamicObject[] recordDycs;
    /**
     * Business-type ids that do not update balances, read from common settings. Records of these
     * types get standard cost even when their inventory scheme is not in isCalInvSchemeIds, but
     * only for subelements of type "005".
     */
    private Set<Long> notUpdBalBizTypeIdSet = new HashSet<>(16);
    /**
     * 参与成本计算的库存事务和库存类型
     */
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
    /**
     * Inventory-type ids whose isforwardamount is true. Unless the record's business type is in
     * notUpdBalBizTypeIdSet, an entry's inventory type must be in this set before any standard
     * cost is requested for it.
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);
    /**
     * Cache of the isgetstdcost application parameter for each calculation org, filled lazily by
     * getSysParamsIsGetStdCost so that each org is read only once.
     */
    private Map<Long, Boolean> calOrgIdIsGetStdCostMap = new HashMap<>(16);
    /**
     * Cost-account id mapped to its enablestandardcost flag, loaded in the constructor from
     * cal_bd_costaccount for every account that appears in the records.
     */
    private Map<Long, Boolean> enableStandCostMap = new HashMap<>(16);
    /**
     * Entry id mapped to the summed standard total of its gathered subelements (type "001", or
     * "005" for non-balance business types). handleEntryStd builds it and matZeroStd2Act compares
     * it with the entry's actual cost.
     */
    private Map<Long, BigDecimal> entryMatEleStdAmtMap = new HashMap<>(16);
    /**
     * Entry id mapped to the gathered subelement ids that received a standard row.
     * handleActualCost copies standard to actual for these subelements when its conditions hold.
     */
    private Map<Long, Set<Long>> entryMatSubElesMap = new HashMap<>(16);
    /**
     * Entry id mapped to the subelement ids that are not of the gathered type. It is filled only
     * for balance-updating business types, because handleEntryStd skips these subelements when
     * notUpdBalance is set.
     */
    private Map<Long, Set<Long>> entryNotMatSubElesMap = new HashMap<>(16);
    /**
     * Subelement id mapped to its type code, loaded for every subelement whose syncflag is "1".
     */
    private Map<Long, String> subElesTypeMap = new HashMap<>(16);
    /**
     * Cost-record id mapped to its cost type, resolved once in the constructor from
     * costtypeFields. handleActualCost uses 0 for a record without one, which makes the element
     * lookup key "0|materialId".
     */
    private Map<Long, Long> bill2CosttypeMap = new HashMap<>(16);
    /**
     * Record fields passed to CostTypeHelper.getCostTypeByBill to resolve each record's cost type.
     */
    private static String[] costtypeFields = new String[] {
        "bookdate", "costaccount",
        "calorg", "storageorgunit",
        "accounttype"};
    /**
     * Entity numbers of purchase business-type bills. The constructor adds the outsourcing-in bill
     * numbers, and matZeroStd2Act skips standard-to-actual copying for any bill number found in
     * this set.
     */
    private Set<String> purOutSourceBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");

    /**
     * Error info keyed by business bill id. checkAllStdCostZero uses putIfAbsent, so the first
     * message stored for a bill is the one kept. setErrMap lets a caller replace this map with its
     * own.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
    /**
     * Key "costTypeId|materialId" mapped to a pair {subelement id, element id} that gives the
     * material's own cost element.
     */
    private Map<String, Long[]> materialCostElementMap = new HashMap<String, Long[]>(16);
    /**
     * Detail-row index keyed "entryId,subelementId". cacheDetailDyc only adds keys and skips keys
     * already present, so the row first indexed for a key is the one every later lookup returns.
     */
    private final Map<String, DynamicObject> entryDetailMap = new HashMap<String, DynamicObject>(16);
    /**
     * Entry id mapped to its entry object, refilled from this.recordDycs on every cacheDetailDyc
     * call.
     */
    private final Map<Long, DynamicObject> entryMap = new HashMap<Long, DynamicObject>(16);
    /**
     * Entry id mapped to the detail rows that the latest cacheDetailDyc call newly indexed. It is
     * rebuilt on each call.
     */
    private Map<Long, List<DynamicObject>> detailMap;
    /**
     * Filled by CostTypeHelper.getCostTypeByOrgAndBookDate for records whose cost type cannot be
     * found, and returned to the caller by getNoCostTypeErrMap.
     */
    private final Map<Long, SynBillErrInfo> noCostTypeErrMap = new HashMap<Long, SynBillErrInfo>(16);

    /**
     * Bill entity name and entry key are passed unchanged to CostPrice4SyncBillHelper in
     * handleCostPriceScheme, so they must be set before handle runs.
     */
    private String bizBillEntityName;
    private String bizBillEntryKey;
    /**
     * When true, handleCostPriceScheme saves the records before pricing, which in turn triggers
     * the reload. handleActualCost also stops copying standard to actual for non-inbound
     * standard-cost entries once any material subelement has a non-zero unit actual cost.
     */
    private boolean syncPrice = false;
    /**
     * Compared with an entry's cost price source through isUpdateFromExpCalcute. When that check
     * matches, the entry's source is neither marked document-specified nor replaced after pricing.
     */
    private  String auditType;

    //分录对应的业务单据实体与成本价格来源
    private final Map<Long, String> entrybizEntityObjectMap = new HashMap<Long, String>(16);
    /**
     * Both maps are filled in the constructor from the entries as they were passed in, before any
     * step rewrites costpricesource. The source is reduced to its last segment by
     * getLastByCostPriceSource, and the pair is used to detect disassembly-adjusted prices, which
     * several later steps leave untouched.
     */
    private final Map<Long, String> entryBizCostPriceSourceMap = new HashMap<Long, String>(16);

    //调入单A单，不用获取标准成本
    private Set<Long> transInEntryIds = new HashSet<>(16);

    /**
     * Loads all reference data before handle runs. The cost-account flags, the per-entry business
     * entity and price-source maps, the bill cost types, the material element pairs and the
     * subelement types are each queried once per instance. auditType is only stored here.
     */
    public CostRecordCostHandle(DynamicObject[] recordDycs, String auditType) {
        Long currtime = System.currentTimeMillis();
        this.recordDycs = recordDycs;

        notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();

        logger.info(
                "CostRecordCostHandle-结束初始化方法init：" + (System.currentTimeMillis() - currtime));

        cacheInvSchemeAndInvTypeInfos();
        cacheAcctEnableStandCostMap(recordDycs);
        // Resolved once per record and reused by handleActualCost to choose the material's cost
        // element, using the same record id key.
        this.bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(recordDycs, costtypeFields);
        //采购单业务类型同时有采购、委外
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        // Outsourcing-in bills are merged into the purchase bill set, so matZeroStd2Act excludes
        // both kinds from copying standard to actual.
        this.purOutSourceBills.addAll(omInBills);
        this.materialCostElementMap = CostElementHelper.getMaterialCostElement(recordDycs);
        cacheSubElesType();
        this.auditType = auditType;
    }

    /**
     * 计算成本记录的标准成本、实际成本，并按成本价格参数取价
     */
    public DynamicObject[] handle() {
        // The steps depend on each other in order: the actual-cost pass reads maps filled by the
        // standard-cost pass, and zero-cost clearing runs last so that it overrides anything
        // written earlier.
        try (TraceSpan span = Tracer.create("CostRecordCostHandle.handle", "CostRecordCostHandle.handle")) {
            // Groups the records by business bill id, as cost-price retrieval works per business
            // bill.
            Map<Long, Set<DynamicObject>> costRecordMap = getCostRecDycMap();
            //保存成本来源
            Map<Long, String> entryCostPriceSourceMap = new HashMap<>(16);
            // Resolved once per cost account; every later step branches on this flag when it
            // treats a record.
            Map<Long, Boolean> calByCostElementMap = getCalByCostEleMap();

            // Must run before handleActualCost. It fills entryMatEleStdAmtMap, the two subelement
            // sets and entryDetailMap, which the actual-cost pass reads to decide when standard
            // replaces actual.
            handleStandardCost(recordDycs, calByCostElementMap);

            handleActualCost(recordDycs, calByCostElementMap);

            // Returns true only when the records were saved first, which needs syncPrice on and at
            // least one calculation org with isgetprice set. entryCostPriceSourceMap receives the
            // source of each entry that was priced successfully.
            boolean enableSyncPrice = handleCostPriceScheme(costRecordMap, entryCostPriceSourceMap, calByCostElementMap);

            // When the records were saved, they are loaded again from the database and the
            // collected price sources are applied to the fresh copies. Otherwise the same array
            // comes back and entryCostPriceSourceMap is not applied.
            recordDycs = reLoadCostRecFromDb(enableSyncPrice, entryCostPriceSourceMap);

            // Runs after pricing and the reload, so any amount priced for a zero-cost scheme or an
            // inbound gift entry is still cleared to zero.
            handleActualCostZero(recordDycs, calByCostElementMap);

            // Final totals are derived from the detail rows exactly as the earlier steps left
            // them.
            CostElementHelper.calCostRecordAllCost(recordDycs, calByCostElementMap, subElesTypeMap);
        }

        return recordDycs;
    }

    /**
     * Maps each distinct cost account in the records to its cost-element parameter and queries
     * ParamsHelper once per account. Records that share an account share the same flag.
     */
    private Map<Long, Boolean> getCalByCostEleMap() {
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(this.recordDycs.length);
        for (DynamicObject info : this.recordDycs) {
            long costAccountId = info.getLong("costaccount_id");

            if (!calByCostElementMap.containsKey(costAccountId)) {
                Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                calByCostElementMap.put(costAccountId, calByCostElement);
            }
        }
        return calByCostElementMap;
    }

    /**
     * 标准成本、获取标准费用、标准加工费
     */
    public void handleStandardCost(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
        int cSize = infos.length;
        Set<Long> calOrgSet = new HashSet<>(cSize);
        Set<Long> storageOrgSet = new HashSet<>(cSize);
        final Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        // Collects both org sets and stamps the current server time as auditdate on records that
        // lack one. The cost-type lookup and getStandardCostDate both read auditdate.
        for (DynamicObject info : infos) {
            calOrgSet.add(info.getLong("calorg_id"));
            storageOrgSet.add(info.getLong("storageorgunit_id"));
            Date auditDate = info.getDate("auditdate");
            if (auditDate == null) {
                info.set("auditdate", now);
            }
        }

        // Candidate cost types keyed "costAccountId@orgId". The private overload tries the storage
        // org's set first and uses the calculation org's set only when no storage-org cost type is
        // valid.
        Map<String, Set<DynamicObject>> calOrgCostTypeMap = ParamsHelper.getCostTypeByOrg(calOrgSet);
        Map<String, Set<DynamicObject>> storageOrgCostTypeMap = ParamsHelper.getCostTypeByOrg(
                storageOrgSet);
        Set<DynamicObject> calByCostElementInfos = new HashSet<>(cSize);
        Set<DynamicObject> unCalByCostElementInfos = new HashSet<>(cSize);

        //区分按成本要素计算与不按成本要素计算
        for (DynamicObject info : infos) {
            // The records are split because the two groups read the standard price set
            // differently: one unit price per element and subelement, or all prices summed into
            // the default material element.
            long costAccountId = info.getLong("costaccount_id");
            boolean calByCostElement = calByCostElementMap.get(costAccountId);

            if (calByCostElement) {
                calByCostElementInfos.add(info);
            } else {
                unCalByCostElementInfos.add(info);
            }
        }


        try (TraceSpan span = Tracer.create("SyncBizBill4AuditNewServiceProcess.handleStandardCost", "handleStandardCost")) {

            // Each group is handled only when it is non-empty. The private overload has no guard
            // against an empty array, only against null.
            if (!calByCostElementInfos.isEmpty()) {
                handleStandardCost(calByCostElementInfos.toArray(new DynamicObject[0]), calOrgCostTypeMap,
                        true, storageOrgCostTypeMap, materialCostElementMap);
            }

            if (!unCalByCostElementInfos.isEmpty()) {
                handleStandardCost(unCalByCostElementInfos.toArray(new DynamicObject[0]), calOrgCostTypeMap,
                        false, storageOrgCostTypeMap, materialCostElementMap);
            }
        }
    }

    /**
     * 按成本科目写入实际成本，标准成本核算的分录按条件以标准成本同步实际成本
     */
    public void handleActualCost(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
        //实际成本更新参数
        List<Object[]> actualParamList = new ArrayList<>(1024);
        //标准成本同步到实际成本的参数
        List<Object[]> matStd2ActParamList = new ArrayList<>(1024);
        //更新标准成本同步到实际成本的分录
        Set<Long> matStd2ActIdSet = new HashSet<>(16);

        // Fallback {subelement, element} pair. It is used for materials without an element
        // mapping, and for every entry of an account that is not calculated by element.
        Long[] materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
        // Type code mapped to {subelement id, element id} of the default fee ("002") and process
        // ("005") subelements, used by syncSubEleActCost.
        final Map<String, Long[]> subElementTypeMap = getDefaultSubElementTypeMap();
        Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
        // Becomes false as soon as any gathered subelement detail in any record has a non-null,
        // non-zero unit actual cost. The check spans all records, not just the entry being
        // handled.
        boolean allSubActualZero = true;

        //判断物料成本科目的单位实际成本是否全部为零
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
                if (matSubEles != null) {
                    for (Long matSubEle : matSubEles) {
                        DynamicObject detailDyc = entryDetailMap.get(entryId + "," + matSubEle);
                        if (detailDyc != null) {
                            BigDecimal sub_unitactualcost = detailDyc.getBigDecimal("sub_unitactualcost");
                            if (sub_unitactualcost != null && BigDecimal.ZERO.compareTo(sub_unitactualcost) != 0) {
                                allSubActualZero = false;
                            }
                        }
                    }
                }
            }
        }

        for (DynamicObject info : infos) {
            long costAccountId = info.getLong("costaccount_id");
            boolean calByCostElement = calByCostElementMap.get(costAccountId);
            //不更新余额的业务类型
            boolean notUpdBal = notUpdBalBizType.contains(info.getLong("biztype_id"));

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // A record without a resolved cost type uses 0 here, so the element lookup key becomes
            // "0|materialId".
            Long costTypeId = bill2CosttypeMap.get(info.getLong("id"));
            costTypeId = costTypeId == null ? 0L : costTypeId;
            for (DynamicObject entry : entrys) {
                BigDecimal actualCost = entry.getBigDecimal("materialcost");
                BigDecimal unitActualCost = entry.getBigDecimal("unitmaterialcost");
                long entryId = entry.getLong("id");

                long materialId = entry.getLong("material_id");
                // Example: cost type 7 and material 42 look up "7|42"; when there is no entry for
                // that key, the default material elements are used.
                Long[] subEleEle = this.materialCostElementMap.get(costTypeId + "|" + materialId);
                subEleEle = subEleEle == null ? materialDefualtElements : subEleEle;

                Long materialCostSubElement = subEleEle[0];
                Long materialCostElement = subEleEle[1];

                // Accounts not calculated by element book the entry's total actual cost and unit
                // actual cost under the default material subelement only.
                if (!calByCostElement) {
                    materialCostSubElement = materialDefualtElements[0];
                    materialCostElement = materialDefualtElements[1];
                    actualCost = entry.getBigDecimal("actualcost");
                    unitActualCost = entry.getBigDecimal("unitactualcost");
                    actualParamList.add(new Object[] {unitActualCost, actualCost, entryId,
                            materialCostElement, materialCostSubElement});
                } else {
                    // 外购费用
                    syncSubEleActCost(actualParamList, subElementTypeMap, entry, entryId);
                    // 外购加工费, 外协加工费
                    if (notUpdBal) {
                        // Non-balance business types book the material amounts under the
                        // outsourced-processing element pair instead of the material's own
                        // element.
                        Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
                        actualParamList.add(new Object[] {unitActualCost, actualCost, entryId,
                                outSourceProcessElements[1], outSourceProcessElements[0]});
                    } else {
                        // Each actual row has the layout {unit, total, entryId, element,
                        // subelement}. The material row is added after any fee and process rows of
                        // the same entry.
                        actualParamList.add(new Object[] {unitActualCost, actualCost, entryId,
                                materialCostElement, materialCostSubElement});
                    }
                }

                String accountType = entry.getString("accounttype");
                boolean stdAcct = AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
                // Only standard-cost entries of balance-updating records reach this step. The
                // standard rows collected here are applied after the actual rows, so they take
                // precedence on any detail row that appears in both lists.
                if (stdAcct && !notUpdBal) {
                    String calBillType = info.getString("calbilltype");
                    boolean inCalBill = calBillType.equals("IN");
                    String entityNum = info.getString("bizentityobject.number");
                    boolean isAssInBill =
                            "im_assembbill".equals(entityNum) && inCalBill;
                    boolean isDisAssInBill =
                            "im_disassemblebill".equals(entityNum) && inCalBill;
                    // 入库单（组装、拆卸入库除外）仅在实际成本为零或等于物料标准成本时以标准成本同步实际成本
                    if (inCalBill && !isAssInBill && !isDisAssInBill) {
                        // Returns true when at least one subelement was queued for copying. The
                        // entry is then in matStd2ActIdSet, which keeps it from being marked as
                        // document-specified later.
                        boolean isUpdateFlag =
                                matZeroStd2Act(matStd2ActParamList, entityNum, actualCost, entryId);
                        if (isUpdateFlag) {
                            matStd2ActIdSet.add(entryId);
                        }
                    } else {
                        String costpricesource = entryBizCostPriceSourceMap.get(entryId);
                        String bizEntityObject = entrybizEntityObjectMap.get(entryId);
                        // These continue statements skip only the standard copy for this entry.
                        // The actual rows already queued for it stay in actualParamList and are
                        // written.
                        if (syncPrice && !allSubActualZero) {
                            //同步价格且已有物料实际成本时不处理
                            continue;
                        }else if(CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)){
                            //拆卸平价调整的价格不处理
                            continue;
                        }

                        Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
                        // In this branch inCalBill can be true only for assembly or disassembly
                        // inbound records. For those, a non-zero fee keeps type "002" subelements
                        // at their actual value.
                        boolean feeNotZero = entry.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0;
                        // 标准成本同步到实际成本
                        if (notMatSubEles != null) {
                            for (Long notMatSubEle : notMatSubEles) {
                                String subEleType = subElesTypeMap.get(notMatSubEle);
                                //入库单已有费用时，费用科目不取标准成本
                                if ("002".equals(subEleType) && feeNotZero && inCalBill) {
                                    continue;
                                }

                                matStd2ActParamList.add(new Object[] {entryId, notMatSubEle});
                                matStd2ActIdSet.add(entryId);
                            }
                        }

                        // In this branch every gathered subelement is copied from standard to
                        // actual, without the zero or equal-amount check that inbound records go
                        // through.
                        Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
                        if (matSubEles != null) {
                            for (Long matSubEle : matSubEles) {
                                matStd2ActParamList.add(new Object[] {entryId, matSubEle});
                                matStd2ActIdSet.add(entryId);
                            }
                        }
                        //移除本分录最后加入的实际成本参数
                        actualParamList.remove(actualParamList.size() - 1);

                    }
                }

            }
        }

        // Indexes follow the row layout: entry id at index 2, subelement at index 4, amounts at 0
        // and 1. The pairs from both lists are merged so that the completion step sees every entry
        // and subelement about to be written.
        Map<Long, Set<Long>> entryIdSubEleIdsMap =
                DiffSubelementsHelper.buildEntryIdSubEleIdsMap(actualParamList, 2, 4,
                        new int[] {0, 1});
        Map<Long, Set<Long>> mat2ActEntryIdSubEleIdsMap =
                DiffSubelementsHelper.buildEntryIdSubEleIdsMap4Act2Std(matStd2ActParamList,
                        entryDetailMap);
        entryIdSubEleIdsMap.putAll(mat2ActEntryIdSubEleIdsMap);
        DiffSubelementsHelper.completeCostRecordSubentryDyc(Arrays.asList(infos), entryIdSubEleIdsMap);
        // Indexes the detail rows again after completion so that the writes below can find them by
        // key.
        cacheDetailDyc();

        // Writes actual amounts onto the matching detail rows; rows missing from the index are
        // skipped. The designation check below runs once per row, so an entry with several rows is
        // evaluated several times and gets the same result each time.
        for (Object[] param : actualParamList) {
            Object unitActCost = param[0];
            Object actCost = param[1];
            Object entryId = param[2];
            Object subEle = param[4];
            DynamicObject detailDyc = entryDetailMap.get(entryId + "," + subEle);
            if (detailDyc != null) {
                detailDyc.set("sub_unitactualcost", unitActCost);
                detailDyc.set("sub_actualcost", actCost);
            }

            // 设置指定成本
            DynamicObject entryDy = entryMap.get(entryId);
            if (entryDy != null) {
                String costpricesource = entryDy.getString("costpricesource");
                String accountType = entryDy.getString("accounttype");
                BigDecimal unitactualcost = entryDy.getBigDecimal("unitactualcost");
                // 按取数逻辑更新成本来源的，不设置单据指定
                boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
                // An entry becomes document-specified only when all of these hold: its source was
                // not set by expression calculation, it does not already contain the get-cost
                // specification, its account type is ADD_AVERAGE, FIN_FOUT_PERIOD or STANDARDCOST,
                // its unit actual cost is non-zero, and none of its subelements was queued for
                // standard-to-actual copying.
                if (!isUpdateFromExpCalcute
                        && (StringUtils.isEmpty(costpricesource) || !costpricesource.contains(
                        CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue()))
                        && (AccountTypeEnum.ADD_AVERAGE.getValue().equals(accountType)
                        || AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType)
                        || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType))
                        && unitactualcost != null
                        && unitactualcost.compareTo(BigDecimal.ZERO) != 0
                        && !matStd2ActIdSet.contains(entryId)) {
                    entryDy.set("costpricesource",
                            CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    entryDy.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
                }
            }
        }

        // Applied after the actual rows, so standard replaces actual on any detail row queued in
        // both lists. Disassembly-adjusted entries, transfer-in A entries and missing detail rows
        // keep the values they already had.
        for (Object[] param : matStd2ActParamList) {
            Object entryId = param[0];
            Object subEle = param[1];
            String costpricesource = entryBizCostPriceSourceMap.get(entryId);
            String bizEntityObject = entrybizEntityObjectMap.get(entryId);
            if(CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)){
                continue;
            }
            DynamicObject detailDyc = entryDetailMap.get(entryId + "," + subEle);
            if (detailDyc != null) {
                //调入单A单，不用取标准成本
                if(transInEntryIds.contains(entryId)){
                    continue;
                }
                detailDyc.set("sub_unitactualcost", detailDyc.get("sub_unitstandardcost"));
                detailDyc.set("sub_actualcost", detailDyc.get("sub_standardcost"));
            }
        }
    }

    /**
     * 零成本的库存事务及入库赠品，实际成本清零
     */
    public void handleActualCostZero(DynamicObject[] infos, Map<Long, Boolean> calByCostElementMap) {
        // Collects each record's inventory scheme through getBaseId, which accepts either a raw
        // Long value or the "_id" field.
        Set<Long> invschemeIds = new HashSet<>(16);
        for (DynamicObject info : infos) {
            Long invscheme = getBaseId(info, "invscheme");
            invschemeIds.add(invscheme);
        }
        Map<Long, Boolean> invschemeMap = new HashMap<Long, Boolean>();
        // A single query reads the zerocost flag of all schemes at once.
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme",
                "id,zerocost", new QFilter[] {new QFilter("id", "in", invschemeIds)}, null);
        for (Row row : rows) {
            invschemeMap.put(row.getLong("id"), row.getBoolean("zerocost"));
        }
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            Long invscheme = getBaseId(info, "invscheme");
            boolean zerocost = invschemeMap.get(invscheme);
            String queuetype = info.getString("calbilltype");
            for (DynamicObject entry : entrys) {
                // 零成本的库存事务或入库赠品，成本清零
                boolean ispresent = entry.getBoolean("ispresent");
                // Example: a zerocost scheme clears every entry of the record, while a
                // non-zerocost IN record clears only entries flagged ispresent. The twelve entry
                // amount fields and the actual amounts of every detail row become zero; standard
                // amounts are left unchanged.
                if (zerocost || ("IN".equals(queuetype) && ispresent)) {
                    entry.set("actualcost", BigDecimal.ZERO);
                    entry.set("unitactualcost", BigDecimal.ZERO);
                    entry.set("unitmaterialcost", BigDecimal.ZERO);
                    entry.set("materialcost", BigDecimal.ZERO);
                    entry.set("unitfee", BigDecimal.ZERO);
                    entry.set("fee", BigDecimal.ZERO);
                    entry.set("unitprocesscost", BigDecimal.ZERO);
                    entry.set("processcost", BigDecimal.ZERO);
                    entry.set("unitmanufacturecost", BigDecimal.ZERO);
                    entry.set("manufacturecost", BigDecimal.ZERO);
                    entry.set("unitresource", BigDecimal.ZERO);
                    entry.set("resource", BigDecimal.ZERO);

                    DynamicObjectCollection detailDycs =
                            entry.getDynamicObjectCollection("subentrycostelement");
                    for (DynamicObject detailDyc : detailDycs) {
                        detailDyc.set("sub_unitactualcost", BigDecimal.ZERO);
                        detailDyc.set("sub_actualcost", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 按成本类型取标准成本，写入分录的成本科目明细
     */
    private void handleStandardCost(DynamicObject[] infos,
            Map<String, Set<DynamicObject>> calOrgCostTypeMap, boolean calByCostElement,
            Map<String, Set<DynamicObject>> storageOrgCostTypeMap,
            Map<String, Long[]> materialCostElementMap) {

        //先查询一次标准成本，不要在后面再循环查
        Map<String, Object[]> entryStandardCostMap = new HashMap<>(1024);
        // Entry id mapped to the id of a matched standard price row. A later row for the same
        // entry replaces an earlier one, so the last row read wins.
        Map<Long, Long> entryMatCostIdMap = new HashMap<>(1024);
        if (infos == null) {
            return;
        }

        // Indexes the existing detail rows before any standard amounts are written.
        cacheDetailDyc();

        // Resolves cost types by org and date and records the records without one in
        // noCostTypeErrMap. If no cost type is found for any record, this group gets no standard
        // cost at all.
        Set<Long> costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos, new String[] {
                "auditdate", "costaccount",
                "calorg", "storageorgunit", "accounttype", "bookdate"},
                noCostTypeErrMap, 0);
        //没找到成本类型，不需要取值
        if (costTypeSet.isEmpty()) {
            return;
        }
        // Record id mapped to cost type. The second loop reads it to build the zero-cost messages
        // and the getStdCost lookup.
        Map<Long, Long> billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos, new String[] { "auditdate",
                "costaccount", "calorg", "storageorgunit",
                "bookdate"}, 0);

        // One row per entry that needs a standard price. These rows are joined later with the
        // standard price set on entryid. The bookdate column holds the adjusted lookup date, not
        // the raw bookdate.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("entryid", DateType.LongType),
                new Field("costtype", DateType.LongType),
                new Field("material", DateType.LongType),
                new Field("auditdate", DateType.TimestampType),
                new Field("bookdate", DateType.TimestampType)});
        DataSetBuilder billMatCostDataSetBuilder =
                Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        // Cost-account id mapped to the cost type row chosen for it. Its currency amount precision
        // rounds the standard totals. When several records share an account, the last record's row
        // is kept.
        Map<Long, DynamicObject> costTypeAccountMap = new HashMap<Long, DynamicObject>(16);
        // Price requests grouped by "calOrgId_costAccountId". Each request carries uniqueID (the
        // entry id), invorg, date, material and the configured calculation dimensions.
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        // 计量维度字段
        Set<String> calDimensionSet =
                StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());

        for (DynamicObject info : infos) {
            Long invscheme = getBaseId(info, "invscheme");
            Long bizType = getBaseId(info, "biztype");
            // Records whose business type updates balances and whose inventory scheme is not in
            // isCalInvSchemeIds are skipped entirely.
            if (!notUpdBalBizTypeIdSet.contains(bizType)
                    && !isCalInvSchemeIds.contains(invscheme)) {
                continue;
            }

            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            // The lookup date combines bookdate with the time of auditdate; see
            // getStandardCostDate.
            bookdate = getStandardCostDate(auditdate, bookdate);
            Long calOrgId = info.getLong("calorg_id");
            Boolean isGetStdCost = getSysParamsIsGetStdCost(calOrgId);
            Long costAccountId = info.getLong("costaccount_id");
            Long storageorgunitId = info.getLong("storageorgunit_id");
            String paramKey = calOrgId + "_" + costAccountId;
            Boolean enableStdCost = enableStandCostMap.get(costAccountId);

            String storageOrgKey = info.getString("costaccount_id") + "@"
                    + info.getLong("storageorgunit_id");
            String calOrgKey = info.getString("costaccount_id") + "@"
                    + info.getLong("calorg_id");

            DynamicObject costTypeInfo = null;
            Set<DynamicObject> storageOrgCostTypeSet = storageOrgCostTypeMap.get(storageOrgKey);
            if (storageOrgCostTypeSet != null && !storageOrgCostTypeSet.isEmpty()) {
                // A cost type is valid when effectdate is strictly before and invaliddate strictly
                // after the lookup date. The first match in set iteration order is used, with the
                // storage org checked before the calculation org.
                for (DynamicObject storageOrgCostType : storageOrgCostTypeSet) {
                    if (storageOrgCostType.getDate("effectdate").before(bookdate)
                            && storageOrgCostType.getDate("invaliddate").after(bookdate)) {
                        costTypeInfo = storageOrgCostType;
                        break;
                    }
                }
            }
            if (costTypeInfo == null) {
                Set<DynamicObject> calOrgCostTypeSet = calOrgCostTypeMap.get(calOrgKey);
                if (calOrgCostTypeSet != null && !calOrgCostTypeSet.isEmpty()) {
                    for (DynamicObject calOrgCostType : calOrgCostTypeSet) {
                        if (calOrgCostType.getDate("effectdate").before(bookdate)
                                && calOrgCostType.getDate("invaliddate").after(bookdate)) {
                            costTypeInfo = calOrgCostType;
                            break;
                        }
                    }
                }
            }

            if (costTypeInfo != null) {
                costTypeAccountMap.put(info.getLong("costaccount_id"), costTypeInfo);

                Long costTypeId = costTypeInfo.getLong("costtype.id");
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    Long invtype = entry.getLong("invtype_id");
                    //不更新余额的业务类型或参与成本计算的库存类型才要读取标准成本
                    if (notUpdBalBizTypeIdSet.contains(bizType)
                            || isCalInvTypeIds.contains(invtype)) {
                        String accountType = entry.getString("accounttype");
                        // Standard cost is requested when the account enables standard cost, the
                        // entry's account type is STANDARDCOST, or the calculation org's
                        // isgetstdcost parameter is on.
                        if (enableStdCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                                || isGetStdCost) {
                            Map<String, Object> param = new HashMap<>(16);
                            Long entryId = entry.getLong("id");
                            Long materialId = entry.getLong("material_id");
                            String noupdatecalfields = entry.getString("noupdatecalfields");
                            param.put("uniqueID", entryId);
                            param.put("invorg", storageorgunitId);
                            param.put("date", bookdate);
                            param.put("material", materialId);
                            MainEntityType dataEntityType =
                                    EntityMetadataCache.getDataEntityType("cal_costrecord");
                            if (calDimensionSet != null && calDimensionSet.size() > 0) {
                                for (String calDimension : calDimensionSet) {
                                    // Dimensions named in the entry's noupdatecalfields are left
                                    // out of the request. Dimensions that are not properties of
                                    // cal_costrecord are skipped as well.
                                    if (StringUtils.isNotEmpty(noupdatecalfields)
                                            && noupdatecalfields.contains(calDimension)) {
                                        continue;
                                    }
                                    Object value = entry.get(calDimension);

                                    IDataEntityProperty property =
                                            dataEntityType.findProperty(calDimension);
                                    if (null == property) {
                                        continue;
                                    }
                                    // For basedata dimensions the id comes from getBaseId; a
                                    // DynamicObject value is reduced to its primary key, and null
                                    // becomes 0L, because null values are not allowed in the
                                    // collection.
                                    if (property instanceof BasedataProp) {
                                        value = getBaseId(entry, calDimension);
                                    }
                                    if (value != null) {
                                        if (value instanceof DynamicObject) {
                                            param.put(calDimension,
                                                    ((DynamicObject) value).getPkValue());
                                        } else {
                                            param.put(calDimension, value);
                                        }
                                    } else {
                                        // 集合中不能存在null
                                        param.put(calDimension, 0L);
                                    }
                                }
                            }
                            List<Map<String, Object>> params = paramsMap.get(paramKey);
                            if (null == params || params.size() == 0) {
                                params = new ArrayList<>(16);
                                params.add(param);
                                paramsMap.put(paramKey, params);
                            } else {
                                params.add(param);
                            }
                            // Adds the entry's join row with its cost type, material, auditdate
                            // and the adjusted bookdate.
                            billMatCostDataSetBuilder
                                    .append(new Object[] {entryId, costTypeId, materialId, auditdate, bookdate});
                        }
                    }

                }
            }
        }

        //按分录关联标准成本，取业务日期有效的价格
        if (calByCostElement) {
            // The join keeps only prices with effectdate <= lookup date < expdate. Rows are keyed
            // "entryId|elementId|subelementId" so that getStdCost can find each subelement's unit
            // price; a later row with the same key replaces an earlier one.
            try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
                try (DataSet billDs = billMatCostDataSetBuilder.build()) {
                    DataSet matCostDs = billDs.join(dataSet, JoinType.INNER).on("entryid", "entryid")
                            .select(new String[] {"entryid", "material", "auditdate",
                                            "bookdate"},
                                    new String[] {"effectdate", "expdate", "element",
                                            "subelement", "standardprice", "id"})
                            .finish().where("effectdate <= bookdate and expdate > bookdate");
                    for (Row row : matCostDs) {
                        long costElementId = row.getLong("element");
                        long costSubElementId = row.getLong("subelement");
                        BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
                        Long entryId = row.getLong("entryid");
                        String entryMatSubKey =
                                entryId + "|" + costElementId + "|" + costSubElementId;
                        entryStandardCostMap.put(entryMatSubKey, new Object[] {unitStandardcost});
                        Long matCostId = row.getLong("id");
                        entryMatCostIdMap.put(entryId, matCostId);
                    }
                }
            }

        } else {
            Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
            try (DataSet dataSet = new StandardCostHelper().getStandardCost(paramsMap, false)) {
                try (DataSet billDs = billMatCostDataSetBuilder.build()) {
                    DataSet matCostDs =
                            billDs.join(dataSet, JoinType.INNER)
                                    .on("entryid", "entryid")
                                    .select(new String[] {"entryid", "costtype", "material",
                                                    "auditdate", "bookdate"},
                                            new String[] {"effectdate", "expdate", "standardprice", "id"})
                                    .finish().where("effectdate <= bookdate and expdate > bookdate");
                    // Matched prices are summed per entry, cost type, material and price id, then
                    // stored under the default material element. Example: prices 3.00 and 2.00
                    // under one id give 5.00. When there are several ids, each group writes the
                    // same key and the last group read wins.
                    matCostDs = matCostDs.groupBy(new String[] {"entryid", "costtype", "material", "id"})
                            .sum("standardprice").finish();
                    for (Row row : matCostDs) {
                        long costSubElementId = defaultMaterialElements[0];
                        long costElementId = defaultMaterialElements[1];
                        BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
                        if (unitStandardcost == null) {
                            unitStandardcost = BigDecimal.ZERO;
                        }
                        Long entryId = row.getLong("entryid");
                        String entryMatSubKey =
                                entryId + "|" + costElementId + "|" + costSubElementId;
                        entryStandardCostMap.put(entryMatSubKey, new Object[] {unitStandardcost});
                        Long matCostId = row.getLong("id");
                        entryMatCostIdMap.put(entryId, matCostId);
                    }
                }
            }
        }

        List<Object[]> paramList = new ArrayList<>(1024);
        Set<Long> notUpdBalBizTypes = CommonSettingHelper.getNotUpdBalBizType();
        // 存放在本次最终计算标准后金额为零的物料
        Set<Long> allStdCostZeroMatIds = new HashSet<Long>(16);
        // Subelement-to-element pairs returned for an empty filter set. Every pair is evaluated
        // for every qualifying entry, so each pair yields one standard row per entry, or is
        // skipped by the type "005" filter.
        Map<Long, Long> subEleEleMap = CostElementHelper.getCostElementBySub(Collections.emptySet());
        for (DynamicObject info : infos) {
            Long invscheme = getBaseId(info, "invscheme");
            Long bizType = getBaseId(info, "biztype");
            if (!notUpdBalBizTypeIdSet.contains(bizType)
                    && !isCalInvSchemeIds.contains(invscheme)) {
                continue;
            }

            Long calOrgId = info.getLong("calorg_id");
            Boolean isGetStdCost = getSysParamsIsGetStdCost(calOrgId);
            Long costAccountId = info.getLong("costaccount_id");
            Boolean enableStdCost = enableStandCostMap.get(costAccountId);
            Date auditdate = info.getDate("auditdate");
            Date bookdate = info.getDate("bookdate");
            bookdate = getStandardCostDate(auditdate, bookdate);
            boolean notUpdBalance = notUpdBalBizTypes.contains(info.getLong("biztype_id"));

            // 物料的零成本
            Map<Long, Map<Long, Set<Long>>> bizBillIdCostTypeMatIdsMap = new HashMap<Long, Map<Long, Set<Long>>>(16);
            Map<Long, Long> entryIdMatIdMap = new HashMap<Long, Long>(16);
            // 成本类型的零成本
            Set<Long> costTypeIds = new HashSet<Long>(16);

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long invtype = entry.getLong("invtype_id");
                if (notUpdBalBizTypeIdSet.contains(bizType)
                        || isCalInvTypeIds.contains(invtype)) {
                    String accountType = entry.getString("accounttype");
                    if (enableStdCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                            || isGetStdCost) {
                        // 如果该科目是标准成本、或成本科目启用标准成本，取标准成本
                        int amtPrecision = costTypeAccountMap.get(costAccountId) == null ? 6 : costTypeAccountMap.get(costAccountId).getInt("costtype.currency.amtprecision");
                        long costTypeId = billCostTypeMap.get(info.getLong("id"));
                        costTypeIds.add(costTypeId);
                        long entryId = entry.getLong("id");
                        boolean stdAmtHasNotZero = false;
                        for (Map.Entry<Long, Long> subEleEleEnt : subEleEleMap.entrySet()) {
                            long costElementId = subEleEleEnt.getValue();
                            long costSubElementId = subEleEleEnt.getKey();
                            String subEleType = subElesTypeMap.get(costSubElementId);
                            BigDecimal standardcost = BigDecimal.ZERO;

                            BigDecimal[] unitStdCost = new BigDecimal[1];
                            unitStdCost[0] = BigDecimal.ZERO;
                            // For non-balance business types only type "005" subelements get a
                            // row. The other subelements get no standard row, are not passed to
                            // handleEntryStd, and are left out of the completion step.
                            if (notUpdBalance) {
                                String gatherSubEle1 = "005";
                                if (!gatherSubEle1.equals(subEleType)) {
                                    continue;
                                }

                                standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision,
                                        costTypeId, bookdate, entry, costElementId, costSubElementId,
                                        unitStdCost);
                                handleEntryStd(entryId, null, costSubElementId, subEleType, standardcost, true);
                            } else {
                                standardcost = getStdCost(entryStandardCostMap, paramList, amtPrecision,
                                        costTypeId, bookdate, entry, costElementId, costSubElementId,
                                        unitStdCost);
                                handleEntryStd(entryId, null, costSubElementId, subEleType, standardcost, false);
                            }

                            // 任一成本科目单位标准成本非零
                            if (unitStdCost[0].compareTo(BigDecimal.ZERO) != 0) {
                                stdAmtHasNotZero = true;
                            }
                        }

                        // 分录所有成本科目单位标准成本均为零，记录零成本物料
                        if (!stdAmtHasNotZero && !notUpdBalance) {
                            long matId = entry.getLong("material_id");
                            allStdCostZeroMatIds.add(matId);
                            Long bizBillId = info.getLong("bizbillid");
                            bizBillIdCostTypeMatIdsMap.putIfAbsent(bizBillId, new HashMap<Long, Set<Long>>(16));
                            Map<Long, Set<Long>> costTypeMatIdsMap = bizBillIdCostTypeMatIdsMap.get(bizBillId);
                            costTypeMatIdsMap.putIfAbsent(costTypeId, new HashSet<Long>(16));
                            costTypeMatIdsMap.get(costTypeId).add(matId);
                            entryIdMatIdMap.put(entryId, matId);
                        }
                    }
                }
            }
            // Called once per record with that record's maps. Messages are keyed by business bill
            // id, and the material set passed in also holds materials collected from earlier
            // records.
            checkAllStdCostZero(allStdCostZeroMatIds, bizBillIdCostTypeMatIdsMap, costTypeIds, entryIdMatIdMap, costAccountId);
        }
        Map<Long, Set<Long>> entryIdSubEleIdsMap =
                DiffSubelementsHelper.buildEntryIdSubEleIdsMap(paramList, 2, 4,
                        new int[] {0, 1});
        DiffSubelementsHelper.completeCostRecordSubentryDyc(Arrays.asList(infos), entryIdSubEleIdsMap);
        cacheDetailDyc();
        // Writes the standard unit and total onto each detail row. Zero rows are written too, so a
        // subelement without a matched price ends with zero standard.
        for (Object[] param : paramList) {
            Object unitStdCost = param[0];
            Object stdCost = param[1];
            Object entryId = param[2];
            Object subEle = param[4];
            DynamicObject detailDyc = entryDetailMap.get(entryId + "," + subEle);
            if (detailDyc == null) {
                continue;
            }
            detailDyc.set("sub_unitstandardcost", unitStdCost);
            detailDyc.set("sub_standardcost", stdCost);
        }

        //设置标准成本id
        if (!entryMatCostIdMap.isEmpty()) {
            for (Map.Entry<Long, Long> entry : entryMatCostIdMap.entrySet()) {
                Long entryid = entry.getKey();
                Long matCostId = entry.getValue();
                DynamicObject entryDy = entryMap.get(entryid);
                if (entryDy != null) {
                    entryDy.set("matcostid", matCostId);
                    String costpricesource = entryDy.getString("costpricesource");
                    // Only the last segment of the entry's stored source is checked, both for a
                    // disassembly adjustment and for the get-cost specification.
                    costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                    String bizEntityObject = entrybizEntityObjectMap.get(entryid);
                    if(CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)){
                        //拆卸平价调整不需要设置指定成本
                        continue;
                    }
                    // 成本来源为取价获得的，不设置标准成本指定
                    if(StringUtils.isEmpty(costpricesource) || !costpricesource.contains(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue())){
                        entryDy.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getValue()));
                        entryDy.set("designatedcost", CostPriceSourceTypeEnum.STAND_COST_SPECIFICATION.getDesignated());
                    }
                }
            }
        }
    }

    /**
     * Returns the basedata id: the raw property value when it is a non-zero Long, otherwise the
     * "_id" field. Example: a raw value of 0L falls back to invscheme_id.
     */
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }

    /**
     * Indexes entries and their cost-element detail rows across this.recordDycs. It also records
     * entries of IN records whose bizentityobject id is "im_transinbill" and whose datatype is
     * "A"; handleActualCost leaves these out of standard-to-actual copying.
     */
    private void cacheDetailDyc() {
        DynamicObjectCollection detailColl = new DynamicObjectCollection();
        for (DynamicObject recDyc : this.recordDycs) {
            String calbilltype = recDyc.getString("calbilltype");
            String bizentityobjectName = null;
            DynamicObject bizentityobject = recDyc.getDynamicObject("bizentityobject");
            if(bizentityobject != null){
                bizentityobjectName = bizentityobject.getString("id");
            }
            String datatype = recDyc.getString("datatype");
            DynamicObjectCollection entryDycs = recDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                Long entryId = entryDyc.getLong("id");
                entryMap.put(entryId, entryDyc);
                //调入单A单
                if("IN".equals(calbilltype)
                        && "im_transinbill".equals(bizentityobjectName)
                        &&  "A".equals(datatype)){
                    transInEntryIds.add(entryId);
                }
                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
                detailColl.addAll(subEntryDycs);
            }
        }

        int cSize = detailColl.size();
        this.detailMap = new HashMap<>(cSize);
        for (DynamicObject detail : detailColl) {
            // The parent entry's primary key is used as the entry id. A detail whose key is
            // already indexed is skipped, so repeated calls add only the rows that were not
            // indexed before.
            long entryId = (Long) ((DynamicObject) detail.getParent()).getPkValue();
            if (this.entryDetailMap.containsKey(entryId + "," + detail.getLong("costsubelement_id"))) {
                continue;
            }
            if (detailMap.containsKey(entryId)) {
                detailMap.get(entryId).add(detail);
            } else {
                List<DynamicObject> list = new ArrayList<>(16);
                list.add(detail);
                detailMap.put(entryId, list);
            }
            entryDetailMap.put(entryId + "," + detail.getLong("costsubelement_id"), detail);
        }
    }


    /**
     * 根据成本类型判断物料是不是存在零成本的情况
     * @param allStdCostZeroMatIds 本次最终计算标准后金额为零的物料
     * @param bizBillIdCostTypeMatIdsMap 存放每个单据的零成本情况，外层key是单据id，value中key是零成本的成本类型id
     * @param costTypeIds 本次计算单据的成本类型
     * @param entryIdMatIdMap 分录id和物料id的map
     * @param costAccountIdParam 成本账簿id
     */
    private void checkAllStdCostZero(Set<Long> allStdCostZeroMatIds, Map<Long, Map<Long, Set<Long>>> bizBillIdCostTypeMatIdsMap,
                                     Set<Long> costTypeIds, Map<Long, Long> entryIdMatIdMap, Long costAccountIdParam) {
        // Material numbers of the zero-cost materials, used in the message text.
        QFilter materialFilter = new QFilter("id", "in", allStdCostZeroMatIds);
        Map<Long, String> materialNumMap = new HashMap<>(16);
        try (DataSet materialDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                "id,number", materialFilter.toArray(), null)) {
            for (Row row : materialDS) {
                Long matId = row.getLong("id");
                String number = row.getString("number");
                materialNumMap.put(matId, number);
            }
        }

        Map<Long, String> costTypeNameMap = new HashMap<>(16);
        Map<Long, String> costTypeNumMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
            Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
            for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
                Long costtypeId = mapEntry.getKey();
                // Cost types of the zero-cost entries are added to the caller's costTypeIds set
                // before names and numbers are queried, so that every cost type in a message can
                // be resolved.
                costTypeIds.add(costtypeId);
            }
        }
        QFilter costTypef = new QFilter("id", "in", costTypeIds);
        try (DataSet costTypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costtype",
                "id,name,number", costTypef.toArray(), null)) {
            for (Row row : costTypeDs) {
                Long costType = row.getLong("id");
                String name = row.getString("name");
                String number = row.getString("number");
                costTypeNameMap.put(costType, name);
                costTypeNumMap.put(costType, number);
            }
        }

        // The first id in set iteration order. It is used both for the dimension service call and
        // for the link filter, so when there are several cost types only this one drives them.
        Long firstCosttypeId = costTypeIds.isEmpty() ? null : costTypeIds.iterator().next();
        List<Long> allMatIdList = new ArrayList<>(allStdCostZeroMatIds);

        Map<Long, String> dimensionMap = null;
        if (firstCosttypeId != null && !allMatIdList.isEmpty()) {
            try {
                // Dimension descriptions come from the cad app's MatCostInfoPriceService through
                // DispatchServiceHelper. On failure the error is logged, dimensionMap stays null,
                // and messages show bare material numbers.
                dimensionMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(
                        "macc", "cad", "MatCostInfoPriceService", "getMaterialDimension",
                        new Object[] { firstCosttypeId, allMatIdList });
            } catch (Exception e) {
                logger.warn("getMaterialDimension error", e);
            }
        }

        // Display labels for the known dimension keys. An unknown key is printed as it stands.
        Map<String, String> dimNameMap = new HashMap<>(8);
        dimNameMap.put("configuredcode", ResManager.loadKDString("配置号", "CostRecordCostHandle_1", "fi-cal-business", new Object[0]));
        dimNameMap.put("tracknumber", ResManager.loadKDString("跟踪号", "CostRecordCostHandle_2", "fi-cal-business", new Object[0]));
        dimNameMap.put("assist", ResManager.loadKDString("辅助属性", "CostRecordCostHandle_3", "fi-cal-business", new Object[0]));
        dimNameMap.put("lot", ResManager.loadKDString("批号", "CostRecordCostHandle_4", "fi-cal-business", new Object[0]));
        dimNameMap.put("project", ResManager.loadKDString("项目号", "CostRecordCostHandle_5", "fi-cal-business", new Object[0]));
        dimNameMap.put("wbs", ResManager.loadKDString("WBS号", "CostRecordCostHandle_6", "fi-cal-business", new Object[0]));

        // Assist values of the reported entries are parsed as Long ids and resolved to display
        // names in one call. Values that cannot be parsed, and the value 0, are skipped.
        Set<Long> auxptyIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> eidEntry : entryIdMatIdMap.entrySet()) {
            DynamicObject entryObj = entryMap.get(eidEntry.getKey());
            if (entryObj != null) {
                Object assistVal = entryObj.get("assist");
                if (assistVal != null && !"0".equals(String.valueOf(assistVal))) {
                    try {
                        auxptyIds.add(Long.parseLong(String.valueOf(assistVal)));
                    } catch (Exception ignored) {}
                }
            }
        }
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        if (!auxptyIds.isEmpty()) {
            try {
                auxValueNameMap = DiffAllocationCheckHelper.getAuxValueNameMap(auxptyIds);
            } catch (Exception e) {
                logger.warn("getAuxValueNameMap error", e);
            }
        }

        //组装提示信息
        for (Map.Entry<Long, Map<Long, Set<Long>>> bizBillMapEntry : bizBillIdCostTypeMatIdsMap.entrySet()) {
            Long bizBillId = bizBillMapEntry.getKey();
            Map<Long, Set<Long>> costTypeMatIdsMap = bizBillMapEntry.getValue();
            StringBuilder msg = new StringBuilder();
            for (Map.Entry<Long, Set<Long>> mapEntry : costTypeMatIdsMap.entrySet()) {
                Long costtypeId = mapEntry.getKey();
                Set<Long> materialIds = mapEntry.getValue();
                String costTypeName = costTypeNameMap.get(costtypeId);
                String costTypeNum = costTypeNumMap.get(costtypeId);
                costTypeNum = costTypeNum == null ? "" : costTypeNum;
                costTypeName = costTypeName == null ? "" : costTypeName;
                // A null or zero cost type id means no cost type was found, so the message names
                // the cost account instead of listing materials.
                if (null == costtypeId || costtypeId == 0L) {
                    // 无成本类型：提示成本账簿未匹配到成本类型
                    Set<String> matNames = new HashSet<>(16);
                    for (Long matId : materialIds) {
                        matNames.add(materialNumMap.get(matId));
                    }
                    DynamicObject costAccInfo = BusinessDataServiceHelper.loadSingleFromCache(costAccountIdParam, "cal_bd_costaccount", "id,number,name");
                    String costAccDisplay = costAccInfo != null
                            ? new StringBuilder(costAccInfo.getString("name")).append("(")
                            .append(costAccInfo.getString("number")).append(")").toString() : "";
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未找到匹配的成本类型。请到“财务云>存货核算>基础配置>核算配置>成本类型与组织对应表”菜单下维护相应的成本类型数据。",
                            "SyncBizBill4AuditServiceProcess_32", "fi-cal-business", new Object[0]), costAccDisplay);
                    msg.append(errorMsg);
                    continue;
                }
                List<String> matDescs = new ArrayList<>(16);
                // Each material is described as its number followed by ",label:value" for every
                // dimension except material. The values come from the first reported entry with
                // that material. Example: material N with lot L gives "N,<lot label>:L".
                for (Long matId : materialIds) {
                    String materialNum = materialNumMap.get(matId);
                    StringBuilder dimDesc = new StringBuilder(materialNum);
                    String dimStr = dimensionMap != null ? dimensionMap.get(matId) : null;
                    if (dimStr != null && !dimStr.isEmpty()) {
                        DynamicObject entryObj = null;
                        for (Map.Entry<Long, Long> eidEntry : entryIdMatIdMap.entrySet()) {
                            if (eidEntry.getValue().equals(matId)) {
                                entryObj = entryMap.get(eidEntry.getKey());
                                if (entryObj != null) {
                                    break;
                                }
                            }
                        }
                        if (entryObj != null) {
                            for (String dim : dimStr.split(",")) {
                                dim = dim.trim();
                                String dimName = dimNameMap.getOrDefault(dim, dim);
                                if ("material".equals(dim)) {
                                    continue;
                                }
                                String dimValue = "";
                                try {
                                    if ("assist".equals(dim)) {
                                        Object v = entryObj.get(dim);
                                        if (v != null && !"0".equals(String.valueOf(v))) {
                                            Long auxId = Long.parseLong(String.valueOf(v));
                                            dimValue = auxValueNameMap.getOrDefault(auxId, String.valueOf(v));
                                        }
                                    } else {
                                        DynamicObject dimObj = entryObj.getDynamicObject(dim);
                                        dimValue = dimObj == null ? "" : dimObj.getString("number");
                                    }
                                } catch (Exception ex) {
                                    logger.warn("get dimension value error: " + dim, ex);
                                }
                                if (!dimValue.isEmpty()) {
                                    dimDesc.append(",").append(dimName).append(":").append(dimValue);
                                }
                            }
                        }
                    }
                    matDescs.add(dimDesc.toString());
                }
                if (!matDescs.isEmpty()) {
                    // Descriptions of all materials under one cost type are joined with " ; " into
                    // a single message.
                    String matInfo = String.join(" ; ", matDescs);
                    String errorMsg = String.format(ResManager.loadKDString("物料“%1$s”没有找到标准成本，请联系成本会计在“管理会计云>标准成本核算>产品成本估算>价格管理>物料成本信息”菜单下维护该物料在成本类型为“%2$s”下的标准成本",
                            "SyncBizBill4AuditServiceProcess_31", "fi-cal-business", new Object[0]), matInfo,
                            new StringBuilder().append(costTypeNum).append(" (").append(costTypeName).append(")").toString());
                    msg.append(errorMsg);
                }
            }
            if (msg.length() > 0) {
                // The error has type "3" and links to the cad_matcostinfo list filtered by
                // firstCosttypeId. putIfAbsent keeps any message stored earlier for the same bill.
                LogLinkInfo linkInfo = new LogLinkInfo("cad_matcostinfo", "cal", "list",
                        new StringBuilder().append("{\"costtype\":").append(firstCosttypeId).append("}").toString());
                errMap.putIfAbsent(bizBillId, new SynBillErrInfo("3", msg.toString(), linkInfo));
            }
        }
    }


    /**
     * Both sets receive the ids whose isforwardamount is true, loaded through the cache. The
     * standard-cost passes use them as the scheme and type filters.
     */
    private void cacheInvSchemeAndInvTypeInfos() {
        // 参与成本计算的库存事务
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        MainEntityType invSchemeEntityType =
                EntityMetadataCache.getDataEntityType("im_invscheme");
        DynamicObject[] invSchemeDycs = BusinessDataServiceHelper
                .loadFromCache(invSchemeEntityType, invSchemeFilter.toArray()).values()
                .toArray(new DynamicObject[0]);
        for (DynamicObject dynamicObject : invSchemeDycs) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }

        //获取参与成本计算的库存类型
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        MainEntityType invTypeEntityType =
                EntityMetadataCache.getDataEntityType("bd_invtype");
        DynamicObject[] invTypeDycs = BusinessDataServiceHelper
                .loadFromCache(invTypeEntityType, invTypeFilter.toArray()).values()
                .toArray(new DynamicObject[0]);
        for (DynamicObject dynamicObject : invTypeDycs) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * 若是单据审核时间与单据业务日期是同一天，则传业务日期+单据的时分秒，否则传业务日期的最后一刻
     */
    public static Date getStandardCostDate(Date auditdate, Date bookdate) {
        if (null != auditdate && null != bookdate) {
            if (DateUtils.isTheSameDay(auditdate, bookdate)) {
                //取当天起始时间
                bookdate = DateUtils.getDayStartTime(bookdate);

                int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
                int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
                int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bookdate);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                bookdate = calendar.getTime();
            } else {
                //取当天结束时间
                bookdate = DateUtils.getDayEndTime(bookdate);
            }

            return bookdate;
        }
        // When either date is null, auditdate is returned unchanged, and it may itself be null.
        return auditdate;
    }

    /**
     * Reads the isgetstdcost parameter once per calculation org and serves later calls from
     * calOrgIdIsGetStdCostMap.
     */
    private Boolean getSysParamsIsGetStdCost(Long calOrgId) {
        Boolean result = calOrgIdIsGetStdCostMap.get(calOrgId);
        if (result == null) {
            result = (Boolean) ParamsHelper.getAppParam(calOrgId, "isgetstdcost");
            calOrgIdIsGetStdCostMap.put(calOrgId, result);
        }
        return result;
    }

    /**
     * Besides loading the enablestandardcost flags, this records every entry's business entity id
     * and the last segment of its cost price source, taken before any step changes them.
     */
    private void cacheAcctEnableStandCostMap(DynamicObject[] recordDycs) {
        Set<Object> costAccountIds = new HashSet<>(16);
        for (DynamicObject info : recordDycs) {
            costAccountIds.add(info.get("costaccount_id"));
            // 缓存分录的业务单据实体与成本价格来源
            String bizentityobject = info.getString("bizentityobject_id");
            DynamicObjectCollection entryDycs = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                Long entryId = entryDyc.getLong("id");
                String costpricesource = entryDyc.getString("costpricesource");
                costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                entrybizEntityObjectMap.put(entryId, bizentityobject);
                entryBizCostPriceSourceMap.put(entryId, costpricesource);
            }
        }

        QFilter acctf = new QFilter("id", "in", costAccountIds);

        MainEntityType costAccountEntityType =
                EntityMetadataCache.getDataEntityType("cal_bd_costaccount");
        DynamicObject[] costAccountDycs = BusinessDataServiceHelper
                .loadFromCache(costAccountEntityType, acctf.toArray()).values()
                .toArray(new DynamicObject[0]);
        for (DynamicObject costAccountDyc : costAccountDycs) {
            Long id = costAccountDyc.getLong("id");
            Boolean enableStandCost = costAccountDyc.getBoolean("enablestandardcost");
            enableStandCostMap.put(id, enableStandCost);
        }
    }

    /**
     * 获取标准成本
     */
    private BigDecimal getStdCost(Map<String, Object[]> entryStandardCostMap,
            List<Object[]> paramList, int amtPrecision, long costTypeId, Date bookdate,
            DynamicObject entry, long costElementId, long costSubElementId,
            BigDecimal[] unitStdCost) {
        // Example: unit price 12.5, baseqty 3 and precision 2 give 37.50. A row is appended even
        // when no price is found, with zeros, so the pair is still passed to the completion step
        // and its detail gets zero standard.
        BigDecimal standardcost;// 总额
        BigDecimal unitStandardCost = BigDecimal.ZERO; // 单价
        long entryId = entry.getLong("id");
        String entryMatSubKey = entryId + "|" + costElementId + "|" + costSubElementId;
        standardcost = BigDecimal.ZERO;
        // 有对应标准单价时按基本数量计算标准成本
        if (entryStandardCostMap.containsKey(entryMatSubKey)) {
            unitStandardCost = (BigDecimal) (entryStandardCostMap.get(entryMatSubKey)[0]);
            if (unitStandardCost == null) {
                unitStandardCost = BigDecimal.ZERO;
            }
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            standardcost = unitStandardCost.multiply(baseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
            unitStdCost[0] = unitStandardCost;
        }
        paramList.add(new Object[] {unitStandardCost, standardcost, entryId, costElementId,
                costSubElementId});
        return standardcost;
    }

    /**
     * 汇总分录物料科目的标准成本，并记录分录的物料、非物料成本科目
     */
    private void handleEntryStd(long entryId, DynamicObject detail, long costSubElementId,
            String subEleType, BigDecimal standardcost, boolean notUpdBalance) {
        // Example: two type "001" subelements with totals 30 and 20 leave 50 in
        // entryMatEleStdAmtMap for the entry, and both subelement ids in entryMatSubElesMap.
        String gatherSubEle = "001";
        if (notUpdBalance) {
            gatherSubEle = "005";
        }
        // 直接消耗的物料成本
        if (gatherSubEle.equals(subEleType)) {
            BigDecimal matEleAmount = entryMatEleStdAmtMap.get(entryId);
            if (matEleAmount != null) {
                entryMatEleStdAmtMap.put(entryId, matEleAmount.add(standardcost));
            } else {
                entryMatEleStdAmtMap.put(entryId, standardcost);
            }

            entryMatSubElesMap.putIfAbsent(entryId, new HashSet<>(16));
            entryMatSubElesMap.get(entryId).add(costSubElementId);
        } else if (!notUpdBalance) {
            entryNotMatSubElesMap.putIfAbsent(entryId, new HashSet<>(16));
            entryNotMatSubElesMap.get(entryId).add(costSubElementId);
        }
    }

    /**
     * 实际成本为零或等于物料标准成本时，实际成本取标准成本
     */
    private boolean matZeroStd2Act(List<Object[]> matStd2ActParamList, String entityNum,
            BigDecimal actualCost, long entryId) {
        // Example: actual 100 with a material standard sum of 100 queues only the other
        // subelements; actual 0 queues the other subelements and the gathered ones. Purchase and
        // outsourcing-in bills are never queued.
        boolean isUpdateFlag = false;
        // 采购、委外入库的单据不做标准转实际处理
        if (purOutSourceBills.contains(entityNum)) {
            return isUpdateFlag;
        }

        BigDecimal matEleAmt = entryMatEleStdAmtMap.get(entryId);
        boolean matStdEqualAct = matEleAmt != null && actualCost.compareTo(matEleAmt) == 0;
        Set<Long> notMatSubEles = entryNotMatSubElesMap.get(entryId);
        boolean actAmtZero = actualCost.compareTo(BigDecimal.ZERO) == 0;

        boolean setStd2Act = matStdEqualAct || actAmtZero;
        // 当计算后的实际成本等于物料要素的标准成本、实际成本总额=0，则非物料部分的实际取标准
        if (setStd2Act && notMatSubEles != null) {
            for (Long notMatSubEle : notMatSubEles) {
                matStd2ActParamList.add(new Object[] {entryId, notMatSubEle});
                isUpdateFlag = true;
            }
        }

        // 实际成本总额=0时，物料要素部分也赋值实际=标准
        Set<Long> matSubEles = entryMatSubElesMap.get(entryId);
        if (actAmtZero && matSubEles != null) {
            for (Long matSubEle : matSubEles) {
                matStd2ActParamList.add(new Object[] {entryId, matSubEle});
                isUpdateFlag = true;
            }
        }
        return isUpdateFlag;
    }

    /**
     * Lets the caller share its own error map. Messages written afterwards go into the caller's
     * map.
     */
    public void setErrMap(Map<Long, SynBillErrInfo> errMap) {
        this.errMap = errMap;
    }

    public Map<Long, SynBillErrInfo> getErrMap() {
        return this.errMap;
    }

    /**
     * Joins the default subelements of type 002 or 005 that have syncflag "1" with the element
     * detail table to get {subelement id, element id} per type. When several rows share a type,
     * the last row read wins.
     */
    private Map<String, Long[]> getDefaultSubElementTypeMap() {
        Map<String, Long[]> subElementTypeMap = new HashMap<>(16);
        // 获取类型为002、005的默认成本科目
        QFilter defaultf = new QFilter("defaultvalue", "=", Boolean.TRUE);
        QFilter subTypef = new QFilter("type", "in", new String[] {"002", "005"});
        QFilter q = new QFilter("syncflag", "=", "1");

        // 成本科目库查询
        DataSet subElementDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cad_subelement", "id,type",
                new QFilter[] {defaultf, subTypef, q}, null);
        // 成本科目与成本要素对应表
        DataSet detailDs =
                QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                        "cad_elementdetail", "element,subelement", null, null);
        // 两表联动求出对应的成本科目与成本要素的ID
        try (DataSet subElementTypeDs = subElementDs.join(detailDs).on("id", "subelement")
                .select(new String[] {"id", "type"},
                        new String[] {"element"}).finish()) {
            for (Row row : subElementTypeDs) {
                subElementTypeMap.put(row.getString("type"),
                        new Long[] {row.getLong("id"), row.getLong("element")});
            }
        }
        return subElementTypeMap;
    }

    /**
     * Queues fee and process actual rows for entries calculated by element. The fee row is added
     * when the fee total is non-zero, and the process row when the unit process cost is non-zero.
     * Without a default subelement of that type, the amount is not queued.
     */
    private void syncSubEleActCost(List<Object[]> actualParamList,
            Map<String, Long[]> subElementTypeMap, DynamicObject entry, long entryId) {
        //外购费用
        BigDecimal feeCost = entry.getBigDecimal("fee");
        BigDecimal feeUnitActualCost = entry.getBigDecimal("unitfee");
        if (feeCost.compareTo(BigDecimal.ZERO) != 0) {
            Long[] feeSubElement = subElementTypeMap.get("002");
            if (feeSubElement != null) {
                actualParamList.add(new Object[] {feeUnitActualCost, feeCost, entryId,
                        feeSubElement[1], feeSubElement[0]});
            }
        }

        //外购加工费,外协加工费
        BigDecimal processCost = entry.getBigDecimal("processcost");
        BigDecimal processUnitActualCost = entry.getBigDecimal("unitprocesscost");
        if (processUnitActualCost.compareTo(BigDecimal.ZERO) != 0) {
            Object[] processSubElement = subElementTypeMap.get("005");
            if (processSubElement != null) {
                actualParamList.add(new Object[] {processUnitActualCost, processCost, entryId,
                        processSubElement[1], processSubElement[0]});
            }
        }
    }

    /**
     * Loads the type of every subelement with syncflag "1" through the cache. Keys are primary
     * keys cast to Long.
     */
    private void cacheSubElesType() {
        QFilter q = new QFilter("syncflag", "=", "1");
        Map<Object, DynamicObject> subEleDycs =
                BusinessDataServiceHelper.loadFromCache(
                        EntityMetadataCache.getDataEntityType("cad_subelement"), new QFilter[] {q});
        for (DynamicObject subEleDyc : subEleDycs.values()) {
            subElesTypeMap.put((Long) subEleDyc.getPkValue(), subEleDyc.getString("type"));
        }
    }

    /**
     * Returns the map that the cost-type lookups filled for records without a cost type.
     */
    public Map<Long, SynBillErrInfo> getNoCostTypeErrMap() {
        return this.noCostTypeErrMap;
    }


    /**
     * 按成本价格参数取价，并记录分录的成本价格来源
     * @param costRecordMap 业务单据id与成本记录的对应
     * @param entryCostPriceSourceMap 存入分录的成本价格来源
     * @return 是否已保存成本记录
     */
    private boolean handleCostPriceScheme(Map<Long, Set<DynamicObject>> costRecordMap,
                                      Map<Long, String> entryCostPriceSourceMap, Map<Long, Boolean> calByCostElementMap) {
        // Returns false at once when there are no records, or when no calculation org needs
        // pricing.
        boolean isSubmitSave = false;
        if (costRecordMap == null || costRecordMap.isEmpty()) {
            return isSubmitSave;
        }
        //最大业务日期
        Date maxBookDate = null;
        Set<Long> calOrgIds = new HashSet<Long>(16);
        Set<Long> allCalOrgIds = new HashSet<Long>(16);
        Set<Long> bizBillIds = new HashSet<Long>(16);

        //获取成本价格参数需要分录基础数量
        Map<Long, BigDecimal> entryBaseQtyMap = new HashMap<Long, BigDecimal>(16);
        //获取成本价格参数需要本位币精度
        Map<Long, Integer> entryAmtPrecision = new HashMap<Long, Integer>(16);
        //保存成本来源
        Map<Long, String> entryIdCostPriceSorceStrMap = new HashMap<>(16);
        // Finds the latest bookdate and reads isgetprice once per calculation org. Example: bills
        // 10 and 11 with records in org 5, which needs pricing, both go into bizBillIds; bills
        // whose records are all in orgs without pricing do not.
        for (Map.Entry<Long, Set<DynamicObject>> mapEntry : costRecordMap.entrySet()) {
            Long bizBillId = mapEntry.getKey();
            Set<DynamicObject> infos = mapEntry.getValue();
            for (DynamicObject info : infos) {
                long orgId = info.getLong("calorg_id");
                Date bookDate = info.getDate("bookdate");
                if (maxBookDate == null) {
                    maxBookDate = bookDate;
                } else {
                    if (bookDate.after(maxBookDate)) {
                        maxBookDate = bookDate;
                    }
                }
                if (allCalOrgIds.add(orgId)) {
                    //核算组织没有被添加过，判断需不需要走取价
                    boolean isGetPrice = (Boolean) ParamsHelper.getAppParam(orgId, "isgetprice");
                    if (isGetPrice) {
                        calOrgIds.add(orgId);
                        bizBillIds.add(bizBillId);
                    }
                } else {
                    // 当前核算组织已经存在，判断之前核算组织是否需要取价
                    if (calOrgIds.contains(orgId)) {
                        bizBillIds.add(bizBillId);
                    }
                }

                // Base quantity, currency precision and the full cost price source are captured
                // per entry. The pricing helper uses the first two; the source feeds the
                // isUpdateFromExpCalcute check after pricing.
                int amtPrecision = info.getInt("localcurrency.amtprecision");
                for (DynamicObject entryrow : info.getDynamicObjectCollection("entry")) {
                    entryBaseQtyMap.put(entryrow.getLong("id"), entryrow.getBigDecimal("baseqty"));
                    entryAmtPrecision.put(entryrow.getLong("id"), amtPrecision);
                    entryIdCostPriceSorceStrMap.put(entryrow.getLong("id"),entryrow.getString("costpricesource"));
                }
            }
        }

        //没有需要取价的核算组织
        if (calOrgIds.isEmpty()) {
            return isSubmitSave;
        }
        if(syncPrice){
            //同步价格时先保存成本记录
            DynamicObject[] dynamicObjects = costRecordMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()).toArray(new DynamicObject[0]);
            if(dynamicObjects.length > 0){
                SaveServiceHelper.save(dynamicObjects);
                isSubmitSave = true;
            }
        }

        //获取成本价格
        CostPrice4SyncBillHelper helper = new CostPrice4SyncBillHelper(bizBillEntityName, bizBillEntryKey, bizBillIds, calOrgIds, maxBookDate);
        // Retrieves prices for the selected bills and orgs up to the latest bookdate.
        List<CostPriceResultInfo> resultInfosTemp = helper.getCostPrice();
        //过滤拆卸平价调整的分录
        List<CostPriceResultInfo> resultInfos = new ArrayList<CostPriceResultInfo>(16);
        if(resultInfosTemp != null && resultInfosTemp.size() > 0){
            // Results for disassembly-adjusted entries are dropped here, so updateCostRecordCost
            // never writes them.
            for(CostPriceResultInfo resultInfo : resultInfosTemp){
                Long entryId = resultInfo.getEntryId();
                String costpricesource = entryBizCostPriceSourceMap.get(entryId);
                String bizEntityObject = entrybizEntityObjectMap.get(entryId);
                if(CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(bizEntityObject, costpricesource)){
                    continue;
                }
                resultInfos.add(resultInfo);
            }
        }

        // Receives only the filtered results, together with the per-entry quantities and
        // precisions.
        helper.updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, resultInfos);
        //取价成功的分录记录成本价格来源
        if (resultInfos != null && resultInfos.size() > 0) {
            for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
                boolean isSuccess = costPriceResultInfo.isSuccess();
                if (isSuccess) {
                    Long entryId = costPriceResultInfo.getEntryId();
                    String costpricesource = entryIdCostPriceSorceStrMap.get(entryId);
                    // 按取数逻辑更新成本来源的，不修改成本来源
                    boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(auditType, costpricesource);
                    if(isUpdateFromExpCalcute){
                        continue;
                    }
                    String priceobject = costPriceResultInfo.getPriceobject();
                    // Results whose priceobject is "C" are recorded as document-specified; every
                    // other successful result gets the get-cost specification.
                    if (!StringUtils.isEmpty(priceobject) && "C".equals(priceobject)) {
                        entryCostPriceSourceMap.put(entryId, CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
                    } else {
                        entryCostPriceSourceMap.put(entryId, CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue()));
                    }
                }
            }
        }
        return isSubmitSave;
    }

    public void setBizBillEntityName(String bizBillEntityName) {
        this.bizBillEntityName = bizBillEntityName;
    }

    public void setBizBillEntryKey(String bizBillEntryKey) {
        this.bizBillEntryKey = bizBillEntryKey;
    }

    /**
     * Groups the records by bizbillid. Records with the same business bill share one set.
     */
    private Map<Long, Set<DynamicObject>> getCostRecDycMap() {
        Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<>(16);
        for (DynamicObject item : this.recordDycs) {
            Long bizBillId = item.getLong("bizbillid");
            Set<DynamicObject> recordDycs = costRecordMap.computeIfAbsent(bizBillId, k -> new HashSet<>(16));
            recordDycs.add(item);
        }
        return costRecordMap;
    }

    /**
     * Must be set before handle. It controls both the save in handleCostPriceScheme and the
     * syncPrice check in handleActualCost.
     */
    public void setSyncPrice(boolean syncPrice) {
        this.syncPrice = syncPrice;
    }

    private  DynamicObject[] reLoadCostRecFromDb(boolean enableSyncPrice, Map<Long, String> entryCostPriceSourceMap){

        if(enableSyncPrice){
            List<Long> costRecIds = new ArrayList<Long>(16);
            for(DynamicObject costRecDyc : this.recordDycs){
                long costRecId = costRecDyc.getLong("id");
                costRecIds.add(costRecId);
            }
            // Reloads every record by id with the cal_costrecord_subentity type. Entries then get
            // the price source collected during pricing, and the designated value of the matching
            // enum when one is found.
            this.recordDycs = BusinessDataServiceHelper.load(costRecIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
            for(DynamicObject recDyc : this.recordDycs){
                DynamicObjectCollection entryDycs = recDyc.getDynamicObjectCollection("entry");
                for (DynamicObject entryDyc : entryDycs) {
                    Long entryId = entryDyc.getLong("id");
                    String costpricesource = entryCostPriceSourceMap.get(entryId);
                    if (StringUtils.isNotEmpty(costpricesource)) {
                        entryDyc.set("costpricesource", costpricesource);
                        CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costpricesource);
                        if (costPriceSourceTypeEnum != null) {
                            entryDyc.set("designatedcost", costPriceSourceTypeEnum.getDesignated());
                        }
                    }
                }
            }
        }

        return this.recordDycs;
    }

}
