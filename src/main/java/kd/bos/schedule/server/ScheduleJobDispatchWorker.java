/*
 * Pulls timer pulses off a shared blocking queue and turns each one into a job dispatch. execute
 * loops on take(), restores the trace id and binds the request context to the pulse's tenant and
 * account. It then sends sharding-mode jobs through dispatchShardeJob, which fans one pulse out
 * into one dispatch per sharding parameter, and all other jobs straight to dispatchJob.
 * dispatchJob stamps the task id and planned time on the JobInfo, and calls the dispatcher only if
 * isShouldExecuteJob accepts today against the job's working calendar. A pulse flagged as stop, or
 * a call to stop, ends the loop and empties the queue.
 */
package kd.bos.schedule.server;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.i18n.api.ICalendarService;
import kd.bos.inte.api.enums.DateType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ShardingParam;
import kd.bos.schedule.api.WorkdayExeType;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.server.next.TimeNextUtils;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.CoreBusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;

public class ScheduleJobDispatchWorker implements Runnable {   
	private static final Log logger = LogFactory.getLog(ScheduleJobDispatchWorker.class);
	
	private LinkedBlockingQueue<TimerPulse> queue;
	private String name;
	private JobDispatcher jobDispatcher;
	/**
	 * Loop flag read by execute on each pass; reset to false when run starts and forced to true
	 * when run leaves, so isStoped reports true once the worker has ended for any reason.
	 */
	private volatile boolean isStop = false;
	private static boolean checkAccount = Boolean.parseBoolean(System.getProperty("Schedule.monitor.check.removedaccount", "true"));
	private static final String SCH_JOB = "sch_job";
    /**
     * Key in the job params whose value is the JSON text listing the shards.
     */
    private static final String SHAREPARAMS = "SHAREPARAMS";
    private static final String SHAREPARAM = "SHAREPARAM";

	public ScheduleJobDispatchWorker(LinkedBlockingQueue<TimerPulse> queue, String name) {
		this.jobDispatcher = new JobDispatcherProxy();
		this.queue = queue;
		this.name = name;
	}
	
	public void run() {
		try{
			this.isStop = false;
			execute();
		} catch(InterruptedException e){
			logger.error("Error:Schedule***ScheduleJobDispatchWorker error: ",e);
			Thread.currentThread().interrupt();
		} finally{
			this.isStop = true;
		}
	}
	
