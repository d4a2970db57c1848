/*
 * Persistence of task rows (t_sch_task).
 */
package kd.bos.schedule.api;

import java.util.List;

public interface TaskDao {
	void save(TaskInfo... taskInfos);

	/** Null when no task has the id. */
	TaskInfo get(String taskId);

	List<TaskInfo> get(List<String> taskIds);

	void setStop(String taskId);

	/** Answers whether a row changed. */
	boolean updateStatus(String taskId, String status);

	boolean updateStatus(String taskId, String status, String statusDesc);

	void asynDeleteTaskByScheduleId(String scheduleId);

	void asynDeleteTaskByJobId(String jobId);
}
