package app.core;

/**
 * Whether a number may be called through the host phone right now (MessageFormatter.checkCall):
 * blocked with the message to show, and needsHost when the number is only reachable from the
 * host phone's own line.
 */
public final class CallCheck {
    public final boolean blocked;
    public final String message;
    public final boolean needsHost;

    public CallCheck(boolean blocked, String message, boolean needsHost) {
        this.blocked = blocked;
        this.message = message;
        this.needsHost = needsHost;
    }
}
