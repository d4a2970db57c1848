/*
 * The scheduler's dispatch API.
 */
package kd.bos.schedule.api;

import java.time.ZoneId;

public interface JobDispatcher {
	String dispatch(JobInfo jobInfo);

	ZoneId getTimeZoneId(Long timeZoneId);
}
