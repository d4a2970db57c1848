/*
 * Picks the executor server for a message: this instance, when it has a free thread for the type.
 */
package kd.bos.schedule.server;

import kd.bos.instance.Instance;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.zk.ZkConfig;

public class ExecutorResourceManager {
	private static final ExecutorResourceManager instance = new ExecutorResourceManager();

	public static ExecutorResourceManager getInstance() {
		return instance;
	}

	/** Null when every thread of the message's type is busy. */
	public ExecutorServerStatistic sheduleJob(MessageInfo message) {
		long running = RunningTasks.getInstance(message.getMessageType()).size();
		long max = ZkConfig.getMaxNumOfWorkThread(message.getMessageType());
		return running < max ? new ExecutorServerStatistic(Instance.getInstanceId(), running, max) : null;
	}
}
