package app.core;

import java.util.List;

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
        t.e_2.e(str2, "word");
        t.e_2.e(str3, "label");
        t.e_2.e(list, "actions");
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
        if (!t.e_2.a(this.state, picView.state)) {
            return false;
        }
        if (!t.e_2.a(this.word, picView.word)) {
            return false;
        }
        if (!t.e_2.a(this.label, picView.label)) {
            return false;
        }
        if (this.tap != picView.tap) {
            return false;
        }
        return t.e_2.a(this.actions, picView.actions);
    }

    /**
     * Combines fields in equals order with factor 31; state is dereferenced directly, so hashing
     * needs a non-null state.
     */
    public final int hashCode() {
        return this.actions.hashCode() + H.b_2.b(this.tap, H.b_2.a(this.label, H.b_2.a(this.word, this.state.hashCode() * 31, 31), 31), 31);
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
