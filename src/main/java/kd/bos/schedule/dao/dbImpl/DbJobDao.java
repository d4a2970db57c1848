/*
 * JobDao over t_sch_job. Only the definition of a job is stored; the task id and plan link it carries
 * while dispatched are not.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;

public class DbJobDao implements JobDao {
	/**
	 * There are 17 columns and 17 placeholders. The array built in save must keep exactly this
	 * order, ending with fcreatetime.
	 */
	private static final String INSERT_SQL = "insert into t_sch_job (fid, fnumber, fname, fappid, ftaskclassname, fjobtype, "
			+ "froutemode, fparams, ftimeout, fretrytime, fretrycode, fcanstop, fgroupid, fstrategy, fconcurrent, "
			+ "ftaskdefineid, fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	@Override
	public boolean isExist(String jobId) {
		// Delegates to the array form with one id; the result is true only if that id comes back.
		return !isExist(new String[] { jobId }).isEmpty();
	}

	@Override
	public Set<String> isExist(String[] jobIds) {
		// An empty array returns an empty set without querying, since an "in ()" list is not valid
		// SQL.
		if (jobIds.length == 0) {
			return new HashSet<>();
		}
		// Emits one placeholder per id, so three ids give "in (?,?,?)". Repeated ids just add
		// placeholders, and the set collapses them.
		String sql = "select fid from t_sch_job where fid in (" + String.join(",", Collections.nCopies(jobIds.length, "?")) + ")";
		return DB.query(DBRoute.base, sql, jobIds, rs -> {
			Set<String> ids = new HashSet<>();
			while (rs.next()) {
				ids.add(rs.getString("fid"));
			}
			return ids;
		});
	}

	@Override
	public void save(JobInfo... jobInfos) {
		// Builds one row per job. Every row in the batch shares the same fcreatetime.
		List<Object[]> rows = new ArrayList<>(jobInfos.length);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (JobInfo job : jobInfos) {
			// Null enums and null params become null columns. Params are written as JSON, and
			// canStop as "1" or "0".
			rows.add(new Object[] { job.getId(), job.getNumber(), job.getlName(), job.getAppId(), job.getTaskClassname(),
					job.getJobType() == null ? null : job.getJobType().name(),
					job.getRouteMode() == null ? null : job.getRouteMode().name(),
					job.getParams() == null ? null : SerializationUtils.toJsonString(job.getParams()), job.getTimeout(),
					job.getRetryTime(), job.getRetryCode(), job.getCanStop() ? "1" : "0", job.getGroupId(),
					job.getStrategy(), job.getConcurrent(), job.getTaskDefineId(), now });
		}
		// Runs a single batch insert; save never updates a row that already exists.
		DB.executeBatch(DBRoute.base, INSERT_SQL, rows);
	}

	@Override
	public JobInfo get(String jobId) {
		// Returns the row read into a JobInfo, or null when no row matches.
		return DB.query(DBRoute.base, "select * from t_sch_job where fid = ?", new Object[] { jobId },
				rs -> rs.next() ? read(rs) : null);
	}

	@Override
	public boolean delete(String jobId) {
		// Returns true when at least one row was deleted.
		return DB.update(DBRoute.base, "delete from t_sch_job where fid = ?", new Object[] { jobId }) > 0;
	}

	@SuppressWarnings("unchecked")
	private static JobInfo read(ResultSet rs) throws SQLException {
		JobInfo job = new JobInfo();
		job.setId(rs.getString("fid"));
		job.setNumber(rs.getString("fnumber"));
		job.setlName(rs.getString("fname"));
		job.setAppId(rs.getString("fappid"));
		job.setTaskClassname(rs.getString("ftaskclassname"));
		String jobType = rs.getString("fjobtype");
		// JobType.valueOf throws IllegalArgumentException for a stored name that is not a
		// constant.
		job.setJobType(jobType == null ? null : JobType.valueOf(jobType));
		String routeMode = rs.getString("froutemode");
		job.setRouteMode(routeMode == null ? null : RouteMode.valueOf(routeMode));
		String params = rs.getString("fparams");
		// The JSON is decoded into a raw Map, which is why the method suppresses unchecked
		// warnings.
		job.setParams(params == null ? null : SerializationUtils.fromJsonString(params, Map.class));
		// getInt returns 0 for SQL NULL, so a missing timeout or retry count reads as 0.
		job.setTimeout(rs.getInt("ftimeout"));
		job.setRetryTime(rs.getInt("fretrytime"));
		job.setRetryCode(rs.getString("fretrycode"));
		// Null or any value other than "1" reads as false.
		job.setCanStop("1".equals(rs.getString("fcanstop")));
		job.setGroupId(rs.getString("fgroupid"));
		job.setStrategy(rs.getString("fstrategy"));
		job.setConcurrent(rs.getString("fconcurrent"));
		job.setTaskDefineId(rs.getString("ftaskdefineid"));
		return job;
	}
}
