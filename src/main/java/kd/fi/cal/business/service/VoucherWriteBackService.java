/*
 * The cost-record entry points choose a voucher type and all end in writeBack. writeBack sets that
 * type's flag, id and number on each cost record, recomputes isvoucher over every type and saves.
 * It then deletes or adds the cal_voucher rows for this voucher and these records.
 * costAdjustWriteBack works on its own and touches only isvoucher and voucherid of the adjustment
 * entries.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证回写服务：生成凭证（ope "1"）或删除凭证（ope "2"）后，回写成本记录、成本调整单的凭证标识、凭证id和凭证号，
 * 并维护成本记录与凭证的关系（cal_voucher）
 */
public class VoucherWriteBackService {

    /**
     * Only this value counts as creation; any other ope, not only "2", clears the fields and
     * deletes the relations.
     */
    private static final String CREATE_VOUCHER = "1";

    /** 凭证类型 -> 成本记录上的 已生成标识、凭证id、凭证号 字段 */
    private static final Map<String, String[]> TYPE_FIELDS = new HashMap<>(8);

    /** 生成凭证的操作 -> 凭证类型，其他操作按 A */
    private static final Map<String, String> OPR_TYPE = new HashMap<>(8);

    static {
        // writeBack relies on the array order: index 0 is the flag, 1 the voucher id and 2 the
        // voucher number.
        TYPE_FIELDS.put("A", new String[]{"isfivoucher", "fivoucherid", "fivouchernum"});
        TYPE_FIELDS.put("B", new String[]{"istempvoucher", "tempvoucherid", "tempvouchernum"});
        TYPE_FIELDS.put("C", new String[]{"isdischargevoucher", "dischargevoucherid", "dischargevouchernum"});
        TYPE_FIELDS.put("D", new String[]{"iscostcarryover", "carryovervoucherid", "carryovervouchernum"});
        TYPE_FIELDS.put("E", new String[]{"isfeevoucher", "feevoucherid", "feevouchernum"});
        OPR_TYPE.put("generatevoucher", "A");
        OPR_TYPE.put("generatetempvoucher", "B");
        OPR_TYPE.put("generatedischargevoucher", "C");
        OPR_TYPE.put("generatecarryovervoucher", "D");
        OPR_TYPE.put("generatefeevoucher", "E");
    }

    /**
     * 成本记录凭证回写，凭证类型取凭证跟踪记录的生成操作
     */
    public void costRecordWriteBack(String ope, Set<Long> costRecordIds, Long voucherId, String voucherNum) {
        // The cost record ids double as the source bill ids for the tracker lookup.
        writeBack(ope, costRecordIds, voucherId, voucherNum, getVoucherType(voucherId, costRecordIds));
    }

    /**
     * 按给定凭证类型修复成本记录的凭证回写
     */
    public void repairCostRecordWriteBack(String ope, Set<Long> costRecordIds, Long voucherId, String voucherNum,
                                          String voucherType) {
        // A type with no TYPE_FIELDS entry makes writeBack return without changing anything.
        writeBack(ope, costRecordIds, voucherId, voucherNum, voucherType == null ? "A" : voucherType);
    }

    /**
     * 应付单凭证回写到本次核销拆出的成本记录（成本记录id -> 采购入库单id）
     */
    public void fiApWriteBackSpCostRecIds(String ope, Set<Long> apBillIds, Long voucherId, String voucherNum,
                                          Map<Long, Long> costRecIdPurInIdMap) {
        // Nothing is written when no cost records were split out.
        if (costRecIdPurInIdMap == null || costRecIdPurInIdMap.isEmpty()) {
            return;
        }
        // Records come from the map's keys, while the voucher type is looked up with the payable
        // bill ids as the source bills.
        Set<Long> costRecordIds = new HashSet<>(costRecIdPurInIdMap.keySet());
        writeBack(ope, costRecordIds, voucherId, voucherNum, getVoucherType(voucherId, apBillIds));
    }

