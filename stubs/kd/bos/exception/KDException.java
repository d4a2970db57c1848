// Stand-in for the platform exception, so the scheduler can run outside the platform.
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Arrays;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode code, Object... args) {
        super(code.getCode() + " " + format(code.getMessage(), args), firstThrowable(args));
        this.errorCode = code;
        this.args = args;
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public Object[] getArgs() { return args; }

    // Fills {0}-style (or %s-style) placeholders; the raw message is kept when that fails.
    private static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) return message;
        try {
            return message.contains("%") ? String.format(message, args) : MessageFormat.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    private static Throwable firstThrowable(Object[] args) {
        return args == null ? null : (Throwable) Arrays.stream(args).filter(Throwable.class::isInstance).findFirst().orElse(null);
    }
}
