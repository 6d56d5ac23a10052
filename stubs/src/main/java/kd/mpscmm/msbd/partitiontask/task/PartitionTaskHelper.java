/*
 * Stand-in for the supply-chain base module's partition-task helper. A scheme is a row of
 * "msbd_tasklogscheme" (number, mainclass, subclass, and entry "entryentity" with paramkey and
 * paramvalue); its parameters come back as {"schemeParams": {paramkey: paramvalue}}.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PartitionTaskHelper {

    private PartitionTaskHelper() {
    }

    public static Map<String, Object> buildSchemeParams(long schemeId) {
        Map<String, String> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("msbd_tasklogscheme",
                "entryentity.paramkey as paramkey,entryentity.paramvalue as paramvalue",
                new QFilter[]{new QFilter("id", "=", schemeId)})) {
            if (row.getString("paramkey") != null) {
                params.put(row.getString("paramkey"), row.getString("paramvalue"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("schemeParams", params);
        return result;
    }
}
