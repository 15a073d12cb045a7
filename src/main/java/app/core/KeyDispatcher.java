/*
 * Key listener shared by several screens. Kind 0 forwards to ComposeActivity's static onKey, kind
 * 1 dismisses a popup held in a Kotlin ObjectRef, and every other kind forwards to
 * ThreadActivity's onKey.
 */
package app.core;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import cc.raltador.morsehub.viewer.ComposeActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class KeyDispatcher implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // target is cast per kind, so it must be a ComposeActivity, a Ref.ObjectRef or a
        // ThreadActivity to match.
        switch (this.kind) {
            case 0:
                return ComposeActivity.onKey((ComposeActivity) this.target, view, keyCode, event);
            case 1:
                // The popup is read from popRef.element on every event, so one assigned after
                // construction is still seen; MENU and SOFT_LEFT are consumed on down and up,
                // dismissing only on up.
                Ref.ObjectRef popRef = (Ref.ObjectRef) this.target;
                Intrinsics.checkNotNullParameter(popRef, "$pop");
                if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SOFT_LEFT) {
                    // Any other key returns false, so the view keeps its normal handling.
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    PopupWindow popup = (PopupWindow) popRef.element;
                    if (popup != null) {
                        popup.dismiss();
                    }
                }
                return true;
            default:
                return ThreadActivity.onKey((ThreadActivity) this.target, view, keyCode, event);
        }
    }
}
