/*
 * Turns each incoming charge-off row into exactly one output row, without filtering or combining
 * rows, and lays the values out in the order of the resultRowMeta passed to the constructor.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 核销生成序时簿记录
 */
public class BizGroupRecordChargeOffBuilderFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 2525074402074456656L;
    private RowMeta resultRowMeta;
    /**
     * Written as the second value of every output row.
     */
    private Long chargeOffBillSettingId = 0L;

    public BizGroupRecordChargeOffBuilderFunction(RowMeta rowMeta, RowMeta resultRowMeta, Long chargeOffBillSettingId) {
        // Sets the inherited sourceRowMeta field from the first argument.
        sourceRowMeta = rowMeta;
        this.resultRowMeta = resultRowMeta;
        this.chargeOffBillSettingId = chargeOffBillSettingId;
    }

    @Override
    public void reduce(Iterator<Row> input, Collector collector) {
        while (input.hasNext()) {
            Row in = input.next();
            Long bizbillentryid = in.getLong("bizbillentryid");
            // Builds 31 values, so resultRowMeta needs 31 fields in this order. The business entry
            // id fills positions 1, 7 and 15. Positions 3, 4 and 6 are fixed at true, "0" and "B",
            // and position 30 is a single space. The rest are copied by name, with isrework read
            // as a string.
            collector.collect(new Object[]{bizbillentryid,
                    chargeOffBillSettingId,
                    true,
                    "0",
                    in.getLong("bizbillid"),
                    "B",
                    bizbillentryid,
                    in.getString("billno"),
                    in.getLong("owner"),
                    in.getString("bizentityobject"),
                    in.getString("billstatus"),
                    in.getBoolean("invscheme.isinupdate"),
                    in.getBoolean("invscheme.isoutupdate"),
                    in.getString("calbilltype"),
                    in.getLong("bizbillentryid"),
                    in.getDate("bookdate"),
                    in.getLong("period"),
                    in.getDate("periodenddate"),
                    in.getLong("booktype"),
                    in.getBoolean("isingroup"),
                    in.getLong("calbillid"),
                    in.getLong("calentryid"),
                    in.getLong("costrecordentryid"),
                    in.getLong("costaccount"),
                    in.getLong("material"),
                    in.getBigDecimal("baseqty"),
                    in.getBigDecimal("weight"),
                    in.getString("accounttype"),
                    in.getString("isrework"),
                    " ",
                    in.getString("mulaccounttype")//核算类型集合
            });
        }

    }

    /**
     * Returns the meta given to the constructor unchanged.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

}
