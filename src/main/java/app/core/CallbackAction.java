package app.core;

import s.Function0;

/**
 * Runnable that invokes callback; every kind calls it the same way.
 */
public final class CallbackAction implements Runnable {
    public final int kind;
    public final Function0 callback;

    public CallbackAction(Function0 o, int kind) {
        this.kind = kind;
        this.callback = o;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.a();
                return;
            default:
                this.callback.a();
                return;
        }
    }
}
