/*
 * Converts a JSON object whose "setnull" array lists inventory-bill field keys into the same
 * object listing balance-dimension keys. The inventory keys are first mapped to cost-bill keys
 * through the head and entry field mappings. Two cost-bill keys are then renamed to their balance
 * names, and only keys found in the balance dimension set are kept.
 */
package kd.fi.cal.business.process.inner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 核算单同步配置，不更新字段转换
 */
public class NoUpdateCalFieldsHandle {

    /**
     * Maps each mapping value's property name to its key's property name. Entry mappings are
     * applied after head mappings, so an entry mapping overwrites a head mapping with the same
     * value name.
     */
    public static Map<String,String> getInvBillKeyCalBillKeyMap(Map<Field, Field> headMapping, Map<Field, Field> entryMapping) {
        Map<String, String> invBillKeyCalBillKeyMap = new HashMap<>(16);

        for (Map.Entry<Field, Field> fieldFieldEntry : headMapping.entrySet()) {
            invBillKeyCalBillKeyMap.put(fieldFieldEntry.getValue().getPropertyNotId().getName(), fieldFieldEntry.getKey().getPropertyNotId().getName());
        }
        for (Map.Entry<Field, Field> fieldFieldEntry : entryMapping.entrySet()) {
            invBillKeyCalBillKeyMap.put(fieldFieldEntry.getValue().getPropertyNotId().getName(), fieldFieldEntry.getKey().getPropertyNotId().getName());
        }
        return invBillKeyCalBillKeyMap;
    }

    /**
     * 将核算单参数转化为结存参数中参数，以便后续处理
     * @param noupdatecalfieldStr 未更新的字段
     * @param invBillKeyCalBillKeyMap 字段映射
     * @return
     */
    public static String getNoUpdateCalFieldsStr(String noupdatecalfieldStr, Map<String, String> invBillKeyCalBillKeyMap) {
        String result = "";
        JSONObject noUpdateCalFields = getNoUpdateCalFields(noupdatecalfieldStr,invBillKeyCalBillKeyMap);
        // A null parse result, as from empty input, is returned as an empty string rather than the
        // text "null".
        if (noUpdateCalFields != null) {
            result = noUpdateCalFields.toString();
        }
        return result;
    }


    public static  JSONObject getNoUpdateCalFields(String noupdatecalfieldStr, Map<String, String> invBillKeyCalBillKeyMap) {
        if(StringUtils.isEmpty(noupdatecalfieldStr)) {
            return JSON.parseObject("");
        }

        Set<String> balDims = CalBalanceModelHelper.getDimField();
        //先将未更新的字段、表头字段名转化为结存字段
        JSONObject jsonObject = JSON.parseObject(noupdatecalfieldStr);
        JSONArray newNoupdateFields = new JSONArray();
        Map<String, String> calBillKeyBalKeyMap = new HashMap<>(16);
        calBillKeyBalKeyMap.put("storageorg", "storageorgunit");
        calBillKeyBalKeyMap.put("assistproperty", "assist");
        if(jsonObject != null) {
            // Without a "setnull" array the parsed object is returned as is, with no key
            // conversion.
            JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
            if (noupdateFields == null) {
                return jsonObject;
            }
            for (Object noupdateField : noupdateFields) {
                String noupdateFieldStr = noupdateField.toString();
                // Example: an inventory key mapped to "storageorg" becomes "storageorgunit" and is
                // kept only if the balance dimension set contains that name. Keys absent from the
                // mapping give a null cost-bill key.
                String calBillKey = invBillKeyCalBillKeyMap.get(noupdateFieldStr);
                String balKey = calBillKeyBalKeyMap.get(calBillKey);
                if(balKey != null) {
                    calBillKey = balKey;
                }

                if(balDims.contains(calBillKey)) {
                    newNoupdateFields.add(calBillKey);
                }
            }
            // Replaces only the "setnull" array with the converted list; any other properties of
            // the object are kept unchanged.
            jsonObject.put("setnull", newNoupdateFields);
        }

        return jsonObject;
    }
}
