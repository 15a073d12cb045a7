/*
 * Immutable value holding a display state, a word, a label, a tap flag and a list of actions, with
 * value-based equals, hashCode and toString.
 */
package app.core;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PicView {
    public final boolean tap;
    public final String state;
    public final String word;
    public final String label;
    public final List actions;

    /**
     * word, label and actions are rejected when null; state alone may be null.
     */
    public PicView(String state, String word, String label, boolean tap, List actions) {
        Intrinsics.checkNotNullParameter(word, "word");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(actions, "actions");
        this.state = state;
        this.word = word;
        this.label = label;
        this.tap = tap;
        this.actions = actions;
    }

    /**
     * Two null states count as equal, and actions match when both lists hold equal elements in the
     * same order.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PicView)) {
            return false;
        }
        PicView picView = (PicView) obj;
        if (!Intrinsics.areEqual(this.state, picView.state)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.word, picView.word)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, picView.label)) {
            return false;
        }
        if (this.tap != picView.tap) {
            return false;
        }
        return Intrinsics.areEqual(this.actions, picView.actions);
    }

    /**
     * Combines fields in equals order with factor 31; a null state, which the constructor allows,
     * hashes as 0.
     */
    public final int hashCode() {
        // Example: state null, word "a", label "b", tap false and an empty list.
        // ((0*31+97)*31+98)*31 is 96255; adding 1237 for false gives 97492, times 31 gives
        // 3022252, and the empty list's hash of 1 brings the total to 3022253.
        return this.actions.hashCode() + ((((this.state == null ? 0 : this.state.hashCode()) * 31 + this.word.hashCode()) * 31 + this.label.hashCode()) * 31 + Boolean.hashCode(this.tap)) * 31;
    }

    public final String toString() {
        String state = this.state;
        String word = this.word;
        String label = this.label;
        boolean tap = this.tap;
        List actions = this.actions;
        // actions prints through the list's own toString.
        StringBuilder u = new StringBuilder("PicView(state=");
        u.append(state);
        u.append(", word=");
        u.append(word);
        u.append(", label=");
        u.append(label);
        u.append(", tap=");
        u.append(tap);
        u.append(", actions=");
        u.append(actions);
        u.append(")");
        return u.toString();
    }
}
