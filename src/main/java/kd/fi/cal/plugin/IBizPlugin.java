/*
 * One call: parameters and a context go in, and any object comes out.
 */
package kd.fi.cal.plugin;

import java.util.Map;

/**
 * 按类名配置的业务插件（取价插件、排队类型插件等），须有公开的无参构造
 */
public interface IBizPlugin {

    Object doPlugin(Map<String, Object> params, Object context);
}
