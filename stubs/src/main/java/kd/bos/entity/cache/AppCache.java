/* Stand-in for the platform's application cache: one in-process map per application. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    private static final class MapCache implements IAppCache {

        private final Map<String, Object> map = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            map.put(key, value);
        }

        public <T> T get(String key, Class<T> type) {
            return type.cast(map.get(key));
        }

        public void remove(String key) {
            map.remove(key);
        }
    }
}
