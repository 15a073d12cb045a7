/*
 * Immutable holder for one parsed record with value semantics: equals compares all eight fields in
 * declaration order, hashCode folds the same eight fields, and toString prints them under short
 * labels. Two records are equal only when every field matches, with the payload judged by its own
 * equals.
 */
package app.core;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/**
 * One parsed record. `payload` is the inner JSONObject; sequence, author and
 * timestamp may be null.
 */
public final class DecRecord {
    public final String id;
    public final String kind;
    public final int version;
    public final Long sequence;
    public final String author;
    public final Long timestamp;
    public final int state;
    public final JSONObject payload;

    public DecRecord(String id, String kind, int version, Long sequence, String author, Long timestamp, int state, JSONObject payload) {
        this.id = id;
        this.kind = kind;
        this.version = version;
        this.sequence = sequence;
        this.author = author;
        this.timestamp = timestamp;
        this.state = state;
        this.payload = payload;
    }

    /**
     * The nullable fields sequence, author and timestamp go through Intrinsics.areEqual, which
     * treats two nulls as equal, while the two int fields use plain comparison.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DecRecord)) {
            return false;
        }
        DecRecord other = (DecRecord) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(kind, other.kind)) {
            return false;
        }
        if (version != other.version) {
            return false;
        }
        if (!Intrinsics.areEqual(sequence, other.sequence)) {
            return false;
        }
        if (!Intrinsics.areEqual(author, other.author)) {
            return false;
        }
        if (!Intrinsics.areEqual(timestamp, other.timestamp)) {
            return false;
        }
        if (state != other.state) {
            return false;
        }
        if (!Intrinsics.areEqual(payload, other.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash and then multiplies by 31 in wrapping int arithmetic, so
        // id's hash ends up scaled by 31^7 and payload's hash is added last, unscaled.
        int result = id.hashCode() * 31;
        result = (result + kind.hashCode()) * 31;
        result = (Integer.hashCode(version) + result) * 31;
        // Null optional fields contribute 0, but id, kind and payload are dereferenced directly,
        // so they must be non-null whenever a record is hashed.
        result = (result + (sequence == null ? 0 : sequence.hashCode())) * 31;
        result = (result + (author == null ? 0 : author.hashCode())) * 31;
        result = (result + (timestamp != null ? timestamp.hashCode() : 0)) * 31;
        result = (Integer.hashCode(state) + result) * 31;
        return payload.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Dec(id=" + id + ", k=" + kind + ", kv=" + version + ", seq=" + sequence + ", by=" + author + ", at=" + timestamp
                + ", state=" + state + ", inner=" + payload + ")";
    }
}
