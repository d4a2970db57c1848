/*
 * Receives broadcast scheduler messages on each node and runs them here.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.server.ScheduleService;

public class BroadcastRabbitmqCustomer {
	public void onMessage(String json) {
		ScheduleService.getInstance().processMessage(SerializationUtils.fromJsonString(json, MessageInfo.class), null);
	}
}
