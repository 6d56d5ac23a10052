/*
 * Turns stored encodings into readable text for calculation checks. One method rewrites a
 * comma-separated list of field:value pairs into display-name:value pairs using entity metadata.
 * The other resolves flexible auxiliary property ids into names in three query stages, in order:
 * the stored JSON per auxiliary id, then the type names and value sources per JSON key, then the
 * value names per source entity. It then assembles the text for each requested id. Neither method
 * keeps state between calls.
 */
package kd.fi.cal.business.datacheck.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

public class CalOutBalanceHelper {
    private static final Log logger = LogFactory.getLog(CalOutBalanceHelper.class);
    /**
     * Returns an empty string for empty input or for "0", and drops pairs whose field name is not
     * a property of entitytype. For example, with nullstr "-", the input "org:100,material:null"
     * gives "<org display name>:100;<material display name>:-;". A pair such as "org:" splits to a
     * single element, so only the name and colon are written, with no value and no semicolon.
     */
    public static String parseCaldimensionDisplay(String caldimensionstr, MainEntityType entitytype, String nullstr){
        // 核算维度数据显示
        StringBuilder caldimensionSb = new StringBuilder();
        if(StringUtils.isNotEmpty(caldimensionstr) && !"0".equals(caldimensionstr)){
            String[] caldimensionsAll = caldimensionstr.split(",");
            if(caldimensionsAll != null && caldimensionsAll.length > 0){
                for (String caldimensions : caldimensionsAll) {
                    if(StringUtils.isEmpty(caldimensions)){
                        continue;
                    }
                    // Only the first two colon-separated parts are read; any further parts are
                    // ignored.
                    String[] caldimensionvs = caldimensions.split(":");
                    if(null != caldimensionvs && caldimensionvs.length != 0 && StringUtils.isNotEmpty(caldimensionvs[0])){
                        IDataEntityProperty pro = entitytype.findProperty(caldimensionvs[0]);
                        if(pro != null){
                            caldimensionSb.append(pro.getDisplayName());
                            caldimensionSb.append(":");
                            if(caldimensionvs.length>1){
                                // 维度值为空（如 org.id:null）时显示空值文本
                                if(StringUtils.isBlank(caldimensionvs[1]) || "null".equals(caldimensionvs[1])){
                                    caldimensionSb.append(nullstr);
                                    caldimensionSb.append(";");
                                }else{
                                    caldimensionSb.append(caldimensionvs[1]);
                                    caldimensionSb.append(";");
                                }
                            }

                        }
                    }
                }
            }
        }
        return caldimensionSb.toString();
    }

    /**
     * Maps each requested auxiliary id to text such as "Color;Red;Size;L". For every key of the
     * id's stored JSON, the text holds the type name and then the value name, all joined with
     * semicolons. Ids whose stored value is empty or missing get no entry.
     */
    public static Map<Long, String> getAuxValueNameMap(Set<Long> auxptyIds){
        Map<Long, String> auxValueNameMap = new HashMap<>(16);

        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", "in", auxptyIds)});
        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);
        //辅助属性ID和辅助属性值组成的键值对
        Map<Long, String> auxptyMap = new HashMap<>(16);
        for(DynamicObject aux : auxPropObj){
            if(kd.bos.config.client.util.StringUtils.isEmpty(aux.getString("value"))){
                continue;
            }
            // The stored value is a JSON object whose keys are auxiliary type flexfields and whose
            // values are value ids. Values that do not parse as numbers are logged and left out of
            // the id set.
            JSONObject value = (JSONObject)JSON.parse(aux.getString("value"));
            for(Map.Entry<String, Object> val : value.entrySet()){
                auxptyTypes.add(val.getKey());
                try {
                    auxptyValue.add(Long.parseLong(val.getValue().toString()));
                } catch (Exception e) {
                    WriteLogHelper.writeErrorLog(logger, "CalOutBalanceEndZeroCostCheck-getAuxValueNameMap", e);
                }

                // The raw JSON is stored only when the object has at least one key, and it is
                // parsed again when the text is assembled.
                auxptyMap.put(aux.getLong("id"), aux.getString("value"));
            }
        }
        //辅助属性类型对象 键值对 <flexfield,name>
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name,valuesource", new QFilter[]{new QFilter("flexfield", "in", auxptyTypes)});
        Map<String, String> typeNameMap = new HashMap<>(16);
        Set<String> valuesourceSet = new HashSet<>(16);
        for(DynamicObject aux : auxProptys){
            typeNameMap.put(aux.getString("flexfield"), aux.getString("name"));
            String valuesource = aux.getString("valuesource");
            if(!kd.bos.config.client.util.StringUtils.isBlank(valuesource)){
                valuesourceSet.add(valuesource);
            }
        }
        //辅助属性的值
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        for (String valuesource : valuesourceSet) {
            // Every collected value id is queried against each source entity, so a name is found
            // whichever type the id came from.
            DynamicObjectCollection auxProptyValues = QueryServiceHelper.query(valuesource, "id,name", new QFilter[]{new QFilter("id", "in", auxptyValue)});
            for(DynamicObject aux : auxProptyValues){
                auxpValueMap.put(aux.getLong("id"), aux.getString("name"));
            }
        }
        //拼辅助属性
        for (Long auxpropId : auxptyIds) {
            String auxValueStr = auxptyMap.get(auxpropId);
            JSONObject value = (JSONObject)JSON.parse(auxValueStr);
            if(value == null){
                continue;
            }
            StringBuilder auxStr = new StringBuilder();
            for(Map.Entry<String, Object> val : value.entrySet()){
                try {
                    // If a value id does not parse, the type name and ';' have already been
                    // appended when the exception is thrown, so the catch completes the pair with
                    // the raw value: {"f":"abc"} yields "<type name>;abc". A missing type or value
                    // name is written as the text null.
                    auxStr.append(typeNameMap.get(val.getKey())).append(';')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                } catch (Exception e) {

                    auxStr.append(val.getValue());
                    auxStr.append(";");
                    WriteLogHelper.writeErrorLog(logger, "CalOutBalanceHelper-getAuxValueNameMap", e);
                }
            }
            String auxStrss = null;
            // Drops the trailing semicolon left by the last pair.
            if(auxStr.length() > 0){
                auxStrss = auxStr.substring(0,auxStr.length()-1);
            }
            auxValueNameMap.put(auxpropId, auxStrss);
        }
        return auxValueNameMap;
    }
}
