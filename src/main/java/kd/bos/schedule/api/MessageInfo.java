/*
 * The scheduler's wire message: its type, the task it runs or reports on, where it goes, the caller's
 * context, the job and, for feedback, the task result. It travels as JSON.
 */
package kd.bos.schedule.api;

import kd.bos.dataentity.serialization.SerializationUtils;

public class MessageInfo {
	private String id;
	private MessageType messageType;
	private String taskId;
	private String target;
	private String instanceId;
	private String tenantId;
	private String accountId;
	private Long userId;
	private boolean reSchedule;
	private Object jobInfo;
	private TaskResult taskResult;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public MessageType getMessageType() { return messageType; }
	public void setMessageType(MessageType messageType) { this.messageType = messageType; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public String getInstanceId() { return instanceId; }
	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
	public boolean isReSchedule() { return reSchedule; }
	public void setReSchedule(boolean reSchedule) { this.reSchedule = reSchedule; }
	public Object getJobInfo() { return jobInfo; }
	public void setJobInfo(Object jobInfo) { this.jobInfo = jobInfo; }
	public TaskResult getTaskResult() { return taskResult; }
	public void setTaskResult(TaskResult taskResult) { this.taskResult = taskResult; }

	/**
	 * The job as a JobInfo: after a JSON round trip the message holds the job's JSON form, which is
	 * turned back into a JobInfo and kept.
	 */
	public JobInfo fetchJobInfo() {
		if (jobInfo != null && !(jobInfo instanceof JobInfo)) {
			jobInfo = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(jobInfo), JobInfo.class);
		}
		return (JobInfo) jobInfo;
	}

	@Override
	public String toString() {
		return "MessageInfo[id=" + id + ", type=" + messageType + ", taskId=" + taskId + "]";
	}
}
