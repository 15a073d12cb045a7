/*
 * Deferred work of three kinds, stored in loosely typed fields so that one Runnable class can
 * carry each payload; run casts target, key, state and extra back to the types the chosen kind
 * expects. Any Throwable from the work is rethrown unchanged through sneakyThrow.
 */
package app.core;

import android.net.Uri;

import cc.raltador.morsehub.viewer.ScanActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

import java.io.Serializable;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// Deferred work by kind: 0 records a state update on the sync session,
// 1 hands a scan result to ScanActivity, 2 hands a picked URI to ThreadActivity.
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String key;
    public final Object state;
    public final Object extra;

    /**
     * Used for kinds 0 and 1. Kind 0 expects a SyncSession target, a String state and a String or
     * null extra. Kind 1 expects a ScanActivity target and a byte array extra.
     */
    public TaskRunnable(Object target, String key, String state, Serializable extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.state = state;
        this.extra = extra;
    }

    /**
     * Always sets kind 2. The Function0 goes in target, the activity in state and the Uri in
     * extra, which is where the default branch reads them.
     */
    public TaskRunnable(Function0 src, ThreadActivity host, Uri resultUri, String key) {
        kind = 2;
        target = src;
        state = host;
        extra = resultUri;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 0: {
                    SyncSession session = (SyncSession) target;
                    Intrinsics.checkNotNullParameter(session, "this$0");
                    String ref = key;
                    Intrinsics.checkNotNullParameter(ref, "$ref");
                    String state = (String) this.state;
                    Intrinsics.checkNotNullParameter(state, "$state");
                    // When canSync is false, the update is dropped: nothing is stored, sent or
                    // scheduled.
                    if (session.canSync()) {
                        JSONObject update = new JSONObject().put("ref", ref).put("state", state);
                        // put returns the same object, so stamped and update are one JSONObject.
                        // It ends up as {"ref", "state", "ts"}, plus "err" when extra is not null.
                        JSONObject stamped = update.put("ts", System.currentTimeMillis());
                        String extra = (String) this.extra;
                        if (extra != null) {
                            stamped.put("err", extra);
                        }
                        // The update is stored on the session before sendUpdateStatus and
                        // scheduleRefresh are called.
                        session.pendingUpdateStatus = stamped;
                        session.sendUpdateStatus();
                        session.scheduleRefresh();
                        return;
                    }
                    return;
                }
                case 1: {
                    ScanActivity.runFrameResult((ScanActivity) target, key, (String) state, (byte[]) extra);
                    return;
                }
                default: {
                    Uri uri = (Uri) extra;
                    ThreadActivity.onPickedBytes((Function0) target, (ThreadActivity) state, uri, key);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw statement only satisfies the
            // compiler's need for a terminating statement.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the callbacks without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at runtime, so checked exceptions leave run
        // without being declared or wrapped.
        throw (T) thrown;
    }
}
