/*
 * Handles one scheduler message; run through a JobProcessor.
 */
package kd.bos.schedule.api;

public interface MessageHandler {
	void setObjectFactory(ObjectFactory objectFactory);

	void handle(MessageInfo message);
}
