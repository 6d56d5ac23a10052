/*
 * Turns cost adjustment rows, each carrying its sub-entries as JSON, into one row per sub-entry.
 * doTransform first forces costelement and costsubelement to Long in the source layout, loads the
 * cost account type map, and reads the JSON handling mode parameter. Mode "A" expands the rows
 * inline into a new DataSet that uses the same layout. Any other value, including null, groups by
 * billid and hands the expansion to StdCostDiffBillJsonReduceFunction with the same suffix and
 * map, which applies the same field mapping. A null input is returned unchanged.
 */
package kd.fi.cal.business.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * description: 标准成本调整单json转行
 */
public class StdCostDiffBillJsonToRowTransform implements IDataTransform {

    /**
     * Suffix added to cost field names; it stays "_in" only when the constructor receives "2".
     */
    private String perQtyType = "_in";

    public StdCostDiffBillJsonToRowTransform(String perQtyType) {
        // Any value other than "2", including null, selects "_out".
        if ("2".equals(perQtyType)) {
            //入库数量
        } else {
            //出库数量
            this.perQtyType = "_out";
        }
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        if (srcData != null) {
            RowMeta rowMeta = srcData.getRowMeta();
            // Field names of the source layout, used to test each normalised JSON key and each
            // suffixed cost field.
            Set<String> srcFields = new HashSet<>(16);
            for (String field : rowMeta.getFieldNames()) {
                srcFields.add(field);
            }
            if (srcFields.contains("costsubelement")) {
                // The layout is changed in place before either path runs, so both the builder and
                // the reduce function see these two fields as Long.
                rowMeta.getField("costsubelement").setDataType(DataType.LongType);
            }
            if (srcFields.contains("costelement")) {
                rowMeta.getField("costelement").setDataType(DataType.LongType);
            }
            // Loaded once per call and shared by every output row on both paths.
            Map<Long, String> costAcctIdTypeMap = AccountingSysHelper.getCostAcctIdTypeMap(Collections.singleton("C"));
            String jsonDealModel = null;
            // The parameter is read inside its own new transaction, which the try block closes
            // before any row is processed.
            try (TXHandle handler = TX.requiresNew()) {
                jsonDealModel = CalDbParamServiceHelper.getString(CalDbParamConstant.STDCOSTDIFF_JSON_DEALMODEL, null);
            }
            // Only the exact text "A" selects the inline path.
            if ("A".equals(jsonDealModel)) {
                DataSetBuilder dataBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                for (Row row : srcData) {
                    // A row whose JSON is absent or parses to null yields no output rows.
                    String jsonData = row.getString("subentryentityjson");
                    JSONObject jsonObject = JSON.parseObject(jsonData);
                    if (jsonObject == null) {
                        continue;
                    }
                    // The presence of "data" is checked before the array is read, so a row without
                    // it is dropped rather than expanded.
                    Object data = jsonObject.get("data");
                    if (data == null) {
                        continue;
                    }
                    JSONArray valuesData = jsonObject.getJSONArray("data");
                    JSONArray indexData = jsonObject.getJSONArray("index");
                    // The "setnull" array from this optional JSON lists the fields to reset in
                    // every row expanded from this source row; names missing from the layout are
                    // ignored.
                    String noUpdateCalStr = row.getString("noupdatecalfields");
                    JSONObject noUpdateCalJsonObject = JSON.parseObject(noUpdateCalStr);
                    JSONArray noupdateFields = null;
                    if (noUpdateCalJsonObject != null) {
                        noupdateFields = noUpdateCalJsonObject.getJSONArray("setnull");
                    }

                    for (int index = 0; index < valuesData.size(); index++) {
                        JSONArray values = valuesData.getJSONArray(index);
                        // Steps run in a fixed order: copy, dealProCenter, setnull defaults, then
                        // JSON values, so a later write wins on the same field.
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
                        for (int i = 0; i < indexData.size(); i++) {
                            // Key i pairs with value i of each data row. "ddiff" becomes "diff",
                            // and the exact keys costelement and costsubelement are skipped before
                            // "_id" is removed anywhere and "sub_adjustamt" becomes "adjustamt";
                            // for example "unit_id" maps to "unit".
                            String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                            if ("costelement".equals(subEntryField)) {
                                continue;
                            }
                            if ("costsubelement".equals(subEntryField)) {
                                continue;
                            }
                            subEntryField = subEntryField.replace("_id", "");
                            subEntryField = subEntryField.replace("sub_adjustamt", "adjustamt");
                            Object value = values.get(i);

                            if ("id".equals(subEntryField)) {
                                // The sub-entry id is written to entryid, with 0L when null; the
                                // layout must contain entryid.
                                copyRowVals[rowMeta.getFieldIndex("entryid")] = value == null ? 0L : value;
                                continue;
                            }
                            //成本差异、实际成本、标准成本三个都要取此金额
                            if ("adjustamt".equals(subEntryField)) {

                                // Each cost field is written only if the layout has it with the
                                // current suffix, and a null amount is stored as zero.
                                if (srcFields.contains("costdiff" + this.perQtyType)) {
                                    copyRowVals[rowMeta.getFieldIndex("costdiff" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }

                                if (srcFields.contains("actualcost" + this.perQtyType)) {
                                    copyRowVals[rowMeta.getFieldIndex("actualcost" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }

                                if (srcFields.contains("standardcost" + this.perQtyType)) {
                                    copyRowVals[rowMeta.getFieldIndex("standardcost" + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                                }
                                if (value != null) {
                                    // value.toString() must parse as a number. With
                                    // "sub_adjustamt" = 10 and "adjustamt" = 5, the cost fields
                                    // end up holding 5 while the total reaches 15.
                                    totalAdjAmt = totalAdjAmt.add(new BigDecimal(value.toString()));
                                }
                                continue;
                            }

                            // An exact name match stores a null as 0L, while a suffixed match
                            // stores BigDecimal.ZERO; keys that match neither are ignored.
                            if (srcFields.contains(subEntryField)) {
                                copyRowVals[rowMeta.getFieldIndex(subEntryField)] = value == null ? 0L : value;
                            } else if (srcFields.contains(subEntryField + this.perQtyType)) {
                                copyRowVals[rowMeta.getFieldIndex(subEntryField + this.perQtyType)] = value == null ? BigDecimal.ZERO : value;
                            }
                        }

                        // The summed adjustment replaces any costdiff value set by the individual
                        // keys.
                        if (srcFields.contains("costdiff" + perQtyType)) {
                            copyRowVals[rowMeta.getFieldIndex("costdiff" + perQtyType)] = totalAdjAmt;
                        }
                        // Each element of the data array appends exactly one row.
                        dataBuilder.append(copyRowVals);
                    }

                }
                // The built set replaces srcData, and its rows use the layout that was modified
                // above.
                srcData = dataBuilder.build();
            } else {
                // Grouping by billid gives all rows of one bill to a single reduce call; the
                // output rows and layout match those of the inline path.
                srcData = srcData.groupBy(new String[]{"billid"}).reduceGroup(new StdCostDiffBillJsonReduceFunction(srcData.getRowMeta(), perQtyType,costAcctIdTypeMap));
            }
        }
        return srcData;
    }

    /**
     * Copies each field by position but puts a single space in the two JSON carrier fields, so
     * expanded rows do not repeat the payload.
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
     * Blank value by field type: zero for BigDecimal, Long and Integer, a single space for String,
     * and false for Boolean. Fields of any other type keep the source value.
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
