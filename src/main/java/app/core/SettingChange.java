package app.core;

/**
 * The one phone-settings change in flight: id is the sealed request's id, key the setting and
 * value what was asked. timeoutTask fails it after 10 s unless the phone answers first.
 */
public final class SettingChange {
    public final String id;
    public final String key;
    public final Object value;
    public MultiTask timeoutTask;

    public SettingChange(String id, String key, Object value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }
}
