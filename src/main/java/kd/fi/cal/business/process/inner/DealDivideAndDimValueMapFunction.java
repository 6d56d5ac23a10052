/*
 * Copies each dataset row and fills in two text columns, dividevalue and caldimvalue, using
 * PreDimBuilder.appendValues and comma-separated field lists looked up by range id. A row with no
 * range takes its cost account's entry from accountAndEmptyRangeMap, and that replacement is also
 * written into calrange. Divide values are produced only for ranges in emptyRanges; for any other
 * range dividevalue is an empty string. The dimension list comes from rangeAndDimenSionStr, unless
 * the CostAccount returns a special dimension for the range, material and material group number.
 */
package kd.fi.cal.business.process.inner;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.model.CostAccount;

/**
 * 按行的核算范围填写划分依据值 dividevalue（仅空范围，其余为空串）与核算维度值 caldimvalue（每个值后接“_”）。
 * 核算维度优先取账簿的特殊核算维度（范围+物料/物料分组），否则取范围的核算维度；行上没有核算范围时取账簿的空范围
 */
public class DealDivideAndDimValueMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final Map<Long, CostAccount> costAccountMap;

    private final Set<Long> emptyRanges;

    private final Map<Long, Long> accountAndEmptyRangeMap;

    private final Map<Long, String> rangeAndDivideStr;

    private final Map<Long, String> rangeAndDimenSionStr;

    private final RowMeta rowMeta;

    public DealDivideAndDimValueMapFunction(Map<Long, CostAccount> costAccountMap, Set<Long> emptyRanges,
            Map<Long, Long> accountAndEmptyRangeMap, Map<Long, String> rangeAndDivideStr,
            Map<Long, String> rangeAndDimenSionStr, RowMeta rowMeta) {
        this.costAccountMap = costAccountMap;
        this.emptyRanges = emptyRanges;
        this.accountAndEmptyRangeMap = accountAndEmptyRangeMap;
        this.rangeAndDivideStr = rangeAndDivideStr;
        this.rangeAndDimenSionStr = rangeAndDimenSionStr;
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Every input column is copied. Because rowMeta is also the result meta, it must already
        // declare the dividevalue and caldimvalue columns written at the end.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        int acctIndex = rowMeta.getFieldIndex("costaccount", false);
        Long costAccountId = acctIndex < 0 ? null : row.getLong(acctIndex);
        Long rangeId = row.getLong("calrange");
        // Zero counts as no range. The account's mapped empty range replaces it, and that value
        // can itself be null when the account has no entry in the map.
        if ((rangeId == null || rangeId == 0L) && costAccountId != null) {
            rangeId = accountAndEmptyRangeMap.get(costAccountId);
            values[rowMeta.getFieldIndex("calrange")] = rangeId;
        }
        StringBuilder divide = new StringBuilder();
        if (emptyRanges.contains(rangeId)) {
            PreDimBuilder.appendValues(divide, rangeAndDivideStr.get(rangeId), field -> value(row, field));
        }
        String dims = rangeAndDimenSionStr.get(rangeId);
        CostAccount costAccount = costAccountId == null ? null : costAccountMap.get(costAccountId);
        Object material = value(row, "material");
        if (costAccount != null && rangeId != null && material != null) {
            String spDim = costAccount.getSpCaldimension(rangeId.toString(), material.toString(),
                    (String) value(row, "materialgrouplnum"));
            if (spDim != null) {
                // Only the text after the first '@' is used as the field list. With no '@',
                // indexOf returns -1, so substring(0) keeps the whole string.
                dims = spDim.substring(spDim.indexOf('@') + 1);
            }
        }
        StringBuilder dimValue = new StringBuilder();
        // This list is applied to every range, unlike the divide fields, so caldimvalue is filled
        // even for ranges outside emptyRanges.
        PreDimBuilder.appendValues(dimValue, dims, field -> value(row, field));
        values[rowMeta.getFieldIndex("dividevalue")] = divide.toString();
        values[rowMeta.getFieldIndex("caldimvalue")] = dimValue.toString();
        return values;
    }

    private Object value(Row row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.get(index);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
