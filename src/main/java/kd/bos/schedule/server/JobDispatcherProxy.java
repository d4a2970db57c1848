/*
 * Public entry point of the scheduler for dispatching jobs and managing plans, jobs and tasks,
 * plus helpers that preview when a cron plan will fire. A dispatch turns a JobInfo into a
 * MessageInfo and a TaskInfo, stores the job and task in one new transaction, then runs the
 * message on a local thread pool or sends it through the factory's message sender. Most DAO and
 * sender access goes through the shared ObjectFactory of the ScheduleService singleton, which must
 * be started first. Broadcast, realtime and resource-routed workflow jobs get their own fresh
 * factories. Plan changes are written through ScheduleDao and then reported to ScheduleManager
 * through DispatchService.
 */
package kd.bos.schedule.server;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.i18n.api.ICalendarService;
import kd.bos.instance.Instance;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.enums.DateType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.message.AbstractMessageSender;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.message.JobHandler;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.server.broadcast.BroadcastObjectFactory;
import kd.bos.schedule.server.next.TimeNextUtils;
import kd.bos.schedule.server.realtime.RealtimeObjectFactory;
import kd.bos.schedule.server.schedulecreator.ScheduleCreator;
import kd.bos.schedule.server.workflow.WorkflowObjectFactory;
import kd.bos.schedule.utils.AppUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.CoreBusinessDataServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * Holds no per-call state of its own; the instance is only used as the lock in executeLocalTask,
 * so concurrent callers on the same proxy serialize their local thread-pool reservations.
 */
@SdkPublic
public class JobDispatcherProxy implements JobDispatcher {

	private static final Log logger = LogFactory.getLog(JobDispatcherProxy.class);
	/**
	 * 调度中心
	 */
	private static final String BOS_SCHEDULE_CORE = "bos-schedule-core";

	/**
	 * Route for every raw SQL query in this class: the schedule lookup, the job-to-schedule
	 * lookups and the entry join.
	 */
	private static final DBRoute Sch_Route = DBRoute.basedata;

	/**
	 * 基础查询语句
	 */
	private static final String QUERY_SCHEDULE_SQL = "select t1.fid,t1.fstarttime,t1.fendtime,t1.fplan from t_sch_schedule t1 where t1.fid = ? ";

	/**
	 * Returns the factory owned by the ScheduleService singleton; it can be null when the service
	 * did not start, which queryTask checks before use.
	 */
	private ObjectFactory getObjectFactory() {
		return ScheduleService.getInstance().getObjectFactory();
	}

	public void stopTask(String taskId) {
		getObjectFactory().getTaskDao().setStop(taskId);
		JobHandler.stop(taskId);
	}

