/*
 * Immutable value record of one alert: ten final fields are set once by the constructors, and
 * equals, hashCode and toString work field by field. A second constructor and the static copy take
 * an int mask whose bits 0x20, 0x40, 0x80, 0x100 and 0x200 each belong to one of acts, read,
 * quiet, who and peerKey. A set bit either clears that argument or keeps the source alert's own
 * value.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Alert {
    public final String key, kind, title, text;
    public final boolean privacy, acts;
    public final boolean read, quiet;
    public final String who;
    public final RingRow peerKey;
    public Alert(String key, String kind, String title, String text, boolean privacy,
          boolean acts, boolean read, boolean quiet,
        String who, RingRow peerKey) {
        // Only key, title and text are checked; kind, who and peerKey may be null, and equals and
        // hashCode allow for that.
        Intrinsics.checkNotNullParameter(key, "key"); Intrinsics.checkNotNullParameter(title, "title"); Intrinsics.checkNotNullParameter(text, "text");
        this.key = key; this.kind = kind;
        this.title = title; this.text = text;
        this.privacy = privacy; this.acts = acts;
        this.read = read; this.quiet = quiet;
        this.who = who; this.peerKey = peerKey;
    }

    /* Bits set in mask reset acts, read, quiet, who and peerKey to their defaults. */
    public Alert(String key, String kind, String title, String text, boolean privacy,
          boolean acts, boolean read, boolean quiet,
        String who, RingRow peerKey, int mask) {
        // Each bit replaces only its own argument. For example, mask 0x60 sets acts and read to
        // false and leaves quiet, who and peerKey as passed, while mask 0 passes every argument
        // through unchanged.
        this(key, kind, title, text, privacy, (mask & 0x20) != 0 ? false : acts,
            (mask & 0x40) != 0 ? false : read, (mask & 0x80) != 0 ? false : quiet,
            (mask & 0x100) != 0 ? null : who, (mask & 0x200) != 0 ? null : peerKey);
    }

    /* Bits set in mask keep the alert's own acts, quiet and peerKey. */
    public static Alert copy(Alert alert, boolean acts, boolean quiet, RingRow peerKey, int mask) {
        // Everything except acts, quiet and peerKey comes from alert. For example, copy(a, true,
        // false, null, 0x200) gives acts true, quiet false and a's own peerKey, and mask 0x2A0
        // returns an alert equal to a field for field.
        boolean newActs = (mask & 0x20) != 0 ? alert.acts : acts;
        boolean newQuiet = (mask & 0x80) != 0 ? alert.quiet : quiet;
        RingRow newPeerKey = (mask & 0x200) != 0 ? alert.peerKey : peerKey;
        return new Alert(alert.key, alert.kind, alert.title, alert.text, alert.privacy, newActs, alert.read,
            newQuiet, alert.who, newPeerKey);
    }

    /**
     * Compares all ten fields; Intrinsics.areEqual treats two nulls as equal and otherwise uses
     * the left value's equals.
     */
    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Alert)) return false;
        Alert other = (Alert) o;
        if (!Intrinsics.areEqual(key, other.key)) return false;
        if (!Intrinsics.areEqual(kind, other.kind)) return false;
        if (!Intrinsics.areEqual(title, other.title)) return false;
        if (!Intrinsics.areEqual(text, other.text)) return false;
        if (privacy != other.privacy) return false;
        if (acts != other.acts) return false;
        if (read != other.read) return false;
        if (quiet != other.quiet) return false;
        if (!Intrinsics.areEqual(who, other.who)) return false;
        if (!Intrinsics.areEqual(peerKey, other.peerKey)) return false;
        return true;
    }

    @Override public final int hashCode() {
        // key is hashed directly, which relies on the constructor's non-null check. kind, who and
        // peerKey count as 0 when null.
        int result = key.hashCode() * 31;
        result = (result + (kind == null ? 0 : kind.hashCode())) * 31;
        result = (result + title.hashCode()) * 31;
        result = (result + text.hashCode()) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so each flag still shifts the
        // running value.
        result = (result + Boolean.hashCode(privacy)) * 31;
        result = (result + Boolean.hashCode(acts)) * 31;
        result = (result + Boolean.hashCode(read)) * 31;
        result = (result + Boolean.hashCode(quiet)) * 31;
        result = (result + (who == null ? 0 : who.hashCode())) * 31;
        return result + (peerKey != null ? peerKey.hashCode() : 0);
    }

    /**
     * The peerKey field is printed under the label pk.
     */
    @Override public final String toString() {
        return "Alert(key=" + key + ", kind=" + kind + ", title=" + title + ", text=" + text + ", privacy=" + privacy
                + ", acts=" + acts + ", read=" + read + ", quiet=" + quiet + ", who=" + who + ", pk=" + peerKey + ")";
    }
}
