/*
 * The master's timer of plans. It holds the server queues, one per schedule.server.queue.size; started,
 * it times every stored plan, and plan changes time, re-time or drop one. At each fire time a TimerPulse
 * with a new task id and that planned time goes on a server queue, where a ScheduleJobDispatchWorker
 * takes it, and the plan is timed again for its next point.
 */
package kd.bos.schedule.server.schedulecreator;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.server.next.TimeNextUtils;

public class ScheduleVisitor implements ScheduleManager {
	private static final Log logger = LogFactory.getLog(ScheduleVisitor.class);

	private final List<LinkedBlockingQueue<TimerPulse>> serverQueues = new ArrayList<>();
	private final Map<String, ScheduleInfo> plans = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
	private final DbScheduleDAO scheduleDao = new DbScheduleDAO();
	private volatile ScheduledExecutorService timer;

	public ScheduleVisitor() {
		int size = Integer.getInteger("schedule.server.queue.size", 1);
		for (int i = 0; i < size; i++) {
			serverQueues.add(new LinkedBlockingQueue<>());
		}
	}

	public List<LinkedBlockingQueue<TimerPulse>> getServerQueues() {
		return serverQueues;
	}

	public synchronized void start() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "BOSSchedule-Timer");
			t.setDaemon(true);
			return t;
		});
		for (ScheduleInfo info : scheduleDao.getScheduleInfos()) {
			time(info);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		plans.clear();
		timers.clear();
	}

	@Override
	public void afterAddSchedule(String scheduleId) {
		afterUpdateSchedule(scheduleId);
	}

	@Override
	public synchronized void afterUpdateSchedule(String scheduleId) {
		afterDeleteSchedule(scheduleId);
		ScheduleInfo info = scheduleDao.getScheduleInfo(scheduleId);
		if (info != null) {
			time(info);
		}
	}

	@Override
	public synchronized void afterDeleteSchedule(String scheduleId) {
		plans.remove(scheduleId);
		ScheduledFuture<?> old = timers.remove(scheduleId);
		if (old != null) {
			old.cancel(false);
		}
	}

	/** Waits for the plan's next point after its last fire, never one in the past. */
	private void time(ScheduleInfo info) {
		ScheduledExecutorService current = timer;
		if (current == null) {
			return;
		}
		if (info.getTenantId() == null) {
			info.setTenantId(RequestContext.get().getTenantId());
			info.setAccountId(RequestContext.get().getAccountId());
		}
		plans.put(info.getId(), info);
		ZonedDateTime now = ZonedDateTime.now(TimeNextUtils.getZoneId(info.getTimeZoneId()));
		ZonedDateTime last = info.getLastExecuteTime();
		info.getPointOfTime().clear();
		TimeNextUtils.genScheduleEx(info, last != null && last.isAfter(now) ? last : now,
				TimeNextUtils.createDate(info.getEndTime()), 1);
		ZonedDateTime next = info.getPointOfTime().poll();
		if (next == null) {
			logger.info("Schedule***plan {} has no more fire times", info.getId());
			return;
		}
		long delay = Duration.between(now, next).toMillis();
		timers.put(info.getId(), current.schedule(() -> fire(info, next), delay, TimeUnit.MILLISECONDS));
	}

	/** A plan dropped or re-timed meanwhile no longer fires with this info. */
	private synchronized void fire(ScheduleInfo info, ZonedDateTime next) {
		if (plans.get(info.getId()) != info) {
			return;
		}
		info.setLastExecuteTime(next);
		LinkedBlockingQueue<TimerPulse> queue = serverQueues.get(Math.floorMod(info.getId().hashCode(), serverQueues.size()));
		queue.offer(new TimerPulse(String.valueOf(DB.genLongId("T_SCH_TASK")), info, next));
		time(info);
	}
}
