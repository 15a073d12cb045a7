/*
 * An immutable scroll target made of an adapter position and a top offset, compared by value.
 */
package app.core;

public final class ScrollPosition extends app.lists.ScrollAction {
    public final int pos;
    public final int top;

    public ScrollPosition(int pos, int top) {
        this.pos = pos;
        this.top = top;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition scrollPosition = (ScrollPosition) other;
        return pos == scrollPosition.pos && top == scrollPosition.top;
    }

    @Override
    public final int hashCode() {
        // For example, pos 2 and top 5 give 2*31+5 = 67, so equal targets always hash alike.
        return (Integer.hashCode(pos) * 31) + Integer.hashCode(top);
    }

    @Override
    public final String toString() {
        return "Go(pos=" + pos + ", top=" + top + ")";
    }
}
