/*
 * The MQ mode's message watcher.
 */
package kd.bos.schedule.message.mq;

import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;

/**
 * It holds only the factory that MQObjectFactory.init gives it and has no other members.
 */
public class MQMessageWatcher implements MessageWatcher {
	private ObjectFactory objectFactory;

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}
}
