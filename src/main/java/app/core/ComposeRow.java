/*
 * Carries one list row's texts, key and address with two display flags, all fixed at construction.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable list row. Label, key and address must be non-null; subtitle and name may be null.
 */
public final class ComposeRow {
   public final String label;
   public final String subtitle;
   public final String key;
   public final String address;
   public final String name;
   public final boolean dimmed;
   public final boolean header;

   public ComposeRow(String label, String subtitle, String key, String addr, String name, boolean dimmed, boolean header) {
      // These checks throw before any field is set, so no row with a null label, key or addr is
      // ever built.
      Intrinsics.checkNotNullParameter(label, "label");
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(addr, "addr");
      this.label = label;
      this.subtitle = subtitle;
      this.key = key;
      // The parameter addr is stored under the field name address.
      this.address = addr;
      this.name = name;
      this.dimmed = dimmed;
      this.header = header;
   }
}
