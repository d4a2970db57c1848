// Stand-in for the thread-pool registry, so the scheduler can run outside the platform.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KDThreadPoolFactory {
    private static final Map<String, KDThreadPool> POOLS = new ConcurrentHashMap<>();

    public static KDThreadPool getOrCreate(String name, int coreSize, int maxSize) {
        return POOLS.computeIfAbsent(name, k -> new KDThreadPool(name, coreSize, maxSize));
    }
}
