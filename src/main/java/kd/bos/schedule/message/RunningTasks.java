/*
 * The tasks running on this node, per message type.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageType;

public class RunningTasks {
	private static final Map<MessageType, RunningTasks> instances = new ConcurrentHashMap<>();
	private final Set<String> taskIds = ConcurrentHashMap.newKeySet();

	public static RunningTasks getInstance(MessageType messageType) {
		return instances.computeIfAbsent(messageType, type -> new RunningTasks());
	}

	/** A message without a task id (a DETECT job's) is not counted. */
	public void add(String taskId) {
		if (taskId != null) {
			taskIds.add(taskId);
		}
	}

	public void remove(String taskId) {
		if (taskId != null) {
			taskIds.remove(taskId);
		}
	}

	public int size() {
		return taskIds.size();
	}
}
