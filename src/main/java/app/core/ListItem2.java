package app.core;

/**
 * Immutable list row. Label, key and address must be non-null; subtitle and extra may be null.
 */
public final class ListItem2 {
   public final String label;
   public final String subtitle;
   public final String key;
   public final String address;
   public final String extra;
   public final boolean flagOne;
   public final boolean flagTwo;

   public ListItem2(String lbl, String subt, String k, String addr, String extra, boolean flagOne, boolean flagTwo) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lbl, "label");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(k, "key");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addr, "addr");
      this.label = lbl;
      this.subtitle = subt;
      this.key = k;
      this.address = addr;
      this.extra = extra;
      this.flagOne = flagOne;
      this.flagTwo = flagTwo;
   }
}
