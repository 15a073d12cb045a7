package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;
import h.Unit;
import s.Function1;
import t.Intrinsics;
import t.Lambda;

public final class ThreadUiCallback extends Lambda implements Function1 {
    public final int kind;
    public final ThreadActivity activity;

    public ThreadUiCallback(ThreadActivity threadActivity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = threadActivity;
    }

    @Override // s.Function1
    public final Object b(Object obj) {
        // Message kinds skip a null message. Kinds 3, 4 and 9 ignore the argument and redraw. The
        // default kind passes the message on without a null skip.
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10: {
                String message = (String) obj;
                if (message != null) {
                    this.activity.toast(message);
                }
                return Unit.c;
            }
            case 3:
            case 4:
            case 9:
                this.activity.redraw();
                return Unit.c;
            default: {
                String message = (String) obj;
                Intrinsics.e(message, "e");
                this.activity.toast(message);
                return Unit.c;
            }
        }
    }
}
