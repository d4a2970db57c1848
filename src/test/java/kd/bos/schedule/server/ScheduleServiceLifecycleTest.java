/*
 * Checks the service's start and stop cycle: start must install an MQObjectFactory whose executor
 * is the service and one dispatch worker thread per server queue. Stop must end all workers and
 * empty the queues, so a once-a-second plan creates no tasks while stopped. Restarting must let
 * the stored plan produce completed tasks and bring the workers back. Workers are counted by
 * scanning all live thread stacks for ScheduleJobDispatchWorker frames, and each condition is
 * polled for up to 5 s. The finally block restarts the service so other test classes find it
 * running.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.service.ServiceFactory;

class ScheduleServiceLifecycleTest {

	static long workers() {
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().equals(ScheduleJobDispatchWorker.class.getName()))).count();
	}

	static void await(BooleanSupplier cond) throws InterruptedException {
		// Polls every 50 ms for up to 5 s, then asserts once more, so a condition still false at
		// the deadline fails the test.
		for (long end = System.currentTimeMillis() + 5_000; !cond.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	@Test
	void startRunsFactorySubscriberStoredPlansAndWorkersAndStopEndsWorkers() throws Exception {
		ScheduleService service = ScheduleService.getInstance();
		ScheduleVisitor visitor = (ScheduleVisitor) ServiceFactory.getService("ScheduleManager");
		String planId = null;
		try {
			startService();
			assertTrue(service.isStarted());
			MQObjectFactory factory = assertInstanceOf(MQObjectFactory.class, service.getObjectFactory());
			assertSame(service, factory.getExecutor());
			await(() -> workers() == visitor.getServerQueues().size());

			service.stop();
			assertFalse(service.isStarted());
			await(() -> workers() == 0 && visitor.getServerQueues().stream().allMatch(q -> q.isEmpty()));

			JobInfo job = job(JobType.BIZ, RecordingTask.class);
			proxy.createJob(job);
			PlanInfo plan = new PlanInfo();
			// Cron fires every second within a one-minute window; 1.5 s of sleep gives it at least
			// one chance to fire while stopped.
			plan.setPlan("* * * * * ?");
			plan.setStartTime(new Date());
			plan.setEndTime(new Date(System.currentTimeMillis() + 60_000));
			plan.setJobId(job.getId());
			planId = proxy.createPlan(plan);
			Thread.sleep(1_500);
			assertEquals(0, count("select count(*) from t_sch_task where fscheduleid = ?", planId));

			service.start();
			// Copied into an effectively final local so the lambda can capture it.
			String id = planId;
			await(() -> count("select count(*) from t_sch_task where fscheduleid = ? and fstatus = 'COMPLETED'", id) > 0);
			await(() -> workers() == visitor.getServerQueues().size());
		} finally {
			// Restarts the service whatever happened, since other tests rely on it; the plan is
			// then deleted so it stops firing.
			startService();
			if (planId != null) {
				proxy.deletePlan(planId);
			}
		}
	}
}
