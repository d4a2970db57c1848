/*
 * Sends scheduler messages over MQ: feedback is stored on the task row, every other message is published
 * as JSON on the queue of its type.
 */
package kd.bos.schedule.message.mq;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageBroker;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractMessageSender;

public class MQMessageSender extends AbstractMessageSender {

	@Override
	public void send(MessageInfo message) throws KDException {
		MessageType type = message.getMessageType();
		if (type == MessageType.BIZ_TASK_FEEDBACK || type == MessageType.WorkFlow_TASK_FEEDBACK) {
			udpateStorage(message);
		} else {
			MessageBroker.publish(ScheduleConst.getQueueName(type), SerializationUtils.toJsonString(message));
		}
	}
}
