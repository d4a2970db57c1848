/*
 * Purges old scheduler data: job rows with no creation time or created before a cutoff, task
 * execution records, error-job rows, task traces and released database-account lock rows; it also
 * aborts SCHEDULED tasks that no longer have a cache entry or lock behind them. execute first
 * calls init, which turns the parameter map into cutoff timestamps and size limits held in
 * instance fields. It then runs each purge in a fixed order, and every purge reads those fields.
 * Most purges read ids with one query, group them into batches, and delete each batch in its own
 * new transaction, so each batch commits on its own. Task records are left alone when archiving is
 * enabled for the tenant.
 */
package kd.bos.schedule.server.clearlogtask;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;

public class ClearLogTask implements Task {
    /**
     * Only clearJobRecord uses this route, for its count and id queries; every other query and
     * delete in this class goes to DBRoute.base.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;
    private static final Log log = LogFactory.getLog(ClearLogTask.class);
    // 单次批量删除的数据大小 单位：条 默认500条
    private static final String BATCH_DELETE_SIZE = "batchDeleteSize";

    /**
     * Used only by updateTaskRecordStatus to abort tasks found to be stale.
     */
    private JobDispatcherProxy proxy = new JobDispatcherProxy();
    /**
     * 清理点n天前的数据清理 默认是八天
     */
    private long thresholdTimeStamp = System.currentTimeMillis() - Long.parseLong("8") * 1000L * 60 * 60 * 24;
    /**
     * Both cutoffs default to eight days before this instance was built, not before execute runs;
     * init recomputes them from the current time only when the matching parameter is present.
     */
    private long thresholdTimeStamp_wf = thresholdTimeStamp;
    // 批量删除数据的大小
    int batchSize = 500;
    //是否进行全表清除
    boolean selectAllData = false;
    /**
     * 单次清理实时任务数上限
     */
    long clearSize = 200000;

