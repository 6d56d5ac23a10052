/*
 * execute makes three passes over the same bills. It first gathers the cost record entry ids of
 * entries with no accounttype, then loads their accounttype and calrange in one query, and groups
 * the detail parameters from the option by entry id. The final pass fills in the missing
 * accounttype and calrange, rebuilds each entry's detail rows from its parameters and, when the
 * entry amount is unset or zero, sets it to their total. Changes are made only on the objects
 * passed in, and nothing is saved here.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本调整单、标准成本差异单审核操作（kdservices.properties 中 op.实体.audit 指定）：
 * 没有计价方法的分录取其调整的成本记录分录（invbillentryid）的计价方法与核算范围；
 * 按操作参数 CostAdjustDetailParms（CostAdjustDetailParams 列表）逐分录、成本项目生成成本子项明细，保存为 0 的分录金额取明细之和
 */
public class CostAdjustAuditHandle {

    public void execute(DynamicObject[] bills, OperateOption option) {
        List<Long> recordEntryIds = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries that already have an accounttype are neither looked up nor changed.
                if (StringUtils.isEmpty(entry.getString("accounttype"))) {
                    recordEntryIds.add(entry.getLong("invbillentryid"));
                }
            }
        }
        Map<Long, DynamicObject> recordEntries = new HashMap<>(16);
        // The query is skipped when no entry needs data.
        if (!recordEntryIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.id as id,entry.accounttype as accounttype,entry.calrange as calrange",
                    new QFilter("entry.id", "in", recordEntryIds).toArray())) {
                recordEntries.put(row.getLong("id"), row);
            }
        }
        Map<Long, List<JSONObject>> entryParams = new HashMap<>(16);
        // A null option or a missing variable means no details are rebuilt, though entries still
        // get their missing fields.
        String params = option == null ? null : option.getVariableValue("CostAdjustDetailParms");
        if (!StringUtils.isEmpty(params)) {
            for (JSONObject param : JSON.parseArray(params, JSONObject.class)) {
                // Parameters for the same entryid keep their order and become detail rows in that
                // order.
                entryParams.computeIfAbsent(param.getLong("entryid"), k -> new ArrayList<>(4)).add(param);
            }
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject recordEntry = recordEntries.get(entry.getLong("invbillentryid"));
                // accounttype is checked again so entries that already had one keep it. An entry
                // whose record entry was not found stays empty.
                if (recordEntry != null && StringUtils.isEmpty(entry.getString("accounttype"))) {
                    entry.set("accounttype", recordEntry.getString("accounttype"));
                    entry.set("calrange", recordEntry.getLong("calrange"));
                }
                // Entries with no parameters keep their existing detail rows and amount.
                List<JSONObject> entryDetails = entryParams.get(entry.getLong("id"));
                if (entryDetails == null) {
                    continue;
                }
                // 参数即该分录的全部明细，重复审核不重复生成
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                details.clear();
                BigDecimal sum = BigDecimal.ZERO;
                for (JSONObject param : entryDetails) {
                    DynamicObject detail = details.addNew();
                    detail.set("costelement", param.getLong("costElementId"));
                    detail.set("costsubelement", param.getLong("costSubElementId"));
                    detail.set("sub_adjustamt", param.getBigDecimal("adjustAmt"));
                    // 调整单明细带物料、币别；差异单明细带各差异类型金额
                    if (detail.getDataEntityType().getProperties().containsKey("sub_material")) {
                        detail.set("sub_material", entry.get("material"));
                        detail.set("sub_currency", bill.get("currency"));
                    }
                    for (String key : param.keySet()) {
                        // Only ddiff_ keys that exist as detail properties are copied, so other
                        // parameter keys are ignored.
                        if (key.startsWith("ddiff_") && detail.getDataEntityType().getProperties().containsKey(key)) {
                            detail.set(key, param.getBigDecimal(key));
                        }
                    }
                    // Example: details of 30 and 70 give a sum of 100, so an entry amount of 0
                    // becomes 100 while an amount of 90 stays 90.
                    sum = sum.add(param.getBigDecimal("adjustAmt"));
                }
                if (entry.getBigDecimal("adjustamt") == null || entry.getBigDecimal("adjustamt").signum() == 0) {
                    entry.set("adjustamt", sum);
                }
            }
        }
    }
}
