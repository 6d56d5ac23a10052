/* Stand-in for the platform's parameter reader: the app's parameters from the store (a copy). */
package kd.bos.param;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadSystemParameterFromCache(AppParam param) {
        return SystemParamServiceHelper.loadAll(param);
    }
}
