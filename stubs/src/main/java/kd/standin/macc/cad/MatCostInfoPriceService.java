/*
 * Stand-in for the cost-management application's material cost-info service
 * (macc/cad MatCostInfoPriceService): a material's cost dimensions under a cost type, the
 * comma-separated field "dimension" of its cad_matcostinfo row (costtype, material).
 */
package kd.standin.macc.cad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatCostInfoPriceService {

    public Map<Long, String> getMaterialDimension(Long costTypeId, List<Long> materialIds) {
        Map<Long, String> result = new HashMap<>();
        QFilter f = new QFilter("costtype", "=", costTypeId).and(new QFilter("material", "in", materialIds));
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "material,dimension", new QFilter[]{f})) {
            result.put(row.getLong("material"), row.getString("dimension"));
        }
        return result;
    }
}
