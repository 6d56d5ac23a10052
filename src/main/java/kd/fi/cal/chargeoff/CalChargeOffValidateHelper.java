/*
 * Checks whether write-off cost records may be charged off, and throws KDBizException with a
 * localized message at the first rule that fails. validate runs four checks in a fixed order. Each
 * source write-off record must appear on an entry of the given records, and the source cost
 * records must have no expense estimate or allocation rows. Every cost account must have a current
 * period, and no related "B" cost record of the same business bills, from the same or a later
 * write-off period, may have a voucher from source A or B. Only this last check chains helpers:
 * findChildRecordB collects the B records, getVouSourceMap reads their voucher sources and
 * hasVoucher tests each.
 */
package kd.fi.cal.chargeoff;

import java.util.ArrayList;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 冲销校验工具类
 */
public class CalChargeOffValidateHelper {
    private static final Log logger = LogFactory.getLog(CalChargeOffValidateHelper.class);

    public void validate(Set<Long> srcWriteOffRecordIds, DynamicObject[] costRecordAs) {
        checkSplitBill(srcWriteOffRecordIds, costRecordAs);
        checkExpenseEstimateOrAllocation(costRecordAs);
        checkCostAccountInit(costRecordAs);

        // The business bill ids of the given records limit which B records the voucher check
        // considers.
        Set<Long> bizbillIds = new HashSet<>(costRecordAs.length);
        for (DynamicObject info : costRecordAs) {
            bizbillIds.add(info.getLong("bizbillid"));
        }
        checkVoucher(costRecordAs, bizbillIds);
    }

    /**
     * 检查待冲回的核销记录中的单据是否已经生成凭证
     *
     * @param costRecordAs
     * @param bizbillIds 待冲销的单据ids
     */
    private void checkVoucher(DynamicObject[] costRecordAs, Set<Long> bizbillIds) {
        // An empty result means no related B record, so no voucher query is made.
        Map<Long, String> childRecordBMap = findChildRecordB(costRecordAs, bizbillIds);
        if (childRecordBMap.isEmpty()) {
            return;
        }

        Map<Long, List<String>> vouSourceMap = getVouSourceMap(childRecordBMap.keySet());

        for (Map.Entry<Long, String> entry : childRecordBMap.entrySet()) {
            Long recordID = entry.getKey();
            String billNo = entry.getValue();
            // The first B record with a qualifying voucher throws, naming its billno. HashMap
            // iteration order decides which bill is named when several have vouchers.
            if (hasVoucher(recordID, vouSourceMap)) {
                StringBuilder msg = new StringBuilder();
                msg.append(ResManager.loadKDString("未核销单据：", "CalChargeOffHelper_4", "fi-cal-mservice", new Object[0]))
                        .append(billNo).append(ResManager.loadKDString("已生成凭证，导致冲销失败，请先删除凭证。", "CalChargeOffHelper_5",
                        "fi-cal-mservice", new Object[0]));
                throw new KDBizException(msg.toString());
            }
        }
    }

