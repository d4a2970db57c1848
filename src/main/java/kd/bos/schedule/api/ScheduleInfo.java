/*
 * A plan at run time: cron plan, start and end in epoch milliseconds, time zone, working calendar and
 * strategy, the job it fires with the tenant and account it runs for, and the fire times computed for it.
 */
package kd.bos.schedule.api;

import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScheduleInfo {
	private String id;
	private String plan;
	/**
	 * These are epoch milliseconds. DbScheduleDAO leaves 0 when the column is empty.
	 */
	private long startTime;
	private long endTime;
	private long timeZoneId;
	/**
	 * Unlike PlanInfo, this has no default: DbScheduleDAO leaves it null when fscheduletype is
	 * null.
	 */
	private ScheduleTypeNextEnums scheduleType;
	/**
	 * This is null when fworkingplanid is SQL NULL; rs.wasNull tells that case apart from a stored
	 * 0.
	 */
	private Long workingPlan;
	private String workdayExestrategy;
	/**
	 * After DbScheduleDAO.readInfos, this holds the loaded job with fromScheduler set and
	 * scheduleId pointing back at this plan. It is null when the plan names no job or the job row
	 * is gone.
	 */
	private JobInfo jobInfo;
	private String tenantId;
	private String accountId;
	private ZonedDateTime lastExecuteTime;
	/**
	 * The queue is final and is created with the object, so it always exists.
	 * ConcurrentLinkedQueue lets several threads offer and poll fire times without extra locking.
	 */
	private final ConcurrentLinkedQueue<ZonedDateTime> pointOfTime = new ConcurrentLinkedQueue<>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPlan() { return plan; }
	public void setPlan(String plan) { this.plan = plan; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public long getTimeZoneId() { return timeZoneId; }
	public void setTimeZoneId(long timeZoneId) { this.timeZoneId = timeZoneId; }
	public ScheduleTypeNextEnums getScheduleType() { return scheduleType; }
	public void setScheduleType(ScheduleTypeNextEnums scheduleType) { this.scheduleType = scheduleType; }
	public Long getWorkingPlan() { return workingPlan; }
	public void setWorkingPlan(Long workingPlan) { this.workingPlan = workingPlan; }
	public String getWorkdayExestrategy() { return workdayExestrategy; }
	public void setWorkdayExestrategy(String workdayExestrategy) { this.workdayExestrategy = workdayExestrategy; }
	public JobInfo getJobInfo() { return jobInfo; }
	public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public ZonedDateTime getLastExecuteTime() { return lastExecuteTime; }
	public void setLastExecuteTime(ZonedDateTime lastExecuteTime) { this.lastExecuteTime = lastExecuteTime; }
	/**
	 * Returns the live queue rather than a copy, so whatever a caller adds or polls changes this
	 * plan's pending fire times.
	 */
	public ConcurrentLinkedQueue<ZonedDateTime> getPointOfTime() { return pointOfTime; }

	@Override
	public String toString() {
		// Only the id and the cron plan are printed; the job and the fire times are left out.
		return "ScheduleInfo[id=" + id + ", plan=" + plan + "]";
	}
}
