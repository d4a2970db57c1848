// Stand-in for the login error codes, so the scheduler can run outside the platform.
package kd.bos.exception;

public final class LoginErrorCode {
    public static final ErrorCode loginMCServerFailed = new ErrorCode("bos.loginMCServerFailed",
            "Login to the MC server failed: {0}");

}
