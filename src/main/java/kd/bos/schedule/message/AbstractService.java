/*
 * Base of the scheduler's services and executors: it holds the object factory of the configured message
 * mode and gives out one thread pool per message type.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.zk.ZkConfig;

public abstract class AbstractService {
	private static final Log logger = LogFactory.getLog(AbstractService.class);

	public enum RunMode {
		Dev, Prod
	}

	protected ObjectFactory objectFactory;
	private volatile boolean started;
	private final Map<MessageType, SchThreadPoolWrapper> threadPools = new ConcurrentHashMap<>();

	protected abstract ObjectFactory createObjectFactory(String messageMode);

	public abstract String getName();

	/** Creates and initialises the factory; without one for the message mode the service stays stopped. */
	public void start() {
		objectFactory = createObjectFactory(ZkConfig.getMessageMode());
		if (objectFactory == null) {
			logger.error("Schedule***{} has no object factory for message mode {}", getName(), ZkConfig.getMessageMode());
			return;
		}
		objectFactory.init();
		started = true;
		logger.info("Schedule***{} started", getName());
	}

	public void stop() {
		started = false;
		logger.info("Schedule***{} stopped", getName());
	}

	public boolean isStarted() {
		return started;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public SchThreadPoolWrapper getThreadPool(MessageType messageType) {
		return threadPools.computeIfAbsent(messageType, type -> {
			int max = ZkConfig.getMaxNumOfWorkThread(type);
			return new SchThreadPoolWrapper(KDThreadPoolFactory.getOrCreate(ScheduleConst.getThreadPoolName(type), max, max));
		});
	}
}
