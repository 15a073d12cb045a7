package app.core;

/**
 * A conversation or contact the New Text screen offers: key and address, plus an optional label
 * and whether it is a group.
 */
public final class Recipient {
    public final String key;
    public final String address;
    public final String label;
    public final boolean group;

    /**
     * Nothing is checked here; label may be null because it is optional.
     */
    public Recipient(String key, String address, String label, boolean group) {
        this.key = key;
        this.address = address;
        this.label = label;
        this.group = group;
    }
}
