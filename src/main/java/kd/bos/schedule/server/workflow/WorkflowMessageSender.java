/*
 * Routes outgoing scheduler messages: task feedback is stored, and everything else is passed on.
 */
package kd.bos.schedule.server.workflow;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.server.ScheduleService;

public class WorkflowMessageSender extends AbstractMessageSender {
	
	private static Log log = LogFactory.getLog(WorkflowMessageSender.class);

	@Override
	public void send(MessageInfo message) throws KDException {
		// Both feedback types go to the inherited udpateStorage. Every other type is handed to the
		// sender of ScheduleService's object factory, not to this sender's own factory.
		if (message.getMessageType() != MessageType.BIZ_TASK_FEEDBACK && message.getMessageType() != MessageType.WorkFlow_TASK_FEEDBACK
				) {
			ScheduleService.getInstance().getObjectFactory().getMessageSender().send(message);
		}
		else {
			udpateStorage(message);
		}
	}
}
