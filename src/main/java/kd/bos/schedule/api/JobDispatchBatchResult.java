/*
 * Result of a batch dispatch: every task id in input order, and the input indexes that failed.
 */
package kd.bos.schedule.api;

import java.util.List;

public class JobDispatchBatchResult {
	private final List<String> taskIds;
	private final List<Integer> failTaskIndexs;

	public JobDispatchBatchResult(List<String> taskIds, List<Integer> failTaskIndexs) {
		this.taskIds = taskIds;
		this.failTaskIndexs = failTaskIndexs;
	}

	public List<String> getTaskIds() { return taskIds; }
	public List<Integer> getFailTaskIndexs() { return failTaskIndexs; }
}
