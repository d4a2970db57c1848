// Stand-in for the calendar date types, so the scheduler can run outside the platform.
package kd.bos.inte.api.enums;

public enum DateType {
    WORKING(1), NON_WORKING(2), HALF_WORKING(3), UNKNOWN(0);

    private final int code;

    DateType(int code) { this.code = code; }
    public int getCode() { return code; }

    public static DateType getByCode(int code) {
        for (DateType t : values()) {
            if (t.code == code) return t;
        }
        return UNKNOWN;
    }
}
