package model;

/**
 * The check of the pickup phone's number while it runs: state "calling", "failed" or "text", the
 * token of the check, the number called and the error, if any. (The host's current call is
 * app.core.HostCall, another thing.)
 */
public final class VerifyInfo {
    public final String state;
    public final String token;
    public final String number;
    public final String err;

    public VerifyInfo(String state, String token, String number, String err) {
        this.state = state;
        this.token = token;
        this.number = number;
        this.err = err;
    }
}
