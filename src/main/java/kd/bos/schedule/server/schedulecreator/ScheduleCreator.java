/*
 * Turns a PlanInfo into the column map of its t_sch_schedule row.
 */
package kd.bos.schedule.server.schedulecreator;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleCreator {
	/** fid is the plan's id, or a new one when it has none. */
	public Map<String, Object> create(PlanInfo planInfo) {
		Map<String, Object> columns = new LinkedHashMap<>();
		columns.put("fid", planInfo.getId() != null ? planInfo.getId() : String.valueOf(DB.genLongId("T_SCH_SCHEDULE")));
		columns.put("fnumber", planInfo.getNumber());
		columns.put("fplan", planInfo.getPlan());
		columns.put("fstarttime", new Timestamp(planInfo.getStartTime().getTime()));
		columns.put("fendtime", new Timestamp(planInfo.getEndTime().getTime()));
		columns.put("fjobid", planInfo.getJobId());
		columns.put("ftimezoneid", planInfo.getTimeZoneId());
		columns.put("fworkingplanid", planInfo.getWorkingPlanId());
		columns.put("fworkdayexestrategy", planInfo.getWorkdayExestrategy());
		columns.put("fscheduletype", planInfo.getScheduleType() == null ? null : planInfo.getScheduleType().name());
		return columns;
	}
}
