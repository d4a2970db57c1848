/*
 * Consumes the MQ queues of the given message types and hands each message to the factory's executor.
 */
package kd.bos.schedule.message.mq;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageBroker;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.Subscriber;

public class MQSubscriber implements Subscriber {
	private ObjectFactory objectFactory;

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public void subscribe(MessageType... messageTypes) {
		for (MessageType type : messageTypes) {
			MessageBroker.subscribe(ScheduleConst.getQueueName(type), json -> objectFactory.getExecutor()
					.processMessage(SerializationUtils.fromJsonString(json, MessageInfo.class), null));
		}
	}
}
