// Stand-in for the local memory cache, so the scheduler can run outside the platform.
package kd.bos.cache;

import java.util.*;

public class LocalMemoryCache {
    private record Entry(Object value, long expiresAt) { }

    private final CacheConfigInfo config;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) { this.config = config == null ? new CacheConfigInfo() : config; }

    public synchronized Object get(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expiresAt() <= System.currentTimeMillis()) {
            entries.remove(key);
            e = null;
        }
        return e == null ? null : e.value();
    }

    public synchronized void put(String key, Object value) {
        Integer timeout = config.getTimeout();
        long expiresAt = timeout == null || timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
        entries.remove(key); // re-insert so the entry counts as newest
        entries.put(key, new Entry(value, expiresAt));
        Integer max = config.getMaxItemSize();
        Iterator<Map.Entry<String, Entry>> oldest = entries.entrySet().iterator();
        while (max != null && max > 0 && entries.size() > max) {
            oldest.next();
            oldest.remove();
        }
    }
}
