/*
 * An immutable record of a reported state string, an optional error, a timestamp and two flags.
 * Equality, hashing and a short text form all cover the five fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceState {
   public final String state;
   /**
    * May be null; equals accepts two null errors as equal, and hashCode counts a null error as 0.
    */
   public final String error;
   public final long timestamp;
   public final boolean dm;
   public final boolean read;

   public DeviceState(String state, String error, long timestamp, boolean dm, boolean read) {
      this.state = state;
      this.error = error;
      this.timestamp = timestamp;
      this.dm = dm;
      this.read = read;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DeviceState)) {
         return false;
      } else {
         DeviceState that = (DeviceState)other;
         // Fields are compared in declaration order and the first mismatch returns false; the
         // strings are compared with null-tolerant equality.
         if (!Intrinsics.areEqual(this.state, that.state)) {
            return false;
         } else if (!Intrinsics.areEqual(this.error, that.error)) {
            return false;
         } else if (this.timestamp != that.timestamp) {
            return false;
         } else if (this.dm != that.dm) {
            return false;
         } else {
            return this.read == that.read;
         }
      }
   }

   @Override
   public int hashCode() {
      // Each field's hash is folded in with the usual multiply-by-31 step, so equal records always
      // hash equally, as equals requires.
      int result = this.state.hashCode() * 31;
      String error = this.error;
      result = (result + (error == null ? 0 : error.hashCode())) * 31;
      result = (Long.hashCode(this.timestamp) + result) * 31;
      result = (result + Boolean.hashCode(this.dm)) * 31;
      return result + Boolean.hashCode(this.read);
   }

   @Override
   public String toString() {
      return "St(state=" + this.state + ", err=" + this.error + ", ts=" + this.timestamp + ", dm=" + this.dm + ", read=" + this.read + ")";
   }
}
