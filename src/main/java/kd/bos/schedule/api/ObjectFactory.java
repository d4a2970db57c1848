/*
 * Supplies the components of one scheduler mode; init must run before the getters.
 */
package kd.bos.schedule.api;

public interface ObjectFactory {
	void init();

	MessageSender getMessageSender();

	Subscriber getSubScriber();

	TaskDao getTaskDao();

	JobDao getJobDao();

	ScheduleDao getScheduleDao();

	Executor getExecutor();
}
