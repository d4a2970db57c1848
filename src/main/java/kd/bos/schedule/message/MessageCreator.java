/*
 * Builds scheduler messages: a job message from a JobInfo, a feedback message for a task, and the plan
 * info a job message carries.
 */
package kd.bos.schedule.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.zk.ZkConfig;

public class MessageCreator {

	/**
	 * A new message for the job, typed by the job type, carrying the caller's context, this executor
	 * server as target and this instance's id.
	 */
	public static MessageInfo createJobMessage(JobInfo jobInfo) {
		MessageInfo message = new MessageInfo();
		message.setId(String.valueOf(DB.genLongId("T_SCH_MESSAGE")));
		if (jobInfo.getJobType() == JobType.REALTIME) {
			message.setMessageType(MessageType.REALTIMEJOB);
		} else if (jobInfo.getJobType() == JobType.WORKFLOW) {
			message.setMessageType(MessageType.WorkFlowJOB);
		} else {
			message.setMessageType(MessageType.BIZJOB);
		}
		RequestContext rc = RequestContext.get();
		message.setTenantId(rc.getTenantId());
		message.setAccountId(rc.getAccountId());
		message.setUserId(rc.getCurrUserId());
		message.setTarget(ZkConfig.getExecutorServerName());
		message.setInstanceId(Instance.getInstanceId());
		message.setTaskId(jobInfo.getTaskId());
		// A shard's job is copied: the dispatch worker changes the same JobInfo for its next shard.
		message.setJobInfo(jobInfo.getShardingParam() == null ? jobInfo
				: SerializationUtils.fromJsonString(SerializationUtils.toJsonString(jobInfo), JobInfo.class));
		return message;
	}

	/** A feedback message of the given type that reports the status of the message's task. */
	public static MessageInfo createFeedback(MessageInfo message, MessageType type, String status, String statusDesc) {
		MessageInfo feedback = new MessageInfo();
		feedback.setId(String.valueOf(DB.genLongId("T_SCH_MESSAGE")));
		feedback.setMessageType(type);
		feedback.setTaskId(message.getTaskId());
		feedback.setTenantId(message.getTenantId());
		feedback.setAccountId(message.getAccountId());
		feedback.setUserId(message.getUserId());
		feedback.setInstanceId(Instance.getInstanceId());
		TaskResult result = new TaskResult();
		result.setResultType(TaskResult.ResultTypeEnum.STATUS);
		result.setStatus(status);
		result.setStatusDesc(statusDesc);
		feedback.setTaskResult(result);
		return feedback;
	}

	/** The plan's id and number, read from t_sch_schedule. */
	public static Map<String, Object> buildScheduleMsgInfo(String scheduleId) {
		return DB.query(DBRoute.base, "select fid, fnumber from t_sch_schedule where fid = ?", new Object[] { scheduleId }, rs -> {
			Map<String, Object> info = new HashMap<>(4);
			if (rs.next()) {
				info.put("id", rs.getString("fid"));
				info.put("number", rs.getString("fnumber"));
			}
			return info;
		});
	}
}
