// Stand-in for the resource-balance controller, so the scheduler can run outside the platform.
package kd.bos.resource.balancer.allocator;

import kd.bos.resource.balancer.KDThreadPool;

public class ResourceBalanceController {
    private final Isolator isolator;

    public ResourceBalanceController(String poolName, KDThreadPool pool) {
        this.isolator = new Isolator(poolName, pool);
    }

    public Isolator getIsolator() { return isolator; }

    public static class Isolator {
        private final String poolName;
        private final KDThreadPool pool;

        Isolator(String poolName, KDThreadPool pool) { this.poolName = poolName; this.pool = pool; }

        public String getDimensionIsolateValue() { return poolName; }
        /**
         * Ignores the dimension and counts the whole pool here, where the platform counts per
         * isolation dimension.
         */
        public long inUsingForCurIsolation(String dimension) { return pool.getRunningCount(); }
        public long getQuota(String dimension) { return pool.getMaxThreads(); }
    }
}
