package app.core;

/** A call seen at a time; lists of them sort by timestamp (KeyComparator kind 3). */
public final class CallMatch {
    public final Long timestamp;

    public CallMatch(Long timestamp) {
        this.timestamp = timestamp;
    }
}
