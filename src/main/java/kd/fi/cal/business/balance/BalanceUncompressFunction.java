/*
 * Expands grouped cost balance rows so that each period that has a default sub-element row gets
 * one row for every configured cost element and sub-element pair. reduce buffers a group's rows
 * into three builders. It then cross joins the default sub-element periods with the element pairs,
 * left joins the stored amount rows by sub-element, and passes the result to calculateDataSet,
 * which spreads stored period ranges over single periods and fills gaps with zeros. getObjects
 * then adds quantities and dimension values from maps built while reading the group. The
 * withStdData flag, fixed in the constructor, picks the column sets used throughout.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 将压缩的余额数据按成本要素、子要素展开到各期间
 */
public class BalanceUncompressFunction extends ReduceGroupFunctionWithCollector {

    private static Log log = LogFactory.getLog(BalanceUncompressFunction.class);
    /**
     * Rows whose costsubelement equals this id supply the periods, quantities and fallback ids of
     * the expanded output. It is compared without a null check, so it must be set.
     */
    private Long                  defaultMatSubElementId; //默认子要素
    /**
     * Each array is appended as one row of subEleRowMeta, so it must hold the costelement id and
     * then the costsubelement id.
     */
    private List<Long[]>          elementIds; //要素子要素集合
    /**
     * Rows whose costaccount is not in this set are passed through unchanged and stop the
     * expansion of their group.
     */
    private Set<Long>             enableCalByElementCostAccountIds; // 启用要素成本科目
    /**
     * Column layout of both pass-through rows and expanded output rows; getResultRowMeta also
     * returns it.
     */
    private RowMeta               rowMeta;
    /**
     * Fields whose values come from the group's first enabled row and are repeated on every
     * expanded output row.
     */
    private Set<String>           dimFields;
    private boolean               withStdData;
    /**
     * oriDataRowMeta, oriDataField and calRowMeta are chosen together in the constructor from
     * withStdData and must stay aligned column by column.
     */
    private RowMeta               oriDataRowMeta;
    private String[]              oriDataField;
    private RowMeta               calRowMeta; //计算数据metadata

    /**
     * Names read from each input row. Position by position they fill oriDataRowMeta, where period,
     * endperiod and costsubelement become curperiod, curendperiod and curcostsubelement, so they
     * do not clash with the cross-joined columns.
     */
    private static String[] oriDataNoStdFields = new String[] {"id", "period", "endperiod", "costsubelement",
            "actualcost", "actualcost_in", "actualcost_out", "actualcost_bal"};
    private static String[] oriDataWithStdFields = new String[] {"id", "period", "endperiod", "costsubelement",
            "actualcost", "standardcost", "costdiff", "actualcost_in", "standardcost_in", "costdiff_in", "actualcost_out",
            "standardcost_out", "costdiff_out", "actualcost_bal", "standardcost_bal", "costdiff_bal"};

    /**
     * Columns taken from each default sub-element row: its period range and its four quantity
     * values. Each call builds a new instance.
     */
    private RowMeta periodWithQtyRowMeta(){
        RowMeta periodWithQtyRowMeta = new RowMeta(new Field[] {
                new Field("period", DataType.IntegerType), new Field("endperiod", DataType.IntegerType),
                new Field("baseqty", DataType.BigDecimalType), new Field("baseqty_in", DataType.BigDecimalType),
                new Field("baseqty_out", DataType.BigDecimalType), new Field("baseqty_bal", DataType.BigDecimalType) });
        return periodWithQtyRowMeta;
    }

    private RowMeta oriDataNoStdRowMeta(){
        RowMeta oriDataNoStdRowMeta = new RowMeta(new Field[] {
                new Field("id", DataType.LongType),
                new Field("curperiod", DataType.IntegerType), new Field("curendperiod", DataType.IntegerType),
                new Field("curcostsubelement", DataType.LongType),
                new Field("actualcost", DataType.BigDecimalType),
                new Field("actualcost_in", DataType.BigDecimalType), new Field("actualcost_out", DataType.BigDecimalType),
                new Field("actualcost_bal", DataType.BigDecimalType) });
        return oriDataNoStdRowMeta;
    }

