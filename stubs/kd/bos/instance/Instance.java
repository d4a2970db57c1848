// Stand-in for the instance info, so the scheduler can run outside the platform.
package kd.bos.instance;

import java.util.UUID;

public final class Instance {
    private static final String GENERATED_ID = UUID.randomUUID().toString();

    public static boolean isAppSplit() { return Boolean.getBoolean("appSplit"); }

    public static String[] getAppIds() {
        String ids = System.getProperty("appIds");
        return ids == null ? null : ids.trim().split("\\s*,\\s*");
    }

    public static String getInstanceId() { return System.getProperty("instance.id", GENERATED_ID); }
}
