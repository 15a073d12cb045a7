package app.core;

/**
 * A call action sent to the host phone and not yet answered. active is cleared when its timeout
 * (MultiTask kind 0) fires while it is still the session's current one.
 */
public final class PendingCallAction {
    public final String action;
    public boolean active = true;

    public PendingCallAction(String action) {
        this.action = action;
    }
}