    private String[] oriDataNoStdFields(){
        return oriDataNoStdFields;
    }

    /**
     * Layout of the rows built by calculateDataSet without standard cost: the cross-join period
     * and element keys plus the four actual cost amounts, in the order its append calls use.
     */
    private RowMeta calNoStdRowMeta(){
        RowMeta calNoStdRowMeta = new RowMeta(new Field[] { new Field("id", DataType.LongType),
                new Field("period", DataType.IntegerType), new Field("endperiod", DataType.IntegerType),
                new Field("costelement", DataType.LongType), new Field("costsubelement", DataType.LongType),
                new Field("actualcost", DataType.BigDecimalType),
                new Field("actualcost_in", DataType.BigDecimalType), new Field("actualcost_out", DataType.BigDecimalType),
                new Field("actualcost_bal", DataType.BigDecimalType) });
        return calNoStdRowMeta;
    }

    private RowMeta oriDataWithStdRowMeta(){
        RowMeta oriDataWithStdRowMeta = new RowMeta(new Field[] {
                new Field("id", DataType.LongType),
                new Field("curperiod", DataType.IntegerType), new Field("curendperiod", DataType.IntegerType),
                new Field("curcostsubelement", DataType.LongType),
                new Field("actualcost", DataType.BigDecimalType),
                new Field("standardcost", DataType.BigDecimalType), new Field("costdiff", DataType.BigDecimalType),
                new Field("actualcost_in", DataType.BigDecimalType),
                new Field("standardcost_in", DataType.BigDecimalType), new Field("costdiff_in", DataType.BigDecimalType),
                new Field("actualcost_out", DataType.BigDecimalType),
                new Field("standardcost_out", DataType.BigDecimalType), new Field("costdiff_out", DataType.BigDecimalType),
                new Field("actualcost_bal", DataType.BigDecimalType),
                new Field("standardcost_bal", DataType.BigDecimalType), new Field("costdiff_bal", DataType.BigDecimalType) });
        return oriDataWithStdRowMeta;
    }

    private String[] oriDataWithStdFields(){
        return oriDataWithStdFields;
    }

    /**
     * Same as calNoStdRowMeta, but with standard cost and cost difference columns after each
     * actual cost column. calculateDataSet appends values in exactly this order.
     */
    private RowMeta calWithStdRowMeta(){
        RowMeta calWithStdRowMeta = new RowMeta(new Field[] { new Field("id", DataType.LongType),
                new Field("period", DataType.IntegerType), new Field("endperiod", DataType.IntegerType),
                new Field("costelement", DataType.LongType), new Field("costsubelement", DataType.LongType),
                new Field("actualcost", DataType.BigDecimalType),
                new Field("standardcost", DataType.BigDecimalType), new Field("costdiff", DataType.BigDecimalType),
                new Field("actualcost_in", DataType.BigDecimalType),
                new Field("standardcost_in", DataType.BigDecimalType), new Field("costdiff_in", DataType.BigDecimalType),
                new Field("actualcost_out", DataType.BigDecimalType),
                new Field("standardcost_out", DataType.BigDecimalType), new Field("costdiff_out", DataType.BigDecimalType),
                new Field("actualcost_bal", DataType.BigDecimalType),
                new Field("standardcost_bal", DataType.BigDecimalType), new Field("costdiff_bal", DataType.BigDecimalType) });
        return calWithStdRowMeta;
    }

    /**
     * Two-column layout for the element pairs taken from elementIds.
     */
    private RowMeta subEleRowMeta(){
        RowMeta subEleRowMeta = new RowMeta(new Field[] {new Field("costelement", DataType.LongType),new Field("costsubelement", DataType.LongType) });
        return subEleRowMeta;
    }

