package app.core;

import android.content.DialogInterface;

public final class TimeSetListener implements DialogInterface.OnClickListener {
   public final s.l_2 onSet;
   public final TimeParts parts;
   public final boolean useMidnight;

   public TimeSetListener(DispatchFunction onSet, TimeParts parts, boolean useMidnight) {
      this.onSet = onSet;
      this.parts = parts;
      this.useMidnight = useMidnight;
   }

   @Override
   public final void onClick(DialogInterface d, int which) {
      s.l_2 callback = this.onSet;
      t.e_2.e(callback, "$onSet");
      TimeParts parts = this.parts;
      t.e_2.e(parts, "$parts");
      // Hour 12 folds to 0 before PM adds 12. So 12:05 AM gives 5, 12:05 PM gives 725 and 3:30 PM
      // gives 930.
      int total = (parts.hour % 12 + (parts.pm ? 12 : 0)) * 60 + parts.minute;
      // For an end time, midnight is reported as 1440.
      callback.b(this.useMidnight && total == 0 ? 1440 : total);
   }
}
