// Stand-in for the resource-balance switches, so the scheduler can run outside the platform.
package kd.bos.resource.balancer;

public final class Configs {
    public static boolean isScheduleResourceBalanceEnable() {
        return Boolean.getBoolean("schedule.resource.balance.enable");
    }

    public static boolean isWorkFlowResourceBalanceEnable() {
        return Boolean.getBoolean("workflow.resource.balance.enable");
    }
}
