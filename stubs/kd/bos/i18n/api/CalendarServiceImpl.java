// Stand-in for the working calendar (Monday-Friday work), so the scheduler can run outside the platform.
package kd.bos.i18n.api;

import java.time.*;
import java.util.*;

import kd.bos.inte.api.enums.DateType;

public class CalendarServiceImpl implements ICalendarService {
    @Override
    public Map<String, Object> getDateByWorkingPlan(Long workingPlanId, Date startDate, Date endDate) {
        Map<String, Object> data = new LinkedHashMap<>();
        LocalDate end = localDate(endDate);
        for (LocalDate d = localDate(startDate); !d.isAfter(end); d = d.plusDays(1)) {
            boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
            data.put(d.toString(), Map.of("valid", true, "dateType", weekend ? DateType.NON_WORKING : DateType.WORKING));
        }
        return Map.of("isSuccess", true, "data", data);
    }

    // getTime() rather than toInstant(): java.sql.Date does not support toInstant().
    private static LocalDate localDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
