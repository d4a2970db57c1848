/*
 * Persistence of plans (t_sch_schedule).
 */
package kd.bos.schedule.api;

import java.util.List;
import java.util.Map;

public interface ScheduleDao {
	boolean existed(String scheduleId);

	boolean existedByNumber(String number);

	String getIdByNumber(String number);

	List<String> getJobIdByScheduleId(String scheduleId);

	/** Inserts a row from a column map that holds fid. */
	void insert(Map<String, Object> columns);

	boolean delete(String scheduleId);
}
