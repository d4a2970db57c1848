/*
 * Facts about apps.
 */
package kd.bos.schedule.utils;

import java.util.Locale;

public class AppUtils {
	/** Platform apps other than bos itself are named bos_*. */
	public static boolean isBOSApp(String appId) {
		return appId != null && appId.toLowerCase(Locale.ENGLISH).startsWith("bos_");
	}
}
