/*
 * Defers delivery of one string to a Kotlin callback as a Runnable. The constructor stores the
 * callback, the value and a kind code, and run hands the value to the callback. Only kinds 6 and 7
 * alter the value first; every other kind passes it unchanged, null included.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final Function1 done;
    public final String value;

    public CallbackRunner(Function1 done, String value, int kind) {
        this.kind = kind;
        this.done = done;
        this.value = value;
    }

    @Override
    public final void run() {
        String value = this.value;
        Function1 done = this.done;
        switch (this.kind) {
            case 0:
                done.invoke(value);
                return;
            case 1:
                done.invoke(value);
                return;
            case 2:
                done.invoke(value);
                return;
            case 3:
                done.invoke(value);
                return;
            case 4:
                done.invoke(value);
                return;
            case 5:
                done.invoke(value);
                return;
            case 6:
                // Kind 6 replaces a missing value with a PickupSchedule message built from the
                // "bad" key.
                if (value == null) {
                    value = PickupSchedule.INSTANCE.messageFor("bad", "another phone");
                }
                done.invoke(value);
                return;
            case 7:
                // Kind 7 uses "server" when the value is missing, and in every case wraps the
                // value as a picture upload error before delivering it.
                if (value == null) {
                    value = "server";
                }
                done.invoke(MessageFormatter.pictureUploadError(value));
                return;
            default:
                done.invoke(value);
                return;
        }
    }

    /**
     * This constructor always uses kind 1 with ProjectionFunction.NO_OP as the receiver.
     */
    public CallbackRunner(String value) {
        this.kind = 1;
        this.done = ProjectionFunction.NO_OP;
        this.value = value;
    }
}
