package app.core;

import android.content.DialogInterface;

/**
 * One callback type for two uses chosen by kind: 0 forwards a ViewDialog button click; any other
 * kind passes argument to receiver as an Integer.
 */
public final class DialogClickAction extends t.f_2 implements s.a_2 {
    public final int argument;
    public final int kind;
    public final Object receiver;

    public DialogClickAction(Object receiver, int argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        super(0);
    }

    @Override
    public Object a() {
        switch (this.kind) {
            case 0:
                ViewDialog viewDialog = (ViewDialog) this.receiver;
                DialogInterface.OnClickListener onClickListener = viewDialog.listener;
                if (onClickListener != null) {
                    onClickListener.onClick(viewDialog, this.argument);
                }
                // A negative buttonCount also closes the dialog after the listener has run.
                if (viewDialog.buttonCount < 0) {
                    viewDialog.dismiss();
                }
                return h.g_2.c;
            default:
                ((s.l_2) this.receiver).b(Integer.valueOf(this.argument));
                return h.g_2.c;
        }
    }
}
