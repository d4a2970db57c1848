/*
 * Supplies the workflow scheduler's components: a WorkflowMessageSender, an MQ watcher and
 * subscriber, database DAOs and the shared WorkflowExecutor. init must run before any getter,
 * because every field starts as null. The sender, watcher, subscriber and executor are each handed
 * this factory, so they reach their collaborators through it.
 */
package kd.bos.schedule.server.workflow;

import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.Subscriber;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.mq.MQMessageWatcher;
import kd.bos.schedule.message.mq.MQSubscriber;

public class WorkflowObjectFactory implements ObjectFactory {

	private MessageWatcher watcher = null;
	private MessageSender sender = null;
	private Subscriber subscriber = null;
	private TaskDao taskDao = null;
	private JobDao jobDao = null;
	private ScheduleDao scheduleDao = null;
	private Executor executor = null;

	@Override
	public void init() {

		// WF
		this.sender = new WorkflowMessageSender();
		((WorkflowMessageSender) this.sender).setObjectFactory(this);
		this.watcher = new MQMessageWatcher();
		((MQMessageWatcher) this.watcher).setObjectFactory(this);
		subscriber = new MQSubscriber();
		((MQSubscriber) subscriber).setObjectFactory(this);
		// The DAOs are created without a reference back to this factory.
		jobDao = new DbJobDao();
		taskDao = new DbTaskDAO();
		scheduleDao = new DbScheduleDAO();
		// The executor is a process-wide singleton, so every init call points it at the most
		// recently initialised factory.
		executor = WorkflowExecutor.getInstance();
		((WorkflowExecutor) executor).setObjectFactory(this);
	}

	public MessageWatcher getMessageWatcher() {
		return watcher;
	}

	@Override
	public MessageSender getMessageSender() {
		return sender;
	}

	@Override
	public Subscriber getSubScriber() {
		return subscriber;
	}

	@Override
	public TaskDao getTaskDao() {
		return taskDao;
	}

	@Override
	public JobDao getJobDao() {
		return jobDao;
	}

	@Override
	public ScheduleDao getScheduleDao() {
		return scheduleDao;
	}

	@Override
	public Executor getExecutor() {
		return executor;
	}
}
