package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Passes value to done. Kinds 0 to 5 and unknown kinds pass it unchanged; only 6 and 7 alter it.
 */
public final class CallbackRunner implements Runnable {
    public final int kind;
    public final Function1 done;
    public final String value;

    public CallbackRunner(Function1 byteCallback, String str, int i) {
        this.kind = i;
        this.done = byteCallback;
        this.value = str;
    }

    @Override
    public final void run() {
        String str = this.value;
        Function1 byteCallback = this.done;
        switch (this.kind) {
            case 0:
                byteCallback.invoke(str);
                return;
            case 1:
                byteCallback.invoke(str);
                return;
            case 2:
                byteCallback.invoke(str);
                return;
            case 3:
                byteCallback.invoke(str);
                return;
            case 4:
                byteCallback.invoke(str);
                return;
            case 5:
                byteCallback.invoke(str);
                return;
            case 6:
                // Kind 6 replaces a null value with the "bad" schedule message.
                if (str == null) {
                    str = PickupSchedule.INSTANCE.messageFor("bad", "another phone");
                }
                byteCallback.invoke(str);
                return;
            case 7:
                // Kind 7 uses "server" for a null value and always formats the text as a picture
                // upload error.
                if (str == null) {
                    str = "server";
                }
                byteCallback.invoke(MessageFormatter.pictureUploadError(str));
                return;
            default:
                byteCallback.invoke(str);
                return;
        }
    }

    /**
     * This constructor always uses kind 1 with ProjectionFunction.NO_OP as the receiver.
     */
    public CallbackRunner(String str) {
        this.kind = 1;
        this.done = ProjectionFunction.NO_OP;
        this.value = str;
    }
}
