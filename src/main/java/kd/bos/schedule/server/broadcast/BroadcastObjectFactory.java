/*
 * The factory of sharding-broadcast jobs: MQ components whose sender broadcasts.
 */
package kd.bos.schedule.server.broadcast;

import kd.bos.schedule.message.mq.MQObjectFactory;

public class BroadcastObjectFactory extends MQObjectFactory {
	@Override
	public void init() {
		super.init();
		BroadcastMessageSender broadcastSender = new BroadcastMessageSender();
		broadcastSender.setObjectFactory(this);
		sender = broadcastSender;
	}
}
