/*
 * Immutable record of a Session with a name, a path and a size, all fixed at construction.
 */
package app.core;

public final class VoiceRecordInfo {
    public final Session session;
    public final String name;
    public final String path;
    public final long size;

    public VoiceRecordInfo(Session s, String name, String path, long size) {
        this.session = s;
        this.name = name;
        this.path = path;
        this.size = size;
    }
}
