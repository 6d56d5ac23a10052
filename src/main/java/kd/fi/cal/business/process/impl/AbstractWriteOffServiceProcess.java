/*
 * Splits inventory cost records during a write-off into an A record, which holds the written-off
 * part for one write-off period, and a B record, which holds what stays open, and undoes that
 * split on reversal. splitCostRecord runs the forward path in order: validate the quantities, find
 * the write-off date and period, choose the base record, clone it into A and B, number both, save
 * them, then reduce the B records of later periods in the same ancestor chain. Subclasses supply
 * the per-entry amounts through empty hook methods such as dealRecordA, dealRecordB and the detail
 * and voucher-flag hooks. Instance state such as bizBillIds, ancesBillIdWriteoffEndPeriodMap,
 * auditVoucherCostRecordIds and writeOffInfos builds up across calls, so that setWriteOffEndPeriod
 * and voucher auditing can run afterwards. The reverse helpers restore the ancestors' status,
 * split and voucher flags and rebuild later B records from the A records being reversed.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.business.profitcenter.ProfitWfHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;
import kd.sdk.fi.cal.extpoint.writeoff.IWriteoffProcess;

/**
 * @description: 核销时拆分成本记录（A单、B单）的公共处理逻辑
 */
public class AbstractWriteOffServiceProcess extends AbstractBizProcessor {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffServiceProcess.class);

    protected String writeOffSeq = "verifyseq";

    // 核销主单单据类型
    protected final String billtype = "billtype";
    // 采购入库单ID
    protected final String vbillID = "billid";
    // 采购入库单编号
    protected final String vbillNumber = "billno";

    /**
     * Field on a write-off record holding the main business bill's entry ID; checkLoseOverWf reads
     * it, together with vbillID, to find which write-off records belong to the bill of a new A
     * record.
     */
    protected final String vbillEntryID = "billentryid";

    // 采购入库单已核销数量
    protected final String verifybaseqty = "verifybaseqty";
    // 采购入库单已核销金额
    protected final String verifyamount = "verifyamount";
    // 暂估发票已核销数量
    protected final String assitVerifyBaseQty = "e_verifybaseqty";
    // 暂估发票业务日期
    protected final String vbilldate = "billdate";
    // 采购核销关联关系
    protected final String vverifyrelation = "verifyrelation";
    // 采购入库单单据体
    protected final String vEntry = "entry";

    // AP单据类型
    protected final String vapTypeValue = "e_billtype";
    // AP核销金额
    protected final String vamount = "e_verifyamount";
    // AP核销数量
    protected final String vqty = "e_verifybaseqty";
    // AP核算组织类型
    protected final String vasstacttype = "e_asstacttype";
    // AP核算组织
    protected final String vasstact = "e_asstact";
    // AP币别
    protected final String vcurrency = "e_currency";
    // AP单据日期
    protected final String vapBilldate = "e_billdate";
    // AP单据ID
    protected final String vassBillIdKey = "e_billid";
    // AP单据NO
    protected final String vassBillNoKey = "e_billno";

    protected Map<Long, DynamicObject> accountPeriod = new HashMap<>(16);

    protected String lock_key = "cal_writeOff";

    /**
     * 祖宗单据ID -> 核销完毕期间ID
     */
    protected Map<Long, Long> ancesBillIdWriteoffEndPeriodMap = new HashMap<>(16);

    /**
     * Write-off records of the current run. Several methods read it: to find a source bill number
     * for error messages, to send every record back through OverWfAutoUnWfHelper before failing,
     * and to re-dispatch them in addQueue. checkBillAudit iterates it without a null check, so it
     * must be set before that call.
     */
    protected DynamicObject[] writeOffInfos;

    /**
     * Name of the current action; it is passed to the profit-center helper that filters the B
     * records, and it is re-sent with the records when addQueue dispatches a retry.
     */
    protected String actionName;

    /**
     * Business bill IDs touched in this run. Lookups and splits add to it, and
     * setWriteOffEndPeriod later uses it to limit which child records get an end period.
     */
    protected Set<Long> bizBillIds = new HashSet<>(16);

    /**
     * Cost-record bill type that every B-record query in this class requires (calbilltype); the
     * default is IN and subclasses may assign another value, which all B lookups then follow.
     */
    protected String calBillType = "IN";
    // 核销的类型
    protected String verifytype = "";

    // 核销日期，wfRecId to date
    protected Map<Long, Date> wfid2DateMap = new HashMap<>(4);
    /**
     * 成本记录分录ID生成器
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry");

    /**
     * Adds quantity and costs in place onto one cost-detail row of a B entry. Parameters in order:
     * base quantity, actual cost, standard cost, target B entry ID, cost sub-element ID.
     * addNewRecordB fills them from the detail rows of the matched A entry.
     */
    private final static String detailAddSql = "update t_cal_costrecord_detail "
        + "set fbaseqty = fbaseqty + ?,factualcost = factualcost + ?,fstandardcost = fstandardcost + ? where "
        + "fentryid = ? and fcostsubelementid = ?";
    /**
     * Adds an A entry's nine amounts onto an existing B entry in place. The nine amounts come
     * first and the target entry ID last; buildEntryBAddParams builds the parameters in exactly
     * this order, so the two must change together.
     */
    private final static String entryAddSql = "update t_cal_calcostrecordentry "
        + "set fbaseqty = fbaseqty + ?,fmaterialcost = fmaterialcost + ?,fprocesscost = fprocesscost + ?,"
        + "fstandardcost = fstandardcost + ?,ffee = ffee + ?,flocaltax = flocaltax + ?,factualcost = factualcost + ?,"
        + "fmanufacturecost = fmanufacturecost + ?,fresource = fresource + ? where fentryid = ?";
    /**
     * 需要生成凭证的成本记录A的ID
     */
    protected List<Long> auditVoucherCostRecordIds = new ArrayList<>(16);
    /**
     * Maps each saved A record's ID to its business bill ID. splitCostRecord fills it after each A
     * save and getVouCostRecIdPurInIdMap exposes it to callers.
     */
    private Map<Long, Long> vouCostRecIdPurInIdMap = new HashMap<>(16);

    /**
     * Father and ancestor bill and entry IDs of one original entry. buildRelation keys these by
     * business-bill entry ID so that each A and B entry can inherit the ancestor link of the
     * original entry with the same business-bill entry.
     */
    private static class RelationIds {

        // 父单据ID
        private long fatherBillid;
        // 父单据分录ID
        private long fatherEntryid;
        // 祖宗单据ID
        private long ancestorBillid;
        // 祖宗单据分录ID
        private long ancestorEntryid;

        public long getFatherBillid() {
            return fatherBillid;
        }

        public void setFatherBillid(long fatherBillid) {
            this.fatherBillid = fatherBillid;
        }

        public long getFatherEntryid() {
            return fatherEntryid;
        }

        public void setFatherEntryid(long fatherEntryid) {
            this.fatherEntryid = fatherEntryid;
        }

        public long getAncestorBillid() {
            return ancestorBillid;
        }

        public void setAncestorBillid(long ancestorBillid) {
            this.ancestorBillid = ancestorBillid;

        }

        public long getAncestorEntryid() {
            return ancestorEntryid;
        }

        public void setAncestorEntryid(long ancestorEntryid) {
            this.ancestorEntryid = ancestorEntryid;
        }
    }

    /**
     * 核销记录ID对应的核销日期，取自核销记录ID变更表
     *
     */
    protected Map<Long, Date> wfid2CalWriteoffDateMap = new HashMap<>(4);

    // 加工费利润中心处理帮助类
    protected ProfitWfHelper profitWfHelper = new ProfitWfHelper();

    /**
     * 根据原始单据ID和分录ID获取可用的未核销成本记录（B单）
     * 
     * @param bizBillId 原始单据ID
     * @param bizEntryIds 原始单据分录ids
     * @return
     */
    protected DynamicObject[] getAllCostRecordByBizBillID(Long bizBillId, Set<Long> bizEntryIds) {
        // The bill is recorded before any check, so a later setWriteOffEndPeriod also covers it
        // even if this lookup fails afterwards.
        bizBillIds.add(bizBillId);
        String fields = getCostReorcdField();
        // Candidates are audited records (status C) of enabled cost accounts whose account cost
        // type is not B, with the configured bill type and at least one entry among the requested
        // business-bill entries.
        QFilter filter = new QFilter("bizbillid", "=", bizBillId);
        filter.and("entry.bizbillentryid", "in", bizEntryIds);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filter.and(billStatusf);
        filter.and(new QFilter("costaccount.enable", QCP.equals, '1'));
        filter.and("calbilltype", QCP.equals, calBillType);

        filter.and("costaccount.accountcosttype", QCP.not_equals, 'B');

        // Extension point FI_CAL_WRITEOFF_QFILTER: registered plugins may each return an extra
        // filter, but only the first returned filter is ANDed in and the rest are ignored; a null
        // or empty result leaves the filter as it was.
        PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(null, ICalWriteOffFilter.class,
                "FI_CAL_WRITEOFF_QFILTER", null);
        List<QFilter> ext_filters = pluginProxy.callReplace(writeOffFilter -> {
            QFilter extFilter = writeOffFilter.getExtQfilter();
            return extFilter;
        });
        if (ext_filters != null && !ext_filters.isEmpty()) {
            filter = filter.and(ext_filters.get(0));
        }

        // Ordered by write-off period ascending, so in the loop below a later B record of the same
        // ancestor overwrites an earlier one and the newest period wins for each chain.
        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractWriteOffServiceProcess_getAllCostRecordByBizBillID",
            "cal_costrecord", "id,writeoffstatus,costaccount,entry.ancestorbillid", filter.toArray(),
            "writeoffperiod asc");
        // No synced cost record exists at all: the write-off records are re-queued for a retry and
        // the error names the source bill number found in writeOffInfos, or stays blank if no
        // record matches the bill.
        if (dataSet.isEmpty()) {
            addQueue();
            String srcBillNo = "";
            if (writeOffInfos != null) {
                for (DynamicObject wfDyc : writeOffInfos) {
                    if (bizBillId.equals(wfDyc.getLong("billid"))) {
                        srcBillNo = wfDyc.getString("billno");
                        break;
                    }
                }
            }
            String msg = String.format(ResManager.loadKDString(
                "核销时，原单（%1$s）尚未同步到存货核算系统。请等待原单完成同步后再执行此核销同步。",
                "AbstractWriteOffServiceProcess_0", "fi-cal-business", new Object[0]), srcBillNo);
            throw new KDBizException(msg);
        }

        // 每个祖宗单据取最后一条B单
        Map<Long, Long> idMap = new HashMap<>();
        Set<Long> idSet = new HashSet<>(bizEntryIds.size());
        // A record without an ancestor counts as its own ancestor. Only B-status rows are kept,
        // one per ancestor; for example, ancestor 100 with B records in periods 1 and 3 keeps the
        // ID of the period-3 record.
        for (Row info : dataSet) {
            long ancestorbillid = info.getLong("entry.ancestorbillid");
            if (ancestorbillid == 0) {
                ancestorbillid = info.getLong("id");
            }
            String writeOffStatus = info.getString("writeoffstatus");
            if ("B".equals(writeOffStatus)) {
                idMap.put(ancestorbillid, info.getLong("id"));
            }
        }
        for (Long id : idMap.values()) {
            idSet.add(id);
        }

        // Cost records exist but none is in B status: every write-off record is sent back and the
        // call fails with error code 5, naming the source bill.
        if (idSet.isEmpty()) {
            // 获取存货核算原始单据有关的工作流记录全部打回
            new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);

            String srcBillNo = "";
            if (writeOffInfos != null) {
                for (DynamicObject wfDyc : writeOffInfos) {
                    if (bizBillId.equals(wfDyc.getLong("billid"))) {
                        srcBillNo = wfDyc.getString("billno");
                        break;
                    }
                }
            }

            String msg = String.format(ResManager.loadKDString(
                "单据（%1$s）在存货核算系统中找不到可用的未核销成本记录（B单），请联系技术人员处理。",
                "AbstractWriteOffServiceProcess_7", "fi-cal-business", new Object[0]), srcBillNo);
            throw new KDBizException(new ErrorCode("5", msg));
        }
        // The chosen B records are reloaded with the full field list from getCostReorcdField,
        // ordered by cost account ID, and then filtered by the profit-center helper for the
        // current action.
        DynamicObject[] costRecordArray = BusinessDataServiceHelper.load("cal_costrecord", fields,
            new QFilter("id", QCP.in, idSet).toArray(), "costaccount.id");
        // 过滤利润中心加工费源单逻辑
        costRecordArray = profitWfHelper.getNeedWfCostRecDycs(costRecordArray, actionName);
        return costRecordArray;
    }

    /**
     * Field list of the base cost-record entity, without the cost-detail sub-entity.
     */
    protected String getCostReorcdField() {
        return getCostReorcdField(false);
    }

    /**
     * 获取成本记录的全部字段及附加字段
     * 
     * @return
     */
    protected String getCostReorcdField(boolean hasCostDetail) {
        // Builds a comma-separated select list of every field in the entity metadata, plus related
        // fields the split needs: the calculation policy's convert mode and exchange-rate table,
        // base-unit precision, entry sequence, and the IDs of both sub-entries. Passing true reads
        // the metadata of the sub-entity that carries cost details.
        String costRecordEntity = "cal_costrecord";
        if (hasCostDetail) {
            costRecordEntity = "cal_costrecord_subentity";
        }
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.append("costaccount.calpolicy.convertmode,");
        fields.append("entry.baseunit.precision,");
        fields.append("entry.seq,");
        fields.append("costaccount.calpolicy.exratetable,");
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");

        return fields.toString();
    }

    /**
     * 核销时的拆单逻辑
     * 
     * @param bizBillId
     * @param writeOffInfo
     */
    protected void splitCostRecords(Long bizBillId, DynamicObject writeOffInfo) {}

    /**
     * 拆单逻辑
     * 
     * @param oldCostRecordInfo 当前原始业务单据需要回写的老的成本，可能是A 可能是B
     * @param groupMap WFRecord分好组的map
     * @param writeBack 拆单是否可以回写原始成本记录
     * @param isRedBill 是否红单逻辑
     * @param dateMap 核销日期，key=主业务单据ID_成本账簿ID
     * @param billIdMap 业务单据ID -> 主业务单据ID
     * @return
     */
    protected DynamicObject splitCostRecord(DynamicObject oldCostRecordInfo, Map<Long, DynamicObject> groupMap,
        boolean writeBack, boolean isRedBill, Map<String, Date> dateMap, Map<Long, Long> billIdMap) {

        // Fails before anything is written if the record already has an end period, or if any
        // entry's write-off quantity exceeds its quantity; both cases send the records back first.
        checkWriteoffIsOver(oldCostRecordInfo, isRedBill, groupMap);

        // The first entry's ancestor identifies the chain; zero means the record is itself the
        // ancestor, so its own ID is used in the later queries by ancestor.
        long ancestorbillid =
            ((DynamicObject)oldCostRecordInfo.getDynamicObjectCollection(vEntry).get(0)).getLong("ancestorbillid");
        if (ancestorbillid == 0) {
            ancestorbillid = oldCostRecordInfo.getLong("id");
        }
        long costAccountId = oldCostRecordInfo.getDynamicObject("costaccount").getLong("id");
        Date writeoffDate = null;
        // The write-off date comes from one of three sources. For extsys write-offs it is the
        // ID-change table's date for the first entry that has a write-off record, keyed by that
        // record's parent ID when it has a parent, and it stays null unless
        // queryCalWriteoffRecordIdChange ran first. For red bills it is the caller's date keyed by
        // main bill ID and cost account, such as 5001_77. Otherwise getWriteOffDate computes it.
        if ("extsys".equals(verifytype)) {
            DynamicObjectCollection entry = oldCostRecordInfo.getDynamicObjectCollection(vEntry);
            for (DynamicObject entryRow : entry) {
                long bizbillentryid = entryRow.getLong("bizbillentryid");
                DynamicObject wfInfo = groupMap.get(bizbillentryid);
                if (wfInfo != null) {
                    DynamicObject parent = (DynamicObject)wfInfo.getParent();
                    if (parent != null) {
                        writeoffDate = wfid2CalWriteoffDateMap.get(parent.getLong("id"));
                    } else {
                        writeoffDate = wfid2CalWriteoffDateMap.get(wfInfo.getLong("id"));
                    }
                    break;
                }
            }
        } else if (isRedBill) {
            Long bizBillId = oldCostRecordInfo.getLong("bizbillid");
            Long mainBizBillId = billIdMap.get(bizBillId);
            String key = mainBizBillId + "_" + costAccountId;
            writeoffDate = dateMap.get(key);
        } else {
            writeoffDate = getWriteOffDate(oldCostRecordInfo, groupMap);
        }
        // The write-off period is the cost account's period that contains the write-off date; its
        // ID decides which A and B records are reused below.
        DynamicObject writeOffPeriod = getPeriod(writeoffDate, costAccountId);
        long writeOffPeriodId = writeOffPeriod.getLong("id");
        Long bizBillId = oldCostRecordInfo.getLong("bizbillid");

        bizBillIds.add(bizBillId);

        // 原记录核销期间晚于本次核销期间时，取本次核销期间及之前最新的B单
        boolean isCostRecordChanged = false;
        // When the base record sits in a later period than this write-off, the split restarts from
        // the newest B of the same chain, account and bill at or before this period. For example,
        // a base in period 202405 with a write-off in 202403 picks the latest B up to 202403.
        // Periods are ordered here by comparing their IDs.
        if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") > writeOffPeriodId) {
            QFilter q = new QFilter("bizbillid", QCP.equals, bizBillId);
            q.and("writeoffperiod", QCP.less_equals, writeOffPeriodId);
            q.and("writeoffstatus", "in", new String[] {"B"});
            q.and("costaccount", QCP.equals, costAccountId);
            q.and("calbilltype", QCP.equals, calBillType);
            QFilter q1 = new QFilter("entry.ancestorbillid", QCP.equals, ancestorbillid);
            q1.or("id", QCP.equals, ancestorbillid);
            q.and(q1);
            DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord",
                getCostReorcdField(), q.toArray(), "writeoffperiod desc");
            // If no such B exists, the original base record is kept; isCostRecordChanged makes
            // sure the replacement's split flags are saved further down.
            if (infos != null && infos.length > 0) {
                oldCostRecordInfo = infos[0];
                isCostRecordChanged = true;
            }
        }

        // clone 一份成本记录。变成核销的成本记录A
        DynamicObject newRecordA = cloneCostRecord(oldCostRecordInfo);
        // The clone drops the voucher, split and charge-off flags, so neither A nor B inherits the
        // base record's voucher or charge-off state.
        newRecordA.set("isvoucher", false);
        newRecordA.set("issubbillinvoiceverify", false);
        newRecordA.set("issplit", false);
        newRecordA.set("ischargeoff", false);
        newRecordA.set("ischargeoffed", false);
        // 如果有子项，则清空子项
        for (DynamicObject entry : newRecordA.getDynamicObjectCollection("entry")) {
            entry.getDynamicObjectCollection("subentryentity").clear();
            entry.getDynamicObjectCollection("subentryentityest").clear();
            // Cost-price source and designated cost are reset on every entry. B gets the same
            // reset state because it is cloned from A right after this loop.
            entry.set("costpricesource", " ");
            entry.set("designatedcost", "0");
        }
        // B is cloned before A receives its status, period and number, so a fresh B starts as a
        // plain copy of the base record with sub-entries cleared.
        DynamicObject newRecordB = cloneCostRecord(newRecordA);

        newRecordA.set("writeoffstatus", "A");
        newRecordA.set("issplitcreate", true);
        newRecordA.set("writeoffdate", writeoffDate);
        newRecordA.set("writeoffperiod_id", writeOffPeriodId);

        // A单编号：原单号-A-YYYYMM-序号
        int periodNumber = writeOffPeriod.getInt("periodyear") * 100 + writeOffPeriod.getInt("periodnumber");
        // The period number joins year and period number, for example 2024 and 3 give 202403; the
        // A number then reads source-A-202403-001, with the sequence taken from
        // getCostRecordABillNo.
        String srcBillNo = newRecordA.getString("billnumber");
        String billNo = getCostRecordABillNo(srcBillNo, bizBillId, writeOffPeriodId, costAccountId, periodNumber,
            ancestorbillid);
        newRecordA.set("billno", billNo);
        // Subclass hook that reduces A's entries to the written-off quantities and amounts from
        // groupMap; checkLoseOverWf then compares A's remaining entries with groupMap.
        dealRecordA(newRecordA, groupMap, writeBack, isRedBill);

        // 验证逻辑Record A 单据体与组内key对应上
        checkLoseOverWf(groupMap, isRedBill, newRecordA);

        // If an A already exists for this period, bill, account and chain, the period's existing B
        // is loaded and used in place of the fresh clone, so repeated write-offs in one period
        // keep updating that B rather than creating another.
        boolean hasCurPeriodB = false;
        QFilter q = new QFilter("writeoffperiod", QCP.equals, writeOffPeriodId);
        q.and("bizbillid", QCP.equals, bizBillId);
        q.and("writeoffstatus", QCP.equals, "A");
        q.and("costaccount", QCP.equals, costAccountId);
        q.and("entry.ancestorbillid", QCP.equals, ancestorbillid);
        // 本期间已存在A单时，取本期间已有的B单
        if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
            q = new QFilter("writeoffperiod", QCP.equals, writeOffPeriodId);
            q.and("bizbillid", QCP.equals, bizBillId);
            q.and("writeoffstatus", QCP.equals, "B");
            q.and("costaccount", QCP.equals, costAccountId);
            q.and("calbilltype", QCP.equals, calBillType);
            q.and("entry.ancestorbillid", QCP.equals, ancestorbillid);
            // A throw from loadSingle and a null result are handled alike: all write-off records
            // are sent back and the call fails with error code 5, naming the base record's bill
            // number.
            try {
                newRecordB = BusinessDataServiceHelper.loadSingle("cal_costrecord", getCostReorcdField(),
                    q.toArray());
            } catch (Exception e) {
                // 获取存货核算原始单据有关的工作流记录全部打回
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                String billNumber = oldCostRecordInfo.getString("billnumber");
                String msg = String.format(ResManager.loadKDString(
                    "单据（%1$s）在存货核算系统中找不到可用的未核销成本记录（B单），请联系技术人员处理。",
                    "AbstractWriteOffServiceProcess_7", "fi-cal-business", new Object[0]), billNumber);
                throw new KDBizException(new ErrorCode("5", msg));
            }
            if (newRecordB == null) {
                // 获取存货核算原始单据有关的工作流记录全部打回
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                String billNumber = oldCostRecordInfo.getString("billnumber");
                String msg = String.format(ResManager.loadKDString(
                    "单据（%1$s）在存货核算系统中找不到可用的未核销成本记录（B单），请联系技术人员处理。",
                    "AbstractWriteOffServiceProcess_7", "fi-cal-business", new Object[0]), billNumber);
                throw new KDBizException(new ErrorCode("5", msg));
            }
            hasCurPeriodB = true;

            // A reused B must not have a voucher yet; checkVoucher throws when it has one of
            // source A or B.
            Map<Long, String> recordBMap = new HashMap<>(8);
            recordBMap.put(newRecordB.getLong("id"), newRecordB.getString("billno"));
            // 判断是否有凭证
            checkVoucher(recordBMap);
        }

        if (!hasCurPeriodB) {
            // A fresh B is numbered source-B-YYYYMM, such as X-B-202403; a reused B keeps its
            // stored number, status and flags.
            newRecordB.set("billno", srcBillNo + "-B-" + periodNumber);
            newRecordB.set("issplitcreate", true);
            newRecordB.set("writeoffstatus", "B");
        }

        Map<String, DynamicObject> oldCostRecordDetailMap = new HashMap<>(16);
        Map<String, DynamicObject> costRecordADetailMap = new HashMap<>(16);
        // Subclass hook; the default does nothing and leaves both maps empty. A subclass fills
        // them from the base and A records for buildCostRecordBDetail to use.
        dealSalOutCostRecordDetal(oldCostRecordInfo, newRecordA, oldCostRecordDetailMap, costRecordADetailMap);

        // Subclass hook that subtracts A's entries from B; after it, an entry fully written off
        // should be gone from B.
        dealRecordB(newRecordA, newRecordB, groupMap, isRedBill);

        boolean isDeleteB = false;
        // An empty B means the chain is fully written off in this period, so each base entry's
        // ancestor, or the base record itself when the ancestor is zero, is mapped to A's period
        // for setWriteOffEndPeriod.
        if (newRecordB.getDynamicObjectCollection("entry").size() == 0) {
            // B单已无分录，记录祖宗单据的核销完毕期间
            isDeleteB = true;
            Long writeoffPeriodId = newRecordA.getLong("writeoffperiod_id");
            DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
            long fatherBillId = oldCostRecordInfo.getLong("id");
            for (DynamicObject item : entrys) {
                Long ancestorBillId = item.getLong("ancestorbillid");
                if (ancestorBillId.equals(0L)) {
                    ancestorBillId = fatherBillId;
                }
                ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeoffPeriodId);
            }
        } else {
            // B单与A单同期间
            newRecordB.set("writeoffperiod_id", newRecordA.get("writeoffperiod_id"));
            newRecordB.set("writeoffdate", newRecordA.get("writeoffdate"));

            for (DynamicObject entry : newRecordB.getDynamicObjectCollection("entry")) {
                entry.set("costpricesource", " ");
                entry.set("designatedcost", "0");
            }
        }
        // 原始记录标记为已拆分
        if (!oldCostRecordInfo.getBoolean("issplitcreate")) {
            oldCostRecordInfo.set("issplit", true);
            // 核销期间与原记录期间相同时清空核销状态
            if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") == writeOffPeriodId) {
                oldCostRecordInfo.set("writeoffstatus", " ");
            }
        }
        // Voucher-flag hooks run before saving. A reused B keeps its existing flags; a fresh B
        // receives flags based on A's istempvoucher.
        setABillVoucherFlag(newRecordA);

        if (!hasCurPeriodB) {
            setBBillVoucherFlag(newRecordB, newRecordA.getBoolean("istempvoucher"));
        }

        // 设置A、B分录的祖宗单据关系
        buildRelation(oldCostRecordInfo, newRecordA, newRecordB);

        // A is saved first, its ID is queued in auditVoucherCostRecordIds and mapped to its
        // business bill.
        saveCostRecordInfo(newRecordA);

        auditVoucherCostRecordIds.add((Long)newRecordA.getPkValue());
        vouCostRecIdPurInIdMap.put((Long)newRecordA.getPkValue(), newRecordA.getLong("bizbillid"));
        // The base record is saved here only when it was replaced by an earlier-period B, so that
        // replacement's new split flags persist.
        if (isCostRecordChanged) {
            saveCostRecordInfo(oldCostRecordInfo);
        }
        DynamicObject delBDyc = null;
        // An empty B is not saved: it is kept in delBDyc and newRecordB becomes null, so
        // buildCostRecordBDetail receives null in that case.
        if (isDeleteB) {
            delBDyc = newRecordB;
            newRecordB = null;
        } else {
            // 保存B单
            saveCostRecordInfo(newRecordB);
        }

        // isNewB is true only when B was cloned in this call rather than loaded as the period's
        // existing B.
        buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, newRecordB, !hasCurPeriodB);
        // 处理本次核销期间之后期间的B单
        handleAfterCostRecordB(writeOffPeriodId, bizBillId, costAccountId, newRecordA, oldCostRecordInfo, groupMap,
            isRedBill, oldCostRecordDetailMap, costRecordADetailMap, ancestorbillid);

        // delete B
        if (isDeleteB && delBDyc != null) {
            // Only a B with a stored ID needs deleting; an ID of 0 means nothing for it is in the
            // database.
            long bBillId = delBDyc.getLong("id");
            if (bBillId != 0L) {
                QFilter idF = new QFilter("id", QCP.equals, bBillId);
                DeleteServiceHelper.delete("cal_costrecord_subentity", idF.toArray());
            }
        }
        return newRecordA;
    }

    /**
     * Detects entries that cannot be written off again: it collects A's business-bill entry IDs,
     * and the entry IDs of write-off records for A's own bill that also appear on a non-split
     * synced cost record. If A holds fewer entries than that intersection, some entries were
     * already fully written off, so the records are sent back and the call fails, listing A's
     * materials. Red bills skip the check.
     */
    private void checkLoseOverWf(Map<Long, DynamicObject> groupMap, boolean isRedBill, DynamicObject newRecordA) {
        if (isRedBill) {
            return;
        }
        long mainBizBillId = newRecordA.getLong("bizbillid");

        Set<Long> aBizBillEIds = new HashSet<>(16);
        Set<Long> costRecBizBillEIds = new HashSet<>(16);

        for (DynamicObject entryDyc : newRecordA.getDynamicObjectCollection(vEntry)) {
            Long bizBillEId = entryDyc.getLong("bizbillentryid");
            aBizBillEIds.add(bizBillEId);
        }

        for (DynamicObject wfRecDyc : groupMap.values()) {
            Long curBizBillId = wfRecDyc.getLong(vbillID);

            // A primitive long is compared with a Long here; the Long unboxes, so this is a value
            // comparison.
            if (mainBizBillId == curBizBillId) {
                Long curBizBillEntryId = wfRecDyc.getLong(vbillEntryID);
                costRecBizBillEIds.add(curBizBillEntryId);
            }
        }

        QFilter bizBillIdF = new QFilter("bizbillid", QCP.equals, newRecordA.getLong("bizbillid"));
        bizBillIdF.and("issplitcreate", QCP.equals, false);
        Set<Long> allSyncBizEntryIds = new HashSet<>(16);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
            "entry.bizbillentryid bizbillentryid", bizBillIdF.toArray(), null);
        for (Row row : costRecDs) {
            allSyncBizEntryIds.add(row.getLong("bizbillentryid"));
        }
        // 取存货同步数据和工作流记录的交
        costRecBizBillEIds.retainAll(allSyncBizEntryIds);

        // Only sizes are compared: for example, A with 2 entries against 3 expected entries fails,
        // while equal sizes pass whatever the IDs are.
        if (aBizBillEIds.size() < costRecBizBillEIds.size()) {
            // 获取存货核算原始单据有关的工作流记录全部打回
            new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);

            String billNumber = newRecordA.getString("billnumber");
            DynamicObject writeoffPeriod = newRecordA.getDynamicObject("writeoffperiod");
            String periodStr = "";
            if (writeoffPeriod != null) {
                periodStr =
                    String.valueOf(writeoffPeriod.getInt("periodyear") * 100 + writeoffPeriod.getInt("periodnumber"));
            }

            StringBuilder materialNumbers = new StringBuilder();
            for (DynamicObject entryDyc : newRecordA.getDynamicObjectCollection(vEntry)) {
                DynamicObject material = entryDyc.getDynamicObject("material");
                if (material != null) {
                    if (materialNumbers.length() > 0) {
                        materialNumbers.append(";");
                    }
                    materialNumbers.append(material.getString("number"));
                }
            }

            String msg = String.format(ResManager.loadKDString(
                "单据（%1$s）的部分分录在核销期间（%2$s）已完全核销，不能再重复核销。物料：%3$s，请联系技术人员处理。",
                "AbstractWriteOffServiceProcess_8", "fi-cal-business", new Object[0]), billNumber, periodStr,
                materialNumbers.toString());
            throw new KDBizException(new ErrorCode("5", msg));
        }
    }

    /**
     * Loads the voucher sources of all given IDs in one query, then throws on the first record
     * that has a voucher of source A or B, naming that record's bill number.
     */
    protected void checkVoucher(Map<Long, String> updateIdsMap) {
        // 一次性校验各成本记录是否生成凭证
        Map<Long, List<String>> vouSourceMap = getVouSourceMap(updateIdsMap.keySet());
        for (Map.Entry<Long, String> entry : updateIdsMap.entrySet()) {
            Long recordID = entry.getKey();
            String billNo = entry.getValue();
            if (hasVoucher(recordID, vouSourceMap)) {
                String msg = String.format(ResManager.loadKDString("核销拆单生成的成本记录（单据编号：%1$s）已生成凭证。",
                    "PurUnWriteOffServiceProcess_1", "fi-cal-business", new Object[0]), billNo);
                throw new KDBizException(msg);
            }
        }
    }

    protected void dealSalOutCostRecordDetal(DynamicObject oldCostRecordInfo, DynamicObject newRecordA,
        Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap) {
        return;
    }

    /**
     * Default does nothing. It is called with a null B when B was emptied, and with isNewB false
     * for later-period B records.
     */
    protected void buildCostRecordBDetail(Map<String, DynamicObject> oldCostRecordDetailMap,
        Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordB, boolean isNewB) {
        return;
    }

    /**
     * Maps each base entry's business-bill entry ID to its father and ancestor IDs, using the base
     * record's ID or entry ID when an ancestor is zero, then copies the ancestor IDs onto the
     * matching A and B entries. For example, base record 10 with entry 11 and no ancestor gives
     * entries with ancestor 10 and ancestor entry 11.
     */
    private void buildRelation(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, DynamicObject newRecordB) {
        Map<Long, RelationIds> billRelationIds = new HashMap<Long, RelationIds>();
        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        long fatherBillId = oldCostRecordInfo.getLong("id");
        for (DynamicObject dynamic : entrys) {
            long fatherEntryId = dynamic.getLong("id");
            long bizbillEntryId = dynamic.getLong("bizbillentryid");
            long ancestorBillId = dynamic.getLong("ancestorbillid");
            long ancestorEntryId = dynamic.getLong("ancestorentryid");
            if (ancestorBillId == 0) {
                ancestorBillId = fatherBillId;
            }
            if (ancestorEntryId == 0) {
                ancestorEntryId = fatherEntryId;
            }

            RelationIds relationIds = new RelationIds();
            relationIds.setFatherBillid(fatherBillId);
            relationIds.setFatherEntryid(fatherEntryId);
            relationIds.setAncestorBillid(ancestorBillId);
            relationIds.setAncestorEntryid(ancestorEntryId);
            billRelationIds.put(bizbillEntryId, relationIds);
        }

        // 设置A的祖宗单据和祖宗单据分录ID
        newRecordA = relationParent(newRecordA, billRelationIds);
        // 设置B的祖宗单据和祖宗单据分录ID
        newRecordB = relationParent(newRecordB, billRelationIds);
    }

    /**
     * A null record or an empty relation map leaves the record unchanged; otherwise each entry is
     * expected to find a relation under its business-bill entry ID.
     */
    private DynamicObject relationParent(DynamicObject newRecord, Map<Long, RelationIds> billRelationIds) {
        if (newRecord != null && !billRelationIds.isEmpty()) {
            DynamicObjectCollection entrys = newRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long bizbillEntryId = entry.getLong("bizbillentryid");
                RelationIds relationIds = billRelationIds.get(bizbillEntryId);
                entry.set("ancestorbillid", relationIds.getAncestorBillid());
                entry.set("ancestorentryid", relationIds.getAncestorEntryid());
            }
            return newRecord;
        }
        return newRecord;
    }

    protected void calculateEntry(DynamicObject oldEntryInfo, DynamicObject aEntry, DynamicObject bEntry,
        DynamicObject writeOffInvEntry) {}

    /**
     * Creates a new object of the type named by getCostRecordEntity and copies the source into it
     * with DynamicObjectUtils.copy, so a subclass that changes the entity also changes the type of
     * every clone.
     */
    protected DynamicObject cloneCostRecord(DynamicObject oldCostRecordInfo) {
        DynamicObject newRecord =
            BusinessDataServiceHelper.newDynamicObject(getCostRecordEntity());
        DynamicObjectUtils.copy(oldCostRecordInfo, newRecord);
        return newRecord;
    }

    /**
     * A null record is ignored. Each saved record's ID is written to the auditvoucher white list
     * of the sub-entity, and its ID and bill number are logged.
     */
    protected void saveCostRecordInfo(DynamicObject costRecords) {
        if (costRecords == null) {
            return;
        }
        Object[] saveInfos = SaveServiceHelper.save(new DynamicObject[] {costRecords});
        // 保存后写入审核凭证白名单
        createIepBusinesstask(saveInfos);
        logger.info("saveCostRecordInfo=" + costRecords.getPkValue() + "," + costRecords.getString("billno"));
    }

    protected void setABillVoucherFlag(DynamicObject newCostRecord) {};

    protected void setBBillVoucherFlag(DynamicObject newCostRecord, boolean istempVoucher) {};

    /**
     * @param newRecordA
     * @param groupMap
     * @param writeBack 是否回写原始记录
     * @param isRedBill 是否红单
     */
    protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack,
        boolean isRedBill) {}

    /**
     * Delegates to PeriodHelper to find the cost account's period that contains the given date.
     */
    protected DynamicObject getPeriod(Date writeOffDate, Long costAccountID) {
        return PeriodHelper.getPeriodByDate(writeOffDate, costAccountID);
    }

    /**
     * 获取核销日期
     * 
     * @param newRecordA
     * @return
     */
    protected Date getWriteOffDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // 核算成本记录的业务日期
        Date costRecordDate = newRecordA.getDate("bookdate");
        // 核销AP中的最大日期
        Date arapDate = getWriteOffAssistMaxDate(newRecordA, groupMap);
        // The result is the later of the record's book date and the newest book date of the
        // write-off's auxiliary bills, but never before the current period's begin date. For
        // example, a book date on the 10th and an AP date on the 20th of a month that is already
        // closed give the current period's begin date.
        long costAccountID = newRecordA.getLong("costaccount.id");
        String costAcctNum = newRecordA.getString("costaccount.number");
        Date firstDate = null;
        // Any failure while reading the current period is reported as the cost account not having
        // finished initialization.
        try {
            firstDate = PeriodHelper.getCurrentPeriod(costAccountID).getDate("begindate");
        } catch (Exception e) {
            String acctPeriodMsg = ResManager.loadKDString("成本账簿“%1$s”未结束初始化。",
                "AbstractWriteOffServiceProcess_4", "fi-cal-business", new Object[0]);
            acctPeriodMsg = String.format(acctPeriodMsg, costAcctNum);
            throw new KDBizException(acctPeriodMsg);
        }
        Date maxDate = costRecordDate;
        // 取业务日期与核销AP最大日期的较大者，且不早于当前期间开始日期
        if (arapDate != null && maxDate.before(arapDate)) {
            maxDate = arapDate;
        }
        if (maxDate.before(firstDate)) {
            maxDate = firstDate;
        }
        return maxDate;
    }

    private Date getWriteOffAssistMaxDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // Takes the newest book date over the auxiliary bills of every write-off record matched to
        // one of A's entries; the result is null when no entry has a matching record with entries.
        Date maxDate = null;
        DynamicObjectCollection coll = newRecordA.getDynamicObjectCollection(vEntry);
        Map<Long, Date> billIdBookDateMap = getBillIdBookDateMap(groupMap, coll);
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) {
                continue;
            }
            DynamicObjectCollection entry1 = writeOffInfo.getDynamicObjectCollection(vEntry);
            if (entry1 == null || entry1.isEmpty()) {
                continue;
            }

            for (DynamicObject writeOffEntry : entry1) {
                Long billId = writeOffEntry.getLong(vassBillIdKey);
                Date bookDate = billIdBookDateMap.get(billId);
                if (maxDate == null) {
                    maxDate = bookDate;
                } else if (maxDate.before(bookDate)) {
                    maxDate = bookDate;
                }
            }
        }
        return maxDate;
    }

    /**
     * 获取核销辅助单据ID对应的记账日期
     * 
     * @param groupMap
     * @param coll
     * @return
     */
    private Map<Long, Date> getBillIdBookDateMap(Map<Long, DynamicObject> groupMap, DynamicObjectCollection coll) {
        // Groups the auxiliary bill IDs by their entity name from e_billtype, builds one query of
        // id and bookdate per entity, and merges them into a single Algo data set before plugins
        // may override the dates.
        List<OrmInput> inputs = new ArrayList<>(16);
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(16);
        Set<Long> wfRecIds = new HashSet<>(16);
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) {
                continue;
            }
            // The write-off record IDs are passed on so plugins know which write-off records the
            // dates are for.
            wfRecIds.add(writeOffInfo.getLong("id"));
            String entryBillType = "";
            DynamicObjectCollection entry1 = writeOffInfo.getDynamicObjectCollection(vEntry);
            if (entry1 == null || entry1.isEmpty()) {
                continue;
            }

            for (DynamicObject writeOffEntry : entry1) {
                entryBillType = writeOffEntry.getString(vapTypeValue);
                Long billId = writeOffEntry.getLong(vassBillIdKey);
                Set<Long> billIds = entityBillIdsMap.computeIfAbsent(entryBillType, k -> new HashSet<>(16));
                billIds.add(billId);
            }
        }

        for (Map.Entry<String, Set<Long>> entry : entityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            QFilter billIdF = new QFilter("id", QCP.in, billIds);
            OrmInput input = new OrmInput(getClass().getName(), entity, "id,bookdate", billIdF.toArray());
            inputs.add(input);
        }

        // The per-entity inputs are combined into one DataSet; each entity therefore has to expose
        // id and bookdate fields.
        DataSet assBillDs = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        Map<Long, Date> billIdBookDateMap = new HashMap<>(16);

        for (Row row : assBillDs) {
            billIdBookDateMap.put(row.getLong("id"), row.getDate("bookdate"));
        }

        dealAssBillDate4Ext(entityBillIdsMap, wfRecIds, billIdBookDateMap);

        return billIdBookDateMap;
    }

    private void dealAssBillDate4Ext(Map<String, Set<Long>> entityBillIdsMap, Set<Long> wfRecIds,
        Map<Long, Date> billIdBookDateMap) {
        // For each auxiliary entity, plugins under FI_CAL_WRITEOFF may return bill ID to date;
        // non-null dates replace the queried book dates, while a null map or null value leaves
        // them as queried.
        for (Map.Entry<String, Set<Long>> entry : entityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            PluginProxy<IWriteoffProcess> pluginProxy =
                PluginProxy.create(null, IWriteoffProcess.class, "FI_CAL_WRITEOFF", null);
            pluginProxy.callReplace((writeoffProcess) -> {
                Map<Long, Date> tmpWriteOffBillDateMap =
                    writeoffProcess.getWriteOffBillDateMap(entity, billIds, wfRecIds);
                if (tmpWriteOffBillDateMap == null) {
                    return null;
                }
                for (Map.Entry<Long, Date> tmpWriteOffBillDate : tmpWriteOffBillDateMap.entrySet()) {
                    if (tmpWriteOffBillDate.getValue() != null) {
                        billIdBookDateMap.put(tmpWriteOffBillDate.getKey(), tmpWriteOffBillDate.getValue());
                    }
                }
                return null;
            });
        }
    }

    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap,
        boolean isRedBill) {
    }

    /**
     * Reads costtype_id from the record's cost account, so the cost account must be loaded on the
     * record.
     */
    protected Long getCostTypeId(DynamicObject entity) {
        DynamicObject costTypeDynamic = entity.getDynamicObject("costaccount");
        long costTypeId = costTypeDynamic.getLong("costtype_id");
        return costTypeId;
    }

    /**
     * 存货核算数据库路由
     */
    public DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    /**
     * An empty list gives null rather than an empty set. Only each record's first entry is read
     * for the ancestor, and the zero value (no ancestor) is removed from the result.
     */
    public Set<Long> getAllAncestorBillId(List<Long> childIds) {
        if (childIds.isEmpty()) {
            return null;
        }
        QFilter idFilter = new QFilter("id", QCP.in, childIds);
        DynamicObject[] ancestorIdRecords =
            BusinessDataServiceHelper.load("cal_costrecord", "entry.ancestorbillid", new QFilter[] {idFilter});
        Set<Long> ancestorIds = new HashSet<>();
        for (DynamicObject record : ancestorIdRecords) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            if (recordEntry.size() > 0) {
                ancestorIds.add(((DynamicObject)recordEntry.get(0)).getLong("ancestorbillid"));
            }
        }
        ancestorIds.remove(0L);
        return ancestorIds;
    }

    // 回写祖宗单据的issubbillinvoiceverify标识
    public void writeBackAncestorBillVerifyField(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Clears issubbillinvoiceverify on ancestors that no longer have a split-created A record
        // of write-off type B for the given bills, not charged off and not charged-off-from.
        // Ancestors still referenced by such an A are removed from the set, and the remaining ones
        // are saved with the flag false. The caller's ancestorIds set is modified.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return;
        }

        QFilter isInvoiceFilter = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        isInvoiceFilter.and("writeoffstatus", QCP.equals, "A");
        isInvoiceFilter.and("writeofftype", QCP.equals, "B");
        isInvoiceFilter.and("issplitcreate", QCP.equals, '1');
        isInvoiceFilter.and("bizbillid", QCP.in, bizbillIds);
        isInvoiceFilter.and("ischargeoff", QCP.equals, '0');
        isInvoiceFilter.and("ischargeoffed", QCP.equals, '0');
        // The sharding hint on the ancestor IDs is set before the load and closed in the finally
        // block, so it does not leak into later queries.
        ShardingHintContext ctx =
            ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorIds)});
        try {
            ctx.set();
            DynamicObject[] isInvoiceRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "entry.ancestorbillid", new QFilter[] {isInvoiceFilter});
            for (DynamicObject invoiceRecord : isInvoiceRecords) {
                DynamicObjectCollection recordEntry = invoiceRecord.getDynamicObjectCollection("entry");
                if (recordEntry.size() > 0) {
                    ancestorIds.remove(((DynamicObject)recordEntry.get(0)).getLong("ancestorbillid"));
                }
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }

        // 剩余的祖宗记录issubbillinvoiceverify置为否
        QFilter writeBackIds = new QFilter("id", QCP.in, ancestorIds);

        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord", "issubbillinvoiceverify",
            new QFilter[] {writeBackIds});

        for (DynamicObject writeBackRecord : writeBackRecords) {
            writeBackRecord.set("issubbillinvoiceverify", false);
        }

        SaveServiceHelper.save(writeBackRecords);
    }

    /**
     * 保存后的成本记录写入审核凭证白名单
     * 
     * @param saveInfos
     */
    protected void createIepBusinesstask(Object[] saveInfos) {
        // Save results are expected to be DynamicObjects; their IDs go to the auditvoucher white
        // list of the sub-entity. Null or empty results do nothing.
        if (saveInfos == null || saveInfos.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(saveInfos.length);
        for (Object saveInfo : saveInfos) {
            DynamicObject info = (DynamicObject)saveInfo;
            billIds.add(info.getLong("id"));
        }
        WhiteListHelper.writeWhiteList("cal_costrecord_subentity", billIds, "auditvoucher");
    }

    /**
     * 回写成本记录的核销完毕期间
     */
    protected void setWriteOffEndPeriod() {
        // Runs after the splits. Each loaded ancestor gets its own mapped period, and each loaded
        // child gets the period of the first entry whose ancestor is mapped. For example, a map
        // entry 100 to P3 sets P3 on record 100 and on each loaded child of bizBillIds whose
        // entries point to 100.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancesBillIdWriteoffEndPeriodMap.keySet(),
            bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            Long writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(costRecordDyc.getLong("id"));
            if (writeEndPeriod != null) {
                costRecordDyc.set("writeoffendperiod", writeEndPeriod);
            }
            DynamicObjectCollection entryDycs = costRecordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(entryDyc.getLong("ancestorbillid"));
                if (writeEndPeriod != null) {
                    costRecordDyc.set("writeoffendperiod", writeEndPeriod);
                    break;
                }
            }
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    /**
     * 清除相关成本记录的核销完毕期间，用于反核销时的处理
     * 
     * @param ancestorIds
     * @param bizBillIds
     */
    protected void clearWriteOffEndPeriod(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        // Sets the end period to 0 on the ancestors and their children; a null or empty bizBillIds
        // leaves the child query unrestricted by bill.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancestorIds, bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            costRecordDyc.set("writeoffendperiod", 0L);
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    // 反核销时，恢复父记录的核销状态和拆分标识
    protected void setFatherRecordUnWriteoff(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Reads each ancestor's own write-off period first, then scans the remaining split A and B
        // children of the given bills to decide which ancestors to revert.
        Map<Long, Long> writeOffPeriodMap = new HashMap<>(ancestorIds.size());
        QFilter q = new QFilter("id", QCP.in, ancestorIds);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,writeoffperiod", q.toArray(), null);) {
            for (Row row : dataSet) {
                writeOffPeriodMap.put(row.getLong("id"), row.getLong("writeoffperiod"));
            }
        }

        // 查询父记录的拆分数据
        q = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        q.and("issplitcreate", QCP.equals, true);
        q.and("writeoffstatus", QCP.in, new String[] {"A", "B"});
        q.and("bizbillid", QCP.in, bizbillIds);
        Set<Long> hasCurPeriodChildSet = new HashSet<>(16);
        Set<Long> hasChildSet = new HashSet<>(16);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "writeoffperiod,entry.ancestorbillid", q.toArray(), null);) {
            for (Row row : dataSet) {
                // A child in the same period as its ancestor marks the ancestor as having a
                // current-period child, and every child marks it as having a child. The ancestor's
                // period is unboxed directly, so each child's ancestor is expected to be among
                // ancestorIds.
                if (row.getLong("writeoffperiod").longValue()
                    == writeOffPeriodMap.get(row.getLong("entry.ancestorbillid")).longValue()) {
                    hasCurPeriodChildSet.add(row.getLong("entry.ancestorbillid"));
                }
                hasChildSet.add(row.getLong("entry.ancestorbillid"));
            }
        }
        List<Object[]> paramList = new ArrayList<>(16);
        // Ancestors with no child left in their own period go back to status B through a batch
        // update under a sharding hint on the ancestor IDs.
        for (Long id : ancestorIds) {
            if (hasCurPeriodChildSet.contains(id)) {
                continue;
            }
            paramList.add(new Object[] {id});
        }
        if (!paramList.isEmpty()) {
            // 本期间无子记录的父记录改回B单
            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                    new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorIds)});
            try {
                ctx.set();
                String sql = "update t_cal_calcostrecord set fwriteoffstatus = 'B' where fid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
        }
        paramList.clear();
        // Ancestors with no split child at all also get their split flag reset to 0; the same
        // sharding hint is set and closed around this batch.
        for (Long id : ancestorIds) {
            if (hasChildSet.contains(id)) {
                continue;
            }
            paramList.add(new Object[] {id});
        }
        // 如果父不存在任何子，修改父拆分状态为否
        if (!paramList.isEmpty()) {
            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[] {
                    new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorIds)});
            try {
                ctx.set();
                String sql = "update t_cal_calcostrecord set fissplit = '0' where fid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
        }
    }

    /**
     * 获取祖宗记录及其子记录
     * 
     * @param ancestorIds
     * @param bizBillIds
     * @return
     */
    private List<DynamicObject> getAllCostRecordDycs(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        // Returns child records, whose entries point to an ancestor and optionally belong to the
        // given bills, followed by the ancestors themselves; only id, end period and entry
        // ancestors are loaded, enough for the end-period updates.
        List<DynamicObject> allCostRecordDycs = new ArrayList<>(16);
        QFilter ancestBillIdf = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        if (bizBillIds != null && !bizBillIds.isEmpty()) {
            ancestBillIdf.and("bizbillid", QCP.in, bizBillIds);
        }
        DynamicObject[] subCostRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
            "id,writeoffendperiod,entry.ancestorbillid", new QFilter[] {ancestBillIdf});
        allCostRecordDycs.addAll(Arrays.asList(subCostRecordDycs));

        QFilter idf = new QFilter("id", QCP.in, ancestorIds);
        DynamicObject[] costRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
            "id,writeoffendperiod,entry.ancestorbillid", new QFilter[] {idf});
        allCostRecordDycs.addAll(Arrays.asList(costRecordDycs));
        return allCostRecordDycs;
    }

    protected void deleteRecordB(Set<Long> ancestorIds, Set<Long> bizbillIds) {

        // Collects split B records and split A records of the chains and bills, then left-joins B
        // to A on period, bill and cost account; a null A ID means the B has no A in its period
        // and is deleted through the sub-entity.
        QFilter qb = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        qb.and("issplitcreate", QCP.equals, true);
        qb.and("writeoffstatus", QCP.equals, "B");
        qb.and("bizbillid", QCP.in, bizbillIds);

        QFilter qa = new QFilter("entry.ancestorbillid", QCP.in, ancestorIds);
        qa.and("issplitcreate", QCP.equals, true);
        qa.and("writeoffstatus", QCP.equals, "A");
        qa.and("bizbillid", QCP.in, bizbillIds);

        // 需删除的B（不存在相同期间的拆单A）
        try (DataSet dataSetB = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
            "id,writeoffperiod,bizbillid,costaccount", qb.toArray(), null);
            DataSet dataSetA =
                QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                    "id,writeoffperiod,bizbillid,costaccount", qa.toArray(), null);) {
            try (DataSet joinSet = dataSetB.leftJoin(dataSetA).on("writeoffperiod", "writeoffperiod")
                .on("bizbillid", "bizbillid").on("costaccount", "costaccount")
                .select(new String[] {"id as bid"}, new String[] {"id as aid"}).finish();) {

                Set<Long> delbid = new HashSet<>();
                for (Row row : joinSet) {
                    Long aid = row.getLong("aid");
                    if (aid == null) {
                        delbid.add(row.getLong("bid"));
                    }
                }

                if (!delbid.isEmpty()) {
                    QFilter filter6 = new QFilter("id", QCP.in, delbid);
                    DeleteServiceHelper.delete("cal_costrecord_subentity", filter6.toArray());
                }
            }
        }
    }

    /**
     * 反核销时，为后续期间补建B记录
     * 
     * @param costRecords A数据
     * @param noWriteChildEntryIds 未回写的子记录分录ID
     */
    protected void addNewRecordB(DynamicObject[] costRecords, Set<Long> noWriteChildEntryIds) {
        // 按核销期间升序
        sortCostRecdDycsWriteOffPeriodAsc(costRecords);

        // ancestorbillid,afterAperiodDate(key=afterA核销期间,value=afterA核销期间核销日期)
        Map<Long, Map<Long, Date>> ancIdAfterAPeriodDateMap = new HashMap<>(16);

        // The first loop gathers the chains, bills and cost accounts of the A records being
        // reversed and the smallest write-off period among them.
        Set<Long> ancestorIds = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        // Zero marks "not set"; the first A always replaces it, so it stays 0 only when
        // costRecords is empty.
        Long minWriteOffPeriod = 0L;
        // 汇总A的祖宗单据、业务单据、成本账簿及最小核销期间
        for (DynamicObject infoA : costRecords) {
            Long ancId = ((DynamicObject)infoA.getDynamicObjectCollection("entry").get(0)).getLong("ancestorbillid");
            Long bizBillId = infoA.getLong("bizbillid");
            Long writeOffPeriod = infoA.getDynamicObject("writeoffperiod").getLong("id");
            Long costAccountId = infoA.getDynamicObject("costaccount").getLong("id");
            ancestorIds.add(ancId);
            bizBillIds.add(bizBillId);
            if (minWriteOffPeriod == 0 || minWriteOffPeriod.compareTo(writeOffPeriod) > 0) {
                minWriteOffPeriod = writeOffPeriod;
            }
            acctIds.add(costAccountId);
        }

        // 记录核销期间后续期间所有A
        QFilter afterAFilter = new QFilter("writeoffperiod", QCP.large_equals, minWriteOffPeriod);
        afterAFilter.and("bizbillid", QCP.in, bizBillIds);
        afterAFilter.and("costaccount", QCP.in, acctIds);
        afterAFilter.and("writeoffstatus", QCP.equals, "A");
        afterAFilter.and("issplitcreate", QCP.equals, true);
        afterAFilter.and("entry.ancestorbillid", QCP.in, ancestorIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
            "writeoffperiod,writeoffdate,entry.ancestorbillid ancestorbillid", afterAFilter.toArray(),
            "writeoffdate asc");) {
            for (Row row : dataSet) {
                Map<Long, Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.computeIfAbsent(
                    row.getLong("ancestorbillid"), k -> new HashMap<>(16));
                afterAPeriodDateMap.put(row.getLong("writeoffperiod"), row.getDate("writeoffdate"));
            }
        }

        // A local generator for record IDs, separate from the field that generates entry IDs.
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecord");

        Set<Long> existBIds = new HashSet<>(16);
        // 记录全部后续B
        QFilter afterBFilter = new QFilter("writeoffperiod", QCP.large_equals, minWriteOffPeriod);
        afterBFilter.and("bizbillid", QCP.in, bizBillIds);
        afterBFilter.and("costaccount", QCP.in, acctIds);
        afterBFilter.and("writeoffstatus", QCP.equals, "B");
        afterBFilter.and("issplitcreate", QCP.equals, true);
        afterBFilter.and("calbilltype", QCP.equals, calBillType);
        afterBFilter.and("entry.ancestorbillid", QCP.in, ancestorIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
            "id,writeoffperiod,entry.ancestorbillid ancestorbillid", afterBFilter.toArray(), null);) {
            for (Row row : dataSet) {
                Long bAncestorBillId = row.getLong("ancestorbillid");
                Long bWriteOffPeriodId = row.getLong("writeoffperiod");
                Map<Long, Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.get(bAncestorBillId);
                afterAPeriodDateMap = afterAPeriodDateMap == null ? new HashMap<>(16) : afterAPeriodDateMap;
                if (afterAPeriodDateMap.containsKey(bWriteOffPeriodId)) {
                    afterAPeriodDateMap.remove(bWriteOffPeriodId);
                    existBIds.add(row.getLong("id"));
                }
            }
        }

        // Detail fields are loaded only when the entity is the sub-entity that carries cost
        // details.
        boolean hasDetail = getCostRecordEntity().equals("cal_costrecord_subentity");
        DynamicObject[] existBInfos =
            BusinessDataServiceHelper.load(getCostRecordEntity(), getCostReorcdField(hasDetail),
                new QFilter("id", QCP.in, existBIds).toArray());

        Map<Long, List<DynamicObject>> existAncIdBDycsMap = new HashMap<Long, List<DynamicObject>>(16);
        // 已存在的B按祖宗单据ID分组
        for (DynamicObject existBInfo : existBInfos) {
            Long ancId = ((DynamicObject)existBInfo.getDynamicObjectCollection("entry").get(0))
                .getLong("ancestorbillid");
            List<DynamicObject> existBDycs = existAncIdBDycsMap.computeIfAbsent(ancId, k -> new ArrayList<>(16));
            existBDycs.add(existBInfo);
        }

        Set<Long> addNewEntryBIds = new HashSet<>(16);
        Map<Long, Long> needAddEntryA2BIdMap = new HashMap<>(4);
        List<Object[]> entryAddParamList = new ArrayList<>(4);

        // New B records are built only when some later A period lacks a B; those period IDs are
        // turned into YYYYMM numbers for the new B numbers.
        if (!ancIdAfterAPeriodDateMap.isEmpty()) {
            // 各期间id -> 期间
            Set<Long> afterAPeriodIds = new HashSet<>(16);
            for (Map<Long, Date> periodDateMap : ancIdAfterAPeriodDateMap.values()) {
                afterAPeriodIds.addAll(periodDateMap.keySet());
            }
            Map<Long, Integer> periodNumberMap = new HashMap<>(16);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
                "id,periodyear,periodnumber", new QFilter("id", QCP.in, afterAPeriodIds).toArray(), null);) {
                for (Row row : dataSet) {
                    int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                    periodNumberMap.put(row.getLong("id"), period);
                }
            }
            Set<DynamicObject> newInfoBs = new HashSet<DynamicObject>(16);
            Map<Long, List<DynamicObject>> newBAncIdDycsMap = new HashMap<Long, List<DynamicObject>>(16);
            // The A records are sorted by period, so an earlier A creates the missing B for each
            // later period at or after its own period and removes it from the map; a later A of
            // the same chain does not create it again.
            for (DynamicObject infoA : costRecords) {
                Long ancId = ((DynamicObject)infoA.getDynamicObjectCollection("entry").get(0))
                    .getLong("ancestorbillid");
                Map<Long, Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.get(ancId);
                afterAPeriodDateMap = afterAPeriodDateMap == null ? new HashMap<>(16) : afterAPeriodDateMap;

                long aWriteOffPeriod = infoA.getLong("writeoffperiod_id");
                Iterator<Map.Entry<Long, Date>> afterAPeriodDateIter = afterAPeriodDateMap.entrySet().iterator();
                while (afterAPeriodDateIter.hasNext()) {
                    Map.Entry<Long, Date> afterAPeriodDateEnt = afterAPeriodDateIter.next();
                    Long afterANoBPeriod = afterAPeriodDateEnt.getKey();
                    // A period earlier than this A's own period is left for an earlier A.
                    if (aWriteOffPeriod > afterANoBPeriod) {
                        continue;
                    }
                    // The new B is a clone of the A being reversed, so A's entries count as
                    // written back and are removed from noWriteChildEntryIds.
                    DynamicObject infoB = cloneCostRecord(infoA);
                    for (DynamicObject entryA : infoA.getDynamicObjectCollection("entry")) {
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                    infoB.set("writeoffperiod_id", afterANoBPeriod);
                    infoB.set("writeoffdate", afterAPeriodDateEnt.getValue());
                    infoB.set("writeoffstatus", "B");
                    infoB.set("writeofftype", null);
                    // The source number is the text before the first -A, so X-A-202403-001 gives
                    // X, and the new B of period 202405 reads X-B-202405.
                    String srcBillNo = infoA.getString("billno").split("-A")[0];
                    infoB.set("billno", srcBillNo + "-B-" + periodNumberMap.get(afterANoBPeriod));

                    newInfoBs.add(infoB);
                    // 为新B单及其分录分配ID
                    infoB.set("id", idGenerator.getId());
                    for (DynamicObject entry : infoB.getDynamicObjectCollection("entry")) {
                        entry.set("id", idGenerator.getId());
                    }
                    afterAPeriodDateIter.remove();
                    existBIds.add(infoB.getLong("id"));

                    List<DynamicObject> newBDycs = newBAncIdDycsMap.computeIfAbsent(ancId, k -> new ArrayList<>(16));
                    newBDycs.add(infoB);
                }
                // 根据A行数据更新后续B单据体
                List<DynamicObject> existBDycs = existAncIdBDycsMap.get(ancId);
                // Both existing and newly built B records of the chain receive this A's entries; a
                // null list is skipped inside the helper.
                addNewRecordBEntry(existBDycs, infoA, noWriteChildEntryIds, addNewEntryBIds, needAddEntryA2BIdMap,
                    entryAddParamList);

                // 根据A行数据更新后续新增B单据体
                List<DynamicObject> newBDycs = newBAncIdDycsMap.get(ancId);
                addNewRecordBEntry(newBDycs, infoA, noWriteChildEntryIds, addNewEntryBIds, needAddEntryA2BIdMap,
                    entryAddParamList);
            }

            if (!newInfoBs.isEmpty()) {
                SaveServiceHelper.save(newInfoBs.toArray(new DynamicObject[0]));
            }
        }
        // Existing B records are saved whether or not they changed, so entries appended by
        // addNewRecordBEntry persist before the SQL additions below.
        if (existBInfos.length > 0) {
            SaveServiceHelper.save(existBInfos);
        }

        // 更新成本记录分录及明细表数据
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillIds)});
        try {
            ctx.set();
            // The SQL additions run after the saves, under a sharding hint on the business bills,
            // adding A's amounts onto B entries created earlier in this call.
            if (!entryAddParamList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), entryAddSql, entryAddParamList);
            }
            // For each A entry mapped to an added B entry, its cost-detail rows are added onto
            // that B entry's rows with the same cost sub-element.
            if (!needAddEntryA2BIdMap.isEmpty()) {
                List<Object[]> detailAddParamList = new ArrayList<>(4);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "AbstractWriteOffServiceProcess_addNewRecordB", "cal_costrecord_detail",
                    "id,entryid,costsubelement,actualcost,unitactualcost,baseqty,"
                        + "standardcost,unitstandardcost", new QFilter("entryid", QCP.in, needAddEntryA2BIdMap.keySet())
                            .toArray(),
                    null);) {
                    for (Row info : dataSet) {
                        detailAddParamList.add(new Object[] {info.getBigDecimal("baseqty"),
                            info.getBigDecimal("actualcost"), info.getBigDecimal("standardcost"),
                            needAddEntryA2BIdMap.get(info.getLong("entryid")), info.getLong("costsubelement")});
                    }
                }
                if (!detailAddParamList.isEmpty()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailAddSql, detailAddParamList);
                }
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Sorts in place by write-off period ID ascending, so the caller's array is reordered.
     */
    private void sortCostRecdDycsWriteOffPeriodAsc(DynamicObject[] costRecords) {
        Arrays.sort(costRecords, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if (o1.getLong("writeoffperiod_id") < o2.getLong("writeoffperiod_id")) {
                    return -1;
                }
                if (o1.getLong("writeoffperiod_id") > o2.getLong("writeoffperiod_id")) {
                    return 1;
                }
                return 0;
            }
        });
    }

    // 按祖宗分录ID将A的分录补充到后续B单
    private void addNewRecordBEntry(List<DynamicObject> existBDycs, DynamicObject infoA,
        Set<Long> noWriteChildEntryIds, Set<Long> addNewEntryBIds, Map<Long, Long> needAddEntryA2BIdMap,
        List<Object[]> entryAddParamList) {
        // For each B at or after A's period, each A entry is matched to a B entry by ancestor
        // entry ID. With no match, A's entry is copied in under a new entry ID, which is
        // remembered. A match on an entry added earlier in this call queues A's amounts and
        // details for SQL addition; any other match changes nothing.
        if (existBDycs == null || existBDycs.isEmpty()) {
            return;
        }
        // 新增了分录的B单
        Set<DynamicObject> infoBs = new HashSet<DynamicObject>(16);
        DynamicObjectCollection entryAs = infoA.getDynamicObjectCollection("entry");
        long aWriteOffPeriod = infoA.getLong("writeoffperiod_id");
        for (DynamicObject infoB : existBDycs) {
            // 只处理核销期间不早于A的B单
            long bWriteOffPeriod = infoB.getLong("writeoffperiod_id");
            // A B earlier than A's period is not affected by this A.
            if (bWriteOffPeriod < aWriteOffPeriod) {
                continue;
            }
            boolean needSave = false;
            DynamicObjectCollection entryBs = infoB.getDynamicObjectCollection("entry");
            for (DynamicObject entryA : entryAs) {
                boolean hasA = false;
                for (DynamicObject entryB : entryBs) {
                    if (entryB.getLong("ancestorentryid") != entryA.getLong("ancestorentryid")) {
                        continue;
                    }
                    // 本次新增的B分录，累加A分录的数量和金额
                    if (addNewEntryBIds.contains(entryB.getLong("id"))) {
                        needAddEntryA2BIdMap.put(entryA.getLong("id"), entryB.getLong("id"));
                        buildEntryBAddParams(entryA, entryAddParamList, entryB.getLong("id"));
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                    hasA = true;
                    break;
                }
                if (!hasA) {
                    DynamicObject newEntry = entryBs.addNew();
                    DynamicObjectUtils.copy(entryA, newEntry);
                    Long entryid = idGenerator.getId();
                    newEntry.set("id", entryid);
                    addNewEntryBIds.add(entryid);
                    needSave = true;
                    noWriteChildEntryIds.remove(entryA.getLong("id"));
                }
            }
            if (needSave) {
                infoBs.add(infoB);
            }
        }
        // B records that received new entries must not have vouchers; checkVoucher throws if one
        // does.
        if (!infoBs.isEmpty()) {
            Map<Long, String> recordBMap = new HashMap<>(16);
            for (DynamicObject info : infoBs) {
                recordBMap.put(info.getLong("id"), info.getString("billno"));
            }
            checkVoucher(recordBMap);
        }
    }

    /**
     * Parameter order follows entryAddSql: nine amounts from the A entry, then the target B entry
     * ID.
     */
    private void buildEntryBAddParams(DynamicObject entryA, List<Object[]> entryParamList, long entryBid) {
        entryParamList.add(new Object[] {entryA.getBigDecimal("baseqty"), entryA.getBigDecimal("materialcost"),
            entryA.getBigDecimal("processcost"), entryA.getBigDecimal("standardcost"), entryA.getBigDecimal("fee"),
            entryA.getBigDecimal("localtax"), entryA.getBigDecimal("actualcost"),
            entryA.getBigDecimal("manufacturecost"), entryA.getBigDecimal("resource"), entryBid});
    }

    /**
     * Entity used for clones and for loading existing B records; a subclass may return the
     * sub-entity with cost details, which also switches the field list in addNewRecordB.
     */
    protected String getCostRecordEntity() {
        return "cal_costrecord";
    }

    /**
     * 反核销前校验拆单成本记录是否已生成凭证或核销日期为往期
     * 
     * @param costRecords 成本记录
     * @param childIds 数据包中成本记录id集合
     * @param childEntryIds 数据包中分录id集合
     * @param bizbillIds 业务单据id集合
     */
    protected void checkUnWriteOff(DynamicObject[] costRecords, ArrayList<Long> childIds,
        ArrayList<Long> childEntryIds, Set<Long> bizbillIds) {
        // Adds every record's ID, entry IDs and bill ID to the caller's lists, then fails if a
        // record has a voucher of source A or B, or a write-off date before its account's current
        // period, listing bill numbers. The voucher failure is checked and thrown first.
        boolean hasVoucher = false;
        boolean lessCurrentPeriod = false;

        if (costRecords == null) {
            return;
        }
        int cSize = costRecords.length;

        Set<String> voucherbillNumber = new HashSet<String>(cSize);
        Set<String> periodbillNumber = new HashSet<String>(cSize);

        Set<Long> idSet = new HashSet<Long>(cSize);
        Set<Long> costAccountIdSet = new HashSet<Long>(16);
        // 原始成本记录主表id
        for (DynamicObject record : costRecords) {
            idSet.add(record.getLong("id"));
            costAccountIdSet.add(record.getLong("costaccount.id"));
        }

        // Current periods and voucher sources are fetched once for all records rather than per
        // record.
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        Map<Long, List<String>> vouSourceMap = getVouSourceMap(idSet);

        for (DynamicObject record : costRecords) {
            childIds.add(record.getLong("id"));
            bizbillIds.add(record.getLong("bizbillid"));
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                childEntryIds.add(entry.getLong("id"));
            }
            if (!hasVoucher) {
                hasVoucher = hasVoucher(record, vouSourceMap);
            }

            if (!lessCurrentPeriod) {
                lessCurrentPeriod = lessCurrentPeriod(record, curPeriodMap);
            }

            if (hasVoucher) {
                voucherbillNumber.add(record.getString("billno"));
            }

            if (lessCurrentPeriod) {
                periodbillNumber.add(record.getString("billno"));
            }
        }

        if (hasVoucher) {

            StringBuilder sb = new StringBuilder();
            int size = 0;
            for (String s : voucherbillNumber) {
                sb.append(s);
                size++;
                if (size < voucherbillNumber.size()) {
                    sb.append(",");
                }
            }
            String msg = String.format(
                ResManager.loadKDString("核销拆单生成的成本记录（单据编号：%1$s）已生成凭证。",
                    "PurUnWriteOffServiceProcess_1", "fi-cal-business", new Object[0]),
                sb);
            throw new KDBizException(msg);
        }
        if (lessCurrentPeriod) {
            StringBuffer msg = new StringBuffer();
            StringBuffer numberBuilder = new StringBuffer();
            int size = 0;
            if (periodbillNumber != null) {
                for (String number : periodbillNumber) {
                    numberBuilder.append(number);
                    size++;
                    if (size < periodbillNumber.size()) {
                        numberBuilder.append(",");
                    }
                }
            }
            msg.append(ResManager.loadKDString(
                "反核销失败，失败原因为：核销拆单生成的成本记录的期间或核销日期为往期。单据编号：",
                "PurUnWriteOffServiceProcess_2", "fi-cal-business", new Object[0])).append(numberBuilder);
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 核销成本记录是否已经有凭证
     *
     * @param record 核销成本记录
     * @param vouSourceMap 传入对象避免重复调用
     * @return true-有凭证，反之相反
     */
    protected boolean hasVoucher(DynamicObject record, Map<Long, List<String>> vouSourceMap) {
        long recordID = record.getLong("id");
        return hasVoucher(recordID, vouSourceMap);
    }

    /**
     * True only when a voucher of source A or B exists for the record; other sources or no
     * vouchers give false.
     */
    protected boolean hasVoucher(Long recordID, Map<Long, List<String>> vouSourceMap) {
        List<String> voucherSources = vouSourceMap.get(recordID);
        if (voucherSources == null) {
            return false;
        }
        for (String vouchersource : voucherSources) {
            if ("A".equals(vouchersource) || "B".equals(vouchersource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 核销成本记录的核销日期是否早于当前期间
     *
     * @param record 核销成本记录
     * @param curPeriodMap 成本账簿ID -> 当前期间
     * @return true-早于当前期间，反之相反
     */
    protected boolean lessCurrentPeriod(DynamicObject record, Map<Long, DynamicObject> curPeriodMap) {
        // A cost account without a current period gives false, as does a write-off date on or
        // after the period's begin date; the record's write-off date must not be null.
        long costAccountID = record.getLong("costaccount.id");
        Date witeOffDate = record.getDate("writeoffdate");
        DynamicObject curPeriod = curPeriodMap.get(costAccountID);
        if (curPeriod == null) {
            return false;
        }
        Date currentPeriodDate = curPeriod.getDate("begindate");
        if (witeOffDate.compareTo(currentPeriodDate) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * A single query on cal_voucher; voucher sources are grouped by cost record ID, with
     * duplicates kept.
     */
    protected Map<Long, List<String>> getVouSourceMap(Set<Long> idSet) {
        Map<Long, List<String>> vouSourceMap = new HashMap<Long, List<String>>(idSet.size());
        QFilter filter = new QFilter("costrecordid", QCP.in, idSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource",
            new QFilter[] {filter});

        for (DynamicObject info : coll) {
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null) {
                list = new ArrayList<String>(16);
                vouSourceMap.put(info.getLong("costrecordid"), list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }

    private String getCostRecordABillNo(String srcBillNo, Long bizBillId, Long writeOffPeriodId, Long costAccountId,
        int periodNumber, Long ancestorbillid) {
        // Finds the highest existing A number for the same bill, period, account and chain that is
        // not a charge-off, and increments its last segment, padded to three digits. For example,
        // X-A-202403-007 gives 008, and no existing A gives 001. A last segment of A or a
        // non-number keeps 001.
        String sn = "001";
        QFilter filters = new QFilter("bizbillid", QCP.equals, bizBillId);
        filters.and("writeoffperiod", QCP.equals, writeOffPeriodId);
        filters.and("writeoffstatus", QCP.equals, "A");
        filters.and("costaccount", QCP.equals, costAccountId);
        filters.and("ischargeoff", QCP.equals, false);
        filters.and("entry.ancestorbillid", QCP.equals, ancestorbillid);

        DynamicObjectCollection maxBillNoAinfos =
            QueryServiceHelper.query("cal_costrecord", "billno", filters.toArray(), "billno desc", 1);
        if (maxBillNoAinfos != null && !maxBillNoAinfos.isEmpty()) {
            String maxBillNo = ((DynamicObject)maxBillNoAinfos.get(0)).getString("billno");
            String[] billNoArrays = maxBillNo.split("-");
            int snum = 0;
            try {
                if (!"A".equals(billNoArrays[billNoArrays.length - 1])) {
                    snum = Integer.parseInt(billNoArrays[billNoArrays.length - 1]) + 1;
                }
            } catch (Exception e) {
                // 子单A为历史数据
                logger.info(
                    "\u5B50\u5355A\u4E3A\u5386\u53F2\u6570\u636E:" + maxBillNo);
            }

            if (snum > 0) {
                sn = String.valueOf(snum);
                // Padding only adds zeros, so a sequence of 1000 or more is used without padding.
                int zeroCount = 3 - sn.length();
                StringBuilder zeroStr = new StringBuilder();
                for (int i = 0; i < zeroCount; i++) {
                    zeroStr.append("0");
                }
                sn = zeroStr + sn;
            }
        }
        String billNo = srcBillNo + "-A-" + periodNumber + "-" + sn;
        return billNo;
    }

    /**
     * 核销后，处理本次核销期间之后期间的B单
     * 
     * @param writeOffPeriodId A期间
     * @param bizBillId 原始单据
     * @param costAccountId
     * @param newRecordA 新生成的A
     * @param oldCostRecordInfo 被拆分的成本记录
     */
    private void handleAfterCostRecordB(Long writeOffPeriodId, Long bizBillId, Long costAccountId,
        DynamicObject newRecordA, DynamicObject oldCostRecordInfo, Map<Long, DynamicObject> groupMap,
        boolean isRedBill, Map<String, DynamicObject> oldCostRecordDetailMap,
        Map<String, DynamicObject> costRecordADetailMap, Long ancestorbillid) {

        // Later-period B records of the same chain are reduced by A as well. Each must have no
        // voucher; dealRecordB subtracts A's entries; a B left empty is deleted and its own period
        // recorded as the chain's end period, otherwise it is saved and its details rebuilt.
        bizBillIds.add(bizBillId);
        QFilter q = new QFilter("writeoffperiod", QCP.large_than, writeOffPeriodId);
        q.and("bizbillid", QCP.equals, bizBillId);
        q.and("writeoffstatus", QCP.equals, "B");
        q.and("costaccount", QCP.equals, costAccountId);
        q.and("calbilltype", QCP.equals, calBillType);
        q.and("entry.ancestorbillid", QCP.equals, ancestorbillid);

        DynamicObject[] afterPeriodRecordBs =
            BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(), q.toArray());
        if (afterPeriodRecordBs == null || afterPeriodRecordBs.length == 0) {
            return;
        }

        // The sharding hint on the business bill ID wraps the whole loop and is closed in the
        // finally block.
        ShardingHintContext ctx =
            ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("bizbillid", FilterType.eq, bizBillId)});
        try {
            ctx.set();
            for (DynamicObject afterRecordB : afterPeriodRecordBs) {
                Map<Long, String> recordBMap = new HashMap<>(8);
                recordBMap.put(afterRecordB.getLong("id"), afterRecordB.getString("billno"));
                checkVoucher(recordBMap);
                dealRecordB(newRecordA, afterRecordB, groupMap, isRedBill);
                // B单分录已全部核销时删除该B单
                if (afterRecordB.getDynamicObjectCollection("entry").size() == 0) {
                    DeleteServiceHelper.delete("cal_costrecord",
                        new QFilter("id", QCP.equals, afterRecordB.getLong("id")).toArray());
                    // 保留原始成本记录的最大核销期间
                    DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
                    long srcBillId = oldCostRecordInfo.getLong("id");
                    long writeOffPeriodB = afterRecordB.getDynamicObject("writeoffperiod").getLong("id");
                    for (DynamicObject item : entrys) {
                        Long ancestorBillId = item.getLong("ancestorbillid");
                        if (ancestorBillId == 0) {
                            ancestorBillId = srcBillId;
                        }
                        ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeOffPeriodB);
                    }
                } else {
                    SaveServiceHelper.save(new DynamicObject[] {afterRecordB});
                    buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, afterRecordB, false);
                }
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * 校验成本记录是否已核销完毕，以及核销数量是否超过可核销数量
     * 
     * @param oldCostRecordInfo 核算成本记录
     * 
     */
    private void checkWriteoffIsOver(DynamicObject oldCostRecordInfo, boolean isRedBill,
        Map<Long, DynamicObject> groupMap) {
        // 已有核销完毕期间的记录不能再核销
        if (oldCostRecordInfo.getDynamicObject("writeoffendperiod") != null) {
            String billNumber = oldCostRecordInfo.getString("billnumber");
            DynamicObject endPeriod = oldCostRecordInfo.getDynamicObject("writeoffendperiod");
            String periodStr = String.valueOf(endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber"));
            // 获取存货核算原始单据有关的工作流记录全部打回
            new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);

            String msg = String.format(
                ResManager.loadKDString("单据（%1$s）已在\"%2$s\"期间完成全部核销，不能重复核销，请联系技术人员处理。",
                    "AbstractWriteOffServiceProcess_5", "fi-cal-business", new Object[0]),
                billNumber, periodStr);
            throw new KDBizException(new ErrorCode("5", msg));
        }
        // Entries are checked from last to first. The write-off quantity is verifybaseqty, or
        // e_verifybaseqty for red bills, and zero without a record; it is compared by absolute
        // value with basewfqty when a write-off base unit is set, else with baseqty. For example,
        // −12 against 10 fails.
        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = (entrys.get(i));
            Long purEntryID = entry.getLong("bizbillentryid");
            DynamicObject writeOffInfo = groupMap.get(purEntryID);
            BigDecimal writeOffqty = BigDecimal.ZERO;
            if (writeOffInfo != null) {
                String baseQtyField = verifybaseqty;
                if (isRedBill) {
                    baseQtyField = assitVerifyBaseQty;
                }
                writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
            }

            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            DynamicObject baseWFUnit = entry.getDynamicObject("basewfunit");
            if (baseWFUnit != null) {
                baseqty = entry.getBigDecimal("basewfqty");
            }
            if (writeOffqty.abs().compareTo(baseqty.abs()) > 0) {
                String billNumber = oldCostRecordInfo.getString("billnumber");
                String materialNumber = "";
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    materialNumber = material.getString("number");
                }
                // 获取存货核算原始单据有关的工作流记录全部打回
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                String msg =
                    String.format(
                        ResManager.loadKDString(
                            "单据（%1$s）的核销基本数量（%2$s）超过了当前核算成本记录的可核销基本数量（%3$s），物料：%4$s，请联系技术人员处理。",
                            "AbstractWriteOffServiceProcess_6", "fi-cal-business", new Object[0]),
                        billNumber, writeOffqty.toPlainString(), baseqty.toPlainString(), materialNumber);
                throw new KDBizException(new ErrorCode("5", msg));
            }
        }
    }

    /**
     * 核销拆单加入队列
     */
    protected void addQueue() {
        // Re-dispatches the current write-off records to CalBizService doService of the cal
        // application, with retry set to 1 and the current action name.
        if (writeOffInfos == null || writeOffInfos.length == 0) {
            // 无核销记录时不加入队列
            return;
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("retry", "1");
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[] {actionName,
            param, writeOffInfos});
    }

    // 校验原始单据是否已同步到成本记录
    protected void checkBillAudit() {
        // Collects the main and auxiliary bills of writeOffInfos whose entity passes
        // isSynBillEntity, drops each that has an audited cost record, and if any remain re-queues
        // the records and fails, joining their numbers.
        Map<Long, String> billIdNumMap = new HashMap<>(16);
        for (DynamicObject wfDyc : writeOffInfos) {
            String mainBillEntity = wfDyc.getString("billtype");
            if (isSynBillEntity(mainBillEntity)) {
                billIdNumMap.put(wfDyc.getLong("billid"), wfDyc.getString("billno"));
            }

            DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
            for (DynamicObject wfEntryDyc : wfEntryDycs) {
                String assBillEntity = wfEntryDyc.getString("e_billtype");
                if (isSynBillEntity(assBillEntity)) {
                    billIdNumMap.put(wfEntryDyc.getLong("e_billid"), wfEntryDyc.getString("e_billno"));
                }
            }
        }
        QFilter bizBillIdFilter = new QFilter("bizbillid", QCP.in, billIdNumMap.keySet());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(),
            "cal_costrecord", "bizbillid", new QFilter[] {bizBillIdFilter, billStatusFilter},
            null);) {
            for (Row row : costRecordDs) {
                billIdNumMap.remove(row.getLong("bizbillid"));
                // Stops reading as soon as every collected bill has been found.
                if (billIdNumMap.isEmpty()) {
                    break;
                }
            }
        }

        if (billIdNumMap.isEmpty()) {
            return;
        }

        String billNo = String.join("、", billIdNumMap.values());
        String msg = String.format(
            ResManager.loadKDString("核销时，原单（%1$s）尚未同步到存货核算系统。请等待原单完成同步后再执行此核销同步。",
                "AbstractWriteOffServiceProcess_0", "fi-cal-business", new Object[0]),
            billNo);
        addQueue();
        throw new KDBizException(msg);
    }

    /**
     * Main bill ID plus each entry's auxiliary bill ID; records without entries add only the main
     * ID.
     */
    protected Set<Long> getBizBillIdByWfRecord(DynamicObject[] wfRecordDycs) {
        Set<Long> bizBillIds = new HashSet<Long>(16);
        for (DynamicObject wfRecordDyc : wfRecordDycs) {
            bizBillIds.add(wfRecordDyc.getLong("billid"));
            DynamicObjectCollection entry = wfRecordDyc.getDynamicObjectCollection("entry");
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            for (DynamicObject wfEntryDyc : entry) {
                bizBillIds.add(wfEntryDyc.getLong("e_billid"));
            }
        }
        return bizBillIds;
    }

    private boolean isSynBillEntity(String entity) {
        return "im_purinbill".equals(entity) || "im_saloutbill".equals(entity) || "im_mdc_ominbill".equals(entity)
            || "im_ospurinbill".equals(entity);
    }

    /**
     * 反核销时，清除已无凭证的祖宗成本记录的凭证标识
     */
    protected void writeBackIsVoucherUncheck(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Works on a copy, so the caller's set stays unchanged. Children of the ancestors and the
        // ancestors themselves are loaded for the given bills, and any row with a voucher flag
        // keeps its ancestor, or itself when not split-created, out of the reset. The rest get
        // fisvoucher set to 0 where it was 1.
        Set<Long> copyAncestorIds = new HashSet<>(ancestorIds);

        QFilter bizBillIdFilter = new QFilter("bizbillid", QCP.in, bizbillIds);

        QFilter ancFilter = new QFilter("entry.ancestorbillid", QCP.in, copyAncestorIds);
        DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
            "cal_costrecord",
            "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,"
                + "istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
            new QFilter[] {ancFilter, bizBillIdFilter}, null);
        QFilter filter = new QFilter("id", QCP.in, copyAncestorIds);
        DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
            "cal_costrecord",
            "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,"
                + "istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
            new QFilter[] {filter, bizBillIdFilter}, null);
        noVoucherDataSet = noVoucherDataSet.union(ancNoVouchDataSet);

        for (Row row : noVoucherDataSet) {
            boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher")
                || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover")
                || row.getBoolean("isfeevoucher");
            // For initial bills with discharge type BILLCOMECLEAR, istempvoucher does not count as
            // a voucher.
            if (row.getBoolean("isinitbill")
                && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher")
                    || row.getBoolean("iscostcarryover") || row.getBoolean("isfeevoucher");
            }
            if (isVoucher) {
                if (row.getBoolean("issplitcreate")) {
                    copyAncestorIds.remove(row.getLong("entry.ancestorbillid"));
                } else {
                    copyAncestorIds.remove(row.getLong("id"));
                }
            }
        }

        if (!copyAncestorIds.isEmpty()) {
            DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = '0' "
                + "where fid in (" + StringUtils.join(copyAncestorIds.toArray(), ',') + ") and fisvoucher = '1'");
        }
    }

    protected void queryCalWriteoffRecordIdChange(DynamicObject[] reLoadInfos) {
        // Fills wfid2CalWriteoffDateMap with write-off dates from the ID-change table for the
        // given write-off records; the extsys branch of splitCostRecord reads this map. The IDs
        // are read as strings and joined into the IN list.
        Set<String> wfIds = new HashSet<String>(4);
        for (DynamicObject reLoadInfo : reLoadInfos) {
            wfIds.add(reLoadInfo.getString("id"));
        }
        try (
                DataSet dataSet = DB.queryDataSet(getClass().getName(), CommonUtils.getCalDBRouteKey(),
                    "select FCONID,FWRITEOFFDATE from T_CAL_WRITEOFFRECORD_IDCHANGE where FCONID in ("
                        + String.join(",", wfIds) + ")");) {

            for (Row row : dataSet) {
                wfid2CalWriteoffDateMap.put(row.getLong("FCONID"), row.getDate("FWRITEOFFDATE"));
            }
        }
    }

    public Map<Long, Long> getVouCostRecIdPurInIdMap() {
        return vouCostRecIdPurInIdMap;
    }

    /**
     * 获取核销记录涉及的所有业务单据ID
     * 
     * @param bizBills 核销记录
     * @return
     */
    protected Set<Long> getAllBizBillIds(DynamicObject[] bizBills) {
        // Main bill ID plus every entry's auxiliary bill ID; unlike getBizBillIdByWfRecord, each
        // record's entry collection is read without a null check.
        Set<Long> allBizBillIds = new HashSet<>(16);
        for (DynamicObject info : bizBills) {
            allBizBillIds.add(info.getLong("billid"));
            DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject writeOffEntry : writeEntryColl) {
                allBizBillIds.add(writeOffEntry.getLong("e_billid"));
            }
        }
        return allBizBillIds;
    }

    /*-
     * 按核销数量占核销单位数量的比例折算基本数量
     */
    protected BigDecimal getBasetQty(BigDecimal writeOffqty, BigDecimal baseWfQty, BigDecimal baseQty,
        int baseUnitPrecision) {
        // Scales the base quantity by the written-off share: the ratio is rounded to 10 places,
        // then the product is rounded half-up to the unit precision. For example, 3 of 4 with base
        // quantity 10 and precision 2 gives 7.50. A baseWfQty of zero makes divide throw
        // ArithmeticException.
        return writeOffqty.divide(baseWfQty, 10, BigDecimal.ROUND_HALF_UP).multiply(baseQty).setScale(baseUnitPrecision,
            BigDecimal.ROUND_HALF_UP);
    }
}
