package app.core;

/**
 * Plain holder tying a CallLogEntry to its Session and a key.
 */
public final class VoiceRecord {
    public final Session session;
    public final CallLogEntry entry;
    public final String key;

    public VoiceRecord(Session session, CallLogEntry entry, String key) {
        this.session = session;
        this.entry = entry;
        this.key = key;
    }
}
