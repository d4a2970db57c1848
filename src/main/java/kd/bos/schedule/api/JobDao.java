/*
 * Persistence of job definitions (t_sch_job).
 */
package kd.bos.schedule.api;

import java.util.Set;

public interface JobDao {
	boolean isExist(String jobId);

	/** Answers the ids among jobIds that are stored. */
	Set<String> isExist(String[] jobIds);

	void save(JobInfo... jobInfos);

	/** Null when no job has the id. */
	JobInfo get(String jobId);

	boolean delete(String jobId);
}
