// Stand-in for the thread life-cycle hooks, so the scheduler can run outside the platform.
package kd.bos.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {
    public static void start() { clear(); }
    public static void end() { clear(); }

    private static void clear() {
        RequestContext.set(null);
        OperationContext.set(null);
    }
}
