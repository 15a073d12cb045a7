/*
 * Immutable Outcome value pairing a text with a cut flag. equals compares the text null-safely and
 * the flag, and hashCode mixes the same two fields, so instances with equal text and flag compare
 * equal and hash alike.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class CutOutcome implements Outcome {
    public final String text;
    public final boolean cut;

    public CutOutcome(String text, boolean cut) {
        this.text = text;
        this.cut = cut;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CutOutcome)) {
            return false;
        }
        CutOutcome cutOutcome = (CutOutcome) obj;
        return Intrinsics.areEqual(this.text, cutOutcome.text) && this.cut == cutOutcome.cut;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.cut) + (this.text.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Done(text=" + this.text + ", cut=" + this.cut + ")";
    }
}
