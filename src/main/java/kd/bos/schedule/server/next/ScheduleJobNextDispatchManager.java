/*
 * Starts and stops the server-side dispatch workers, one per server queue taken from the
 * ScheduleVisitor. The pool is static and created only by the first constructor call; its size,
 * like the worker count, comes from the schedule.server.queue.size system property, default 1.
 */
package kd.bos.schedule.server.next;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.server.ScheduleJobDispatchWorker;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.threads.ThreadPools;

public class ScheduleJobNextDispatchManager {
	private static final Log logger = LogFactory.getLog(ScheduleJobNextDispatchManager.class);

	private ScheduleVisitor scheduleVisitor;
	private static ExecutorService executor = null;

	public ScheduleJobNextDispatchManager(ScheduleVisitor scheduleVisitor) {
		this.scheduleVisitor = scheduleVisitor;
		int size = Integer.getInteger("schedule.server.queue.size", 1);
		if (executor == null)
			executor = ThreadPools.newCachedExecutorService("BOSSchedule-Dispatch-Pool", size, size);
	}

	public void start() {
		int size = Integer.getInteger("schedule.server.queue.size", 1);
		// Worker i consumes queue i, so getServerQueues must hold at least size queues or get(i)
		// fails.
		for (int i = 0; i < size; ++i) {
			executor.submit(new ScheduleJobDispatchWorker(this.scheduleVisitor.getServerQueues().get(i), i + ""));
			logger.info("Schedule***服务端发送线程启动" + i);
		}

	}

	public void stop() {
		if (executor != null) {
			int size = Integer.getInteger("schedule.server.queue.size", 1);
			for (int i = 0; i < size; ++i) {
				LinkedBlockingQueue<TimerPulse> queue = this.scheduleVisitor.getServerQueues().get(i);
				try {
					// Stopping is signalled through the queues: each worker receives the stop
					// pulse, and an interrupted put is retried once.
					queue.put(TimerPulse.getInsStop());
				} catch (InterruptedException e) {
					logger.error(e);
					try {
						queue.put(TimerPulse.getInsStop());
					} catch (InterruptedException ex) {
						logger.error("second put", ex);
					}
				}
			}
			logger.error("zk重新选举触发了线程池关闭");
		}
	}
}
