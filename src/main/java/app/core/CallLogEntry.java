/*
 * Holds one call log record as an immutable value: a required key, nullable strings, three long
 * times and a source. Equality and hashing cover all ten fields, and normalizedAddr runs the
 * address through Model.normAddr on each call.
 */
package app.core;

import cc.raltador.morsehub.viewer.Model;
import kotlin.jvm.internal.Intrinsics;

public final class CallLogEntry {
    public final String key;
    public final String id;
    public final String type;
    public final String addr;
    public final String pres;
    public final String name;
    public final long timestamp;
    public final long duration;
    public final long at;
    public final String source;

    /**
     * key is required; other strings may be null except source, which hashCode dereferences
     * directly.
     */
    public CallLogEntry(String key, String id, String type, String addr, String pres, String name, long timestamp, long duration, long at, String source) {
        // Only key is checked; null in any other reference field passes the constructor.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.id = id;
        this.type = type;
        this.addr = addr;
        this.pres = pres;
        this.name = name;
        this.timestamp = timestamp;
        this.duration = duration;
        this.at = at;
        this.source = source;
    }

    /**
     * Null when there is no address.
     */
    public final String normalizedAddr() {
        // Only a non-null address reaches Model.normAddr; nothing is cached, so each call
        // normalizes again.
        String address = this.addr;
        return address != null ? Model.INSTANCE.normAddr(address) : null;
    }

    /**
     * Compares every field, timestamps included, so entries differing only in time are unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CallLogEntry)) {
            return false;
        }
        CallLogEntry e = (CallLogEntry) other;
        // Intrinsics.areEqual treats two nulls as equal, so entries with null addr or name can
        // still match.
        return Intrinsics.areEqual(this.key, e.key) && Intrinsics.areEqual(this.id, e.id) && Intrinsics.areEqual(this.type, e.type) && Intrinsics.areEqual(this.addr, e.addr) && Intrinsics.areEqual(this.pres, e.pres) && Intrinsics.areEqual(this.name, e.name) && this.timestamp == e.timestamp && this.duration == e.duration && this.at == e.at && Intrinsics.areEqual(this.source, e.source);
    }

    /**
     * Uses the same fields as equals, keeping the equals/hashCode contract.
     */
    @Override
    public int hashCode() {
        // Each step adds one field's hash and multiplies by 31, with int overflow wrapping; source
        // is added last with no multiply after it.
        int result = this.key.hashCode() * 31;
        // id and type, like source, are hashed with no null check, so an entry holding null in any
        // of them throws NullPointerException when hashed, for example as a HashMap key.
        result = (result + this.id.hashCode()) * 31;
        result = (result + this.type.hashCode()) * 31;
        result = (result + (this.addr == null ? 0 : this.addr.hashCode())) * 31;
        result = (result + (this.pres == null ? 0 : this.pres.hashCode())) * 31;
        String name = this.name;
        result = (result + (name != null ? name.hashCode() : 0)) * 31;
        result = (Long.hashCode(this.timestamp) + result) * 31;
        result = (Long.hashCode(this.duration) + result) * 31;
        result = (Long.hashCode(this.at) + result) * 31;
        return this.source.hashCode() + result;
    }

    @Override
    public String toString() {
        // Null strings print as null; timestamp, duration and source appear as ts, dur and src.
        return "Entry(key=" + this.key + ", id=" + this.id + ", type=" + this.type + ", addr=" + this.addr + ", pres=" + this.pres + ", name=" + this.name + ", ts=" + this.timestamp + ", dur=" + this.duration + ", at=" + this.at + ", src=" + this.source + ")";
    }
}
