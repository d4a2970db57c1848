/*
 * Drives the proxy's dispatch paths against a started service. Single jobs go from SCHEDULED
 * through RUNNING to COMPLETED or FAILED, and stored jobs are found by id or plan number. Batches
 * of workflow jobs report their task ids and failed indexes, and a stopped service or a failed
 * send leaves no rows. Several tests steer routing through system properties, and a local run is
 * recognised when the task saw the caller's own params map. After each test every property in
 * PROPS is cleared and the service is started again, so settings and a stopped service never reach
 * the next test.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.server.workflow.WorkflowExecutor;
import kd.bos.schedule.server.workflow.WorkflowObjectFactory;

class DispatchNowAndBatchTest {
	/**
	 * Every system property a test here may set; restore clears each one.
	 */
	static final String[] PROPS = { "schedule.dispatch.by.resource", "schedule.dispatch.lookup.local", "appSplit", "appIds",
			"schedule.gray.local.apps", "schedule.max.work.thread.REALTIMEJOB", "schedule.message.mode" };

	/**
	 * Holds a pool thread in execute until the shared latch opens or ten seconds pass, so a test
	 * can keep every thread busy.
	 */
	public static class GateTask extends RecordingTask {
		/**
		 * Volatile so that pool threads read the latch the test thread installs; it must be set
		 * before any GateTask runs.
		 */
		static volatile CountDownLatch gate;

		@Override
		public void execute(RequestContext rc, Map<String, Object> jobParams) {
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Records the job each workflow message carried: the caller's JobInfo when run locally, JSON after MQ. */
	public static class SeenHandler implements MessageHandler {
		/**
		 * Keyed by task id; a later message for the same task replaces the earlier entry.
		 */
		static final Map<String, Object> seen = new ConcurrentHashMap<>();

		@Override
		public void setObjectFactory(ObjectFactory objectFactory) {
		}

		@Override
		public void handle(MessageInfo message) {
			seen.put(message.getTaskId(), message.getJobInfo());
		}
	}

	/** A value the message's JSON form cannot be written with. */
	public static class Unwritable {
		public String getValue() {
			throw new IllegalStateException("not writable");
		}
	}

	@BeforeEach
	void start() {
		startService();
	}

	@AfterEach
	void restore() {
		for (String p : PROPS) {
			System.clearProperty(p);
		}
		// Starting again after the properties are cleared gives a running service with default
		// settings, even after a test stopped it or switched it to ZooKeeper mode.
		startService();
	}

	/**
	 * Passes only when the call throws KDException with this error code; any other exception fails
	 * inside assertThrows.
	 */
	static void assertCode(String code, Executable call) {
		assertEquals(code, assertThrows(KDException.class, call).getErrorCode().getCode());
	}

	static long rows(String table, String id) {
		return count("select count(*) from " + table + " where fid = ?", id);
	}

	static JobInfo realtime(String appId) {
		JobInfo job = job(JobType.REALTIME, RecordingTask.class);
		job.setAppId(appId);
		// A fresh mutable HashMap, so ranLocally can tell by identity whether the task got this
		// very map.
		job.setParams(new HashMap<>(Map.of("k", "v")));
		return job;
	}

	/** Dispatches the job, waits for it to complete and tells whether it ran on the caller's JobInfo (locally). */
	static boolean ranLocally(JobInfo job) throws InterruptedException {
		String taskId = proxy.dispatch(job);
		assertEquals("COMPLETED", awaitStatus(taskId, "COMPLETED"));
		// Identity, not equals: a job that travelled as a message carries an equal but distinct
		// map, so only a local run hands the task this same object.
		return RecordingTask.params.get(taskId) == job.getParams();
	}

	@Test
	void dispatchStoresJobOnceAndExecutorRecordsScheduledRunningCompletedOrFailed() throws Exception {
		// The gate batch is sized to the BIZJOB pool's maximum thread count, so the GateTasks
		// occupy every thread and the next job has to wait.
		int threads = KDThreadPoolFactory.getOrCreate(ScheduleConst.getThreadPoolName(MessageType.BIZJOB), 10, 10).getMaxThreads();
		GateTask.gate = new CountDownLatch(1);
		List<String> gated = new ArrayList<>();
		String queued;
		try {
			for (int i = 0; i < threads; i++) {
				gated.add(proxy.dispatch(job(JobType.BIZ, GateTask.class)));
			}
			for (String id : gated) {
				// Waiting for RUNNING on each job makes sure all threads are taken before the
				// probe job is sent.
				assertEquals("RUNNING", awaitStatus(id, "RUNNING"));
			}
			queued = proxy.dispatch(job(JobType.BIZ, RecordingTask.class));
			// This gives the probe time to start if a thread were free; with none free it must
			// still read SCHEDULED.
			Thread.sleep(200);
			assertEquals("SCHEDULED", proxy.queryTask(queued).getStatus());
		} finally {
			// Opening the gate in finally frees the pool threads even when an assertion above
			// fails, so later tests are not starved.
			GateTask.gate.countDown();
		}
		assertEquals("COMPLETED", awaitStatus(queued, "COMPLETED"));
		assertTrue(RecordingTask.ran.contains(queued));
		for (String id : gated) {
			assertEquals("COMPLETED", awaitStatus(id, "COMPLETED"));
		}

		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		String first = proxy.dispatch(job);
		// Dispatching by id reuses the stored job and yields a second task id, while the job row
		// stays single.
		String again = proxy.dispatch(job.getId());
		assertNotEquals(first, again);
		assertEquals("COMPLETED", awaitStatus(again, "COMPLETED"));
		assertEquals(1, rows("t_sch_job", job.getId()));
		assertEquals("FAILED", awaitStatus(proxy.dispatch(job(JobType.BIZ, FailingTask.class)), "FAILED"));
	}

	@Test
	void dispatchByIdOrPlanNumberFindsStoredJobsAndBroadcastReturnsNull() throws Exception {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		proxy.createJob(job);
		PlanInfo plan = new PlanInfo();
		plan.setNumber("plan-" + job.getId());
		// Fires once a year at midnight on 1 January, so within the one-minute window the only
		// task normally comes from dispatchByPlanNumber.
		plan.setPlan("0 0 0 1 1 ?");
		plan.setStartTime(new Date());
		plan.setEndTime(new Date(System.currentTimeMillis() + 60_000));
		plan.setJobId(job.getId());
		String planId = proxy.createPlan(plan);
		try {
			List<String> byPlan = proxy.dispatchByPlanNumber(plan.getNumber());
			assertEquals(1, byPlan.size());
			assertEquals(job.getId(), proxy.queryTask(byPlan.get(0)).getJobId());
			assertEquals("COMPLETED", awaitStatus(byPlan.get(0), "COMPLETED"));
		} finally {
			// Deleting in finally removes the plan even when an assertion fails.
			proxy.deletePlan(planId);
		}
		// An unknown plan number or job id gives null rather than an exception.
		assertNull(proxy.dispatchByPlanNumber("no-such-plan-" + job.getId()));
		assertNull(proxy.dispatch("no-such-job-" + job.getId()));

		JobInfo broadcast = job(JobType.BIZ, RecordingTask.class);
		broadcast.setRouteMode(RouteMode.SHARDINGBROADCAST);
		// A sharding-broadcast dispatch returns null but still sets the job's task id, which the
		// loop below polls for up to five seconds.
		assertNull(proxy.dispatch(broadcast));
		String broadcastTask = broadcast.getTaskId();
		for (long end = System.currentTimeMillis() + 5_000; !RecordingTask.ran.contains(broadcastTask)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertTrue(RecordingTask.ran.contains(broadcastTask));
		// The broadcast run leaves neither a task row nor a job row.
		assertEquals(0, rows("t_sch_task", broadcastTask));
		assertEquals(0, rows("t_sch_job", broadcast.getId()));
	}

	@Test
	void dispatchBatchOfWorkflowJobsRunsLocallyAndReportsTaskIdsAndFailures() throws Exception {
		// With dispatch by resource on, this batch is expected to run locally, which the
		// assertSame below checks on each JobInfo.
		System.setProperty("schedule.dispatch.by.resource", "true");
		WorkflowObjectFactory factory = new WorkflowObjectFactory();
		factory.init();
		WorkflowExecutor executor = (WorkflowExecutor) factory.getExecutor();
		SeenHandler handler = new SeenHandler();
		// Registered only for the try block; finally unregisters it so other tests see the
		// executor as it was.
		executor.registHandler(MessageType.WorkFlowJOB, handler);
		try {
			JobInfo[] jobs = { job(JobType.WORKFLOW, RecordingTask.class), job(JobType.WORKFLOW, RecordingTask.class) };
			JobDispatchBatchResult result = proxy.dispatchBatch(jobs);
			// Task ids come back in job order and are also written onto each JobInfo.
			assertEquals(List.of(jobs[0].getTaskId(), jobs[1].getTaskId()), result.getTaskIds());
			assertEquals(List.of(), result.getFailTaskIndexs());
			for (JobInfo job : jobs) {
				assertEquals("COMPLETED", awaitStatus(job.getTaskId(), "COMPLETED"));
				assertSame(job, SeenHandler.seen.get(job.getTaskId()));
				assertEquals(1, rows("t_sch_job", job.getId()));
			}
			// the same JobInfos keep their task ids, so storing the tasks again fails for the whole batch
			JobDispatchBatchResult repeated = proxy.dispatchBatch(jobs);
			assertEquals(result.getTaskIds(), repeated.getTaskIds());
			// Both indexes fail, not just the first: [0, 1] for two jobs.
			assertEquals(List.of(0, 1), repeated.getFailTaskIndexs());
			// a new job beside one whose task id is taken: the failed batch leaves no rows behind
			JobInfo fresh = job(JobType.WORKFLOW, RecordingTask.class);
			assertEquals(List.of(0, 1), proxy.dispatchBatch(new JobInfo[] { fresh, jobs[0] }).getFailTaskIndexs());
			// Both counts are summed, so a leftover task row or job row would fail the check.
			assertEquals(0, rows("t_sch_task", fresh.getTaskId()) + rows("t_sch_job", fresh.getId()));
		} finally {
			executor.unRegistHandler(MessageType.WorkFlowJOB, handler);
		}

		JobInfo workflow = job(JobType.WORKFLOW, RecordingTask.class);
		// A WORKFLOW job mixed with a BIZ job is refused as a whole with bos.error, before any
		// task id is set or job stored.
		assertCode("bos.error", () -> proxy.dispatchBatch(new JobInfo[] { workflow, job(JobType.BIZ, RecordingTask.class) }));
		assertNull(workflow.getTaskId());
		assertEquals(0, rows("t_sch_job", workflow.getId()));
		// Null and an empty array each give a result with two empty lists rather than an
		// exception.
		for (JobInfo[] none : new JobInfo[][] { null, {} }) {
			JobDispatchBatchResult empty = proxy.dispatchBatch(none);
			assertTrue(empty.getTaskIds().isEmpty() && empty.getFailTaskIndexs().isEmpty());
		}
	}

	@Test
	void stoppedServiceRefusesDispatchAndUnstartedServiceRefusesQueries() {
		// Once stopped, dispatch and dispatchBatch throw SCHEDULE_SERVER_STOPED and write no rows.
		ScheduleService.getInstance().stop();
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		assertCode("SCHEDULE_SERVER_STOPED", () -> proxy.dispatch(job));
		assertEquals(0, rows("t_sch_task", job.getTaskId()));
		assertEquals(0, rows("t_sch_job", job.getId()));
		assertCode("SCHEDULE_SERVER_STOPED", () -> proxy.dispatchBatch(new JobInfo[] { job(JobType.WORKFLOW, RecordingTask.class) }));

		// In ZooKeeper message mode start leaves isStarted false here, and queries throw
		// SCHEDULE_SERVER_START_FAIL; restore clears the mode afterwards.
		System.setProperty("schedule.message.mode", "ZooKeeper");
		ScheduleService.getInstance().start();
		assertFalse(ScheduleService.getInstance().isStarted());
		assertCode("SCHEDULE_SERVER_START_FAIL", () -> proxy.queryTask(job.getTaskId()));
		assertCode("SCHEDULE_SERVER_START_FAIL", () -> proxy.queryTask(List.of(job.getTaskId())));
	}

	@Test
	void failedSendRollsBackJobAndTaskRows() {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		// Sending fails on this value: the task id is already set, yet neither row remains and the
		// task never ran.
		job.setScheduleMsgInfo(new HashMap<>(Map.of("bad", new Unwritable())));
		assertCode("bos.sqlTranslate", () -> proxy.dispatch(job));
		assertNotNull(job.getTaskId());
		assertEquals(0, rows("t_sch_task", job.getTaskId()));
		assertEquals(0, rows("t_sch_job", job.getId()));
		assertFalse(RecordingTask.ran.contains(job.getTaskId()));
	}

	@Test
	void realtimeJobsRunLocallyOnlyWhenLookupLocalAllows() throws Exception {
		// Lookup-local is on by default, so a bos realtime job runs here until the property is set
		// to false.
		assertTrue(ranLocally(realtime("bos")));
		System.setProperty("schedule.dispatch.lookup.local", "false");
		assertFalse(ranLocally(realtime("bos")));
		System.clearProperty("schedule.dispatch.lookup.local");

		// With appSplit on, bos runs elsewhere until appIds lists it (the spaces in "fi, bos" are
		// tolerated), and hr runs here only once schedule.gray.local.apps names it.
		System.setProperty("appSplit", "true");
		assertFalse(ranLocally(realtime("bos")));
		System.setProperty("appIds", "fi, bos");
		assertTrue(ranLocally(realtime("bos")));
		assertFalse(ranLocally(realtime("hr")));
		System.setProperty("schedule.gray.local.apps", "hr");
		assertTrue(ranLocally(realtime("hr")));
	}

	@Test
	void dispatchByResourceRunsLocallyWhileThreadsAreFreeElseSendsToQueue() throws Exception {
		System.setProperty("schedule.dispatch.by.resource", "true");
		assertTrue(ranLocally(realtime("bos")));
		// A limit of zero REALTIMEJOB threads leaves none free, so the job goes to the queue.
		System.setProperty("schedule.max.work.thread.REALTIMEJOB", "0");
		assertFalse(ranLocally(realtime("bos")));
		System.clearProperty("schedule.max.work.thread.REALTIMEJOB");
		// With lookup-local off, the job is sent away even though threads are free.
		System.setProperty("schedule.dispatch.lookup.local", "false");
		assertFalse(ranLocally(realtime("bos")));
	}
}
