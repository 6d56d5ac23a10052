/*
 * Passes a group's rows through with their values unchanged, reading each column by name, but only
 * when the group contains at least one source row (type 0) and at least one row of another type;
 * otherwise the group emits nothing.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class BizGroupRecordBuilderStatusFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    /**
     * The given meta is returned as the output schema, so its fields must line up with the order
     * of getCurrentRow's array.
     */
    public BizGroupRecordBuilderStatusFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        List<Object[]> result = new ArrayList<>(4);
        // 有的核算维度是核算失败的，这样单据就只有一个方向的数量，则不进行汇总
        boolean hasSrc = false;
        boolean hasDest = false;

        while (iterator.hasNext()) {
            Row row = iterator.next();
            String type = row.getString("type");
            if ("0".equals(type)) {
                hasSrc = true;
            } else {
                hasDest = true;
            }
            Object[] values = getCurrentRow(row);
            result.add(values);
        }

        // If every row is a source row, or every row is a destination row, the buffered rows are
        // discarded.
        if (hasSrc && hasDest) {
            for (Object[] objects : result) {
                collector.collect(objects);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Copies all 26 columns by name. Unlike the builder, occupiedqty, weight and groupno come from
     * the input rather than being derived here.
     */
    private Object[] getCurrentRow(Row row) {
        Object[] values = new Object[]{row.getLong("id"), row.getLong("groupsetting")
                , row.getBoolean("iscompleted")
                , row.getString("costcolumn")
                , row.getString("costfields")
                , row.getString("groupvalue")
                , row.getString("type")
                , row.getLong("bizbillid")
                , row.getString("billno")
                , row.getLong("booktype")
                , row.getBoolean("isingroup")
                , row.getLong("calbillid")
                , row.getLong("calentryid")
                , row.getLong("costrecordentryid")
                , row.getLong("costaccount")
                , row.getLong("material")

                , row.getDate("bookdate")
                , row.getLong("period")
                , row.getDate("periodenddate")
                , row.getBigDecimal("baseqty")
                , row.getBigDecimal("occupiedqty")
                , row.getBigDecimal("weight")
                , row.getLong("groupno")
                , row.getBoolean("isbeforeperiod")

                , row.getString("groupid")
                , row.getString("billstatus")};
        return values;
    }
}