	/**
	 * 执行任务
	 * @throws InterruptedException
	 */
	public void execute() throws InterruptedException {		
		logger.info("Schedule***dispatchJob send job. start:{}", this.name);
		// Trace id of the starting thread, captured once and put back before each pulse so every
		// dispatch is logged under the same trace.
		String traceidTmp=TraceIdUtil.getCurrentTraceIdString();
		while (!isStop) {
			try {
				// Started here and ended in the finally below around every pulse, so each
				// iteration gets its own thread life cycle even when it fails.
				ThreadLifeCycleManager.start();

				TimerPulse timerPulse = queue.take();

				TraceIdUtil.setCurrentTraceId(traceidTmp);
				// A stop pulse ends the worker at once and discards whatever is still queued
				// behind it.
				if (timerPulse.isStop()) {
					stop();
					return;
				}
				
				ScheduleInfo info=timerPulse.getInfo();
				SchObservableCollectData.collectData(info.getTenantId(),info.getAccountId(), "Server", "popLocalQueue", timerPulse);
				// Binds the request context to the pulse's tenant and account; dispatchJob later
				// reads it back to record the success event.
				RequestContextUtils.createRequestContext(info.getTenantId(), info.getAccountId(), null);
				try { // 单一任务的异常不影响其他任务
					JobInfo jobInfo = info.getJobInfo();
										
					if(jobInfo.getRouteMode()!=null&&RouteMode.SHARDINGTASK == jobInfo.getRouteMode()) {	
						dispatchShardeJob(timerPulse);
					}else {
						// 判断是否需要调度
						dispatchJob(timerPulse);
					}
				}catch(Throwable t) { // 调度出现异常, 不应该中断本次频率的所有任务调度,外围加上try catch
					if (isNeedLog(t)) {
						logger.error("Schedule***dispatchJob error.schedule={}", info, t);
					}
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Schedule***ScheduleJobDispatchWorker execute error. ",e);
			}finally {
				ThreadLifeCycleManager.end();
			}
		}	
	}
	
	/**
	 * Decides whether a dispatch failure is worth logging. Only a KDException whose args nest a
	 * second-level KDException with the loginMCServerFailed code is examined. For it the answer is
	 * the flag cached under that key, which is stored as false on first sight, so such failures
	 * stay silent unless the cache holds true. Any other throwable, or an error while checking,
	 * gives true.
	 */
	private boolean isNeedLog(Throwable t) {
	    boolean isLog = true;
	      try {
	        KDException cause = null;
	        if (t instanceof KDException) {
	          cause = getCause((KDException) t);
	          if (cause != null) {
	            cause = getCause(cause);
	          }
	        }
	        if ((cause != null) && (LoginErrorCode.loginMCServerFailed.equals(cause.getErrorCode()))) {
	          Boolean loginMCServerFailed = (Boolean) getLocalCache().get("loginMCServerFailed");
	          if (loginMCServerFailed == null) {
	            loginMCServerFailed = false;
	            getLocalCache().put("loginMCServerFailed", loginMCServerFailed);
	          }
	          isLog = loginMCServerFailed;
	        }
	        return isLog;
	      } catch (Throwable throwable) {
	        logger.debug(throwable.getMessage());
	      }
	      return true;   
	}
	
	 /**
	  * Returns the first argument of the exception when it is itself a KDException, else null;
	  * isNeedLog calls it twice to walk two levels of wrapping.
	  */
	 private KDException getCause(KDException t) {
		    Object[] args = t.getArgs();
		    if ((args != null) && (args.length > 0) && (args[0] instanceof KDException)) {
		      return (KDException) args[0];
		    }
		    return null;
	}
	 
    /**
     * Example: SHAREPARAMS with three entries gives three dispatches, with shard index 1, 2 and 3
     * and executeTime 3 on each; empty or missing params dispatch nothing.
     */
    private void dispatchShardeJob(TimerPulse timerPulse) {
		
		ScheduleInfo info = timerPulse.getInfo();
		JobInfo jobInfo = info.getJobInfo();
		Map<String, Object> params = jobInfo.getParams();
		if (params != null && params.size() > 0) {
			Object shareParams = params.get(SHAREPARAMS);

			if(shareParams ==null){
				logger.info("Schedule***dispatchShardeJob shareparams is null");
				return;
			}

			List<ShardingParam> shareParamList = new ArrayList<ShardingParam>();
			try {
				// Accepts either a JSON array of ShardingParam or, if that parse throws, a JSON
				// object whose keys and values become one ShardingParam each.
				shareParamList = JSON.parseArray((String)shareParams, ShardingParam.class);
			}catch(Exception e) {
				HashMap<String,String> shareParamMap = JSON.parseObject((String)shareParams, HashMap.class);
				for(Map.Entry<String,String> paramEntry:shareParamMap.entrySet()) {
					shareParamList.add(new ShardingParam(paramEntry.getKey(),paramEntry.getValue()));
				}
			}

			
			int index = 0;
			for(ShardingParam shardingParam : shareParamList) {
				index++;
				// The same JobInfo is changed in place for every shard, so each dispatch sees only
				// the values set just before it.
				jobInfo.setShardingParam(shardingParam);
				jobInfo.setShareIndex(index);
				jobInfo.setExecuteTime(shareParamList.size());
				// The first shard keeps the pulse's own task id; each later shard gets a fresh
				// pulse over the same ScheduleInfo with a new id from T_SCH_TASK, so no two shards
				// share a task id.
				if(index>1) {
					timerPulse = new TimerPulse(generateTaskId(),timerPulse.getInfo());
				}
				dispatchJob(timerPulse);
			}
			
		}
	}

	private String generateTaskId(){
		return String.valueOf(DB.genLongId("T_SCH_TASK"));
	}
	/**
	 * 调度任务
	 * @param timerPulse
	 */
	private void dispatchJob(TimerPulse timerPulse) {	
		ScheduleInfo info = timerPulse.getInfo();
		JobInfo jobInfo = info.getJobInfo();
		if(jobInfo.getJobType()!=JobType.DETECT){ //DETECT 任务不需要taskID
			jobInfo.setTaskId(timerPulse.getTaskId());
		}
		/**
		 * 设置调度计划时间(并非实际执行时间)
		 */
		ZonedDateTime scheduleTime = timerPulse.getScheduleTime();
		if (scheduleTime != null) {
			// Stored as epoch milliseconds; left unchanged when the pulse carries no planned time.
			jobInfo.setScheduleTime(scheduleTime.toInstant().toEpochMilli());
		}
		
		if (isShouldExecuteJob(info)){
			jobDispatcher.dispatch(jobInfo);
			if(logger.isDebugEnabled()) {
				logger.debug("Schedule***dispatchJob send job. taskId={}, queueIndex={}, scheduleInfo={}, timePulse={}",
						jobInfo.getTaskId(), name,info,info.getLastExecuteTime());
			}
			SchObservableCollectData.collectData(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), "Server", "dispatchJobSuccess", timerPulse);
		}
	}
	
