/*
 * Consumes the queues of scheduler messages.
 */
package kd.bos.schedule.api;

public interface Subscriber {
	/** Starts consuming the queues of the given message types. */
	void subscribe(MessageType... messageTypes);
}
