package app.core;

import cc.raltador.morsehub.viewer.CallsActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

/** Shows whatever came back from a call, or, when the host phone places it, says so. */
public final class CallResultHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final HubActivity host;
    public final int kind;
    public final boolean showHint;

    public CallResultHandler(HubActivity host, boolean showHint, int kind) {
        super(1);
        this.kind = kind;
        this.host = host;
        this.showHint = showHint;
    }

    /**
     * result is a message to show, or null. A null with showHint tells the user the host phone places
     * the call and records that the hint was given.
     */
    @Override
    public final Object invoke(Object result) {
        // Kind 0 casts host to CallsActivity and any other kind to ThreadActivity, so host must
        // match kind or the cast throws.
        switch (kind) {
            case 0:
            {
                String message = (String) result;
                CallsActivity callsActivity = (CallsActivity) host;
                if (message != null) {
                    callsActivity.toast(message);
                } else if (showHint) {
                    callsActivity.toast("MorseHub phone makes this call\nTalk on that phone");
                    CallUtils.markHostCallTold(callsActivity);
                }
                return kotlin.Unit.INSTANCE;
            }
            default:
            {
                String message = (String) result;
                ThreadActivity threadActivity = (ThreadActivity) host;
                if (message != null) {
                    threadActivity.toast(message);
                } else if (showHint) {
                    threadActivity.toast("MorseHub phone makes this call\nTalk on that phone");
                    CallUtils.markHostCallTold(threadActivity);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
