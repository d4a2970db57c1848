/*
 * The MQ mode's components: an MQ sender, watcher and subscriber, the database DAOs and the executor
 * given by setExecutor.
 */
package kd.bos.schedule.message.mq;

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

/**
 * init must run before the getters are used; until then every getter except getExecutor returns
 * null. setExecutor is independent of init, and init never touches the executor.
 */
public class MQObjectFactory implements ObjectFactory {
	/**
	 * The fields are protected so subclasses can change them after super.init:
	 * BroadcastObjectFactory replaces sender, and RealtimeObjectFactory sets the executor.
	 */
	protected MessageWatcher watcher;
	protected MessageSender sender;
	protected Subscriber subscriber;
	protected TaskDao taskDao;
	protected JobDao jobDao;
	protected ScheduleDao scheduleDao;
	protected Executor executor;

	@Override
	public void init() {
		MQMessageSender mqSender = new MQMessageSender();
		// Each component gets this factory so it can reach the others later, as the sender's
		// udpateStorage does through getTaskDao.
		mqSender.setObjectFactory(this);
		sender = mqSender;
		MQMessageWatcher mqWatcher = new MQMessageWatcher();
		mqWatcher.setObjectFactory(this);
		watcher = mqWatcher;
		MQSubscriber mqSubscriber = new MQSubscriber();
		mqSubscriber.setObjectFactory(this);
		subscriber = mqSubscriber;
		// Every call to init creates new DAO and component instances, which replace the earlier
		// ones.
		jobDao = new DbJobDao();
		taskDao = new DbTaskDAO();
		scheduleDao = new DbScheduleDAO();
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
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
