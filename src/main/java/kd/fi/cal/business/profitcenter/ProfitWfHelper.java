/*
 * Turns purchase and outsourced write-off results into cost adjustment bills for profit-center
 * cost accounts, and leaves other accounts to the normal write-off flow. For a purchase write-off,
 * getNeedWfCostRecDycs passes the non-profit-center cost records back to the caller. It also
 * groups the profit-center entries by business bill entry ID and decides whether the batch is
 * outsourced. The caller must set the write-off record map, AP bill map and controlled business
 * types before calling createAdjOrStdDiff. Each call adds an entry to an unsaved adjustment bill
 * kept in memory, and flushAdj2Db later completes those bills and saves them together. The static
 * helpers query profit-center cost records and join write-off base quantities onto adjustment
 * datasets.
 */
package kd.fi.cal.business.profitcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.adjbill.CostAdjustInfo;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

public class ProfitWfHelper {

    /**
     * Business bill entry ID to the profit-center cost record entries collected by the last
     * purchase-write-off filter; loadOtherWfRecsByWfAllCostRec and callers of the getter read it.
     */
    private Map<Long, List<DynamicObject>> bizEIdProfitCostRecEntDycsMap = new HashMap<>(16);

    /**
     * 利润中心类型(C)的成本账簿ID与类型
     */
    private Map<Long, String> costAcctIdTypeMap = AccountingSysHelper.getCostAcctIdTypeMap(Collections.singleton("C"));

    // 委外业务单据标识
    private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
    /**
     * 是否委外
     */
    private boolean isOutSource = false;

    /**
     * Business bill entry ID to the current write-off record, supplied by the caller;
     * createAdjEntry skips any entry ID missing here.
     */
    private Map<Long, DynamicObject> billEIdWfRecMap = new HashMap<>(16);

    /**
     * AP bill ID to AP bill, supplied by the caller; lookups use the Long from e_billid, so keys
     * must be Long values.
     */
    private Map<Object, DynamicObject> apBillMap = new HashMap<>(16);

    private final Map<String, DynamicObject> diffKeyDiffDycInfoMap  = new HashMap<>(16);
    /**
     * 按往来单位与利润中心成本记录分组的调整单信息
     */
    private final Map<String, DynamicObject> adjKeyAdjDycInfoMap = new HashMap<>(16);

    /**
     * 存储处理过的利润中心成本账簿与业务单据分录关系
     */
    private final Set<String> proCostAcctIdBizBillEIdStrs = new HashSet<>(16);

    /**
     * IDs of profit-center cost records whose business type is in notUpdBalBizType, filled while
     * adjustment entries are created.
     */
    private Set<Long> notUpdCostRecordIds = new HashSet<>(16);

    private Set<Long> notUpdBalBizType = new HashSet<>(16);

    /**
     * Business bill entry IDs the caller registers through addAllWfBizEId; used to pick the
     * business bills whose other write-off records are loaded.
     */
    private Set<Long> allWfBizEIds = new HashSet<>(16);


