/*
 * Exercises the job and plan lifecycle through the proxy. Creating the same job or plan twice
 * returns the same id and keeps one row, and a delete returns true once and false afterwards.
 * Deleting also removes the tasks of a job or plan. The plan test depends on an every-second
 * timer, which should create tasks for the first job and, after updatePlan, for the second. await
 * polls every 50 ms and fails after ten seconds.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;

class JobPlanManageTest {
	@BeforeAll
	static void start() {
		startService();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static long tasks(String planId, JobInfo job) {
		return count("select count(*) from t_sch_task where fscheduleid = ? and fjobid = ?", planId, job.getId());
	}

	@Test
	void jobIsStoredOnceAndDeletedWithItsTasks() throws Exception {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		assertEquals(job.getId(), proxy.createJob(job));
		// A second createJob with the same JobInfo returns the same id and adds no row.
		assertEquals(job.getId(), proxy.createJob(job));
		assertEquals(1, count("select count(*) from t_sch_job where fid = ?", job.getId()));
		assertTrue(proxy.isExistJob(job.getId()));
		String taskId = proxy.dispatch(job.getId());
		assertEquals("COMPLETED", awaitStatus(taskId, "COMPLETED"));
		assertTrue(proxy.deleteJob(job.getId()));
		assertFalse(proxy.isExistJob(job.getId()));
		// Task rows may still exist when deleteJob returns, so the test polls until the task is
		// gone.
		await(() -> proxy.queryTask(taskId) == null);
		assertFalse(proxy.deleteJob(job.getId()));
	}

	@Test
	void planIsCreatedOnceTimedRetimedAndDroppedWithItsTasks() throws Exception {
		JobInfo a = job(JobType.BIZ, RecordingTask.class), b = job(JobType.BIZ, RecordingTask.class);
		proxy.createJob(a);
		proxy.createJob(b);
		PlanInfo plan = new PlanInfo();
		plan.setNumber("plan-" + a.getId());
		plan.setPlan("* * * * * ?");
		plan.setStartTime(new Date());
		plan.setEndTime(new Date(System.currentTimeMillis() + 60_000));
		plan.setJobId(a.getId());
		String id = proxy.createPlan(plan);
		assertEquals(id, proxy.createPlan(plan));
		assertEquals(1, count("select count(*) from t_sch_schedule where fnumber = ?", plan.getNumber()));
		assertTrue(proxy.isExistPlan(id));
		assertEquals(Set.of(id), proxy.getScheduleIdByJob(a.getId()));
		// An entry row naming a job number makes getScheduleIdByJob return the plan for that
		// number too.
		sql("insert into t_sch_schedule_entry (fid, fjobnumber) values (?, ?)", id, "entry-" + id);
		assertEquals(Set.of(id), proxy.getScheduleIdByJob("entry-" + id));
		// The every-second cron should give a task for job a within a second or two.
		await(() -> tasks(id, a) > 0);
		plan.setId(id);
		plan.setJobId(b.getId());
		// Re-pointing the plan at job b re-times it, so later fires create tasks for b.
		assertEquals(id, proxy.updatePlan(plan));
		await(() -> tasks(id, b) > 0);
		// deleted right after a fire, so no pulse is in flight
		assertTrue(proxy.deletePlan(id));
		assertFalse(proxy.isExistPlan(id));
		// The removed tasks are polled for first; the fixed wait after that checks that no further
		// fire adds a task.
		await(() -> tasks(id, a) + tasks(id, b) == 0);
		Thread.sleep(1500);
		assertEquals(0, tasks(id, a) + tasks(id, b));
		assertFalse(proxy.deletePlan(id));
	}
}
