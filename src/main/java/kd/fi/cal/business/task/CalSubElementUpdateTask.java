/*
 * Extends inventory-costing data with newly added cost sub-elements, as a scheduled task that
 * reports its outcome to the calling user through the message center. execute gathers a map of
 * sub-element id to parent element id and the cost accounts that cost by element. For each
 * affected bill or balance entity it copies the rows carrying the fixed sub-element
 * 773175233367685120 into one new row per pending sub-element, keeping quantities and zeroing
 * amounts. A distributed lock guards an app-cache flag so runs do not overlap, and
 * StopSyncSettingModifyHelper is switched on before the copying and off after it. In the
 * traditional balance model the task also extends balance and purchase-difference details and
 * marks the sub-elements as synced; in compression mode only the recent-cost and FIFO entities are
 * extended.
 */
package kd.fi.cal.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * The helper-backed fields below (isNewBalance, batchNum, balCompress) are read once, when the
 * task instance is created, so one run keeps the same settings throughout.
 */
public class CalSubElementUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalSubElementUpdateTask.class);
    /**
     * 快照余额表sql
     */
    private String insertBalSpSql = "insert into t_cal_snapshootbalance(fid,fmainid,fheadid,funitid,fqty,fstandardcost,factualcost) values(?,?,?,?,?,?,?)";
    /**
     * 成本计算记录表sql
     */
    private String insertCostRecordDetailSql = "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitstandardcost,fstandardcost,funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 成本调整表sql
     */
    private String insertCostAdjustDetailSql = "insert into t_cal_costadjust_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fadjustamt,fcurrencyid) values(?,?,?,?,?,?,?)";
    /**
     * 初始化单
     */
    private String insertInitCalDetailSql = "insert into t_cal_initbill_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitprice,famount,fcostdiff,fsubyearinqty,fsubyearincost,fsubyearincostdiff,fsubyearissueqty,fsubyearissuecost,fsubyearissuecostdiff) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 余额表
     */
    private String insertBalanceDetailSql = "insert into t_cal_balance_detail(fdetailid,fid,fcostelementid,fcostsubelementid,fperiodbeginqty,fbeginstandardcost,fperiodbegincostdiff,fperiodbeginactualcost,"
                                            + "fperiodinqty,fperiodinstandardcost,fperiodincostdiff,fperiodinactualcost,fperiodissueqty,fperiodissuestandardcost,fperiodissuecostdiff,fperiodissueactualcost,"
                                            + "fperiodendqty,fperiodendstandardcost,fperiodendcostdiff,fperiodendactualcost,fyearinqty,fyearinstandradcost,fyearincostdiff,fyearinactualcost,"
                                            + "fyearissueqty,fyearissuestandradcost,fyearissuecostdiff,fyearissueactualcost) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * 采购差异余额
     */
    private String insertDiffBalDetailSql = "insert into t_cal_purdiff_detail(fid,fbalid,fcostelementid,fcostsubelementid) values(?,?,?,?)";

    /**
     * 标准成本差异单更新
     */
    private String updateStdCostDiffSql = "update t_cal_stdcostdiffentry set fsubentryentity = ? where fentryid = ?";
    /**
     * 是否为新余额模型
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Serves two purposes: prefixed with the account id, it names the distributed lock, and on its
     * own it is the app-cache key of the "sync running" flag.
     */
    private String lockKey = "lock_calelementupdate";
    /**
     * 最大批量共参
     */
    private int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
    /**
     * 是否为余额精简模式
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The notice is built before any work starts. Each early exit or error replaces its
        // content, and the outer finally sends it whatever path was taken.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        // 任务通知人为调用方
        userList.add(RequestContext.get().getCurrUserId());
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // Default success text; it stays only if no branch overwrites it.
        String content = ResManager.loadKDString("子要素同步执行成功。", "CalSubElementUpdateTask_0", "fi-cal-business");
        msgInfo.setContent(content);
        String bizTag = ResManager.loadKDString("子要素同步任务", "CalSubElementUpdateTask_1", "fi-cal-business");
        msgInfo.setTitle(bizTag);
        msgInfo.setMessageTag(new LocaleString(bizTag));

        try{
            //余额精简模式
            if(balCompress){
                // Compression mode holds the distributed lock for the whole copy, so two
                // compression runs for the same account are serialized. It does not use the cache
                // flag.
                try(DLock dLock = DLock.create(CacheKeyUtil.getAcctId() + lockKey, lockKey)) {
                    dLock.lock();
                    // The optional elementMap parameter may carry String or Long entries. Strings
                    // are parsed with Long.valueOf and anything else is cast to Long. A missing
                    // parameter leaves the map empty, which makes insertMoveFifoBalance query the
                    // sub-elements itself.
                    Map<?, ?> rawMap = (Map<?, ?>) map.get("elementMap");
                    Map<Long, Long> elementMap = new HashMap<>(16);
                    if (rawMap != null) {
                        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                            Long key = entry.getKey() instanceof String ? Long.valueOf((String) entry.getKey()) : (Long) entry.getKey();
                            Long value = entry.getValue() instanceof String ? Long.valueOf((String) entry.getValue()) : (Long) entry.getValue();
                            elementMap.put(key, value);
                        }
                    }
                    //子要素同步至移动平均余额基础表
                    insertMoveFifoBalance(elementMap);
                } catch (Throwable e) {
                    // The error text replaces the success message, and the throwable is rethrown
                    // so execute still fails.
                    msgInfo.setContent(CommonUtils.getLogMessage(e, 1000));
                    throw e;
                }
                // Compression mode ends here; the outer finally still sends the notice.
                return;
            }
            IAppCache appCache = AppCache.get("cal");
            // The lock only covers the check-and-set of the cache flag and is released at the end
            // of this block. The long copy below runs outside the lock, and the flag alone keeps a
            // second run out until it is removed.
            try(DLock dLock = DLock.create(CacheKeyUtil.getAcctId() + lockKey, lockKey)) {
                dLock.lock();
                String isUpdate = (String) appCache.get(lockKey, String.class);
                // 调用前判断是否有任务在进行同步，防止用户在同一时间多次手动执行。
                if(isUpdate != null){
                    // A concurrent caller only receives this notice and returns without touching
                    // data or the flag.
                    content = ResManager.loadKDString("正在执行子要素同步，请稍后再试。",
                            "CalSubElementUpdateTask_2", "fi-cal-business");
                    msgInfo.setContent(content);
                    return;
                }
                // 在缓存中加入同步标识，避免在执行同步时多次调用
                appCache.put(lockKey, "1");
            }
            // Key is the sub-element id and value is its parent element id. This pair is written
            // into every copied row as costsubelement/costelement.
            Map<Long, Long> elementMap = new HashMap<>(16);
            Set<Long> costAccountIds = new HashSet<>(16);
            Set<Long> calOrgIds = new HashSet<>(16);
            try {
                // 校验所有需要同步的子要素是否包含在参与成本计算的成本对象内
                QFilter q = new QFilter("syncflag", "=", "0");
                // 查询所有需要同步的子要素
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_subelement", "id", q.toArray(),
                        null)) {
                    // 查询子要素与要素关联的关系
                    try(DataSet detailDataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_elementdetail",
                            "id,element,subelement", null, null)) {
                        // 关联两数据集，得到每个子要素的对应要素id
                        try(DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                                .select(new String[] {"id as subelement"}, new String[] {"element"}).finish()) {
                            // Because the join is inner, sub-elements with no cad_elementdetail
                            // row are dropped. If one sub-element appears under several elements,
                            // the last row read wins, since put overwrites.
                            for (Row row : joinDataSet) {
                                elementMap.put(row.getLong("subelement"), row.getLong("element"));
                            }
                        }
                    }
                }
                //不含有需要同步的子要素
                if(elementMap.isEmpty()){
                    // Nothing is pending, so the flag is cleared to let the next run start.
                    content = ResManager.loadKDString("未发现需要同步（“同步存货余额表”标识为“否”）的子要素。",
                            "CalSubElementUpdateTask_3", "fi-cal-business");
                    msgInfo.setContent(content);
                    appCache.remove(lockKey);
                    return;
                }

                // 查询所有启用了子要素的成本对象
                q = new QFilter("calpolicy.calbycostelement", "=", "1");
                // 获取存货核算组织
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id,calorg", q.toArray(), null)) {
                    // Using sets removes duplicates, so an organization shared by several cost
                    // accounts appears once in calOrgIds.
                    for (Row row : dataSet) {
                        costAccountIds.add(row.getLong("id"));
                        calOrgIds.add(row.getLong("calorg"));
                    }
                }
                // With no cost account costing by element there is no data to extend, so the
                // pending sub-elements are only marked as synced.
                if(costAccountIds.isEmpty()){
                    // 不存在启用子要素的成本对象直接回写子要素
                    writeBackSubElement(elementMap);
                    appCache.remove(lockKey);
                    return;
                }
                //当前子要素在余额表中，不能被同步新的子要素，直接回写子要素
                q = new QFilter("costaccount", "in", costAccountIds);
                // The check is all-or-nothing. If any balance row under these accounts already
                // uses any pending sub-element, every pending id is marked synced and nothing is
                // copied. The entity queried depends on the balance model.
                if(isNewBalance){
                    q.and("costsubelement", "in", elementMap.keySet());
                    if(QueryServiceHelper.exists("cal_bal", q.toArray())){
                        writeBackSubElement(elementMap);
                        appCache.remove(lockKey);
                        return;
                    }
                }else{
                    q.and("entryentity.costsubelement", "in", elementMap.keySet());
                    if(QueryServiceHelper.exists("cal_balance_subentity", q.toArray())){
                        writeBackSubElement(elementMap);
                        appCache.remove(lockKey);
                        return;
                    }
                }
            }catch(Exception e){
                content = CommonUtils.getLogMessage(e, 1000);
                msgInfo.setContent(content);
                appCache.remove(lockKey);
                throw e;
            }
            //操作单据状态入库
            try(TXHandle tx = TX.requiresNew()){
                try {
                    //停用非启用子要素的单据
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), null, true, TimeServiceHelper.now());
                    //初始化单维度埋点
                    handleInitCalBill(costAccountIds,elementMap);
                    //成本要素调整单维埋点
                    handleCostAdjust(costAccountIds,elementMap);
                    //标准成本差异单
                    handleStdCostDiffBill(costAccountIds,elementMap);
                    //入库核算记录单埋点
                    handleCostRecord(costAccountIds,elementMap);
                    //最新参考成本单埋点
                    handleByCopyDynamic(costAccountIds,elementMap,"cal_recentcost","recentcost","price");
                    //先进先出处理
                    handleByCopyDynamic(costAccountIds,elementMap,"cal_balance_fifo","endcost","endunitcost");
                    // The period FIFO entity has both begin and end cost fields, so all four are
                    // reset to zero on the copies.
                    handleByCopyDynamic(costAccountIds,elementMap,"cal_balance_fifo_period","begincost","beginunitcost",
                                        "endcost","endunitcost");

                    //余额表
                    if(!isNewBalance){
                        //传统模式处理余额及回写子要素
                        handleBalance(costAccountIds,elementMap);
                        //采购差异单
                        handleDiffBalance(costAccountIds,elementMap);
                        // 回写子要素表中当前子要素对应的同步标记为1
                        writeBackSubElement(elementMap);
                    }else{
                        // In the new balance model this branch neither copies balances nor writes
                        // syncflag back. The lockKey cache flag stays set here, and
                        // calelementupdate_isend is set to "1".
                        appCache.put("calelementupdate_isend","1");
                    }
                } catch (Throwable error) {
                    // Rollback undoes every handler's writes in this transaction before the error
                    // text is stored and the error rethrown.
                    tx.markRollback();
                    content = CommonUtils.getLogMessage(error, 1000);
                    msgInfo.setContent(content);
                    throw error;
                }
            }finally {
                //解除锁定
                if(!isNewBalance){
                    appCache.remove(lockKey);
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), null, false, TimeServiceHelper.now());
                }
            }
        }finally{
            // Runs on every exit of execute: success, early return, or rethrown error.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * 子要素同步至移动平均余额（基础表）
     */
    private void insertMoveFifoBalance(Map<Long, Long> subElementMap){
        // Compression-mode variant of the main flow. It takes no cache flag, does not filter by
        // syncflag, writes nothing back and runs no transaction of its own. It extends only the
        // recent-cost and the two FIFO entities.
        Map<Long, Long> elementMap = new HashMap<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        // 查询所有启用了子要素的成本对象
        QFilter q = new QFilter("calpolicy.calbycostelement", "=", "1");
        // 获取存货核算组织
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id,calorg",
                                                               q.toArray(), null)) {
            for (Row row : dataSet) {
                costAccountIds.add(row.getLong("id"));
                calOrgIds.add(row.getLong("calorg"));
            }
        }
        // Without a cost account that costs by element there is nothing to extend.
        if (costAccountIds.isEmpty()) {
            return;
        }
        // A non-empty caller map is used as given. Otherwise every sub-element with an element
        // link is taken, whatever its syncflag.
        if(subElementMap != null && !subElementMap.isEmpty()){
            elementMap.putAll(subElementMap);
        }else{
            // 查询所有需要同步的子要素
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_subelement", "id", null,
                                                                   null)) {
                // 查询子要素与要素关联的关系
                try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CalSubElementUpdateTask.class.getName(), "cad_elementdetail",
                                                                             "id,element,subelement", null, null)) {
                    // 关联两数据集，得到每个子要素的对应要素id
                    try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                        .select(new String[] { "id as subelement" }, new String[] { "element" }).finish()) {
                        for (Row row : joinDataSet) {
                            elementMap.put(row.getLong("subelement"), row.getLong("element"));
                        }
                    }
                }
            }
        }
        // Returns when no sub-element with a parent element was found.
        if (elementMap.isEmpty()) {
            return;
        }
        // The try/finally guarantees that the false switch runs even if a copy fails.
        try {
            //停用非启用子要素的单据
            new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), null, true, TimeServiceHelper.now());
            //最新参考成本单埋点
            handleByCopyDynamic(costAccountIds,elementMap,"cal_recentcost","recentcost","price");
            //先进先出处理
            handleByCopyDynamic(costAccountIds,elementMap,"cal_balance_fifo","endcost","endunitcost");
            handleByCopyDynamic(costAccountIds,elementMap,"cal_balance_fifo_period","begincost","beginunitcost",
                                "endcost","endunitcost");
        }finally {
            //解除锁定
            new StopSyncSettingModifyHelper().modifySetting(calOrgIds, null, null, null, new HashSet<>(), null, false, TimeServiceHelper.now());
        }
    }
    /**
     * 标准成本差异单处理
     * */
    private void handleStdCostDiffBill(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // The sub-entry is kept as JSON with an "index" array of column names and a "data" array
        // of rows stored as value arrays. One row per pending sub-element is appended, taking
        // material and currency from the last existing row and continuing its seq. Example: last
        // seq 3 and two sub-elements give rows with seq 4 and 5. The whole JSON is then written
        // back per entry.
        List<Object[]> stdCostDiffParamList = new ArrayList<>(1024);
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stdcostdiffbill",
                "entryentity.id,entryentity.subentryentity_json", q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entryentity.id");
                String json = row.getString("entryentity.subentryentity_json");
                // An empty JSON is skipped. A parse failure logs the entry id and skips only that
                // entry, so the rest still update.
                if(StringUtils.isEmpty(json)){
                    continue;
                }
                JSONObject valueJson;
                try{
                    valueJson = JSON.parseObject(json);
                }catch(Exception e){
                    logger.error("存在错误的标准成本差异单，分录id：" + entryId);
                    WriteLogHelper.writeErrorLog(logger, "CalSubElementUpdateTask-handleStdCostDiffBill", e);
                    continue;
                }
                JSONArray datas = valueJson.getJSONArray("data");
                if(datas == null || datas.isEmpty()){
                    continue;
                }
                // "index" must be present; the positions of every column below are looked up in
                // it.
                Object[] indexes = valueJson.getJSONArray("index").toArray();
                Object[] lastJson = datas.getJSONArray(datas.size() - 1).toArray();
                int seq = 0;
                // seq is optional. If the column is absent no seq is written; if the last value is
                // null, numbering restarts at 1.
                int seqIndex = ArrayUtils.indexOf(indexes, "seq");
                if (seqIndex >= 0 && lastJson[seqIndex] != null) {
                    seq = Integer.parseInt(lastJson[seqIndex].toString());
                }
                // sub_material and sub_currency must be listed in the index; a missing one gives
                // position -1 and the array access throws.
                Object subMaterial = lastJson[ArrayUtils.indexOf(indexes, "sub_material")];
                Object subCurrency = lastJson[ArrayUtils.indexOf(indexes, "sub_currency")];
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接成本要素
                    Object[] detail = new Object[24];
                    // The array has 24 slots, and each value is placed at the position its name
                    // has in the index. Every new row costs one genLongId database call.
                    detail[ArrayUtils.indexOf(indexes, "id")] = genLongId("t_cal_costadjust_detail");
                    if(seqIndex >= 0){
                        detail[ArrayUtils.indexOf(indexes, "seq")] = ++seq;
                    }
                    detail[ArrayUtils.indexOf(indexes, "sub_material")] = subMaterial;
                    detail[ArrayUtils.indexOf(indexes, "costelement")] = entry.getValue();
                    detail[ArrayUtils.indexOf(indexes, "costsubelement")] = entry.getKey();
                    detail[ArrayUtils.indexOf(indexes, "sub_currency")] = subCurrency;
                    // Adjustment and all difference amounts start at zero on the new rows.
                    detail[ArrayUtils.indexOf(indexes, "sub_adjustamt")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_g")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_h")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_k")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_p")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_q")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_r")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_m")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_s")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_t")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_c")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_x")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_w")] = BigDecimal.ZERO;
                    detail[ArrayUtils.indexOf(indexes, "ddiff_y")] = BigDecimal.ZERO;
                    // The _id columns hold the same values as their plain counterparts.
                    detail[ArrayUtils.indexOf(indexes, "sub_material_id")] = subMaterial;
                    detail[ArrayUtils.indexOf(indexes, "costelement_id")] = entry.getValue();
                    detail[ArrayUtils.indexOf(indexes, "costsubelement_id")] = entry.getKey();
                    detail[ArrayUtils.indexOf(indexes, "sub_currency_id")] = subCurrency;
                    datas.add(detail);
                }
                // The whole JSON, old rows plus appended ones, becomes the new fsubentryentity of
                // this entry.
                stdCostDiffParamList.add(new Object[]{valueJson.toJSONString(), entryId});
            }
        }
        if(!stdCostDiffParamList.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(stdCostDiffParamList);
            for (List<Object[]> list : costDetailList) {
                executeBatch(CommonUtils.getCalDBRouteKey(), updateStdCostDiffSql, list);
            }
        }
    }
    /**
     * 成本要素调整单处理
     * */
    private void handleCostAdjust(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Each template row (sub-element 773175233367685120) of an entry under the accounts yields
        // one detail per pending sub-element, linked to that entry and copying material and
        // currency with a zero adjustment amount. Example: 10 template rows and 3 sub-elements
        // give 30 inserts.
        List<Object[]> costAdjustDetailParamList = new ArrayList<>(1024);
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_costadjust_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        // Only rows of this fixed sub-element are read and used as templates for the copies.
        q.and("entryentity.subentryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity",
                "entryentity.id,entryentity.subentryentity.costelement,entryentity.subentryentity.costsubelement,"
                + "entryentity.subentryentity.sub_material,entryentity.subentryentity.sub_currency", q.toArray(), null)) {
            for (Row row : dataSet) {
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接成本要素
                    Long detailId = costDetailIdGen.getId();
                    costAdjustDetailParamList.add(new Object[]{detailId, row.getLong("entryentity.id"), entry.getValue() , entry.getKey(),
                                                               row.getLong("entryentity.subentryentity.sub_material"), BigDecimal.ZERO,
                            row.getLong("entryentity.subentryentity.sub_currency")});
                }
            }
        }
        if(!costAdjustDetailParamList.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(costAdjustDetailParamList);
            for (List<Object[]> list : costDetailList) {
                executeBatch(CommonUtils.getCalDBRouteKey(), insertCostAdjustDetailSql, list);
            }
        }
    }
    /**
     * 初始化单维度处理
     * */
    private void handleInitCalBill(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Values follow the column order of insertInitCalDetailSql. Base unit, base quantity,
        // year-in and year-issue quantities come from the template row, and unit price, amount,
        // difference and every year cost column are zero.
        List<Object[]> initCalDetailParamList = new ArrayList<>(1024);
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_initbill_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("entryentity.subentryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill",
                "entryentity.id,entryentity.subentryentity.costelement,entryentity.subentryentity.costsubelement,"
                + "entryentity.subentryentity.sub_material,entryentity.subentryentity.sub_baseunit,entryentity.subentryentity.sub_baseqty,"
                + "entryentity.subentryentity.sub_yearinqty,entryentity.subentryentity.sub_yearissueqty",
                q.toArray(), null)) {
            for (Row row : dataSet) {
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接成本要素
                    Long detailId = costDetailIdGen.getId();
                    initCalDetailParamList.add(new Object[]{detailId, row.getLong("entryentity.id"), entry.getValue(), entry.getKey(),
                                                            row.getLong("entryentity.subentryentity.sub_material"), row.getLong("entryentity.subentryentity.sub_baseunit"),
                            row.getBigDecimal("entryentity.subentryentity.sub_baseqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.subentryentity.sub_yearinqty"), BigDecimal.ZERO, BigDecimal.ZERO,
                            row.getBigDecimal("entryentity.subentryentity.sub_yearissueqty"), BigDecimal.ZERO, BigDecimal.ZERO});
                }
            }
        }
        if(!initCalDetailParamList.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(initCalDetailParamList);
            for (List<Object[]> list : costDetailList) {
                executeBatch(CommonUtils.getCalDBRouteKey(), insertInitCalDetailSql, list);
            }
        }
    }

    /**
     * 入库核算记录单
     * */
    private void handleCostRecord(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Writes in a streaming way: each list is flushed once it reaches batchNum and the rest is
        // flushed at the end. Snapshot rows are added only in the traditional balance model, and
        // only for records that are not init bills, not split-created, and whose business type is
        // not in the set from getNotUpdBalBizType.
        IDGenerator costDetailIdGen = new IDGenerator("t_cal_costrecord_detail");
        IDGenerator balSpIdGen = new IDGenerator("t_cal_snapshootbalance");
        List<Object[]> costRecordDetailParamList = new ArrayList<>(1024);
        List<Object[]> balSpParamList = new ArrayList<>(1024);
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("entry.subentrycostelement.costsubelement", "=", Long.valueOf(773175233367685120L));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "id,isinitbill,biztype,issplitcreate,entry.id,entry.subentrycostelement.costelement,entry.subentrycostelement.costsubelement,"
                + "entry.subentrycostelement.sub_material,entry.subentrycostelement.sub_baseunit,entry.subentrycostelement.sub_baseqty,"
                + "entry.subentrycostelement.sub_currency", q.toArray(), null)) {
            for (Row row : dataSet) {
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接明细表
                    Long detailId = costDetailIdGen.getId();
                    // Quantity fields are copied and the four cost columns are zero, matching
                    // insertCostRecordDetailSql.
                    costRecordDetailParamList.add(new Object[]{detailId, row.getLong("entry.id"), entry.getValue(), entry.getKey(),
                                                               row.getLong("entry.subentrycostelement.sub_material"), row.getLong("entry.subentrycostelement.sub_baseunit"),
                            row.getBigDecimal("entry.subentrycostelement.sub_baseqty"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, row.getLong("entry.subentrycostelement.sub_currency")});
                    // A fresh list replaces the flushed one, so no row is written twice.
                    if(costRecordDetailParamList.size() >= batchNum){
                        //单批入库
                        executeBatch(CommonUtils.getCalDBRouteKey(), insertCostRecordDetailSql, costRecordDetailParamList);
                        costRecordDetailParamList = new ArrayList<>(batchNum);
                    }
                    //拼接快照表
                    if(!isNewBalance && !row.getBoolean("isinitbill") && !bizTypeIdSet.contains(row.getLong("biztype")) &&
                        !row.getBoolean("issplitcreate")){
                        // The snapshot links to the new detail id (fmainid) and the record header
                        // id (fheadid), keeps unit and quantity, and zeroes both costs.
                        balSpParamList.add(new Object[]{balSpIdGen.getId(), detailId, row.getLong("id"),
                                row.getLong("entry.subentrycostelement.sub_baseunit"), row.getBigDecimal("entry.subentrycostelement.sub_baseqty"),
                                BigDecimal.ZERO, BigDecimal.ZERO});
                        if(balSpParamList.size() >= batchNum){
                            //单批入库
                            executeBatch(CommonUtils.getCalDBRouteKey(), insertBalSpSql, balSpParamList);
                            balSpParamList = new ArrayList<>(batchNum);
                        }
                    }
                }
            }
        }
        // Flushes whatever is left below batchNum after the loop.
        if(!costRecordDetailParamList.isEmpty()){
            executeBatch(CommonUtils.getCalDBRouteKey(), insertCostRecordDetailSql, costRecordDetailParamList);
        }
        if(!balSpParamList.isEmpty()){
            executeBatch(CommonUtils.getCalDBRouteKey(), insertBalSpSql, balSpParamList);
        }
    }

    /**
     * 全动态表同步，以物料为维度在配置数据中找成本核算维度相同且只与主材相关的复制
     * */
    private void handleByCopyDynamic(Set<Long> costAccountIds, Map<Long, Long> elementMap, String entityName,
                                     String... zeroDecimalFields) {
        // copyElementMap starts as every pending sub-element; those already present in the entity
        // for any of these accounts are removed, so a rerun adds no duplicates. The check spans
        // all accounts together, so a sub-element found under one account is skipped for every
        // account.
        Set<DynamicObject> saveInfos = new HashSet<>(1024);
        Map<Long, Long> copyElementMap = new HashMap<>(1024);
        copyElementMap.putAll(elementMap);
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("costsubelement", "in", elementMap.keySet());
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, "costsubelement", q.toArray(), null)
            .distinct()) {
            for(Row row : dataSet){
                copyElementMap.remove(row.getLong("costsubelement"));
            }
        }
        if(copyElementMap.isEmpty()){
            return;
        }
        //获取主材配置数据，重新生成数据
        q = new QFilter("costaccount", "in", costAccountIds);
        q.and("costsubelement", "=", Long.valueOf(773175233367685120L));
        // Templates are loaded with all fields so that DynamicObjectUtils.copy can carry over
        // every field before the sub-element-specific values are set.
        DynamicObject[] infos = BusinessDataServiceHelper.load(entityName, CommonUtils.getAllFields(entityName),
                q.toArray(), null);
        for (DynamicObject info : infos) {
            for(Map.Entry<Long, Long> entry : copyElementMap.entrySet()){
                DynamicObject newInfo = BusinessDataServiceHelper.newDynamicObject(entityName);
                //复制主材数据
                DynamicObjectUtils.copy(info, newInfo);
                // After the copy, the sub-element and element ids are replaced, and each field
                // named in zeroDecimalFields is reset to zero. Example: cal_recentcost resets only
                // recentcost and price.
                newInfo.set("costsubelement_id", entry.getKey());
                newInfo.set("costelement_id", entry.getValue());
                for(String decimalField : zeroDecimalFields){
                    newInfo.set(decimalField, BigDecimal.ZERO);
                }
                saveInfos.add(newInfo);
            }
        }
        if(!saveInfos.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<Set<DynamicObject>> list = CommonUtils.getSplitDynList(saveInfos);
            for (Set<DynamicObject> set : list) {
                SaveServiceHelper.save(set.toArray(new DynamicObject[0]));
            }
        }
    }
    /**
     * 按主材数据复制成新的维度数据（余额全量同步处理）
     * */
    private void handleBalance(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // Each template balance row yields one detail per pending sub-element, linked by the
        // balance header id. Of the 24 value columns, six quantities (period begin, in, issue and
        // end, year in, year issue) are copied, and each is followed by three zero cost columns
        // (standard, difference, actual), matching insertBalanceDetailSql.
        List<Object[]> balanceDetailParamList = new ArrayList<>(1024);
        IDGenerator balanceDetailIdGen = new IDGenerator("t_cal_balance_detail");
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        q.and("entryentity.costsubelement", "=", Long.valueOf(773175233367685120L));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance_subentity",
                "id,entryentity.costelement,entryentity.costsubelement,entryentity.sub_periodbeginqty,entryentity.sub_periodinqty,"
                + "entryentity.sub_periodissueqty,entryentity.sub_periodendqty,entryentity.sub_yearinqty,entryentity.sub_yearissueqty",
                q.toArray(), null)) {
            for (Row row : dataSet) {
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接成本要素
                    Long detailId = balanceDetailIdGen.getId();
                    balanceDetailParamList.add(new Object[]{detailId, row.getLong("id"), entry.getValue(), entry.getKey(), row.getBigDecimal("entryentity.sub_periodbeginqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("entryentity.sub_periodinqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("entryentity.sub_periodissueqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("entryentity.sub_periodendqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("entryentity.sub_yearinqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, row.getBigDecimal("entryentity.sub_yearissueqty"),
                                                                             BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                }
            }
        }
        if(!balanceDetailParamList.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(balanceDetailParamList);
            for (List<Object[]> list : costDetailList) {
                executeBatch(CommonUtils.getCalDBRouteKey(), insertBalanceDetailSql, list);
            }
        }
    }
    /**
     * 按主材数据复制成新的维度数据（采购差异单处理）
     * */
    private void handleDiffBalance(Set<Long> costAccountIds, Map<Long, Long> elementMap) {
        // The filter uses the fixed sub-element alone, with no cost-account condition. Each
        // template detail yields one row per pending sub-element that keeps its balid.
        List<Object[]> diffBalanceDetailParamList = new ArrayList<>(1024);
        IDGenerator balanceDetailIdGen = new IDGenerator("t_cal_purdiff_detail");
        QFilter q = new QFilter("costsubelement", "=", Long.valueOf(773175233367685120L));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_purpricediff_detail",
                "balid,costelement,costsubelement", q.toArray(), null)) {
            for (Row row : dataSet) {
                for(Map.Entry<Long, Long> entry : elementMap.entrySet()){
                    //拼接成本要素
                    Long detailId = balanceDetailIdGen.getId();
                    diffBalanceDetailParamList.add(new Object[]{detailId, row.getLong("balid"), entry.getValue(), entry.getKey()});
                }
            }
        }
        if(!diffBalanceDetailParamList.isEmpty()){
            // 避免单次执行对数据库造成太大压力，批量处理数据。
            List<List<Object[]>> costDetailList = CommonUtils.getSplitList(diffBalanceDetailParamList);
            for (List<Object[]> list : costDetailList) {
                executeBatch(CommonUtils.getCalDBRouteKey(), insertDiffBalDetailSql, list);
            }
        }
    }

    // 执行批处理sql
    protected void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        // Every batch insert and update in this class goes through this method.
        DB.executeBatch(route, sql, params);
    }

    /**
     * 依靠数据库生成业务唯一id
     */
    protected long genLongId(String tableName) {
        // Asks the database for exactly one id per call.
        return DBServiceHelper.genLongIds(tableName, 1)[0];
    }

    /**
     * 同步完成后，回写子要素表中相应同步标识
     * */
    private void writeBackSubElement(Map<Long, Long> elementMap) {
        // Runs in its own new transaction. The ids are joined into a literal IN list, and setting
        // fsyncflag to '1' stops the syncflag = 0 query in execute from picking them up again.
        // Every caller passes a non-empty map here.
        try (TXHandle tx = TX.requiresNew()) {
            String updateSql = "update t_cad_subelement set fsyncflag = '1' where fid in ("
                    + StringUtils.join(elementMap.keySet().toArray(), ',') + ")";
            DB.execute(new DBRoute("sys"), updateSql);
        }
    }
}
