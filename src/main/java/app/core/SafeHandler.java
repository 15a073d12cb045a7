/*
 * Handler whose message dispatch catches every Throwable and logs it under the tag engine, so one
 * failing callback does not propagate out of the looper.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.ErrorLogger;
import kotlin.jvm.internal.Intrinsics;

public final class SafeHandler extends Handler {
    public SafeHandler(Looper looper) {
        super(looper);
    }

    @Override // android.os.Handler
    public final void dispatchMessage(Message message) {
        Intrinsics.checkNotNullParameter(message, "msg");
        try {
            super.dispatchMessage(message);
        } catch (Throwable th) {
            // The error is swallowed after logging, and the message counts as handled.
            ErrorLogger.log("engine", th);
        }
    }
}
