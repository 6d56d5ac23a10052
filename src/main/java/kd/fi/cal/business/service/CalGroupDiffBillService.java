/*
 * Loads the given difference bills and buckets every not-yet-grouped entry by a key of four header
 * and four entry reference ids. adjustamt and each difference field are summed into one new group
 * bill per key. Group bills are numbered and saved first so their ids exist; then each source
 * entry gets its group bill id and the difference bills are saved again. Because grouped entries
 * are skipped, a second run over the same bills adds nothing.
 */
package kd.fi.cal.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.BillNoHelper;

/**
 * 标准成本差异合并单服务：把标准成本差异单的分录按账簿、组织、期间、币别、货主、仓库组织、物料、库存类型合并成差异合并单，
 * 并在差异单分录上记录合并单id
 */
public class CalGroupDiffBillService {

    /**
     * Summed per group along with adjustamt; each name must exist both on the diff entry, where it
     * is loaded with the entryentity prefix, and on the group bill.
     */
    private static final String[] DIFF_FIELDS = new String[]{"diff_g", "diff_h", "diff_k", "diff_p", "diff_q",
            "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Header references followed by entry references form the key in this order, and the group
     * bill copies each as its _id value.
     */
    private static final String[] HEAD_REFS = new String[]{"costaccount", "calorg", "period", "currency"};

    private static final String[] ENTRY_REFS = new String[]{"owner", "storageorgunit", "material", "stocktype"};

    /**
     * @param diffBillIdMap {"diffbillid": 标准成本差异单id}
     */
    public void createDiffGroupBill(Map<String, Set<Long>> diffBillIdMap) {
        // Only the diffbillid key is read; a missing or empty set returns without loading
        // anything.
        Set<Long> diffBillIds = diffBillIdMap.get("diffbillid");
        if (diffBillIds == null || diffBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] diffBills = BusinessDataServiceHelper.load("cal_stdcostdiffbill",
                "id,billno,bookdate,createtype,costaccount,calorg,period,currency,entryentity.owner,"
                        + "entryentity.storageorgunit,entryentity.material,entryentity.stocktype,entryentity.adjustamt,"
                        + "entryentity.groupdiffbillid," + String.join(",", prefix(DIFF_FIELDS)),
                new QFilter("id", "in", diffBillIds).toArray());
        Map<String, DynamicObject> groupBills = new LinkedHashMap<>(16);
        Map<String, List<DynamicObject>> groupEntries = new LinkedHashMap<>(16);
        for (DynamicObject diffBill : diffBills) {
            for (DynamicObject entry : diffBill.getDynamicObjectCollection("entryentity")) {
                // 已合并的分录不再合并
                if (entry.getLong("groupdiffbillid") != 0L) {
                    continue;
                }
                // Example: costaccount 1, calorg 2, period 3, currency 4, owner 5, storage org 6,
                // material 7 and stock type 8 give the key 1@2@3@4@5@6@7@8@.
                StringBuilder key = new StringBuilder();
                for (String ref : HEAD_REFS) {
                    key.append(diffBill.getLong(ref + "_id")).append('@');
                }
                for (String ref : ENTRY_REFS) {
                    key.append(entry.getLong(ref + "_id")).append('@');
                }
                // The first entry of a key creates the group bill from its bill and entry; later
                // entries only add to it.
                DynamicObject groupBill = groupBills.computeIfAbsent(key.toString(), k -> newGroupBill(diffBill, entry));
                // Null amounts count as zero.
                groupBill.set("adjustamt", groupBill.getBigDecimal("adjustamt").add(amt(entry, "adjustamt")));
                for (String field : DIFF_FIELDS) {
                    groupBill.set(field, groupBill.getBigDecimal(field).add(amt(entry, field)));
                }
                Date bookdate = diffBill.getDate("bookdate");
                // The group keeps the latest non-null book date among its source bills.
                if (bookdate != null && (groupBill.getDate("bookdate") == null || bookdate.after(groupBill.getDate("bookdate")))) {
                    groupBill.set("bookdate", bookdate);
                }
                // Uses the same key as groupBills, so both linked maps stay aligned for the
                // write-back below.
                groupEntries.computeIfAbsent(key.toString(), k -> new ArrayList<>(16)).add(entry);
            }
        }
        if (groupBills.isEmpty()) {
            return;
        }
        // Numbers are drawn after summing, per group in first-seen key order, and scoped by the
        // group's calorg id.
        for (DynamicObject groupBill : groupBills.values()) {
            groupBill.set("billno", BillNoHelper.getBillNo("cal_costdiffgroupbill", groupBill,
                    String.valueOf(groupBill.getLong("calorg_id"))));
        }
        // Saved before the write-back so getPkValue returns each group bill's id.
        SaveServiceHelper.save(groupBills.values().toArray(new DynamicObject[0]));
        for (Map.Entry<String, DynamicObject> item : groupBills.entrySet()) {
            Object groupBillId = item.getValue().getPkValue();
            for (DynamicObject entry : groupEntries.get(item.getKey())) {
                entry.set("groupdiffbillid", groupBillId);
            }
        }
        // Persists groupdiffbillid so these entries are skipped on the next run.
        SaveServiceHelper.save(diffBills);
    }

    private DynamicObject newGroupBill(DynamicObject diffBill, DynamicObject entry) {
        DynamicObject groupBill = BusinessDataServiceHelper.newDynamicObject("cal_costdiffgroupbill");
        for (String ref : HEAD_REFS) {
            groupBill.set(ref + "_id", diffBill.getLong(ref + "_id"));
        }
        for (String ref : ENTRY_REFS) {
            groupBill.set(ref + "_id", entry.getLong(ref + "_id"));
        }
        groupBill.set("createtype", diffBill.getString("createtype"));
        groupBill.set("billstatus", "C");
        groupBill.set("isvoucher", Boolean.FALSE);
        groupBill.set("adjustamt", BigDecimal.ZERO);
        for (String field : DIFF_FIELDS) {
            groupBill.set(field, BigDecimal.ZERO);
        }
        return groupBill;
    }

    private static BigDecimal amt(DynamicObject entry, String field) {
        BigDecimal value = entry.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static String[] prefix(String[] fields) {
        String[] result = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = "entryentity." + fields[i];
        }
        return result;
    }
}
