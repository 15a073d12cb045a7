package app.core;

/** A text with the time it is good until; HubActivity's OK-key guard. */
public final class CachedValue {
    public String text;
    public long timestamp;
}
