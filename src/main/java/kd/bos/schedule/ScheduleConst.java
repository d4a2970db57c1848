/*
 * Names the scheduler derives from a message type.
 */
package kd.bos.schedule;

import kd.bos.schedule.api.MessageType;

public class ScheduleConst {
	public static String getThreadPoolName(MessageType messageType) {
		return "schedule-" + messageType.name();
	}

	/** The MQ queue that carries messages of the type. */
	public static String getQueueName(MessageType messageType) {
		return "kd.schedule." + messageType.name();
	}
}
