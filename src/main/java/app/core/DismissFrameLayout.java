/*
 * Frame layout tied to a ViewDialog that closes the dialog when BACK is pressed and passes every
 * other key on unchanged.
 */
package app.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class DismissFrameLayout extends FrameLayout {
    /**
     * Set once at construction; key handling calls dismiss on it.
     */
    public final ViewDialog dialog;

    public DismissFrameLayout(ViewDialog viewDialog, Activity activity) {
        super(activity);
        this.dialog = viewDialog;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(keyEvent, "e");
        // BACK is always consumed, and the dialog closes on the up event only.
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(keyEvent);
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            this.dialog.dismiss();
        }
        return true;
    }
}
