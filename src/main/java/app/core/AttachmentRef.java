/*
 * Immutable value describing one attachment: ids, key and iv, mime type, size, optional dimensions
 * and name, plus several status fields. The short constructor fills defaults from a bit mask and
 * leaves err, fetch and encrypt null. Every field is final, so copy builds a new instance that
 * keeps or replaces selected fields by mask. equals and hashCode cover all fourteen fields,
 * isReady tests for an id matching PairingCrypto.tokenPattern plus key material, and getExtension
 * derives a kind from the mime type.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class AttachmentRef {
    public final String id;
    public final String key;
    public final String fetch;
    public final boolean fetchId;
    public final long size;
    public final Integer width;
    public final Integer height;
    public final String name;
    public final String parentId;
    /**
     * mime is the only field the constructors require to be non-null; every other reference field,
     * including the boxed width and height, may be null.
     */
    public final String mime;
    public final long gone;
    public final String iv;
    public final String err;
    public final Option encrypt;

    /**
     * Only mask bits 512 and 1024 are read: 512 replaces gone with 0 and 1024 replaces fetchId
     * with false, whatever was passed. For example, mask 1536 with gone 42 and fetchId true yields
     * gone 0 and fetchId false; err, fetch and encrypt always start null.
     */
    public AttachmentRef(String parentId, String id, String key, String iv, String mime, long size, Integer width, Integer height, String name, long gone, boolean fetchId, int mask) {
        this(parentId, id, key, iv, mime, size, width, height, name, (mask & 512) != 0 ? 0L : gone, (mask & 1024) != 0 ? false : fetchId, null, null, null);
    }

    /**
     * Parameter order: parentId, id, key, iv, mime, size, width, height, name, gone, fetchId,
     * err, fetch, encrypt.
     */
    public AttachmentRef(String parentId, String id, String key, String iv, String mime, long size, Integer width, Integer height, String name, long gone, boolean fetchId, String err, String fetch, Option encrypt) {
        // The mime check runs before any field is assigned, so a null mime fails construction
        // outright.
        Intrinsics.checkNotNullParameter(mime, "mime");
        this.parentId = parentId;
        this.id = id;
        this.key = key;
        this.iv = iv;
        this.mime = mime;
        this.size = size;
        this.width = width;
        this.height = height;
        this.name = name;
        this.gone = gone;
        this.fetchId = fetchId;
        this.err = err;
        this.fetch = fetch;
        this.encrypt = encrypt;
    }

    /**
     * A set mask bit keeps the existing field, a clear bit takes the argument: 1 parentId, 16
     * mime, 256 name, 512 gone, 2048 err, 4096 fetch, 8192 encrypt. id, key, iv, size, width,
     * height and fetchId are always copied. Mask 13073, every listed bit but 2048, replaces only
     * err.
     */
    public static AttachmentRef copy(AttachmentRef ref, String newParentId, String newMime, String newName, long newGone, String newErr, String newFetch, Option newEncrypt, int mask) {
        String mime;
        String parentId = (mask & 1) != 0 ? ref.parentId : newParentId;
        String id = ref.id;
        String key = ref.key;
        String iv = ref.iv;
        if ((mask & 16) != 0) {
            mime = ref.mime;
        } else {
            mime = newMime;
        }
        long size = ref.size;
        Integer width = ref.width;
        Integer height = ref.height;
        String name = (mask & 256) != 0 ? ref.name : newName;
        long gone = (mask & 512) != 0 ? ref.gone : newGone;
        boolean fetchId = ref.fetchId;
        String err = (mask & 2048) != 0 ? ref.err : newErr;
        String fetch = (mask & 4096) != 0 ? ref.fetch : newFetch;
        Option encrypt = (mask & 8192) != 0 ? ref.encrypt : newEncrypt;
        ref.getClass();
        // mime is checked after the mask choice, so clearing bit 16 with a null newMime fails
        // here, before the constructor runs.
        Intrinsics.checkNotNullParameter(mime, "mime");
        return new AttachmentRef(parentId, id, key, iv, mime, size, width, height, name, gone, fetchId, err, fetch, encrypt);
    }

    /**
     * Ready only with an id accepted by PairingCrypto.tokenPattern plus both key and iv; other
     * fields are not consulted.
     */
    public final boolean isReady() {
        String id = this.id;
        return id != null && PairingCrypto.tokenPattern.matches(id) && this.key != null && this.iv != null;
    }

    /**
     * Compares all fourteen fields in constructor order and stops at the first difference;
     * reference fields go through areEqual, which treats two nulls as equal, and size, gone and
     * fetchId are compared as primitives.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AttachmentRef)) {
            return false;
        }
        AttachmentRef that = (AttachmentRef) other;
        if (!Intrinsics.areEqual(this.parentId, that.parentId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, that.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iv, that.iv)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mime, that.mime)) {
            return false;
        }
        if (this.size != that.size) {
            return false;
        }
        if (!Intrinsics.areEqual(this.width, that.width)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.height, that.height)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (this.gone != that.gone) {
            return false;
        }
        if (this.fetchId != that.fetchId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.err, that.err)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fetch, that.fetch)) {
            return false;
        }
        return Intrinsics.areEqual(this.encrypt, that.encrypt);
    }

    /**
     * Folds the fields in the same order as equals with multiplier 31, so equal instances hash
     * alike; null fields add 0, and mime is hashed without a null check because the constructor
     * forbids null there.
     */
    public final int hashCode() {
        int hashCode = (this.parentId == null ? 0 : this.parentId.hashCode()) * 31;
        int hashCode2 = (hashCode + (this.id == null ? 0 : this.id.hashCode())) * 31;
        int hashCode3 = (hashCode2 + (this.key == null ? 0 : this.key.hashCode())) * 31;
        int hashCode4 = (hashCode3 + (this.iv == null ? 0 : this.iv.hashCode())) * 31;
        int a = (hashCode4 + this.mime.hashCode()) * 31;
        int hashCode5 = (Long.hashCode(this.size) + a) * 31;
        int hashCode6 = (hashCode5 + (this.width == null ? 0 : this.width.hashCode())) * 31;
        int hashCode7 = (hashCode6 + (this.height == null ? 0 : this.height.hashCode())) * 31;
        int hashCode8 = (hashCode7 + (this.name == null ? 0 : this.name.hashCode())) * 31;
        int hashCode9 = (Long.hashCode(this.gone) + hashCode8) * 31;
        int b = (hashCode9 + Boolean.hashCode(this.fetchId)) * 31;
        int hashCode10 = (b + (this.err == null ? 0 : this.err.hashCode())) * 31;
        int hashCode11 = (hashCode10 + (this.fetch == null ? 0 : this.fetch.hashCode())) * 31;
        return hashCode11 + (this.encrypt == null ? 0 : this.encrypt.hashCode());
    }

    /**
     * Labels do not all match fields: base= prints gone, gone= prints fetchId, fetchId= prints
     * fetch, fetch= prints encrypt.
     */
    public final String toString() {
        String parentId = this.parentId;
        String id = this.id;
        String key = this.key;
        String iv = this.iv;
        String mime = this.mime;
        long size = this.size;
        Integer width = this.width;
        Integer height = this.height;
        String name = this.name;
        long gone = this.gone;
        boolean fetchId = this.fetchId;
        String err = this.err;
        String fetch = this.fetch;
        Option encrypt = this.encrypt;
        // Null fields print as the text null, since StringBuilder.append renders a null reference
        // that way.
        StringBuilder text = new StringBuilder("Ref(pid=");
        text.append(parentId);
        text.append(", id=");
        text.append(id);
        text.append(", key=");
        text.append(key);
        text.append(", iv=");
        text.append(iv);
        text.append(", mime=");
        text.append(mime);
        text.append(", size=");
        text.append(size);
        text.append(", w=");
        text.append(width);
        text.append(", h=");
        text.append(height);
        text.append(", name=");
        text.append(name);
        text.append(", base=");
        text.append(gone);
        text.append(", gone=");
        text.append(fetchId);
        text.append(", err=");
        text.append(err);
        text.append(", fetchId=");
        text.append(fetch);
        text.append(", fetch=");
        text.append(encrypt);
        text.append(")");
        return text.toString();
    }

    /**
     * Falls back to "pic" when MessageFormatter.mediaKind gives null for this mime.
     */
    public final String getExtension() {
        String extension = MessageFormatter.mediaKind(this.mime);
        return extension == null ? "pic" : extension;
    }
}
