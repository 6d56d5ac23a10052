/*
 * Turns opening-stock bills of the im_initbill entity into initial costing bills: one per bill,
 * owner and usable cost account, plus extra bills for profit centers of owners that have profit
 * centers enabled. doProcessor loads the enabled sync rules and source metadata through init, then
 * createInitCalBill applies each rule in turn, reading stored costing bills, mapping fields,
 * filtering bills, resolving owners and profit centers, checking cost accounts and filling head
 * objects keyed "billId,ownerId" or "billId,profitCenterId". After all rules, each head is copied
 * once per cost account into cal_initbill records, which are checked, saved and optionally
 * submitted and audited. Errors collect in the shared errMap, keyed by business bill id, and are
 * reported in doProcessor's finally block; a bill id in errMap at save time keeps all of its
 * costing bills out of the save.
 */
package kd.fi.cal.business.process.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.common.constant.BillTypeConstants;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * <p>
 * 描述：根据期初单据生成初始核算单
 */
public class CreateInitCalBillProcess extends AbstractBizProcessor {
    // 获取LOG
    private static final Log logger = LogFactory.getLog(CreateInitCalBillProcess.class);
    /**
     * Columns read for each sync rule by getCalBillRules; the fieldmap rows feed getFieldMapping
     * and dealExFieldSet, filter_tag feeds the bill filter and errortip is read in
     * createInitCalBill.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";
    /**
     * Columns read for cost accounts in getAllCostAccount; newInitCalBill later takes calorg,
     * calpolicy.currency and calpolicy.exratetable from these rows.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";
    /**
     * Cache of usable cost accounts per owner id, filled lazily by getAllCostAccount and never
     * cleared, so one query runs per owner; later steps call get() on it and expect a list for
     * every owner that went through getAllCostAccount.
     */
    private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(32);// 成本账簿
    /**
     * Profit center id to its cost accounts, replaced as a whole each time initProfitCenterParams
     * runs, that is once per rule.
     */
    private Map<Long, Set<DynamicObject>> profitCentercostAccountMap = new HashMap<>(32);// 利润中心对应的成本账簿
    /**
     * Owner org id to the result of batchEnableCalProfitCenter; verifyProfitCenterCostAccount
     * raises its missing-account error only when this is true for the owner.
     */
    private Map<Long, Boolean> orgIdCalProfitCenterMap = new HashMap<>(16);// 组织是否启用利润中心核算

    /**
     * Profit center id to the cal flag read from bd_profitcentermapping;
     * verifyProfitCenterCostAccount treats an id missing here the same as a true flag.
     */
    private Map<Long, Boolean> profitcenterCalMap = new HashMap<>(16);
    /**
     * Profit center numbers, used only to fill the profit-center error messages.
     */
    private Map<Long, String> profitcenterNumberMap = new HashMap<>(16);
    /**
     * Profit centers found on cost accounts with status C and enable 1; it is added to by every
     * rule and never cleared.
     */
    private Set<Long> accounTexistProfitcenterIds = new HashSet<>(16);

    /**
     * CalBillInfo per costing entity number, reset by init and filled on demand by getCalBillInfo.
     */
    private Map<String, CalBillInfo> calbilltypemap;
    /**
     * Used by getFieldMapping to find source properties and by getValidEntrys to turn the rule
     * filter into a query filter.
     */
    private MainEntityType bizbillentitytype;// 库存单据的实体
    private String bizbillentityname;// 库存单据标识
    /**
     * Resolved from the rules by SynBizBillHelper; serves as the prefix of entry field keys and as
     * the fallback for the entry id column.
     */
    private String bizbillentrykey; // 需要遍历取值的入口
    /**
     * The bos_entityobject row of the source entity, written to every costing bill head as
     * bizentityobject.
     */
    private DynamicObject bizEntityObject;

    /**
     * Extension-field names per costing bill, put by setEntry for each entry row it adds.
     */
    private Map<Long, Set<String>> exFieldMap = new HashMap<>(32);// 扩展字段启用记录
    /**
     * A later put for the same bill id replaces the earlier error, so only the last message per
     * bill is reported; the save step also skips any bill whose id is present here.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);// 记录生成过成的错误信息
    /**
     * Set from the isAuditCheck param; when true nothing is saved, submitted or audited,
     * bill-status errors from the filter check are dropped and the rule filter also accepts status
     * B.
     */
    private boolean isAuditCheck = false;

    /**
     * Enabled sync rules for the source entity, loaded by init; when this is empty
     * createInitCalBill records a configuration error for every bill and stops.
     */
    private Collection<DynamicObject> rules = new HashSet<>(16);
    /**
     * Owner org id to the result of batchEnableProfitCenter; entries whose owner maps to true are
     * also handled as profit-center entries through the billentry.profitcenter field.
     */
    private Map<Long, Boolean> orgIdProfitCenterMap = new HashMap<>(16);// 组织是否启用利润中心

