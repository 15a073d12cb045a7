/*
 * Immutable record of an item id, a pid and a timestamp, with value equality over all three fields
 * and a matching hash.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class HeldItem {
    public final String itemId;
    public final String pid;
    public final long timestamp;

    public HeldItem(String itemId, String pid, long timestamp) {
        this.itemId = itemId;
        this.pid = pid;
        this.timestamp = timestamp;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HeldItem)) {
            return false;
        }
        HeldItem heldItem = (HeldItem) obj;
        if (!Intrinsics.areEqual(this.itemId, heldItem.itemId) || !Intrinsics.areEqual(this.pid, heldItem.pid)) {
            return false;
        }
        return this.timestamp == heldItem.timestamp;
    }

    public final int hashCode() {
        // Uses the usual multiply-by-31 scheme. Unlike equals, it calls hashCode on itemId and pid
        // directly, so both must be non-null here.
        int combine = (this.itemId.hashCode() * 31 + this.pid.hashCode()) * 31;
        return Long.hashCode(this.timestamp) + combine;
    }

    public final String toString() {
        return "Held(itemId=" + this.itemId + ", pid=" + this.pid + ", at=" + this.timestamp + ")";
    }
}
