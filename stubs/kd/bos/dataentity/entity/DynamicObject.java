// Stand-in for the DynamicObject record, so the scheduler can run outside the platform.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final Object pkValue;
    private final Map<String, Object> values;

    public DynamicObject(Object pkValue, Map<String, Object> values) {
        this.pkValue = pkValue;
        this.values = new HashMap<>(values);
    }

    public Object getPkValue() { return pkValue; }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : String.valueOf(v);
    }
}
