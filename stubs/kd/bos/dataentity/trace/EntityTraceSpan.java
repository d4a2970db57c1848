// Stand-in for the trace span, so the scheduler can run outside the platform.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

    private final String type;
    private final String method;
    private final boolean realtime = EntityTracer.isRealtime();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String method) { this.type = type; this.method = method; }

    public boolean isRealtime() { return realtime; }
    public void addTag(String key, String value) { tags.put(key, value); }
    public void addLocaleTag(String key, Object value) { tags.put(key, value); }

    @Override
    public void close() {
        if (realtime) log.info("trace {}.{} {}", type, method, tags);
    }
}
