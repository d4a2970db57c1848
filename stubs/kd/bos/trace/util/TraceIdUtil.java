// Stand-in for the trace id holder, so the scheduler can run outside the platform.
package kd.bos.trace.util;

public final class TraceIdUtil {
    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    public static String getCurrentTraceIdString() { return TRACE_ID.get(); }
    public static void setCurrentTraceId(String traceId) { TRACE_ID.set(traceId); }
}
