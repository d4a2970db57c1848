/*
 * TaskDao over t_sch_task. Times are epoch milliseconds in TaskInfo and timestamps in the row, where 0
 * is stored as null. Saved tasks are also kept in TaskCache.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;

/**
 * Reads and writes t_sch_task rows field by field: get(String) goes through get(List), and each
 * row becomes a TaskInfo in read, which mirrors the column order and encodings that save uses.
 */
public class DbTaskDAO implements TaskDao {
	private static final Log logger = LogFactory.getLog(DbTaskDAO.class);
	/**
	 * There are 24 columns and 24 placeholders, and the array built in save must list its values
	 * in exactly this column order.
	 */
	private static final String INSERT_SQL = "insert into t_sch_task (fid, fjobid, fscheduleid, fstatus, fstatusdesc, fdata, "
			+ "fdispatchtime, fendtime, fruntime, fscheduletime, fprogress, frunat, finstanceid, ftimeout, fretrytime, "
			+ "fretrycode, fgroupid, fexcutetime, froutemode, fcanstop, fappid, fjobtype, fmessageid, fstop) "
			+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	@Override
	public void save(TaskInfo... taskInfos) {
		List<Object[]> rows = new ArrayList<>(taskInfos.length);
		for (TaskInfo t : taskInfos) {
			// Booleans are stored as "1" or "0" and the job type as its enum name, which read
			// turns back with "1".equals and JobType.valueOf.
			rows.add(new Object[] { t.getId(), t.getJobId(), t.getScheduleId(), t.getStatus(), t.getStatusDesc(), t.getData(),
					time(t.getDispachTime()), time(t.getEndTime()), time(t.getRunTime()), time(t.getScheduleTime()),
					t.getProgress(), t.getRunAt(), t.getInstanceId(), t.getTimeOut(), t.getRetryTime(), t.getRetryCode(),
					t.getGroupId(), t.getExcuteTime(), t.getRouteMode(), t.getCanStop() ? "1" : "0", t.getAppid(),
					t.getJobType() == null ? null : t.getJobType().name(), t.getMessageId(), t.isStop() ? "1" : "0" });
		}
		// The cache is filled only after the batch returns, so if the insert throws, no task of
		// the call is put in TaskCache.
		DB.executeBatch(DBRoute.base, INSERT_SQL, rows);
		for (TaskInfo t : taskInfos) {
			TaskCache.put(t);
		}
	}

	@Override
	public TaskInfo get(String taskId) {
		// Null when no row has the id.
		List<TaskInfo> tasks = get(Collections.singletonList(taskId));
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	@Override
	public List<TaskInfo> get(List<String> taskIds) {
		List<TaskInfo> tasks = new ArrayList<>(taskIds.size());
		// An empty list returns at once, with no query, because it would give an "in ()" clause
		// with no placeholders.
		if (taskIds.isEmpty()) {
			return tasks;
		}
		// One placeholder per id, so three ids give "in (?,?,?)". The rows come in the order the
		// database returns them, which need not match taskIds, and a repeated id still matches its
		// row only once.
		String sql = "select * from t_sch_task where fid in (" + String.join(",", Collections.nCopies(taskIds.size(), "?")) + ")";
		return DB.query(DBRoute.base, sql, taskIds.toArray(), rs -> {
			while (rs.next()) {
				tasks.add(read(rs));
			}
			return tasks;
		});
	}

	@Override
	public void setStop(String taskId) {
		// Only the row changes; a TaskInfo already in TaskCache keeps the stop flag it had when it
		// was saved.
		DB.update(DBRoute.base, "update t_sch_task set fstop = '1' where fid = ?", new Object[] { taskId });
	}

	@Override
	public boolean updateStatus(String taskId, String status) {
		// True when at least one row matched the id; false for an unknown id.
		return DB.update(DBRoute.base, "update t_sch_task set fstatus = ? where fid = ?", new Object[] { status, taskId }) > 0;
	}

	@Override
	public boolean updateStatus(String taskId, String status, String statusDesc) {
		return DB.update(DBRoute.base, "update t_sch_task set fstatus = ?, fstatusdesc = ? where fid = ?",
				new Object[] { status, statusDesc, taskId }) > 0;
	}

	@Override
	public void asynDeleteTaskByScheduleId(String scheduleId) {
		// Returns before the delete runs; the delete runs on the common ForkJoinPool and its
		// failure is only logged.
		asynDelete("delete from t_sch_task where fscheduleid = ?", scheduleId);
	}

	@Override
	public void asynDeleteTaskByJobId(String jobId) {
		asynDelete("delete from t_sch_task where fjobid = ?", jobId);
	}

	private static void asynDelete(String sql, String id) {
		// exceptionally logs the error and completes the future normally, so no caller ever sees a
		// failed delete.
		CompletableFuture.runAsync(() -> DB.update(DBRoute.base, sql, new Object[] { id })).exceptionally(e -> {
			logger.error("Schedule***asynDelete error, id={}", id, e);
			return null;
		});
	}

	/**
	 * 0 is written as null, and millis reads null back as 0, so an unset time of 0 survives a save
	 * and a get.
	 */
	private static Timestamp time(long millis) {
		return millis == 0L ? null : new Timestamp(millis);
	}

	/** The column's time in epoch milliseconds, 0 for null. */
	static long millis(ResultSet rs, String column) throws SQLException {
		Timestamp ts = rs.getTimestamp(column);
		return ts == null ? 0L : ts.getTime();
	}

	/**
	 * getInt gives 0 for a SQL NULL in the int columns. A blank or null fjobtype becomes a null
	 * job type, but a name that is not a JobType constant makes valueOf throw, and that fails the
	 * whole get.
	 */
	private static TaskInfo read(ResultSet rs) throws SQLException {
		TaskInfo t = new TaskInfo();
		t.setId(rs.getString("fid"));
		t.setJobId(rs.getString("fjobid"));
		t.setScheduleId(rs.getString("fscheduleid"));
		t.setStatus(rs.getString("fstatus"));
		t.setStatusDesc(rs.getString("fstatusdesc"));
		t.setData(rs.getString("fdata"));
		t.setDispachTime(millis(rs, "fdispatchtime"));
		t.setEndTime(millis(rs, "fendtime"));
		t.setRunTime(millis(rs, "fruntime"));
		t.setScheduleTime(millis(rs, "fscheduletime"));
		t.setProgress(rs.getInt("fprogress"));
		t.setRunAt(rs.getString("frunat"));
		t.setInstanceId(rs.getString("finstanceid"));
		t.setTimeOut(rs.getInt("ftimeout"));
		t.setRetryTime(rs.getInt("fretrytime"));
		t.setRetryCode(rs.getString("fretrycode"));
		t.setGroupId(rs.getString("fgroupid"));
		t.setExcuteTime(rs.getInt("fexcutetime"));
		t.setRouteMode(rs.getString("froutemode"));
		t.setCanStop("1".equals(rs.getString("fcanstop")));
		t.setAppid(rs.getString("fappid"));
		String jobType = rs.getString("fjobtype");
		t.setJobType(jobType == null || jobType.isBlank() ? null : JobType.valueOf(jobType));
		t.setMessageId(rs.getString("fmessageid"));
		t.setStop("1".equals(rs.getString("fstop")));
		return t;
	}
}
