/*
 * Rewrites one text column of every row in a dataset and copies all other columns unchanged. The
 * "caldimensionstr" column holds a comma-separated list of field names. map replaces it with
 * "name:value" pairs taken from the same row: the "assist" id is turned into a name through
 * auxValueNameMap, and a "<name>number" column is used instead of the field when the layout has
 * one. Empty values print as nullstr, and a row whose list yields no pair gets "0". Output and
 * input share one layout, so getResultRowMeta returns sourceRowMeta.
 */
package kd.fi.cal.business.datacheck.funtion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

public class DealCaldimensionCheckFuncion extends MapFunction {

    private static final long serialVersionUID = 1L;
    private String nullstr;
    /**
     * Names keyed by the id held in the "assist" field; an id without an entry, or with an empty
     * name, prints nullstr.
     */
    private Map<Long,String> auxValueNameMap;

    public DealCaldimensionCheckFuncion(RowMeta sourceRowMeta,String nullstr,Map<Long,String> auxValueNameMap) {
        this.sourceRowMeta = sourceRowMeta;
        this.nullstr = nullstr;
        this.auxValueNameMap = auxValueNameMap;
    }

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Names of the input layout, used below to choose where each listed dimension is read
        // from; blank names are left out.
        Set<String> fieldNamesSet=new HashSet<>(16);
        String[] fieldNames=this.sourceRowMeta.getFieldNames();
        for (String fieldName:fieldNames){
            if(StringUtils.isNotEmpty(fieldName)){
                fieldNamesSet.add(fieldName);
            }
        }

        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        // Since the output layout is the input layout, each column lands at its own index; only
        // the caldimensionstr slot is overwritten later.
        for(String fieldName:this.sourceRowMeta.getFieldNames()){
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex]=row.get(fieldName);
        }
        int caldimensionstrIndex = resultRowMeta.getFieldIndex("caldimensionstr");
        String caldimensionstr = row.getString(caldimensionstrIndex);
        // Kept when the list is empty or names no field of this row.
        newRow[caldimensionstrIndex] = "0";
        if (StringUtils.isNotEmpty(caldimensionstr)) {
            // split drops trailing empty pieces and the isNotEmpty check skips inner ones, so
            // "material,,lot," acts as "material,lot".
            String[] caldimensionstrs = caldimensionstr.split(",");
            if (caldimensionstrs != null && caldimensionstrs.length > 0) {
                StringBuilder caldimensionsSb = new StringBuilder();
                for (String caldimension : caldimensionstrs) {
                    if (StringUtils.isNotEmpty(caldimension)) {
                        // When the layout lacks an "assist" field, this test fails and "assist"
                        // goes through the number and plain-field checks below; it is dropped if
                        // neither column exists.
                        if(fieldNamesSet.contains(caldimension) && "assist".equals(caldimension)){
                            int assistIndex = resultRowMeta.getFieldIndex("assist");
                            Long assistId = row.getLong(assistIndex);
                            //成本维度:名称,
                            caldimensionsSb.append(caldimension);
                            caldimensionsSb.append(":");
                            String valueStr = auxValueNameMap.get(assistId);
                            if(StringUtils.isNotEmpty(valueStr)){
                                caldimensionsSb.append(valueStr);
                                caldimensionsSb.append(",");
                            }else{
                                caldimensionsSb.append(this.nullstr);
                                caldimensionsSb.append(",");
                            }
                        }else {
                            // A companion "<name>number" column wins over the field itself; a name
                            // matching neither column adds nothing to the text.
                            String caldimensionNumber = caldimension+"number";
                            if(fieldNamesSet.contains(caldimensionNumber)){
                                //取number字段的值
                                //如果为空值,显示为空
                                int fieldIndex = resultRowMeta.getFieldIndex(caldimensionNumber);
                                // 获取值
                                Object value = row.get(fieldIndex);
                                String valueStr = value == null ? "" : String.valueOf(value);
                                //成本维度:number编码,
                                caldimensionsSb.append(caldimension);
                                caldimensionsSb.append(":");
                                if (StringUtils.isNotEmpty(valueStr)) {
                                    caldimensionsSb.append(valueStr);
                                    caldimensionsSb.append(",");
                                } else {
                                    caldimensionsSb.append(this.nullstr);
                                    caldimensionsSb.append(",");
                                }
                            }else if(fieldNamesSet.contains(caldimension)){
                                //没有number字段时取字段本身的值
                                //如果为空值,显示为空
                                int fieldIndex = resultRowMeta.getFieldIndex(caldimension);
                                // 获取值
                                Object value = row.get(fieldIndex);
                                String valueStr = value == null ? "" : String.valueOf(value);
                                //成本维度:值,
                                caldimensionsSb.append(caldimension);
                                caldimensionsSb.append(":");
                                if (StringUtils.isNotEmpty(valueStr)) {
                                    caldimensionsSb.append(valueStr);
                                    caldimensionsSb.append(",");
                                } else {
                                    caldimensionsSb.append(this.nullstr);
                                    caldimensionsSb.append(",");
                                }
                            }
                        }
                    }
                }
                // Strips the final comma. Example: "material,lot,assist" with materialnumber
                // "M01", lot null and assist id 5 named "Red" gives
                // "material:M01,lot:<nullstr>,assist:Red".
                if(caldimensionsSb.length()>0){
                    newRow[caldimensionstrIndex] = caldimensionsSb.substring(0, caldimensionsSb.length() - 1);
                }
            }
        }
        return newRow;
    }

}
