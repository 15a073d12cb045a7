package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * by, state and status are mutable, and equals and hashCode include them, so changing one alters
 * the hash of a record already held in a hash-based collection.
 */
public final class SyncRecord {
    public final String id;
    public final int ciphertext;
    public final String iv;
    public final String ct;
    public final String key;
    public Long by;
    public final String at;
    public Long state;
    public int status;

    /**
     * Argument order: id, key, ciphertext, iv, ct, by, at, state, status.
     */
    public SyncRecord(String str, String str2, int i, String str3, String str4, Long l, String str5, Long l2, int i2) {
        this.id = str;
        this.key = str2;
        this.ciphertext = i;
        this.iv = str3;
        this.ct = str4;
        this.by = l;
        this.at = str5;
        this.state = l2;
        this.status = i2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncRecord)) {
            return false;
        }
        SyncRecord syncRecord = (SyncRecord) obj;
        if (!Intrinsics.areEqual(this.id, syncRecord.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, syncRecord.key)) {
            return false;
        }
        if (this.ciphertext != syncRecord.ciphertext) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iv, syncRecord.iv)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ct, syncRecord.ct)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.by, syncRecord.by)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.at, syncRecord.at)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, syncRecord.state)) {
            return false;
        }
        return this.status == syncRecord.status;
    }

    public final int hashCode() {
        // id is dereferenced directly; by, at and state add 0 to the hash when null.
        int hashCode = this.id.hashCode() * 31;
        int a = (hashCode + this.key.hashCode()) * 31;
        String str = this.iv;
        int a2 = ((((Integer.hashCode(this.ciphertext) + a) * 31 + str.hashCode()) * 31) + this.ct.hashCode()) * 31;
        int i2 = (a2 + (this.by == null ? 0 : this.by.hashCode())) * 31;
        int i3 = (i2 + (this.at == null ? 0 : this.at.hashCode())) * 31;
        int i4 = (i3 + (this.state == null ? 0 : this.state.hashCode())) * 31;
        return Integer.hashCode(this.status) + i4;
    }

    /**
     * Labels are short names, not field names: kv is ciphertext, seq prints by, by prints at, at
     * prints state, state prints status.
     */
    public final String toString() {
        String str = this.id;
        String str2 = this.key;
        int i = this.ciphertext;
        String str3 = this.iv;
        String str4 = this.ct;
        Long l = this.by;
        String str5 = this.at;
        Long l2 = this.state;
        int i2 = this.status;
        StringBuilder u = new StringBuilder("Rec(id=");
        u.append(str);
        u.append(", k=");
        u.append(str2);
        u.append(", kv=");
        u.append(i);
        u.append(", iv=");
        u.append(str3);
        u.append(", ct=");
        u.append(str4);
        u.append(", seq=");
        u.append(l);
        u.append(", by=");
        u.append(str5);
        u.append(", at=");
        u.append(l2);
        u.append(", state=");
        u.append(i2);
        u.append(")");
        return u.toString();
    }

    /**
     * Only id, k, kv, iv and ct are written; by, at, state and status are not included.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("id", this.id).put("k", this.key).put("kv", this.ciphertext).put("iv", this.iv).put("ct", this.ct);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }
}
