/*
 * Reduces one group of rows. Rows from entities other than im_adjustbill pass through unchanged.
 * Adjust bill rows are split into outbound entries keyed by business bill entry id and inbound
 * entries keyed by source entry id. If any outbound entry and a linked inbound entry differ in
 * material, dimension string or dimension values, every adjust bill row in the group is emitted
 * with needgen true. Otherwise they are emitted with needgen false only when isHasExcludeBillExt
 * is set, and left out of the output if it is not.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 调整单出库分录与对应入库分录核算维度不一致的标记为需要生成，一致的不生成
 */
public class SameDimNotGenFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4652289853529336515L;

    private final RowMeta rowMeta;
    /**
     * Decides whether adjust bill rows with matching dimensions are still emitted, marked needgen
     * false, or dropped from the output.
     */
    private final boolean isHasExcludeBillExt;

    public SameDimNotGenFunction(RowMeta rowMeta, boolean isHasExcludeBillExt) {
        this.rowMeta = rowMeta;
        this.isHasExcludeBillExt = isHasExcludeBillExt;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {

        // 单据是否存在核算维度不一致的分录
        Iterator<RowX> iterator = iter.iterator();
        // 出库分录，按业务单据分录id分组
        Map<Long, List<RowX>> srcBizBillEntryIdRowMap = new HashMap<>(16);
        // 入库分录，按来源单据分录id分组
        Map<Long, List<RowX>> tgtBizBillEntryIdRowMap = new HashMap<>(16);

        // 只处理im_adjustbill行，其余直接输出
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntity = row.getString(rowMeta.getFieldIndex("bizentityobject"));
            if (!"im_adjustbill".equals(bizEntity)) {
                collector.collect(row);
                continue;
            }
            // 出库分录
            if ("OUT".equals(row.getString(rowMeta.getFieldIndex("calbilltype")))) {
                Long srcBillEntryId = row.getLong(rowMeta.getFieldIndex("bizbillentryid"));
                List<RowX> rows = srcBizBillEntryIdRowMap.computeIfAbsent(srcBillEntryId, k -> new ArrayList<>(16));
                rows.add(row);
            } else {
                // 入库分录，按来源分录关联出库分录
                Long srcBillEntryId = row.getLong(rowMeta.getFieldIndex("srcbillentryid"));
                List<RowX> rows = tgtBizBillEntryIdRowMap.computeIfAbsent(srcBillEntryId, k -> new ArrayList<>(16));
                rows.add(row);
            }
        }

        boolean hasDiffDimEntry = false;
        for (Map.Entry<Long, List<RowX>> entry : srcBizBillEntryIdRowMap.entrySet()) {
            // The outbound entry id, looked up against the inbound rows' source entry ids.
            Long bizBillId = entry.getKey();
            List<RowX> srcRows = entry.getValue();
            // 核算维度不一致的条件 : 1、物料不一致;2、核算维度不一致;3、核算维度值不一致
            for (RowX srcRow : srcRows) {
                String srcCalDimValue = getCalDimValue(srcRow);
                String srcCalDimStr = srcRow.getString(rowMeta.getFieldIndex("caldimensionstr"));
                srcCalDimStr = srcCalDimStr == null ? "" : srcCalDimStr;
                // 对应的入库分录
                List<RowX> rows = tgtBizBillEntryIdRowMap.get(bizBillId);
                // An outbound entry with no linked inbound entry never counts as differing.
                if (rows == null || rows.isEmpty()) {
                    continue;
                }

                Long srcMatId = srcRow.getLong(rowMeta.getFieldIndex("material"));
                for (RowX tgtRow : rows) {
                    Long tgtMatId = tgtRow.getLong(rowMeta.getFieldIndex("material"));

                    // 物料不一致视为核算维度不一致
                    if (srcMatId.compareTo(tgtMatId) != 0) {
                        hasDiffDimEntry = true;
                        break;
                    }

                    String tgtCalDimStr = tgtRow.getString(rowMeta.getFieldIndex("caldimensionstr"));
                    tgtCalDimStr = tgtCalDimStr == null ? "" : tgtCalDimStr;
                    String tgtCalDimValue = getCalDimValue(tgtRow);

                    // Both the dimension field list and the joined values must match; with "f1,f2"
                    // as the string, values 7 and 9 on one side and 7 and 8 on the other differ.
                    if (!(srcCalDimStr.equals(tgtCalDimStr) && srcCalDimValue.equals(tgtCalDimValue))) {
                        hasDiffDimEntry = true;
                        break;
                    }
                }
                // One mismatch is enough to mark the whole group, so the first one found ends both
                // loops.
                if (hasDiffDimEntry) {
                    break;
                }
            }
            if (hasDiffDimEntry) {
                break;
            }
        }

        // 标识需要生成的和不需要生成的
        if (hasDiffDimEntry) {
            collect(collector, srcBizBillEntryIdRowMap, tgtBizBillEntryIdRowMap, Boolean.TRUE);
        } else if (isHasExcludeBillExt) {
            collect(collector, srcBizBillEntryIdRowMap, tgtBizBillEntryIdRowMap, Boolean.FALSE);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output keeps the input schema, so the input must already contain the needgen field that
        // collect writes.
        return rowMeta;
    }

    /**
     * Field names come from the row's own caldimensionstr after trimming commas, and empty names
     * between commas are skipped. Each value is appended followed by "#", a null value as "null",
     * so values 7 and 9 give "7#9#".
     */
    private String getCalDimValue(RowX srcRow) {
        String calDimValue = "";
        StringBuilder dimValueSb = new StringBuilder();
        String calDimStr = srcRow.getString(rowMeta.getFieldIndex("caldimensionstr"));
        if (StringUtils.isNotEmpty(calDimStr)) {
            String[] calDims = CommonUtils.trimComma(calDimStr).split(",");
            for (String calDim : calDims) {
                if (StringUtils.isNotEmpty(calDim)) {
                    dimValueSb.append(srcRow.get(rowMeta.getFieldIndex(calDim))).append("#");
                }
            }
        }
        calDimValue = dimValueSb.toString();
        return calDimValue;
    }

    /**
     * Outbound rows are emitted before inbound rows, and needgen is overwritten on each row in
     * place.
     */
    private void collect(Collector collector, Map<Long, List<RowX>> srcBizBillEntryIdRowMap,
        Map<Long, List<RowX>> tgtBizBillEntryIdRowMap, Boolean needGen) {
        for (List<RowX> rows : srcBizBillEntryIdRowMap.values()) {
            for (RowX row : rows) {
                row.set(rowMeta.getFieldIndex("needgen"), needGen);
                collector.collect(row);
            }
        }
        for (List<RowX> rows : tgtBizBillEntryIdRowMap.values()) {
            for (RowX row : rows) {
                row.set(rowMeta.getFieldIndex("needgen"), needGen);
                collector.collect(row);
            }
        }
    }

}
