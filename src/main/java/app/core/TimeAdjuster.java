/*
 * A no-argument step action on a shared TimeParts. Modes 0 and 1 move the 1–12 hour up or down
 * with wraparound, 2 and 3 move the minutes to the next or previous multiple of five, and 4 or 5
 * flip AM/PM.
 */
package app.core;

public final class TimeAdjuster extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final TimeParts parts;

   public TimeAdjuster(TimeParts parts, int mode) {
      super(0);
      this.mode = mode;
      this.parts = parts;
   }

   @Override
   public final Object invoke() {
      TimeParts parts = this.parts;
      switch(this.mode) {
         case 0:
            parts.hour = parts.hour % 12 + 1;
            break;
         case 1:
            parts.hour = parts.hour == 1 ? 12 : parts.hour - 1;
            break;
         case 2:
            // 57 rounds up to 60, which wraps to 0.
            parts.minute = (parts.minute / 5 + 1) * 5 % 60;
            break;
         case 3:
            // An off-grid minute drops to the lower multiple: 57 becomes 55, 55 becomes 50, and 0
            // wraps to 55.
            parts.minute = parts.minute <= 0 ? 55 : ((parts.minute + 4) / 5 - 1) * 5;
            break;
         case 4:
            parts.pm ^= true;
            break;
         default:
            parts.pm ^= true;
      }

      return kotlin.Unit.INSTANCE;
   }
}
