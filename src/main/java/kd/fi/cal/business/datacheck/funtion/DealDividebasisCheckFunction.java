/*
 * Formats the "dividebasisstr" column of each row for display and passes every other column
 * through unchanged. The column arrives as a comma-separated list of field names and leaves as
 * "name:value" pairs joined by commas, each value read from the same row. The "assist" field is
 * read through the id-to-name map; other fields are read through their "<name>number" column when
 * the layout has one, and otherwise through the field itself. Null or empty values become nullstr,
 * and "0" stands in when no pair is produced. The result layout is sourceRowMeta unchanged.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

public class DealDividebasisCheckFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Printed after "name:" whenever the value found for a field is null or empty.
     */
    private String nullstr;
    private Map<Long, String> auxValueNameMap;

    public DealDividebasisCheckFunction(RowMeta sourceRowMeta, String nullstr, Map<Long, String> auxValueNameMap) {
        this.sourceRowMeta = sourceRowMeta;
        this.nullstr = nullstr;
        this.auxValueNameMap = auxValueNameMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Rebuilt on every call from sourceRowMeta; it decides whether a listed name, or its
        // "number" companion, exists in the row.
        Set<String> fieldNamesSet = new HashSet<>(16);
        String[] fieldNames = this.sourceRowMeta.getFieldNames();
        for (String fieldName : fieldNames) {
            if (StringUtils.isNotEmpty(fieldName)) {
                fieldNamesSet.add(fieldName);
            }
        }

        RowMeta resultRowMeta = getResultRowMeta();
        // Same width and order as the input because getResultRowMeta returns sourceRowMeta.
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        for (String fieldName : this.sourceRowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }
        int dividebasisstrIndex = resultRowMeta.getFieldIndex("dividebasisstr");
        // Read by index from the input row; the index fits there because both layouts are the same
        // object.
        String dividebasisstr = row.getString(dividebasisstrIndex);
        // Default output when the list is empty, holds only commas, or names no field present in
        // the layout.
        newRow[dividebasisstrIndex] = "0";
        if (StringUtils.isNotEmpty(dividebasisstr)) {
            // Empty pieces from doubled or trailing commas are skipped by the isNotEmpty check
            // inside the loop.
            String[] dividebasisFields = dividebasisstr.split(",");
            if (dividebasisFields != null && dividebasisFields.length > 0) {
                StringBuilder dividebasisSb = new StringBuilder();
                for (String dividebasis : dividebasisFields) {
                    if (StringUtils.isNotEmpty(dividebasis)) {
                        // The id in "assist" is shown as its name from auxValueNameMap, not as a
                        // number.
                        if (fieldNamesSet.contains(dividebasis) && "assist".equals(dividebasis)) {
                            int assistIndex = resultRowMeta.getFieldIndex("assist");
                            Long assistId = row.getLong(assistIndex);
                            //字段名:名称,
                            dividebasisSb.append(dividebasis);
                            dividebasisSb.append(":");
                            String valueStr = auxValueNameMap.get(assistId);
                            if (StringUtils.isNotEmpty(valueStr)) {
                                dividebasisSb.append(valueStr);
                                dividebasisSb.append(",");
                            } else {
                                dividebasisSb.append(this.nullstr);
                                dividebasisSb.append(",");
                            }
                        } else {
                            String dividebasisNumber = dividebasis + "number";
                            // Example: basis "material" with a "materialnumber" column prints
                            // "material:" plus that number; without that column, the "material"
                            // value itself is printed, and with neither column nothing is added.
                            if (fieldNamesSet.contains(dividebasisNumber)) {
                                //取number字段的值
                                //如果为空值,显示为空
                                int fieldIndex = resultRowMeta.getFieldIndex(dividebasisNumber);
                                // 获取值
                                Object value = row.get(fieldIndex);
                                String valueStr = value == null ? "" : String.valueOf(value);
                                //字段名:number编码,
                                dividebasisSb.append(dividebasis);
                                dividebasisSb.append(":");
                                if (StringUtils.isNotEmpty(valueStr)) {
                                    dividebasisSb.append(valueStr);
                                    dividebasisSb.append(",");
                                } else {
                                    dividebasisSb.append(this.nullstr);
                                    dividebasisSb.append(",");
                                }
                            } else if (fieldNamesSet.contains(dividebasis)) {
                                //没有number字段时取字段本身的值
                                //如果为空值,显示为空
                                int fieldIndex = resultRowMeta.getFieldIndex(dividebasis);
                                // 获取值
                                Object value = row.get(fieldIndex);
                                String valueStr = value == null ? "" : String.valueOf(value);
                                //字段名:值,
                                dividebasisSb.append(dividebasis);
                                dividebasisSb.append(":");
                                if (StringUtils.isNotEmpty(valueStr)) {
                                    dividebasisSb.append(valueStr);
                                    dividebasisSb.append(",");
                                } else {
                                    dividebasisSb.append(this.nullstr);
                                    dividebasisSb.append(",");
                                }
                            }
                        }
                    }
                }
                // Cuts the trailing comma, so "a:1,b:2," becomes "a:1,b:2"; the length check keeps
                // "0" when nothing was appended.
                if (dividebasisSb.length() > 0) {
                    newRow[dividebasisstrIndex] = dividebasisSb.substring(0, dividebasisSb.length() - 1);
                }
            }
        }
        return newRow;
    }
}