    /**
     * 判断核销记录是否已拆单
     *
     * @param srcWriteOffRecordIds
     * @param costRecordAs
     */
    private void checkSplitBill(Set<Long> srcWriteOffRecordIds, DynamicObject[] costRecordAs) {
        // A copy, so the caller's set is untouched. Each writeoffid found on any entry is removed;
        // for example, ids {1,2} with entries holding only 1 leave {2} and the check throws.
        Set<Long> unSyncRecordIds = new HashSet<>(srcWriteOffRecordIds);
        for (DynamicObject info : costRecordAs) {
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                unSyncRecordIds.remove(entry.getLong("writeoffid"));
            }
        }
        if (!unSyncRecordIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("核销记录未找到对应的核算成本记录子单，可能还在拆单或者拆单失败，请查看核算业务处理日志。", "CalChargeOffHelper_0",
                    "fi-cal-mservice", new Object[0]));
        }
    }

    /**
     * 源核算成本记录已费用暂估或费用分摊过时不允许冲销
     *
     * @param costRecordAs
     */
    private void checkExpenseEstimateOrAllocation(DynamicObject[] costRecordAs) {
        Set<Long> srcCostRecordIds = new HashSet<>(costRecordAs.length);
        for(DynamicObject info : costRecordAs) {
          for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
              // Each entry's ancestorbillid is the source cost record id that is loaded below.
              srcCostRecordIds.add(entry.getLong("ancestorbillid"));
          }
        }

        QFilter q = new QFilter("id", "in", srcCostRecordIds);
        DynamicObject[] srcCostRecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,billno,entry.id,entry.subentryentity.id,entry.subentryentityest.id", q.toArray());

        for (DynamicObject srcCostRecord : srcCostRecords) {
            for(DynamicObject entry : srcCostRecord.getDynamicObjectCollection("entry")) {
                // An entry with rows in either subentryentity or subentryentityest blocks the
                // charge-off; the first such entry throws with its source record's billno.
                if(entry.getDynamicObjectCollection("subentryentity").isEmpty()
                        && entry.getDynamicObjectCollection("subentryentityest").isEmpty()){
                    continue;
                }
                String content = String.format(ResManager.loadKDString("单据“%1$s”的核算成本记录已费用暂估过或费用分摊过。","CalChargeOffHelper_6","fi-cal-mservice", new Object[0]),srcCostRecord.getString("billno"));
                throw new KDBizException(content);
            }
        }

    }

    /**
     * 检查生成核算成本记录的成本账簿是否已结束初始化
     *
     * @param costRecordAs
     */
    private void checkCostAccountInit(DynamicObject[] costRecordAs) {
        Set<Long> costAccountIds = new HashSet<>(costRecordAs.length);
        for (DynamicObject info : costRecordAs) {
            costAccountIds.add(info.getDynamicObject("costaccount").getLong("id"));
        }

        // A cost account with no entry in the returned map counts as not finished with
        // initialization.
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        for (Long costAccountId : costAccountIds) {
            if (curPeriodMap.get(costAccountId) == null) {
                throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。",
                        "CalChargeOffHelper_3", "fi-cal-mservice", new Object[0]));
            }
        }
    }

    /**
     * Finds B-status cost records that share a source entry with the given records, belong to one
     * of bizbillIds and have a write-off period not before the matching A record's, mapping id to
     * billno. Empty bill ids, no record ids or no ancestor ids give an empty map.
     */
    private Map<Long, String> findChildRecordB(DynamicObject[] costRecordAs, Set<Long> bizbillIds) {
        if (bizbillIds == null || bizbillIds.isEmpty()) {
            return new HashMap<>(16);
        }
        Set<Long> costRecordAIds = new HashSet<>(costRecordAs.length);
        for (DynamicObject info : costRecordAs) {
            costRecordAIds.add(info.getLong("id"));
        }
        if (costRecordAIds.isEmpty()) {
            return new HashMap<>(16);
        }
        // A类型核算成本记录分录溯源单据ID集合
        QFilter qa = new QFilter("id", "in", costRecordAIds);

        Set<Long> ancestorIds = new HashSet<>();
        DataSet ancestorDataSet = QueryServiceHelper.queryDataSet(CalChargeOffValidateHelper.class.getName(), "cal_costrecord",
                "entry.ancestorbillid", qa.toArray(), null);

        try (DataSet ds = ancestorDataSet) {
            for (Row row : ds) {
                ancestorIds.add(row.getLong("entry.ancestorbillid"));
            }
        }

        if (ancestorIds.isEmpty()) {
            return new HashMap<>(16);
        }
        // This filter narrows B records by ancestor bill; the exact match on ancestor entry is
        // left to the join below.
        QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qb.and("writeoffstatus", "=", "B");
        qb.and("bizbillid", "in", bizbillIds);
        //满足查询条件的B类型核算成本记录：id -> billno
        Map<Long, String> childRecordBMap = new HashMap<>(16);

        DataSet dataSetA = QueryServiceHelper.queryDataSet(CalChargeOffValidateHelper.class.getName(), "cal_costrecord",
                "id,entry.ancestorentryid,writeoffperiod", qa.toArray(), null);

        try (DataSet ds = dataSetA) {
            DataSet dataSetB =
                    QueryServiceHelper.queryDataSet(CalChargeOffValidateHelper.class.getName(), "cal_costrecord",
                            "id as bid,"
                                    + "billno,entry.ancestorentryid,writeoffperiod as bwriteoffperiod", qb.toArray(),
                            null);

            // The join pairs each B row with A rows of the same source entry, so one B record can
            // appear on several rows, but the map keeps it once.
            try (DataSet dsb = dataSetB; DataSet dssJoin = dsb.join(dataSetA).on("entry.ancestorentryid", "entry.ancestorentryid")
                    .select(new String[]{"bid", "billno", "bwriteoffperiod"},
                            new String[]{"writeoffperiod as awriteoffperiod"}).finish()) {
                for (Row row : dssJoin) {
                    Long aWriteoffperiod = row.getLong("awriteoffperiod");
                    Long bWriteoffperiod = row.getLong("bwriteoffperiod");
                    // For example, A period 5 with B period 4 is skipped, while B period 5 or 6 is
                    // kept.
                    if (aWriteoffperiod > bWriteoffperiod) {
                        continue;
                    }
                    childRecordBMap.put(row.getLong("bid"), row.getString("billno"));
                }
            }
        }
        return childRecordBMap;
    }

    private boolean hasVoucher(Long recordID, Map<Long, List<String>> vouSourceMap) {
        List<String> voucherSources = vouSourceMap.get(recordID);
        if (voucherSources == null) {
            return false;
        }
        for (String vouchersource : voucherSources) {
            // Only voucher sources "A" and "B" count; other values, or no voucher rows, mean no
            // voucher.
            if ("A".equals(vouchersource) || "B".equals(vouchersource)) {
                return true;
            }
        }
        return false;
    }

    private Map<Long, List<String>> getVouSourceMap(Set<Long> idSet) {
        Map<Long, List<String>> vouSourceMap = new HashMap<>(idSet.size());
        QFilter filter = new QFilter("costrecordid", "in", idSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher",
                "costrecordid,vouchersource", new QFilter[]{filter});
        for (DynamicObject info : coll) {
            // Groups voucher sources per cost record id, since one record may have several
            // vouchers.
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null) {
                list = new ArrayList<>(16);
                vouSourceMap.put(info.getLong("costrecordid"), list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }
}
