/*
 * One timer tick of a plan: the task id it dispatches, the plan and the planned fire time. A stop pulse
 * ends the worker that takes it.
 */
package kd.bos.schedule.next.observable.model;

import java.time.ZonedDateTime;

import kd.bos.schedule.api.ScheduleInfo;

public class TimerPulse {
	private final String taskId;
	private final ScheduleInfo info;
	private final ZonedDateTime scheduleTime;
	private final boolean stop;

	public TimerPulse(String taskId, ScheduleInfo info) {
		this(taskId, info, null, false);
	}

	public TimerPulse(String taskId, ScheduleInfo info, ZonedDateTime scheduleTime) {
		this(taskId, info, scheduleTime, false);
	}

	private TimerPulse(String taskId, ScheduleInfo info, ZonedDateTime scheduleTime, boolean stop) {
		this.taskId = taskId;
		this.info = info;
		this.scheduleTime = scheduleTime;
		this.stop = stop;
	}

	public static TimerPulse getInsStop() {
		return new TimerPulse(null, null, null, true);
	}

	public boolean isStop() { return stop; }
	public String getTaskId() { return taskId; }
	public ScheduleInfo getInfo() { return info; }
	/** Null when the pulse carries no planned time. */
	public ZonedDateTime getScheduleTime() { return scheduleTime; }

	@Override
	public String toString() {
		return "TimerPulse[taskId=" + taskId + ", scheduleTime=" + scheduleTime + ", info=" + info + "]";
	}
}
