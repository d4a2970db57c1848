// Stand-in for the platform exception, so the scheduler can run outside the platform.
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Arrays;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode code, Object... args) {
        super(code.getCode() + " " + (args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args)),
                firstThrowable(args));
        this.errorCode = code;
        this.args = args;
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public Object[] getArgs() { return args; }

    private static Throwable firstThrowable(Object[] args) {
        return args == null ? null : (Throwable) Arrays.stream(args).filter(Throwable.class::isInstance).findFirst().orElse(null);
    }
}
