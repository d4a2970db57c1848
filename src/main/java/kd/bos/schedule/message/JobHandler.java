/*
 * Runs a job message: loads the job's task class, runs it with the job's parameters and reports RUNNING,
 * then COMPLETED or FAILED, as feedback through the factory's sender.
 */
package kd.bos.schedule.message;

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

	private ObjectFactory objectFactory;

	@Override
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public void handle(MessageInfo message) {
		JobInfo jobInfo = message.fetchJobInfo();
		report(message, "RUNNING", null);
		try {
			Task task = (Task) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
			task.setTaskId(message.getTaskId());
			task.execute(RequestContext.get(), jobInfo.getParams());
			report(message, "COMPLETED", null);
		} catch (Throwable t) {
			logger.error("Schedule***job failed, taskId={}, job={}", message.getTaskId(), jobInfo, t);
			report(message, "FAILED", String.valueOf(t));
		}
	}

	private void report(MessageInfo message, String status, String statusDesc) {
		objectFactory.getMessageSender().send(MessageCreator.createFeedback(message, MessageType.BIZ_TASK_FEEDBACK, status, statusDesc));
	}
}
