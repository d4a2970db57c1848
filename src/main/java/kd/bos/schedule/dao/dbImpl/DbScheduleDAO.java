/*
 * ScheduleDao over t_sch_schedule; it also gives the timer each plan as a ScheduleInfo that carries
 * its job, marked as started by the scheduler.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;

public class DbScheduleDAO implements ScheduleDao {

	@Override
	public boolean existed(String scheduleId) {
		// Counts matching rows; any count above zero means the plan exists.
		return count("select count(*) from t_sch_schedule where fid = ?", scheduleId) > 0;
	}

	@Override
	public boolean existedByNumber(String number) {
		return count("select count(*) from t_sch_schedule where fnumber = ?", number) > 0;
	}

	@Override
	public String getIdByNumber(String number) {
		// Returns the first row's fid, or null when none matches. If several plans share a number,
		// which one comes back depends on the database's row order.
		return DB.query(DBRoute.base, "select fid from t_sch_schedule where fnumber = ?", new Object[] { number },
				rs -> rs.next() ? rs.getString(1) : null);
	}

	@Override
	public List<String> getJobIdByScheduleId(String scheduleId) {
		// Rows with a null fjobid are filtered out, so a plan without a job gives an empty list.
		return DB.query(DBRoute.base, "select fjobid from t_sch_schedule where fid = ? and fjobid is not null",
				new Object[] { scheduleId }, rs -> {
					List<String> ids = new ArrayList<>();
					while (rs.next()) {
						ids.add(rs.getString(1));
					}
					return ids;
				});
	}

	@Override
	public void insert(Map<String, Object> columns) {
		// The map keys are joined into the SQL as column names, and only the values are bound.
		// This relies on keySet and values iterating in the same order.
		String names = String.join(",", columns.keySet());
		String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
		DB.update(DBRoute.base, "insert into t_sch_schedule (" + names + ") values (" + marks + ")", columns.values().toArray());
	}

	/** Updates the row named by the map's fid from the other columns of the map. */
	public void update(Map<String, Object> columns) {
		// Collects the bound values for every column except fid, then adds fid last for the where
		// clause.
		List<Object> params = new ArrayList<>(columns.size());
		StringBuilder sets = new StringBuilder();
		for (Map.Entry<String, Object> column : columns.entrySet()) {
			if (!"fid".equals(column.getKey())) {
				// For example, {fid=p1, fplan=X} gives "fplan = ?" with params [X, p1].
				sets.append(sets.length() == 0 ? "" : ",").append(column.getKey()).append(" = ?");
				params.add(column.getValue());
			}
		}
		params.add(columns.get("fid"));
		DB.update(DBRoute.base, "update t_sch_schedule set " + sets + " where fid = ?", params.toArray());
	}

	@Override
	public boolean delete(String scheduleId) {
		// Returns true when at least one row was deleted.
		return DB.update(DBRoute.base, "delete from t_sch_schedule where fid = ?", new Object[] { scheduleId }) > 0;
	}

	/** Null when no plan has the id. */
	public ScheduleInfo getScheduleInfo(String scheduleId) {
		// Reuses readInfos, so a single plan also gets its job loaded and marked.
		List<ScheduleInfo> infos = readInfos("select * from t_sch_schedule where fid = ?", scheduleId);
		return infos.isEmpty() ? null : infos.get(0);
	}

	public List<ScheduleInfo> getScheduleInfos() {
		// Reads every plan row with no filter on time or state.
		return readInfos("select * from t_sch_schedule");
	}

	private List<ScheduleInfo> readInfos(String sql, Object... params) {
		// All rows are read into a list before any job lookup, so no second query runs while this
		// result set is open.
		List<ScheduleInfo> infos = DB.query(DBRoute.base, sql, params, rs -> {
			List<ScheduleInfo> list = new ArrayList<>();
			while (rs.next()) {
				list.add(read(rs));
			}
			return list;
		});
		// Makes one DbJobDao.get call per plan, so N plans cost N further queries.
		DbJobDao jobDao = new DbJobDao();
		for (ScheduleInfo info : infos) {
			// read always sets a JobInfo holding only an id, so the lookup runs for every plan. A
			// null fjobid or a deleted job leaves jobInfo null.
			JobInfo job = info.getJobInfo() == null ? null : jobDao.get(info.getJobInfo().getId());
			if (job != null) {
				// These two fields are not stored in t_sch_job, so they are set here for each
				// load.
				job.setFromScheduler(true);
				job.setScheduleId(info.getId());
			}
			info.setJobInfo(job);
		}
		return infos;
	}

	private static ScheduleInfo read(ResultSet rs) throws SQLException {
		ScheduleInfo info = new ScheduleInfo();
		info.setId(rs.getString("fid"));
		info.setPlan(rs.getString("fplan"));
		// A plan without start or end reads 0 there, which marks it unusable.
		info.setStartTime(DbTaskDAO.millis(rs, "fstarttime"));
		info.setEndTime(DbTaskDAO.millis(rs, "fendtime"));
		info.setTimeZoneId(rs.getLong("ftimezoneid"));
		// getLong gives 0 for SQL NULL, and wasNull separates that from a stored 0.
		long workingPlan = rs.getLong("fworkingplanid");
		info.setWorkingPlan(rs.wasNull() ? null : workingPlan);
		info.setWorkdayExestrategy(rs.getString("fworkdayexestrategy"));
		String type = rs.getString("fscheduletype");
		// valueOf throws on an unknown name. A null column stays null instead of defaulting to
		// Repeat.
		info.setScheduleType(type == null ? null : ScheduleTypeNextEnums.valueOf(type));
		// The job is loaded after the rows are read; until then only its id is held.
		JobInfo job = new JobInfo();
		job.setId(rs.getString("fjobid"));
		info.setJobInfo(job);
		return info;
	}

	private static long count(String sql, String param) {
		// Returns the first column of the count row, or 0 when no row comes back.
		return DB.query(DBRoute.base, sql, new Object[] { param }, rs -> rs.next() ? rs.getLong(1) : 0L);
	}
}
