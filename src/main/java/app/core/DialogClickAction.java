/*
 * Deferred no-argument action that either forwards a button click to a ViewDialog's listener or
 * passes an integer to a stored one-argument function, chosen by kind.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogClickAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int argument;
    public final int kind;
    public final Object receiver;

    public DialogClickAction(Object receiver, int argument, int kind) {
        super(0);
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public Object invoke() {
        // kind 0 expects a ViewDialog receiver, reports argument as the clicked item and dismisses
        // only when buttonCount is negative. Any other kind expects a Function1 and calls it with
        // argument boxed.
        switch (this.kind) {
            case 0:
                ViewDialog viewDialog = (ViewDialog) this.receiver;
                DialogInterface.OnClickListener onClickListener = viewDialog.listener;
                if (onClickListener != null) {
                    onClickListener.onClick(viewDialog, this.argument);
                }
                if (viewDialog.buttonCount < 0) {
                    viewDialog.dismiss();
                }
                return kotlin.Unit.INSTANCE;
            default:
                ((kotlin.jvm.functions.Function1) this.receiver).invoke(Integer.valueOf(this.argument));
                return kotlin.Unit.INSTANCE;
        }
    }
}
