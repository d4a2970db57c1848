/*
 * Runs a job message: loads the job's task class, runs it with the job's parameters (and a shard's
 * ShardingParam under SHAREPARAM) and reports RUNNING, then COMPLETED or FAILED, as feedback through the
 * factory's sender. A running task is kept by its task id, so that a stop request reaches it.
 */
package kd.bos.schedule.message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.Task;

public class JobHandler implements MessageHandler {
	private static final Log logger = LogFactory.getLog(JobHandler.class);
	private static final Map<String, Task> runningTasks = new ConcurrentHashMap<>();

	private ObjectFactory objectFactory;

	@Override
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public void handle(MessageInfo message) {
		JobInfo jobInfo = message.fetchJobInfo();
		String taskId = message.getTaskId();
		Task task = null;
		try {
			task = (Task) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
			task.setTaskId(taskId);
			Map<String, Object> params = jobInfo.getParams();
			if (jobInfo.getShardingParam() != null) {
				params = new HashMap<>(params);
				params.put("SHAREPARAM", jobInfo.getShardingParam());
			}
			if (taskId != null) {
				runningTasks.put(taskId, task);
			}
			report(message, "RUNNING", null);
			task.execute(RequestContext.get(), params);
			report(message, "COMPLETED", null);
		} catch (Throwable t) {
			logger.error("Schedule***job failed, taskId={}, job={}", taskId, jobInfo, t);
			report(message, "FAILED", String.valueOf(t));
		} finally {
			if (taskId != null) {
				runningTasks.remove(taskId, task);
			}
		}
	}

	/** Calls stop() on the task running in this process under the id, if there is one. */
	public static void stop(String taskId) {
		Task task = runningTasks.get(taskId);
		if (task != null) {
			task.stop();
		}
	}

	private void report(MessageInfo message, String status, String statusDesc) {
		objectFactory.getMessageSender().send(MessageCreator.createFeedback(message, MessageType.BIZ_TASK_FEEDBACK, status, statusDesc));
	}
}
