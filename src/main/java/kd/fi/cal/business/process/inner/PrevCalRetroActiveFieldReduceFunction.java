/*
 * Algorithm-platform group reducer that copies every row of a group into the result layout and
 * fills an added "ratio" column. The ratio is the row's baseqty divided by the group's total
 * baseqty. Rows are buffered in a first pass to compute the total, then ratios are assigned in a
 * second pass.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 算法平台分组处理函数
 */
public class PrevCalRetroActiveFieldReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public PrevCalRetroActiveFieldReduceFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = new ArrayList<>();
        BigDecimal totalQty = BigDecimal.ZERO;
        while(iterator.hasNext()) {
            Row row = iterator.next();
            // getResultRowMeta builds a fresh RowMeta on each call, and here it is called once per
            // row.
            Object[] newRow= new Object[this.getResultRowMeta().getFieldCount()];

            String[] fieldNames = this.rowMeta.getFieldNames();
            for(String fieldName: fieldNames) {
                int fieldIndex = this.getResultRowMeta().getFieldIndex(fieldName);
                newRow[fieldIndex] =  row.get(fieldName);
            }
            // A null baseqty counts as zero both in the total and in the row's own ratio.
            BigDecimal baseqty = row.getBigDecimal(this.rowMeta.getFieldIndex("baseqty"));
            if(null == baseqty) {
                baseqty = BigDecimal.ZERO;
            }
            totalQty = totalQty.add(baseqty);

            resultList.add(newRow);
        }


        for(Object[] newRow: resultList) {
            int baseqtyIndex = this.getResultRowMeta().getFieldIndex("baseqty");
            BigDecimal baseqty = (BigDecimal) newRow[baseqtyIndex];
            if(null == baseqty) {
                baseqty = BigDecimal.ZERO;
            }
            BigDecimal ratio = BigDecimal.ONE;
            // Example: baseqty 2 and 6 give total 8 and ratios 0.25 and 0.75, rounded half-up to
            // 10 decimals. A zero total, including positive and negative quantities cancelling
            // out, leaves every ratio at 1.
            if((null != totalQty) && totalQty.compareTo(BigDecimal.ZERO) != 0) {
                ratio = baseqty.divide(totalQty, 10, BigDecimal.ROUND_HALF_UP);
            }
            int ratioIndex = this.getResultRowMeta().getFieldIndex("ratio");
            newRow[ratioIndex] = ratio;
        }

        return resultList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout is the input fields in their original order, with "ratio" appended as
        // the last column.
        kd.bos.algo.Field[] fields = this.rowMeta.getFields();
        kd.bos.algo.Field[] resultFields = new kd.bos.algo.Field[fields.length + 1];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);

        resultFields[resultFields.length-1] = new kd.bos.algo.Field("ratio", DataType.BigDecimalType);

        return new RowMeta(resultFields);
    }
}
