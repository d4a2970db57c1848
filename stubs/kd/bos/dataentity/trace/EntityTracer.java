// Stand-in for the entity tracer, so the scheduler can run outside the platform.
package kd.bos.dataentity.trace;

public final class EntityTracer {
    public static EntityTraceSpan create(String type, String method) { return new EntityTraceSpan(type, method); }
    public static boolean isRealtime() { return Boolean.getBoolean("trace.realtime"); }
}
