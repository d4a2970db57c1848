// Stand-in for the time service, so the scheduler can run outside the platform.
package kd.bos.service;

import java.util.TimeZone;

public class TimeService {
    public SysTimeZone getSysTimeZone() { return new SysTimeZone(); }

    public static class SysTimeZone {
        public TimeZone getTimeZone() { return TimeZone.getDefault(); }
    }
}
