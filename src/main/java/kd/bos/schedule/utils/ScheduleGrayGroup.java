/*
 * The gray-release group: apps whose jobs must stay on the node that dispatches them.
 */
package kd.bos.schedule.utils;

import java.util.Arrays;

import kd.bos.schedule.api.JobType;

public class ScheduleGrayGroup {
	/** False for an app listed in schedule.gray.local.apps (comma separated), whatever the job type. */
	public static boolean canRemoteDispatch(JobType jobType, String appId) {
		String localApps = System.getProperty("schedule.gray.local.apps", "");
		return !Arrays.asList(localApps.split(",")).contains(appId);
	}
}
