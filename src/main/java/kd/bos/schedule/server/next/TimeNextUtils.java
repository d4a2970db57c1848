/*
 * Turns a ScheduleInfo's Quartz cron plan into concrete run times bounded by its start and end
 * times, and reads a calendar date type from loosely typed input. genScheduleEx fills the info's
 * point-of-time list in a chosen zone, while genNextTime returns one next time in the system time
 * zone. createDate turns epoch milliseconds into zoned times, and getZoneId maps a stored
 * time-zone id to a ZoneId.
 */
package kd.bos.schedule.server.next;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.enums.DateType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.CoreBusinessDataServiceHelper;

public abstract class TimeNextUtils {
    static final TimeService svc = new TimeService();

    private static CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private static final Log logger = LogFactory.getLog(TimeNextUtils.class);

    /**
     * Interprets the epoch milliseconds in the system time zone reported by TimeService.
     */
    public static ZonedDateTime createDate(long times) {
        Timestamp ts = new Timestamp(times);
        return ts.toInstant().atZone(svc.getSysTimeZone().getTimeZone().toZoneId());
    }

    /**
     * withZoneSameLocal keeps the wall-clock reading and swaps the zone, so the instant moves:
     * 08:00 in a +08:00 system zone becomes 08:00 UTC, eight hours later.
     */
    public static ZonedDateTime createDate(long times, ZoneId zoneId) {
        ZonedDateTime oriDT = createDate(times);
        return oriDT.withZoneSameLocal(zoneId);
    }

    /**
     * The fire times after lastRunTime and before endTime, inside the plan's own start and end, stepped
     * as genScheduleEx steps; an unusable info gives none, an unparsable plan null.
     */
    public static ConcurrentLinkedQueue<ZonedDateTime> genSchedule(ScheduleInfo info, ZonedDateTime lastRunTime, ZonedDateTime endTime) {
        ConcurrentLinkedQueue<ZonedDateTime> points = new ConcurrentLinkedQueue<>();
        if (!checkInfo(info) || lastRunTime == null || endTime == null) {
            return points;
        }
        ZoneId zoneId = getZoneId(info.getTimeZoneId());
        ZonedDateTime scheduleStratTime = createDate(info.getStartTime(), zoneId).truncatedTo(ChronoUnit.SECONDS);
        ZonedDateTime scheduleEndTime = createDate(info.getEndTime(), zoneId).truncatedTo(ChronoUnit.SECONDS);
        if (endTime.isBefore(scheduleEndTime)) {
            scheduleEndTime = endTime;
        }
        ExecutionTime executionTime;
        try {
            executionTime = ExecutionTime.forCron(cronParser.parse(info.getPlan()));
        } catch (Throwable t) {
            logger.warn("Schedule***genSchedule parse cron error, schedule={}", info);
            return null;
        }
        lastRunTime = lastRunTime.truncatedTo(ChronoUnit.SECONDS);
        if (info.getScheduleType() != ScheduleTypeNextEnums.NoRepeat && lastRunTime.isBefore(scheduleStratTime)) {
            lastRunTime = scheduleStratTime.minusSeconds(1);
        }
        Optional<ZonedDateTime> opt = executionTime.nextExecution(lastRunTime);
        while (opt.isPresent() && opt.get().isBefore(scheduleEndTime)) {
            points.add(opt.get());
            opt = executionTime.nextExecution(opt.get());
        }
        return points;
    }


    public static void genScheduleEx(ScheduleInfo info, ZonedDateTime lastRunTime, ZonedDateTime endTime) {
        // 31 is the default cap on the number of points.
        genScheduleEx(info, lastRunTime, endTime, 31);
    }

