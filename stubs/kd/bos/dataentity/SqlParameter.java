// Stand-in for the SQL parameter, so the scheduler can run outside the platform.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) { this.value = value; }
    public Object getValue() { return value; }
}
