package app.core;

/**
 * Immutable set of three flags, fixed at construction.
 */
public final class StateFlags {
    public final boolean connected;
    public final boolean muted;
    public final boolean pinned;

    public StateFlags(boolean connected, boolean muted, boolean pinned) {
        this.connected = connected;
        this.muted = muted;
        this.pinned = pinned;
    }
}