    public BalanceUncompressFunction(Long defaultMatSubElementId,
                                     List<Long[]> elementIds,
                                     Set<Long> enableCalByElementCostAccountIds,
                                     RowMeta rowMeta,Set<String> dimFields,boolean withStdData) {
        this.defaultMatSubElementId=defaultMatSubElementId;
        this.elementIds=elementIds;
        this.enableCalByElementCostAccountIds=enableCalByElementCostAccountIds;
        this.rowMeta = rowMeta;
        this.dimFields=dimFields;
        this.withStdData=withStdData;

        if(withStdData){
            oriDataRowMeta=oriDataWithStdRowMeta();
            oriDataField=oriDataWithStdFields();
            calRowMeta=calWithStdRowMeta();
        }else{
            oriDataRowMeta=oriDataNoStdRowMeta();
            oriDataField=oriDataNoStdFields();
            calRowMeta=calNoStdRowMeta();
        }
    }

    /**
     * Handles one group. The pass-through check runs for each row, and default sub-element rows
     * feed both the period builder and the original builder. After the loop, the group is expanded
     * only if no row was passed through.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // Three builders: default sub-element periods with their quantities, every enabled row
        // renamed per oriDataRowMeta, and the configured element pairs.
        DataSetBuilder         periodWithQtyBuilder= Algo.create(this.getClass().getName()).createDataSetBuilder(periodWithQtyRowMeta());
        DataSetBuilder oriDataBuilder= Algo.create(this.getClass().getName()).createDataSetBuilder(oriDataRowMeta);
        DataSetBuilder subEleBuilder= Algo.create(this.getClass().getName()).createDataSetBuilder(subEleRowMeta());
        // notHandle records that a row was passed through. firstIt makes only the first enabled
        // row supply the dimension values.
        boolean  notHandle=false;
        boolean firstIt=true;
        Map<String,Object> dimValueMap=new HashMap<>(16);
        // Quantities are keyed by the period number joined to the field name, so period 3 stores
        // its inflow under "3baseqty_in".
        Map<String,BigDecimal> period2qtyMap=new HashMap<>(16);
        // Maps each period to the id of its default sub-element row; calculateDataSet uses it as
        // the id of zero rows.
        Map<Integer,Long> period2matBalIdMap=new HashMap<>(16);
        while (iterator.hasNext()) {
            Row row =iterator.next();
            Long costAccountid=row.getLong("costaccount");
            //排除未启用要素成本的数据
            if(!enableCalByElementCostAccountIds.contains(costAccountid)){
                // The row is emitted as it stands, in the result layout.
                collector.collect(getObjects(row,rowMeta.getFieldNames()));
                notHandle=true;
                continue;
            }
            if(firstIt){
                for(String dimField:dimFields){
                    dimValueMap.put(dimField,row.get(dimField));
                }
                firstIt=false;
            }
            Long costsubelement=row.getLong("costsubelement");
            int period=row.getInteger("period");
            //取默认子要素数量
            if(defaultMatSubElementId.compareTo(costsubelement)==0){
                // If a period has several default sub-element rows, the later row's id and
                // quantities replace the earlier ones in the maps, while each row still adds a
                // period row to the builder.
                period2matBalIdMap.put(period,row.getLong("id"));
                periodWithQtyBuilder.append(getObjects(row,periodWithQtyRowMeta().getFieldNames()));
                period2qtyMap.put(period+"baseqty",row.getBigDecimal("baseqty"));
                period2qtyMap.put(period+"baseqty_in",row.getBigDecimal("baseqty_in"));
                period2qtyMap.put(period+"baseqty_out",row.getBigDecimal("baseqty_out"));
                period2qtyMap.put(period+"baseqty_bal",row.getBigDecimal("baseqty_bal"));
            }
            // Every enabled row, whether default sub-element or not, becomes an original amount
            // row.
            oriDataBuilder.append(getObjects(row,oriDataField));
        }

        // Once any row of the group was passed through, the buffered enabled rows are neither
        // expanded nor emitted.
        if(notHandle){
            return;
        }
        // The pairs are added only when the group is expanded. An empty elementIds leaves the
        // cross join, and so the expanded output, empty.
        for(Long[] elementId:elementIds){
            subEleBuilder.append(elementId);
        }

        DataSet periodWithDataset=periodWithQtyBuilder.build();
        DataSet oriDataDataset=oriDataBuilder.build();
        DataSet subEleDataset=subEleBuilder.build();
        // The joins and the final collect run inside this context, so the derived data sets are
        // read while it is open.
        try (AlgoContext context = Algo.newContext()) {
            // Pairs each default sub-element period with each element pair, so two periods and
            // three pairs give six rows, all still without amounts.
            DataSet crossJoinDataSet=periodWithDataset.join(subEleDataset, JoinType.CROSS).select(periodWithQtyRowMeta().getFieldNames(),subEleRowMeta().getFieldNames()).finish();

            log.info("BalanceUncompressFunction dataSet getFieldNames==>{},oriDataDataset getFieldNames==>{}",crossJoinDataSet.getRowMeta().getFieldNames(),oriDataDataset.getRowMeta().getFieldNames());
            // The left join keeps cross rows for sub-elements that have no stored row, with null
            // cur columns. A sub-element stored for several ranges yields one joined row per
            // range.
            DataSet dataSet=crossJoinDataSet.join(oriDataDataset, JoinType.LEFT).on("costsubelement", "curcostsubelement")
                    .select(crossJoinDataSet.getRowMeta().getFieldNames(),oriDataDataset.getRowMeta().getFieldNames()).finish();
            dataSet=calculateDataSet(dataSet,period2matBalIdMap);

            // This local shadows the field and holds the grouped layout, which getObjects checks
            // before reading a column.
            RowMeta calRowMeta = dataSet.getRowMeta();
            for(Row row:dataSet){
                collector.collect(getObjects(row,rowMeta.getFieldNames(),period2qtyMap,dimValueMap,calRowMeta));
            }
        }
    }


    /**
     * Builds one output row in the result layout. Dimension fields come from the first enabled row
     * and quantity fields from the period's default sub-element row. Any other field comes from
     * the calculated row when it has that column; otherwise it is null and an error is logged.
     */
    private Object[] getObjects(Row row, String[] fieldNames,Map<String,BigDecimal> period2qtyMap,Map<String,Object> dimValueMap,RowMeta calRowMeta) {

        List<Object> values = new ArrayList<>(16);
        int period=row.getInteger("period");
        for (String fieldName : fieldNames) {
            if(dimValueMap.containsKey(fieldName)){
                values.add(dimValueMap.get(fieldName));
            }else if("baseqty".equals(fieldName)
                    ||"baseqty_in".equals(fieldName)
                    ||"baseqty_out".equals(fieldName)
                    ||"baseqty_bal".equals(fieldName)){
                // The key joins the period and the field name, matching how reduce stored it.
                values.add(period2qtyMap.get(period+fieldName));
            }else{
                if(calRowMeta.getFieldIndex(fieldName,false)>-1)
                    values.add(row.get(fieldName));
                else{
                    log.error("数据压缩未获取到值"+fieldName);
                    values.add(null);
                }

            }
        }
        return values.toArray();
    }

