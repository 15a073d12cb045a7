/*
 * Immutable offer of a version with an optional sha256 and url, compared and hashed on all three
 * fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Offer {
   public final String sha256;
   public final String url;
   public final String version;

   public Offer(String version, String sha256, String url) {
      this.version = version;
      this.sha256 = sha256;
      this.url = url;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (this == other) {
         result = true;
      } else {
         if (other instanceof Offer) {
            Offer offer = (Offer)other;
            // Intrinsics.areEqual treats two nulls as equal, so offers that both lack the same
            // optional field still compare equal.
            if (!Intrinsics.areEqual(this.version, offer.version)) {
               return false;
            }

            if (!Intrinsics.areEqual(this.sha256, offer.sha256)) {
               return false;
            }

            if (!Intrinsics.areEqual(this.url, offer.url)) {
               return false;
            }

            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // version is hashed directly, so it must be non-null; a null sha256 or url contributes 0.
      int versionHash = this.version.hashCode();
      String sha = this.sha256;
      int urlHash = 0;
      int shaHash;
      if (sha == null) {
         shaHash = 0;
      } else {
         shaHash = sha.hashCode();
      }

      String link = this.url;
      if (link != null) {
         urlHash = link.hashCode();
      }

      // Combines the hashes as (versionHash*31 + shaHash)*31 + urlHash, so equal offers always
      // hash equally.
      return urlHash + (versionHash * 31 + shaHash) * 31;
   }

   @Override
   public final String toString() {
      return "Offer(version=" + this.version + ", sha256=" + this.sha256 + ", url=" + this.url + ')';
   }
}
