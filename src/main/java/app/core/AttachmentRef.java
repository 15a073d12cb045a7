package app.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value with 14 fields; equals compares all of them, and nullable fields add 0 to the
 * hash.
 */
public final class AttachmentRef {
    public final String id;
    public final String base;
    public final String fetch;
    public final boolean fetchId;
    public final long size;
    public final Integer width;
    public final Integer height;
    public final String name;
    public final String parentId;
    public final String mime;
    public final long gone;
    public final String iv;
    public final String err;
    public final Option encrypt;

    /**
     * Short form: mask bit 512 forces gone to 0, bit 1024 forces fetchId to false; err, fetch and
     * encrypt are always null. Bits follow parameter position, counting parentId as bit 0.
     */
    public AttachmentRef(String str, String str2, String str3, String str4, String str5, long j, Integer num, Integer num2, String str6, long j2, boolean z, int i) {
        this(str, str2, str3, str4, str5, j, num, num2, str6, (i & 512) != 0 ? 0L : j2, (i & 1024) != 0 ? false : z, null, null, null);
    }

    /**
     * Parameter order: parentId, id, base, iv, mime, size, width, height, name, gone, fetchId,
     * err, fetch, encrypt.
     */
    public AttachmentRef(String str, String str2, String str3, String str4, String str5, long j, Integer num, Integer num2, String str6, long j2, boolean z, String str7, String str8, Option option) {
        Intrinsics.checkNotNullParameter(str5, "mime");
        this.parentId = str;
        this.id = str2;
        this.base = str3;
        this.iv = str4;
        this.mime = str5;
        this.size = j;
        this.width = num;
        this.height = num2;
        this.name = str6;
        this.gone = j2;
        this.fetchId = z;
        this.err = str7;
        this.fetch = str8;
        this.encrypt = option;
    }

    /**
     * A set mask bit keeps the existing field, a clear bit takes the argument: 1 parentId, 16
     * mime, 256 name, 512 gone, 2048 err, 4096 fetch, 8192 encrypt. id, base, iv, size, width,
     * height and fetchId are always copied. Mask 13073, every listed bit but 2048, replaces only
     * err.
     */
    public static AttachmentRef copy(AttachmentRef attachmentRef, String str, String str2, String str3, long j, String str5, String str6, Option option, int i) {
        String str8;
        String str9 = (i & 1) != 0 ? attachmentRef.parentId : str;
        String str10 = attachmentRef.id;
        String str11 = attachmentRef.base;
        String str12 = attachmentRef.iv;
        if ((i & 16) != 0) {
            str8 = attachmentRef.mime;
        } else {
            str8 = str2;
        }
        long j2 = attachmentRef.size;
        Integer num = attachmentRef.width;
        Integer num2 = attachmentRef.height;
        String str13 = (i & 256) != 0 ? attachmentRef.name : str3;
        long j5 = (i & 512) != 0 ? attachmentRef.gone : j;
        boolean z3 = attachmentRef.fetchId;
        String str14 = (i & 2048) != 0 ? attachmentRef.err : str5;
        String str15 = (i & 4096) != 0 ? attachmentRef.fetch : str6;
        Option option2 = (i & 8192) != 0 ? attachmentRef.encrypt : option;
        attachmentRef.getClass();
        Intrinsics.checkNotNullParameter(str8, "mime");
        return new AttachmentRef(str9, str10, str11, str12, str8, j2, num, num2, str13, j5, z3, str14, str15, option2);
    }

    /**
     * Ready only with an id accepted by PairingCrypto.tokenPattern plus both base and iv; other
     * fields are not consulted.
     */
    public final boolean isReady() {
        String str = this.id;
        return str != null && PairingCrypto.tokenPattern.matches(str) && this.base != null && this.iv != null;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttachmentRef)) {
            return false;
        }
        AttachmentRef attachmentRef = (AttachmentRef) obj;
        if (!Intrinsics.areEqual(this.parentId, attachmentRef.parentId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, attachmentRef.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.base, attachmentRef.base)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iv, attachmentRef.iv)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mime, attachmentRef.mime)) {
            return false;
        }
        if (this.size != attachmentRef.size) {
            return false;
        }
        if (!Intrinsics.areEqual(this.width, attachmentRef.width)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.height, attachmentRef.height)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, attachmentRef.name)) {
            return false;
        }
        if (this.gone != attachmentRef.gone) {
            return false;
        }
        if (this.fetchId != attachmentRef.fetchId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.err, attachmentRef.err)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fetch, attachmentRef.fetch)) {
            return false;
        }
        return Intrinsics.areEqual(this.encrypt, attachmentRef.encrypt);
    }

    /**
     * Fields are hashed in equals order with factor 31; mime is the only reference field hashed
     * here without a null branch.
     */
    public final int hashCode() {
        int hashCode = (this.parentId == null ? 0 : this.parentId.hashCode()) * 31;
        int hashCode2 = (hashCode + (this.id == null ? 0 : this.id.hashCode())) * 31;
        int hashCode3 = (hashCode2 + (this.base == null ? 0 : this.base.hashCode())) * 31;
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
     * Labels do not all match fields: key= prints base, base= prints gone, gone= prints fetchId,
     * fetchId= prints fetch, fetch= prints encrypt.
     */
    public final String toString() {
        String str = this.parentId;
        String str2 = this.id;
        String str3 = this.base;
        String str4 = this.iv;
        String str5 = this.mime;
        long j = this.size;
        Integer num = this.width;
        Integer num3 = this.height;
        String str6 = this.name;
        long j2 = this.gone;
        boolean z = this.fetchId;
        String str7 = this.err;
        String str8 = this.fetch;
        Option fetch = this.encrypt;
        StringBuilder u = new StringBuilder("Ref(pid=");
        u.append(str);
        u.append(", id=");
        u.append(str2);
        u.append(", key=");
        u.append(str3);
        u.append(", iv=");
        u.append(str4);
        u.append(", mime=");
        u.append(str5);
        u.append(", size=");
        u.append(j);
        u.append(", w=");
        u.append(num);
        u.append(", h=");
        u.append(num3);
        u.append(", name=");
        u.append(str6);
        u.append(", base=");
        u.append(j2);
        u.append(", gone=");
        u.append(z);
        u.append(", err=");
        u.append(str7);
        u.append(", fetchId=");
        u.append(str8);
        u.append(", fetch=");
        u.append(fetch);
        u.append(")");
        return u.toString();
    }

    /**
     * Falls back to "pic" when MessageFormatter.mediaKind gives null for mime.
     */
    public final String getExtension() {
        String extension = MessageFormatter.mediaKind(this.mime);
        return extension == null ? "pic" : extension;
    }
}
