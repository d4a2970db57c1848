/*
 * Dispatches scheduler messages to registered handlers on thread pools, through a single lazily
 * built instance. Handlers are kept per message type in two pools: ready instances, and classes
 * that are instantiated afresh on every lookup. processMessage looks up the handlers for the
 * message's type, fills the current request context from the message and hands each handler to the
 * pool chosen for that type. When no handler exists, it records the miss and returns. The owning
 * object factory arrives through setObjectFactory and is pushed into handlers at registration and
 * again before each dispatch.
 */
package kd.bos.schedule.server.workflow;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.SchThreadPoolWrapper;
import kd.bos.schedule.message.mq.MQObjectFactory;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.utils.RequestContextUtils;

public class WorkflowExecutor extends AbstractService implements Executor {
	
	private static Log log = LogFactory.getLog(WorkflowExecutor.class);
	/**
	 * Handler instances per message type, kept in registration order with no equal duplicates; the
	 * same instances serve every message of that type.
	 */
	protected Map<MessageType, List<MessageHandler>> messageHandlePool = new EnumMap<MessageType, List<MessageHandler>>(MessageType.class);
	/**
	 * Handler classes per message type; a new instance of each is created on every
	 * getMessageHandler call, so these handlers are never shared between messages.
	 */
	protected Map<MessageType, List<Class<? extends MessageHandler>>> messageHandleClassPool = new EnumMap<MessageType, List<Class<? extends MessageHandler>>>(MessageType.class);
	
	protected ReentrantLock lock=new ReentrantLock();
	
	/**
	 * volatile so that the double-checked getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile WorkflowExecutor instance = null;


	/**
	 * The workflow job handler is loaded by class name, so a missing class shows up only here at
	 * run time. Any Throwable from loading or instantiating it is logged and construction still
	 * completes, leaving WorkFlowJOB without this handler.
	 */
	private WorkflowExecutor() {
		Class<MessageHandler> jobHandlerClazz = null;
		// WF Handler
		try {
			jobHandlerClazz = (Class<MessageHandler>) Class.forName("kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler");
			MessageHandler handler = jobHandlerClazz.newInstance();
			this.registHandler(MessageType.WorkFlowJOB, handler);
		} catch (Throwable t) {
			log.error("Schedule***Executor regiestExp 工作流启动失败", t);
		}
	}
	
	/**
	 * The first check avoids locking once the instance exists. The second check, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	static WorkflowExecutor getInstance() {
		if(instance == null){
			synchronized (WorkflowExecutor.class) {
				if(instance == null){
					instance = new WorkflowExecutor();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates the list on first use for a type. A handler equal to one already listed is ignored.
	 * The handler gets the current object factory now and again before each dispatch.
	 */
	public void registHandler(MessageType messageType, MessageHandler handler) {
		log.debug("Schedule***handler在执行中注册："+handler.getClass().getSimpleName() );
		handler.setObjectFactory(objectFactory);
		if (messageHandlePool.containsKey(messageType)) {
			List<MessageHandler> handlerList = messageHandlePool.get(messageType);
			if (!handlerList.contains(handler)) {
				handlerList.add(handler);
			}
		}
		else {
			List<MessageHandler> handlerList = new ArrayList<MessageHandler>();
			handlerList.add(handler);
			messageHandlePool.put(messageType, handlerList);
		}
	}

	/**
	 * Does nothing if the type or handler is not registered; a list emptied here stays in the map
	 * and simply yields no instances.
	 */
	public void unRegistHandler(MessageType messageType, MessageHandler handler) {
		if (messageHandlePool.containsKey(messageType)) {
			List<MessageHandler> handlerList = messageHandlePool.get(messageType);
			if (handlerList.contains(handler)) {
				handlerList.remove(handler);
			}
		}
	}

