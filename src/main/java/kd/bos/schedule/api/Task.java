/*
 * A task class that the scheduler runs for a job, with the job's parameters.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface Task {
	void setTaskId(String taskId);

	void execute(RequestContext rc, Map<String, Object> params) throws KDException;

	void stop() throws KDException;
}
