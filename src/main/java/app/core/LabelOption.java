package app.core;

import kotlin.jvm.internal.Intrinsics;

// A labelled option. In the first constructor, bit 2 of defaultsMask makes
// `enabled` default to false and bit 4 makes `value` default to null.
public final class LabelOption {
    public final String label;
    public final boolean enabled;
    public final Object value;

    public LabelOption(int defaultsMask, String label, String value, boolean enabled) {
        Intrinsics.checkNotNullParameter(label, "label");
        boolean enabledDefault = (defaultsMask & 2) != 0;
        // With bit 2 set, the passed `enabled` is ignored. For example, mask 6 gives enabled false
        // and value null whatever is passed.
        boolean enabledValue = enabledDefault ? false : enabled;
        String valueOrDefault = (defaultsMask & 4) != 0 ? null : value;
        this.label = label;
        this.enabled = enabledValue;
        this.value = valueOrDefault;
    }

    /**
     * Here value holds a CallSide, which is why the field is typed Object.
     */
    public LabelOption(CallSide value, boolean enabled, String label) {
        this.value = value;
        this.enabled = enabled;
        this.label = label;
    }
}
