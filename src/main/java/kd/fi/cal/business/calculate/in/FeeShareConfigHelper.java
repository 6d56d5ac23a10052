/*
 * Loads, in one constructor pass, everything a fee-sharing run looks up per row, so that later
 * calls read maps instead of querying. The constructor collects each cost account's current-period
 * begin date, which accounts calculate by cost element, cost types per account and storage org,
 * sub-element mappings by expense item, material and org, the default fee and processing-cost
 * elements, each calculation org's base currency and rate table, its same-period write-back
 * parameter, and period begin and end dates. getFeeSubElementId, isNoWriteBack and getToSourceAmt
 * then answer row questions from that state. Only the begin-date lookups query again on a miss,
 * and they cache the result. The constructor throws KDBizException when an account has no current
 * period or an org has no base currency.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class FeeShareConfigHelper {
    /**
     * Filled in the constructor from each account's current period; getCostAccountBeginDate and
     * getMaxDateFromMainAsstBill add entries for accounts missing from it.
     */
    private Map<Long, Date> costAccountBeginDateMap = new HashMap<>(16);
    /**
     * Ids of enabled queried accounts whose calculation policy has calbycostelement set;
     * getFeeSubElementId and isCalByElement read it.
     */
    private Set<Long> calByEleCostAccountIds = new HashSet<>(16);
    // <costaccount + storageorg, costType>
    private Map<String, Long> costAccountStorageorg2CostTypeMap = new HashMap<>(16);
    // <costType + expense, subelement>
    private Map<String, Long> costTypeExpenseItem2SubElementMap = new HashMap<>(16);
    // <org + expense, subelement>
    private Map<String, Long> calorgExpenseItemMap = new HashMap<>(16);
    // <costType + material, subelement>
    private Map<String, Long> costTypeMaterial2SubElementMap = new HashMap<>(16);
    // 默认费用要素
    private Long defaultFeeElement = 773175492709890048L;
    //默认加工费要素
    private Long defaultProcessCostElement = 773176488857077760L;
    // <核算组织, 本位币和汇率规则>
    private Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<>(4);
    // <核算组织, 是否回写至同期 A|B>
    private Map<Long, String> calorg2SysParamsWriteBackMap = new HashMap<>(4);
    // 默认物料要素
    private Long[] defaMaterialElements = CostElementHelper.getDefaultMaterialElements();
    // 所有成本要素
    private List<Long[]> allCostElements = CostElementHelper.getAllCostEle4InitBill();


    // <期间ID, 期间起始时间>
    private Map<Long, Date> periodBeginDateMap = new HashMap<>(16);
    // <期间ID, 期间结束时间>
    private Map<Long, Date> periodEndDateMap = new HashMap<>(16);

    // 是否实际分摊
    private boolean isActualFeeShare;

    public FeeShareConfigHelper(Set<Long> costaccountIds, Set<Long> expenseitemIds, Set<Long> periodIds, boolean isActualFeeShare, Set<Long> materialIds){
        //成本核算阶段==成本账簿当前期间
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costaccountIds);
        for(Map.Entry<Long, DynamicObject> costaccountId2period : currentPeriods.entrySet()){
            // A null current period means the account has not finished initialization, so
            // construction stops with an error naming the account.
            if (costaccountId2period.getValue() == null) {
                DynamicObject costaccount = BusinessDataServiceHelper.loadSingle(costaccountId2period.getKey(),"cal_bd_costaccount");
                String msg = ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "FeeShareConfigHelper_0", "fi-cal-business", new Object[0]);
                msg = String.format(msg, costaccount.getString("name"));
                throw new KDBizException(msg);
            }
            costAccountBeginDateMap.put(costaccountId2period.getKey(), costaccountId2period.getValue().getDate("begindate"));
        }

        // 是否按要素核算 | 税额是否参与核算
        QFilter q = new QFilter("enable", "=", '1');
        q.and("id", "in", costaccountIds);
        // Only enabled accounts come back, so a disabled id adds nothing to calByEleCostAccountIds
        // or calOrgIds.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calorg.name,calpolicy.calbycostelement,calpolicy.supporttaxamt,calpolicy.currency.amtprecision", q.toArray());

        Set<Long> calOrgIds = new HashSet<>(16);
        Map<Long, String> notCurrencyCalorgid2NameMap = new HashMap<>(4);
        for(DynamicObject costAccount : costAccounts){
            Long costAccountId = costAccount.getLong("id");
            Boolean calbycostelement = costAccount.getBoolean("calpolicy.calbycostelement");
            Long calorgid = costAccount.getLong("calorg");
            String calorgName = costAccount.getString("calorg.name");
            // Every org starts in this map; the base-currency loop removes the orgs it finds, so
            // what is left names the orgs missing a base currency.
            notCurrencyCalorgid2NameMap.put(calorgid, calorgName);
            calOrgIds.add(calorgid);
            if(calbycostelement){
                calByEleCostAccountIds.add(costAccountId);
            }
        }
        // 默认费用要素｜默认加工费要素
        QFilter defaultFilter = new QFilter("defaultvalue", "=", Boolean.TRUE);
        //费用或加工费类型
        defaultFilter.and("type", "in", new String[]{"002", "005"});
        defaultFilter.and("syncflag", "=", "1");
        // If several default rows share a type, the last row read wins; if none are found, the
        // field initial values stay in use.
        try (DataSet subElementDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,type", defaultFilter.toArray(), null)) {
            for (Row row : subElementDs) {
                Long subElementid = row.getLong("id");
                String type = row.getString("type");
                if ("002".equals(type)) {
                    defaultFeeElement = subElementid;
                    continue;
                }
                if ("005".equals(type)) {
                    defaultProcessCostElement = subElementid;
                }
            }
        }

        // 费用要素取值
        Date now = TimeServiceHelper.now();
        // Keeps only cost-type assignments in effect now (effectdate <= now < invaliddate) with
        // bizstatus 1.
        QFilter filter3 = new QFilter("effectdate", "<=", now);
        filter3.and("invaliddate", ">", now);
        filter3.and("costaccount", "in", costaccountIds);
        filter3.and("bizstatus", "=", "1");
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costtypeorg", "costaccount,storageorgunit,costtype", filter3.toArray(),
                null)) {
            for (Row row : ds) {
                Long costaccount = row.getLong("costaccount");
                Long storageorgunit = row.getLong("storageorgunit");
                Long costtype = row.getLong("costtype");
                // The key joins the two ids with no separator, e.g. account 100 and storage org 7
                // give "1007"; a later row for the same pair overwrites an earlier one.
                costAccountStorageorg2CostTypeMap.put(costaccount.toString() + storageorgunit, costtype);
            }
        }

        // Only cost types found in the previous query are searched, so an expense item mapped
        // under any other cost type is never loaded.
        QFilter subFilter = new QFilter("costtype", "in", costAccountStorageorg2CostTypeMap.values());
        subFilter.and("expenseitem", "in", expenseitemIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cad_subelemententry", "costtype,expenseitem,subelement", subFilter.toArray(), null)) {
            for (Row row : ds) {
                Long costtype = row.getLong("costtype");
                Long expenseitem = row.getLong("expenseitem");
                Long subelement = row.getLong("subelement");
                costTypeExpenseItem2SubElementMap.put(costtype.toString() + expenseitem, subelement);
            }
        }

        QFilter elementMaterialFilter = new QFilter("costtype", "in", costAccountStorageorg2CostTypeMap.values());
        elementMaterialFilter.and("material", "in", materialIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement_material","id,subelement,costtype,material", elementMaterialFilter.toArray(), null)) {
            for (Row row : dataSet) {
                Long costtype = row.getLong("costtype");
                Long material = row.getLong("material");
                Long subelement = row.getLong("subelement");
                costTypeMaterial2SubElementMap.put(costtype.toString() + material, subelement);
            }
        }
        //取核算组织信息，成本核算默认要素带出费用和核算组织有关
        QFilter orgFilter = new QFilter("org", "in", calOrgIds);
        orgFilter.and("expenseitem", "in", expenseitemIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelementexpense","org,expenseitem,subelement", orgFilter.toArray(), null)) {
            for (Row row : dataSet) {
                // Org and expense item are read as strings so the key matches the lookup in
                // getFeeSubElementId, which joins the calorg id string with the expense item id.
                String org = row.getString("org");
                String expenseitem = row.getString("expenseitem");
                Long subElement = row.getLong("subelement");
                calorgExpenseItemMap.put(org + expenseitem, subElement);
            }
        }

        // 获取组织的本位币和汇率规则
        DynamicObject[] baseCurrency = BusinessDataServiceHelper.load("bd_accountingsys_base", "baseacctorg,basecurrrency,basecurrrency.amtprecision,exratetable",
                new QFilter("baseacctorg", "in", calOrgIds).toArray());
        //校验是否维护核算组织的本位币
        for (DynamicObject dynamicObject : baseCurrency) {
            //核算组织
            Long calorgId = dynamicObject.getDynamicObject("baseacctorg").getLong("id");

            //核算组织的本位币
            DynamicObject basecurrrency = dynamicObject.getDynamicObject("basecurrrency");
            //核算组织的汇率表
            Long exratetable = dynamicObject.getDynamicObject("exratetable").getLong("id");
            calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
            // What remains after this loop is the set of orgs with no base currency row.
            notCurrencyCalorgid2NameMap.remove(calorgId);
        }

        if(!notCurrencyCalorgid2NameMap.isEmpty()){
            String msg = ResManager.loadKDString("核算组织“%1$s”未设置核算组织本位币，请在基础服务云>基础资料>财务数据>核算组织本位币设置中维护。",
                    "FeeShareConfigHelper_1", "fi-cal-business", new Object[0]);
            // Org names are joined with the 】【 separator inside the single placeholder.
            msg = String.format(msg, String.join("】【", notCurrencyCalorgid2NameMap.values()));
            throw new KDBizException(msg);
        }

        // 按核算组织获取是否回写至同期参数
        for(Long calOrgId : calOrgIds){
            // A missing parameter defaults to "A", the same fallback isNoWriteBack uses.
            String writeBackMessage = (String) ParamsHelper.getAppParam(calOrgId, "issameperiodwriteback");
            if(writeBackMessage == null){
                writeBackMessage = "A";
            }
            calorg2SysParamsWriteBackMap.put(calOrgId, writeBackMessage);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,begindate,enddate",
                new QFilter("id", "in", periodIds).toArray(), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Date begindate = row.getDate("begindate");
                Date enddate = row.getDate("enddate");
                periodBeginDateMap.put(id, begindate);
                periodEndDateMap.put(id, enddate);
            }
        }
        this.isActualFeeShare = isActualFeeShare;
    }

    public boolean isNoWriteBack(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow, boolean isExpenseItemFeeShare) {

        // When the row is not an expense-item share, the answer is always no write-back.
        if(!isExpenseItemFeeShare){
            return true;
        }

        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        Date mainBillDate = mainEntryRow.getDate("bookdate");
        //核算组织
        Long calOrgId = asstBillParent.getDynamicObject("calorg").getLong("id");
        //期间同期回写 A|B
        String writeBackMessage = calorg2SysParamsWriteBackMap.get(calOrgId);
        // An org not loaded by the constructor also falls back to "A".
        if(writeBackMessage == null){
            writeBackMessage = "A";
        }

        //是否不回写
        boolean nowriteBack = true;

        // Write-back can happen only when the org parameter is "A" and the main bill's bookdate
        // lies inside the assistant bill's period; otherwise nowriteBack stays true.
        if("A".equals(writeBackMessage) && isSamePeriod(asstBillParent, mainBillDate)) {
            Date bizDate = asstBillParent.getDate("bizdate");
            Date beginDate = getCostAccountBeginDate(asstBillParent);
            // 是否计提凭证
            boolean isCher = asstBillParent.getBoolean("isvoucher");
            // Moving weighted average and the FIN_FOUT account type count as real-time costing.
            boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(costRecordEntryRow.getString("accounttype"))
                    || AccountTypeEnum.FIN_FOUT.getValue().equals(costRecordEntryRow.getString("accounttype"));
            // 业务日期小于成本账簿的起始日期
            boolean bizDateFlag = bizDate.compareTo(beginDate) < 0;
            boolean isinitbill = asstBillParent.getBoolean("isinitbill");
            // 若实时计价方式、业务日期早于账簿起始日期、凭证计提为是、初始化单据则不回写
            nowriteBack = bizDateFlag || realTime || isCher || isinitbill;
        }

        return nowriteBack;
    }

    private boolean isSamePeriod(DynamicObject asstBillParent, Date mainBillDate) {

        // The period id must have been in the constructor's periodIds, because only those periods
        // have begin and end dates in the maps.
        Long period = asstBillParent.getDynamicObject("period").getLong("id");
        Date beginDate = periodBeginDateMap.get(period);
        Date endDate = periodEndDateMap.get(period);
        // Both ends are inclusive, so a bookdate equal to the period's begin or end date counts as
        // the same period.
        return mainBillDate.compareTo(beginDate) >= 0 && mainBillDate.compareTo(endDate) <= 0;
    }


    /**
     * 获取成本核算起始日期
     */
    private Date getCostAccountBeginDate(DynamicObject asstBillParent) {
        long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        // Reads from the cache first; on a miss it asks PeriodHelper for the current period and
        // stores its begin date for the next call.
        Date beginDate = costAccountBeginDateMap.get(costAccountId);
        if (beginDate != null) {
            return beginDate;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        beginDate = period.getDate("begindate");
        costAccountBeginDateMap.put(costAccountId, beginDate);
        return beginDate;
    }

    public Date getMaxDateFromMainAsstBill(DynamicObject mainEntryRow, DynamicObject asstParentBill, String asstDateField) {
        // Returns the latest of the account begin date, the main row date and the assistant bill
        // date, skipping null dates. Example: begin date on day 1, main date on day 5, assistant
        // date null gives day 5.
        Date mainDate = mainEntryRow.getDate(asstDateField);
        Date asstDate = asstParentBill.getDate(asstDateField);
        long costAccountID = asstParentBill.getDynamicObject("costaccount").getLong("id");
        Date costAccountBeginDate = costAccountBeginDateMap.get(costAccountID);
        // Accounts missing from the constructor's map are loaded once here and cached.
        if (costAccountBeginDate == null) {
            DynamicObject value = PeriodHelper.getCurrentPeriod(costAccountID);
            costAccountBeginDate = value.getDate("beginDate");
            costAccountBeginDateMap.put(costAccountID, costAccountBeginDate);
        }
        Date MaxDate = costAccountBeginDate;
        if (null != mainDate) {
            // On equal dates the current MaxDate is kept, and the result is the same either way.
            MaxDate = MaxDate.compareTo(mainDate) > 0 ? MaxDate : mainDate;
        }
        if (null != asstDate) {
            MaxDate = MaxDate.compareTo(asstDate) > 0 ? MaxDate : asstDate;
        }
        return MaxDate;
    }

    /**
     * 获取业务单据费用要素，不按要素核算，则为默认值
     * 1、成本类型＋费用项目
     * 2、核算组织普通费用＋费用项目
     * 3、默认费用要素
     */
    public Long getFeeSubElementId(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow) {
        // Resolution order when the account calculates by element: with an expense item, cost type
        // plus expense item, then org plus expense item, then defaultFeeElement; without one, the
        // processing-cost default for the two outsourcing bill types, otherwise cost type plus
        // material, then a fixed id.
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        Long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");

        //如果不取要素，取默认费用核算要素
        if(!calByEleCostAccountIds.contains(costAccountId)){
            // Accounts that do not calculate by element get this fixed id whatever the row holds.
            return 773175233367685120l;
        }

        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        Long material = mainEntryRow.getLong("material.id");
        Long storageorgunit = asstBillParent.getDynamicObject("storageorgunit").getLong("id");
        String bizentityobject = asstBillParent.getString("bizentityobject.id");
        // Key example: account 100 and storage org 7 look up "1007".
        Long costTypeId = costAccountStorageorg2CostTypeMap.get(costAccountId.toString() + storageorgunit);

        //库存组织未维护成本类型时，取不区分库存组织的成本类型
        if(costTypeId == null){
            // Falls back to the assignment stored with storage org 0, key "1000" for account 100;
            // if that is missing too, cost type 0 is used in the keys below.
            costTypeId = costAccountStorageorg2CostTypeMap.get(costAccountId.toString() + 0l);
            costTypeId = costTypeId == null ? 0L : costTypeId;
        }

        //存在费用项目，按费用。不存在费用项目，按入库物料。
        Long subElementid;
        // A null or zero expense item means the element comes from the material or bill type, not
        // from the expense item.
        if(expenseItemId == null || expenseItemId == 0 ){
            //委外入库单取默认加工费要素
            if("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)){
                subElementid = defaultProcessCostElement;
            } else {
                // The key is the cost type joined with the material id, the same form as
                // costTypeMaterial2SubElementMap is built with.
                subElementid = costTypeMaterial2SubElementMap.get(costTypeId.toString() + material);
                subElementid = (subElementid == null) ? 773175233367685120L : subElementid;
            }
        }else{
            subElementid = costTypeExpenseItem2SubElementMap.get(costTypeId.toString() + expenseItemId);
            if(subElementid == null){
                // The key is the org id as a string joined with the expense item id, the form the
                // cad_subelementexpense loop builds.
                subElementid = calorgExpenseItemMap.get(asstBillParent.getDynamicObject("calorg").getString("id") + expenseItemId);
                if(subElementid == null){
                    subElementid = defaultFeeElement;
                }
            }
        }

        return subElementid;
    }

    public static String getBillAllFields(String billEntity) {

        // Builds a comma list of every field key of the entity; for the five listed entities it
        // appends the seq field of the named entry, and other entities keep a trailing comma.
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        // cal_costrecord_subentity and ap_busbill append entry.seq.
        if("cal_costrecord_subentity".equals(billEntity) || "ap_busbill".equals(billEntity)){
            fields.append("entry.seq");
        } else if("cal_costadjust_subentity".equals(billEntity) || "cal_stdcostdiffbill".equals(billEntity)){
            fields.append("entryentity.seq");
        } else if("ap_finapbill".equals(billEntity)){
            fields.append("detailentry.seq");
        }
        return fields.toString();
    }

    /**
     * 本币转源单据币种
     * @param billCurrency 单据币别
     */
    public BigDecimal getToSourceAmt(Long calorg, BigDecimal shareAmount, DynamicObject billCurrency, Date shareDate) {
        // The map holds only orgs of the cost accounts given to the constructor, so calorg must be
        // one of them.
        StandardAmtExchange exchange = calorg2StandardAmtExchangeMap.get(calorg);
        BigDecimal sourceAmt = exchange.exchangeToSourceAmt(shareAmount, billCurrency, shareDate);
        return sourceAmt;
    }

    /**
     * 基本币金额转源币金额
     * @param apCurrency 本位币
     * @param exrateTableId 汇率表
     * @param shareAmount 基本币金额
     * @param billCurrency 交易币别
     * @param shareDate 分摊日期
     * @return 源币金额
     */
    public BigDecimal getToSourceAmtNew(DynamicObject apCurrency, Long exrateTableId, BigDecimal shareAmount, DynamicObject billCurrency, Date shareDate) {
        // Builds a new exchange from the given currency and rate table on each call, without using
        // the per-org map, so it also serves orgs outside the constructor's set.
        StandardAmtExchange standardAmtExchange = new StandardAmtExchange(apCurrency, exrateTableId);
        return standardAmtExchange.exchangeToSourceAmt(shareAmount, billCurrency, shareDate);
    }

    /**
     * 取分摊基准金额，即分摊记录行的分摊金额
     */
    public BigDecimal getShareBaseAmount(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, DynamicObject feeShareRecordEntryRow,Set<Long> istaxdeductionBillIds) {
        // The result is the share row's shareamount unchanged; the other parameters are not read.
        BigDecimal shareamount = feeShareRecordEntryRow.getBigDecimal("shareamount");
        BigDecimal shareBaseAmt = shareamount;
        return shareBaseAmt;
    }

    /**
     * 是否按要素核算
     */
    public boolean isCalByElement(DynamicObject costRecordEntryRow) {
        // The cost record row's parent bill carries the cost account; the answer comes from the
        // set built in the constructor.
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        Long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        return calByEleCostAccountIds.contains(costAccountId);
    }

    public Long[] getDefaMaterialElements() {
        // Returns the array loaded once at construction, so every caller gets the same instance.
        return defaMaterialElements;
    }

    public List<Long[]> getAllCostElements() {
        // The list is loaded once from CostElementHelper at construction and is returned as is.
        return allCostElements;
    }

    public boolean isActualFeeShare() {
        return isActualFeeShare;
    }

    /**
     * 是否为费用项目分摊：主单据行存在费用项目即是
     */
    public boolean isExpenseItemFeeShare(DynamicObject mainEntryRow) {
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        // Null and zero both mean no expense item, matching the check in getFeeSubElementId.
        return expenseItemId != null && Long.compare(expenseItemId, 0) != 0;
    }
}
