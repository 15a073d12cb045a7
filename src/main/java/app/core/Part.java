/*
 * Value pair of an index and an AttachmentRef with field-based equality, hashing and text form, so
 * two parts with equal index and ref compare equal.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Part {
    public final int index;
    public final AttachmentRef ref;

    public Part(int index, AttachmentRef ref) {
        this.index = index;
        this.ref = ref;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Part)) {
            return false;
        }
        Part part = (Part) other;
        return this.index == part.index && Intrinsics.areEqual(this.ref, part.ref);
    }

    /**
     * The hash is index*31 plus ref's hash, matching equals. Unlike equals, which compares ref
     * through areEqual, this reads ref directly and so needs it non-null.
     */
    public int hashCode() {
        int hash = Integer.hashCode(this.index) * 31;
        return hash + this.ref.hashCode();
    }

    public String toString() {
        return "Part(index=" + this.index + ", ref=" + this.ref + ")";
    }
}
