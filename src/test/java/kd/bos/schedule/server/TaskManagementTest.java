/*
 * Drives the dispatcher proxy's task-management calls: dispatch, query, stop, abort, reschedule
 * and reset of READY tasks. sentFor() swaps the private sender field of the service's
 * MQObjectFactory, via reflection, for a wrapper that records messages for one task and forwards
 * all messages. The original sender is put back in finally, so other tests see the real one. This
 * lets the tests check which feedback an action sends, including none for tasks whose job is
 * missing. WaitingTask blocks until stop() is called, which makes the RUNNING state observable.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.message.mq.MQObjectFactory;

class TaskManagementTest {
	@BeforeAll
	static void start() {
		startService();
	}

	/** Runs the action with the service's sender wrapped; answers the messages sent for taskId. */
	static List<MessageInfo> sentFor(String taskId, Runnable action) throws Exception {
		ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
		// Assumes the service's factory is an MQObjectFactory, which startService() arranges by
		// clearing the message mode.
		Field f = MQObjectFactory.class.getDeclaredField("sender");
		f.setAccessible(true);
		MessageSender real = (MessageSender) f.get(of);
		List<MessageInfo> sent = new CopyOnWriteArrayList<>();
		f.set(of, new AbstractMessageSender() {
			@Override
			public void send(MessageInfo m) {
				if (taskId.equals(m.getTaskId())) {
					sent.add(m);
				}
				// Every message is forwarded, so the wrapper records without changing what the
				// service does.
				real.send(m);
			}
		});
		try {
			action.run();
		} finally {
			f.set(of, real);
		}
		return sent;
	}

	/** Runs until its stop() is called, or fails after 30 s. */
	public static class WaitingTask extends RecordingTask {
		/**
		 * One latch per task instance; stop() releasing it lets execute return normally, so the
		 * task ends as COMPLETED.
		 */
		private final CountDownLatch stopped = new CountDownLatch(1);

		@Override
		public void execute(RequestContext rc, Map<String, Object> jobParams) {
			try {
				// The 30 s limit keeps a missed stop() from blocking a worker forever.
				if (!stopped.await(30, TimeUnit.SECONDS)) {
					throw new IllegalStateException("never stopped");
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void stop() {
			stopped.countDown();
		}
	}

	@Test
	void managesTasks() throws Exception {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		String t1 = proxy.dispatch(job);
		String t2 = proxy.dispatch(job(JobType.BIZ, RecordingTask.class));
		assertEquals("COMPLETED", awaitStatus(t1, "COMPLETED"));
		assertEquals(job.getId(), proxy.queryTask(t1).getJobId());
		// The unknown id "none" is skipped rather than causing an error, so only the two real
		// tasks come back.
		assertEquals(Set.of(t1, t2), proxy.queryTask(List.of(t1, t2, "none")).stream().map(TaskInfo::getId)
				.collect(Collectors.toSet()));

		// Stopping an already completed task still sets its stop flag.
		proxy.stopTask(t1);
		assertTrue(proxy.queryTask(t1).isStop());
		String waiting = proxy.dispatch(job(JobType.BIZ, WaitingTask.class));
		assertEquals("RUNNING", awaitStatus(waiting, "RUNNING"));
		proxy.stopTask(waiting);
		assertEquals("COMPLETED", awaitStatus(waiting, "COMPLETED"));

		// Abort must send exactly one BIZ_TASK_FEEDBACK carrying ABORTED, with ABORTED_BY_REBOOT
		// as the description.
		List<MessageInfo> sent = sentFor(t1, () -> proxy.abortTask(t1));
		TaskInfo aborted = proxy.queryTask(t1);
		assertEquals("ABORTED", aborted.getStatus());
		assertEquals("ABORTED_BY_REBOOT", aborted.getStatusDesc());
		assertEquals(1, sent.size());
		assertEquals(MessageType.BIZ_TASK_FEEDBACK, sent.get(0).getMessageType());
		assertEquals("ABORTED", sent.get(0).getTaskResult().getStatus());

		proxy.reScheduledTask(t1);
		assertEquals("COMPLETED", awaitStatus(t1, "COMPLETED"));

		// Forced to READY by SQL so resetReadyTask has a READY task to put back into the run.
		sql("update t_sch_task set fstatus = 'READY' where fid = ?", t1);
		proxy.resetReadyTask(t1);
		assertEquals("COMPLETED", awaitStatus(t1, "COMPLETED"));
	}

	@Test
	void feedbackCarriesPlanAndMissingJobsSendNothing() throws Exception {
		JobInfo job = job(JobType.BIZ, RecordingTask.class);
		proxy.createJob(job);
		String planned = "p" + job.getId(), plan = "s" + job.getId();
		// The schedule row's number must come back in the abort feedback, alongside its schedule
		// id.
		sql("insert into t_sch_schedule (fid, fnumber) values (?, 'plan-no')", plan);
		sql("insert into t_sch_task (fid, fjobid, fscheduleid, fstatus) values (?, ?, ?, 'RUNNING')", planned, job.getId(), plan);
		List<MessageInfo> sent = sentFor(planned, () -> proxy.abortTask(planned));
		assertEquals("plan-no", sent.get(0).fetchJobInfo().getScheduleMsgInfo().get("number"));
		assertEquals(plan, sent.get(0).fetchJobInfo().getScheduleId());

		String orphan = "o" + job.getId(), noJob = "n" + job.getId();
		// Job id 'gone' names no job row, and the second task has no job id at all.
		sql("insert into t_sch_task (fid, fjobid, fstatus) values (?, 'gone', 'READY')", orphan);
		sql("insert into t_sch_task (fid, fstatus) values (?, 'RUNNING')", noJob);
		// Without its job no message is sent, yet the reset still moves the task to SCHEDULED and
		// the abort still sets its description.
		assertTrue(sentFor(orphan, () -> proxy.resetReadyTask(orphan)).isEmpty());
		assertEquals("SCHEDULED", proxy.queryTask(orphan).getStatus());
		assertTrue(sentFor(orphan, () -> proxy.abortTask(orphan)).isEmpty());
		assertEquals("ABORTED_BY_REBOOT", proxy.queryTask(orphan).getStatusDesc());
		assertTrue(sentFor(orphan, () -> proxy.reScheduledTask(orphan)).isEmpty());
		// With no job id the abort changes nothing, and an empty id must not throw.
		proxy.abortTask(noJob);
		proxy.abortTask("");
		assertEquals("RUNNING", proxy.queryTask(noJob).getStatus());
	}
}
