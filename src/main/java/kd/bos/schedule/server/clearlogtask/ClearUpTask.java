/*
 * Cleans up tasks dispatched in the last few days whose executing instance is no longer alive.
 * execute reads an optional look-back in days, then runs the begin/running pass and the ready
 * pass, each isolated so that one failing does not stop the other. Liveness is checked through a
 * static method looked up by reflection at class load; if that lookup fails, every run returns at
 * once. Aborts, reschedules and ready resets all go through the shared JobDispatcherProxy.
 */
package kd.bos.schedule.server.clearlogtask;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.zk.ZkConfig;

/**
 *
 * 残留Task清理工具，清理过去一段时间已经失效的Task
 *
 */
public class ClearUpTask implements Task {
    
    private static final Log log = LogFactory.getLog(ClearUpTask.class);

    /**
     * Resolved in the static block and invoked with a null target and an instance id, returning a
     * Boolean. It stays null when the class or method cannot be found.
     */
    private static Method isInstanceAlive = null;
    
    static{
        try{
            Class<?> livingServiceUtilsClass = Class.forName("kd.bos.monitor.service.LivingServiceUtils");
            isInstanceAlive = livingServiceUtilsClass.getMethod("isInstanceAlive", String.class);
        }catch(Throwable e){
            log.error("Schedule***ClearUpTask error", e);
        }
    }
    
    private JobDispatcherProxy proxy = new JobDispatcherProxy();
    
    /**
     * 默认清理3天内的残留task
     */
    private int day = 3;

    @Override
    public void setTaskId(String id) {
    }

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Without the liveness method no task can be judged dead, so the run ends with only a
        // warning.
        if(isInstanceAlive == null){
            log.warn("Schedule***ClearUpTask error. isInstanceAlive is null");
            return;
        }
        
