package app.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class DismissFrameLayout extends FrameLayout {
    public final ViewDialog dialog;

    public DismissFrameLayout(ViewDialog viewDialog, Activity activity) {
        super(activity);
        this.dialog = viewDialog;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(keyEvent, "e");
        // Key 4 is BACK; it is always consumed, and the dialog closes on the up event (action 1)
        // only.
        if (keyEvent.getKeyCode() != 4) {
            return super.dispatchKeyEvent(keyEvent);
        }
        if (keyEvent.getAction() == 1) {
            this.dialog.dismiss();
        }
        return true;
    }
}
