/*
 * Runs a stored callback when invoked: either a one-argument function given a byte array, or a
 * function that takes nothing. run checks done first. When done is null, callback receives bytes,
 * and both arms of the switch do the same, so kind does not change the result.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final byte[] bytes;
    public final Function0 done;

    public CallbackTask(Function1 callback, byte[] bytes, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.bytes = bytes;
        this.done = null;
    }

    // MultiTask kind 2 ends an unpair with a callback that takes nothing.
    public CallbackTask(Function0 done, int kind) {
        this.kind = kind;
        this.callback = null;
        this.bytes = null;
        this.done = done;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the second constructor sets done, so this check alone picks the no-argument path.
        if (this.done != null) {
            this.done.invoke();
            return;
        }
        switch (this.kind) {
            case 0:
                Function1 writer = this.callback;
                writer.invoke(this.bytes);
                return;
            default:
                Function1 callback = this.callback;
                byte[] data = this.bytes;
                callback.invoke(data);
                return;
        }
    }
}
