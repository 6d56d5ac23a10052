/*
 * Stand-in for the platform's algo cached data set: the rows kept in-process under an id.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final DataSet data;

    private CachedDataSet(String cacheId, DataSet data) {
        this.cacheId = cacheId;
        this.data = data;
    }

    static CachedDataSet put(DataSet ds) {
        CachedDataSet c = new CachedDataSet(UUID.randomUUID().toString(), ds.copy());
        CACHE.put(c.cacheId, c);
        return c;
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet c = CACHE.get(cacheId);
        if (c == null) {
            throw new IllegalStateException("cached DataSet " + cacheId + " not found");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    public DataSet toDataSet(Algo algo, boolean close) {
        if (close) {
            CACHE.remove(cacheId);
        }
        return data.copy();
    }
}
