// Starts the schedule server in-process and, as a caller would, schedules ClearLogTask every 3 seconds.
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.server.clearlogtask.ClearLogTask;

public class ScheduleExample {
	public static void main(String[] args) throws Exception {
		// The service is started before any job or plan is created and is stopped at the end.
		// System.exit then ends the JVM, whatever threads are still running.
		ScheduleService.getInstance().start();
		JobDispatcherProxy proxy = new JobDispatcherProxy();

		JobInfo job = new JobInfo();
		job.setId("example-job");
		job.setNumber("example_clear_log");
		job.setAppId("bos");
		job.setJobType(JobType.BIZ);
		job.setTaskClassname(ClearLogTask.class.getName());
		// The job is created before the plan because the plan refers to it through job.getId().
		proxy.createJob(job);

		PlanInfo plan = new PlanInfo();
		plan.setNumber("example_every_3s");
		// This is a cron expression with a leading seconds field: it fires at second 0 and every 3
		// seconds after that, inside the one-hour window set on the next lines.
		plan.setPlan("0/3 * * * * ?");
		plan.setStartTime(new Date());
		plan.setEndTime(new Date(System.currentTimeMillis() + 3600_000L));
		plan.setJobId(job.getId());
		String planId = proxy.createPlan(plan);

		// The 8-second wait leaves time for two or three firings before their task rows are looked
		// up by the plan id stored in fscheduleid.
		Thread.sleep(8000);
		List<String> taskIds = DB.query(DBRoute.base, "select fid from t_sch_task where fscheduleid = ?", new Object[] { planId },
				rs -> { List<String> ids = new java.util.ArrayList<>(); while (rs.next()) ids.add(rs.getString(1)); return ids; });
		for (TaskInfo task : proxy.queryTask(taskIds)) {
			System.out.println("task " + task.getId() + " planned " + new Date(task.getScheduleTime()) + ": " + task.getStatus());
		}
		// Prints the description the proxy builds from the same cron expression and window that
		// the plan was created with.
		System.out.println(proxy.genPlanDesc(plan.getPlan(), plan.getStartTime(), plan.getEndTime(), 0L, 3));
		ScheduleService.getInstance().stop();
		System.exit(0);
	}
}