    /**
     * Turns each joined row into at most one period row, then sums duplicates by id, period,
     * endperiod and element keys. The result uses calRowMeta's columns.
     */
    private DataSet calculateDataSet(DataSet dataSet,Map<Integer,Long> period2matBalIdMap) {
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(calRowMeta);
        // Periods of a sub-element that one of its original rows covers, as "period#costsubelement".
        Set<String> coveredKeys = new HashSet<>(16);
        // The first pass reads a copy so that the second loop can still iterate dataSet itself.
        for (Row row : dataSet.copy()) {
            Integer curperiod = row.getInteger("curperiod");
            Integer curendperiod = row.getInteger("curendperiod");
            // Uses the same inside-range test as the second loop, so a key is recorded only where
            // some joined row will be output with amounts.
            if (curperiod != null && curendperiod != null && row.getInteger("period") >= curperiod && row.getInteger("endperiod") <= curendperiod) {
                coveredKeys.add(row.getInteger("period") + "#" + row.getLong("costsubelement"));
            }
        }
        for (Row row : dataSet) {
            // Expanded rows keep the id of the original row they came from, so all periods of one
            // stored range share that id and differ only by period.
            Long id = row.getLong("id");
            int period=row.getInteger("period");
            int endperiod=row.getInteger("endperiod");
            Integer curperiod= row.getInteger("curperiod");
            Integer curendperiod=row.getInteger("curendperiod");
            Long costelement=row.getLong("costelement");
            Long costsubelement=row.getLong("costsubelement");
            // A cross row that found no original row, or whose period range is not inside the
            // original row's range, becomes an all-zero row, unless another original row of the
            // sub-element covers the period. For an original row with curperiod 2 and
            // curendperiod 4, cross rows for periods 2 to 4 take amounts and period 5 gets zeros.
            if(curperiod== null || curendperiod==null || period<curperiod || endperiod>curendperiod) {
                if(coveredKeys.contains(period + "#" + costsubelement)){
                    continue;
                }
                // The zero row takes the id of the default sub-element row for the same period, so
                // the zero rows of one period merge into one.
                id=period2matBalIdMap.get(period);
                if(withStdData){
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    });
                }else{
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                    });
                }
                continue;
            }
            // The range's first period keeps all stored amounts. With actualcost 100, in 30, out
            // 10 and bal 120 stored for periods 2 to 4, period 2 gets 100, 30, 10 and 120.
            if(period==curperiod){
                if(withStdData){
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            row.getBigDecimal("actualcost"), row.getBigDecimal("standardcost"), row.getBigDecimal("costdiff"),
                            row.getBigDecimal("actualcost_in"), row.getBigDecimal("standardcost_in"), row.getBigDecimal("costdiff_in"),
                            row.getBigDecimal("actualcost_out"), row.getBigDecimal("standardcost_out"), row.getBigDecimal("costdiff_out"),
                            row.getBigDecimal("actualcost_bal"), row.getBigDecimal("standardcost_bal"), row.getBigDecimal("costdiff_bal")
                    });
                }else{
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            row.getBigDecimal("actualcost"), row.getBigDecimal("actualcost_in"),
                            row.getBigDecimal("actualcost_out"), row.getBigDecimal("actualcost_bal")
                    });
                }
            }else if (period > curperiod){
                // Later periods of the range carry the balance forward: in the example, periods 3
                // and 4 each get actualcost 120, in and out 0, and bal 120. Periods before
                // curperiod never reach this branch, because the test above sends them to zero
                // rows.
                if(withStdData){
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            row.getBigDecimal("actualcost_bal"), row.getBigDecimal("standardcost_bal"), row.getBigDecimal("costdiff_bal"),
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                            row.getBigDecimal("actualcost_bal"), row.getBigDecimal("standardcost_bal"), row.getBigDecimal("costdiff_bal")
                    });
                }else{
                    builder.append(new Object[]{id, period, endperiod, costelement, costsubelement,
                            row.getBigDecimal("actualcost_bal"), BigDecimal.ZERO,BigDecimal.ZERO,
                            row.getBigDecimal("actualcost_bal")
                    });
                }
            }
        }
        dataSet = builder.build();
        if(withStdData){
            // One cross row can match several original rows of the same sub-element, one per
            // stored range. The zero rows of those that don't cover it share one id above, so
            // summing by id, period and element keys leaves one row per period and element.
            dataSet=dataSet.groupBy(new String[] {"id", "period", "endperiod","costelement","costsubelement"})
                    .sum("actualcost").sum("standardcost").sum("costdiff")
                    .sum("actualcost_in").sum("standardcost_in").sum("costdiff_in")
                    .sum("actualcost_out").sum("standardcost_out").sum("costdiff_out")
                    .sum("actualcost_bal").sum("standardcost_bal").sum("costdiff_bal").finish();
        }else{
            dataSet=dataSet.groupBy(new String[] {"id", "period", "endperiod","costelement","costsubelement"})
                    .sum("actualcost")
                    .sum("actualcost_in")
                    .sum("actualcost_out")
                    .sum("actualcost_bal").finish();
        }
        return dataSet;
    }

    /**
     * Copies the named fields in order. It is used for pass-through rows and for filling the
     * builders in reduce.
     */
    private Object[] getObjects(Row row, String[] fieldNames) {

        List<Object> values = new ArrayList<>(16);
        for (String fieldName : fieldNames) {
            values.add(row.get(fieldName));
        }
        return values.toArray();
    }
    /**
     * The output layout is the layout passed to the constructor, for both passed-through and
     * expanded rows.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
