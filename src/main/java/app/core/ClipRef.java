/*
 * Immutable pair of a clip id and a position, compared by value.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ClipRef {
    public final String clipId;
    public final long position;

    /**
     * A null id is rejected at construction, so equals and hashCode can use clipId without null
     * checks.
     */
    public ClipRef(String id, long position) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.clipId = id;
        this.position = position;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClipRef)) {
            return false;
        }
        ClipRef that = (ClipRef) other;
        if (!Intrinsics.areEqual(clipId, that.clipId)) {
            return false;
        }
        return position == that.position;
    }

    @Override
    public final int hashCode() {
        int result = clipId.hashCode();
        // Combines both fields with the usual multiplier of 31, so equal refs give equal hashes.
        result = result * 31 + Long.hashCode(this.position);
        return result;
    }

    @Override
    public final String toString() {
        return "Clip(id=" + clipId + ", at=" + position + ")";
    }
}
