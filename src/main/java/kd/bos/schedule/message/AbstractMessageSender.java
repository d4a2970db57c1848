/*
 * Base of the scheduler's message senders: holds the factory, sends lists one message at a time and
 * stores the status that feedback messages carry on their task rows.
 */
package kd.bos.schedule.message;

import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskResult;

public abstract class AbstractMessageSender implements MessageSender {
	private static final Log logger = LogFactory.getLog(AbstractMessageSender.class);

	protected ObjectFactory objectFactory;

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public abstract void send(MessageInfo message) throws KDException;

	@Override
	public int[] send(List<MessageInfo> messages) {
		int[] result = new int[messages.size()];
		for (int i = 0; i < result.length; i++) {
			try {
				send(messages.get(i));
				result[i] = 1;
			} catch (Exception e) {
				logger.error("Schedule***send error, message={}", messages.get(i), e);
			}
		}
		return result;
	}

	/** Writes the status of the message's TaskResult to its task row. */
	protected void udpateStorage(MessageInfo message) {
		TaskResult result = message.getTaskResult();
		if (result != null) {
			objectFactory.getTaskDao().updateStatus(message.getTaskId(), result.getStatus(), result.getStatusDesc());
		}
	}

	public void sendNotify(MessageInfo message) {
		send(message);
	}
}
