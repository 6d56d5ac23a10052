/*
 * Refreshes accumulated cost-accounting records after the inventory type of materials changes,
 * running as a worker task. run installs the captured request context and passes the id set to
 * materialCategoryChangedRefreshCalData, which cuts it into batches of a configured size. Each
 * batch is read from bd_materialcalinfo and split by control strategy. Shared materials are
 * dispatched through StockTypeChangedUpdateHelper without an organization set. Private materials
 * are dispatched with their creating organizations, widened by accounting and related
 * organizations, and the entity list comes from getUpdateBillEntryKey according to the balance
 * model.
 */
package kd.fi.cal.business.task;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class StockTypeChangedUpdateThread implements Runnable {
    private static Log logger = LogFactory.getLog(StockTypeChangedUpdateThread.class);

    /**********************************存货建档标识*************************************/
    private static final String BD_MATERIALCALINFO = "bd_materialcalinfo";
    /**存货核算控制策略-专属（成本域）*/
    private static final String CTRL_STRATEGY_PRIVATE = "7";
    /**存货核算控制策略-共享*/
    private static final String CTRL_STRATEGY_SHARED = "5";

    private RequestContext ctx;
    //是否新余额模型
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Ids of bd_materialcalinfo records handled by this thread; if null or empty, run only logs
     * and returns.
     */
    private Set<Long> threadMaterialCalInfoIdSet;

    public StockTypeChangedUpdateThread(RequestContext ctx, Set<Long> threadMaterialCalInfoIdSet) {
        super();
        this.ctx = ctx;
        this.threadMaterialCalInfoIdSet = threadMaterialCalInfoIdSet;
    }

    @Override
    public void run() {
        logger.info("StockTypeChangedUpdateThread--begin");
        // Binding the caller's context here makes the queries and helper dispatches on this worker
        // thread run under that request context.
        RequestContext.set(ctx);
        this.materialCategoryChangedRefreshCalData(this.threadMaterialCalInfoIdSet);
        logger.info("StockTypeChangedUpdateThread--end");
    }


    public void materialCategoryChangedRefreshCalData(final Set<Long> materialCalInfoIdSet) {
        if (materialCalInfoIdSet == null || materialCalInfoIdSet.isEmpty()) {
            logger.info("materialCategoryChangedRefreshCalData materialCalInfoIdSet is null or isEmpty");
            return;
        }
        //分批查询
        int queryInBatchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        // One set is reused for every batch. Example: 2500 ids with a batch size of 1000 flush
        // 1000 and 1000 inside the loop, then 500 after it.
        Set<Long> materialCalInfoIdSetBatch = new HashSet<>(queryInBatchSize);
        for (Long materialCalInfoId : materialCalInfoIdSet) {
            materialCalInfoIdSetBatch.add(materialCalInfoId);
            if (queryInBatchSize == materialCalInfoIdSetBatch.size()) {
                //查询物料主数据，执行更新累计单据
                this.doBatchQueryDataSet(materialCalInfoIdSetBatch);
                // Clearing is possible because the helpers receive sets built inside
                // doBatchQueryDataSet, not this batch set.
                materialCalInfoIdSetBatch.clear();
            }
        }
        // Flushes the remainder smaller than the batch size.
        if (!materialCalInfoIdSetBatch.isEmpty()) {
            //查询物料主数据，执行更新累计单据
            this.doBatchQueryDataSet(materialCalInfoIdSetBatch);
        }
    }

    /**
     * 根据余额模型，获取更新累计单据实体
     */
    private Set<Object> getUpdateBillEntryKey() {
        // The new model yields nine entities (three common, four model-specific, two price bills);
        // the old model yields six.
        Set<Object> entitySet = new HashSet<>(16);
        entitySet.add("cal_costrecord_subentity");
        entitySet.add("cal_costadjust_subentity");
        entitySet.add("cal_initbill");
        if (isNewBalance) {
            entitySet.add("cal_stdcostdiffbill");
            entitySet.add("cal_bal");
            entitySet.add("cal_standcost_bal");
            entitySet.add("cal_costdiffgroupbill");
        } else {
            entitySet.add("cal_balance");
        }
        entitySet.add("cal_price_revbill");
        entitySet.add("cal_price_provbill");
        return entitySet;
    }

    private String getPageOpTime() {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Each dispatch calls
        // this separately and can get a different timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * 批量查询物料主数据
     * 物料控制策略
     * 物料创建组织
     * 物料主数据id
     */
    private void doBatchQueryDataSet(Set<Long> materialCalInfoIdSet) {
        //查询存货核算信息
        DynamicObjectCollection materialCalDys = QueryServiceHelper.query(BD_MATERIALCALINFO, this.getSelectFields(), new QFilter[]{new QFilter("id", "in", materialCalInfoIdSet)}, null);
        // 专属物料创建组织（相关财务组织）
        Set<Object> orgMaterialCalSet = new HashSet<>(materialCalInfoIdSet.size());
        // 专属物料主数据id
        Set<Object> priDys = new HashSet<>(materialCalInfoIdSet.size());
        // 共享物料主数据id
        Set<Object> shareDys = new HashSet<>(materialCalInfoIdSet.size());

        // Rows whose strategy is neither private nor shared are skipped. Repeated master ids
        // collapse in the sets.
        for (DynamicObject dy : materialCalDys) {
            if (CTRL_STRATEGY_PRIVATE.equals(dy.getString("ctrlstrategy"))) {
                // 物料策略为成本域
                orgMaterialCalSet.add(dy.getLong("createorg"));
                priDys.add(dy.getLong("masterid"));
            } else if (CTRL_STRATEGY_SHARED.equals(dy.getString("ctrlstrategy"))) {
                //共享物料
                shareDys.add(dy.getLong("masterid"));
            }
        }
        // 共享物料：不指定组织
        if (!shareDys.isEmpty()) {
            // Task parameters are built before dispatch; the private branch below follows the same
            // sequence with the same flags.
            StockTypeChangedUpdateHelper helper = new StockTypeChangedUpdateHelper(null, shareDys, getUpdateBillEntryKey(), false, true, false, this.getPageOpTime());
            helper.construactTaskParams();
            helper.dispatchBatchTask();
        }

        //专属物料 得到需要更新的所有的（创建组织+相关组织的结存组织）
        Set<Object> calOrgSet = new HashSet<>(orgMaterialCalSet.size());
        // Starts with the creating organizations themselves. Example: creator A with accounting
        // orgs B and C and related org B gives {A, B, C}.
        calOrgSet.addAll(orgMaterialCalSet);
        if (!priDys.isEmpty()) {
            for (Object orgId : orgMaterialCalSet) {
                // 查询创建组织对应的核算组织
                Long[] calOrgIds = AccountingSysHelper.getCalOrgIds((Long) orgId);
                // The boxed array is turned into a set, so organizations already present are not
                // added twice.
                calOrgSet.addAll(Arrays.stream(calOrgIds).collect(Collectors.toSet()));
                // 按组织关系查询创建组织的关联组织
                calOrgSet.addAll(OrgUnitServiceHelper.getFromOrgs("05", (Long) orgId, "10"));
            }
            // A single dispatch pairs every private master id in the batch with the whole
            // organization union, not only with its own creator's organizations.
            StockTypeChangedUpdateHelper helper = new StockTypeChangedUpdateHelper(calOrgSet, priDys, getUpdateBillEntryKey(), false, true, false, this.getPageOpTime());
            helper.construactTaskParams();
            helper.dispatchBatchTask();
        }

    }

    /**
     * Comma-separated select list; doBatchQueryDataSet reads ctrlstrategy, createorg and masterid
     * from each returned row.
     */
    private String getSelectFields() {
        StringBuilder builder = new StringBuilder();
        builder.append("id,");
        builder.append("masterid,");
        builder.append("masterid.number,");
        builder.append("createorg,");
        builder.append("group,");
        builder.append("ctrlstrategy");
        return builder.toString();
    }

}
