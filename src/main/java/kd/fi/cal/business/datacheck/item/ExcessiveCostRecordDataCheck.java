/*
 * Finds cost-record sub-entries whose source business bill either does not exist or is not at
 * status 'C', and reports each one as an exception. The base data-entity check queries
 * cal_costrecord_subentity with the selected fields and filters, then passes the rows to
 * collectExceptionObj. That method groups bill ids by source entity, lets handleBizBill strike out
 * every id found at status 'C', and turns what is left into ExceptionObj entries.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @description: 原单不存在或未审核的核算成本记录校验
 **/

public class ExcessiveCostRecordDataCheck extends DataEntityDataCheck {
    @Override
    protected String getDataEntityType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected Set<String> getSelectedFields() {
        Set<String> set = new HashSet<>(16);
        set.add("id");
        set.add("bookdate");
        set.add("bizentityobject");
        set.add("bizbillid");
        set.add("billnumber");
        return set;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        Map<String, Map<Long, String>> map = new HashMap<>(16);
        List<ExceptionObj> excessiveBillNumbers = new ArrayList<>(16);
        // A null parameter value counts as enabled; only an explicit false skips the check and
        // returns the empty list.
        Boolean voucherInvBillStatus=CalDbParamServiceHelper.getBoolean(CalDbParamConstant.VOUCHER_INV_BILLSTATUS);
        if(voucherInvBillStatus!=null&&!voucherInvBillStatus){
            return excessiveBillNumbers;
        }
        // 取数，形成实体标识到单据id 的映射
        for (Row row : dataSet) {
            String bizEntityObject = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            String billno = row.getString("billnumber");
            // Rows that share an entity and bill id collapse to one key, keeping the last bill
            // number read, so each source bill is reported at most once.
            Map<Long, String> billMap = map.computeIfAbsent(bizEntityObject, k -> new HashMap<>(16));
            billMap.put(bizBillId, billno);
        }

        for (Map.Entry<String, Map<Long, String>> stringMapEntry : map.entrySet()) {
            // 筛选出单据状态非已审核或者没有对应的业务实体表记录的单据
            String bizEntityObject = stringMapEntry.getKey();
            Map<Long, String> billnoMap = stringMapEntry.getValue();
            // handleBizBill changes billnoMap in place, so after this call it holds only the ids
            // with no status-'C' row in that entity.
            handleBizBill(bizEntityObject, billnoMap);
            // 生成异常对象列表，供用户参考
            for (Map.Entry<Long, String> bizId2Num : billnoMap.entrySet()) {
                // The exception points at the source bill id and entity, not at the cost record,
                // and carries the bill number as its description.
                ExceptionObj obj = new ExceptionObj(bizId2Num.getKey(), bizEntityObject);
                obj.setDescription(bizId2Num.getValue());
                excessiveBillNumbers.add(obj);
            }
        }
        return excessiveBillNumbers;

    }

    /**
     * @description: 移除原单存在且已审核的单据id
     */
    private void handleBizBill(String bizEntityObject, Map<Long, String> billnoMap) {
        // 批量查询
        Set<Long> billIdSet = billnoMap.keySet();
        // Ids are queried in batches from the split list. An id absent from the entity never comes
        // back in the result and so stays in the map as an exception.
        List<Set<Long>> setList = CommonUtils.getSplitList(billIdSet);
        for (Set<Long> idSet : setList) {
            QFilter bizBillFilter = new QFilter("id", QCP.in, idSet);
            bizBillFilter.and("billstatus", QCP.equals, "C");
            try (DataSet bizBillDS = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), bizEntityObject, "id", bizBillFilter.toArray(), null)) {
                for (Row row : bizBillDS) {
                    billnoMap.remove(row.getLong("id"));
                }
            }
        }
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // The cost record itself must also be at status 'C'; this filter is added after the base
        // filters.
        super.addDataCheckFilter(fList);
        QFilter billStatus=new QFilter("billstatus", QCP.equals, "C");
        fList.add(billStatus);
    }
}
