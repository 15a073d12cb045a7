/*
 * A dialog button handler that converts the picked twelve-hour parts into minutes since midnight
 * and passes them to onSet.
 */
package app.core;

import android.content.DialogInterface;

public final class TimeSetListener implements DialogInterface.OnClickListener {
   public final kotlin.jvm.functions.Function1 onSet;
   public final TimeParts parts;
   public final boolean useMidnight;

   public TimeSetListener(DispatchFunction onSet, TimeParts parts, boolean useMidnight) {
      this.onSet = onSet;
      this.parts = parts;
      this.useMidnight = useMidnight;
   }

   @Override
   public final void onClick(DialogInterface d, int which) {
      kotlin.jvm.functions.Function1 callback = this.onSet;
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$onSet");
      TimeParts parts = this.parts;
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parts, "$parts");
      // Hour 12 maps to 0 before 12 is added for PM: 12 AM gives 0, 12:15 PM gives 735, and 9:30
      // PM gives 1290.
      int total = (parts.hour % 12 + (parts.pm ? 12 : 0)) * 60 + parts.minute;
      // When useMidnight is set, midnight is sent as 1440 instead of 0.
      callback.invoke(this.useMidnight && total == 0 ? 1440 : total);
   }
}
