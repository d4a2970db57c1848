// Stand-in for the balanced thread pool, so the scheduler can run outside the platform.
package kd.bos.resource.balancer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.threads.ThreadPools;

public class KDThreadPool {
    private final int maxThreads;
    private final ExecutorService executor;
    private final AtomicInteger running = new AtomicInteger();
    private final ResourceBalanceController controller;

    KDThreadPool(String name, int coreSize, int maxSize) {
        this.maxThreads = Math.max(coreSize, maxSize);
        this.executor = ThreadPools.newCachedExecutorService(name, coreSize, maxThreads);
        this.controller = new ResourceBalanceController(name, this);
    }

    public void execute(Runnable task) {
        executor.execute(() -> {
            running.incrementAndGet();
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    public int getRunningCount() { return running.get(); }
    public int getMaxThreads() { return maxThreads; }
    public ResourceBalanceController getResourceBalanceController() { return controller; }
}