	/**
	 * Same bookkeeping as the instance form, but no factory is set because instances are only made
	 * at lookup time.
	 */
	public void registHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		log.debug("Schedule***handler在执行中注册："+handlerClass.getSimpleName() );
		if (messageHandleClassPool.containsKey(messageType)) {
			List<Class<? extends MessageHandler>> handlerList = messageHandleClassPool.get(messageType);
			if (!handlerList.contains(handlerClass)) {
				handlerList.add(handlerClass);
			}
		}
		else {
			List<Class<? extends MessageHandler>> handlerList = new ArrayList<Class<? extends MessageHandler>>();
			handlerList.add(handlerClass);
			messageHandleClassPool.put(messageType, handlerList);
		}
	}

	public void unRegistHandler(MessageType messageType, Class<? extends MessageHandler> handlerClass) {
		if (messageHandleClassPool.containsKey(messageType)) {
			List<Class<? extends MessageHandler>> handlerList = messageHandleClassPool.get(messageType);
			if (handlerList.contains(handlerClass)) {
				handlerList.remove(handlerClass);
			}
		}
	}

	/**
	 * Builds a new list on each call: first a fresh instance of every registered class, with
	 * failed constructions logged and skipped, then the shared instances. Example: one class plus
	 * the WfJobHandler instance for WorkFlowJOB gives two handlers, the new one first. Never
	 * returns null; an unregistered type gives an empty list.
	 */
	public List<MessageHandler> getMessageHandler(MessageType messageType) {
		List<MessageHandler> handlerList = new ArrayList<MessageHandler>();
		List<Class<? extends MessageHandler>> messageHanderClasses = messageHandleClassPool.get(messageType);
		if (messageHanderClasses != null) {
			for (Class<? extends MessageHandler> clazz : messageHanderClasses) {
				try {
					handlerList.add(TypesContainer.createInstance(clazz));
				}catch (Exception e) {
					log.error(e);
				}
			}
		}
		if(messageHandlePool.get(messageType)!=null) {
			handlerList.addAll(messageHandlePool.get(messageType));
		}
		return handlerList;
	}

	@Override
	public void processMessage(MessageInfo message, MessageAcker acker) {
		log.info("Schedule***后台事务-发送消息到实时任务执行器 ：{}", message);
		List<MessageHandler> messageHandlers = getMessageHandler(message.getMessageType());
		if (messageHandlers.isEmpty()) {
			// 获取jobinfo
			message.fetchJobInfo();
			log.error("Schedule***没有注册对应的handler,无法处理这个类型的消息:{}", message);
			SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Client", "haveNoMessageHandlers", message);
			return;
		}
		
		// The message's context is copied into the calling thread's RequestContext once, before
		// any handler is dispatched.
		RequestContextUtils.fillContext(message, RequestContext.get());
		
		for (MessageHandler handler : messageHandlers) {
			// Refreshing the factory at every dispatch gives class-made instances, and instances
			// registered before setObjectFactory ran, the current factory.
			handler.setObjectFactory(getObjectFactory());
			// One processor per handler: the pool may run them later, after the loop has moved on.
			JobProcessor jobProc = new JobProcessor();
			jobProc.setObjectFactory(objectFactory);
			jobProc.setHandler(handler);
			jobProc.setMessage(message);

			// The pool is picked by message type, so different message types can run on different
			// pools.
			SchThreadPoolWrapper executorPool = getThreadPool(message.getMessageType());
			executorPool.execute(jobProc);
		}
	}

	/**
	 * Only the MQ mode, compared ignoring case, yields a factory: an MQObjectFactory bound back to
	 * this executor. Any other mode returns null.
	 */
	protected ObjectFactory createObjectFactory(String messageMode) {
		if(messageMode.equalsIgnoreCase("MQ")) {
			MQObjectFactory mqObjectFactory =new MQObjectFactory();
			mqObjectFactory.setExecutor(this);
			return mqObjectFactory;
		}
		return null;
	}

	public String getName() {
		return "WorkflowExecutor service";
	}

	/**
	 * Called from WorkflowObjectFactory.init; handlers already registered keep their old factory
	 * until their next dispatch.
	 */
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

}
