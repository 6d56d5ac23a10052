/*
 * Checks, for each group of rows, that the adjustment amounts of completed source bills and target
 * bills balance. reduce walks the group once. It sums "adjustamt" separately for type "0" rows and
 * for all other types, builds a description of the bills it meets, and passes each completed row
 * on to the collector. When the absolute sums differ, it adds an ExceptionObj for
 * "cal_stdcostdiffbill" to the caller's result list. The check's findings therefore come back
 * through that list, not through the collected rows.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.datacheck.ExceptionObj;

public class DiffGroupBillDiffFunction extends ReduceGroupFunctionWithCollector {
    private RowMeta rowMeta;
    /**
     * Owned by the caller and only appended to here; it gathers one entry per unbalanced group.
     */
    List<ExceptionObj> result;

    public DiffGroupBillDiffFunction(RowMeta rowMeta, List<ExceptionObj> result) {
        this.rowMeta = rowMeta;
        this.result = result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Copies values by name in the result layout's field order, so output columns line up with
     * getResultRowMeta even if the input orders them differently.
     */
    private RowX getRowx(Row row) {
        RowX rowX;
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        rowX = new RowX(values);
        return rowX;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        BigDecimal sourceAdjustAmt = BigDecimal.ZERO;
        BigDecimal targetAdjustAmt = BigDecimal.ZERO;
        StringBuilder errorMsg = new StringBuilder();
        StringBuilder sourceMsg = new StringBuilder();
        // Only the first completed source row writes the header with organization, cost account
        // and period; later source rows add a shorter bill, material and amount text.
        boolean isFirst = true;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String type = row.getString("type");  //0是源单，其他是目标单
            Boolean isCompleted = row.getBoolean("iscompleted");
            // 只有已完工的才参与核对，否则忽略
            if (isCompleted) {
                BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
                if ("0".equals(type)) {
                    sourceAdjustAmt = sourceAdjustAmt.add(adjustAmt);
                    if (isFirst) {
                        // 核算组织：xxx，成本账簿：xxx，期间：xxx，源单【单据编号】源物料【物料编码】源单差异【xxx】
                        String msg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，期间：%3$s，源单【%4$s】源物料【%5$s】源单差异【%6$s】",
                                "DiffGroupBillDiffFunction_1", "fi-cal-business", new Object[0]),
                                row.getString("calorg"), row.getString("costaccount"),
                                row.getString("periodnumber"), row.getString("billno"),
                                row.getString("material"), adjustAmt);
                        sourceMsg.append(msg);
                        isFirst = false;
                    } else {
                        // 源单（单据编号：xxx）源物料（物料编码：xxx）源单差异（差异数值：xxx）
                        String msg = String.format(ResManager.loadKDString("源单（单据编号：%1$s）源物料（物料编码：%2$s）源单差异（差异数值：%3$s）",
                                "DiffGroupBillDiffFunction_22", "fi-cal-business", new Object[0]),
                                row.getString("billno"), row.getString("material"), adjustAmt);
                        sourceMsg.append(msg);
                    }
                } else {
                    targetAdjustAmt = targetAdjustAmt.add(adjustAmt);
                    // 目标单【xxx】目标物料【xxx】
                    String msg = String.format(ResManager.loadKDString("目标单【%1$s】目标物料【%2$s】",
                            "DiffGroupBillDiffFunction_3", "fi-cal-business", new Object[0]),
                            row.getString("billno"), row.getString("material"));
                    sourceMsg.append(msg);
                }
                // Collected whether or not the group balances; a mismatch is reported only through
                // result.
                RowX rowX = getRowx(row);
                collector.collect(rowX.values());
            }
        }
        // The signed target sum is kept for the message, since the comparison below uses absolute
        // values.
        BigDecimal sourceTargetAdjustAmt = targetAdjustAmt;
        // Comparing absolute sums means source -100 balances targets 60 and 40, and also a target
        // of +100; source -100 against target 90 does not.
        sourceAdjustAmt = sourceAdjustAmt.abs();
        targetAdjustAmt = targetAdjustAmt.abs();
        // When no completed row was seen the builder is empty, and a generic opening takes the
        // place of bill details.
        if (sourceMsg.length() < 5) {
            sourceMsg.setLength(0);
            // 源单与
            String msg = ResManager.loadKDString("源单与", "DiffGroupBillDiffFunction_5",
                    "fi-cal-business", new Object[0]);
            sourceMsg.append(msg);
        }
        // errorMsg is still empty at this point, so it always receives this text.
        if (errorMsg.length() < 5) {
            errorMsg.setLength(0);
            // 目标单
            String msg = ResManager.loadKDString("目标单", "DiffGroupBillDiffFunction_6",
                    "fi-cal-business", new Object[0]);
            errorMsg.append(msg);
        }
        if (sourceAdjustAmt.subtract(targetAdjustAmt).compareTo(BigDecimal.ZERO) != 0) {
            String msg;
            // The length here is that of the loaded DiffGroupBillDiffFunction_6 text, so the
            // wording chosen depends on it; the default text has three characters and selects the
            // message without an amount.
            if (errorMsg.length() == 3) {
                // 目标成本不一致。
                msg = ResManager.loadKDString("目标成本不一致。", "DiffGroupBillDiffFunction_7",
                        "fi-cal-business", new Object[0]);
            } else {
                // 目标成本“xx”不一致。
                msg = String.format(ResManager.loadKDString("目标成本“%1$s”不一致。",
                        "DiffGroupBillDiffFunction_8", "fi-cal-business", new Object[0]),
                        sourceTargetAdjustAmt);
            }
            errorMsg.append(msg);
            ExceptionObj exceptionObj = new ExceptionObj(0L, "cal_stdcostdiffbill");
            exceptionObj.setDescription(sourceMsg.append(errorMsg).toString());
            result.add(exceptionObj);
        }
    }
}
