/*
 * Scroll action carrying an offset dy; it is a value object compared and hashed by dy alone, so
 * two pages with the same offset are equal and interchangeable as keys.
 */
package app.core;

import app.lists.ScrollAction;

public final class ScrollPage extends ScrollAction {
    public final int dy;

    public ScrollPage(int dy) {
        this.dy = dy;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScrollPage)) {
            return false;
        }
        ScrollPage that = (ScrollPage) other;
        return this.dy == that.dy;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.dy);
    }

    @Override
    public final String toString() {
        return "Page(dy=" + dy + ")";
    }
}
