/*
 * Expands each source row's sub-entry JSON into several output rows, one per element of its "data"
 * array, and sends them to the collector. Each output row starts as a copy of the source row and
 * passes through dealProCenter. It then has the fields listed under "setnull" in noupdatecalfields
 * reset to type defaults, and finally takes values from the JSON by matching each "index" key to a
 * field name. Adjustment amounts go to the suffixed cost fields, and costdiff ends up holding
 * their sum. The row meta given to the constructor serves as both the input layout and the result
 * layout.
 */
package kd.fi.cal.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StdCostDiffBillJsonReduceFunction extends ReduceGroupFunctionWithCollector {

    /**
     * Map from cost account id to type, passed unchanged to dealProCenter for every output row.
     */
    private final Map<Long,String> costAcctIdTypeMap;
    protected RowMeta rowMeta;
    /**
     * Suffix added to cost field names; the constructor argument always replaces this default.
     */
    private String perQtyType = "_in";

    public StdCostDiffBillJsonReduceFunction(RowMeta rowMeta, String perQtyType,Map<Long,String> costAcctIdTypeMap) {
        this.rowMeta = rowMeta;
        this.perQtyType = perQtyType;
        this.costAcctIdTypeMap = costAcctIdTypeMap;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // Field names of the layout, collected once per group so each JSON key can be checked
        // against them.
        Set<String> srcFields = new HashSet<>(16);
        for (String field : rowMeta.getFieldNames()) {
            srcFields.add(field);
        }
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String jsonData = row.getString("subentryentityjson");
            // A row whose JSON is absent, parses to null, or has no "data" array produces no
            // output at all.
            JSONObject jsonObject = JSON.parseObject(jsonData);
            if (jsonObject == null) {
                continue;
            }
            JSONArray valuesData = jsonObject.getJSONArray("data");
            if (valuesData == null) {
                continue;
            }
            JSONArray indexData = jsonObject.getJSONArray("index");
            // Optional JSON whose "setnull" array names the fields to blank in every row expanded
            // from this source row; names missing from the layout are skipped by the
            // getFieldIndex(..., false) check.
            String noUpdateCalStr = row.getString("noupdatecalfields");
            JSONObject noUpdateCalJsonObject = JSON.parseObject(noUpdateCalStr);
            JSONArray noupdateFields = null;
            if (noUpdateCalJsonObject != null) {
                noupdateFields = noUpdateCalJsonObject.getJSONArray("setnull");
            }

            for (int index = 0; index < valuesData.size(); index++) {
                JSONArray values = valuesData.getJSONArray(index);
                // The order of steps matters: copy, then dealProCenter, then the setnull defaults,
                // then the JSON values, so a later step overwrites an earlier one on the same
                // field.
                Object[] copyRowVals = copyRow(row, rowMeta);
                BalUpdatePluginHelper.dealProCenter(costAcctIdTypeMap, rowMeta, copyRowVals);
                if (noupdateFields != null) {
                    for (Object noUpdataFiel : noupdateFields) {
                        if (rowMeta.getFieldIndex(noUpdataFiel.toString(), false) >= 0) {
                            copyRowVals[rowMeta.getFieldIndex(noUpdataFiel.toString())] = getDefaultVal(row, rowMeta, noUpdataFiel.toString());
                        }
                    }
                }
                BigDecimal totalAdjAmt = BigDecimal.ZERO;
                for (int i = 0; i < indexData.size(); i++){
                    // Key i pairs with value i of each data row. Keys are normalised in steps:
                    // "ddiff" becomes "diff", and the exact keys costelement and costsubelement
                    // are skipped. After that, "_id" is removed wherever it appears and
                    // "sub_adjustamt" becomes "adjustamt", so "material_id" maps to the field
                    // "material".
                    String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                    if ("costelement".equals(subEntryField)) {
                        continue;
                    }
                    if ("costsubelement".equals(subEntryField)){
                        continue;
                    }
                    subEntryField = subEntryField.replace("_id", "");
                    subEntryField = subEntryField.replace("sub_adjustamt", "adjustamt");
                    Object value = values.get(i);

                    // The sub-entry id goes into entryid, with 0L when null; the layout must
                    // contain entryid or the lookup fails.
                    if ("id".equals(subEntryField)){
                        copyRowVals[rowMeta.getFieldIndex("entryid")] = value == null ? 0L : value;
                        continue;
                    }
                    //成本差异、实际成本、标准成本三个都要取此金额
                    if ("adjustamt".equals(subEntryField)) {
                        if (srcFields.contains("costdiff" + this.perQtyType)) {
                            copyRowVals[rowMeta.getFieldIndex("costdiff" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                        }

                        if (srcFields.contains("actualcost" + this.perQtyType)) {
                            copyRowVals[rowMeta.getFieldIndex("actualcost" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                        }

                        if (srcFields.contains("standardcost" + this.perQtyType)) {
                            copyRowVals[rowMeta.getFieldIndex("standardcost" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                        }
                        // Every adjustamt key adds to the running total. For example, if
                        // "sub_adjustamt" holds 10 and "adjustamt" holds 5, the three cost fields
                        // keep 5 from the later key while the total is 15.
                        if (value != null){
                            totalAdjAmt = totalAdjAmt.add(new BigDecimal(value.toString()));
                        }
                        continue;
                    }

                    // An exact field name takes priority over the suffixed name. A null value is
                    // stored as 0L for an exact match but as BigDecimal.ZERO for a suffixed match.
                    if (srcFields.contains(subEntryField)) {
                        copyRowVals[rowMeta.getFieldIndex(subEntryField)] = value == null ? 0L : value;
                    } else if (srcFields.contains(subEntryField + this.perQtyType)) {
                        copyRowVals[rowMeta.getFieldIndex(subEntryField + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                    }
                }

                // Once all keys are processed, costdiff is overwritten with the sum of every
                // adjustamt value, or zero when there were none.
                if (srcFields.contains("costdiff" + perQtyType)) {
                    copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = totalAdjAmt;
                }
                collector.collect(copyRowVals);
            }

        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Copies each field by position, but sets noupdatecalfields and subentryentityjson to a single
     * space so the output rows no longer carry the JSON text.
     */
    private Object[] copyRow(Row row, RowMeta rowMeta) {
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            if ("noupdatecalfields".equals(rowMeta.getFieldName(index))) {
                currRowVals[index] = " ";
            } else if ("subentryentityjson".equals(rowMeta.getFieldName(index))) {
                currRowVals[index] = " ";
            } else {
                currRowVals[index] = row.get(index);
            }
        }

        return currRowVals;
    }

    /**
     * Gives a blank value for a field based on its type: zero for BigDecimal, Long and Integer, a
     * single space for String, and false for Boolean. Any other type keeps the source row's value.
     */
    private Object getDefaultVal(Row row, RowMeta rowMeta, String fieldAlias) {
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }

        if (rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }

        if (rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }

        if (rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }

        if (rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = Boolean.FALSE;
        }
        return value;
    }
}
