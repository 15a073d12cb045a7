package app.core;

import android.view.View;

import cc.raltador.morsehub.viewer.ThreadActivity;

/**
 * Kind 0 routes to the compose field handler. Every other kind routes to the message list
 * handler.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final ThreadActivity activity;

    public FocusListener(ThreadActivity threadActivity, int kind) {
        this.kind = kind;
        this.activity = threadActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0:
                ThreadActivity.onComposeFocusChange(this.activity, view, hasFocus);
                return;
            default:
                ThreadActivity.onListFocusChange(this.activity, view, hasFocus);
                return;
        }
    }
}
