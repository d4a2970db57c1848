/*
 * An executor server's identity and its threads for one message type.
 */
package kd.bos.schedule.server;

public class ExecutorServerStatistic {
	private final String instanceId;
	private final long runningThreads;
	private final long maxThreads;

	public ExecutorServerStatistic(String instanceId, long runningThreads, long maxThreads) {
		this.instanceId = instanceId;
		this.runningThreads = runningThreads;
		this.maxThreads = maxThreads;
	}
}
