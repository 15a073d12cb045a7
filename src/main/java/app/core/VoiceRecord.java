package app.core;

/**
 * Plain holder tying a VoiceEntry to its Session and a key.
 */
public final class VoiceRecord {
    public final Session session;
    public final VoiceEntry entry;
    public final String key;

    public VoiceRecord(Session session, VoiceEntry entry, String key) {
        this.session = session;
        this.entry = entry;
        this.key = key;
    }
}
