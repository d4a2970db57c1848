// Stand-in for the algo Row, so the scheduler can run outside the platform.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) { this.values.putAll(values); }

    public String getString(String column) {
        Object v = values.get(column);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String column) {
        Object v = values.get(column);
        return v instanceof Number n ? n.longValue() : v == null ? 0L : Long.parseLong(v.toString().trim());
    }
}
