package app.core;

/** Connection entry: key and address, plus an optional label and a flag. */
public final class ConnectionConfig {
    public final String key;
    public final String address;
    public final String label;
    public final boolean secure;

    /**
     * Nothing is checked here; label may be null because it is optional.
     */
    public ConnectionConfig(String key, String address, String label, boolean secure) {
        this.key = key;
        this.address = address;
        this.label = label;
        this.secure = secure;
    }
}
