/*
 * A no-argument Kotlin callback bound to one scan screen; invoking it ends that screen and returns
 * Unit.
 */
package app.core;

import android.app.Activity;

import cc.raltador.morsehub.viewer.ScanActivity;

/**
 * Both modes do the same thing: set result code RESULT_FIRST_USER and finish the activity.
 */
public final class CloseActivityAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   /**
    * Value 0 takes the first branch and any other value takes the default branch.
    */
   public final int mode;
   public final ScanActivity activity;

   public CloseActivityAction(ScanActivity activity, int mode) {
      super(0);
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch(this.mode) {
         case 0: {
            Activity activity = this.activity;
            // The result must be set before finish so the launching activity receives
            // RESULT_FIRST_USER instead of the cancelled default.
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
            return kotlin.Unit.INSTANCE;
         }
         default: {
            Activity activity = this.activity;
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
            return kotlin.Unit.INSTANCE;
         }
      }
   }
}
