/*
 * A plan as its callers define it; ScheduleCreator turns it into a t_sch_schedule row.
 */
package kd.bos.schedule.api;

import java.util.Date;

public class PlanInfo {
	private String id;
	private String number;
	private String plan;
	/**
	 * These are Dates here, while ScheduleInfo holds start and end as epoch milliseconds.
	 */
	private Date startTime;
	private Date endTime;
	private String jobId;
	/**
	 * This is a primitive long, so a plan whose zone is never set carries 0.
	 */
	private long timeZoneId;
	/**
	 * This is boxed so it can be null; DbScheduleDAO reads a SQL NULL fworkingplanid back as null.
	 */
	private Long workingPlanId;
	private String workdayExestrategy;
	/**
	 * Defaults to Repeat, so a plan repeats unless NoRepeat is set explicitly.
	 */
	private ScheduleTypeNextEnums scheduleType = ScheduleTypeNextEnums.Repeat;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getPlan() { return plan; }
	public void setPlan(String plan) { this.plan = plan; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
	public String getJobId() { return jobId; }
	public void setJobId(String jobId) { this.jobId = jobId; }
	public long getTimeZoneId() { return timeZoneId; }
	public void setTimeZoneId(long timeZoneId) { this.timeZoneId = timeZoneId; }
	public Long getWorkingPlanId() { return workingPlanId; }
	public void setWorkingPlanId(Long workingPlanId) { this.workingPlanId = workingPlanId; }
	public String getWorkdayExestrategy() { return workdayExestrategy; }
	public void setWorkdayExestrategy(String workdayExestrategy) { this.workdayExestrategy = workdayExestrategy; }
	public ScheduleTypeNextEnums getScheduleType() { return scheduleType; }
	public void setScheduleType(ScheduleTypeNextEnums scheduleType) { this.scheduleType = scheduleType; }
}
