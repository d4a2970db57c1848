/*
 * Runs one handler on one message on a pool thread, with the message's context bound to the thread and
 * the task counted as running meanwhile.
 */
package kd.bos.schedule.message;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.utils.RequestContextUtils;

/**
 * The three setters must be called before run. Each run handles exactly one message and then
 * clears what it set on the thread.
 */
public class JobProcessor implements Runnable {
	private static final Log logger = LogFactory.getLog(JobProcessor.class);

	private ObjectFactory objectFactory;
	private MessageHandler handler;
	private MessageInfo message;

	public void setObjectFactory(ObjectFactory objectFactory) { this.objectFactory = objectFactory; }
	public void setHandler(MessageHandler handler) { this.handler = handler; }
	public void setMessage(MessageInfo message) { this.message = message; }

	@Override
	public void run() {
		RequestContext ctx = new RequestContext();
		RequestContextUtils.fillContext(message, ctx);
		// The context has to be bound before handle, because JobHandler passes
		// RequestContext.get() to the task.
		RequestContext.set(ctx);
		RunningTasks running = RunningTasks.getInstance(message.getMessageType());
		// Counted before handling, so ExecutorResourceManager.sheduleJob sees this task while it
		// runs.
		running.add(message.getTaskId());
		try {
			handler.setObjectFactory(objectFactory);
			handler.handle(message);
		} catch (Throwable t) {
			// Logged and not rethrown, so the pool thread survives.
			logger.error("Schedule***JobProcessor error, message={}", message, t);
		} finally {
			running.remove(message.getTaskId());
			// Clearing it keeps the next message that runs on this pooled thread from seeing this
			// message's context.
			RequestContext.set(null);
		}
	}
}
