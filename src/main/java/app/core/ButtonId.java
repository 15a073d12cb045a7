/*
 * Dialog button roles whose codes equal DialogInterface's BUTTON_POSITIVE, BUTTON_NEUTRAL and
 * BUTTON_NEGATIVE values.
 */
package app.core;

public enum ButtonId {
   POSITIVE(-1),
   NEUTRAL(-3),
   NEGATIVE(-2);

   public final int code;

   private ButtonId(int code) {
      this.code = code;
   }
}