    /**
     * 成本调整单凭证回写
     */
    public void costAdjustWriteBack(String ope, Set<Long> costAdjustIds, Long voucherId, String voucherNum) {
        if (costAdjustIds == null || costAdjustIds.isEmpty()) {
            return;
        }
        boolean create = CREATE_VOUCHER.equals(ope);
        DynamicObject[] adjustBills = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id,isvoucher,voucherid",
                new QFilter("id", "in", costAdjustIds).toArray());
        for (DynamicObject adjustBill : adjustBills) {
            adjustBill.set("isvoucher", create);
            // On deletion the id becomes 0 rather than null.
            adjustBill.set("voucherid", create ? voucherId : 0L);
        }
        SaveServiceHelper.save(adjustBills);
    }

    private String getVoucherType(Long voucherId, Set<Long> sourceBillIds) {
        String voucherType = "A";
        // With no source ids the tracker is not queried and type A is used.
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return voucherType;
        }
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "opr", new QFilter[]{
                new QFilter("voucherid", "=", voucherId), new QFilter("sourcebillid", "in", sourceBillIds)})) {
            // When several tracker rows match, the last one read decides; an unknown opr falls
            // back to A. Example: opr generatefeevoucher gives E.
            voucherType = OPR_TYPE.getOrDefault(row.getString("opr"), "A");
        }
        return voucherType;
    }

    private void writeBack(String ope, Set<Long> costRecordIds, Long voucherId, String voucherNum, String voucherType) {
        String[] fields = TYPE_FIELDS.get(voucherType);
        if (costRecordIds == null || costRecordIds.isEmpty() || fields == null) {
            return;
        }
        boolean create = CREATE_VOUCHER.equals(ope);
        // Every type's flag is loaded, not just the target type's, because isvoucher is recomputed
        // from all of them.
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", "id,isvoucher,"
                + "isfivoucher,fivoucherid,fivouchernum,istempvoucher,tempvoucherid,tempvouchernum,"
                + "isdischargevoucher,dischargevoucherid,dischargevouchernum,"
                + "iscostcarryover,carryovervoucherid,carryovervouchernum,isfeevoucher,feevoucherid,feevouchernum",
                new QFilter("id", "in", costRecordIds).toArray());
        for (DynamicObject record : records) {
            // Creation sets the flag to true and writes the voucher id and number; deletion sets
            // false, 0 and null.
            record.set(fields[0], create);
            record.set(fields[1], create ? voucherId : 0L);
            record.set(fields[2], create ? voucherNum : null);
            // Example: a record with istempvoucher true that loses its A voucher gets isfivoucher
            // false but keeps isvoucher true.
            boolean isVoucher = false;
            for (String[] typeFields : TYPE_FIELDS.values()) {
                isVoucher = isVoucher || record.getBoolean(typeFields[0]);
            }
            record.set("isvoucher", isVoucher);
        }
        SaveServiceHelper.save(records);

        // The filter is scoped to this voucher and these records, so relations to other vouchers
        // stay.
        QFilter voucherF = new QFilter("voucherid", "=", voucherId);
        voucherF.and("costrecordid", "in", costRecordIds);
        if (!create) {
            DeleteServiceHelper.delete("cal_voucher", voucherF.toArray());
            return;
        }
        // Pairs that already exist are skipped, so repeating a creation does not duplicate
        // relation rows.
        Set<Long> existIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_voucher", "costrecordid", voucherF.toArray())) {
            existIds.add(row.getLong("costrecordid"));
        }
        List<DynamicObject> relations = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            Long costRecordId = record.getLong("id");
            if (existIds.contains(costRecordId)) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
            relation.set("voucherid", voucherId);
            relation.set("costrecordid", costRecordId);
            // Type and source both get the resolved type code.
            relation.set("vouchertype", voucherType);
            relation.set("vouchersource", voucherType);
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
