package app.core;

/** An entry with a creation time and an optional last-touch time. */
public final class TimedEntry {
    public final String key;
    public final String text;
    public final long createdAt;
    public boolean pinned;
    public boolean sticky;
    public Long touchedAt;
    /** 25 s after creation, or 15 s after the last touch if that comes first. */
    public long deadline() {
        long cap = createdAt + 25000L;
        return (touchedAt != null) ? Math.min(cap, touchedAt + 15000L) : cap;
    }

    public TimedEntry(String key, String text, long createdAt) {
        this.key = key;
        this.text = text;
        this.createdAt = createdAt;
    }
}
