package app.core;

/**
 * A call action sent to the host phone and not yet answered. active is cleared when its timeout
 * (MultiTask kind 0) fires while it is still the session's current one.
 */
public final class PendingAlert {
    public final String action;
    public boolean active = true;

    public PendingAlert(String action) {
        this.action = action;
    }
}
