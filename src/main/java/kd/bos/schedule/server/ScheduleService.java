/*
 * The schedule server, a singleton. Started, it has the MQ factory bound to itself, consumes the job
 * queues, lets WorkflowExecutor consume workflow jobs, and as master times the stored plans through the
 * ScheduleVisitor with one dispatch worker per server queue. processMessage runs a job message on the
 * pool of its type.
 */
package kd.bos.schedule.server;

import java.util.concurrent.CountDownLatch;

import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobHandler;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.server.next.ScheduleJobNextDispatchManager;
import kd.bos.schedule.server.schedulecreator.ScheduleVisitor;
import kd.bos.schedule.server.workflow.WorkflowObjectFactory;
import kd.bos.service.ServiceFactory;

/**
 * The only instance is the static one, and the constructor is private.
 */
public class ScheduleService extends AbstractService implements Executor {
	private static final ScheduleService instance = new ScheduleService();

	private ScheduleVisitor scheduleVisitor;
	private ScheduleJobNextDispatchManager dispatchManager;

	private ScheduleService() {
	}

	public static ScheduleService getInstance() {
		return instance;
	}

	@Override
	public synchronized void start() {
		super.start();
		// super.start leaves the service stopped when the message mode has no factory, and then
		// nothing is subscribed or timed.
		if (!isStarted()) {
			return;
		}
		// Only BIZJOB and REALTIMEJOB go through the MQ factory. Its subscriber passes each
		// message to this object's processMessage.
		objectFactory.getSubScriber().subscribe(MessageType.BIZJOB, MessageType.REALTIMEJOB);
		// WorkFlowJOB is consumed through a separate factory, and it is initialised here because
		// super.start initialises only the MQ one.
		WorkflowObjectFactory workflowObjectFactory = new WorkflowObjectFactory();
		workflowObjectFactory.init();
		workflowObjectFactory.getSubScriber().subscribe(MessageType.WorkFlowJOB);
		// The registered "ScheduleManager" service must be a ScheduleVisitor; any other type makes
		// this cast throw.
		scheduleVisitor = (ScheduleVisitor) ServiceFactory.getService("ScheduleManager");
		scheduleVisitor.start();
		// The visitor is started first because the dispatch manager is built on it.
		dispatchManager = new ScheduleJobNextDispatchManager(scheduleVisitor);
		dispatchManager.start();
	}

	@Override
	public synchronized void stop() {
		// dispatchManager is set only after a full start, so stopping a service that never fully
		// started skips the visitor. Setting it to null makes a second stop skip it as well.
		if (dispatchManager != null) {
			scheduleVisitor.stop();
			dispatchManager.stop();
			dispatchManager = null;
		}
		super.stop();
	}

	@Override
	public void processMessage(MessageInfo message, MessageAcker acker) {
		JobProcessor processor = new JobProcessor();
		processor.setObjectFactory(objectFactory);
		processor.setHandler(new JobHandler());
		processor.setMessage(message);
		// Returns at once; the handler runs later on the pool of the message's type.
		getThreadPool(message.getMessageType()).execute(processor);
	}

	@Override
	protected ObjectFactory createObjectFactory(String messageMode) {
		// Only "MQ" is recognised, in any letter case; every other mode gives null.
		if ("MQ".equalsIgnoreCase(messageMode)) {
			MQObjectFactory mqObjectFactory = new MQObjectFactory();
			// The executor is this service, so messages taken from the queues come back to
			// processMessage.
			mqObjectFactory.setExecutor(this);
			return mqObjectFactory;
		}
		return null;
	}

	@Override
	public String getName() {
		return "ScheduleService";
	}

	public static void main(String[] args) throws InterruptedException {
		ScheduleService service = getInstance();
		service.start();
		if (!service.isStarted()) {
			// Exits with status 1 when start left the service stopped.
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
		// Nothing counts the latch down, so the main thread waits until the JVM exits, and the
		// shutdown hook then calls stop.
		new CountDownLatch(1).await();
	}
}
