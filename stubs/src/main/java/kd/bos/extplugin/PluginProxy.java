/*
 * Stand-in for the platform's extension-point proxy. The plugins of an extension point are the
 * classes that the optional resource "kdplugins.properties" lists for its name (comma separated);
 * with none registered, callers see no plugin and take their default path.
 */
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        return create(null, type, name, null);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String name, Object filter) {
        List<T> list = new ArrayList<>();
        Properties props = new Properties();
        try (InputStream in = PluginProxy.class.getClassLoader().getResourceAsStream("kdplugins.properties")) {
            if (in != null) {
                props.load(in);
            }
            String names = props.getProperty(name, "").trim();
            for (String cls : names.isEmpty() ? new String[0] : names.split(",")) {
                list.add(type.cast(Class.forName(cls.trim()).getDeclaredConstructor().newInstance()));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("extension point " + name + ": " + e.getMessage(), e);
        }
        if (list.isEmpty() && defaultPlugin != null) {
            list.add(defaultPlugin);
        }
        return new PluginProxy<>(list);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every plugin in order and returns their non-null results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            R r = call.apply(plugin);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }
}
