package app.core;

/** A pickup request sent to the host phone and waiting for its reply; MultiTask kind 1 times it out. */
public final class PendingRequest {
    public final String id;

    public PendingRequest(String id) {
        this.id = id;
    }
}
