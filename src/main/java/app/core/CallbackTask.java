package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Runnable that hands bytes to a callback.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final byte[] bytes;

    public CallbackTask(Function1 callback, byte[] bytes, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.bytes = bytes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both kinds call the callback the same way; kind does not change the result.
        switch (this.kind) {
            case 0:
                Function1 writer = this.callback;
                writer.invoke(this.bytes);
                return;
            default:
                Function1 done = this.callback;
                byte[] data = this.bytes;
                done.invoke(data);
                return;
        }
    }
}
