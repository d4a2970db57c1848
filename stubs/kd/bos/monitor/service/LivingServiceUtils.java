// Stand-in for the liveness check (only this instance), so the scheduler can run outside the platform.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public final class LivingServiceUtils {
    public static boolean isInstanceAlive(String instanceId) { return Instance.getInstanceId().equals(instanceId); }
}
