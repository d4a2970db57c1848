// Stand-in for the language resource manager, so the scheduler can run outside the platform.
package kd.bos.dataentity.resource;

public final class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) { return text; }
}
