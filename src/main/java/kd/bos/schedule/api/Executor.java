/*
 * Receives dispatched scheduler messages and runs them.
 */
package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

public interface Executor {
	void processMessage(MessageInfo message, MessageAcker acker);
}
