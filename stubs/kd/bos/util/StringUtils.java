// Stand-in for the kd.bos.util string helper, so the scheduler can run outside the platform.
package kd.bos.util;

public final class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
