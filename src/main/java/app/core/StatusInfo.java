package app.core;

/**
 * A state word from a "pku" record with its details: the carrier of the setup (id, name, state)
 * or the last test call (state, err).
 */
public final class StatusInfo {
    public final String id;
    public final String name;
    public final String state;
    public final String err;

    public StatusInfo(String id, String name, String state) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.err = null;
    }

    public StatusInfo(String state, String err) {
        this.id = null;
        this.name = null;
        this.state = state;
        this.err = err;
    }
}