    /**
     * 取租户配置的属性，租户未配置时取全局配置
     */
    private String getProptyByTenant(String key, String tenantId) {
        // The tenant-specific key is the tenant id, an underscore, then the key, for example
        // "t1_Schedule.Archive.Enable"; a missing or empty value falls back to the global
        // property, and the result is null if neither is set.
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }
        return pValue;
    }

    /**
     * A missing or blank entry leaves its field unchanged; a value that does not parse throws
     * NumberFormatException, which leaves execute before any purge runs.
     */
    private void init(Map<String, Object> param){
        if (param == null){
            return;
        }
        if (StringUtils.isNotBlank(param.get("deleteBeforeDay"))){
            String taskDeleteBefore_d = String.valueOf(param.get("deleteBeforeDay"));
            // Example: "3" gives now minus 3 × 86,400,000 ms = 259,200,000 ms; the 1000L operand
            // makes the whole product long, so large day counts do not overflow int.
            thresholdTimeStamp = System.currentTimeMillis() - Long.parseLong(taskDeleteBefore_d) * 1000L * 60 * 60 * 24;

        }
        if (StringUtils.isNotBlank(param.get(BATCH_DELETE_SIZE))) {
            batchSize = Integer.parseInt(String.valueOf(param.get(BATCH_DELETE_SIZE)));
        }
        if (StringUtils.isNotBlank(param.get("selectAllData"))) {
            // Boolean.parseBoolean gives true only for "true" ignoring case; any other text turns
            // full-table mode off.
            selectAllData = Boolean.parseBoolean(String.valueOf(param.get("selectAllData")));
        }
        if (StringUtils.isNotBlank(param.get("maxJobDeleteSize"))) {
            clearSize = Long.parseLong(String.valueOf(param.get("maxJobDeleteSize")));
        }
        //工作流的删除时间配置
        if (StringUtils.isNotBlank(param.get("deleteBeforeDay_wf"))){
            String taskDeleteBefore_wf = String.valueOf(param.get("deleteBeforeDay_wf"));
            thresholdTimeStamp_wf = System.currentTimeMillis() - Long.parseLong(taskDeleteBefore_wf) * 1000L * 60 * 60 * 24;
        } else {
            // Copying the general cutoff here matters: deleteTaskRecord(String, Date, String)
            // skips its work when its date equals thresholdTimeStamp, so without
            // deleteBeforeDay_wf the separate workflow passes do nothing.
            thresholdTimeStamp_wf = thresholdTimeStamp;
        }
    }

    /**
     * init must run first because every later step reads the fields it sets.
     */
    public void execute(RequestContext rc, Map<String, Object> param) throws KDException {
        // 微调变量
        init(param);
        // 1、清理创建时间为空的实时任务
        clearRealTimeJob();

        // 2、清理创建时间为空的工作流任务
        clearWorkFlowJob();

        // 3、清理实时任务、工作流任务,基于时间
        clearJobRecordByTime(JobType.REALTIME.name());
        // Workflow jobs are matched against thresholdTimeStamp_wf and realtime jobs against
        // thresholdTimeStamp; clearJobRecordByTime chooses the cutoff from the type name.
        clearJobRecordByTime(JobType.WORKFLOW.name());

        // 4、清理定时任务执行记录
        String archiveEnable = getProptyByTenant("Schedule.Archive.Enable", RequestContext.get().getTenantId());
        // Task records are deleted unless the property equals "true" ignoring case; blank, null or
        // any other value still deletes.
        if (StringUtils.isBlank(archiveEnable) || !archiveEnable.toLowerCase(Locale.ENGLISH).equals("true")) {
            deleteTaskRecord();
        }

        // 5、清理错误执行记录
        clearErrorJobRecord();

        // 6、清理实例执行运行情况
        clearTaskTraceRecord();

        // 7、终止状态仍为SCHEDULED但已失效的任务
        updateTaskRecordStatus();

        // 8、清理数据库账号锁数据
        clearDBAccountLockData();
    }

    /**
     * 清理解锁时间早于清理点的数据库账号锁数据
     * - 实际拿T_SCH_LOCK中FENABLE为0的数据
     */
    private void clearDBAccountLockData() {
        // Only disabled lock rows whose unlock time falls before the general cutoff are selected.
        String sql = "SELECT FID FROM T_SCH_LOCK WHERE FENABLE = '0' AND FUNLOCKTIME < ?";
        List<String> ids = new ArrayList<>(16);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("ClearHistorySchDBAccountLock",
                DBRoute.base, sql, new Object[]{new Date(thresholdTimeStamp)}))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("FID");
                ids.add(id);
                // Deleting every 1000 ids keeps each batch bounded; for example, 2,350 matching
                // rows are deleted as 1000, 1000, then the remaining 350 after the loop.
                if (ids.size() == 1000) { // 批量数据删除
                    deleteDBAccountLockData(ids);
                    ids.clear();
                }
            }
            if (!ids.isEmpty()) {
                deleteDBAccountLockData(ids);
            }
        }
    }

    /**
     * A failed batch is logged and its transaction marked for rollback instead of thrown, so the
     * caller keeps reading and deleting later batches.
     */
    private void deleteDBAccountLockData(List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        try (TXHandle handle = TX.requiresNew()) {
            List<Object[]> paramsList = new ArrayList<>(ids.size());
            for (String id : ids) {
                Object[] params = new Object[]{id};
                paramsList.add(params);
            }
            String deleteSQL = "DELETE FROM T_SCH_LOCK WHERE FID = ?";
            try {
                DB.executeBatch(DBRoute.base, deleteSQL, paramsList);
            } catch (Exception e) {
                log.error("Schedule***deleteDBAccountLockData error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * Traces are selected by last modification time before the general cutoff, then deleted 1000
     * at a time.
     */
    private void clearTaskTraceRecord() {
        // 清理点之前
        String sql = "select fid from t_sch_tasktrace where fmodifytime < ?";
        List<Long> ids = new ArrayList<>(16);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("ClearHistorySchTaskTrace", DBRoute.base, sql,
                new Object[]{new Date(thresholdTimeStamp)}))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("fid");
                ids.add(id);
                if (ids.size() == 1000) { // 批量修改的数据大小
                    deleteTaskTrace(ids);
                    ids.clear();
                }
            }
            if (!ids.isEmpty()) {
                deleteTaskTrace(ids);
            }
        }
    }

    /**
     * Each id is wrapped as a one-element parameter row as it is read, so the list goes straight
     * to executeBatch without conversion.
     */
    private void clearErrorJobRecord() {
        String sql = "select ftaskid from t_sch_errorjob where fexecutetime < ?";
        List<Object[]> ids = new ArrayList<>(16);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("clearErrorJobRecord", DBRoute.base, sql,
                new Object[]{new Date(thresholdTimeStamp)}))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(new Object[]{row.getString("ftaskid")});
                if (ids.size() == 1000) {
                    deleteErrorJobRecord(ids);
                    ids.clear();
                }
            }
            if (!ids.isEmpty()) {
                deleteErrorJobRecord(ids);
            }
        }
    }

    /**
     * There is no empty check here; clearErrorJobRecord only calls it with a non-empty list.
     */
    private void deleteErrorJobRecord(List<Object[]> ids) {
        try (TXHandle txHandle = TX.requiresNew("deleteErrorJobRecord")) {
            try {
                DB.executeBatch(DBRoute.base, "delete from t_sch_errorjob where ftaskid = ?", ids);
            } catch (Exception e) {
                log.error("Schedule***ClearLogTask error", e);
                txHandle.markRollback();
            }
        }
    }

    /**
     * Each Long id becomes a one-element parameter row; errors are logged and the transaction
     * marked for rollback, so one failing batch does not stop the purge.
     */
    private void deleteTaskTrace(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Object[] params = new Object[]{id};
            paramsList.add(params);
        }
        String deleteSQL = "delete from t_sch_tasktrace where fid = ?";
        try (TXHandle txHandle = TX.requiresNew("deleteTaskTrace")) {
            try {
                DB.executeBatch(DBRoute.base, deleteSQL, paramsList);
            } catch (Exception e) {
                log.error("Schedule***ClearLogTask error", e);
                txHandle.markRollback();
            }
        }
    }

    /**
     * The left join brings in each SCHEDULED task's job settings, which decide how its liveness is
     * tested. Concurrent, workflow and cover-before-task jobs are checked against TaskCache; all
     * other jobs are checked against their distributed lock.
     */
    private void updateTaskRecordStatus() {
        String sql = "select t1.fid, t1.fstatus, t1.fjobid, t1.fscheduleid, t2.fjobtype, t2.fstrategy,t2.fconcurrent from t_sch_task t1 " +
                "left join t_sch_job t2 on t1.fjobid = t2.fid where t1.fstatus in ('SCHEDULED')";
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("UpdateTaskRecordStatus", DBRoute.base, sql))) {
            List<String> paramsList = new ArrayList<>();
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                String status = row.getString("fstatus");
                String scheduleId = row.getString("fscheduleid");
                String jobid = row.getString("fjobid");
                String jobType = row.getString("fjobtype");
                String strategy = row.getString("fstrategy");
                String concurrent = row.getString("fconcurrent");
                // 分布式队列的任务或者工作流任务
                if ("1".equals(concurrent) || JobType.WORKFLOW.name().equals(jobType)
                        || StrategyType.COVERBEFORETASK.getValue().equals(strategy)) {
                    // 分布式队的任务都是存储在缓存中的
                    if (TaskCache.getTaskInfo(id) == null) {
                        // For these job kinds the cache entry alone decides: a task id with no
                        // TaskCache entry is queued for abort.
                        paramsList.add(id);
                    }
                } else {
                    // 普通的定时任务：锁不存在或锁被其他实例持有时终止
                    String jobLockKey = "schedule-" + scheduleId + "-" + jobid;
                    // The lock key combines schedule and job ids, for example "schedule-S1-J1";
                    // lockTaskId stays empty when no lock exists.
                    String lockTaskId = DLock.getLockInfo(jobLockKey) == null ? "" : DLock.getLockInfo(jobLockKey).getDesc();
                    // A task is aborted when no lock exists, or when the lock's description names
                    // a different task id; a lock with a blank description keeps the task.
                    if (DLock.getLockInfo(jobLockKey) == null || (StringUtils.isNotBlank(lockTaskId) && !id.equals(lockTaskId))) {
                        paramsList.add(id);
                    }
                }
            }

            // Aborts run only after all rows are read, and each failure is logged per task, so the
            // remaining tasks are still aborted.
            if (!paramsList.isEmpty()) {
                for (String taskId : paramsList) {
                    try {
                        proxy.abortTask(taskId);
                    } catch (Exception e) {
                        log.error("Schedule**** abortTask error taskid:" + taskId, e);
                    }
                }
            }
        }
    }

    private void clearWorkFlowJob() {
        // Removes workflow job rows whose creation time is null, using the same batching limits as
        // realtime jobs.
        clearJobRecord("WORKFLOW");
    }

    /**
     * Empty: the task ignores its id.
     */
    public void setTaskId(String taskId) {

    }

    /**
     * Empty: a stop request has no effect on a running purge.
     */
    public void stop() throws KDException {

    }

    private void clearRealTimeJob() {
        clearJobRecord("REALTIME");
    }

    /**
     * max starts as clearSize; in full-table mode it becomes the count of null-creation-time jobs
     * of every type. The rounds cover max rows: 200,000 / 500 gives 400 rounds of at most 500 ids,
     * and 999 rows with batch 500 give 2.
     */
    private void clearJobRecord(String jobType) {
        long max = clearSize;
        //如果全表清除的话 按照实际的单据清理
        if (selectAllData) {
            String selectCountsql = "select count(fid) from t_sch_job where fcreatetime is null";
            max = DB.query(Sch_Route, selectCountsql, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    return 0L;
                }
            });
        }
        long times = (max + batchSize - 1) / batchSize;
        for (int i = 0; i < times; i++) {
            // Every round queries again from scratch, relying on the previous round's deletions to
            // expose new rows; an empty result ends the rounds early.
            String selectIdSql = " select top " + batchSize+ " fid from t_sch_job where fjobtype= ? and fcreatetime is null";
            SqlParameter[] jobparams = new SqlParameter[1];
            jobparams[0] = new SqlParameter(":fjobtype", Types.VARCHAR, jobType);
            List<String> pkIds = DB.query(Sch_Route, selectIdSql, jobparams, rs -> {
                List<String> list = new ArrayList<String>(10);
                while (rs.next()) {
                    list.add(rs.getString("fid"));
                }
                return list;
            });
            if (pkIds.isEmpty()) {
                break;
            }
            List<String> jobIds = new ArrayList<>(10);
            for (String id : pkIds) {
                jobIds.add(id);
                // pkIds holds at most batchSize ids, so this flush fires at most once per round,
                // and the check after the loop handles a short last round.
                if (jobIds.size() == batchSize) {
                    deleteJobRecord(jobIds.toArray());
                    jobIds.clear();
                }
            }
            if (jobIds.size() > 0) {
                deleteJobRecord(jobIds.toArray());
            }
        }
    }

    /**
     * Deletion goes through the schedule data-entity invoker for SchEntityType.Job rather than
     * plain SQL; a failure is logged with the ids, rolled back and not rethrown, and answers false.
     */
    private boolean deleteJobRecord(Object[] ids) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                ScheduleDataEntityUtils.getInvoker().delete(SchEntityType.Job, ids);
                return true;
            } catch (Exception e) {
                log.error("deleteJobRecord error. ids: {}", ids, e);
                handle.markRollback();
                return false;
            }
        }
    }

    /**
     * JobType.values() includes WORKFLOW, so workflow records older than the general cutoff are
     * removed in this loop. The next two calls then apply the workflow cutoff, by dispatch time
     * and by end time.
     */
    private void deleteTaskRecord() {
        for (JobType jobType : JobType.values()) {
            deleteTaskRecord(jobType.name());
        }
        deleteTaskRecord(JobType.WORKFLOW.name(), new Timestamp(thresholdTimeStamp_wf), "fdispatchtime");
        deleteTaskRecord(JobType.WORKFLOW.name(), new Timestamp(thresholdTimeStamp_wf), "fendtime");
        // A single space is blank, so this takes the blank branch: it matches tasks whose fjobtype
        // is " ", empty or null, which no named type covers.
        deleteTaskRecord(" ");
    }

    private void deleteTaskRecord(String jobType) {
        Timestamp date = new Timestamp(thresholdTimeStamp);
        // A row is selected when either its dispatch time or its end time is before the cutoff, so
        // one old timestamp is enough.
        StringBuilder sql = new StringBuilder("select fid,fdispatchtime,fendtime,fjobid from t_sch_task where (fdispatchtime < ? or fendtime < ?)");
        Object[] params;

        if (StringUtils.isBlank(jobType)) {
            sql.append("  and (fjobtype = ? or fjobtype=? or fjobtype is null )");
            params = new Object[]{date, date, jobType, ""};
        } else {
            sql.append("  and fjobtype = ?");
            params = new Object[]{date, date, jobType};
        }

        List<String> taskIds = new ArrayList<>(8);
        List<String> jobIds = new ArrayList<>(8);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("ClearHistorySchRecordTask", DBRoute.base, sql.toString(), params))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                String jobId = row.getString("fjobid");
                taskIds.add(id);
                jobIds.add(jobId);
                // taskIds and jobIds grow in step, one entry per row, and are deleted and cleared
                // together every 1000 rows.
                if (taskIds.size() == 1000) { // 批量数据删除
                    deleteTask(jobType, taskIds, jobIds);
                    taskIds.clear();
                    jobIds.clear();
                }
            }
            if (!taskIds.isEmpty()) {
                deleteTask(jobType, taskIds, jobIds);
            }
        }
    }

    /**
     * 按指定时间字段删除早于给定时间的工作流任务执行记录
     *
     * @param jobType       任务类型
     * @param date          任务执行时间或执行结束时间
     * @param dateFieldName 用于删除数据的字段名
     */
    private void deleteTaskRecord(String jobType, Date date, String dateFieldName) {
        // 总时间和工作流时间一致 无须在次处理
        if (date.getTime() == thresholdTimeStamp) {
            log.debug("时间设置与总的时间一致，无须单独处理. jobType:{} thresholdTime:{}", jobType, date);
            return;
        }

        // This local 1000 shadows the configurable batchSize field, so deleteBatchSize does not
        // affect this path.
        final int batchSize = 1000;
        String sql = "select top %d fid,fjobid from t_sch_task where %s < ? and fjobtype = ? ";
        // The field name is written into the SQL text; the only callers pass the constants
        // fdispatchtime and fendtime.
        sql = String.format(sql, batchSize, dateFieldName);
        List<String> taskIds = null;
        // taskIds starts null to force the first query; the loop repeats until a query returns no
        // rows, so it relies on each round deleting what it just read.
        while (taskIds == null || !taskIds.isEmpty()) {
            List<String> jobIds = new ArrayList<>(8);
            taskIds = DB.query(DBRoute.base, sql, new Object[]{date, jobType}, rs -> {
                List<String> list = new ArrayList<>(8);
                while (rs.next()) {
                    list.add(rs.getString("fid"));
                    // jobIds is created fresh for each round and filled inside the result-set
                    // callback, in step with the returned task ids.
                    jobIds.add(rs.getString("fjobid"));
                }
                return list;
            });
            if (!taskIds.isEmpty()) {
                deleteTask(JobType.WORKFLOW.name(), taskIds, jobIds);
            }
        }
    }

    /**
     * Error-job rows are deleted before their task rows, and both run in one new transaction;
     * exceptions are not caught here and leave the method.
     */
    private void deleteTask(String jobType, List<String> taskIds, List<String> jobIds) {
        // 批量删除异常表、任务表中的记录
        if (taskIds.isEmpty()) {
            return;
        }

        try (TXHandle handle = TX.requiresNew()) {
            List<Object[]> paramsList = new ArrayList<>(taskIds.size());
            for (String id : taskIds) {
                Object[] params = new Object[]{id};
                paramsList.add(params);
            }
            DB.executeBatch(DBRoute.base, "delete from t_sch_errorjob where ftaskid = ?", paramsList);

            DB.executeBatch(DBRoute.base, "delete from t_sch_task where fid = ?", paramsList);
        }
    }

    /**
     * Uses the same read-then-delete loop as the workflow task pass: up to 1000 ids per query,
     * repeated until a query returns nothing.
     */
    private void clearJobRecordByTime(String jobType) {
        Date date;
        if (JobType.WORKFLOW.name().equals(jobType)) {
            date = new Timestamp(thresholdTimeStamp_wf);
        } else {
            date = new Timestamp(thresholdTimeStamp);
        }
        final int batchSize = 1000;
        String sql = "select top %d fid from t_sch_job where fcreatetime < ? and fjobtype = ?";
        sql = String.format(sql, batchSize);
        List<String> jobIds = null;
        // Begins null to force one query; each non-empty page is handed to deleteJobRecord before
        // the next query, and a page that fails to delete ends the loop, as it would be read again.
        while (jobIds == null || !jobIds.isEmpty()) {
            jobIds = DB.query(DBRoute.base, sql, new Object[]{date, jobType}, rs -> {
                List<String> list = new ArrayList<>(8);
                while (rs.next()) {
                    list.add(rs.getString("fid"));
                }
                return list;
            });
            if (!jobIds.isEmpty() && !deleteJobRecord(jobIds.toArray())) {
                break;
            }
        }
    }
}
