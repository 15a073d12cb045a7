/*
 * Links a Session to a name and path with a count of bytes done; the count starts at 0 and is the
 * only field that can change.
 */
package app.core;

public final class VoiceProgressRecord {
    public final Session session;
    public final String name;
    public final String path;
    public long done;

    public VoiceProgressRecord(Session session, String name, String path) {
        this.session = session;
        this.name = name;
        this.path = path;
        this.done = 0L;
    }
}
