/*
 * Shared test helpers: the started service, jobs with fresh ids, task status polling, direct SQL and two
 * task classes (one records its runs, one fails).
 */
package kd.bos.schedule.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;

public final class ServerTestSupport {
	public static final JobDispatcherProxy proxy = new JobDispatcherProxy();

	private ServerTestSupport() {
	}

	/** Starts the service in MQ mode unless it runs already. */
	public static synchronized void startService() {
		if (!ScheduleService.getInstance().isStarted()) {
			System.clearProperty("schedule.message.mode");
			ScheduleService.getInstance().start();
		}
	}

	/** A job with a fresh id and number, of the type, app "bos", running taskClass. */
	public static JobInfo job(JobType type, Class<? extends Task> taskClass) {
		JobInfo job = new JobInfo();
		job.setId("job-" + DB.genLongId("test"));
		job.setNumber("num-" + job.getId());
		job.setAppId("bos");
		job.setJobType(type);
		job.setTaskClassname(taskClass.getName());
		return job;
	}

	/** Polls the task row until it has the status, or 10 s pass; answers the last status read. */
	public static String awaitStatus(String taskId, String status) throws InterruptedException {
		String last = null;
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			TaskInfo task = proxy.queryTask(taskId);
			last = task == null ? null : task.getStatus();
			if (status.equals(last)) {
				break;
			}
		}
		return last;
	}

	public static int sql(String sql, Object... params) {
		return DB.update(DBRoute.base, sql, params);
	}

	public static long count(String sql, Object... params) {
		return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/** Records the task ids it runs and the tenant and params it ran with. */
	public static class RecordingTask implements Task {
		public static final Set<String> ran = ConcurrentHashMap.newKeySet();
		public static final Map<String, Map<String, Object>> params = new ConcurrentHashMap<>();
		private String taskId;

		@Override
		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		@Override
		public void execute(RequestContext rc, Map<String, Object> jobParams) {
			ran.add(taskId);
			if (jobParams != null) {
				params.put(taskId, jobParams);
			}
		}

		@Override
		public void stop() {
		}
	}

	public static class FailingTask extends RecordingTask {
		@Override
		public void execute(RequestContext rc, Map<String, Object> jobParams) {
			throw new IllegalStateException("task failed on purpose");
		}
	}
}