    /**
     * Only a non-empty batch whose first bill is im_initbill is processed, and the first bill's
     * entity name stands for the whole batch. Errors are handed to addErrorMsg in finally, so they
     * are reported even when a KDBizException leaves this method from the field mapping or from
     * submit and audit.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        if (bizBills == null || bizBills.length < 1) {
            return;
        }
        bizbillentityname = bizBills[0].getDataEntityType().getName();
        if (!"im_initbill".equals(bizbillentityname)) {
            return;
        }
        // The value is cast to Boolean, so when the key is present it must hold a Boolean.
        if (params != null && params.containsKey("isAuditCheck")) {
            isAuditCheck = (Boolean) params.get("isAuditCheck");
        }
        try {
            DynamicObject bizBill = bizBills[0];
            if (bizBill == null) {
                throw new KDBizException(
                        ResManager.loadKDString("业务单据不存在或已被删除，系统中没有对应的核算成本记录。此类情况无需处理，可以忽略该提示，继续执行其他操作即可。",
                                "SyncBizBill4AuditServiceProcess_0", "fi-cal-business", new Object[0]));
            }

            // init must run before createInitCalBill, because it sets the metadata, rules, entry
            // key and bizEntityObject that every later step reads.
            init(bizBill);

            if (!"im_initbill".equals(this.bizbillentityname)) {
                return;
            }

            createInitCalBill(bizBills);
        } finally {
            if (!errMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Builds and saves the initial costing bills for the batch. Rules run one after another on the
     * shared idSet, so a bill dropped by one rule's filter or checks is not queried by later
     * rules. Heads from all rules gather in ownerMapCalBill and profitcenterMapCalBill and are
     * turned into cal_initbill records only after the rule loop.
     */
    private void createInitCalBill(DynamicObject[] bizBills) {
        // Each bill gets the same configuration error, linked to the rule list filtered by the
        // source entity, and nothing else runs.
        if (rules.isEmpty()) {// 核算单据不存在或者没有配置生单规则
            String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(bizbillentityname).getDisplayName()
                    .getLocaleValue();
            String msg = String.format(ResManager.loadKDString(
                    "%1$s没有进行核算字段映射配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下维护。",
                    "SyncBizBill4AuditServiceProcess_1", "fi-cal-business", new Object[0]), bizEntityDisplayName);
            for (DynamicObject info : bizBills) {
                LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list",
                        "{\"sourcebill\":\"" + bizbillentityname + "\"}");
                errMap.put(info.getLong("id"), new SynBillErrInfo("5", msg, linkInfo));
            }
            return;
        }
        // idSet is the working set of bills still eligible; each failing check removes its bill
        // from it.
        int bizSize = bizBills.length;
        Set<Long> idSet = new HashSet<>(bizSize);
        for (DynamicObject info : bizBills) {
            idSet.add(info.getLong("id"));
        }
        if (idSet.isEmpty()) {
            return;
        }
        // Key "billId,ownerId" to the head built from that owner's entries of the bill.
        Map<String, DynamicObject> ownerMapCalBill = new HashMap<>(bizSize);// 单据ID,货主
        // Key "billId,profitCenterId" to the extra head built for entries of owners with profit
        // centers enabled.
        Map<String, DynamicObject> profitcenterMapCalBill = new HashMap<>(bizSize);// 单据ID,利润中心
        // Cost account id to its start period, filled by the verify steps and read by
        // newInitCalBill.
        Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(16);
        Map<Long, DynamicObject> ownerMap = new HashMap<>(16);
        // Cost account id to whether it has ended initialization, cached across bills by the
        // verify steps.
        Map<Long, Boolean> AccEndInitMap = new HashMap<>(16);
        // Bill id to the owner ids on its valid entries, accumulated over all rules.
        Map<Long, Set<Long>> billOwnerMap = new HashMap<>(bizSize);// 业务单据与货主
        // Bill id to how many costing bills are already stored for it, summed over the costing
        // entities of all rules.
        Map<Long, Integer> billcountsMap = new HashMap<>(bizSize);
        Map<Long, CostAccountInfo> costAcc2Std = new HashMap<>(16);// 成本账簿对应的核算标准
        // "bizBillId,costAccountId" pairs that already have a stored costing bill; new bills are
        // not made for these pairs.
        Set<String> existInitBill = new HashSet<>(bizSize);
        // New cal_initbill id to the exchange-rate table of its cost account's policy, filled in
        // newInitCalBill.
        Map<Long, Long> calBillExratetableMap = new HashMap<>(16);
        // Bill id to the currency of the entry that created a head for it; when several heads are
        // built for one bill, the last one wins.
        Map<Long, Long> billCurrencyMap = new HashMap<>(bizSize);
        // An estimate used only as the starting capacity of initCalBills.
        int genIniBillNum = 0;
        String errortip = null;
        // Bill id to the filter-check message of the rule that dropped it; these become errMap
        // entries at the very end.
        Map<Long, String> unValidIdMap = new HashMap<Long, String>(16);
        // The checker is built once for the full id set and loads the bills once; each rule only
        // swaps in its selector and filter before doCheckErrorInfo.
        FilterInfoChecker checker = new FilterInfoChecker(bizbillentityname, idSet);
        checker.loadSyncBillsByID();
        // Keys made by joining the costing entity number and the bill id with no separator, used
        // to spot a bill that two rules map into the same costing entity.
        Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);
        Set<Long> mulRuleBillIds = new HashSet<>(16);
        for (DynamicObject rule : rules) {// 遍历核算单规则
            if (StringUtils.isEmpty(errortip)) {
                errortip = rule.getString("errortip");
            }
            String calBillNumber = rule.getDynamicObject("calbill").getString("number");// 核算集
            // Stored costing bills are looked up in this rule's costing entity, only for bills
            // still in idSet.
            DynamicObjectCollection coll = QueryServiceHelper.query(calBillNumber, "id,bizbillid,costaccount",
                    new QFilter("bizbillid", "in", idSet).toArray());
            genExistBillSet(billcountsMap, existInitBill, coll);

            // getFieldMapping throws KDBizException when the rule maps no owner field, which ends
            // the whole run.
            FieldMappingResult mappingResult = getFieldMapping(rule, calBillNumber);// 单据映射
            String ownerkey = mappingResult.getOwnerField().getTotalkey();// 货主
            StringBuilder bizEntryKey = new StringBuilder();
            // Replacing the last segment with id gives the id column of the entry that holds the
            // owner, e.g. "billentry.owner" becomes "billentry.id"; an owner key with no dot
            // becomes just "id".
            String[] entryOwners = ownerkey.split("\\.");
            entryOwners[entryOwners.length - 1] = "id";
            for (String name : entryOwners) {
                bizEntryKey.append(name).append('.');
            }
            // Drops the trailing '.' left by the loop.
            String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
            String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
            // This is a substring test on the joined selector, so a selector whose text already
            // contains the key is left unchanged.
            if (!bizSelector.contains(bizEntryKeyStr)) {
                bizSelector = bizSelector + ',' + bizEntryKeyStr;// 货主字段所在分录的标识
            }
            String filter = rule.getString("filter_tag");
            checker.setBizSelector(bizSelector);
            checker.setFilterStr(filter);
            // Returns bill id to message for bills failing the rule's filter; these bills leave
            // idSet here, before the entry query.
            Map<Long, String> checkErrorInfos = checker.doCheckErrorInfo();
            if (isAuditCheck) {// 审核检查时忽略单据状态不满足的错误
                removeIgnoreBillIds(checkErrorInfos);
            }
            unValidIdMap.putAll(checkErrorInfos);
            idSet.removeAll(checkErrorInfos.keySet());

            // Returns only entries of bills still in idSet that pass the rule filter, grouped by
            // bill id.
            Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule, idSet, bizSelector, bizEntryKeyStr);
            getbillOwnerMap(billOwnerMap, ownerkey, validEntryMaps);
            // 1、获取利润中心是否有成本核算组织,分录利润中心id,根据ownerid查询成本账簿，根据利润中心id查询成本账簿
            Set<Long> profitCenterIds = new HashSet<>(16);
            // Owners whose org has profit centers enabled, gathered only from entries of such
            // owners.
            Set<Long> ownerTempIds = new HashSet<>(16);
            // Owners seen on any bill so far; it is not cleared between bills, so each service
            // call below covers every owner read up to that bill and its result replaces
            // orgIdProfitCenterMap.
            Set<Long> ownerTempNewIds = new HashSet<>(16);
            // Holds the last bill read in the loop. A failure in the service call made by
            // initProfitCenterParams is recorded against this one bill id.
            long billtempId = 0L;
            for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {// 遍历每一张单据
                billtempId = entry.getKey();
                DynamicObjectCollection bizBillColl = entry.getValue();
                if (bizBillColl.isEmpty()) {
                    continue;
                }
                for (DynamicObject billentry : bizBillColl) {
                    // Owner 0 is not sent to the service.
                    long ownerId = billentry.getLong(ownerkey);
                    if (ownerId != 0) {
                        ownerTempNewIds.add(ownerId);
                    }
                }

                // 获取平台控制参数,是否启用利润中心,批量组织启用利润中心方法
                if (!ownerTempNewIds.isEmpty()) {
                    List<Long> ownerIdsList = new ArrayList<Long>(16);
                    ownerIdsList.addAll(ownerTempNewIds);
                    try {
                        // The returned map replaces the field, so it is read both for this bill's
                        // entries below and for every bill in the second pass.
                        orgIdProfitCenterMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("fi", "cal",
                                "ProfitCenterService", "batchEnableProfitCenter", new Object[] {ownerIdsList});
                    } catch (Exception e) {
                        String msg = ResManager.loadKDString(
                                "调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。",
                                "ProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]);
                        // At this point idSet excludes bills dropped by a filter check; those keep
                        // their own filter messages through the loop below.
                        for (Long id : idSet) {
                            errMap.put(id, new SynBillErrInfo("3", msg));
                        }
                        for (Map.Entry<Long, String> unValid : unValidIdMap.entrySet()) {
                            errMap.put(unValid.getKey(), new SynBillErrInfo("5", unValid.getValue()));
                        }
                        // This return leaves the whole method: nothing is built or saved for any
                        // bill. Every remaining bill gets the error, and filtered bills keep their
                        // filter errors.
                        return;
                    }
                }

                for (DynamicObject billentry : bizBillColl) {// 遍历每一张分录
                    long ownerId = billentry.getLong(ownerkey);
                    // A missing value counts as not enabled.
                    Boolean isProfitCenter = orgIdProfitCenterMap.get(ownerId);
                    if (isProfitCenter != null && isProfitCenter) {
                        // The profit center is read from the fixed key billentry.profitcenter, so
                        // the source rows must carry that field.
                        long profitCenterId = billentry.getLong("billentry.profitcenter");
                        if (profitCenterId != 0L) {// 存在利润中心启用的单据分录,此处id都是利润中心的
                            profitCenterIds.add(profitCenterId);
                        }
                        if (ownerId != 0L) {
                            ownerTempIds.add(ownerId);
                        }
                    }
                }
            }

            // 根据ownerTempIds集合和profitCenterIds集合初始化成本账簿和利润中心参数
            initProfitCenterParams(ownerTempIds, profitCenterIds, billtempId);

            // Second pass: verify each bill's entries and build its costing heads.
            for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {// 遍历每一张单据
                long billId = entry.getKey();
                DynamicObjectCollection bizBillColl = entry.getValue();
                if (bizBillColl.isEmpty()) {
                    continue;
                }
                // The key concatenates the costing entity number and the bill id with nothing
                // between them.
                boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillNumber + billId);
                if (!isAddBillIdSucess) {// 单据被多个规则生成同一核算单时，记录此单据以便后续移除
                    mulRuleBillIds.add(billId);
                }
                // Extension fields of this rule, stored for every entry row by setEntry.
                Set<String> exFieldSet = dealExFieldSet(rule);
                Map<Field, Field> headMapping = mappingResult.getHeadmap(); // 单据头映射
                Map<Field, Field> entryMapping = mappingResult.getEntrymap();
                Set<Long> ownerIds = new HashSet<>(16);

                for (DynamicObject billentry : bizBillColl) {// 遍历每一张分录
                    long ownerId = billentry.getLong(ownerkey);
                    boolean isValid;
                    // getAllCostAccount caches per owner, so the account query runs once per
                    // owner.
                    DynamicObjectCollection costAccColl = getAllCostAccount(ownerId);// 根据货主查询帐簿
                    // When this returns false, the break skips the bill's remaining entries, while
                    // heads and rows built from earlier entries stay in the maps; the save step
                    // later leaves out bills whose id is in errMap.
                    isValid = SynBizBillHelper.verifyCostAccount(costAccColl, ownerId, billId, ownerMap, AccEndInitMap,
                            idSet, errMap, costAcc2StartPeriod, billentry);
                    if (!isValid) {
                        break;
                    }
                    Boolean isProfitCenter = orgIdProfitCenterMap.get(ownerId);
                    long profitCenterId = 0L;
                    if (isProfitCenter != null && isProfitCenter) {
                        profitCenterId = billentry.getLong("billentry.profitcenter");
                        Set<DynamicObject> profitCostAccColls = profitCentercostAccountMap.get(profitCenterId);
                        // 对利润中心关联的成本帐簿做校验
                        isValid = verifyProfitCenterCostAccount(profitCostAccColls, billId, AccEndInitMap, idSet, errMap,
                                costAcc2StartPeriod, billentry, ownerId, profitCenterId);
                        if (!isValid) {
                            break;
                        }
                    }

                    // Only owners whose entries passed both checks count toward genIniBillNum.
                    ownerIds.add(ownerId);

                    // One head per bill and owner: the first entry of that owner creates it and
                    // later entries of the same owner are appended as rows.
                    DynamicObject calBill = ownerMapCalBill.get(billId + "," + ownerId);
                    if (calBill == null) {
                        calBill = setCalBillHead(ownerMapCalBill, calBillNumber, billId, headMapping, billentry, ownerId, 0L);// 赋值单据头
                        // Read later by handleInitBillStdCost.
                        billCurrencyMap.put(calBill.getLong("bizbillid"), billentry.getLong("currency"));// 记录业务单据币别
                    }
                    setEntry(bizEntryKeyStr, exFieldSet, entryMapping, billentry, calBill);// 赋值单据体

                    // 利润中心数据生成初始化核算单
                    if (profitCenterId != 0L) {
                        DynamicObject profitInitBill = profitcenterMapCalBill.get(billId + "," + profitCenterId);
                        if (profitInitBill == null) {
                            profitInitBill = setCalBillHead(profitcenterMapCalBill, calBillNumber, billId, headMapping,
                                    billentry, ownerId, profitCenterId);
                            // 记录业务单据币别
                            billCurrencyMap.put(profitInitBill.getLong("bizbillid"), billentry.getLong("currency"));
                        }
                        setEntry(bizEntryKeyStr, exFieldSet, entryMapping, billentry, profitInitBill);
                    }
                }

                for (Long ownerId : ownerIds) {
                    // Every owner here went through getAllCostAccount above, so get() has a list.
                    // Example: owners with 2 and 1 accounts add 3.
                    genIniBillNum += costAccountMap.get(ownerId).size(); // 累加预生单据数量
                }
            }

            // Drops bills whose costing bills all exist already; it runs once per rule, with
            // counts accumulated up to that rule.
            genIniBillNum = verifyExistBill(idSet, ownerMapCalBill, billOwnerMap, billcountsMap, genIniBillNum);

        }
        // The subtractions in verifyExistBill can take the estimate below zero, and ArrayList
        // throws on a negative capacity.
        if (genIniBillNum < 0) {
            genIniBillNum = 0;
        }
        // Ids for new cal_initbill heads; entry ids come from a separate generator in
        // newInitCalBill.
        IDGenerator initIdGenerator = new IDGenerator("t_cal_initbill");
        List<DynamicObject> initCalBills = new ArrayList<>(genIniBillNum);
        // 移除生多张核算单的核算单及业务单，并返回对应的异常信息
        Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds,
                ownerMapCalBill, bizbillentityname);
        errMap.putAll(billIdErrMap);

        Set<String> existBizIdCostAccountSet = new HashSet<>(16);// 保存生成过初始核算单的单据id和成本账簿id组合
        // Each head is copied once per cost account of its owner that has no stored costing bill
        // for this bill. Example: key "100,7" with owner 7 holding accounts 11 and 12, and
        // "100,11" already stored, gives one new bill, for account 12.
        for (Map.Entry<String, DynamicObject> id2calBill : ownerMapCalBill.entrySet()) {
            String idKey = id2calBill.getKey();
            // 判断初始核算单有没有同ID成本账簿存在
            long billId = Long.parseLong(idKey.split(",")[0]);
            long ownerId = Long.parseLong(idKey.split(",")[1]);
            DynamicObjectCollection costAccounts = costAccountMap.get(ownerId);
            for (DynamicObject costAcc : costAccounts) {// 遍历每个成本账簿
                // 初始核算单有没有同ID成本账簿存在
                if (existInitBill.contains(billId + "," + costAcc.getLong("id"))) {
                    continue;
                }
                String existBizIdCostAccount = billId + "," + costAcc.getLong("id");
                existBizIdCostAccountSet.add(existBizIdCostAccount);
                initCalBills
                        .add(newInitCalBill(id2calBill.getValue(), costAcc, initIdGenerator, costAcc2StartPeriod, calBillExratetableMap));
            }
        }

        // Profit-center heads are copied per cost account of the profit center; a pair already
        // stored or just created in the owner loop is skipped, so an account linked to both owner
        // and profit center gets one bill. Profit centers with no accounts are skipped.
        for (Map.Entry<String, DynamicObject> initBill : profitcenterMapCalBill.entrySet()) {
            String idKey = initBill.getKey();
            // 判断初始核算单有没有同ID成本账簿存在
            long billId = Long.parseLong(idKey.split(",")[0]);
            long profitcenterId = Long.parseLong(idKey.split(",")[1]);
            Set<DynamicObject> costAccounts = profitCentercostAccountMap.get(profitcenterId);
            if (costAccounts == null || costAccounts.isEmpty()) {
                continue;
            }
            for (DynamicObject costAcc : costAccounts) {// 遍历每个成本账簿
                String existBizIdCostAccount = billId + "," + costAcc.getLong("id");
                // 初始核算单有没有同ID成本账簿存在,没有同业务单据ID和成本账簿ID的
                if (!existInitBill.contains(existBizIdCostAccount) && !existBizIdCostAccountSet.contains(existBizIdCostAccount)) {
                    initCalBills.add(newInitCalBill(initBill.getValue(), costAcc, initIdGenerator,
                            costAcc2StartPeriod, calBillExratetableMap));
                }
            }
        }

        // Stays empty when no bill was built, in which case submitAndAuditInitCalBills does
        // nothing.
        Set<DynamicObject> saveBillSet = new HashSet<>(initCalBills.size());
        if (!initCalBills.isEmpty()) {
            DynamicObject[] billarr = initCalBills.toArray(new DynamicObject[] {});

            // 处理核算范围的分摊类型
            new AccountType4CostAdjustHelper(billarr).handleCalRangeAccType4InitBill(errMap);

            logger.info("SyncBizBill4AuditServiceProcess-开始保存核算单：" + System.currentTimeMillis());
            SynBizBillHelper.handleInitBillStdCost(billarr, costAcc2Std, errMap, billCurrencyMap, calBillExratetableMap);

            // 3、初始核算单提交前检查是否存在停用的成本相关资料
            StopSyncBizBillHelper stopSyncBizBillHelper = new StopSyncBizBillHelper();
            Map<Long, SynBillErrInfo> stopBizBillMap = stopSyncBizBillHelper.getStopSynMap4InitCal(billarr, true);
            if (!stopBizBillMap.isEmpty()) {
                errMap.putAll(stopBizBillMap);
            }

            // 4、组装需自动保存的核算单据
            for (DynamicObject bill : billarr) {
                if (!errMap.containsKey(bill.getLong("bizbillid"))) {
                    saveBillSet.add(bill);
                }
            }
            // In audit-check mode bills are built and checked but not saved.
            if (!saveBillSet.isEmpty() && !isAuditCheck) {
                SaveServiceHelper
                        .save(saveBillSet.toArray(new DynamicObject[] {}));
            }
            logger.info("SyncBizBill4AuditServiceProcess-结束保存核算单：" + System.currentTimeMillis());
        }
        // 提交并审单
        if (!isAuditCheck) {
            // Only the bills saved above are submitted and audited; a failure there throws after
            // the save has happened.
            submitAndAuditInitCalBills(saveBillSet);
        }

        // 记录不满足过滤条件的单据错误信息
        if (!unValidIdMap.isEmpty()) {
            for (Map.Entry<Long, String> entry : unValidIdMap.entrySet()) {
                errMap.put(entry.getKey(), new SynBillErrInfo("5", entry.getValue()));
                idSet.remove(entry.getKey());
            }
        }
    }

    /**
     * For each bill that has stored costing bills, the expected count is the sum of cost accounts
     * over its owners; when the stored count equals it, the bill gets an error, leaves idSet and
     * has its heads removed from ownerMapCalBill. Example: owners {1,2} with 2 and 1 accounts
     * expect 3; 3 stored bills flag the bill, while 2 stored let it go on and existInitBill skips
     * the stored pairs. Returns the estimate less the counts of flagged bills.
     */
    private int verifyExistBill(Set<Long> idSet, Map<String, DynamicObject> ownerMapCalBill,
            Map<Long, Set<Long>> billOwnerMap, Map<Long, Integer> billcountsMap, int genIniBillNum) {
        for (Map.Entry<Long, Set<Long>> billOwnerEntry : billOwnerMap.entrySet()) {
            long billId = billOwnerEntry.getKey().longValue();
            // Bills with no stored costing bills are never flagged.
            if (billcountsMap.get(Long.valueOf(billId)) == null) {
                continue;
            }
            Set<Long> ownerSet = billOwnerEntry.getValue();
            int genBills = 0;// 本次操作期初核算单生成的数量
            for (Long ownerId : ownerSet) {
                // Owners without a cached account list add nothing to the expected count.
                if (costAccountMap.get(ownerId) == null) {
                    continue;
                }
                genBills += (costAccountMap.get(ownerId).size());
            }
            if (genBills == billcountsMap.get(Long.valueOf(billId)).intValue()) {
                String msg = ResManager.loadKDString("执行失败，仍存在同步生成的初始核算单。", "CreateInitCalBillProcess_1",
                        "fi-cal-business", new Object[0]);
                errMap.put(Long.valueOf(billId), new SynBillErrInfo("5", msg));
                idSet.remove(Long.valueOf(billId));
                genIniBillNum -= genBills;
                Iterator<Map.Entry<String, DynamicObject>> iter = ownerMapCalBill.entrySet().iterator();
                while (iter.hasNext()) {// 通过迭代器移除，防止并发修改异常
                    Map.Entry<String, DynamicObject> entry = iter.next();
                    // The trailing comma in the prefix keeps bill 10 from matching keys of bill
                    // 100.
                    if (entry.getKey().startsWith(billId + ",")) {
                        iter.remove();
                    }
                }
                for (String key : ownerMapCalBill.keySet()) {
                    if (key.startsWith(billId + ",")) {
                        ownerMapCalBill.remove(key);
                    }
                }
            }
        }
        return genIniBillNum;
    }

    /**
     * Counts stored costing bills per business bill and records each "bizBillId,costAccountId"
     * pair; called once per rule, so counts from different costing entities add up.
     */
    private void genExistBillSet(Map<Long, Integer> billcountsMap, Set<String> existInitBill,
            DynamicObjectCollection coll) {
        for (DynamicObject info : coll) {
            long bizBillId = info.getLong("bizbillid");
            Integer counts = billcountsMap.get(bizBillId);
            if (counts == null) {
                billcountsMap.put(bizBillId, Integer.valueOf(1));
            } else {
                billcountsMap.put(bizBillId, ++counts);
            }
            existInitBill.add(bizBillId + "," + info.getLong("costaccount"));
        }
    }

    /**
     * Appends one row to the costing bill's entryentity from one source entry row. seq is the row
     * count after adding, so rows are numbered from 1 in arrival order. Each mapped pair copies
     * the source value read by its total key into the costing property.
     */
    private void setEntry(String bizEntryKeyStr, Set<String> exFieldSet, Map<Field, Field> entryMapping,
            DynamicObject billentry, DynamicObject calBill) {
        DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection("entryentity");
        DynamicObject calBillEntry = entryCol.addNew();
        calBillEntry.set("seq", Integer.valueOf(entryCol.size()));
        for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
            calBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
        }
        if (StringUtils.isEmpty(bizEntryKeyStr)) {// 没有货主字段所在分录的标识时使用分录id字段
            calBillEntry.set("bizbillentryid", billentry.get(bizbillentrykey + ".id"));
        } else {
            calBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
        }
        calBillEntry.set("srcbizentityobject", bizbillentityname);
        // The rule's extension fields are stored again for each row, keyed by the costing bill's
        // id value.
        exFieldMap.put(calBill.getLong("id"), exFieldSet);
    }

    /**
     * Creates a head of the rule's costing entity from one source row and registers it in the
     * given map, under billId and ownerId when profitCenterId is 0, otherwise under billId and
     * profitCenterId. Mapped head values are set first, so bizbillid, bizentityobject, billtype,
     * billstatus and billno then override any mapped value for those keys.
     */
    private DynamicObject setCalBillHead(Map<String, DynamicObject> ownerMapCalBill, String calBillNumber, long billId,
            Map<Field, Field> headMapping, DynamicObject billentry, long ownerId, long profitCenterId) {
        DynamicObject calBill = BusinessDataServiceHelper.newDynamicObject(calBillNumber);
        for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
            calBill.set(mapEntry.getKey().getTotalkey(), billentry.get(mapEntry.getValue().getTotalkey()));
        }
        calBill.set("bizbillid", billentry.get("id"));
        calBill.set("bizentityobject", bizEntityObject);
        calBill.set("billtype", BillTypeConstants.INITCAL_BILL);
        calBill.set("billstatus", "A");
        calBill.set("billno", billentry.get("billno"));
        if (profitCenterId == 0) {
            ownerMapCalBill.put(billId + "," + ownerId, calBill);
        } else {
            ownerMapCalBill.put(billId + "," + profitCenterId, calBill);
        }
        return calBill;
    }

    /**
     * Includes rows with no source field, unlike getFieldMapping, as long as isextendfield is set.
     */
    private Set<String> dealExFieldSet(DynamicObject rule) {
        Set<String> exFieldSet = new HashSet<>(8);
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            boolean isExtendField = ruleEntry.getBoolean("isextendfield");
            if (isExtendField) {
                String calFieldName = ruleEntry.getString("calfield");
                exFieldSet.add(calFieldName);
            }
        }
        return exFieldSet;
    }

    /**
     * A bill with no entries still gets an empty owner set; owner 0 is added like any other id.
     */
    private void getbillOwnerMap(Map<Long, Set<Long>> billOwnerMap, String ownerkey,
            Map<Long, DynamicObjectCollection> validEntryMaps) {
        for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
            long billId = entry.getKey();
            Set<Long> ownerSet = billOwnerMap.computeIfAbsent(Long.valueOf(billId), k -> new HashSet<>(8));
            DynamicObjectCollection bizBillColl = entry.getValue();
            if (bizBillColl.isEmpty()) {
                continue;
            }
            for (DynamicObject billentry : bizBillColl) {
                ownerSet.add(billentry.getLong(ownerkey));
            }
        }
    }

    /**
     * Copies a costing head into a new cal_initbill for one cost account: new id, the account, its
     * calorg, its start period, its policy currency as local currency and status A. The period is
     * null when no start period was cached for the account. Each new bill gets its own entry id
     * generator.
     */
    private DynamicObject newInitCalBill(DynamicObject calInitBill, DynamicObject costAccount,
            IDGenerator initIdGenerator, Map<Long, DynamicObject> costAcc2StartPeriod,
            Map<Long, Long> calBillExratetableMap) {
        Long costAccountId = costAccount.getLong("id");
        DynamicObject newInitBill = BusinessDataServiceHelper.newDynamicObject("cal_initbill");
        DynamicObjectUtils.copy(calInitBill, newInitBill);
        Long id = initIdGenerator.getId();
        newInitBill.set("id", id);
        newInitBill.set("costaccount_id", costAccountId);
        newInitBill.set("calorg", Long.valueOf(costAccount.getLong("calorg")));
        newInitBill.set("calorg_id", Long.valueOf(costAccount.getLong("calorg")));
        newInitBill.set("period", costAcc2StartPeriod.get(costAccountId));
        newInitBill.set("localcurrency", costAccount.get("calpolicy.currency"));
        newInitBill.set("billstatus", "A");
        // 记录成本账簿核算政策的汇率表
        calBillExratetableMap.put(id, Long.valueOf(costAccount.getLong("calpolicy.exratetable")));
        IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
        // 期初核算单分录的自增id
        DynamicObjectCollection entrys = newInitBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            entry.set("id", eIdGenerator.getId());
        }
        return newInitBill;
    }

    /**
     * Loads everything tied to the source entity: its metadata, the enabled rules, the entry key,
     * a fresh CalBillInfo cache and the bos_entityobject row. The rules must be loaded before
     * getEntryKey, which resolves the key from them.
     */
    protected void init(DynamicObject bizBill) {
        Long currtime = System.currentTimeMillis();
        logger.info("SyncBizBill4AuditServiceProcess-进入插件-" + bizBill.getString("billno") + ":"
                + System.currentTimeMillis());
        bizbillentityname = bizBill.getDataEntityType().getName();
        bizbillentitytype = EntityMetadataCache.getDataEntityType(bizbillentityname);
        rules = this.getCalBillRules();
        bizbillentrykey = getEntryKey(bizbillentityname);
        calbilltypemap = new HashMap<>();
        bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name",
                new QFilter("number", "=", bizbillentityname).toArray());
        logger.info(
                "SyncBizBill4AuditServiceProcess-结束初始化方法init：" + (System.currentTimeMillis() - currtime.longValue()));
    }

    /**
     * Creates and caches one CalBillInfo per costing entity number.
     */
    private CalBillInfo getCalBillInfo(String calBillNo) {
        CalBillInfo info = calbilltypemap.get(calBillNo);
        if (info == null) {
            info = new CalBillInfo(calBillNo);
            calbilltypemap.put(calBillNo, info);
        }
        return info;
    }

    /**
     * Joins the total keys of the mapped source fields with commas and makes sure the entry id
     * column is selected. Example: "billno" and "billentry.material" with entry key billentry give
     * "billentry.id,billno,billentry.material". The collection must hold at least one field, since
     * an empty builder would get setLength(-1) and throw.
     */
    private String getBizBillSelector(Collection<Field> bizFields) {
        StringBuilder bizSelectorsSb = new StringBuilder();
        for (Field bizField : bizFields) {
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();
        if (!fields.contains(bizbillentrykey + ".id")) {
            fields = bizbillentrykey + ".id," + fields;
        }
        // For entities other than im_initbill the header id is put in front as well.
        if (!"im_initbill".equals(bizbillentityname)) {
            fields = "id," + fields;
        }
        return fields;
    }

    // 获取单据字段映射
    private FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber) {
        FieldMappingResult result = new FieldMappingResult();
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");

            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            // Only the first dot segment of the source field name is looked up on the source
            // entity.
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);// 此处bizFieldName可能为分录字段
            if (calEntity == null || bizEntity == null) {
                continue; // 可能由于数据问题，某些字段不存在,或者已经删除
            }
            IDataEntityType parentyCalEntity = calEntity.getParent();
            IDataEntityType parentBizEntity = bizEntity.getParent();
            if ((parentyCalEntity instanceof LinkEntryType) || (parentBizEntity instanceof LinkEntryType)) {
                continue; // 跳过关联分录字段
            }
            Field calField;
            Field bizField = null;
            if (parentyCalEntity instanceof EntryType) {
                calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
            } else {
                calField = new Field(calFieldName, false, null, calEntity);
            }
            // The sub-entry case is tested before the general entry case so sub-entry fields get
            // the nested key.
            if (parentBizEntity instanceof SubEntryType) {
                bizField = new Field(bizFieldName, true, bizbillentrykey + '.' + parentBizEntity.getName(), bizEntity);
            } else if (parentBizEntity instanceof EntryType) {
                bizField = new Field(bizFieldName, true, bizbillentrykey, bizEntity);
            } else {
                bizField = new Field(bizFieldName, false, null, bizEntity);
            }
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                result.setOwnerField(bizField);
            }
            if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                result.setCalOrgField(bizField);
            }
            result.addMapping(calField, bizField);
        }
        if (!result.hasOwnerField()) {
            String msg = String.format(ResManager.loadKDString(
                    "%1$s映射规则中缺少货主字段的配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单，补充配置货主字段信息。",
                    "SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]), calBillNumber);
            throw new KDBizException(msg);
        }
        return result;
    }

    /**
     * Queries the source entity for the given ids with the rule's filter_tag, if any, and returns
     * rows grouped by bill id. A row whose entry id was already seen is dropped, and the seen set
     * is shared by all bills. In audit-check mode each billstatus condition of the parsed filter
     * gets compare type 17 and the extra value B; the parsed object belongs to this call only.
     */
    protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule, Object bizBillID, String selectors,
            String bizEntryKey) {
        logger.info("SyncBizBill4AuditServiceProcess-开始过滤符合条件的分录：" + System.currentTimeMillis());
        String filter = rule.getString("filter_tag");
        QFilter[] qs = null;
        if (StringUtils.isNotEmpty(filter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter,
                    FilterCondition.class);
            // 审核检查时单据状态条件追加已提交状态
            if (isAuditCheck) {
                for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    if ("billstatus".equals(filterRow.getFieldName())) {
                        filterRow.setCompareType("17");
                        FilterValue value = new FilterValue();
                        value.setId("dsfjoeiwf");
                        value.setValue("B");
                        filterRow.getValue().add(value);
                    }
                }
            }

            FilterBuilder filterBuilder = new FilterBuilder(this.bizbillentitytype, filterCondition);
            filterBuilder.buildFilter();
            QFilter qf = new QFilter("id", "in", bizBillID);
            qs = qf.and(filterBuilder.getQFilter()).toArray();
        } else {
            qs = new QFilter[] {new QFilter("id", "in", bizBillID)};
        }
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);
        // 根据单据ID进行分组
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        Set<Long> hasEntryIds = new HashSet<>(16);
        for (DynamicObject info : bizBillColl) {
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if (coll == null) {
                coll = new DynamicObjectCollection();
                coll.add(info);
                map.put(id, coll);
                // The first row of each bill also registers its entry id so later rows with the
                // same entry id are dropped.
                hasEntryIds.add(info.getLong(bizEntryKey));
            } else {
                boolean isExist = false;// 默认不存在，把不存在的添加到已经存在的分录ID集合中，
                if (!hasEntryIds.add(info.getLong(bizEntryKey))) {
                    isExist = true;// 存在，则不添加
                }
                if (!isExist) {
                    coll.add(info);
                }
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束过滤符合条件的分录：" + System.currentTimeMillis());
        return map;
    }

    private String getEntryKey(String entityname) {
        return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
    }

    /**
     * Loads enabled rules whose source bill number equals the current entity; null results are
     * dropped and the HashSet holds each loaded object once.
     */
    private Collection<DynamicObject> getCalBillRules() {
        QFilter filter = new QFilter("sourcebill.number", "=", this.bizbillentityname);// 业务单据
        filter.and(new QFilter("enable", "=", "1")); // 启用的核算单规则
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }

        }
        return billRuleSet;
    }

    /**
     * Returns the owner's cached cost accounts or queries them once. The filter starts from the
     * always-false 1 <> 1 so each accounting system and cal org pair of the owner can be OR-ed
     * onto it; an owner with no systems yields an empty list, which is cached as well. Status C,
     * enable 1 and the helper's non-group-account condition are added on top.
     */
    private DynamicObjectCollection getAllCostAccount(long ownerId) {

        DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
        if (accountcoll == null) {
            DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
            QFilter q = QFilter.of("1 <> 1", new Object[0]);
            for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id");
                long calOrgId = info.getLong("calorgid");
                QFilter q1 = new QFilter("calsystem", "=", Long.valueOf(calSystemId));
                q1.and("calorg", "=", Long.valueOf(calOrgId));
                q.or(q1);
            }
            q.and("status", "=", "C");
            q.and("enable", "=", "1");
            new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
            accountcoll = QueryServiceHelper.query("cal_bd_costaccount", COSTACCOUNTFIELDS, q.toArray());
            costAccountMap.put(Long.valueOf(ownerId), accountcoll);
        }
        return accountcoll;
    }

    /**
     * Drops errors whose message contains the localized bill-status text, so in audit-check mode
     * such bills go on. Ids are collected first and removed after the loop, because removing while
     * iterating entrySet would throw ConcurrentModificationException.
     */
    private void removeIgnoreBillIds(Map<Long, String> checkErrorInfos) {
        if (checkErrorInfos == null || checkErrorInfos.isEmpty()) {
            return;
        }
        String ignoreContent = ResManager.loadKDString("单据状态", "CreateInitCalBillProcess_2", "fi-cal-business",
                new Object[0]);
        Set<Long> ignoreBillIds = new HashSet<Long>(16);
        for (Map.Entry<Long, String> checkErrorInfo : checkErrorInfos.entrySet()) {
            if (checkErrorInfo.getValue().contains(ignoreContent)) {
                ignoreBillIds.add(checkErrorInfo.getKey());
            }
        }
        for (Long id : ignoreBillIds) {
            checkErrorInfos.remove(id);
        }
    }

    /**
     * When the CALINITBILL_AUTO_AUDIT parameter is true and there is at least one bill, submits
     * and then audits the saved cal_initbill ids with the ishasright, ignoreValidation and
     * notcheckmatinvinfo options. A failed submit throws a KDBizException holding every error
     * message plus the result message, so audit is not attempted; a failed audit throws the same
     * way.
     */
    private void submitAndAuditInitCalBills(Set<DynamicObject> initCalBillDycs) {
        Boolean isCalInitBillAutoAudit = CalDbParamServiceHelper
                .getBoolean(CalDbParamConstant.CALINITBILL_AUTO_AUDIT);
        if (isCalInitBillAutoAudit && initCalBillDycs.size() >= 1) {
            Set<Long> calInitBillIds = new HashSet<Long>(16);
            for (DynamicObject calInitBillDyc : initCalBillDycs) {
                calInitBillIds.add(calInitBillDyc.getLong("id"));
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("notcheckmatinvinfo", "true");
            OperationResult result = OperationServiceHelper.executeOperate("submit", "cal_initbill",
                    calInitBillIds.toArray(new Object[] {}), option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("初始核算单提交失败：", "CreateInitCalBillProcess_3", "fi-cal-business",
                        new Object[0]));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                msg.append(result.getMessage()).append('\n');
                throw new KDBizException(msg.toString());
            }
            result = OperationServiceHelper.executeOperate("audit", "cal_initbill",
                    calInitBillIds.toArray(new Object[] {}), option);
            errors = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("初始核算单审核失败：", "CreateInitCalBillProcess_4", "fi-cal-business",
                        new Object[0]));
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                msg.append(result.getMessage()).append('\n');
                throw new KDBizException(msg.toString());
            }
        }
    }

    // 根据ownerTempIds集合和profitCenterIds集合初始化成本账簿和利润中心参数
    private void initProfitCenterParams(Set<Long> ownerTempIds, Set<Long> profitCenterIds, Long billtempId) {

        // 查询利润中心对应的成本账簿数据
        profitCentercostAccountMap = SynBizBillHelper.getAllProfitCenterCostAccount(profitCenterIds);

        if (!profitCenterIds.isEmpty()) {
            QFilter profitfilter = new QFilter("profitcenter", "in", profitCenterIds);
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_profitcentermapping",
                    "cal,profitcenter", profitfilter.toArray(), null);
            for (Row row : dataSet) {
                profitcenterCalMap.put(row.getLong("profitcenter"), row.getBoolean("cal"));
            }

            QFilter filterPro = new QFilter("id", "in", profitCenterIds);
            DataSet dataSetPro = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(), "bd_profitcenter",
                    "id,number", filterPro.toArray(), null);
            for (Row row : dataSetPro) {
                profitcenterNumberMap.put(row.getLong("id"), row.getString("number"));
            }

            // 查询存在可用成本账簿的利润中心
            QFilter q = new QFilter("profitcenterentry.profitcenter", "in", profitCenterIds);
            q.and("status", "=", "C");
            q.and("enable", "=", "1");

            DataSet accountDataSet = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(),
                    "cal_bd_costaccount", "profitcenterentry.profitcenter as profitcenter", q.toArray(), null);
            // 存放存在对应的成本账簿的利润中心的id
            for (Row account : accountDataSet) {
                Long profitcenterId = account.getLong("profitcenter");
                // Rows with a null or 0 profit center are ignored.
                if (profitcenterId != null && profitcenterId != 0L) {
                    accounTexistProfitcenterIds.add(profitcenterId);
                }
            }

        }

        // 获取平台控制参数,批量查询组织是否启用利润中心核算
        if (!ownerTempIds.isEmpty()) {
            List<Long> ownerIdsList = new ArrayList<Long>(16);
            ownerIdsList.addAll(ownerTempIds);
            try {
                orgIdCalProfitCenterMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("fi", "cal",
                        "ProfitCenterService", "batchEnableCalProfitCenter", new Object[] {ownerIdsList});
            } catch (Exception e) {
                String msg = ResManager.loadKDString(
                        "调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。",
                        "ProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]);
                errMap.put(billtempId, new SynBillErrInfo("3", msg));
                return;
            }
        }
    }

    /**
     * 对利润中心关联的成本帐簿做校验
     *
     * @return 校验是否通过
     */
    private boolean verifyProfitCenterCostAccount(Set<DynamicObject> costAccColl, long billId,
            Map<Long, Boolean> AccEndInitMap, Set<Long> idSet, Map<Long, SynBillErrInfo> errMap,
            Map<Long, DynamicObject> costAcc2StartPeriod, DynamicObject billentry, Long ownerId, Long profitcenterId) {
        boolean isEndInit = false;// 是否结束初始化
        boolean bizDateVerify = true;// 业务日期检查是否通过
        boolean profitCenterVerify = true;// 利润中心是否通过
        if (costAccColl != null && costAccColl.size() > 0) {
            for (DynamicObject costAcc : costAccColl) {// 遍历每个成本账簿
                // 是否结束初始化
                long costAccId = costAcc.getLong("id");
                // The end-init flag is queried once per account and then taken from AccEndInitMap.
                if (AccEndInitMap.get(Long.valueOf(costAccId)) == null) {
                    isEndInit = PeriodHelper.isEndInit(costAcc.getLong("id"));
                    AccEndInitMap.put(Long.valueOf(costAccId), Boolean.valueOf(isEndInit));
                } else {
                    isEndInit = AccEndInitMap.get(Long.valueOf(costAccId)).booleanValue();
                }
                if (isEndInit) {
                    String msg = String.format(
                            ResManager.loadKDString("成本账簿“%1$s（%2$s）”已结束初始化，同步生成初始核算单失败。",
                                    "SynBizBillHelper_18", "fi-cal-common", new Object[0]),
                            costAcc.getString("number"), costAcc.getString("name"));
                    errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg));
                    idSet.remove(Long.valueOf(billId));
                    break;
                }
                // 分录业务日期必须小于期初期间开始日期
                DynamicObject startPeriod = costAcc2StartPeriod.get(Long.valueOf(costAccId));
                if (startPeriod == null) {
                    startPeriod = PeriodHelper.getStartPeriod(costAccId);
                    if (startPeriod == null) {
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "成本账簿“%1$s（%2$s）”未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。",
                                        "SynBizBillHelper_19", "fi-cal-common", new Object[0]),
                                costAcc.getString("number"), costAcc.getString("name"));
                        errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg));
                        idSet.remove(Long.valueOf(billId));
                        bizDateVerify = false;
                        break;
                    }
                    costAcc2StartPeriod.put(Long.valueOf(costAccId), startPeriod);
                    Date beginDate = startPeriod.getDate("begindate");
                    // before() is strict, so a biztime equal to beginDate fails.
                    if (!billentry.getDate("biztime").before(beginDate)) {
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "单据业务日期必须小于成本账簿“%1$s（%2$s）”启用期间的开始日期“%3$s”，同步生成初始核算单失败。",
                                        "SynBizBillHelper_20", "fi-cal-common", new Object[0]),
                                costAcc.getString("number"), costAcc.getString("name"),
                                new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                        errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg));
                        idSet.remove(Long.valueOf(billId));
                        bizDateVerify = false;
                        break;
                    }
                } else {
                    // 分录业务日期必须小于期初期间开始日期
                    Date beginDate = startPeriod.getDate("begindate");
                    if (!billentry.getDate("biztime").before(beginDate)) {
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "单据业务日期必须小于成本账簿“%1$s（%2$s）”启用期间的开始日期“%3$s”，同步生成初始核算单失败。",
                                        "SynBizBillHelper_20", "fi-cal-common", new Object[0]),
                                costAcc.getString("number"), costAcc.getString("name"),
                                new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                        errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg));
                        idSet.remove(Long.valueOf(billId));
                        bizDateVerify = false;
                        break;
                    }
                }

            }

        }

        // 利润中心不存在成本帐簿提示后续不做处理
        Boolean calProfitCenter = orgIdCalProfitCenterMap.get(ownerId);
        // Applies only when the profit center is not in accounTexistProfitcenterIds and the owner
        // enables profit-center calculation: a profit center with no mapping record or with cal
        // true fails, while one whose cal flag is false passes.
        if (!accounTexistProfitcenterIds.contains(profitcenterId) && calProfitCenter != null && calProfitCenter) {
            if (profitcenterCalMap.containsKey(profitcenterId)) {
                Boolean openCal = profitcenterCalMap.get(profitcenterId);
                if (openCal != null && openCal) {
                    String msg = String.format(ResManager.loadKDString(
                            "利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
                            "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]),
                            profitcenterNumberMap.get(profitcenterId));
                    LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list",
                            "{\"calorg\":" + ownerId + "}");
                    errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg, linkInfo));
                    profitCenterVerify = false;
                    idSet.remove(Long.valueOf(billId));
                }
            } else {// 利润中心没有核算映射记录的情况
                String msg = String.format(
                        ResManager.loadKDString(
                                "利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
                                "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]),
                        profitcenterNumberMap.get(profitcenterId));
                LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list",
                        "{\"calorg\":" + ownerId + "}");
                errMap.put(Long.valueOf(billId), new SynBillErrInfo("3", msg, linkInfo));
                profitCenterVerify = false;
                idSet.remove(Long.valueOf(billId));
            }

        }

        // isEndInit holds the value for the last account examined, which is the failing one when
        // the loop broke on it.
        return !isEndInit && bizDateVerify && profitCenterVerify;
    }

}
