/*
 * Repeat type of a plan: a one-off plan is not moved up to its start time.
 */
package kd.bos.schedule.api;

public enum ScheduleTypeNextEnums {
	NoRepeat, Repeat
}
