/*
 * After business bills are audited, finds their inventory costing cost records and carries the
 * audit through to the costing side. It creates order price-difference cost adjustment bills,
 * writes the records to a whitelist, sets status 'C' on costing bills, cost records and entries,
 * and fills in cost-price source and internal settlement price on entries. It then updates
 * balances and group records and finally runs the cost-record audit. doProcessor drives every step
 * in a fixed order and builds the id sets (business bill ids, cost record ids, balance entry ids)
 * that the private helpers consume, reading values that earlier processors left in
 * calProcessContext. The loaded cost records are shared by the adjustment, cost-source and
 * settlement steps, which all run before the balance update.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.adjbill.OrderDiffAdjBillCreateHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.profitcenter.ProfitCenterHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.helper.profitcenter.CostRecCalParamHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;

/**
 * 同步核算单据到清单和更新余额表插件
 */
public class SyncBizBill4AfterAuditNewServiceProcess extends AbstractBizProcessor {
    /**
     * Shared logger; the stage markers below log System.currentTimeMillis() at the start and end
     * of each stage.
     */
    private static final Log logger = LogFactory.getLog(SyncBizBill4AfterAuditNewServiceProcess.class);

    /**
     * Entry point for a batch of audited business bills; params may be null and is read only by
     * updateNewBalance. Steps run in this order: collect ids, query cost records, create
     * adjustment bills, whitelist, status updates, queue-type reset, cost-source and settlement
     * updates, balance update, group refresh, and cost-record audit. The entity type of
     * bizBills[0] is treated as the type of the whole batch, and buffered bills are kept out of
     * idSet and so out of the cost-record query.
     */
    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始插件：" + System.currentTimeMillis());
        //1.落核算成本记录表以及更新余额表
        if (bizBills.length == 0 || "im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
            // An empty batch, or a batch of opening-balance bills (im_initbill, checked on the
            // first bill only), ends the processor before any query or update.
            return;
        }
        //跳过缓冲池中的单据
        Set<Long> bufferPoolBizBills = (Set<Long>) calProcessContext.getCustomerParams("bufferPoolBizBills");
        // balSet holds cost record entry ids and balIdSet the matching header ids that feed the
        // balance update; costRecordSet holds every cost record found; idSet holds the business
        // bill ids actually processed. Sizing by the batch length is only a capacity hint.
        Set<Long> balSet = new HashSet<>(bizBills.length);
        Set<Long> balIdSet = new HashSet<>(bizBills.length);
        Set<Long> costRecordSet = new HashSet<>(bizBills.length);
        Set<Long> idSet = new HashSet<>(bizBills.length);
        for (DynamicObject info : bizBills) {
            if (info == null) {
                continue;
            }
            // Bills listed by an earlier processor under bufferPoolBizBills are skipped; the
            // context lookup is null when no such list was stored, so the null check is required.
            if (bufferPoolBizBills != null && bufferPoolBizBills.contains(info.getLong("id"))) {
                continue;
            }
            long id = info.getLong("id");
            idSet.add(id);
        }
        // If every bill was null or buffered, nothing is queried or updated.
        if (idSet.isEmpty()) {
            return;
        }
        // Cost records are selected by business bill id, and CalGroupAccountHelper adds its own
        // condition to the same filter before the query runs.
        QFilter qf = new QFilter("bizbillid", "in", idSet);
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(qf);
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始获取不更新核算余额的业务类型id集合："
                + System.currentTimeMillis());
        // Business types configured not to update the costing balance; records with these types
        // still get status updates but are kept out of balSet and balIdSet.
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        // calBillIds feeds the new-group-model refresh further down; the two cross-profit sets
        // feed the business-group refresh.
        Set<Long> calBillIds = new HashSet<>(16);
        Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);
        Set<Long> crossProfitTransInBizIds = new HashSet<>(16);
        Set<Long> crossProfitTransOutBizIds = new HashSet<>(16);
        // Selecting entry.id makes the result one row per cost record entry, so header values such
        // as id, calbillid and bizbillid repeat across rows; the sets absorb the duplicates and
        // the map simply rewrites the same pair.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,isinitbill,entry.id,biztype,bizbillid,calbillid,bizentityobject,datatype,costaccount",
                qf.toArray(), null)) {
            for (Row row : dataSet) {
                long id = row.getLong("id");
                calBillIds.add(row.getLong("calbillid"));
                // 存入核算成本记录vs业务单据行关联的集合
                Long bizbillid = row.getLong("bizbillid");
                String bizentityobject = row.getString("bizentityobject");
                String datatype =row.getString("datatype");
                // Transfer-in and transfer-out records with datatype A are remembered by business
                // bill id so that, in business-group mode, their group lists are refreshed under
                // im_transinbill and im_transoutbill as well as under the batch's own entity.
                if("A".equals(datatype)){
                    if("im_transinbill".equals(bizentityobject)){
                        crossProfitTransInBizIds.add(bizbillid);
                    }
                    if("im_transoutbill".equals(bizentityobject)){
                        crossProfitTransOutBizIds.add(bizbillid);
                    }
                }
                costRecordSet.add(id);
                // Maps each cost record to its business bill for CostRecordAuditInvoker.
                costRecIdBizBillIdMap.put(id, bizbillid);
                long entryId = row.getLong("entry.id");
                boolean isInitBill = row.getBoolean("isinitbill");
                //期初的，不生成余额表
                if (isInitBill) {
                    continue;
                }
                //业务类型维护不生成余额表的，不生成余额表
                if (bizTypeIdSet.contains(row.getLong("biztype"))) {
                    continue;
                }
                // Only entries that pass both checks feed the balance; a record with three
                // qualifying entries adds three entry ids but one header id.
                balSet.add(entryId);
                balIdSet.add(id);
            }
        }
        // Loads full cost records with their entries for the adjustment-bill, cost-source and
        // settlement steps; those steps work only on what this array holds.
        DynamicObject[] infos = BusinessDataServiceHelper.load(costRecordSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_costrecord"));

        //2.生成订单差价成本调整单
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成订单差价成本调整单："
                + System.currentTimeMillis());
        Map<Long, String> tgCalentryIdGroupIdMap = new HashMap<>(16);
        // The empty map created above is replaced by the context value, which is null if no
        // earlier processor stored it; it is passed to the helper unchanged.
        tgCalentryIdGroupIdMap = (Map<Long, String>) calProcessContext.getCustomerParams("tgCalentryIdGroupIdMap");
        logger.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor tgCalentryIdGroupIdMap=" + tgCalentryIdGroupIdMap);
        Map<String, String> groupIdSrcBillValueStrMap = new HashMap<>(16);
        // Same replacement for the group-id to source-bill value map, which the helper consumes
        // together with the previous map.
        groupIdSrcBillValueStrMap = (Map<String, String>) calProcessContext.getCustomerParams("groupIdSrcBillValueStrMap");
        logger.info("SyncBizBill4AfterAuditNewServiceProcess doProcessor groupIdSrcBillValueStrMap=" + groupIdSrcBillValueStrMap);

        // The helper returns the cost record entry ids whose queue type must be reset; that reset
        // happens in updateBillQueuetype after the status updates.
        OrderDiffAdjBillCreateHelper adjBillHelper = new OrderDiffAdjBillCreateHelper(true, infos);
        Set<Long> needUpdateQueuetypeEntryids = adjBillHelper
                .createCostAdjustBill(tgCalentryIdGroupIdMap, groupIdSrcBillValueStrMap);

        logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成订单差价成本调整单："
                + System.currentTimeMillis());

        //3.写入智能核算白名单
        logger.info("SyncBizBill4AfterAuditServiceProcess-开始生成智能核算单："
                + System.currentTimeMillis());
        // Every cost record found, including opening-balance ones, is written to the whitelist.
        createIepBusinesstask(costRecordSet);
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束生成智能核算单："
                + System.currentTimeMillis());

        // 更新核算单状态
        updateCalBillStatus(idSet);
        //更新核算成本记录表单据状态
        updateBillStatus(costRecordSet);
        //更新分录队列类型为0
        updateBillQueuetype(needUpdateQueuetypeEntryids);

        //按核价来源更新分录的核价来源和指定核算成本
        updateProfitcenterCostSource(infos);

        //更新分录的内部结算单价和结算金额
        updateProfitcenterSettCost(infos);
        // 根据参数决定是否同步更新余额表
        TraceSpan span = Tracer.create("SyncBizBill4AfterAuditNewServiceProcess.updateCalBal", "updateCalBal");  //自定义Span
        // Balance work runs only when some entry qualified; the new balance model works from
        // header ids, while the older model updates per entry and only when the DAILY_BAL costing
        // parameter is on. The trace span is closed in finally so it ends even when the update
        // throws.
        try {
            if (!balSet.isEmpty()) {
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if (isNewBalance) {
                    // getDomainBalGroupCostRecIds adds ids to balIdSet in place, so it must run
                    // before updateNewBalance; because balIdSet is also handed to
                    // CostRecordAuditInvoker below, the added group records are passed to that
                    // invoker too.
                    getDomainBalGroupCostRecIds(bizBills, balIdSet, idSet);
                    updateNewBalance(balIdSet, params);
                } else if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
                    // The older path needs both the entry ids and the header ids.
                    updateBalance(balSet, balIdSet);
                }
            }
        } finally {
            if (span != null) {
                span.close();
            }
        }

        // Exactly one group refresh runs, chosen by the account group model: business-group mode
        // refreshes lists by business bill, the new group model by costing bill ids, and otherwise
        // only the group update time is touched.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
            //核算域组模式下走新的清单和组全表更新
            costDomainGroupHelper.setFilterGroupAcct(true);
            // Three refreshes: the batch's own entity with idSet, then the transfer-in and
            // transfer-out bills found above; the last two sets can be empty.
            costDomainGroupHelper
                    .insertAndUpdateCostDomainGroupByBizBill(Collections.singletonMap(bizBills[0].getDataEntityType().getName(), idSet));
            costDomainGroupHelper
                    .insertAndUpdateCostDomainGroupByBizBill(Collections.singletonMap("im_transinbill", crossProfitTransInBizIds));
            costDomainGroupHelper
                    .insertAndUpdateCostDomainGroupByBizBill(Collections.singletonMap("im_transoutbill", crossProfitTransOutBizIds));
        } else if (AcctGroupModelHelper.isNewGroupModel()) {
            //更新核算域组清单和组全表
            new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(calBillIds, null);
        } else {
            //更新组全表(业务组)的修改时间
            handleGroupUpdateTime(idSet);
        }
        String entityNmae = bizBills[0].getDataEntityType().getName();
        //委外单据不调用核算成本记录审核
        if (!"im_mdc_ominbill".equals(entityNmae) && !"im_ospurinbill"
                .equals(entityNmae)) {
            // Only balIdSet is passed, so opening-balance records and records of excluded business
            // types are not handed to the audit, while any group records added by
            // getDomainBalGroupCostRecIds are.
            CostRecordAuditInvoker costRecordAuditInvoker = new CostRecordAuditInvoker();
            costRecordAuditInvoker.setCostRecIdBizBillIdMap(costRecIdBizBillIdMap);
            costRecordAuditInvoker.invoke(balIdSet);
        }
        logger.info("SyncBizBill4AfterAuditServiceProcess-结束更新余额表updateBalance："
                + System.currentTimeMillis());
        logger.info("SyncBizBill4AfterAuditServiceProcess-退出插件：" + System.currentTimeMillis());
    }

    /**
     * 需要更新领域余额时，把同组业务单据的成本记录ID加入余额更新集合
     *
     * @param bizBills     审核调用时，所有业务单据
     * @param balIdSet     需要更新余额的成本记录ID
     * @param idSet        实际处理的业务单据ID
     */
    private void getDomainBalGroupCostRecIds(DynamicObject[] bizBills, Set<Long> balIdSet, Set<Long> idSet) {
        // Nothing is added unless DomainBalHelper reports that domain balances must be updated.
        boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
        if (!needUpdateDomainBal) {
            return;
        }
        // Group members are found from the whole bizBills array in business-group mode and from
        // idSet otherwise; their cost records are filtered by account type before being merged
        // into balIdSet.
        Set<Long> groupBizBillIds = getGroupBizBillIds(bizBills, idSet);
        Set<Long> groupCostRecIds = getCostRecIdsByBizBillIds(groupBizBillIds);
        balIdSet.addAll(groupCostRecIds);
    }


    /**
     * Touches fupdatetime on each group bill record that has an entry pointing at one of the given
     * business bills. It takes two statements: first the group ids are read from
     * t_cal_grouprecordentry, then t_cal_groupbillrecord is updated with the current server time.
     * An empty input or no matching group returns without writing.
     */
    private void handleGroupUpdateTime(Set<Long> allBizBillId) {
        if (allBizBillId.isEmpty()) {
            return;
        }
        Set<Long> fids = new HashSet<>(4);
        // The id list is inlined into the SQL text by DBUtil.getInStringFromSet2; both statements
        // run on the costing database route.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(),
                "select fid from t_cal_grouprecordentry where fbizbillid in "
                        + DBUtil.getInStringFromSet2(allBizBillId))) {
            for (Row row : dataSet) {
                fids.add(row.getLong("fid"));
            }
        }
        if (fids.isEmpty()) {
            return;
        }
        String sql = "update t_cal_groupbillrecord set fupdatetime = ? where fid in " + DBUtil
                .getInStringFromSet2(fids);
        // Only the timestamp is bound as a parameter; the ids are already in the SQL text.
        DB.execute(CommonUtils.getCalDBRouteKey(), sql, new Object[] {TimeServiceHelper.now()});
    }
    
    /**
     * Chooses the balance source: when params carries both type and billStatus and type equals
     * DEAL_ABNORMAL_COST's value, the update runs as abnormal-cost handling with that bill status.
     * Any other call, including null params or a missing billStatus, runs as COSTRECORD_CREATE.
     * For example, type set to the DEAL_ABNORMAL_COST value with billStatus 'C' takes the first
     * branch, while the same type with no billStatus takes the second.
     */
    private void updateNewBalance(Set<Long> balIdSet, Map params) {
        //处理异常成本
        if (params != null && params.get("type") != null && params.get("billStatus") != null
                && BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue().equals(params.get("type").toString())) {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setBillStatus(params.get("billStatus").toString());
            balanceOpInvoker.invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.DEAL_ABNORMAL_COST);
        } else {
            //其余均为审核内容
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(balIdSet, BalanceSourceEnum.COSTRECORD_CREATE);
        }
    }

    /**
     * 重新提交审核同步服务，并抛出同步失败的提示
     */
    private void addQueue(Map<Long, DynamicObject> failBillMap) {
        // An empty map returns quietly; otherwise the failed bills are resubmitted and the method
        // always ends by throwing.
        if (failBillMap.size() == 0) {
            return;
        }
        // retry=1 is passed along with the AUDIT command to CalBizService.
        Map param = new HashMap();
        param.put("retry", "1");
        // The bills are resent before the exception below is thrown, so the resubmission is
        // dispatched even though this call then fails.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{"AUDIT", param, failBillMap.values().toArray(new DynamicObject[0])});
        // Builds a comma-separated bill number list, e.g. bills A1 and A2 give "A1,A2", inserted
        // as %1$s in the localized message; order follows the map's value iteration.
        StringBuilder billNos = new StringBuilder();
        for (DynamicObject bill : failBillMap.values()) {
            if (billNos.length() > 0) {
                billNos.append(",");
            }
            billNos.append(bill.getString("billno"));
        }
        String afterAuditMsg = String.format(ResManager.loadKDString(
                "%1$s在审核后信息可能被修改，导致修改时间不一致无法同步成功。联系业务人员或者IT人员确认原因。确认后需要重新同步可到“财务云>存货核算>核算成本记录”进行重新同步",
                "SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business", new Object[0]), billNos.toString());
        throw new KDBizException(afterAuditMsg);
    }

    /**
     * Sets each cost record header to bill status 'C' and calc status 'A' with the current time as
     * cost update time, then sets the entries of those headers to entry status 'C'. The timestamp
     * is formatted into a {ts '...'} literal rather than bound, and the ids are inlined. An empty
     * set returns before any SQL.
     */
    private void updateBillStatus(Set costRecordIds) {
        if (costRecordIds.size() < 1) {
            return;
        }
        String ids = DBUtil.getInStringFromSet2(costRecordIds);
        String updateSql = "update t_cal_calcostrecord set fbillstatus = 'C',fcalstatus='A',fcostupdatetime = {ts'"
                + DateUtils.getNowTimeStr() + "'} where fid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);
        // Entries are matched by header id (fid), so every entry of each record is set, including
        // entries kept out of the balance.
        String updateEntryStatusSql = "update t_cal_calcostrecordentry set fentrystatus = 'C' where fid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
    }

    /**
     * Sets bill status 'C' on the inbound and outbound costing bills of the given business bills;
     * both tables are updated with the same id list, so whichever table holds a bill is covered.
     * Empty input writes nothing.
     */
    private void updateCalBillStatus(Set<Long> bizBillIds) {
        if (bizBillIds.size() < 1) {
            return;
        }
        String ids = DBUtil.getInStringFromSet2(bizBillIds);
        String inCalBillUpdateSql = "update t_cal_incalbill set fbillstatus = 'C' where fbizbillid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), inCalBillUpdateSql);
        String outCalBillUpdateSql = "update t_cal_outcalbill set fbillstatus = 'C' where fbizbillid in " + ids;
        DB.execute(CommonUtils.getCalDBRouteKey(), outCalBillUpdateSql);
    }

    /**
     * Older balance path: a reentrant distributed lock keyed by the current account id serializes
     * balance updates among callers using the same key, and it is registered through the inherited
     * addLock. Any exception from BalanceCalculator is rethrown as a KDBizException whose text
     * includes getErrorMsg of the cause.
     */
    private void updateBalance(Set<Long> balSet, Set<Long> ids) {

        String acctId = CacheKeyUtil.getAcctId();
        // Example: account id 123 gives the key fi-cal-billsynclock_updatebal123.
        String lockKey = "fi-cal-billsynclock_updatebal" + acctId;

        DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
        addLock(lockKey, dlock);
        try {
            dlock.lock();
            new BalanceCalculator().updateBalance4CostRecord(balSet, ids);
        } catch (Exception e) {
            String msg = String.format(ResManager
                            .loadKDString("更新余额错误：%1$s", "SyncBizBill4AuditServiceProcess_8", "fi-cal-business",
                                    new Object[0]),
                    getErrorMsg(e));
            throw new KDBizException(msg);
        }
    }

    /**
     * Writes all cost record ids under entity cal_costrecord_subentity with the auditvoucher tag;
     * the set is copied into a list for the helper.
     */
    private void createIepBusinesstask(Set<Long> costRecordSet) {

        WhiteListHelper.writeWhiteList("cal_costrecord_subentity", new ArrayList<Long>(costRecordSet), "auditvoucher");
    }

    /**
     * Resets queue type to '0' and sign number to -1 on the entries returned by the
     * adjustment-bill helper; null or empty input does nothing. Unlike updateBillStatus, this
     * filters by entry id (fentryid), not by header id.
     */
    private void updateBillQueuetype(Set<Long> needUpdateQueuetypeEntryids) {
        logger.info(
                "SyncBizBill4AfterAuditNewServiceProcess updateBillQueuetype needUpdateQueuetypeEntryids =" + needUpdateQueuetypeEntryids);
        if (null == needUpdateQueuetypeEntryids || needUpdateQueuetypeEntryids.size() < 1) {
            return;
        }
        String entryids = DBUtil.getInStringFromSet2(needUpdateQueuetypeEntryids);
        String updateEntryStatusSql = "update t_cal_calcostrecordentry set fqueuetype = '0',fsignnum=-1 where fentryid in "
                + entryids;
        DB.execute(CommonUtils.getCalDBRouteKey(), updateEntryStatusSql);
    }

    /**
     * Returns the ids of cost records belonging to the given business bills that have at least one
     * entry whose account type is SPECIAL_ACCT or ADD_AVERAGE; an empty input returns an empty set
     * without querying. Because the filter is on an entry field, a record can match several rows,
     * which the set collapses.
     */
    private Set<Long> getCostRecIdsByBizBillIds(Set<Long> groupBizBillIds) {
        Set<Long> costRecIds = new HashSet<>(16);
        if (groupBizBillIds.isEmpty()) {
            return costRecIds;
        }
        QFilter bizBillIdF = new QFilter("bizbillid", "in", groupBizBillIds);
        bizBillIdF.and("entry.accounttype", "in", new String[] {AccountTypeEnum.SPECIAL_ACCT.getValue(), AccountTypeEnum.ADD_AVERAGE.getValue()});
        DataSet cosRecDs = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_costrecord", "id", bizBillIdF.toArray(),
                        null);
        for (Row row : cosRecDs) {
            Long costRecId = row.getLong("id");
            costRecIds.add(costRecId);
        }
        return costRecIds;
    }

    /**
     * Expands business bills to every business bill in the same groups, skipping group entries of
     * type '1'. In business-group mode all bizBills are keyed under the first bill's entity and
     * BizGroupRecordBuilder returns the group rows directly. In other modes two queries run on
     * cal_account_grouprecord (new group model) or cal_groupbillrecord: one finds the groups that
     * contain the given bills, the other reads all entries of those groups.
     */
    private Set<Long> getGroupBizBillIds(DynamicObject[] bizBills, Set<Long> bizBillIds) {
        Set<Long> groupBizBillIds = new HashSet<>(16);
        if (AcctGroupModelHelper.isBizGroupModel()) {
            //业务组模式
            Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
            String bizEntity = bizBills[0].getDataEntityType().getName();
            for (DynamicObject bizBill : bizBills) {
                // bizEntity is fixed for the whole loop, so the map ends up with one key holding
                // every bill id.
                Set<Long> tmpBizBillIds = form2BizbillIdMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
                tmpBizBillIds.add(bizBill.getLong("id"));
            }
            DataSet billGroupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);

            for (Row row : billGroupDs) {
                String groupType = row.getString("type");
                if ("1".equals(groupType)) {
                    continue;
                }
                groupBizBillIds.add(row.getLong("bizbillid"));
            }
        } else {
            String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord"
                    : "cal_groupbillrecord";
            QFilter billF = new QFilter("entryentity.bizbillid", "in", bizBillIds);
            DataSet billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
                    "id as groupid,entryentity.bizbillid as gbizbillid", new QFilter[] {billF}, null);
            //先获取所有的单据对应的组ID
            Set<Long> groupIds = new HashSet<>(16);
            // Group ids are deduplicated here, so a group shared by several bills is read once in
            // the second query.
            for (Row row : billGroupDs) {
                groupIds.add(row.getLong("groupid"));
            }
            //以组ID为条件，获取组内全部的单据
            QFilter groupIdF = new QFilter("id", "in", groupIds);
            DataSet allBillGroupDs = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), groupRecKey,
                            "id as groupid,entryentity.bizbillid as gbizbillid,entryentity.type as type",
                            new QFilter[] {groupIdF}, null);
            for (Row row : allBillGroupDs) {
                String groupType = row.getString("type");
                //跳过类型为1的记录
                if ("1".equals(groupType)) {
                    continue;
                }
                groupBizBillIds.add(row.getLong("gbizbillid"));
            }
        }
        return groupBizBillIds;
    }

    /**
     * For each cost record entry with a costing-parameter string, reads the cost price source from
     * the organization values and then from the profit-center values; when both are present the
     * profit-center value wins because it is assigned last. Only the ACTUAL_COST_SPECIFICATION and
     * PROFITCENTER_COST_SPECIFICATION sources are written back, together with the enum's
     * designated cost, through one batch update keyed by fentryid.
     */
    private void updateProfitcenterCostSource(DynamicObject[] infos) {
        List<Object[]> updateCostPricesParams = new ArrayList<>(16);

        for (DynamicObject info : infos) {

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long entryId = entry.getLong("id");
                String calparamstr = entry.getString("calparamstr");
                //核价计算来源
                if (StringUtils.isEmpty(calparamstr)) {
                    continue;
                }
                // Both lists are parsed from the same calparamstr with the same field list; when
                // both come back empty, the entry has no price source to write.
                List<Object> paramOrgValuesList = ProfitCenterHelper.getParamOrgValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
                List<Object> paramProValuesList = ProfitCenterHelper.getParamProValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
                if (paramOrgValuesList.isEmpty() && paramProValuesList.isEmpty()) {
                    continue;
                }
                String costpricesource = null;
                if (!paramOrgValuesList.isEmpty()) {
                    costpricesource = (String) CostRecCalParamHelper
                            .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramOrgValuesList, "costpricesource");
                }
                if (!paramProValuesList.isEmpty()) {
                    costpricesource = (String) CostRecCalParamHelper
                            .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "costpricesource");
                }
                if (StringUtils.isEmpty(costpricesource)) {
                    continue;
                }
                // Maps the source code to the value stored in fcostpricesource; the
                // designated-cost column takes the enum's getDesignated value.
                String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource);
                //指定核算成本的核价来源，把核价来源和指定核算成本更新到分录
                if (CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getValue().equals(costpricesource)) {

                    updateCostPricesParams.add(
                            new Object[] {costPriceSourceStrs, CostPriceSourceTypeEnum.ACTUAL_COST_SPECIFICATION.getDesignated(), entryId});
                } else if (CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getValue().equals(costpricesource)) {

                    updateCostPricesParams.add(new Object[] {costPriceSourceStrs,
                            CostPriceSourceTypeEnum.PROFITCENTER_COST_SPECIFICATION.getDesignated(), entryId});
                }
            }
        }
        if (!updateCostPricesParams.isEmpty()) {
            String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateCostPricesParams);
        }
    }

    /**
     * Computes internal settlement price and local settlement amount for cost record entries. A
     * first pass collects cost account ids, transfer-in entry ids and the fail head and entry ids
     * named in each entry's profit-center parameters. Amount precision and account cost type are
     * then read per cost account, and the unit actual cost of each referenced fail entry is
     * computed. A second pass derives price and amount per entry and writes them in one batch
     * update hinted by the collected header ids.
     */
    private void updateProfitcenterSettCost(DynamicObject[] infos) {
        List<Object[]> updateTransInEntrySettleParams = new ArrayList<>(16);
        Set<Long> failEntryids = new HashSet<>(16);
        Set<Long> failHeadids = new HashSet<>(16);
        Set<Long> costaccountids = new HashSet<>(16);
        Set<Long> headIds = new HashSet<>(16);
        Set<Long> transInEntryIds = new HashSet<>(16);

        for (DynamicObject info : infos) {
            long costAccountId = info.getLong("costaccount_id");
            costaccountids.add(costAccountId);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            String calbilltype = info.getString("calbilltype");
            String bizentityobjectName = null;
            DynamicObject bizentityobject = info.getDynamicObject("bizentityobject");
            if (bizentityobject != null) {
                bizentityobjectName = bizentityobject.getString("id");
            }
            String datatype = info.getString("datatype");

            for (DynamicObject entry : entrys) {
                String calparamstr = entry.getString("calparamstr");
                // Entries of inbound im_transinbill records with datatype A are remembered so the
                // markup branch for entries without a fail entry skips them.
                if ("IN".equals(calbilltype) && "im_transinbill".equals(bizentityobjectName) && "A".equals(datatype)) {
                    transInEntryIds.add(entry.getLong("id"));
                }
                //成本来源按规则，以及规则维护的按前单据核算成本 需要取单据核算成本
                List<Object> paramProValuesList = ProfitCenterHelper.getParamProValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
                if (null == paramProValuesList || paramProValuesList.isEmpty()) {
                    continue;
                }
                // Zero or null fail ids are ignored, so only real upstream references are looked
                // up.
                Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "failentryid");
                if (failentryid != null && failentryid != 0) {
                    failEntryids.add(failentryid);
                }
                Long failheadid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "failheadid");
                if (failheadid != null && failheadid != 0) {
                    failHeadids.add(failheadid);
                }
            }
        }
        // An account without a row here keeps precision 10 and a null cost type, which makes it
        // match none of the C or A branches that use upstream cost.
        Map<Long, Integer> costaccountAmtPrecisionMap = new HashMap<>(16);
        Map<Long, String> costaccountAccCosttypeMap = new HashMap<>(16);
        if (!costaccountids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costaccountids);
            DataSet costaccountDataSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                            "id,calpolicy.currency.amtprecision as amtprecision,accountcosttype", filter.toArray(), null);
            for (Row account : costaccountDataSet) {
                costaccountAmtPrecisionMap.put(account.getLong("id"), account.getInteger("amtprecision"));
                costaccountAccCosttypeMap.put(account.getLong("id"), account.getString("accountcosttype"));
            }
        }
        Map<Long, BigDecimal> failentryidUnitActualCostMap = new HashMap<>(16);
        // Upstream costs are read only when both id sets are non-empty, filtering on entry id and
        // head id together.
        if (!failEntryids.isEmpty() && !failHeadids.isEmpty()) {
            QFilter qFilter = new QFilter("entry.id", "in", failEntryids);
            qFilter.and("id", "in", failHeadids);
            try (DataSet dataSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "cal_costrecord",
                            "entry.id as entryId,entry.actualcost as actualcost,entry.baseqty as baseqty", qFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    Long eid = row.getLong("entryId");
                    BigDecimal unitactualcost = BigDecimal.ZERO;
                    BigDecimal actualcost = row.getBigDecimal("actualcost");
                    BigDecimal baseqty = row.getBigDecimal("baseqty");
                    // Unit actual cost = actualcost / baseqty at scale 10, HALF_UP; a zero or null
                    // quantity leaves it zero. Example: actualcost 100 and baseqty 3 give
                    // 33.3333333333.
                    if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                        unitactualcost = actualcost.divide(baseqty, 10, RoundingMode.HALF_UP);
                    }
                    failentryidUnitActualCostMap.put(eid, unitactualcost);
                }
            }
        }
        //根据上游单据核算成本计算结算价
        for (DynamicObject info : infos) {
            // Default scale 10 when the cost account has no precision row.
            int amtprecision = 10;
            long costAccountId = info.getLong("costaccount_id");
            if (costaccountAmtPrecisionMap.containsKey(costAccountId)) {
                amtprecision = costaccountAmtPrecisionMap.get(costAccountId);
            }
            String accountcosttype = costaccountAccCosttypeMap.get(costAccountId);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            String calbilltype = info.getString("calbilltype");
            long headId = info.getLong("id");

            for (DynamicObject entry : entrys) {
                String accounttype = entry.getString("accounttype");
                String calparamstr = entry.getString("calparamstr");
                long entryId = entry.getLong("id");
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                if (null == baseqty) {
                    baseqty = BigDecimal.ZERO;
                }
                //成本来源按规则，以及规则维护的按前单据核算成本 需要取单据核算成本
                List<Object> paramProValuesList = ProfitCenterHelper.getParamProValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
                if (null == paramProValuesList || paramProValuesList.isEmpty()) {
                    continue;
                }
                Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "failentryid");
                int failtype = (Integer) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "failtype");
                // With an upstream fail entry, the price comes from that entry's unit actual cost;
                // without one, the else branch below marks up the entry's own cost.
                if (failentryid != null && failentryid != 0) {

                    BigDecimal failueunitactualcost = failentryidUnitActualCostMap.get(failentryid);
                    // An upstream entry that the query did not return leaves this entry untouched.
                    if (failueunitactualcost == null) {
                        continue;
                    }
                    // Inbound records whose account type is not ADD_AVERAGE, SPECIAL_ACCT or
                    // FIN_FOUT_PERIOD use this block; all other records fall to the next
                    // condition.
                    if ("IN".equals(calbilltype) && !checkUnCalTimeAccounttype(accounttype)) {
                        if ("C".equals(accountcosttype) ) {
                            // Amount = unit cost × base quantity rounded to the account precision.
                            // Example: 33.3333333333 × 3 at precision 2 gives 100.00, while the
                            // price column keeps the unit cost at scale 10.
                            BigDecimal localsettleamount = failueunitactualcost.multiply(baseqty)
                                    .setScale(amtprecision, RoundingMode.HALF_UP);
                            if (failtype == 1) {
                                updateTransInEntrySettleParams
                                        .add(new Object[] {failueunitactualcost, localsettleamount, entryId});
                                headIds.add(headId);
                            }

                        } else if ("A".equals(accountcosttype)) {
                            if (failtype == 1) {
                                updateTransInEntrySettleParams
                                        .add(new Object[] {failueunitactualcost, failueunitactualcost, entryId});
                                headIds.add(headId);
                            } else if (failtype == 3) {
                                // Failtype 3 applies a markup: price = unit cost × (1 +
                                // ratio/100), rounded to scale 10, plus the fixed amount. Example:
                                // unit cost 10, ratio 5 and fixed 2 give 10 × 1.05 + 2 = 12.5, and
                                // base quantity 4 at precision 2 gives amount 50.00.
                                BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper
                                        .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "ratio");
                                if (null == addRatio) {
                                    addRatio = BigDecimal.ZERO;
                                }
                                BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper
                                        .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "fixedprice");
                                if (null == addFixedPrice) {
                                    addFixedPrice = BigDecimal.ZERO;
                                }
                                BigDecimal innerSettlePrice = failueunitactualcost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L),
                                        10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP).add(addFixedPrice);
                                BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
                                updateTransInEntrySettleParams
                                        .add(new Object[] {innerSettlePrice, innerSettleAmt, entryId});

                                headIds.add(headId);
                            }
                        }
                    } else if (("C".equals(accountcosttype) || "A".equals(accountcosttype)) && !checkUnCalTimeAccounttype(
                            accounttype)) {
                        // Reached by non-inbound records, or by inbound ones whose account type
                        // failed the earlier check; the account type test here means only
                        // non-inbound records can pass, and only when the account cost type is C
                        // or A.
                        if (failtype == 1) {
                            updateTransInEntrySettleParams
                                    .add(new Object[] {failueunitactualcost, failueunitactualcost, entryId});
                            headIds.add(headId);
                        } else if (failtype == 2 && !StringUtils.isEmpty(calparamstr)) {
                            // Failtype 2 takes ratio and fixed amount from the organization values
                            // rather than the profit-center values and uses the same markup
                            // formula; an entry without organization values gets nothing.
                            List<Object> paramOrgValuesList = ProfitCenterHelper.getParamOrgValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
                            if (!paramOrgValuesList.isEmpty()) {
                                BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper
                                        .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramOrgValuesList, "ratio");
                                if (null == addRatio) {
                                    addRatio = BigDecimal.ZERO;
                                }
                                BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper
                                        .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramOrgValuesList, "fixedprice");
                                if (null == addFixedPrice) {
                                    addFixedPrice = BigDecimal.ZERO;
                                }
                                BigDecimal innerSettlePrice = failueunitactualcost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L),
                                        10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP).add(addFixedPrice);
                                BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
                                updateTransInEntrySettleParams
                                        .add(new Object[] {innerSettlePrice, innerSettleAmt, entryId});
                                headIds.add(headId);
                            }
                        }
                    }
                } else {
                    //判断是否勾选“按利润中心计算并结转内部结算价”
                    Boolean isintersettle = (Boolean) CostRecCalParamHelper
                            .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "isintersettle");
                    // Without an upstream entry, only outbound records whose profit-center
                    // parameters set isintersettle to true get a settlement price.
                    if (isintersettle == null || !isintersettle || !"OUT".equals(calbilltype)) {
                        continue;
                    }
                    // Both the profit-price check and the settle-price check on the parameters
                    // must pass.
                    if (!CostRecCalParamHelper.isProfitPrice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList) || !CostRecCalParamHelper
                            .isAcpSettleprice("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList)) {
                        continue;
                    }
                    // Transfer-in entries collected in the first pass, and entries with the
                    // account types listed in checkUnCalTimeAccounttype, are skipped.
                    if (transInEntryIds.contains(entryId)) {
                        continue;
                    }
                    if (checkUnCalTimeAccounttype(accounttype)) {
                        continue;
                    }
                    //分录取核价来源的加成比例，加成固定金额
                    BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper
                            .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "ratio");
                    if (null == addRatio) {
                        addRatio = BigDecimal.ZERO;
                    }
                    BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper
                            .getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "fixedprice");
                    if (null == addFixedPrice) {
                        addFixedPrice = BigDecimal.ZERO;
                    }
                    BigDecimal srctTempUnitCost = BigDecimal.ZERO;
                    BigDecimal actualcost = entry.getBigDecimal("actualcost");
                    if (null == actualcost) {
                        actualcost = BigDecimal.ZERO;
                    }
                    // A zero base quantity is skipped before dividing, so no settlement is written
                    // for it.
                    if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Price = actualcost / baseqty at scale 10, marked up as in the upstream case.
                    // Example: actualcost 200, baseqty 8, ratio 10 and fixed 0 give unit cost 25,
                    // price 27.5 and, at precision 2, amount 220.00.
                    srctTempUnitCost = actualcost.divide(baseqty, 10, RoundingMode.HALF_UP);
                    BigDecimal innerSettlePrice = srctTempUnitCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L),
                            10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP)
                            .add(addFixedPrice);
                    // 基本数量*单位内部结算价
                    BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);

                    headIds.add(headId);
                    updateTransInEntrySettleParams
                            .add(new Object[] {innerSettlePrice, innerSettleAmt, entryId});
                }

            }
        }
        // Supplies a sharding hint on t_cal_calcostrecord with fid in headIds for the batch update
        // of entries; headIds received the header of every queued entry. The hint is set even when
        // nothing is queued and is released by try-with-resources.
        try (ShardingHintContext ctx = ShardingHintContext
                .createAndSet("t_cal_calcostrecord", new HintCondition[] {
                        new HintCondition("fid", FilterType.in_range, headIds)})) {
            if (!updateTransInEntrySettleParams.isEmpty()) {
                String updatesql = "update t_cal_calcostrecordentry set fintersettleprice = ?,flocalsettleamount = ? where fentryid = ?";
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatesql, updateTransInEntrySettleParams);

            }
        }
    }

    /**
     * True for the ADD_AVERAGE, SPECIAL_ACCT and FIN_FOUT_PERIOD account types; entries with these
     * types never receive a settlement price in updateProfitcenterSettCost.
     */
    private boolean checkUnCalTimeAccounttype(String accounttype) {
        return AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype) || AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype)
                || AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accounttype);
    }

}
