package app.actions;

import android.content.DialogInterface;

import app.core.ButtonId;
import app.core.ViewDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A button of the in-window dialog (kind 1): it closes the dialog, then calls the listener with
 * the platform's code for that button, as an AlertDialog button would.
 */
public final class ActionListener extends Lambda implements Function0 {
    public final ViewDialog dialog;
    public final DialogInterface.OnClickListener listener;
    public final ButtonId which;
    public final int kind;

    public ActionListener(ViewDialog dialog, DialogInterface.OnClickListener listener, ButtonId which, int kind) {
        super(0);
        this.dialog = dialog;
        this.listener = listener;
        this.which = which;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default:
                // Closed first, so a dialog the listener opens keeps the focus.
                this.dialog.dismiss();
                if (this.listener != null) {
                    this.listener.onClick(this.dialog, this.which.code);
                }
                return Unit.INSTANCE;
        }
    }
}