	/**
	 * Fails fast with SCHEDULE_SERVER_START_FAIL instead of a NullPointerException when the
	 * service has no factory; returns whatever the TaskDao finds for the id.
	 */
	public TaskInfo queryTask(String taskId) {
		ObjectFactory objectFactory = getObjectFactory();
		if (objectFactory == null) {
			ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_START_FAIL", ResManager.loadKDString("调度服务未正常启动，objectFactory为空。",
					"JobDispatcherProxy_0", BOS_SCHEDULE_CORE, new Object[0]));
			throw new KDException(ec, new Object[0]);
		}
		TaskDao taskDao = getObjectFactory().getTaskDao();
		return taskDao.get(taskId);
	}

	@Override
	public String dispatch(JobInfo jobInfo) throws KDException {
		// Creates the task id first and stores it back on jobInfo, so dispatching the same JobInfo
		// again reuses the same task id.
		String taskId = genenateTaskId(jobInfo);
		logger.debug(String.format("Schedule***dispatcher job id : %s job name: %s", jobInfo.getId(),
				jobInfo.getlName()));
		// Publishes the app, form number and task class of the job as the thread's
		// OperationContext before the server check, so later logging and DAO calls on this thread
		// see it; it is not restored afterwards.
		OperationContext oc = new OperationContext();
		oc.setAppId(jobInfo.getAppId());
		oc.setFormId(jobInfo.getNumber());
		oc.setFormName(jobInfo.getTaskClassname());
		OperationContext.set(oc);
		// Throws SCHEDULE_SERVER_STOPED when the service is missing or not started, before any
		// message or database work.
		checkServerSatus();
		String appId = jobInfo.getAppId();
		if (StringUtils.isEmpty(appId)) {
			logger.warn("job.appid must not be null,please fix up.jobinfo:{}", jobInfo);
		}
		// Only BIZ jobs started by the scheduler have their app id folded into "bos" when it is
		// "bos" in any case or AppUtils reports a BOS app; the message built next carries the
		// folded id.
		if (jobInfo.getJobType() == JobType.BIZ && jobInfo.isFromScheduler()) {
			if (StringUtils.equalsIgnoreCase("bos", appId) || AppUtils.isBOSApp(appId)) {
				jobInfo.setAppId("bos");
			}
		}
		// 创建任务消息
		MessageInfo message = MessageCreator.createJobMessage(jobInfo);
		message.setTaskId(taskId);
		ObjectFactory objectFactory = null;
		// Sharding broadcast jobs are sent right away through a new BroadcastObjectFactory and
		// return null: no job or task row is written and no task id is returned.
		if (jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
			message.setMessageType(MessageType.BROADCASTJOB);
			objectFactory = new BroadcastObjectFactory();
			objectFactory.init();
			objectFactory.getMessageSender().send(message);
			return null;
		} else {
			// 实时消息使用新建并初始化的ObjectFactory
			if (message.getMessageType() == MessageType.REALTIMEJOB) {
				objectFactory = new RealtimeObjectFactory();
				objectFactory.init();
			} else if (message.getMessageType() == MessageType.WorkFlowJOB
					&& ZkConfig.isDispatchByResourceEnable()) {
				objectFactory = new WorkflowObjectFactory();
				objectFactory.init();
			} else {
				objectFactory = getObjectFactory();
			}
		}
		// jobInfo入库
		try (TXHandle handle = TX.beginNew()) {
			try {
				JobDao jobDao = objectFactory.getJobDao();
				// Workflow and realtime jobs are not stored when ZkConfig says not to persist that
				// type; other jobs are stored only if not from the scheduler and not already
				// present, so a repeated dispatch never inserts the job twice.
				if (((JobType.WORKFLOW == jobInfo.getJobType()) || (JobType.REALTIME == jobInfo.getJobType())) &&
						(!ZkConfig.isPersisJobInfo(jobInfo.getJobType()))) {
					logger.debug("Schedule***dispatch_sch_job :{}, taskId={}", jobInfo, jobInfo.getTaskId());
				} else {
					if (!jobInfo.isFromScheduler() && !jobDao.isExist(jobInfo.getId())) {
						jobDao.save(jobInfo);
					}
				}
				// 填充job信息
				TaskInfo taskInfo = createTaskInfo(taskId, jobInfo, message);
				// The task row is written with status SCHEDULED before any execution or sending
				// starts.
				objectFactory.getTaskDao().save(taskInfo);
				// 按资源调度时，实时和工作流任务优先尝试本地执行
				if (ZkConfig.isDispatchByResourceEnable()) {
					boolean isSendByMq = true;
					if ((message.getMessageType() == MessageType.REALTIMEJOB
							|| message.getMessageType() == MessageType.WorkFlowJOB)
							&& lookupLocal(objectFactory, jobInfo)) {
						//调用本地线程池执行消息(无论实时还是工作流，都走本地资源分配执行逻辑)
						List<MessageInfo> messageInfos = new ArrayList<>();
						messageInfos.add(message);
						Set<Integer> localExecuted = executeLocalTask(messageInfos, objectFactory);
						if (!localExecuted.isEmpty()) {
							isSendByMq = false;
						}
					}
					if (isSendByMq) {
						// mq发送
						objectFactory = getObjectFactory();
						objectFactory.getMessageSender().send(message);
					}
				} else {
					// 查找本地执行器，有机会本地执行
					if (message.getMessageType() == MessageType.REALTIMEJOB && lookupLocal(objectFactory, jobInfo)) {
						// 执行本地线程池
						objectFactory.getExecutor().processMessage(message, null);
					} else {
						// mq发送
						objectFactory.getMessageSender().send(message);
					}
				}
			} catch (Exception e) {
				logger.warn("Schedule***master,taskId={},jobNumber={}:error", jobInfo.getTaskId(), jobInfo.getNumber(), e);
				handle.markRollback();
				throw new KDException(BosErrorCode.sQLTranslate, new Object[] { e });
			}
		}
		// Returns the id created by genenateTaskId, whether the message ran locally or was queued.
		return taskId;
	}

	/**
	 * <h1>判断实时或工作流任务是否可在本地执行</h1>
	 */
	private static boolean lookupLocal(ObjectFactory objectFactory, JobInfo jobInfo) {
		// Decides in order: the global look-up-local switch, then job type (only REALTIME and
		// WORKFLOW), then the gray group, where a job that may not be dispatched remotely is
		// forced local, and finally app splitting, where the job's app must be one of this
		// instance's apps. Example: with app split on and instance apps [a, b], a job of app c
		// returns false; with app split off any job returns true.
		if(!ZkConfig.isDispLookUpLocal()) {
			return false;
		}
		if(jobInfo.getJobType() != JobType.REALTIME && jobInfo.getJobType() != JobType.WORKFLOW) {
			return false;
		}
		//不能远程调度时，在本地执行
		if(!ScheduleGrayGroup.canRemoteDispatch(jobInfo.getJobType(),jobInfo.getAppId())){
			return true;
		}
		// A split instance with no app ids hosts no app, so nothing can run here.
		if (Instance.isAppSplit()){
			String[] appIds = Instance.getAppIds();
			if (appIds == null){
				return false;
			}
			for(String app : appIds) {
				if(StringUtils.equals(jobInfo.getAppId(), app)) {
					return true;
				}
			}
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Loads the job by id and dispatches it; an unknown id, or a loaded job without an id, counts as
	 * not found and yields null rather than an exception.
	 */
	public String dispatch(String jobId) throws KDException {
		// 创建objectFactory
		ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
		JobDao jobDao = of.getJobDao();
		// 根据jobId，获取jobinfo
		JobInfo jobInfo = jobDao.get(jobId);
		if (jobInfo == null || jobInfo.getId() == null) {
			return null;
		} else {
			return dispatch(jobInfo);
		}
	}

	/**
	 * Returns null when no plan has the number; otherwise dispatches every job linked to the plan
	 * and collects only the non-blank task ids, so broadcast jobs, which return null, are left out
	 * of the list.
	 */
	public List<String> dispatchByPlanNumber(String planNumber) throws KDException {
		ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
		ScheduleDao scheduleDao = of.getScheduleDao();
		if (!scheduleDao.existedByNumber(planNumber)) {
			return null;
		}
		String scheduleId = scheduleDao.getIdByNumber(planNumber);
		List<String> jobIds = scheduleDao.getJobIdByScheduleId(scheduleId);
		ArrayList<String> taskIds = new ArrayList<>(4);
		for (String jobId : jobIds) {
			String taskId = dispatch(jobId);
			if (StringUtils.isNotBlank(taskId)) {
				taskIds.add(taskId);
			}
		}
		return taskIds;
	}

	/**
	 * <h1>Creating a Task by JobInfo</h1>
	 */
	private TaskInfo createTaskInfo(String taskId, JobInfo jobInfo, MessageInfo message) {
		// Builds the task row for a dispatch: it starts with no data, zero progress, run time and
		// end time, status SCHEDULED and the current time as dispatch time; timeouts, retry
		// settings, group, route mode and schedule time are copied from the job, and target,
		// instance and message ids from the message.
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.setId(taskId);
		taskInfo.setData(null);
		taskInfo.setDispachTime(System.currentTimeMillis());
		taskInfo.setEndTime(0L);
		taskInfo.setJobId(jobInfo.getId());
		taskInfo.setScheduleId(jobInfo.getScheduleId());
		taskInfo.setProgress(0);
		taskInfo.setRunAt(message.getTarget());
		taskInfo.setRunTime(0L);
		taskInfo.setStatus("SCHEDULED");
		taskInfo.setTimeOut(jobInfo.getTimeout());
		taskInfo.setRetryTime(jobInfo.getRetryTime());
		taskInfo.setGroupId(jobInfo.getGroupId());
		taskInfo.setExcuteTime(jobInfo.getExecuteTime());
		taskInfo.setRouteMode(String.valueOf(jobInfo.getRouteMode()));
		taskInfo.setRetryCode(jobInfo.getRetryCode());
		taskInfo.setCanStop(jobInfo.getCanStop());
		taskInfo.setInstanceId(message.getInstanceId());
		taskInfo.setAppid(jobInfo.getAppId());
		taskInfo.setJobType(jobInfo.getJobType());
		taskInfo.setMessageId(message.getId());
		taskInfo.setScheduleTime(jobInfo.getScheduleTime());
		return taskInfo;
	}

	/**
	 * Guard used by both dispatch and dispatchBatch; passes only when the singleton exists and
	 * reports it has started.
	 */
	private void checkServerSatus() {
		ScheduleService instance = ScheduleService.getInstance();
		if (instance != null && instance.isStarted()) {
			return;
		} else {
			ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_STOPED", ResManager.loadKDString("调度服务已停止，请联系管理员。",
					"JobDispatcherProxy_1", BOS_SCHEDULE_CORE, new Object[0]));
			throw new KDException(ec, new Object[0]);
		}
	}

	private ExecutorServerStatistic lookupExecutorTarget(MessageInfo message) {
		// Asks the ExecutorResourceManager singleton to pick an executor for the message and
		// returns its statistic object unchanged.
		return ExecutorResourceManager.getInstance().sheduleJob(message);
	}

	public String genenateTaskId(JobInfo jobInfo) {
		// Draws a new long id from the T_SCH_TASK sequence only when the job has no task id yet.
		if (jobInfo.getTaskId() == null) {
			jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
		}
		return jobInfo.getTaskId();
	}

	/**
	 * One count per input schedule id, in input order; a schedule with no time list counts as
	 * zero.
	 */
	public int[] countNumOfExecute(String[] scheduleArray, Date endDate) {
		int[] counts = new int[scheduleArray.length];
		List<ZonedDateTime[]> scheduleTimeList = timelistOfExecute(scheduleArray, endDate);
		for (int i = 0; i < scheduleArray.length; i++) {
			counts[i] = scheduleTimeList.get(i) == null ? 0 : scheduleTimeList.get(i).length;
		}
		return counts;
	}

	public List<ZonedDateTime[]> timelistOfExecute(String[] scheduleArray, Date endDate) {
		// Times are generated from now up to endTime; the result list has one entry per input id,
		// in the same order, and an entry is null when no schedule info or time queue was
		// produced.
		ZonedDateTime lastRuntime = ZonedDateTime.now();
		ZonedDateTime endTime = null;
		if (endDate == null) {
			// 默认计算到次日 00:01
			Calendar calendar = Calendar.getInstance();// java.util包
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			endTime = TimeNextUtils.createDate(calendar.getTimeInMillis());
		} else {
			endTime = TimeNextUtils.createDate(endDate.getTime());
		}
		List<ZonedDateTime[]> scheduleTimeList = new ArrayList<>();
		ScheduleInfo info = null;
		for (int i = 0, size = scheduleArray.length; i < size; i++) {
			info = getScheduleInfo(scheduleArray[i]);
			if (info != null) {
				ConcurrentLinkedQueue<ZonedDateTime> timeQ = TimeNextUtils.genSchedule(info, lastRuntime, endTime);
				if (timeQ != null) {
					ZonedDateTime[] timeArray = timeQ.toArray(new ZonedDateTime[timeQ.size()]);
					scheduleTimeList.add(timeArray);
				} else {
					scheduleTimeList.add(null);
				}
			} else {
				scheduleTimeList.add(null);
			}
		}
		return scheduleTimeList;
	}

	/**
	 * 获取调度计划信息
	 *
	 * @param scheduleId schedule Id
	 * @return scheduleInfo
	 */
	private ScheduleInfo getScheduleInfo(String scheduleId) {
		// Always returns a ScheduleInfo; when no row matches, its fields stay unset. When a row
		// exists, its start and end timestamps are read as epoch milliseconds.
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fid", Types.VARCHAR, scheduleId);
		return DB.query(Sch_Route, QUERY_SCHEDULE_SQL, params, rs -> {
			ScheduleInfo info = new ScheduleInfo();
			if (rs.next()) {
				info.setId(rs.getString("fid"));
				info.setStartTime(rs.getTimestamp("fstarttime").getTime());
				info.setEndTime(rs.getTimestamp("fendtime").getTime());
				info.setPlan(rs.getString("fplan"));
			}
			return info;
		});
	}

	/**
	 * Returns an array aligned with the input; each slot holds the next fire time TimeNextUtils
	 * computes for that schedule.
	 */
	public ZonedDateTime[] nextExecuteTime(String[] scheduleArray) {
		ZonedDateTime[] nextTimes = new ZonedDateTime[scheduleArray.length];

		ScheduleInfo info = null;
		for (int i = 0, size = scheduleArray.length; i < size; i++) {
			info = getScheduleInfo(scheduleArray[i]);
			if (info != null) {
				nextTimes[i] = TimeNextUtils.genNextTime(info);
			}
		}
		return nextTimes;
	}

	/**
	 * Saves the job only when its id is not yet stored and returns the id either way, so calling
	 * it twice is harmless.
	 */
	public String createJob(JobInfo jobInfo) {
		// jobInfo入库
		ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
		JobDao jobDao = of.getJobDao();
		if (!jobDao.isExist(jobInfo.getId())) {
			jobDao.save(jobInfo);
		}

		return jobInfo.getId();
	}

	public boolean isExistPlan(String scheduleId) {
		ScheduleDao dao = getObjectFactory().getScheduleDao();
		return dao.existed(scheduleId);
	}

	public boolean isExistJob(String jobId) {
		JobDao jobDao = getObjectFactory().getJobDao();
		return jobDao.isExist(jobId);
	}

	/**
	 * Plan creation is idempotent by number: when a plan with the same non-null number exists its
	 * id is returned and nothing is written. Otherwise ScheduleCreator builds the column map,
	 * whose fid entry becomes the returned id, the row is inserted and
	 * ScheduleManager.afterAddSchedule is invoked through the bos DispatchService.
	 */
	public String createPlan(final PlanInfo planInfo) {
		ScheduleDao dao = getObjectFactory().getScheduleDao();
		if (planInfo.getNumber() != null && dao.existedByNumber(planInfo.getNumber())) {
			return dao.getIdByNumber(planInfo.getNumber());
		} else {
			ScheduleCreator creator = new ScheduleCreator();
			Map<String, Object> schMap = creator.create(planInfo);
			String idStr = (String) schMap.get("fid");
			dao.insert(schMap);
			DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
			service.invoke(ServiceFactory.class.getName(), ScheduleManager.class.getSimpleName(), "afterAddSchedule",
					new Object[] { idStr });
			return idStr;
		}
	}

	/**
	 * Follow-up work runs only after a successful delete: ScheduleManager is notified, then the
	 * plan's tasks are queued for asynchronous deletion, so they may still exist briefly after
	 * this returns.
	 */
	public boolean deletePlan(String scheduleId) {
		ScheduleDao dao = getObjectFactory().getScheduleDao();
		boolean isSuccessDelete = dao.delete(scheduleId);
		if (isSuccessDelete) {
			DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
			service.invoke(ServiceFactory.class.getName(), ScheduleManager.class.getSimpleName(), "afterDeleteSchedule",
					new Object[] { scheduleId });
			TaskDao taskDao = getObjectFactory().getTaskDao();
			taskDao.asynDeleteTaskByScheduleId(scheduleId);
		}

		return isSuccessDelete;
	}

	public String updatePlan(final PlanInfo planInfo) {
		String fid = planInfo.getId();
		// 更新原有的plan
		DbScheduleDAO dao = new DbScheduleDAO();
		ScheduleCreator creator = new ScheduleCreator();
		planInfo.setId(fid);
		Map<String, Object> schMap = creator.create(planInfo);
		// Overwrites fid in the generated map with the incoming id, so the update targets the
		// existing row whatever id the creator placed there.
		schMap.put("fid", fid);
		dao.update(schMap);
		// 通知调度服务计划已更新
		DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
		service.invoke(ServiceFactory.class.getName(), ScheduleManager.class.getSimpleName(), "afterUpdateSchedule",
				new Object[] { fid });
		return fid;
	}

	/**
	 * Only a successful job delete triggers the asynchronous removal of its tasks.
	 */
	public boolean deleteJob(final String jobId) {
		boolean isDelete = getObjectFactory().getJobDao().delete(jobId);
		if (isDelete) {
			TaskDao taskDao = getObjectFactory().getTaskDao();
			taskDao.asynDeleteTaskByJobId(jobId);
		}
		return isDelete;
	}

	/**
	 * Batch form of queryTask with the same started-service guard.
	 */
	public List<TaskInfo> queryTask(List<String> taskIds) {
		ObjectFactory objectFactory = getObjectFactory();
		if (objectFactory == null) {
			ErrorCode ec = new ErrorCode("SCHEDULE_SERVER_START_FAIL", ResManager.loadKDString("调度服务未正常启动，objectFactory为空。",
					"JobDispatcherProxy_0", BOS_SCHEDULE_CORE, new Object[0]));
			throw new KDException(ec, new Object[0]);
		}
		TaskDao taskDao = getObjectFactory().getTaskDao();
		return taskDao.get(taskIds);
	}

	/**
	 * Resends a task that already has a row without touching that row: the job is reloaded and a
	 * new message is built, with the old task id and the reSchedule flag set. Blank ids, unknown
	 * tasks, tasks without a job id and deleted jobs all return quietly.
	 */
	public void reScheduledTask(String taskId) {
		if (StringUtils.isEmpty(taskId)) {
			return;
		}
		TaskInfo taskInfo = queryTask(taskId);
		if (taskInfo == null || StringUtils.isEmpty(taskInfo.getJobId())) {
			return;
		}
		JobDao jobDao = getObjectFactory().getJobDao();
		JobInfo jobInfo = jobDao.get(taskInfo.getJobId());
		if (jobInfo == null) {
			return;
		}
		MessageInfo message = MessageCreator.createJobMessage(jobInfo);
		message.setTaskId(taskId);
		message.setReSchedule(true);
		ObjectFactory objectFactory;
		// Factory choice matches dispatch, except workflow jobs always use the shared factory
		// here.
		if (jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
			message.setMessageType(MessageType.BROADCASTJOB);
			objectFactory = new BroadcastObjectFactory();
			objectFactory.init();
		} else {
			if (message.getMessageType() == MessageType.REALTIMEJOB) {
				objectFactory = new RealtimeObjectFactory();
				objectFactory.init();
			} else {
				objectFactory = getObjectFactory();
			}
		}
		objectFactory.getMessageSender().send(message);
		logger.info("Schedule***task {} 已重新发送mq消息重新调度", taskId);
	}

	/**
	 * The resend happens only if updateStatus reports the task was reset to SCHEDULED.
	 */
	public void resetReadyTask(String taskId) {
		TaskDao taskDao = getObjectFactory().getTaskDao();
		boolean ret = taskDao.updateStatus(taskId, "SCHEDULED");
		if (ret) {
			reScheduledTask(taskId);
			logger.info("Schedule***task {} 已重置就绪状态", taskId);
		}
	}

	/**
	 * Marks the task ABORTED with reason ABORTED_BY_REBOOT, then, if that update succeeded and the
	 * job still exists, sends a BIZ_TASK_FEEDBACK status message for it.
	 */
	public void abortTask(String taskId) {
		if (StringUtils.isEmpty(taskId)) {
			return;
		}
		TaskInfo taskInfo = queryTask(taskId);
		if (taskInfo == null || StringUtils.isEmpty(taskInfo.getJobId())) {
			return;
		}
		TaskDao taskDao = getObjectFactory().getTaskDao();
		boolean ret = taskDao.updateStatus(taskId, "ABORTED", "ABORTED_BY_REBOOT");
		if (ret) {
			JobDao jobDao = getObjectFactory().getJobDao();
			JobInfo jobInfo = jobDao.get(taskInfo.getJobId());
			if (jobInfo == null) {
				return;
			}
			logger.info("Schedule***{},taskId={},jobNumber={}", "task is aborted",  taskId, jobInfo.getNumber());
			// The feedback message is rebuilt from the job, so it needs the task id and, when the
			// task belongs to a plan, the plan's schedule message info and id placed on the job
			// first.
			jobInfo.setTaskId(taskId);
			if (StringUtils.isNotEmpty(taskInfo.getScheduleId())) {
				jobInfo.setScheduleMsgInfo(MessageCreator.buildScheduleMsgInfo(taskInfo.getScheduleId()));
				jobInfo.setScheduleId(taskInfo.getScheduleId());
			}
			MessageInfo message = MessageCreator.createJobMessage(jobInfo);
			message.setTaskId(taskId);
			message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
			TaskResult taskResult = new TaskResult();
			taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
			taskResult.setStatus("ABORTED");
			taskResult.setStatusDesc("ABORTED_BY_REBOOT");
			message.setTaskResult(taskResult);
			// The notify goes out only when the shared sender is an AbstractMessageSender; with
			// other senders the status change stays silent.
			if (getObjectFactory().getMessageSender() instanceof AbstractMessageSender) {
				AbstractMessageSender messageSender = (AbstractMessageSender) getObjectFactory().getMessageSender();
				messageSender.sendNotify(message);
			}
		}
	}

	/**
	 * Null or empty input returns empty lists without checking the server. Every job must be
	 * WORKFLOW, or the whole call fails before any work is done.
	 */
	public JobDispatchBatchResult dispatchBatch(JobInfo[] jobArray) {
		if (jobArray == null || jobArray.length == 0) {
			return new JobDispatchBatchResult(Collections.emptyList(), Collections.emptyList());
		}
		checkServerSatus();
		//校验任务类型，仅支持工作流任务批量调度接口
		for (JobInfo jobInfo : jobArray) {
			if (jobInfo.getJobType() != JobType.WORKFLOW) {
				ErrorCode ec = new ErrorCode(BosErrorCode.bOS.getCode(), "Batch interface only supports workflow job");
				throw new KDException(ec, new Object[0]);
			}
		}
		// One workflow factory is created and shared by every chunk, and only used for local
		// execution.
		WorkflowObjectFactory wfObjectFactory = new WorkflowObjectFactory();
		wfObjectFactory.init();
		List<String> allTaskIds = new ArrayList<>(jobArray.length);
		List<Integer> allFailTaskIndexs = new ArrayList<>(6);
		//设置最大批量调度任务大小 500
		int batchSize = 500;
		List<JobInfo> batchJobs = new ArrayList<>(batchSize);
		for (int i = 0; i < jobArray.length; i++) {
			JobInfo jobInfo = jobArray[i];
			String appId = jobInfo.getAppId();
			if (jobInfo.getJobType() == JobType.BIZ && jobInfo.isFromScheduler()) {
				if (StringUtils.equalsIgnoreCase("bos", appId) || AppUtils.isBOSApp(appId)) {
					jobInfo.setAppId("bos");
				}
			}
			batchJobs.add(jobInfo);
			if (batchJobs.size() >= batchSize) {
				// 当前批次第一个任务在 jobArray 中的下标
				int startIndex = i + 1 - batchJobs.size();
				Tuple<List<String>, List<Integer>> batchResult = batchDispatch(batchJobs, startIndex, wfObjectFactory);
				allTaskIds.addAll(batchResult.item1);
				allFailTaskIndexs.addAll(batchResult.item2);
				batchJobs.clear();
			}
		}
		if (!batchJobs.isEmpty()) {
			int startIndex = jobArray.length - batchJobs.size();
			Tuple<List<String>, List<Integer>> batchResult = batchDispatch(batchJobs, startIndex, wfObjectFactory);
			allTaskIds.addAll(batchResult.item1);
			allFailTaskIndexs.addAll(batchResult.item2);
			batchJobs.clear();
		}
		return new JobDispatchBatchResult(allTaskIds, allFailTaskIndexs);
	}

	/**
	 * Looks first for plans whose entry rows carry this value as job number; only when none match
	 * does it fall back to plans whose FJOBID equals the id.
	 */
	public Set<String> getScheduleIdByJob(String jobId) {
		Set<String> scheduleIds = getScheduleIdByEntry(jobId);
		if (!scheduleIds.isEmpty()) {
			return scheduleIds;
		}
		String strSQL = "SELECT FID FROM T_SCH_SCHEDULE WHERE FJOBID= ? ";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FJOBID", Types.VARCHAR, jobId);
		return DB.query(Sch_Route, strSQL, params, rs -> {
			Set<String> ids = new HashSet<>(8);
			while (rs.next()) {
				ids.add(rs.getString("fid"));
			}
			return ids;
		});
	}

	@Override
	public ZoneId getTimeZoneId(Long timeZoneId) {
		return getZoneId(timeZoneId);
	}

	/**
	 * The same as genPlanDescByWorkDay with a work calendar id of 0, which turns off work-day
	 * labels.
	 */
	public String genPlanDesc(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes) {
		return genPlanDescCore(cron, oriStartTime, endTime, timeZoneId, numTimes, 0L);
	}

	public String genPlanDescByWorkDay(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes,
			Long workdayschId) {
		return genPlanDescCore(cron, oriStartTime, endTime, timeZoneId, numTimes, workdayschId);
	}

	/**
	 * 解析 "getDateByWorkingPlan" 返回结果并获取工作日类型
	 * @param workPlanMap 包含工作计划详细数据的 Map
	 * @param currentDate 当前日期字符串（格式：yyyy-MM-dd）
	 * @return 工作日类型码："1":工作日 "2":非工作日 "3":未覆盖
	 */
	private String getWorkDayType(Map<String, Object> workPlanMap, String currentDate) {
		// 检查调用是否成功
		if (!Boolean.TRUE.equals(workPlanMap.get("isSuccess"))) {
			// Any failed or incomplete calendar answer maps to "3", not covered; a date that is
			// present but not valid maps to "2", non-working.
			return "3";
		}

		// 提取数据主体（data 字段是一个 Map，包含多个日期的信息）
		Map<String, Object> dataMap = (Map<String, Object>) workPlanMap.get("data");
		if (dataMap == null) {
			return "3";
		}

		// 根据当前日期获取该日期的详细信息 Map
		Map<String, Object> dateInfo = (Map<String, Object>) dataMap.get(currentDate);
		if (dateInfo == null) {
			return "3";
		}

		// 检查 "valid" 标识，若无效则为非工作日
		Boolean isValid = (Boolean) dateInfo.get("valid");
		if (isValid != null && isValid) {
			// 解析日期类型
			DateType dateType = TimeNextUtils.parseDateType(dateInfo);
			return TimeNextUtils.isWorkingDay(dateType) ? "1" : "2";
		}

		return "2";
	}

	/**
	 * 内部通用生成计划描述逻辑
	 * 
	 * @param cron         任务的cron表达式，用于定义任务的执行时间规则
	 * @param oriStartTime 任务执行的开始时间，用于指定任务执行的起始点
	 * @param endTime      任务执行的结束时间，用于指定任务执行的终点
	 * @param timeZoneId   时区ID，用于转换时间到特定时区
	 * @param numTimes     需要生成的时间点数量，用于确定生成的时间点的数量
	 * @param workdayschId 工作日历ID，用于确定生成的时间点是否是工作日历的一部分
	 * @return 返回生成的时间点描述字符串，用于展示任务的执行时间规则
	 */
	private String genPlanDescCore(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes,
			Long workdayschId) {
		// The ScheduleInfo here is built in memory only and never stored; it only carries cron,
		// zone and bounds to the time generator.
		ScheduleInfo info = new ScheduleInfo();
		info.setPlan(cron);
		info.setTimeZoneId(timeZoneId);

		Date startTime = oriStartTime;
		Calendar now = Calendar.getInstance();
		Date nowTime = now.getTime();
		if (startTime == null) {
			startTime = nowTime;
		}
		// A missing end time yields an empty description, while a missing start time means now.
		if (endTime == null) {
			return "";
		}

		ZoneId zoneId = getZoneId(timeZoneId);
		// Start and end keep their wall-clock fields and are placed in the chosen zone, so the
		// comparisons below are made in that zone.
		ZonedDateTime startTimeZone = createDate(startTime.getTime(), zoneId);
		ZonedDateTime endTimeZone = createDate(endTime.getTime(), zoneId);
		if (startTimeZone.isAfter(endTimeZone)) {
			StringBuilder sb = new StringBuilder("\n")
					//开始时间小于结束时间。
					.append(ResManager.loadKDString("开始时间小于结束时间。", 
							"JobDispatcherProxy_2", BOS_SCHEDULE_CORE, new Object[0]))
					.append(getSchFailStr());
			return sb.toString();
		}

		ZonedDateTime nowTimeZone = createDate(nowTime.getTime(), zoneId);
		// When now lies between start and end, startTime becomes now; this only affects the
		// equality test below, because the start stored in info is still the original one when it
		// was given.
		if (nowTimeZone.isAfter(startTimeZone) && nowTimeZone.isBefore(endTimeZone)) {
			startTime = nowTime;
		}
		// 声明开始时间
		if (oriStartTime != null) {
			info.setStartTime(oriStartTime.getTime());
		} else {
			info.setStartTime(startTime.getTime());
		}

		// 声明结束时间
		if (endTimeZone != null) {
			Date endTs;
			// The end bound is made exclusive by one millisecond, for example an end of
			// 10:00:00.000 becomes 09:59:59.999, unless start and end are the same instant.
			if (!endTime.equals(startTime)) {
				endTs = new Timestamp(endTime.getTime() - 1);
			} else {
				endTs = endTime;
			}
			info.setEndTime(endTs.getTime());
			// An end already in the past returns only the plan-invalid text, with no fire times.
			if (endTimeZone.isBefore(nowTimeZone)) {
				StringBuilder sb = new StringBuilder().append(getSchFailStr());
				return sb.toString();
			}
		}

		// 获取固定的上次执行时间
		ZonedDateTime lastExeTime = ZonedDateTime.now(zoneId).truncatedTo(ChronoUnit.SECONDS).minusSeconds(5);
		TimeNextUtils.genScheduleEx(info, lastExeTime, lastExeTime, numTimes);

		ConcurrentLinkedQueue<ZonedDateTime> pointOfTime = info.getPointOfTime();
		List<String> dateStr = processTimePoints(pointOfTime, workdayschId);
		String ret = appendFireTimes(dateStr);
		StringBuilder res = new StringBuilder().append(ret);
		// Fire times are still listed when now is past the end, but the plan-invalid text is
		// appended after them.
		if (nowTime.after(endTime)) {
			// 已不存在可用规则。
			StringBuilder descBuilder = getSchFailStr();
			res.append(descBuilder);
		}
		return res.toString();
	}

	/**
	 * 处理时间点并格式化为字符串列表（支持可选 workingPlanId）
	 * 
	 * @param pointOfTime  时间点队列，用于存储需要处理的时间点
	 * @param workdayschId 工作计划ID（若为0则不启用工作日类型判断）
	 * @return 格式化后的时间字符串列表
	 */
	private List<String> processTimePoints(ConcurrentLinkedQueue<ZonedDateTime> pointOfTime, Long workdayschId) {
		// Drains the queue, so it is empty afterwards. A non-zero calendar id makes each time
		// carry a work-day label, which costs one calendar service call per time point; 0 gives
		// plain formatted times. The id must not be null, since it is unboxed.
		List<String> dateStr = new ArrayList<>(10);
		DateTimeFormatter dateFormat = getUserDateTimeFormatter();
		for (;;) {
			ZonedDateTime dateTime = pointOfTime.poll();
			if (dateTime == null) {
				break;
			}
			if (workdayschId != 0) {
				dateStr.add(processWorkDayTime(dateTime, workdayschId));
			} else {
				dateStr.add(dateFormat.format(dateTime));
			}
		}
		return dateStr;
	}

	/**
	 * 处理工作日时间并返回格式化的时间字符串
	 * 
	 * @param dateTime      带有时区信息的日期时间
	 * @param workingPlanId 工作计划ID
	 * @return 格式化的时间字符串，包含日期类型信息
	 */
	private String processWorkDayTime(ZonedDateTime dateTime, Long workingPlanId) {
		// Cuts the time to its date in its own zone and parses that back into a Date at midnight
		// in the JVM default zone, which is used as both the start and end of the calendar query.
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		String datePart = dateTime.format(dateFormatter);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		try {
			startDate = simpleDateFormat.parse(datePart);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		ICalendarService calendarService = ServiceFactory.getService(ICalendarService.class);
		String workDayType;
		// The trace span is closed by try-with-resources; the tags are only added when the tracer
		// is recording in real time.
		try (EntityTraceSpan span = EntityTracer.create("JobDispatcherProxy", "getDateByWorkingPlan")) {
			Map<String, Object> map = calendarService.getDateByWorkingPlan(workingPlanId, startDate, startDate);
			workDayType = getWorkDayType(map, datePart);
			if (EntityTracer.isRealtime()) {
				span.addLocaleTag("workingPlanId", String.valueOf(workingPlanId));
				span.addLocaleTag("datePart", datePart);
				span.addLocaleTag("dateByWorkingPlan", map);
				span.addLocaleTag("workDayType", workDayType);
			}
		}
		DateTimeFormatter dateFormat = getUserDateTimeFormatter();
		String displayDate;
		// Appends the localized working, non-working or not-covered label in brackets, for example
		// "<formatted time> [label]"; an unknown code leaves the time unlabeled.
		if ("1".equals(workDayType)) {
			displayDate = String.format("%s [%s]", dateFormat.format(dateTime),
					//工作日
					ResManager.loadKDString("工作日", "JobDispatcherProxy_5", BOS_SCHEDULE_CORE, new Object[0]));
		} else if ("2".equals(workDayType)) {
			displayDate = String.format("%s [%s]", dateFormat.format(dateTime),
					//非工作日
					ResManager.loadKDString("非工作日", "JobDispatcherProxy_6", BOS_SCHEDULE_CORE, new Object[0]));
		} else if ("3".equals(workDayType)) {
			displayDate = String.format("%s [%s]", dateFormat.format(dateTime),
					//工作日历未覆盖此时间
					ResManager.loadKDString("工作日历未覆盖此时间", "JobDispatcherProxy_7", BOS_SCHEDULE_CORE, new Object[0]));
		} else {
			displayDate = dateFormat.format(dateTime);
		}
		return displayDate;
	}

	private static DateTimeFormatter getUserDateTimeFormatter() {
		// Builds the pattern from the current user's date format, a space and time format; when
		// either is missing or the pattern is rejected, it falls back to yyyy-MM-dd HH:mm:ss.
		FormatObject userFormat = getUserFormat(RequestContext.get().getCurrUserId());
		if (userFormat == null) {
			return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		}
		DateFormatObject dateFormat = userFormat.getDateFormat();
		TimeFormatObject timeFormat = userFormat.getTimeFormat();
		DateTimeFormatter formatter;
		try (EntityTraceSpan span = EntityTracer.create("jobDispatcher", "getUserFormatter")) {
			if (dateFormat != null && timeFormat != null) {
				String formatStr = dateFormat.getDateFormat() + " " + timeFormat.getTimeFormat();
				Locale locale = getUserSpecialLocale(dateFormat.getLocale());
				try {
					formatter = DateTimeFormatter.ofPattern(formatStr, locale);
				} catch (Exception e) {
					if (span.isRealtime()) {
						String tagValue = String.format(
								"schedule serviceHelper get user datetime formatter error,pattern:%s", formatStr);
						span.addTag("error", tagValue);
					}
					formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				}
			} else {
				formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			}
		}

		return formatter;
	}

	/**
	 * A null locale becomes the JVM default, and the ar_AE, ar_QA and ar_SA locales are swapped
	 * for English, so for example ar_SA formats with English text while other locales are kept.
	 */
	private static Locale getUserSpecialLocale(Locale locale) {
		if (locale == null) {
			return Locale.getDefault();
		}
		String localeNumber = locale.toString();
		return ("ar_AE".equals(localeNumber) || "ar_QA".equals(localeNumber) || "ar_SA".equals(localeNumber))
				? Locale.ENGLISH
				: locale;
	}

	/**
	 * 获取用户的格式化对象，包括日期、时间、数字和货币格式以及用户地区信息
	 *
	 * @param userID 用户ID，用来获取用户特定的格式和地区信息
	 * @return 返回一个FormatObject实例，包含用户的特定格式信息
	 */
	private static FormatObject getUserFormat(Long userID) {
		// A user without a time zone falls back to the system zone, and with neither the time
		// area stays null.
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		Map<String, Object> userFormat = inteService.getUserFormat(userID);
		//用户区域
		DynamicObject userTimeArea = inteService.getUserTimezone(userID);
		if (userTimeArea == null) {
			userTimeArea = inteService.getSysTimezone();
		}
		String timeArea = userTimeArea == null ? null : userTimeArea.getString("number");
		return packFormatObject(userFormat, timeArea);
	}

	/**
	 * 将用户格式信息和时区信息打包到FormatObject对象中
	 *
	 * @param format   用户格式的映射表，包括数字格式、时间格式和货币格式
	 * @param timeArea 用户的时区信息
	 * @return 返回包含用户格式信息和时区信息的FormatObject对象
	 */
	private static FormatObject packFormatObject(Map<String, Object> format, String timeArea) {
		// Expects the format map to hold numberFormat, timeFormat and currencyFormat as maps,
		// possibly empty. Each non-empty one goes through JSON into its typed format object, and
		// the time and date formats also get the time area and the locale string.
		FormatObject result = new FormatObject();
		Map<String, Object> numberFormat = (Map<String, Object>) format.get("numberFormat");
		Map<String, Object> timeFormat = (Map<String, Object>) format.get("timeFormat");
		Map<String, Object> currencyFormat = (Map<String, Object>) format.get("currencyFormat");
		if (!numberFormat.isEmpty()) {
			String fmt = SerializationUtils.toJsonString(numberFormat);
			result.setNumberFormat(SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
		}
		if (!timeFormat.isEmpty()) {
			String fmt = SerializationUtils.toJsonString(timeFormat);
			result.setTimeFormat(SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
			result.getTimeFormat().setTimeArea(timeArea);
			result.getTimeFormat().setLocaleStr((String) format.get("locale"));
		}
		if (!currencyFormat.isEmpty()) {
			String fmt = SerializationUtils.toJsonString(currencyFormat);
			result.setCurrencyFormat(SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
		}
		String dateFormat = (String) format.get("dateFormat");
		if (StringUtils.isNotEmpty(dateFormat)) {
			DateFormatObject dateFormatObject = new DateFormatObject(dateFormat);
			dateFormatObject.setTimeArea(timeArea);
			dateFormatObject.setLocaleStr((String) format.get("locale"));
			result.setDateFormat(dateFormatObject);
		}

		return result;
	}

	/**
	 * 将日期字符串添加到调度计划描述中
	 *
	 * @param dateStr 日期字符串列表，表示计划的执行时间
	 * @return 返回一个字符串，包含生成的计划描述，如果计划已过期，则返回已过期的描述
	 */
	private static String appendFireTimes(List<String> dateStr) {
		// An empty list produces only the plan-invalid text between two line separators; otherwise
		// it writes a header with the real count, for example 3 for three times, then the times
		// joined by a comma and CRLF.
		String lineSeparator = System.getProperty("line.separator");
		StringBuilder descBuilder = new StringBuilder();
		if (dateStr.isEmpty()) {
			// * %1$s当前调度计划已失效。%2$s
			descBuilder.append(String.format(
					ResManager.loadKDString("%1$s当前调度计划已失效。%2$s", "JobDispatcherProxy_3", BOS_SCHEDULE_CORE, new Object[0]),
					lineSeparator, lineSeparator));
		} else {
			// * 预计最近%s次执行时间：
			descBuilder.append(lineSeparator);
			descBuilder.append(String.format(//预计最近%s次执行时间：
					ResManager.loadKDString("预计最近%s次执行时间：", "JobDispatcherProxy_4", BOS_SCHEDULE_CORE, new Object[0])
					, dateStr.size()));
			descBuilder.append(lineSeparator);
			descBuilder.append(dateStr.stream().collect(Collectors.joining(",\r\n")));
		}
		return descBuilder.toString();
	}

	/**
	 * Shared plan-invalid text, wrapped in the platform line separator on both sides; it is
	 * returned as a builder so callers can append to it.
	 */
	private static StringBuilder getSchFailStr() {
		String lineSeparator = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		// * %1$s当前调度计划已失效。%2$s
		sb.append(String.format(
				ResManager.loadKDString("%1$s当前调度计划已失效。%2$s", "JobDispatcherProxy_3", BOS_SCHEDULE_CORE, new Object[0]),
				lineSeparator, lineSeparator));
		return sb;
	}

	private static ZonedDateTime createDate(long times) {
		return TimeNextUtils.createDate(times);
	}

	private static ZonedDateTime createDate(long times, ZoneId zoneId) {
		// Uses withZoneSameLocal, so the local date-time fields from createDate(times) are kept
		// and read as zoneId time; the instant changes by the zone-offset difference instead of
		// being converted.
		ZonedDateTime oriDT = createDate(times);
		return oriDT.withZoneSameLocal(zoneId);
	}

	private static ZoneId getZoneId(long timeZoneId) {
		ZoneId zoneId;
		// A non-zero id is read from the cached inte_timezone record by its number, and an id with
		// no number throws. TimeZone.getTimeZone maps unrecognised names to GMT rather than
		// failing.
		if (timeZoneId != 0) {
			//商业时区
			DynamicObject dObj = CoreBusinessDataServiceHelper.loadSingleFromCache(timeZoneId, "inte_timezone",
					"number");
			if (dObj != null && !StringUtils.isEmpty(dObj.getString("number"))) {
				zoneId = TimeZone.getTimeZone(dObj.getString("number")).toZoneId();
			} else {
				throw new RuntimeException(String.format("Get timeZoneand error, and timeZoneId is %d", timeZoneId));
			}
		} else {
			zoneId = Clock.systemDefaultZone().getZone();
		}
		return zoneId;
	}

	private Set<String> getScheduleIdByEntry(String jobId) {
		// The job id parameter is matched against the entry table's job number column.
		String strSQL = "SELECT t1.FID FROM T_SCH_SCHEDULE t1 LEFT JOIN T_SCH_SCHEDULE_ENTRY t2 ON t1.FID = t2.FID WHERE t2.FJOBNUMBER = ? ";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FJOBNUMBER", Types.VARCHAR, jobId);
		return DB.query(Sch_Route, strSQL, params, rs -> {
			Set<String> ids = new HashSet<>(8);
			while (rs.next()) {
				ids.add(rs.getString("fid"));
			}
			return ids;
		});
	}
	/**
	 * 批量调度
	 */
	private Tuple<List<String>, List<Integer>> batchDispatch(List<JobInfo> batchJobs, int startIndex,
			WorkflowObjectFactory wfObjectFactory) {
		ObjectFactory objectFactory = getObjectFactory();
		JobDao jobDao = objectFactory.getJobDao();
		TaskDao taskDao = objectFactory.getTaskDao();
		List<MessageInfo> batchMessages = new ArrayList<>(batchJobs.size());
		List<TaskInfo> batchTasks = new ArrayList<>(batchJobs.size());
		List<String> taskIds = new ArrayList<>(batchJobs.size());
		List<Integer> failTaskIndexs = new ArrayList<>(6);
		List<String> jobIds = new ArrayList<>(batchJobs.size());
		// Messages, task ids and task rows are all built before the transaction; list positions
		// match batchJobs, which keeps startIndex+i aligned with jobArray.
		for (JobInfo jobInfo : batchJobs) {
			MessageInfo message = MessageCreator.createJobMessage(jobInfo);
			String taskId = genenateTaskId(jobInfo);
			message.setTaskId(taskId);
			batchMessages.add(message);
			TaskInfo taskInfo = createTaskInfo(taskId, jobInfo, message);
			batchTasks.add(taskInfo);
			taskIds.add(taskId);
			jobIds.add(jobInfo.getId());
		}
		try (TXHandle handle = TX.beginNew()) {
			// The thread's OperationContext is captured here and restored in finally, whatever
			// happens in the block.
			OperationContext oriOc = OperationContext.get();
			try {
				// When workflow jobs are persisted, one existence query covers the batch and only
				// missing jobs are saved; the map keyed by id also drops repeated ids within the
				// batch.
				if (ZkConfig.isPersisJobInfo(JobType.WORKFLOW)) {
					Set<String> existJobIds = jobDao.isExist(jobIds.toArray(new String[0]));
					Map<String, JobInfo> saveJobs = new HashMap<>(batchJobs.size());
					for (JobInfo jobInfo : batchJobs) {
						if (!existJobIds.contains(jobInfo.getId())) {
							saveJobs.put(jobInfo.getId(), jobInfo);
						}
					}
					if (!saveJobs.isEmpty()) {
						jobDao.save(saveJobs.values().toArray(new JobInfo[0]));
					}
				} else {
					logger.info("Schedule***batchdispatch,taskId={}", Collections.singletonList(taskIds));
				}
				taskDao.save(batchTasks.toArray(new TaskInfo[0]));
				int total = batchMessages.size();
				int[] result = new int[total];
				//批量调度，先尝试本地消费，如果本地不消费，再转MQ消息
				if (ZkConfig.isDispatchByResourceEnable()) {
					// Messages that ran locally count as success (1); the rest go to MQ in one
					// send, and mqIdxMap maps each MQ result back to its batch position. Example:
					// 5 messages with 0 and 2 local gives mqList of 1, 3 and 4, mqIdxMap [1,3,4],
					// so mqRet[1] lands in result[3].
					Set<Integer> localExecuted = executeLocalTask(batchMessages, wfObjectFactory);
					for (Integer idx : localExecuted) {
						result[idx] = 1;
					}
					List<MessageInfo> mqList = new ArrayList<>(total - localExecuted.size());
					int[] mqIdxMap = new int[total - localExecuted.size()];
					int p = 0;
					for (int i = 0; i < total; i++) {
						if (!localExecuted.contains(i)) {
							mqList.add(batchMessages.get(i));
							mqIdxMap[p++] = i;
						}
					}
					if (!mqList.isEmpty()) {
						int[] mqRet = objectFactory.getMessageSender().send(mqList);
						for (int j = 0; j < mqRet.length; j++) {
							result[mqIdxMap[j]] = mqRet[j];
						}
					}
				} else {
					int[] mqRet = objectFactory.getMessageSender().send(batchMessages);
					System.arraycopy(mqRet, 0, result, 0, mqRet.length);
				}
				// A result of 0 marks a failed send, reported as startIndex plus the batch
				// position.
				for (int i = 0; i < total; i++) {
					if (result[i] == 0) {
						failTaskIndexs.add(startIndex + i);
					}
				}
			} catch (Exception e) {
				logger.error("Schedule***batchdispatch error,taskIds={}:", taskIds, e);
				handle.markRollback();
				for (int i = 0; i < taskIds.size(); i++) {
					failTaskIndexs.add(startIndex + i);
				}
			} finally {
				OperationContext.set(oriOc);
			}
		}
		logger.info("Schedule***:batchdispatch taskIds : {}", taskIds);
		return new Tuple<>(taskIds, failTaskIndexs);
	}

	/**
	 * item1: running threads, item2: max threads
	 */
	private static Tuple<Long, Long> getThreadPoolResource(MessageInfo messageInfo) {
		// In pooled mode, when pigeon scheduling and schedule resource balancing are both on, or
		// for workflow messages with workflow balancing on, usage and quota come from the isolator
		// of the named KDThreadPool for the current dimension. Otherwise the configured maximum
		// worker threads is used as the limit and the running-task registry size for the type as
		// usage.
		long runningThreads;
		long maxThreads;
		if ((ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable())
				|| (MessageType.WorkFlowJOB == messageInfo.getMessageType()
						&& Configs.isWorkFlowResourceBalanceEnable())) {
			int threadSize = ZkConfig.getMaxNumOfWorkThread(messageInfo.getMessageType());//最大线程数
			String poolName = ScheduleConst.getThreadPoolName(messageInfo.getMessageType());
			ResourceBalanceController resCtl = KDThreadPoolFactory.getOrCreate(poolName, threadSize,
					threadSize).getResourceBalanceController();
			//资源隔离器
			runningThreads = resCtl.getIsolator().inUsingForCurIsolation(resCtl.getIsolator().getDimensionIsolateValue());
			maxThreads = resCtl.getIsolator().getQuota(resCtl.getIsolator().getDimensionIsolateValue());
		} else {
			maxThreads = ZkConfig.getMaxNumOfWorkThread(messageInfo.getMessageType());
			runningThreads = RunningTasks.getInstance(messageInfo.getMessageType()).size();
		}
		return new Tuple<>(runningThreads, maxThreads);
	}

	/**
	 * 尝试在本地执行 messageInfos 中的任务，返回本地执行的索引
	 * 仅当消息类型已接入且线程池仍有剩余资源时才会本地执行
	 */
	private Set<Integer> executeLocalTask(List<MessageInfo> messageInfos, ObjectFactory objectFactory) {
		// Only the first message's type is checked against the enabled set, so callers pass lists
		// of a single type; returned indexes refer to positions in messageInfos.
		Set<Integer> localExecuted = new HashSet<>();
		if (messageInfos.isEmpty()) {
			return localExecuted;
		}
		MessageInfo first = messageInfos.get(0);
		//判断当前消息的消息类型是否已接入
		Set<MessageType> accessMessageTypeSet = ZkConfig.getAccessMessageTypeSet();
		if (!accessMessageTypeSet.contains(first.getMessageType())) {
			return localExecuted;
		}
		//筛选可本地执行的候选任务
		List<Integer> localCandidateIdx = new ArrayList<>(messageInfos.size());
		for (int i = 0; i < messageInfos.size(); i++) {
			JobInfo jobInfo = messageInfos.get(i).fetchJobInfo();
			if (jobInfo == null) {
				continue;
			}
			// Messages without a JobInfo, or that lookupLocal rejects, stay off the candidate list
			// and go to MQ.
			if (lookupLocal(objectFactory, jobInfo)) {
				localCandidateIdx.add(i);
			}
		}
		if (localCandidateIdx.isEmpty()) {
			return localExecuted;
		}
		//加锁，避免多线程同时占用剩余资源
		synchronized (this) {
			//检查资源是否可申请
			Tuple<Long, Long> resource = getThreadPoolResource(first);
			long left = resource.item2 - resource.item1;
			if (left <= 0) {
				return localExecuted;
			}
			int actual = (int) Math.min(left, localCandidateIdx.size());
			for (int k = 0; k < actual; k++) {
				int idx = localCandidateIdx.get(k);
				objectFactory.getExecutor().processMessage(messageInfos.get(idx), null);
				localExecuted.add(idx);
			}
		}
		return localExecuted;
	}
}
