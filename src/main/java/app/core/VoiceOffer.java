/*
 * Value class for an accepted model offer: its URL, its lowercase SHA-256 hex and its byte size,
 * as built by ModelDownloader.parseOffer and used by startDownload and fetch. Equality compares
 * all three fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceOffer {
    public final String url;
    public final String sha256;
    public final long bytes;

    public VoiceOffer(String url, String sha256, long bytes) {
        // url and sha256 must not be null; passing null throws at construction.
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(sha256, "sha256");
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VoiceOffer)) {
            return false;
        }
        VoiceOffer o = (VoiceOffer) other;
        return Intrinsics.areEqual(this.url, o.url) && Intrinsics.areEqual(this.sha256, o.sha256) && this.bytes == o.bytes;
    }

    @Override
    public int hashCode() {
        // Combines url, sha256 and bytes with the 31 multiplier, consistent with equals.
        return Long.hashCode(this.bytes) + (this.url.hashCode() * 31 + this.sha256.hashCode()) * 31;
    }

    @Override
    public String toString() {
        return "VoiceOffer(url=" + this.url + ", sha256=" + this.sha256 + ", bytes=" + this.bytes + ")";
    }
}
