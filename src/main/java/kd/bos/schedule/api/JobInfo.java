/*
 * A job definition and, while it is dispatched, the task it runs as: id, names, app, type, task class,
 * routing, retry and timeout settings, the plan it belongs to and the task id assigned on dispatch.
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
	private String id;
	private String number;
	private String lName;
	private String appId;
	private String taskClassname;
	/**
	 * DbJobDao stores this by name in fjobtype and maps a null type to a null column.
	 */
	private JobType jobType;
	private RouteMode routeMode;
	/**
	 * DbJobDao writes these as JSON into fparams and reads them back as a plain Map, so values
	 * come back in their JSON-decoded form.
	 */
	private Map<String, Object> params;
	private int timeout;
	private int retryTime;
	private String retryCode;
	/**
	 * DbJobDao persists this as "1" or "0"; any other stored value reads back as false.
	 */
	private boolean canStop;
	private String groupId;
	private String strategy;
	private String concurrent;
	private String taskDefineId;
	/**
	 * DbJobDao.save writes none of the fields from here down, so they never survive a round trip
	 * through t_sch_job. DbScheduleDAO sets fromScheduler and scheduleId on the jobs it loads for
	 * plans.
	 */
	private boolean fromScheduler;
	/**
	 * This field is empty on a stored definition and only has a value while the job runs as a
	 * task.
	 */
	private String taskId;
	private String scheduleId;
	private Map<String, Object> scheduleMsgInfo;
	private long scheduleTime;
	private int executeTime;
	private ShardingParam shardingParam;
	private int shareIndex;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	/**
	 * The odd accessor name getlName/setlName is paired with the fname column in DbJobDao.
	 */
	public String getlName() { return lName; }
	public void setlName(String lName) { this.lName = lName; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getTaskClassname() { return taskClassname; }
	public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
	public JobType getJobType() { return jobType; }
	public void setJobType(JobType jobType) { this.jobType = jobType; }
	public RouteMode getRouteMode() { return routeMode; }
	public void setRouteMode(RouteMode routeMode) { this.routeMode = routeMode; }
	public Map<String, Object> getParams() { return params; }
	public void setParams(Map<String, Object> params) { this.params = params; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getRetryTime() { return retryTime; }
	public void setRetryTime(int retryTime) { this.retryTime = retryTime; }
	public String getRetryCode() { return retryCode; }
	public void setRetryCode(String retryCode) { this.retryCode = retryCode; }
	/**
	 * The getter is named getCanStop rather than isCanStop, so bean-style mapping sees the
	 * property through this getter name.
	 */
	public boolean getCanStop() { return canStop; }
	public void setCanStop(boolean canStop) { this.canStop = canStop; }
	public String getGroupId() { return groupId; }
	public void setGroupId(String groupId) { this.groupId = groupId; }
	public String getStrategy() { return strategy; }
	public void setStrategy(String strategy) { this.strategy = strategy; }
	public String getConcurrent() { return concurrent; }
	public void setConcurrent(String concurrent) { this.concurrent = concurrent; }
	public String getTaskDefineId() { return taskDefineId; }
	public void setTaskDefineId(String taskDefineId) { this.taskDefineId = taskDefineId; }
	public boolean isFromScheduler() { return fromScheduler; }
	public void setFromScheduler(boolean fromScheduler) { this.fromScheduler = fromScheduler; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getScheduleId() { return scheduleId; }
	public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
	public Map<String, Object> getScheduleMsgInfo() { return scheduleMsgInfo; }
	public void setScheduleMsgInfo(Map<String, Object> scheduleMsgInfo) { this.scheduleMsgInfo = scheduleMsgInfo; }
	public long getScheduleTime() { return scheduleTime; }
	public void setScheduleTime(long scheduleTime) { this.scheduleTime = scheduleTime; }
	public int getExecuteTime() { return executeTime; }
	public void setExecuteTime(int executeTime) { this.executeTime = executeTime; }
	public ShardingParam getShardingParam() { return shardingParam; }
	public void setShardingParam(ShardingParam shardingParam) { this.shardingParam = shardingParam; }
	public int getShareIndex() { return shareIndex; }
	public void setShareIndex(int shareIndex) { this.shareIndex = shareIndex; }

	@Override
	public String toString() {
		// Only id, number, type and taskId appear here, so params and the routing settings stay
		// out of log lines.
		return "JobInfo[id=" + id + ", number=" + number + ", type=" + jobType + ", taskId=" + taskId + "]";
	}
}
