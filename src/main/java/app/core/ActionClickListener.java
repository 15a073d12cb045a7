/*
 * Dialog click listener that runs its stored action on any button press, whatever which is. Kind 0
 * and every other kind both invoke action; they differ only in the name the null check reports.
 */
package app.core;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ActionClickListener(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(this.action, "$go");
                this.action.invoke();
                break;
            default:
                Intrinsics.checkNotNullParameter(this.action, "$skip");
                this.action.invoke();
                break;
        }
    }
}
