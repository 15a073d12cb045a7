/*
 * Immutable pairing of two addresses with a name and a path, all set once by the constructor.
 */
package app.core;

public final class VoiceSource {
    public final Address first;
    public final Address second;
    public final String name;
    public final String path;

    public VoiceSource(Address first, Address second, String name, String path) {
        this.first = first;
        this.second = second;
        this.name = name;
        this.path = path;
    }
}