        // A non-numeric "day" value makes parseInt throw inside init; it is logged and rethrown as
        // a KDException, like any failure from the passes.
        try {
            init(params);
            clearUp();
        } catch (Exception e) {
            log.error("Schedule***ClearUpTask error. ", e);
            throw new KDException(BosErrorCode.bOS, new Object[] { e });
        }
    }

    private void init(Map<String, Object> param) {
        if (param == null) {
            return;
        }

        // Only a non-blank value replaces the default, and it is read through String.valueOf, so
        // both "5" and the Integer 5 give day = 5.
        if (StringUtils.isNotBlank(param.get("day"))) {
            String dayStr = String.valueOf(param.get("day"));
            this.day = Integer.parseInt(dayStr);
        }
    }

    @Override
    public void stop() throws KDException {

    }

    /**
     * 
     * 依次执行各项清理，任一项失败不影响其余项，最后抛出最后一次出现的异常
     * 
     * @throws Exception
     */
    private void clearUp() throws Exception {
        Exception exp = null;
        
        try{
            clearUpBeginTask();
        }catch(Exception e){
            log.error("Schedule***clearUp error", e);
            exp = e;
        }
        
        try{
            clearUpScheduleTask();
        }catch(Exception e){
            log.error("Schedule***clearUp error", e);
            exp = e;
        }
        
        try{
            clearUpReadyTask();
        }catch(Exception e){
            log.error("Schedule***clearUp error", e);
            exp = e;
        }
        
        if(exp != null){
            throw exp;
        }
    }

    /**
     * 清理处于begin/running状态、且执行实例已经不存在的task
     * 可重调度的task更新为RESCHEDULE并重新调度，其余task中止
     * 
     * @throws Exception 
     */
    private void clearUpBeginTask() throws Exception {
        // Left joins reach the task definition, so frescheduled decides per row between
        // rescheduling and aborting; a missing definition yields a null flag and an abort. The
        // lower time bound is exclusive and the upper one inclusive, so adjacent windows never
        // return the same row twice.
        String sql = "select t1.fid, t1.fstatus, t1.fjobid, t1.fscheduleid, t2.fjobtype, t2.fstrategy,t2.fconcurrent,t1.finstanceid, t3.frescheduled "
                + " from t_sch_task t1 left join t_sch_job t2 on t1.fjobid = t2.fid left join t_sch_taskdefine t3 on t2.ftaskdefineid = t3.fid "
                + " where t1.fdispatchtime > ? and t1.fdispatchtime <= ? and t1.fstatus in(?,?)";
        
        List<String> abortTaskIds = new ArrayList<String>(8);
        List<String> reScheduleTaskIds = new ArrayList<String>(8);

        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime now = LocalDateTime.now();
        // Example: with day = 3 and a run at 10:30, scanning starts at 00:00 three days ago; the
        // loop issues twelve six-hour windows for the full days, then 00:00-06:00 and 06:00-10:30
        // today, fourteen queries, with the last one clipped to now.
        LocalDateTime startTime = LocalDate.now().minusDays(day).atStartOfDay();
        
        // 按6小时分段循环查询
        int hoursPerWindow = 6;
        LocalDateTime windowStart = startTime;
        while (windowStart.isBefore(now)) {
            LocalDateTime windowEnd = windowStart.plusHours(hoursPerWindow);
            if (windowEnd.isAfter(now)) {
                windowEnd = now;
            }

            Date smallDate = Date.from(windowStart.atZone(zone).toInstant());
            Date bigDate = Date.from(windowEnd.atZone(zone).toInstant());

            // Each window gets a new list because getBeginTaskIds may append a server-name
            // parameter in Dev run mode.
            List<Object> params = new ArrayList<Object>(8);
            params.add(smallDate);
            params.add(bigDate);
            params.add("BEGIN");
            params.add("RUNNING");
            
            getBeginTaskIds(abortTaskIds, reScheduleTaskIds, sql, params);
            
            windowStart = windowEnd;
        }
        
        // Aborts run only after every window has been scanned; a failure for one id is logged and
        // the remaining ids are still aborted.
        for(String taskId : abortTaskIds){
            try{
                proxy.abortTask(taskId);
            }catch(Exception e){
                log.error("Schedule**** abortTask error taskid:" + taskId, e);
            }
        }
        
        // The fstatus in (BEGIN, RUNNING) condition works as a compare-and-set: a task whose
        // status changed since the query updates no row. Only when exactly one row changes is the
        // cache entry cleared and the task rescheduled; a failed resend puts it back to BEGIN, so a
        // later run picks it up again, and the remaining ids are still rescheduled.
        String updateStateSql = "update t_sch_task set fstatus = ? where fstatus in (?, ?) and  fid = ?";
        if (!reScheduleTaskIds.isEmpty()) {
            for (String taskId : reScheduleTaskIds) {
                Object[] updateParams = new Object[] { "RESCHEDULE", "BEGIN", "RUNNING", taskId };
                int ret = DB.update(DBRoute.base, updateStateSql, updateParams);
                if (ret == 1) {
                    TaskCache.clearCache(taskId);
                    try {
                        proxy.reScheduledTask(taskId);
                    } catch (Exception e) {
                        log.error("Schedule**** reScheduledTask error taskid:" + taskId, e);
                        DB.update(DBRoute.base, "update t_sch_task set fstatus = ? where fstatus = ? and fid = ?", new Object[] { "BEGIN", "RESCHEDULE", taskId });
                    }
                }
            }
        }
    }

    private void clearUpScheduleTask() throws Exception {
    }

    /**
     *
     * 清理过去一段时间处于ready状态、且执行实例已经不存在的task
     *
     * @throws Exception
     */
    private void clearUpReadyTask() throws Exception {
        String sql = "select t1.fid, t1.fstatus, t1.fjobid, t1.fscheduleid, t2.fjobtype, t2.fstrategy,t2.fconcurrent,t1.finstanceid "
                + " from t_sch_task t1 left join t_sch_job t2 on t1.fjobid = t2.fid"
                + " where t1.fdispatchtime > ? and t1.fdispatchtime <= ? and t1.fstatus = ?";
        // Covers one calendar day per iteration, oldest first: with day = 3 the windows are
        // midnight three days ago to midnight two days ago, then to midnight yesterday, then from
        // yesterday to the current moment, the same span as the begin pass.
        for (int i = day; i > 0; i--) {
            Date smallDate = getDate(i);
            Date bigDate = getDate(i - 1);

            // 最后一天查询到当前时间为止
            if (i == 1) {
                ZoneId zone = ZoneId.systemDefault();
                Instant instant = ZonedDateTime.now(zone).toInstant();

                bigDate = Date.from(instant);
            }

            List<Object> params = new ArrayList<Object>(6);
            params.add(smallDate);
            params.add(bigDate);
            params.add("READY");
            innerClearReadyTasks(sql, params);
        }
    }

    /**
     * Local midnight diffDay days before today in the system default zone.
     */
    private Date getDate(int diffDay) {
        LocalDate localDate = LocalDate.now().minusDays(diffDay);

        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();

        return Date.from(instant);
    }

    /**
     * <p>获取begin状态的taskId</p>
     * 
     * @param abortTaskIds
     * @param reScheduleTaskIds
     * @param sql
     * @param params
     * @throws Exception
     */
    private void getBeginTaskIds(List<String> abortTaskIds, List<String> reScheduleTaskIds,  String sql, List<Object> params) throws Exception{
        // In Dev run mode only tasks whose frunat matches this executor's server name are scanned;
        // the value is appended last to match the added placeholder.
        if(AbstractService.RunMode.Dev == ZkConfig.getRunMode()){
            sql += " and t1.frunat = ?";
            params.add(ZkConfig.getExecutorServerName());
        }
        
        try (DataSet ds = DB.queryDataSet("UpdateTaskRecordStatus", DBRoute.base, sql, params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                String instanceid = row.getString("finstanceid");
                
                String isReSchedule = row.getString("frescheduled");
                if(kd.bos.util.StringUtils.isEmpty(instanceid)){
                    continue;
                }else{
                    // A reflection failure here propagates and ends the whole begin pass before
                    // any collected id is handled, unlike abort failures, which are caught per
                    // task.
                    boolean isAlive = (Boolean)isInstanceAlive.invoke(null, instanceid);
                    if(!isAlive){
                        // Only the exact string "1" marks a task as reschedulable; null or any
                        // other value sends it to the abort list.
                        if("1".equals(isReSchedule)){
                            reScheduleTaskIds.add(id);
                        }else{
                            abortTaskIds.add(id);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * <p>清理ready状态的Task</p>
     * 
     * @param sql
     * @param params
     */
    private void innerClearReadyTasks(String sql, List<Object> params) throws Exception{
        try (DataSet ds = DB.queryDataSet("clearUpReadyTask", DBRoute.base, sql, params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                String instanceid = row.getString("finstanceid");
                
                if(kd.bos.util.StringUtils.isEmpty(instanceid)){
                    continue;
                }else{
                    // A dead instance makes the ready task be reset immediately, while the DataSet
                    // is still open; a failed reset is logged and the scan continues.
                    boolean isAlive = (Boolean)isInstanceAlive.invoke(null, instanceid);
                    if(!isAlive){
                        try{
                            proxy.resetReadyTask(id);
                        }catch(Exception e){
                            log.error(String.format("Schedule***clearUpReadyTask error, taskId %s", id), e);
                        }
                    }
                }
            }
        }
    }
}
