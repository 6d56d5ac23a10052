/*
 * Builds query pieces for difference allocation checks. These are select or filter paths resolved
 * from entity metadata, the set of usable cost account ids, a common QFilter built from the check
 * parameters, and readable text for auxiliary property ids. getCommonFilter relies on
 * getSelectFieldsStr to turn each logical field into the path a query needs, prefixing entry
 * fields with their entry name. All methods are static, read metadata or data through service
 * helpers and cache nothing between calls.
 */
package kd.fi.cal.business.datacheck.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.common.helper.WriteLogHelper;

public class DiffAllocationCheckHelper {
    private static final Log logger = LogFactory.getLog(DiffAllocationCheckHelper.class);

    /**
     * Resolves each comma-separated field against the entity metadata and skips names it cannot
     * find. Fields whose parent is an entry are prefixed with the entry name, and type 1 appends
     * an alias made of preFlag plus the field name. For example, header field costaccount and
     * entry field material in entry entryentity, with preFlag "a_" and type 1, give "costaccount
     * as a_costaccount,entryentity.material as a_material". type must not be null.
     */
    public static String getSelectFieldsStr(String billEntityNumber, String fields, String preFlag, Integer type) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            IDataEntityProperty property = entityType.findProperty(field);

            if (property != null) {
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;
                sb.append(',');
                if (isEntryProp) {
                    sb.append(parentProp.getName()).append('.');
                }
                sb.append(field);
                if (type == 1) {//重命名
                    sb.append(" as ").append(preFlag).append(field);
                }
            }
        }
        // Removes the leading comma. If no field resolved, the builder is empty and substring
        // throws, so at least one field must exist on the entity.
        String selectFields = sb.substring(1);
        return selectFields;
    }

    /**
     * Builds the same paths as getSelectFieldsStr, except that base data fields other than assist
     * select their number. For example, entry base data field material with type 0 gives
     * "entryentity.material.number". The alias still uses the bare field name, so type 1 adds " as
     * a_material".
     */
    public static String getSelectFieldsNumberStr(String billEntityNumber, String fields, String preFlag, Integer type) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            IDataEntityProperty property = entityType.findProperty(field);

            if (property != null) {
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;
                sb.append(',');
                if (isEntryProp) {
                    sb.append(parentProp.getName()).append('.');
                }
                sb.append(field);
                if (property instanceof BasedataProp && !"assist".equals(field)) {
                    sb.append(".number");
                }
                if (type == 1) {//重命名
                    sb.append(" as ").append(preFlag).append(field);
                }
            }
        }
        String selectFields = sb.substring(1);
        return selectFields;
    }


    /**
     * Loads the ids of cost accounts whose status is "C" and that are enabled; when none match,
     * the set is empty.
     */
    public static Set<Long> getAllValidCostAccount(){
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", true));
        DynamicObject[] costAccountCol = BusinessDataServiceHelper.load("cal_bd_costaccount", "id", filter.toArray());
        Set<Long> costAccount = new HashSet<>(costAccountCol.length);
        for(DynamicObject costAccountObj : costAccountCol){
            costAccount.add(costAccountObj.getLong("id"));
        }
        return costAccount;
    }

    /**
     * Starts from the cost account condition, or from id = -1 when no cost account is given. It
     * then ANDs an "in" condition for each parameter list that is non-null and non-empty; null or
     * empty lists add no restriction. Field paths come from getSelectFieldsStr with type 0, so
     * entry fields carry their entry prefix and no alias. Every field used, including costaccount,
     * must exist on entityNum, or path building throws.
     */
    public static QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount){
        QFilter filter = null;
        if(costAccount == null){
            filter = new QFilter("id", "=", -1);
        }else{
            filter = new QFilter(getSelectFieldsStr(entityNum, "costaccount", "", 0),
                    "=", costAccount);
        }
        if(!(param.getStorageOrgUnit() ==null || param.getStorageOrgUnit().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "storageorgunit", "",0),
                    "in", param.getStorageOrgUnit());
        }
        if(!(param.getMaterial() ==null || param.getMaterial().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "material", "",0),
                    "in", param.getMaterial());
        }
        if(!(param.getWarehouse() ==null || param.getWarehouse().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "warehouse", "",0),
                    "in", param.getWarehouse());
        }
        if(!(param.getLocation() ==null || param.getLocation().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "location", "",0),
                    "in", param.getLocation());
        }
        if(!(param.getInvtype() ==null || param.getInvtype().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "invtype", "",0),
                    "in", param.getInvtype());
        }
        if(!(param.getInvstatus() ==null || param.getInvstatus().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "invstatus", "",0),
                    "in", param.getInvstatus());
        }
        if(!(param.getProject() ==null || param.getProject().isEmpty())){
            filter.and(getSelectFieldsStr(entityNum, "project", "",0),
                    "in", param.getProject());
        }
        return filter;
    }

    /**
     * Returns, for each requested auxiliary id, its stored JSON rendered as type-name and
     * value-name pairs separated by semicolons. For example, {"f1":"100"} with type name Color and
     * value name Red becomes "Color;Red". Ids whose stored value is empty or missing get no entry.
     */
    public static Map<Long, String> getAuxValueNameMap(Set<Long> auxptyIds){
        Map<Long, String> auxValueNameMap = new HashMap<>(16);
        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value"
                , new QFilter[]{new QFilter("id", "in", auxptyIds)});
        Set<String> auxptyTypes = new HashSet<>(16);
        //辅助属性值
        Set<Long> auxptyValue = new HashSet<>(16);
        //辅助属性ID和辅助属性值组成的键值对
        Map<Long, String> auxptyMap = new HashMap<>(16);

        for(DynamicObject aux : auxPropObj){
            if(StringUtils.isEmpty(aux.getString("value"))){
                continue;
            }
            // Keys are auxiliary type flexfields and values are value ids; a value that does not
            // parse as a number is logged and skipped here.
            JSONObject value = (JSONObject)JSON.parse(aux.getString("value"));
            for(Map.Entry<String, Object> val : value.entrySet()){
                auxptyTypes.add(val.getKey());
                try {
                    auxptyValue.add(Long.parseLong(val.getValue().toString()));
                } catch (Exception e) {
                    WriteLogHelper.writeErrorLog(logger, "DiffAllocationCheckHelper-getAuxValueNameMap", e);
                }
                // The raw JSON is kept for an id only when the object has at least one key; it is
                // parsed again during assembly.
                auxptyMap.put(aux.getLong("id"), aux.getString("value"));
            }
        }
        //辅助属性类型对象 键值对 <flexfield,name>
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name,valuesource",
                new QFilter[]{new QFilter("flexfield", "in", auxptyTypes)});
        // Type names are keyed by flexfield, and each non-blank valuesource names an entity that
        // holds that type's values.
        Map<String, String> typeNameMap = new HashMap<>(16);
        Set<String> valuesourceSet = new HashSet<>(16);
        for(DynamicObject aux : auxProptys){
            typeNameMap.put(aux.getString("flexfield"), aux.getString("name"));
            String valuesource = aux.getString("valuesource");
            if(!StringUtils.isBlank(valuesource)){
                valuesourceSet.add(valuesource);
            }
        }
        //辅助属性的值
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        // Runs one query per distinct source entity, each with all collected value ids, so a name
        // is found whichever type the id belongs to.
        for (String valuesource : valuesourceSet) {
            DynamicObjectCollection auxProptyValues = QueryServiceHelper.query(valuesource, "id,name",
                    new QFilter[]{new QFilter("id", "in", auxptyValue)});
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
            // When a value id fails to parse, the type name and ';' were already appended, so the
            // catch completes the pair with the raw value. Missing type or value names are written
            // as the text null.
            for(Map.Entry<String, Object> val : value.entrySet()){
                try {
                    auxStr.append(typeNameMap.get(val.getKey())).append(';')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                } catch (Exception e) {
                    auxStr.append(val.getValue());
                    auxStr.append(";");
                    WriteLogHelper.writeErrorLog(logger, "DiffAllocationCheckHelper-getAuxValueNameMap", e);
                }
            }
            String auxStrss = null;
            if(auxStr.length() > 0){
                // Strips the trailing semicolon left by the last pair.
                auxStrss = auxStr.substring(0,auxStr.length()-1);
            }
            auxValueNameMap.put(auxpropId, auxStrss);
        }
        return auxValueNameMap;
    }
}