    /**
     * numTimes caps the total size of the point list, not the number of points added, so entries
     * already in the list count toward the limit.
     */
    public static void genScheduleEx(ScheduleInfo info, ZonedDateTime lastRunTime, ZonedDateTime endTime, int numTimes) {
        if (!checkInfo(info) || lastRunTime == null) {
            return;
        }

        // endTime serves only this early return; the generated points are bounded by the info's
        // own end time.
        if (lastRunTime.isAfter(endTime)) {
            return;
        }

        ZoneId zoneId = getZoneId(info.getTimeZoneId());

        ZonedDateTime scheduleStratTime = createDate(info.getStartTime(), zoneId);
        ZonedDateTime scheduleEndTime = createDate(info.getEndTime(), zoneId);
        scheduleStratTime = scheduleStratTime.truncatedTo(ChronoUnit.SECONDS);
        scheduleEndTime = scheduleEndTime.truncatedTo(ChronoUnit.SECONDS);
        lastRunTime = lastRunTime.truncatedTo(ChronoUnit.SECONDS);

        ExecutionTime executionTime = null;

        // An unparsable plan is only logged as a warning and leaves the list unchanged.
        try {
            executionTime = ExecutionTime.forCron(cronParser.parse(info.getPlan()));
        } catch (Throwable t) {
            logger.warn("Schedule***genSchedule parse cron error, schedule={}", info);
            return;
        }

        if (info.getScheduleType() != ScheduleTypeNextEnums.NoRepeat) {
            if (lastRunTime.isBefore(scheduleStratTime)) {
                // nextExecution returns times strictly after its argument, so stepping one second
                // before the start lets the start itself be produced when it matches the cron.
                lastRunTime = scheduleStratTime.minusSeconds(1);
            }
        }
        while (info.getPointOfTime().size() < numTimes) {
            ZonedDateTime nextTime = null;
            Optional<ZonedDateTime> opt = executionTime.nextExecution(lastRunTime);
            if (opt.isPresent()) {
                nextTime = opt.get();
                // Points on or after the schedule end are excluded, and each accepted point
                // becomes the base for the next search, which keeps the list ascending.
                if (nextTime.isBefore(scheduleEndTime)) {
                    info.getPointOfTime().add(nextTime);
                    lastRunTime = nextTime;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (info.getScheduleType() == ScheduleTypeNextEnums.NoRepeat) {
            logger.info("scheduleinfo : {} , PointOfTime size : {} , PointOfTime : {}", info, info.getPointOfTime().size(), info.getPointOfTime());
        }

    }

    /**
     * Zero selects the JVM default zone. Otherwise the number field of the cached inte_timezone
     * record must be non-empty or a RuntimeException is thrown; TimeZone.getTimeZone falls back to
     * GMT for an unrecognised id.
     */
    public static ZoneId getZoneId(long timeZoneId) {
        ZoneId zoneId;
        if (timeZoneId != 0L) {
            DynamicObject dObj = CoreBusinessDataServiceHelper.loadSingleFromCache(timeZoneId, "inte_timezone", "number");
            if (dObj == null || StringUtils.isEmpty(dObj.getString("number"))) {
                throw new RuntimeException(String.format("Get timeZoneand error, and timeZoneId is %d", timeZoneId));
            }

            zoneId = TimeZone.getTimeZone(dObj.getString("number")).toZoneId();
        } else {
            zoneId = Clock.systemDefaultZone().getZone();
        }

        return zoneId;
    }

    private static boolean checkInfo(ScheduleInfo info) {
        // A blank plan, or a zero start or end time, makes the info unusable.
        if (info == null ||
                info.getPlan() == null ||
                info.getPlan().trim().length() == 0 ||
                info.getStartTime() == 0 ||
                info.getEndTime() == 0) {
            return false;
        }
        return true;
    }

    public static ZonedDateTime genNextTime(ScheduleInfo info) {
        if (!checkInfo(info)) {
            return null;
        }

        ZonedDateTime nextTime = null;
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime scheduleStratTime = createDate(info.getStartTime());
        // The base is one second before a future schedule start, so the start itself can fire, or
        // else now cut to whole minutes; a cron parse failure propagates here.
        ZonedDateTime lastRunTime = scheduleStratTime.isAfter(now) ? scheduleStratTime.minusSeconds(1) : now;
        ZonedDateTime scheduleEndTime = createDate(info.getEndTime());

        ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(info.getPlan()));
        Optional<ZonedDateTime> opt = executionTime.nextExecution(lastRunTime);
        if (opt.isPresent()) {
            nextTime = opt.get();
            // A time exactly at the end is kept, whereas genScheduleEx excludes it.
            if (nextTime.isAfter(scheduleEndTime)) {
                nextTime = null;
            }
        }
        return nextTime;
    }

    //解析任务日历类型
    public static DateType parseDateType(Map<String, Object> dateInfo) {
        // Accepts the enum itself, a Number truncated by intValue, or a trimmed numeric String. "
        // 2 " gives getByCode(2), while "abc", an empty string, null or any other type gives
        // UNKNOWN.
        if (dateInfo == null) {
            return DateType.UNKNOWN;
        }

        Object raw = dateInfo.get("dateType");
        if (raw == null) {
            return DateType.UNKNOWN;
        }

        // 兼容枚举
        if (raw instanceof DateType) {
            return (DateType) raw;
        }

        // 兼容数字类型
        if (raw instanceof Number) {
            return DateType.getByCode(((Number) raw).intValue());
        }

        // 兼容字符串（如 "1"/"2"）
        if (raw instanceof String) {
            String str = ((String) raw).trim();
            if (str.isEmpty()) {
                return DateType.UNKNOWN;
            }
            try {
                int code = Integer.parseInt(str);
                return DateType.getByCode(code);
            } catch (NumberFormatException ignore) {
                return DateType.UNKNOWN;
            }
        }

        // 其他类型（如布尔/对象）
        return DateType.UNKNOWN;
    }

    /**
     * Half working days count as working days.
     */
    public static boolean isWorkingDay(DateType dateType) {
        return dateType == DateType.WORKING || dateType == DateType.HALF_WORKING;
    }
}
