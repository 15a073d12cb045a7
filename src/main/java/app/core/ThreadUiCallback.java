/*
 * One Function1 class that routes results into a ThreadActivity; its kind chooses between showing
 * a message as a toast and redrawing.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ThreadUiCallback extends Lambda implements Function1 {
    public final int kind;
    public final ThreadActivity activity;

    public ThreadUiCallback(ThreadActivity threadActivity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = threadActivity;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            // These kinds take a nullable message and show a toast only when it is present, so
            // null produces no toast.
            case 10: {
                String message = (String) arg;
                if (message != null) {
                    this.activity.toast(message);
                }
                return Unit.INSTANCE;
            }
            case 3:
            case 4:
            case 9:
                // These kinds ignore the argument and only redraw.
                this.activity.redraw();
                return Unit.INSTANCE;
            default: {
                String message = (String) arg;
                // Every other kind requires a message; Kotlin's parameter check throws on null
                // before any toast is shown.
                Intrinsics.checkNotNullParameter(message, "e");
                this.activity.toast(message);
                return Unit.INSTANCE;
            }
        }
    }
}