    /**
     * 获取非利润中心的成本记录
     *
     * 采购核销时同时收集利润中心的成本记录分录
     * @param costRecordArray 核销的成本记录
     * @return 非利润中心的成本记录
     */
    public DynamicObject[] getNeedWfCostRecDycs(DynamicObject[] costRecordArray, String actionName) {
        // An empty array is returned unchanged, which also keeps the purchase path from reading
        // element 0.
        if(costRecordArray.length < 1) {
            return costRecordArray;
        }
        if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionName)) {
            return getNeedWfCostRecDycs4PurWf(costRecordArray);
        } else {
            return getNeedWfCostRecDyc4SalWf(costRecordArray);
        }
    }

    /**
     * Sales path: profit-center records are dropped and nothing is collected, so
     * createAdjOrStdDiff has no grouped entries to work from.
     */
    private DynamicObject[] getNeedWfCostRecDyc4SalWf(DynamicObject[] costRecordArray) {
        List<DynamicObject> newCostRecDycs = new ArrayList<>(16);
        for (DynamicObject costRecDyc : costRecordArray) {
            Long costAccount = CommonUtils.getBaseId(costRecDyc, "costaccount");
            boolean isProfitAcct = costAcctIdTypeMap.containsKey(costAccount);
            if (isProfitAcct) {
                continue;
            }
            newCostRecDycs.add(costRecDyc);
        }
        return newCostRecDycs.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] getNeedWfCostRecDycs4PurWf(DynamicObject[] costRecordArray) {

        // Only the first record's business entity decides the outsourced flag for the whole batch,
        // which later picks the create type.
        String bizEntity = CommonUtils.getBaseIdStr(costRecordArray[0], "bizentityobject");
        this.isOutSource = omInBills.contains(bizEntity);

        // The map is replaced on each purchase call, so entries collected by an earlier call are
        // discarded.
        bizEIdProfitCostRecEntDycsMap = new HashMap<>(16);
        List<DynamicObject> newCostRecDycs = new ArrayList<>(16);
        for (DynamicObject costRecDyc : costRecordArray) {
            Long costAccount = CommonUtils.getBaseId(costRecDyc, "costaccount");
            boolean isProfitAcct = costAcctIdTypeMap.containsKey(costAccount);
            String datatype = costRecDyc.getString("datatype");
            // 是否虚拟调整单成本记录
            boolean isCalVirtual = "A".equals(datatype);
            if (isProfitAcct) {
                for (DynamicObject entryDyc : costRecDyc.getDynamicObjectCollection("entry")) {
                    Long profitCenterId = CommonUtils.getBaseId(entryDyc, "profitcenter");
                    Long cProfitCenterId = CommonUtils.getBaseId(entryDyc, "cprofitcenter");
                    boolean isProfitEmpty = profitCenterId == null || profitCenterId == 0L;
                    boolean isCProfitEmpty = cProfitCenterId == null || cProfitCenterId == 0L;

                    // Cross-profit-center means both centers are set and differ, e.g. 10 and 20 is
                    // cross, while 10 and 0 or 10 and 10 is not.
                    boolean isCroProfit = !isProfitEmpty && !isCProfitEmpty && !profitCenterId.equals(cProfitCenterId);
                    // 非虚拟的跨利润中心成本记录不在此处理
                    if(!isCalVirtual && isCroProfit) {
                        continue;
                    }
                    // Virtual adjustment entries are kept even when they cross profit centers,
                    // grouped under their business bill entry ID.
                    long bizBillEntryId = entryDyc.getLong("bizbillentryid");
                    List<DynamicObject> tmpEntryDycs = bizEIdProfitCostRecEntDycsMap.computeIfAbsent(bizBillEntryId,
                            k -> new ArrayList<>(16));
                    tmpEntryDycs.add(entryDyc);
                }

            } else {
                newCostRecDycs.add(costRecDyc);
            }
        }
        return newCostRecDycs.toArray(new DynamicObject[0]);
    }

    /**
     * 金额不为零时创建调整单分录
     */
    public void createAdjOrStdDiff(BigDecimal adjustAmt, long bizBillEId, DynamicObject profitEntryDyc,
                                   Date writeOffDate) {
        // compareTo treats 0.00 and 0 alike, so any zero-valued amount creates nothing.
        if (adjustAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        createAdjEntry(adjustAmt, bizBillEId, profitEntryDyc, writeOffDate);
    }

    private String getCreateType() {
        String createType = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue();
        if (isOutSource) {
            createType = CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue();
        }
        return createType;
    }

    /**
     * Builds one adjustment entry for a profit-center cost record entry and adds it to the shared
     * bill for its counterparty and cost record; each cost account plus business bill entry pair
     * is processed at most once per helper.
     */
    private void createAdjEntry(BigDecimal adjustAmt, long bizBillEId, DynamicObject profitCostRecEntDyc,
                                Date writeOffDate) {
        // The write-off record is found by business bill entry ID; its first entry supplies the
        // counterparty, the AP bill and the source fields.
        DynamicObject wfDyc = billEIdWfRecMap.get(bizBillEId);
        if(wfDyc == null) {
            return;
        }

        DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
        if(wfEntryDycs.isEmpty()) {
            return;
        }

        // The entry's parent is the cost record header, which holds the cost account, bill type
        // and business type.
        DynamicObject profitCostRecDyc = (DynamicObject) profitCostRecEntDyc.getParent();

        String accountType = profitCostRecEntDyc.getString("accounttype");

        // 标准价的核销金额无需进行处理
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            return;
        }

        // 记录受控业务类型下无需更新的成本记录
        addNotUpdCostRecordIds(profitCostRecDyc);

        // 利润中心成本账簿 + 业务单据分录ID
        Long proCostAcctId = CommonUtils.getBaseId(profitCostRecDyc, "costaccount");
        // Key such as "100_200" for cost account 100 and business bill entry 200.
        String proCostAcctIdBizEId = proCostAcctId + "_" + profitCostRecEntDyc.getLong("bizbillentryid");

        // 避免同一业务单据分录重复生成调整分录
        if(this.proCostAcctIdBizBillEIdStrs.contains(proCostAcctIdBizEId)) {
            return;
        }
        String costRecCalBillType = profitCostRecDyc.getString("calbilltype");
        // Cost records with calbilltype "IN" give "A" on the adjustment entry; every other value
        // gives "B".
        String calBillType = "IN".equals(costRecCalBillType) ? "A" : "B";
        String createType = getCreateType();
        DynamicObject adjBillType = profitCostRecDyc.getDynamicObject("billtype");
        DynamicObject wfEntryAssDyc = (DynamicObject) wfEntryDycs.get(0);
        String adjKey = buildKey(wfEntryAssDyc, profitCostRecDyc);
        DynamicObject curAdjDyc = adjKeyAdjDycInfoMap.get(adjKey);

        // Entries with the same counterparty and cost record share one unsaved adjustment bill,
        // which flushAdj2Db saves.
        if (curAdjDyc == null) {
            curAdjDyc = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
            this.adjKeyAdjDycInfoMap.put(adjKey, curAdjDyc);
        }
        CostAdjustInfo adjustInfo = new CostAdjustInfo();
        long profitCostRecEId = profitCostRecEntDyc.getLong("id");

        DynamicObject newAdjEntryDyc = adjustInfo.createAdjEntry(profitCostRecEId, calBillType, createType, adjBillType, profitCostRecDyc, curAdjDyc);
        dealAdjEntryInfoAfter(adjustAmt, wfDyc, curAdjDyc, newAdjEntryDyc);
        dealBizCurAmt(adjustAmt, wfDyc, curAdjDyc, newAdjEntryDyc);
        // Business and book dates are overwritten on every entry, so the bill keeps the date
        // passed with the latest entry.
        curAdjDyc.set("bizdate", writeOffDate);
        curAdjDyc.set("bookdate", writeOffDate);
        // The pair is marked only after the entry exists, so calls that returned early can still
        // create an entry later.
        this.proCostAcctIdBizBillEIdStrs.add(proCostAcctIdBizEId);



    }

    private void addNotUpdCostRecordIds(DynamicObject profitCostRecDyc) {
        // A cost record is recorded when the primary key of its business type is in the set given
        // through setNotUpdBalBizType.
        boolean noUpdFlag = this.notUpdBalBizType.contains(profitCostRecDyc.getDynamicObject("biztype").getPkValue());
        // 受控的业务类型不更新成本记录
        if (noUpdFlag) {
            this.notUpdCostRecordIds.add(profitCostRecDyc.getLong("id"));
        }
    }

    /**
     * Key is the counterparty type, counterparty ID and cost record ID joined with no separator,
     * e.g. type "X", counterparty 12 and record 345 give "X12345".
     */
    private String buildKey(DynamicObject writeOffEntry, DynamicObject profitCostRec) {
        String asstacttype = writeOffEntry.getString("e_asstacttype");
        DynamicObject asstact = writeOffEntry.getDynamicObject("e_asstact");
        return asstacttype + asstact.getLong("id") + profitCostRec.getLong("id");
    }

    public void setBillEIdWfRecMap(Map<Long, DynamicObject> billEIdWfRecMap) {
        this.billEIdWfRecMap = billEIdWfRecMap;
    }

    public Map<Long, DynamicObject> getBillEIdWfRecMap() {
        return this.billEIdWfRecMap;
    }

    public void setApBillMap(Map<Object, DynamicObject> apBillMap) {
        this.apBillMap = apBillMap;
    }

    /**
     * Copies the amount, write-off ID and AP source fields onto the new entry, and copies the AP
     * bill's creator and auditor onto the bill header.
     */
    private void dealAdjEntryInfoAfter(BigDecimal adjustAmt,
                                       DynamicObject wfDyc,
                                       DynamicObject curAdjDyc,
                                       DynamicObject newAdjEntryDyc) {
        newAdjEntryDyc.set("adjustamt", adjustAmt);
        newAdjEntryDyc.set("wfid", wfDyc.get("id"));

        DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
        DynamicObject wfEntryAssDyc = (DynamicObject) wfEntryDycs.get(0);
        Long apBillId = wfEntryAssDyc.getLong("e_billid");
        DynamicObject apBillInfo = this.apBillMap.get(apBillId);
        Long userId = (Long) apBillInfo.getDynamicObject("creator").getPkValue();
        curAdjDyc.set("creator_id", userId);
        Long auditorId = (Long) apBillInfo.getDynamicObject("auditor").getPkValue();
        curAdjDyc.set("auditor_id", auditorId);
        newAdjEntryDyc.set("srcbillnum", wfEntryAssDyc.getString("e_billno"));

        newAdjEntryDyc.set("srcbillid", wfEntryAssDyc.getLong("e_billid"));
        newAdjEntryDyc.set("srcbillentryid", wfEntryAssDyc.getLong("e_billentryid"));
        newAdjEntryDyc.set("srcbizentityobject", "ap_finapbill");
    }

    /**
     * Sets the header's business currency and exchange rate and the entry's business-currency
     * amount from the AP bill found through the write-off's first entry.
     */
    private void dealBizCurAmt(BigDecimal adjustAmt,
                               DynamicObject wfDyc,
                               DynamicObject curAdjDyc,
                               DynamicObject newAdjEntryDyc) {
        DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
        DynamicObject wfEntryAssDyc = (DynamicObject) wfEntryDycs.get(0);
        Long apBillId = wfEntryAssDyc.getLong("e_billid");
        DynamicObject apBillInfo = this.apBillMap.get(apBillId);
        DynamicObject bizcurrency = apBillInfo.getDynamicObject("currency");
        // Treated as the same currency when the AP bill has no currency or its currency ID equals
        // the bill's currency.id.
        boolean sameCurrency = bizcurrency == null || bizcurrency.getLong("id") == curAdjDyc.getLong("currency.id");

        // 业务币别 = 本位币 则汇率为1
        if(sameCurrency) {
            curAdjDyc.set("bizcurrency", curAdjDyc.get("currency"));
            curAdjDyc.set("exchangerate", BigDecimal.ONE);
        } else {
            curAdjDyc.set("bizcurrency", bizcurrency);
            curAdjDyc.set("exchangerate", apBillInfo.get("exchangerate"));
        }

        // 业务币别 = 本位币 则业务币别调整金额等于调整金额
        if (sameCurrency) {
            newAdjEntryDyc.set("bizadjustamt", adjustAmt);
        } else {
            // With different currencies the amount is taken from the write-off, not converted: an
            // entry e_verifyamount of 120 and a record verifyamount of 100 give 20.
            BigDecimal bizAdjustAmt = wfEntryAssDyc.getBigDecimal("e_verifyamount").subtract(wfDyc.getBigDecimal("verifyamount"));
            newAdjEntryDyc.set("bizadjustamt", bizAdjustAmt);
        }
    }

    public void setNotUpdCostRecordIds(Set<Long> notUpdCostRecordIds) {
        this.notUpdCostRecordIds = notUpdCostRecordIds;
    }

    public void setNotUpdBalBizType(Set<Long> notUpdBalBizType) {
        this.notUpdBalBizType = notUpdBalBizType;
    }

    public Set<Long> getNotUpdBalBizType() {
        return this.notUpdBalBizType;
    }


    /**
     * 通过应付单分录设置来源单据类型和来源分录序号
     * @param diffBillDycs     差异单据
     */
    private void dealSrcSeqAndSrcBillTypeByApBill(Collection<DynamicObject> diffBillDycs) {
        // AP entry ID to the adjustment entries that refer to it, so that each result row can
        // update all of them.
        Map<Long, List<DynamicObject>> apEntryIdDiffBillDycs = new HashMap<>(16);
        Set<Long> apBillIds = new HashSet<>(16);
        Set<Long> apEntryIds = new HashSet<>(16);

        for (DynamicObject diffBillDyc : diffBillDycs) {
            DynamicObjectCollection entryDycs = diffBillDyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                long apBillId = entryDyc.getLong("srcbillid");
                long apEntryId = entryDyc.getLong("srcbillentryid");
                List<DynamicObject> tmpDiffEntDycs = apEntryIdDiffBillDycs.computeIfAbsent(apEntryId,
                        k -> new ArrayList<>(16));
                tmpDiffEntDycs.add(entryDyc);
                apBillIds.add(apBillId);
                apEntryIds.add(apEntryId);
            }
        }

        // Both the bill IDs and the entry IDs filter the query, so only AP detail rows that are
        // actually referenced come back.
        QFilter apIdF = new QFilter("id", "in", apBillIds);
        apIdF.and("detailentry.id" , "in", apEntryIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".createCostAdjustBill1",
                "ap_finapbill",
                "id,billtypeid,detailentry.id,detailentry.seq", apIdF.toArray(), null);
        // try-with-resources closes the dataset after the rows are read.
        try (DataSet tmpDataSet = dataSet) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Long srcBillType = row.getLong("billtypeid");
                Integer srcEntitySeq = row.getInteger("detailentry.seq");
                Long srcEntryId = row.getLong("detailentry.id");
                List<DynamicObject> diffEntryDycs = apEntryIdDiffBillDycs.get(srcEntryId);
                // Rows whose entry ID was not collected update nothing.
                diffEntryDycs = diffEntryDycs == null ? new ArrayList<>(16) : diffEntryDycs;
                for (DynamicObject diffEntDyc : diffEntryDycs) {
                    diffEntDyc.set("srcbilltype", srcBillType);
                    diffEntDyc.set("srcentryseq", srcEntitySeq);
                }
            }
        }
    }



    /**
     * Fills the source fields, saves every adjustment bill built so far in one call, then adds
     * each saved bill's ID to both sets the caller passes in.
     */
    public void flushAdj2Db(Set<Long> costAdjustIds, Set<Long> prevInAdjustIds) {
        // A live view of the map values; the map is not cleared here.
        Collection<DynamicObject> adjDycs = this.adjKeyAdjDycInfoMap.values();
        if(adjDycs.isEmpty()) {
            return;

        }
        dealSrcSeqAndSrcBillTypeByApBill(adjDycs);
        SaveServiceHelper.save(adjDycs.toArray(new DynamicObject[0]));
        for (DynamicObject info : adjDycs) {
            costAdjustIds.add(info.getLong("id"));
            prevInAdjustIds.add(info.getLong("id"));
        }
    }

    public void addAllWfBizEId(long bizBillEntId) {
        this.allWfBizEIds.add(bizBillEntId);
    }

    public Map<Long, List<DynamicObject>> getBizEIdProfitCostRecEntDycsMap() {
        return this.bizEIdProfitCostRecEntDycsMap;
    }


    public Set<Long> getAllWfBizEIds() {
        return this.allWfBizEIds;
    }


    /**
     * Loads the write-off records of the same business bills that are not part of the current
     * write-off, grouped by business bill entry ID.
     */
    public Map<Long, List<DynamicObject>> loadOtherWfRecsByWfAllCostRec(String wfFields) {
        // It returns an empty map unless a purchase filter collected profit-center entries and the
        // caller registered entry IDs.
        if (this.bizEIdProfitCostRecEntDycsMap.isEmpty()) {
            return Collections.emptyMap();
        }

        if (this.allWfBizEIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, List<DynamicObject>> bizEIdOtherWfRecsMap = new HashMap<>(16);
        // 存储本次核销的流水ID
        Set<Long> curWfIds = new HashSet<>(16);
        // The current write-off IDs come from the write-off record map, so that map must be set
        // before this call.
        for (DynamicObject curWfObj : this.billEIdWfRecMap.values()) {
            long wfId = curWfObj.getLong("id");
            curWfIds.add(wfId);
        }


        Set<Long> bizBillIds = new HashSet<>(16);
        for (Long bizBillEId : this.allWfBizEIds) {
            // IDs in allWfBizEIds with no list in the grouped map contribute no business bill.
            List<DynamicObject> profitCostRecEntDycs = this.bizEIdProfitCostRecEntDycsMap.getOrDefault(bizBillEId,
                    Collections.emptyList());
            for (DynamicObject proCostRecEntDyc : profitCostRecEntDycs) {
                // The business bill ID is read from the cost record header, the parent of each
                // entry.
                DynamicObject proCostRecDyc = (DynamicObject) proCostRecEntDyc.getParent();
                long bizBillId = proCostRecDyc.getLong("bizbillid");
                bizBillIds.add(bizBillId);
            }
        }

        QFilter filter = new QFilter("billid",  "in", bizBillIds);
        // 排除本次核销的流水
        filter.and("id", "not in", curWfIds);
        DynamicObject[] otherWfDycs = BusinessDataServiceHelper.load("ap_verifyrecord", wfFields, new QFilter[]{filter});
        for (DynamicObject otherWfDyc : otherWfDycs) {
            long billEntryId = otherWfDyc.getLong("billentryid");
            List<DynamicObject> tmpOtherWfDycs = bizEIdOtherWfRecsMap.computeIfAbsent(billEntryId,
                    k -> new ArrayList<>(16));
            tmpOtherWfDycs.add(otherWfDyc);
        }

        return bizEIdOtherWfRecsMap;
    }

    /**
     *
     * @param bizBillIds    业务单据ID
     * @return  利润中心的成本记录ID
     */
    public static Set<Long> getProfitCostRecIds(Set<Long> bizBillIds) {
        Set<Long> profitCostRecIds = new HashSet<>(16);
        if (bizBillIds.isEmpty()) {
            return profitCostRecIds;
        }
        QFilter bizBillIdsF = new QFilter("bizbillid", "in", bizBillIds);
        bizBillIdsF.and("costaccount.accountcosttype", "=", "C");
        DataSet profitDs = QueryServiceHelper.queryDataSet(ProfitWfHelper.class.getName(),
                "cal_costrecord", "id", bizBillIdsF.toArray(), null);

        for (Row row : profitDs) {
            profitCostRecIds.add(row.getLong("id"));
        }
        return profitCostRecIds;
    }

    /**
     *
     * @param bizBillIds        业务单据ID
     * @param selFields     成本记录字段
     * @return  利润中心的成本记录
     */
    public static DynamicObject[] getProfitCostRecDycs(Set<Long> bizBillIds, String selFields) {
        DynamicObject[] profitCostRecDycs = new DynamicObject[0];
        if (bizBillIds.isEmpty()) {
            return profitCostRecDycs;
        }
        QFilter bizBillIdsF = new QFilter("bizbillid", "in", bizBillIds);
        bizBillIdsF.and("costaccount.accountcosttype", "=", "C");
        DynamicObject[] costRecordAs = BusinessDataServiceHelper.load("cal_costrecord_subentity", selFields, bizBillIdsF.toArray());
        return costRecordAs;
    }


    /**
     *
     * @param wfIds 核销流水ID
     * @return dataset 核销流水的基本核销数量信息
     */
    public static DataSet getPrevAdjWfBaseQty(Set<Long> wfIds) {
        // An empty set gets -1L added, which changes the caller's set, so the IN filter always has
        // a value.
        if (wfIds.isEmpty()) {
            wfIds.add(-1L);
        }
        QFilter wfIdF = new QFilter("id", "in", wfIds);
        DataSet wfQtyDs = QueryServiceHelper.queryDataSet(ProfitWfHelper.class.getName(),
                "ap_verifyrecord", "id,verifybaseqty", wfIdF.toArray(), null);

        return wfQtyDs;
    }


    /**
     * 关联前序核销数量
     * @param inAdjustNoSubSet 进项调整单
     * @param wfIds 前序核销ID
     * @return 关联核销信息
     */
    public static DataSet joinWfBaseQty(DataSet inAdjustNoSubSet, Set<Long> wfIds) {
        // 获取前序核销信息
        DataSet wfIdInQtyDs = getPrevAdjWfBaseQty(wfIds);
        String[] beforeFields = inAdjustNoSubSet.getRowMeta().getFieldNames();

        // The left join keeps every adjustment row; rows with no matching write-off get a null
        // verifybaseqty.
        inAdjustNoSubSet = inAdjustNoSubSet.leftJoin(wfIdInQtyDs).on("wfid", "id")
                .select(beforeFields, new String[]{"verifybaseqty"}).finish();

        List<String> fieldList = new ArrayList<>(Arrays.asList(beforeFields));
        fieldList.remove("baseqty");
        // baseqty is rebuilt as the last column: with baseqty 5 and verifybaseqty 3 the row gets
        // 3, and with no match it keeps 5.
        String[] afterSelFields = (String[]) ArrayUtils.concatAll(fieldList.toArray(new String[0]),
                new String[][]{{"case when verifybaseqty is not null then verifybaseqty else baseqty end as baseqty"}});
        // This select keeps the original field names, so verifybaseqty is not in the returned
        // dataset.
        inAdjustNoSubSet = inAdjustNoSubSet.select(afterSelFields);
        return inAdjustNoSubSet;
    }
}
