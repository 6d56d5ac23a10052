/*
 * Keeps or drops whole groups of rows depending on whether the source rows' occupied quantities
 * add up. reduce buffers the group and sums "occupiedqty" per "costrecordentryid" over the type
 * "0" rows. It emits every buffered row only when each sum equals that entry's "baseqty";
 * otherwise the group yields nothing.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ReduceGroupOccupiedQtyFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    public ReduceGroupOccupiedQtyFunction(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        // Rows are copied into arrays because the iterator is walked once and the keep-or-drop
        // decision is known only after the last row.
        List<Object[]> allRows = new ArrayList<>(16);
        // 源单记录ID -> [占用数量合计, 基本数量]
        Map<Long,BigDecimal[]> srcEntryQtyMap = new HashMap<>(16);

        int fieldCount = sourceRowMeta.getFieldCount();
        while (rows.hasNext()) {
            Row row = rows.next();
            Object[] rowData = new Object[fieldCount];
            for(int i=0;i<fieldCount;i++){
                rowData[i] = row.get(i);
            }
            allRows.add(rowData);
            // type 0-源单
            String type = row.getString("type");
            if("0".equals(type)){//源数据
                Long costrecordentryid = row.getLong("costrecordentryid");
                BigDecimal occupiedqty = row.getBigDecimal("occupiedqty");
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                occupiedqty = occupiedqty == null ?  BigDecimal.ZERO : occupiedqty;
                baseqty = baseqty == null ?  BigDecimal.ZERO : baseqty;

                BigDecimal[] qtyArr = srcEntryQtyMap.get(costrecordentryid);
                if(qtyArr == null){
                    // baseqty comes from the first source row of an entry; later rows for the same
                    // entry only add occupiedqty.
                    qtyArr = new BigDecimal[]{BigDecimal.ZERO,baseqty};
                    srcEntryQtyMap.put(costrecordentryid,qtyArr);
                }
                qtyArr[0]=qtyArr[0].add(occupiedqty);
            }
        }
        // compareTo ignores scale, so 5.00 equals 5. Example: entry 1001 with occupiedqty 3 and 2
        // and baseqty 5 passes. A group without type "0" rows has an empty map and is emitted
        // whole.
        boolean allMatch = true;
        for(BigDecimal[] qtyArr : srcEntryQtyMap.values()){
            //占用数量合计与基本数量不等，跳过
            if(qtyArr[0].compareTo(qtyArr[1]) != 0){
                allMatch = false;
                break;
            }
        }
        if(allMatch){//全部相等时收集该组所有行
            for (Object[] objects:allRows){
                collector.collect(objects);
            }
        }
    }
}
