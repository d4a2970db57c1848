// Stand-in for the calendar service API, so the scheduler can run outside the platform.
package kd.bos.i18n.api;

import java.util.Date;
import java.util.Map;

public interface ICalendarService {
    Map<String, Object> getDateByWorkingPlan(Long workingPlanId, Date startDate, Date endDate);
}
