package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * seq, sentAt and state are mutable, and equals and hashCode include them, so changing one alters
 * the hash of a record already held in a hash-based collection.
 */
public final class SyncRecord {
    public final String id;
    public final int keyVersion;
    public final String iv;
    public final String cipherText;
    public final String key;
    public Long seq;
    public final String sentBy;
    public Long sentAt;
    public int state;

    /**
     * Argument order: id, key, keyVersion, iv, cipherText, seq, sentBy, sentAt, state.
     */
    public SyncRecord(String id, String key, int keyVersion, String iv, String cipherText, Long seq, String sentBy, Long sentAt, int state) {
        this.id = id;
        this.key = key;
        this.keyVersion = keyVersion;
        this.iv = iv;
        this.cipherText = cipherText;
        this.seq = seq;
        this.sentBy = sentBy;
        this.sentAt = sentAt;
        this.state = state;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncRecord)) {
            return false;
        }
        SyncRecord syncRecord = (SyncRecord) other;
        if (!Intrinsics.areEqual(this.id, syncRecord.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, syncRecord.key)) {
            return false;
        }
        if (this.keyVersion != syncRecord.keyVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iv, syncRecord.iv)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cipherText, syncRecord.cipherText)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seq, syncRecord.seq)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sentBy, syncRecord.sentBy)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sentAt, syncRecord.sentAt)) {
            return false;
        }
        return this.state == syncRecord.state;
    }

    public final int hashCode() {
        // id is dereferenced directly; seq, sentBy and sentAt add 0 to the hash when null.
        int hashCode = this.id.hashCode() * 31;
        int a = (hashCode + this.key.hashCode()) * 31;
        String str = this.iv;
        int a2 = ((((Integer.hashCode(this.keyVersion) + a) * 31 + str.hashCode()) * 31) + this.cipherText.hashCode()) * 31;
        int i2 = (a2 + (this.seq == null ? 0 : this.seq.hashCode())) * 31;
        int i3 = (i2 + (this.sentBy == null ? 0 : this.sentBy.hashCode())) * 31;
        int i4 = (i3 + (this.sentAt == null ? 0 : this.sentAt.hashCode())) * 31;
        return Integer.hashCode(this.state) + i4;
    }

    // Labels are the record's short column names.
    public final String toString() {
        StringBuilder text = new StringBuilder("Rec(id=");
        text.append(id);
        text.append(", k=");
        text.append(key);
        text.append(", kv=");
        text.append(keyVersion);
        text.append(", iv=");
        text.append(iv);
        text.append(", ct=");
        text.append(cipherText);
        text.append(", seq=");
        text.append(seq);
        text.append(", by=");
        text.append(sentBy);
        text.append(", at=");
        text.append(sentAt);
        text.append(", state=");
        text.append(state);
        text.append(")");
        return text.toString();
    }

    /**
     * Only id, k, kv, iv and ct are written; seq, sentBy, sentAt and state are not included.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("id", this.id).put("k", this.key).put("kv", this.keyVersion).put("iv", this.iv).put("ct", this.cipherText);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }
}
