package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * A tap on one item row of a DialogBuilder list. kind 0 is the in-window ViewDialog, kind 1 the
 * platform AlertDialog, whose click handler (ResultCallback) does the same work there.
 */
public final class ChoiceListener extends Lambda implements Function0 {
    public final Object target;
    public final int index;
    public final int kind;

    public ChoiceListener(Object target, int index, int kind) {
        super(0);
        this.target = target;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ViewDialog dialog = (ViewDialog) this.target;
                if (dialog.listener != null) {
                    dialog.listener.onClick(dialog, this.index);
                }
                // buttonCount holds the builder's checkedItem. As on the AlertDialog path, a list
                // with no checked item closes on a pick; a checked one stays open so the choice
                // can change.
                if (dialog.buttonCount < 0) {
                    dialog.dismiss();
                }
                return Unit.INSTANCE;
            }
            default:
                ((Function1) this.target).invoke(this.index);
                return Unit.INSTANCE;
        }
    }
}
