// Stand-in for the ORM filter (equality only), so the scheduler can run outside the platform.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    // Property values are compared in their string form.
    public boolean matches(DynamicObject record) {
        return "=".equals(cp) && Objects.equals(record.getString(property), value == null ? null : String.valueOf(value));
    }
}
