package app.core;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value holder; equals, hashCode and toString cover all five fields, with actions
 * compared by list equality.
 */
public final class PicView {
    public final boolean tap;
    public final String state;
    public final String word;
    public final String label;
    public final List actions;

    /**
     * Parameter order is state, word, label, tap, actions, unlike the field declarations.
     */
    public PicView(String str, String str2, String str3, boolean z, List list) {
        Intrinsics.checkNotNullParameter(str2, "word");
        Intrinsics.checkNotNullParameter(str3, "label");
        Intrinsics.checkNotNullParameter(list, "actions");
        this.state = str;
        this.word = str2;
        this.label = str3;
        this.tap = z;
        this.actions = list;
    }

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
        return this.actions.hashCode() + ((((this.state == null ? 0 : this.state.hashCode()) * 31 + this.word.hashCode()) * 31 + this.label.hashCode()) * 31 + Boolean.hashCode(this.tap)) * 31;
    }

    public final String toString() {
        String str = this.state;
        String str2 = this.word;
        String str3 = this.label;
        boolean z = this.tap;
        List list = this.actions;
        StringBuilder u = new StringBuilder("PicView(state=");
        u.append(str);
        u.append(", word=");
        u.append(str2);
        u.append(", label=");
        u.append(str3);
        u.append(", tap=");
        u.append(z);
        u.append(", actions=");
        u.append(list);
        u.append(")");
        return u.toString();
    }
}
