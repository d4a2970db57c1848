// Stand-in for the log factory, so the scheduler can run outside the platform.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public final class LogFactory {
    public static Log getLog(Class<?> type) { return new Log(LoggerFactory.getLogger(type)); }
}
