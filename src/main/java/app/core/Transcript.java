/*
 * Value pair of a transcript status and its text, with equals, hashCode and toString all built
 * from both fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/** Status and display text of a transcript. */
public final class Transcript {
    public final TranscriptStatus status;
    public final String text;

    public Transcript(TranscriptStatus status, String text) {
        this.status = status;
        this.text = text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Transcript)) {
            return false;
        }
        Transcript other = (Transcript) o;
        // Status is compared with !=, by reference, while text goes through Intrinsics.areEqual.
        if (status != other.status) {
            return false;
        }
        // Two null texts compare equal through Intrinsics.areEqual.
        if (!Intrinsics.areEqual(text, other.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The result is 31 times the status hash plus the text hash. Both fields are dereferenced
        // here, so unlike equals this needs status and text to be non-null.
        int result = status.hashCode() * 31;
        return text.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Transcript(status=" + status + ", text=" + text + ")";
    }
}
