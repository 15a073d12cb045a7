/*
 * Pairs a SyncSession with a slot number and a volatile cached Pair.
 */
package app.core;

public final class ValueHolder {
    public final SyncSession owner;
    public final int slot;
    public volatile kotlin.Pair cached;
    public ValueHolder(SyncSession owner, int slot) { this.owner = owner; this.slot = slot; }
}
