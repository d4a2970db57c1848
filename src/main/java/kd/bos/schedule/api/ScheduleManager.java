/*
 * The scheduler-side service told of plan changes; reached by name through ServiceFactory.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {
	void afterAddSchedule(String scheduleId);

	void afterUpdateSchedule(String scheduleId);

	void afterDeleteSchedule(String scheduleId);
}
