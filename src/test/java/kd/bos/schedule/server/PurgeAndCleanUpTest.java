/*
 * Exercises the two housekeeping tasks directly against the schedule tables, seeding rows with raw
 * SQL and checking which rows survive a run. ClearLogTask is run either in-thread through run() or
 * dispatched as a BIZ job through runAsJob(). It is expected to purge jobs, tasks, error rows,
 * trace rows and locks older than per-type day limits, and to abort SCHEDULED tasks that nothing
 * holds. ClearUpTask is expected to repair BEGIN, READY and RUNNING tasks whose finstanceid is not
 * this instance, by aborting or re-running them. Every test relies on the service that
 * startService() leaves running.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.server.clearlogtask.ClearLogTask;
import kd.bos.schedule.server.clearlogtask.ClearUpTask;
import kd.bos.schedule.zk.ZkConfig;

class PurgeAndCleanUpTest {
	/**
	 * Fixed once, when the class loads, so every row seeded as "now" shares one instant.
	 */
	static final Timestamp NOW = ago(0);

	@BeforeAll
	static void start() {
		startService();
	}

	/**
	 * Converts fractional days to milliseconds; ago(0.01) is 864,000 ms, about 14.4 minutes back,
	 * recent enough to count as live for the clean-up rules.
	 */
	static Timestamp ago(double days) {
		return new Timestamp(System.currentTimeMillis() - (long) (days * 86_400_000L));
	}

	/**
	 * The "pc" prefix plus a generated long keeps row ids unique across tests sharing the same
	 * tables.
	 */
	static String id() {
		return "pc" + DB.genLongId("pc");
	}

	/**
	 * A null created time leaves fcreatetime empty, which the batch-size tests depend on.
	 */
	static String jobRow(String type, Timestamp created) {
		String id = id();
		sql("insert into t_sch_job (fid, fjobtype, fcreatetime, ftaskclassname) values (?, ?, ?, ?)", id, type, created,
				RecordingTask.class.getName());
		return id;
	}

	/**
	 * The task's own id doubles as its fscheduleid, so each seeded task has a distinct, non-empty
	 * schedule id.
	 */
	static String taskRow(String jobId, String status, String type, Timestamp dispatched) {
		String id = id();
		sql("insert into t_sch_task (fid, fjobid, fstatus, fjobtype, fdispatchtime, fscheduleid) values (?, ?, ?, ?, ?, ?)", id,
				jobId, status, type, dispatched, id);
		return id;
	}

	/**
	 * Stamping an instance id other than Instance.getInstanceId() is what marks the task as
	 * orphaned for ClearUpTask.
	 */
	static String deadTask(String jobId, String status, Timestamp dispatched) {
		String id = taskRow(jobId, status, "BIZ", dispatched);
		sql("update t_sch_task set finstanceid = 'dead-instance' where fid = ?", id);
		return id;
	}

	/**
	 * The table name is concatenated into the SQL, so only the literal names used in this class
	 * are passed.
	 */
	static boolean has(String table, Object id) {
		return count("select count(*) from " + table + " where fid = ?", id) > 0;
	}

	static long errorRows(String taskId) {
		return count("select count(*) from t_sch_errorjob where ftaskid = ?", taskId);
	}

	/**
	 * Reads through the dispatcher proxy rather than SQL, so it sees the status the service
	 * reports.
	 */
	static String status(String taskId) {
		return proxy.queryTask(taskId).getStatus();
	}

	static void run(Task task, Map<String, Object> params) {
		task.execute(RequestContext.get(), params);
	}

	/**
	 * Returns the last status awaitStatus read, which after its 10 s limit may be something other
	 * than COMPLETED.
	 */
	static String runAsJob(Class<? extends Task> type, Map<String, Object> params) throws Exception {
		JobInfo job = job(JobType.BIZ, type);
		job.setParams(params);
		return awaitStatus(proxy.dispatch(job), "COMPLETED");
	}

	@Test
	void clearLogJobPurgesOldData() throws Exception {
		// With deleteBeforeDay 5, rows from 6 days ago fall before the cut-off and rows from 4
		// days ago fall after it; the WORKFLOW job with no creation time is expected to go as
		// well.
		String oldJob = jobRow("REALTIME", ago(6)), newJob = jobRow("REALTIME", ago(4)), noTime = jobRow("WORKFLOW", null);
		String oldTask = taskRow(newJob, "COMPLETED", "BIZ", ago(6)), newTask = taskRow(newJob, "COMPLETED", "BIZ", ago(4));
		String stale = taskRow(jobRow("BIZ", NOW), "SCHEDULED", "BIZ", NOW), oldError = id();
		// Columns are task id then time; oldTask's error row is stamped now, yet it is expected to
		// vanish with its purged task.
		sql("insert into t_sch_errorjob values (?, ?), (?, ?), (?, ?)", oldTask, NOW, oldError, ago(6), newTask, ago(4));
		long oldTrace = DB.genLongId("pc"), newTrace = DB.genLongId("pc");
		sql("insert into t_sch_tasktrace values (?, ?), (?, ?)", oldTrace, ago(6), newTrace, ago(4));
		String released = id(), held = id(), recent = id();
		// Columns are id, held flag and time; only the released ('0') lock older than the cut-off
		// should be removed.
		sql("insert into t_sch_lock values (?, '0', ?), (?, '1', ?), (?, '0', ?)", released, ago(6), held, ago(6), recent, ago(4));

		assertEquals("COMPLETED", runAsJob(ClearLogTask.class, Map.of("deleteBeforeDay", "5")));
		assertFalse(has("t_sch_job", oldJob));
		assertFalse(has("t_sch_job", noTime));
		assertTrue(has("t_sch_job", newJob));
		assertFalse(has("t_sch_task", oldTask));
		assertTrue(has("t_sch_task", newTask));
		// Error rows of a purged task go regardless of their own age, while a lone 6-day-old error
		// row goes by age.
		assertEquals(0, errorRows(oldTask) + errorRows(oldError));
		assertEquals(1, errorRows(newTask));
		assertFalse(has("t_sch_tasktrace", oldTrace));
		assertTrue(has("t_sch_tasktrace", newTrace));
		assertFalse(has("t_sch_lock", released));
		assertTrue(has("t_sch_lock", held) && has("t_sch_lock", recent));
		// A SCHEDULED task with no lock is expected to be aborted by the purge run, even though
		// its job is new.
		assertEquals("ABORTED", status(stale));
	}

	@Test
	void cutOffsPerJobType() throws Exception {
		// BIZ jobs are not purged by age here: the 20-day-old BIZ job survives while the 5-day-old
		// WORKFLOW job does not.
		String wfJob = jobRow("WORKFLOW", ago(5)), rtJob = jobRow("REALTIME", ago(5)), bizJob = jobRow("BIZ", ago(20));
		// wfEnded has no dispatch time, so the next statement gives it an end time 5 days back;
		// the test expects that end time to be used for the WORKFLOW cut-off.
		String wfTask = taskRow(rtJob, "COMPLETED", "WORKFLOW", ago(5)), wfEnded = taskRow(rtJob, "COMPLETED", "WORKFLOW", null);
		sql("update t_sch_task set fendtime = ? where fid = ?", ago(5), wfEnded);
		String bizTask = taskRow(rtJob, "COMPLETED", "BIZ", ago(5)), oldBiz = taskRow(rtJob, "COMPLETED", "BIZ", ago(12));
		// A task with a null job type falls under the general 10-day limit, so at 12 days it is
		// removed.
		String untyped = taskRow(rtJob, "COMPLETED", null, ago(12)), nineDays = taskRow(rtJob, "COMPLETED", "BIZ", ago(9));

		// deleteBeforeDay_wf 3 removes WORKFLOW rows from 5 days ago, while BIZ tasks need more
		// than 10 days: 12 days goes, 9 and 5 days stay.
		run(new ClearLogTask(), Map.of("deleteBeforeDay", "10", "deleteBeforeDay_wf", "3"));
		assertFalse(has("t_sch_job", wfJob));
		assertTrue(has("t_sch_job", rtJob) && has("t_sch_job", bizJob));
		assertFalse(has("t_sch_task", wfTask) || has("t_sch_task", wfEnded));
		assertFalse(has("t_sch_task", oldBiz) || has("t_sch_task", untyped));
		assertTrue(has("t_sch_task", bizTask) && has("t_sch_task", nineDays));

		// Without params the default limit must lie above 5 and at most 9 days, since the 9-day
		// task now goes and the 5-day task stays.
		run(new ClearLogTask(), null);
		assertFalse(has("t_sch_task", nineDays));
		assertTrue(has("t_sch_task", bizTask));

		// a page of old jobs whose delete fails (a row another transaction holds) is kept, and the pass ends
		String held = jobRow("REALTIME", ago(20)), beside = jobRow("REALTIME", ago(20));
		// TX.beginNew keeps the update uncommitted, so the row stays locked while the purge runs
		// on another thread.
		try (TXHandle tx = TX.beginNew()) {
			sql("update t_sch_job set fname = 'held' where fid = ?", held);
			// Running inline would share this thread's transaction; runAsync plus a 30 s get makes
			// a hang fail the test instead of blocking it.
			CompletableFuture.runAsync(() -> run(new ClearLogTask(), null)).get(30, TimeUnit.SECONDS);
		}
		assertTrue(has("t_sch_job", held) && has("t_sch_job", beside));
	}

	@Test
	void jobsWithoutCreationTimeGoInRoundsOfBatchSize() {
		List<String> three = new ArrayList<>(), five = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			three.add(jobRow("REALTIME", null));
		}
		// full-table mode: the rounds cover every row without creation time, whatever maxJobDeleteSize says
		run(new ClearLogTask(), Map.of("batchDeleteSize", "2", "selectAllData", "true", "maxJobDeleteSize", "1"));
		assertTrue(three.stream().noneMatch(id -> has("t_sch_job", id)));

		for (int i = 0; i < 5; i++) {
			five.add(jobRow("REALTIME", null));
		}
		String biz = jobRow("BIZ", null);
		// Batch 2 with a cap of 3 deletes 2, sees 2 < 3 and deletes 2 more; at 4 it stops, so
		// exactly one of the five remains.
		run(new ClearLogTask(), Map.of("batchDeleteSize", "2", "maxJobDeleteSize", "3"));
		assertEquals(1, five.stream().filter(id -> has("t_sch_job", id)).count());
		assertTrue(has("t_sch_job", biz));
		// The purge keeps BIZ rows without creation time, so the test removes its own.
		sql("delete from t_sch_job where fid = ?", biz);
	}

	@Test
	void archiveSwitchKeepsTaskRows() {
		// The tenant-prefixed key is tried alongside the plain key and is expected to override it.
		String key = "Schedule.Archive.Enable", tenantKey = RequestContext.get().getTenantId() + "_" + key;
		String task = taskRow(null, "COMPLETED", "BIZ", ago(12));
		try {
			System.setProperty(key, "TRUE");
			run(new ClearLogTask(), null);
			assertTrue(has("t_sch_task", task));
			// A tenant-level false switches archiving off again for this tenant, so the second run
			// deletes the 12-day-old task.
			System.setProperty(tenantKey, "false");
			run(new ClearLogTask(), null);
			assertFalse(has("t_sch_task", task));
		} finally {
			// Both keys are cleared so later tests see the default archive setting.
			System.clearProperty(key);
			System.clearProperty(tenantKey);
		}
	}

	@Test
	void scheduledTasksKeptOnlyBehindTheirLockOrCache() {
		// fconcurrent '1' and fstrategy '1' mark the concurrent and the covering job, whose
		// SCHEDULED tasks are expected to survive.
		String plain = jobRow("BIZ", NOW), wf = jobRow("WORKFLOW", NOW), conc = jobRow("BIZ", NOW), cover = jobRow("BIZ", NOW);
		sql("update t_sch_job set fconcurrent = '1' where fid = ?", conc);
		sql("update t_sch_job set fstrategy = '1' where fid = ?", cover);
		String noLock = taskRow(plain, "SCHEDULED", "BIZ", NOW), own = taskRow(plain, "SCHEDULED", "BIZ", NOW);
		String other = taskRow(plain, "SCHEDULED", "BIZ", NOW), blank = taskRow(plain, "SCHEDULED", "BIZ", NOW);
		String wfLocked = taskRow(wf, "SCHEDULED", "WORKFLOW", NOW);
		// Each pair is task id and lock owner; the lock name is "schedule-" plus task id and job
		// id, as the purge is expected to look it up.
		for (String[] lock : new String[][] { { own, own }, { other, "another" }, { blank, "" }, { wfLocked, wfLocked } }) {
			String jobId = proxy.queryTask(lock[0]).getJobId();
			// tryLock must succeed, or the seeding itself failed and the expectations below would
			// be meaningless.
			assertTrue(DLock.create("schedule-" + lock[0] + "-" + jobId, lock[1]).tryLock());
		}
		List<String> cached = new ArrayList<>();
		// These tasks are saved through DbTaskDAO instead of raw SQL, and each is expected to stay
		// SCHEDULED.
		for (String jobId : List.of(wf, conc, cover)) {
			TaskInfo t = new TaskInfo();
			t.setId(id());
			t.setJobId(jobId);
			t.setStatus("SCHEDULED");
			new DbTaskDAO().save(t);
			cached.add(t.getId());
		}

		run(new ClearLogTask(), null);
		// A missing lock, a lock owned by another value, and a WORKFLOW task even under its own
		// lock all lead to abort; the id is the failure message.
		for (String aborted : List.of(noLock, other, wfLocked)) {
			assertEquals("ABORTED", status(aborted), aborted);
		}
		// A lock whose owner is the task id or empty keeps the task, as do the three DAO-saved
		// tasks.
		for (String kept : List.of(own, blank, cached.get(0), cached.get(1), cached.get(2))) {
			assertEquals("SCHEDULED", status(kept), kept);
		}
	}

	@Test
	void clearUpJobRepairsTasksOfDeadInstances() throws Exception {
		String plain = jobRow("BIZ", NOW), reschedulable = jobRow("BIZ", NOW), define = id();
		sql("insert into t_sch_taskdefine values (?, '1')", define);
		sql("update t_sch_job set ftaskdefineid = ? where fid = ?", define, reschedulable);
		// The define row with '1' makes the reschedulable job's dead BEGIN task run again, while
		// the plain job's dead BEGIN task is aborted.
		String aborted = deadTask(plain, "BEGIN", ago(0.01)), rescheduled = deadTask(reschedulable, "BEGIN", ago(0.01));
		String ready = deadTask(plain, "READY", ago(0.01)), live = taskRow(plain, "BEGIN", "BIZ", ago(0.01));
		String liveReady = taskRow(plain, "READY", "BIZ", ago(0.01));
		// Stamping this instance's id marks these tasks as live, so ClearUpTask must leave them in
		// BEGIN and READY.
		sql("update t_sch_task set finstanceid = ? where fid in (?, ?)", Instance.getInstanceId(), live, liveReady);

		assertEquals("COMPLETED", runAsJob(ClearUpTask.class, null));
		assertEquals("ABORTED", status(aborted));
		assertEquals("ABORTED_BY_REBOOT", proxy.queryTask(aborted).getStatusDesc());
		assertEquals("COMPLETED", awaitStatus(rescheduled, "COMPLETED"));
		assertEquals("COMPLETED", awaitStatus(ready, "COMPLETED"));
		assertEquals("BEGIN", status(live));
		assertEquals("READY", status(liveReady));
	}

	@Test
	void clearUpRules() throws Exception {
		String plain = jobRow("BIZ", NOW), reschedulable = jobRow("BIZ", NOW), define = id();
		sql("insert into t_sch_taskdefine values (?, '1')", define);
		sql("update t_sch_job set ftaskdefineid = ? where fid = ?", define, reschedulable);
		// A dead RUNNING task is re-run when its job is reschedulable and aborted otherwise.
		String running = deadTask(reschedulable, "RUNNING", ago(0.01)), runningPlain = deadTask(plain, "RUNNING", ago(0.01));
		String here = deadTask(plain, "BEGIN", ago(0.01)), elsewhere = deadTask(plain, "BEGIN", ago(0.01));
		String old = deadTask(plain, "BEGIN", ago(4)), noInstance = taskRow(plain, "BEGIN", "BIZ", ago(0.01));
		// frunat equal to this executor's server name is what Dev mode checks: only "here" is
		// repaired in that mode.
		sql("update t_sch_task set frunat = ? where fid = ?", ZkConfig.getExecutorServerName(), here);
		sql("update t_sch_task set frunat = 'other-server' where fid = ?", elsewhere);
		try {
			// Cleared in finally, so a failing run cannot leave Dev mode on for later tests.
			System.setProperty("schedule.run.mode", "Dev");
			run(new ClearUpTask(), null);
		} finally {
			System.clearProperty("schedule.run.mode");
		}
		assertEquals("ABORTED", status(here));
		assertEquals("BEGIN", status(elsewhere));
		assertEquals("RUNNING", status(runningPlain));

		// Outside Dev mode frunat no longer matters, but the 4-day-old task and the task without
		// an instance id are still left alone.
		run(new ClearUpTask(), null);
		assertEquals("ABORTED", status(elsewhere));
		assertEquals("ABORTED", status(runningPlain));
		assertEquals("COMPLETED", awaitStatus(running, "COMPLETED"));
		assertEquals("BEGIN", status(old));
		assertEquals("BEGIN", status(noInstance));

		// A day of 5 widens the window past the 4-day-old task, so it is now aborted.
		run(new ClearUpTask(), Map.of("day", 5));
		assertEquals("ABORTED", status(old));

		JobInfo badDay = job(JobType.BIZ, ClearUpTask.class);
		// A non-numeric day must fail the dispatched job, with the number-parse error text in the
		// status description.
		badDay.setParams(Map.of("day", "three"));
		String failed = proxy.dispatch(badDay);
		assertEquals("FAILED", awaitStatus(failed, "FAILED"));
		assertTrue(proxy.queryTask(failed).getStatusDesc().contains("For input string: \"three\""), proxy.queryTask(failed).getStatusDesc());
	}
}
