/*
 * The factory of realtime jobs: MQ components whose executor is the ScheduleService.
 */
package kd.bos.schedule.server.realtime;

import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.server.ScheduleService;

public class RealtimeObjectFactory extends MQObjectFactory {
	@Override
	public void init() {
		super.init();
		setExecutor(ScheduleService.getInstance());
	}
}
