// Stand-in for the logger (over SLF4J), so the scheduler can run outside the platform.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) { this.logger = logger; }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public void debug(String fmt, Object... args) { logger.debug(fmt, args); }
    public void info(String fmt, Object... args) { logger.info(fmt, args); }
    public void warn(String fmt, Object... args) { logger.warn(fmt, args); }
    public void error(String fmt, Object... args) { logger.error(fmt, args); }
    public void error(Throwable t) { logger.error(String.valueOf(t.getMessage()), t); }
}
