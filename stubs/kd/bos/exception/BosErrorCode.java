// Stand-in for the BOS error codes, so the scheduler can run outside the platform.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos.error", "System error: {0}");
    public static final ErrorCode sQLTranslate = new ErrorCode("bos.sqlTranslate", "SQL error: {0}");

}
