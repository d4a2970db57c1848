/*
 * Follows a timed plan to its task rows. A plan with working plan 1 fires only when its
 * working-day strategy matches today, and each fire of a sharding job yields one task per shard,
 * stamped with the planned second. A ScheduleJobDispatchWorker takes pulses from its queue until a
 * stop pulse arrives or its thread is interrupted. The file also checks the worker's
 * working-calendar rule and how TimeNextUtils.parseDateType reads a dateType value. The allowed
 * and barred strategies come from today's weekday, with Monday to Friday taken as working days.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.api.WorkdayExeType.*;
import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.api.enums.DateType;
import kd.bos.schedule.api.*;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.server.next.TimeNextUtils;

class PlanDispatchTest {
	/**
	 * ISO days 1 to 5 are Monday to Friday.
	 */
	static final boolean WORKDAY = LocalDate.now().getDayOfWeek().getValue() < 6;
	static final String ALLOWED = (WORKDAY ? WORKDAYEXE : NOTWORKDAYEXE).getValue();
	static final String BARRED = (WORKDAY ? NOTWORKDAYEXE : WORKDAYEXE).getValue();

	@BeforeAll
	static void start() {
		startService();
	}

	static JobInfo shardJob(String shares) {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		job.setRouteMode(RouteMode.SHARDINGTASK);
		// With null shares the params have no SHAREPARAMS key at all, so the job has nothing to
		// fan out; String.valueOf keeps the Map.of value non-null, since Map.of rejects nulls.
		job.setParams(Map.of(shares == null ? "other" : "SHAREPARAMS", String.valueOf(shares)));
		return job;
	}

	static List<String> ids(String column, String id) {
		return DB.query(DBRoute.base, "select fid from t_sch_task where " + column + " = ?", new Object[] { id }, rs -> {
			List<String> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		});
	}

	static String plan(JobInfo job, String strategy, long end) {
		PlanInfo plan = new PlanInfo();
		plan.setPlan("* * * * * ?");
		plan.setStartTime(new Date());
		plan.setEndTime(new Date(end));
		plan.setJobId(job.getId());
		plan.setWorkingPlanId(1L);
		plan.setWorkdayExestrategy(strategy);
		return proxy.createPlan(plan);
	}

	@Test
	void storedPlanFiresATaskPerShardWithPlannedTimeOnAllowedDaysOnly() throws Exception {
		JobInfo job = shardJob("[{\"key\":\"k\",\"value\":\"1\"},{\"key\":\"k\",\"value\":\"2\"}]");
		proxy.createJob(job);
		// Both plans run for 3.5 seconds; sleeping half a second past the end lets the last fires
		// be stored.
		long start = System.currentTimeMillis(), end = start + 3500;
		String on = plan(job, ALLOWED, end), off = plan(job, BARRED, end);
		Thread.sleep(end + 500 - System.currentTimeMillis());
		List<TaskInfo> tasks = proxy.queryTask(ids("fscheduleid", on));
		// Groups tasks by planned time, so each fire of the two-shard job should count two tasks.
		Map<Long, Long> perFire = tasks.stream().collect(Collectors.groupingBy(TaskInfo::getScheduleTime, Collectors.counting()));
		assertTrue(perFire.size() >= 2, perFire::toString);
		perFire.forEach((time, n) -> {
			assertEquals(2, n);
			// A whole second shows the schedule time is the cron point, not the moment the task
			// was stored.
			assertEquals(0, time % 1000);
			assertTrue(time > start && time < end, perFire::toString);
		});
		// The plan whose strategy does not match today creates no tasks.
		assertEquals(List.of(), ids("fscheduleid", off));
		assertEquals("COMPLETED", awaitStatus(tasks.get(0).getId(), "COMPLETED"));
		assertTrue(RecordingTask.ran.contains(tasks.get(0).getId()));
	}

	@Test
	void workerFansShardsOutFromArrayOrObjectJsonAndStopsOnStopPulse() throws Exception {
		JobInfo array = shardJob("[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},{\"key\":\"c\",\"value\":\"3\"}]");
		JobInfo object = shardJob("{\"a\":\"1\",\"b\":\"2\"}"), none = shardJob(null);
		// A preset task id for the array pulse; one of its three shard tasks must keep it.
		String first = String.valueOf(DB.genLongId("T_SCH_TASK"));
		// The object pulse behind the stop pulse is dropped without running: object ends with two
		// tasks rather than four, and the queue is still empty afterwards.
		LinkedBlockingQueue<TimerPulse> queue = new LinkedBlockingQueue<>(List.of(pulse(array, first), pulse(object, null),
				pulse(none, null), TimerPulse.getInsStop(), pulse(object, null)));
		ScheduleJobDispatchWorker worker = new ScheduleJobDispatchWorker(queue, "test");
		Thread thread = new Thread(worker);
		thread.start();
		thread.join(10_000);
		assertTrue(worker.isStoped() && !thread.isAlive() && queue.isEmpty());
		List<TaskInfo> tasks = proxy.queryTask(ids("fjobid", array.getId()));
		assertEquals(3, tasks.size());
		// All three tasks report an excute time of 3, and one of them reuses the preset id.
		assertTrue(tasks.stream().allMatch(t -> t.getExcuteTime() == 3) && tasks.stream().anyMatch(t -> t.getId().equals(first)));
		for (TaskInfo t : tasks) {
			assertEquals("COMPLETED", awaitStatus(t.getId(), "COMPLETED"));
			assertTrue(RecordingTask.params.get(t.getId()).containsKey("SHAREPARAMS"));
		}
		// Each task gets one ShardingParam under SHAREPARAM, and together they cover a1, b2 and c3
		// from the JSON array.
		assertEquals(Set.of("a1", "b2", "c3"), tasks.stream().map(t -> (ShardingParam) RecordingTask.params.get(t.getId()).get("SHAREPARAM"))
				.map(p -> p.getKey() + p.getValue()).collect(Collectors.toSet()));
		// The object form gives one shard per entry, two here.
		assertEquals(2, ids("fjobid", object.getId()).size());
		assertEquals(List.of(), ids("fjobid", none.getId()));

		// A worker on an empty queue blocks waiting for a pulse; interrupting it ends its thread
		// within five seconds.
		Thread idle = new Thread(new ScheduleJobDispatchWorker(new LinkedBlockingQueue<>(), "idle"));
		idle.start();
		idle.interrupt();
		idle.join(5_000);
		assertFalse(idle.isAlive());
	}

	static TimerPulse pulse(JobInfo job, String taskId) {
		ScheduleInfo info = new ScheduleInfo();
		info.setJobInfo(job);
		info.setTenantId(RequestContext.get().getTenantId());
		info.setAccountId(RequestContext.get().getAccountId());
		// Unlike the timer's three-argument TimerPulse, these pulses carry no planned time.
		return new TimerPulse(taskId == null ? String.valueOf(DB.genLongId("T_SCH_TASK")) : taskId, info);
	}

	@Test
	void workingCalendarRuleAndDateTypeParsing() {
		ScheduleJobDispatchWorker worker = new ScheduleJobDispatchWorker(new LinkedBlockingQueue<>(), "rule");
		ScheduleInfo info = new ScheduleInfo();
		// No working plan, or working plan 0, lets the job run; only a set plan checks the
		// strategy.
		assertTrue(worker.isShouldExecuteJob(info));
		info.setWorkingPlan(0L);
		assertTrue(worker.isShouldExecuteJob(info));
		info.setWorkingPlan(1L);
		info.setWorkdayExestrategy(ALLOWED);
		assertTrue(worker.isShouldExecuteJob(info));
		info.setWorkdayExestrategy(BARRED);
		assertFalse(worker.isShouldExecuteJob(info));
		// A DateType value is returned unchanged, and HALF_WORKING counts as a working day.
		assertEquals(DateType.HALF_WORKING, parse(DateType.HALF_WORKING));
		assertTrue(TimeNextUtils.isWorkingDay(DateType.HALF_WORKING));
		// 2.9 maps to NON_WORKING and a padded " 1 " to WORKING, while "1a", a Boolean and a
		// missing key give UNKNOWN.
		assertEquals(DateType.NON_WORKING, parse(2.9));
		assertEquals(DateType.WORKING, parse(" 1 "));
		assertEquals(DateType.UNKNOWN, parse("1a"));
		assertEquals(DateType.UNKNOWN, parse(true));
		assertEquals(DateType.UNKNOWN, TimeNextUtils.parseDateType(Map.of()));
	}

	static DateType parse(Object raw) {
		return TimeNextUtils.parseDateType(Map.of("dateType", raw));
	}
}
