/*
 * Sends scheduler messages.
 */
package kd.bos.schedule.api;

import java.util.List;

public interface MessageSender {
	void send(MessageInfo message);

	/** One entry per message: 1 when it was sent, 0 when it failed. */
	int[] send(List<MessageInfo> messages);
}