	/**
	 * 当前时间是否可以调度
	 * @param info
	 * @return
	 */
	public boolean isShouldExecuteJob(ScheduleInfo info) {

		// 节假日判断
		Long workingPlanId = info.getWorkingPlan();
		// 如果工作日历缺失, 则当做全年无休
		if (workingPlanId == null || workingPlanId == 0L) {
			return true;
		}
		// 是否是节假日
		if(logger.isDebugEnabled()) {
			logger.debug("Schedule***dispatchJob by workday plan. workingPlanId={}, workDayExestrategy={}",
					workingPlanId, info.getWorkdayExestrategy());
		}
		// 是否执行
		String exestrategy = info.getWorkdayExestrategy();
		Long timeZoneId = info.getTimeZoneId();
		Object timeZoneDObj = null;
		// A zero time zone id means the job has none; the JVM default zone is then looked up in
		// inte_timezone by its zone id, and that record's primary key is used if one is found.
		if (timeZoneId == 0L){
			ZoneId zoneId = Clock.systemDefaultZone().getZone();
			QFilter qFilter = new QFilter("number","=",zoneId.getId());
			timeZoneDObj = CoreBusinessDataServiceHelper.loadSingleFromCache("inte_timezone",
					new QFilter[]{qFilter});
		}
		if (timeZoneDObj instanceof DynamicObject){
			timeZoneId = (Long) ((DynamicObject) timeZoneDObj).getPkValue();
		}
		// The dispatcher maps the id to a ZoneId; when no record was found the id passed on stays
		// 0.
		ZoneId dispatchZone = jobDispatcher.getTimeZoneId(timeZoneId);
		//获取job所在时区上的当前日期
		String localDate = ZonedDateTime.now(dispatchZone).toLocalDate().toString();
		// The date string is parsed back to a Date at midnight in the JVM default zone, only to
		// give the calendar service a one-day range from and to that day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		try {
			startDate = dateFormat.parse(localDate);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		//判断是否是工作日
		ICalendarService calendarService = ServiceFactory.getService(ICalendarService.class);
		Map<String, Object> map = calendarService.getDateByWorkingPlan(workingPlanId, startDate, startDate);

		// If the calendar lookup reports failure the job runs anyway, but a successful reply with
		// no entry for the day, or with an invalid entry, blocks it.
		if (!Boolean.TRUE.equals(map.get("isSuccess"))) {
			return true;
		}

		Map<String, Object> dataMap = (Map)map.get("data");
		if (dataMap == null) {
			return false;
		}
		Map<String, Object> dateInfo = (Map)dataMap.get(localDate);
		if (dateInfo == null) {
			return false;
		}
		Boolean isValid = (Boolean)dateInfo.get("valid");
		if (!Boolean.TRUE.equals(isValid)) {
			return false;
		}
		DateType dateType = TimeNextUtils.parseDateType(dateInfo);

		//当前是工作日
		if(TimeNextUtils.isWorkingDay(dateType)) {
			return WorkdayExeType.WORKDAYEXE.getValue().equals(exestrategy);
		}
		return WorkdayExeType.NOTWORKDAYEXE.getValue().equals(exestrategy);
	}


	/**
	 * 是否stop,当主进程stop的时候需获取自己worker stop的状态
	 * @return
	 */
	public synchronized boolean isStoped() {
		return this.isStop;
	}
	
	/**
	 *  停止worker
	 */
	public synchronized void stop() {
		// Clearing the queue drops every pulse not yet taken, so none of them is dispatched after
		// stop.
		this.isStop = true;
		//清除全部的心跳信息
		this.queue.clear();
		logger.info("Schedule***ScheduleJobDispatchWorker stop. traceid:{}",TraceIdUtil.getCurrentTraceIdString());
	}

	/**
	 * Builds the config on each call and gets or creates the account's SCHEDULE_SERVICE_REGION
	 * local cache with timeout 600 and at most 1000 items; isNeedLog reads its loginMCServerFailed
	 * flag.
	 */
	private LocalMemoryCache getLocalCache()
	  {
	    CacheConfigInfo info = new CacheConfigInfo();
	    info.setTimeout(600);
	    info.setMaxItemSize(1000);

	    return CacheFactory.getCommonCacheFactory()
	      .$getOrCreateLocalMemoryCache(RequestContext.getOrCreate()
	      .getAccountId(), "SCHEDULE_SERVICE_REGION", info);
	  }

}
