/*
 * Sends scheduler messages out according to the configured message mode. Task feedback messages
 * are not broadcast but handed to udpateStorage. Every other message is sent through ZooKeeper or
 * the MQ broadcast service to all nodes, including this one, with begin and success events
 * recorded around the send.
 */
package kd.bos.schedule.server.broadcast;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.message.zk.ZkMessageSender;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.zk.ZkConfig;

public class BroadcastMessageSender extends AbstractMessageSender {

	/**
	 * Name of the receiving class on each node; the MQ broadcast calls its onMessage with the
	 * message as JSON text.
	 */
	public static final String BROADCAST_RABBITMQ_CUSTOMER = "kd.bos.schedule.executor.BroadcastRabbitmqCustomer";
	private static Log log = LogFactory.getLog(BroadcastMessageSender.class);
	
	public static final String BROADCAST_DEBUG_KEY = "is_schedule_debug_broadcast";

	@Override
	public void send(MessageInfo message) throws KDException {
		String info = SerializationUtils.toJsonString(message);
		// 广播消息给集群中所有节点
		MessageType msgType = message.getMessageType();
		//任务执行结果消息无需广播
		if (msgType == MessageType.BIZ_TASK_FEEDBACK || msgType == MessageType.WorkFlow_TASK_FEEDBACK) {
			udpateStorage(message);
		} else {
			SchObservableCollectData.collectData(message.getTenantId(),message.getAccountId(), "Server", "beginSendMQ", message);
			// The mode is matched ignoring case; any mode other than ZooKeeper or MQ sends
			// nothing, yet both events are still recorded.
			if ("ZooKeeper".equalsIgnoreCase(ZkConfig.getMessageMode())) {
				ZkMessageSender zkSender = new ZkMessageSender();
				zkSender.setZooKeeper();
				zkSender.broadcastMsg(message);
			} else if ("MQ".equalsIgnoreCase(ZkConfig.getMessageMode())) {
				// Debug mode, off unless the system property is true, broadcasts to every node
				// even when apps are split across instances.
				boolean isDebug = Boolean.parseBoolean(System.getProperty(BROADCAST_DEBUG_KEY, "false"));// 是否开启广播debug
				if (isDebug) {
					BroadcastService.broadcastMessageContainSelf(BROADCAST_RABBITMQ_CUSTOMER, "onMessage",
							new Object[] { info });
				} else {
					// With split apps the broadcast goes only to nodes of the job's app id, which
					// requires the message's job info to be a JobInfo.
					if(Instance.isAppSplit()) {
						BroadcastService.broadcastMessageContainSelfWithApp(((JobInfo)message.getJobInfo()).getAppId(),BROADCAST_RABBITMQ_CUSTOMER,"onMessage", new Object[] { info });
					}else {
						BroadcastService.broadcastMessageContainSelf(BROADCAST_RABBITMQ_CUSTOMER, "onMessage", new Object[] { info });
					}
				}

			}
			SchObservableCollectData.collectData(message.getTenantId(),message.getAccountId(), "Server", "sendMQSuccess", message);
		}

	}
}
