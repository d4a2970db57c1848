/*
 * The TaskInfo of each task saved by DbTaskDAO in this process, kept until clearCache.
 */
package kd.bos.schedule.dao.dbImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class TaskCache {
	private static final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

	static void put(TaskInfo taskInfo) {
		tasks.put(taskInfo.getId(), taskInfo);
	}

	public static TaskInfo getTaskInfo(String taskId) {
		return tasks.get(taskId);
	}

	public static void clearCache(String taskId) {
		tasks.remove(taskId);
	}
}
