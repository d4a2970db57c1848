/*
 * Sends scheduler messages through the broadcast, ZooKeeper and workflow senders and checks the
 * effect on task rows. message() builds a job message for a fresh SCHEDULED task row. Jobs are run
 * by RecordingTask, whose ran set shows whether this node executed them. System properties switch
 * app split, message mode and debug broadcast per send, and are cleared in finally blocks.
 * CountingHandler records each handled task and thread in shared static maps, keyed by handler
 * class, so registered handlers can be counted separately.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.message.zk.ZkMessageSender;
import kd.bos.schedule.server.broadcast.BroadcastMessageSender;
import kd.bos.schedule.server.broadcast.BroadcastObjectFactory;
import kd.bos.schedule.server.workflow.WorkflowExecutor;
import kd.bos.schedule.server.workflow.WorkflowObjectFactory;

class SchedulerMessagesTest {
	@BeforeAll
	static void start() {
		startService();
	}

	/** A message of the job type (retyped when type is given) for a new SCHEDULED task row. */
	static MessageInfo message(JobType jobType, MessageType type) {
		JobInfo job = job(jobType, RecordingTask.class);
		job.setTaskId(String.valueOf(DB.genLongId("msg")));
		MessageInfo m = MessageCreator.createJobMessage(job);
		if (type != null) {
			m.setMessageType(type);
		}
		sql("insert into t_sch_task (fid, fjobid, fstatus) values (?, ?, 'SCHEDULED')", m.getTaskId(), job.getId());
		return m;
	}

	static String status(MessageInfo m) {
		return proxy.queryTask(m.getTaskId()).getStatus();
	}

	static MessageSender broadcastSender() {
		// init runs on every call, so each send goes through a freshly initialised factory after
		// the properties set just before it.
		ObjectFactory f = new BroadcastObjectFactory();
		f.init();
		return f.getMessageSender();
	}

	static void feedbackIsStored(MessageSender sender, MessageType type) {
		MessageInfo m = message(JobType.BIZ, null);
		// Status and description are asserted right after send without polling, so the feedback
		// must be stored before send returns.
		sender.send(MessageCreator.createFeedback(m, type, "FAILED", "reported"));
		assertEquals("FAILED", status(m));
		assertEquals("reported", proxy.queryTask(m.getTaskId()).getStatusDesc());
	}

	@Test
	void mqBroadcastRunsTheJobHere() throws Exception {
		MessageInfo m = message(JobType.BIZ, MessageType.BROADCASTJOB);
		broadcastSender().send(m);
		assertEquals("COMPLETED", awaitStatus(m.getTaskId(), "COMPLETED"));
		feedbackIsStored(broadcastSender(), MessageType.BIZ_TASK_FEEDBACK);
	}

	@Test
	void appSplitBroadcastsOnlyForHostedApps() throws Exception {
		// All four messages carry app "bos" from job(), which decides whether an app-split node
		// hosts them.
		MessageInfo notHosted = message(JobType.BIZ, MessageType.BROADCASTJOB), unknownMode = message(JobType.BIZ, MessageType.BROADCASTJOB);
		MessageInfo debug = message(JobType.BIZ, MessageType.BROADCASTJOB), hosted = message(JobType.BIZ, MessageType.BROADCASTJOB);
		try {
			System.setProperty("appSplit", "true");
			System.setProperty("appIds", "other");
			// Only "other" is hosted, so this broadcast must not run here.
			broadcastSender().send(notHosted);
			// An unrecognised message mode must also keep the broadcast from running.
			System.setProperty("schedule.message.mode", "None");
			broadcastSender().send(unknownMode);
			System.clearProperty("schedule.message.mode");
			// The debug key makes the job run here even though "bos" is still missing from appIds.
			System.setProperty(BroadcastMessageSender.BROADCAST_DEBUG_KEY, "true");
			broadcastSender().send(debug);
			System.clearProperty(BroadcastMessageSender.BROADCAST_DEBUG_KEY);
			// The list includes a space after the comma, and "bos" must still be matched.
			System.setProperty("appIds", "other, bos");
			broadcastSender().send(hosted);
		} finally {
			System.clearProperty("appSplit");
			System.clearProperty("appIds");
			System.clearProperty("schedule.message.mode");
			System.clearProperty(BroadcastMessageSender.BROADCAST_DEBUG_KEY);
		}
		assertEquals("COMPLETED", awaitStatus(hosted.getTaskId(), "COMPLETED"));
		assertEquals("COMPLETED", awaitStatus(debug.getTaskId(), "COMPLETED"));
		// Checked only after the hosted and debug jobs completed, which gives the skipped ones
		// time to have run had they been going to.
		assertFalse(RecordingTask.ran.contains(notHosted.getTaskId()));
		assertFalse(RecordingTask.ran.contains(unknownMode.getTaskId()));
	}

	@Test
	void zooKeeperBroadcastIsStoredUnderTheBroadcastPath(@TempDir Path dir) throws Exception {
		File d = dir.toFile();
		// Port 0 binds an ephemeral port and 10 caps client connections; the server stores data
		// and logs in the temp directory.
		ServerCnxnFactory server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		server.startup(new ZooKeeperServer(d, d, 2000));
		String address = "127.0.0.1:" + server.getLocalPort();
		MessageInfo m = message(JobType.BIZ, MessageType.BROADCASTJOB);
		try {
			System.setProperty("schedule.zookeeper.address", address);
			System.setProperty("schedule.message.mode", "ZooKeeper");
			broadcastSender().send(m);
			// Cleared right after the send so the message mode does not carry over to later calls.
			System.clearProperty("schedule.message.mode");
			ZooKeeper zk = new ZooKeeper(address, 5000, e -> {
			});
			try {
				String stored = "";
				// Every child node under the broadcast path is concatenated, since the node name
				// the sender picks is not known here.
				for (String child : zk.getChildren(ZkMessageSender.BROADCAST_PATH, false)) {
					stored += new String(zk.getData(ZkMessageSender.BROADCAST_PATH + "/" + child, false, null), StandardCharsets.UTF_8);
				}
				assertTrue(stored.contains("\"taskId\":\"" + m.getTaskId() + "\""), stored);
			} finally {
				zk.close();
			}
		} finally {
			System.clearProperty("schedule.message.mode");
			System.clearProperty("schedule.zookeeper.address");
			server.shutdown();
		}
		// A ZooKeeper broadcast is only stored, so the task must not have run on this node.
		assertFalse(RecordingTask.ran.contains(m.getTaskId()));
	}

	/**
	 * Keyed by handler class name plus task id, so the anonymous subclass and CountingHandler
	 * count apart.
	 */
	static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
	static final Set<String> threads = ConcurrentHashMap.newKeySet();

	public static class CountingHandler implements MessageHandler {
		@Override
		public void setObjectFactory(ObjectFactory objectFactory) {
		}

		@Override
		public void handle(MessageInfo message) {
			threads.add(Thread.currentThread().getName());
			// computeIfAbsent creates the counter once per key, even when handlers run on several
			// threads at once.
			runs.computeIfAbsent(getClass().getName() + message.getTaskId(), k -> new AtomicInteger()).incrementAndGet();
		}
	}

	int runs(MessageHandler handler, MessageInfo m) {
		AtomicInteger n = runs.get(handler.getClass().getName() + m.getTaskId());
		return n == null ? 0 : n.get();
	}

	@Test
	void workflowExecutorRunsEachRegisteredHandlerOnce() throws Exception {
		WorkflowObjectFactory factory = new WorkflowObjectFactory();
		factory.init();
		WorkflowExecutor executor = (WorkflowExecutor) factory.getExecutor();
		// The empty anonymous body yields a second class, letting one type be registered both as
		// an instance and as a class.
		MessageHandler instance = new CountingHandler() {
		}, fromClass = new CountingHandler();
		MessageInfo first = message(JobType.WORKFLOW, null), second = message(JobType.WORKFLOW, null);
		MessageInfo unhandled = message(JobType.REALTIME, null);
		try {
			// Each handler is registered twice; the later asserts expect one run each per message,
			// so duplicates must not multiply runs.
			for (int i = 0; i < 2; i++) {
				executor.registHandler(MessageType.WorkFlowJOB, instance);
				executor.registHandler(MessageType.WorkFlowJOB, CountingHandler.class);
			}
			executor.processMessage(first, null);
			assertEquals("COMPLETED", awaitStatus(first.getTaskId(), "COMPLETED"));
			// Handlers run on their own threads after the task completes, so this waits up to 10 s
			// for both counts to arrive.
			for (long end = System.currentTimeMillis() + 10_000; runs(fromClass, first) + runs(instance, first) < 2 && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
		} finally {
			executor.unRegistHandler(MessageType.WorkFlowJOB, instance);
			executor.unRegistHandler(MessageType.WorkFlowJOB, CountingHandler.class);
		}
		// After unregistering, the second message must still complete but reach no handler, and a
		// REALTIME message gets no task run.
		executor.processMessage(unhandled, null);
		executor.processMessage(second, null);
		assertEquals("COMPLETED", awaitStatus(second.getTaskId(), "COMPLETED"));
		assertEquals(1, runs(instance, first));
		assertEquals(1, runs(fromClass, first));
		assertEquals(0, runs(instance, second) + runs(fromClass, second));
		// Handler threads are expected to be named after the message type.
		assertTrue(threads.stream().allMatch(t -> t.startsWith("schedule-WorkFlowJOB-")), threads::toString);
		assertFalse(RecordingTask.ran.contains(unhandled.getTaskId()));
	}

	@Test
	void workflowSenderStoresFeedbackAndPassesJobsOn() throws Exception {
		WorkflowObjectFactory factory = new WorkflowObjectFactory();
		factory.init();
		feedbackIsStored(factory.getMessageSender(), MessageType.WorkFlow_TASK_FEEDBACK);
		MessageInfo job = message(JobType.BIZ, null);
		factory.getMessageSender().send(job);
		assertEquals("COMPLETED", awaitStatus(job.getTaskId(), "COMPLETED"));
	}
}
