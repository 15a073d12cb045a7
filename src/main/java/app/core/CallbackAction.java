/*
 * Wraps a Kotlin no-argument function as a Runnable so it can be passed wherever a Runnable is
 * expected; run invokes the callback and discards its result.
 */
package app.core;

import kotlin.jvm.functions.Function0;

public final class CallbackAction implements Runnable {
    public final int kind;
    public final Function0 callback;

    public CallbackAction(Function0 o, int kind) {
        this.kind = kind;
        this.callback = o;
    }

    @Override
    public final void run() {
        // Every kind takes the same path, so kind does not change what run does.
        switch (this.kind) {
            case 0:
                this.callback.invoke();
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}
