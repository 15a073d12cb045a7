package app.core;

/**
 * Immutable holder of three addresses, a secure flag, an enabled flag, a name and a label, all set
 * once by the constructor.
 */
public final class ViewState {
    public final Address primary;
    public final boolean secure;
    public final Address secondary;
    public final Address tertiary;
    public final boolean enabled;
    public final String name;
    public final String label;

    public ViewState(Address primary, boolean secure, Address secondary, Address tertiary, boolean enabled, String name, String label, String extra) {
        this.primary = primary;
        this.secure = secure;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.enabled = enabled;
        this.name = name;
        this.label = label;
    }
}
