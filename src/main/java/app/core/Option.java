/*
 * An immutable bundle of a label, a value, a list of choices, an optional hint and an enabled
 * flag.
 */
package app.core;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Option {
   public final String label;
   public final String value;
   public final List choices;
   public final String hint;
   public final boolean enabled;

   public Option(String label, String value, List choices, String hint, boolean enabled, int mask) {
      Intrinsics.checkNotNullParameter(label, "label");
      // Bits 8 and 16 of mask replace the passed hint and enabled values with null and false; for
      // example, mask 24 clears both.
      if ((mask & 8) != 0) {
         hint = null;
      }

      if ((mask & 16) != 0) {
         enabled = false;
      }

      this.label = label;
      this.value = value;
      this.choices = choices;
      this.hint = hint;
      this.enabled = enabled;
   }
}
