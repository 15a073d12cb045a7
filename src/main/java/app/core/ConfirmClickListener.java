/*
 * Routes a dialog button click to one of three static confirm handlers chosen by kind: 0 the
 * pickup removal confirm, 1 the try-beta confirm, and any other value the settings direct-remove
 * confirm. The dialog and the button are passed through unchanged.
 */
package app.core;

import android.content.DialogInterface;

import cc.raltador.morsehub.viewer.PickupActivity;
import cc.raltador.morsehub.viewer.SettingsActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final int kind;

   public ConfirmClickListener(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            PickupActivity.onRemoveConfirm(dialog, which);
            break;
         case 1:
            PickupActivity.onTryBetaConfirm(dialog, which);
            break;
         default:
            SettingsActivity.onDirectRemoveConfirmed(dialog, which);
      }

   }
}
