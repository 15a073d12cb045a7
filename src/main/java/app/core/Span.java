/*
 * Value pair of top and bottom pixel coordinates, which StickyListView uses for a laid-out child's
 * vertical bounds, with field-based equals, hashCode and toString.
 */
package app.core;

public final class Span {
    public final int top;
    public final int bottom;

    public Span(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Span)) {
            return false;
        }
        Span span = (Span) o;
        return this.top == span.top && this.bottom == span.bottom;
    }

    public int hashCode() {
        // The hash is top*31 + bottom, so Span(1,0) and Span(0,31) share hash 31 but stay unequal.
        return Integer.hashCode(this.top) * 31 + Integer.hashCode(this.bottom);
    }

    public String toString() {
        return "Span(top=" + this.top + ", bottom=" + this.bottom + ")";
    }
}
