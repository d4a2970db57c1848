/*
 * One dispatched execution of a job: a t_sch_task row.
 */
package kd.bos.schedule.api;

public class TaskInfo {
	private String id;
	private String jobId;
	private String scheduleId;
	/**
	 * The status is a plain string with no enum behind it; TaskDao.updateStatus and TaskResult
	 * carry it in the same string form.
	 */
	private String status;
	private String statusDesc;
	private String data;
	private long dispachTime;
	private long endTime;
	private long runTime;
	/**
	 * This is epoch milliseconds: the example turns it straight into a Date for printing.
	 */
	private long scheduleTime;
	private int progress;
	private String runAt;
	private String instanceId;
	/**
	 * The accessor is spelled getTimeOut here but getTimeout in JobInfo, so code copying between
	 * the two must map it by hand.
	 */
	private int timeOut;
	private int retryTime;
	private String retryCode;
	private String groupId;
	/**
	 * This is spelled excuteTime, while JobInfo uses executeTime.
	 */
	private int excuteTime;
	/**
	 * This is a String here, unlike JobInfo's RouteMode enum, so values must be converted when
	 * moving between the two.
	 */
	private String routeMode;
	private boolean canStop;
	/**
	 * This is spelled appid, in lower case, while JobInfo uses appId.
	 */
	private String appid;
	private JobType jobType;
	private String messageId;
	/**
	 * TaskDao.setStop marks a task row as stopped by its id.
	 */
	private boolean stop;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getJobId() { return jobId; }
	public void setJobId(String jobId) { this.jobId = jobId; }
	public String getScheduleId() { return scheduleId; }
	public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getStatusDesc() { return statusDesc; }
	public void setStatusDesc(String statusDesc) { this.statusDesc = statusDesc; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public long getDispachTime() { return dispachTime; }
	public void setDispachTime(long dispachTime) { this.dispachTime = dispachTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public long getRunTime() { return runTime; }
	public void setRunTime(long runTime) { this.runTime = runTime; }
	public long getScheduleTime() { return scheduleTime; }
	public void setScheduleTime(long scheduleTime) { this.scheduleTime = scheduleTime; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public String getRunAt() { return runAt; }
	public void setRunAt(String runAt) { this.runAt = runAt; }
	public String getInstanceId() { return instanceId; }
	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
	public int getTimeOut() { return timeOut; }
	public void setTimeOut(int timeOut) { this.timeOut = timeOut; }
	public int getRetryTime() { return retryTime; }
	public void setRetryTime(int retryTime) { this.retryTime = retryTime; }
	public String getRetryCode() { return retryCode; }
	public void setRetryCode(String retryCode) { this.retryCode = retryCode; }
	public String getGroupId() { return groupId; }
	public void setGroupId(String groupId) { this.groupId = groupId; }
	public int getExcuteTime() { return excuteTime; }
	public void setExcuteTime(int excuteTime) { this.excuteTime = excuteTime; }
	public String getRouteMode() { return routeMode; }
	public void setRouteMode(String routeMode) { this.routeMode = routeMode; }
	/**
	 * Like JobInfo, this uses getCanStop rather than an is-prefixed getter.
	 */
	public boolean getCanStop() { return canStop; }
	public void setCanStop(boolean canStop) { this.canStop = canStop; }
	public String getAppid() { return appid; }
	public void setAppid(String appid) { this.appid = appid; }
	public JobType getJobType() { return jobType; }
	public void setJobType(JobType jobType) { this.jobType = jobType; }
	public String getMessageId() { return messageId; }
	public void setMessageId(String messageId) { this.messageId = messageId; }
	public boolean isStop() { return stop; }
	public void setStop(boolean stop) { this.stop = stop; }
}
