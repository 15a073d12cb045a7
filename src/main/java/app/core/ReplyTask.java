/*
 * Runs one of three requests for a SyncSession, chosen by mode, and reports by posting a runner to
 * mainHandler. Mode 0 sends a "trq" request for a ref and pid. Mode 1 sends plain text to the
 * recipients of an address's thread. Any other mode sends a "pfetch" request. Modes 0 and the
 * default refuse with a message when the session is not paired, paused or waiting for a key, and
 * the default also refuses when mmsEnabled is false. JSON exceptions escape through sneakyThrow.
 */
package app.core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONObject;

public final class ReplyTask implements Runnable {
    public final int mode;
    public final Function1 done;
    /**
     * A pid in mode 0 and the default mode; the message body in mode 1.
     */
    public final String payload;
    public final SyncSession owner;
    /**
     * A ref in mode 0, an address in mode 1, and a record id in the default mode.
     */
    public final String reference;

    /**
     * Always mode 0, with ProjectionFunction.NO_OP as the callback.
     */
    public ReplyTask(SyncSession owner, String reference, String payload) {
        this.mode = 0;
        this.owner = owner;
        this.reference = reference;
        this.payload = payload;
        // Mode 0 builds its runners without done, so this NO_OP callback is never passed on.
        this.done = ProjectionFunction.NO_OP;
    }

    public ReplyTask(SyncSession owner, String reference, String payload, Function1 response, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.reference = reference;
        this.payload = payload;
        this.done = response;
    }

    @Override
    public final void run() {
        try {
            int what = this.mode;
            SyncSession owner;
            String reference;
            String body;
            Function1 response;
            // Holds the first refusal text; it stays null when every check passes.
            String str = null;
            switch (what) {
                case 0: {
                    Intrinsics.checkNotNullParameter(this.owner, "this$0");
                    Intrinsics.checkNotNullParameter(this.reference, "$ref");
                    Intrinsics.checkNotNullParameter(this.payload, "$pid");
                    Intrinsics.checkNotNullParameter(this.done, "$done");
                    if (!this.owner.canSync()) {
                        str = "Not paired";
                    } else if (this.owner.paused) {
                        str = "MorseHub is paused for this account";
                    } else if (this.owner.waitingForKey()) {
                        str = "Waiting for key from MorseHub phone";
                    }
                    ViewFactory scheduler = this.owner.scheduler;
                    if (str != null) {
                        // Both runners in this mode are built without done, so the caller's
                        // callback never sees a mode 0 result.
                        Runnable refused = new CallbackRunner(str);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(refused);
                        return;
                    }
                    scheduler.getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    // The request carries version 1, ref, pid and the current time in ms, and
                    // sendAndTrack sends it under the "trq" kind.
                    JSONObject request = new JSONObject().put("v", 1).put("ref", this.reference).put("pid", this.payload).put("ts", currentTimeMillis);
                    Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                    this.owner.sendAndTrack("trq", request);
                    this.owner.scheduleRefresh();
                    Runnable doneRunner = new FixedResultRunner();
                    ViewerHub.mainHandler.post(doneRunner);
                    return;
                }
                case 1: {
                    owner = this.owner;
                    reference = this.reference;
                    body = this.payload;
                    response = this.done;
                    Intrinsics.checkNotNullParameter(owner, "this$0");
                    Intrinsics.checkNotNullParameter(reference, "$addr");
                    Intrinsics.checkNotNullParameter(body, "$body");
                    Intrinsics.checkNotNullParameter(response, "$done");
                    // Sends plain text to the items for the address. No album is involved, so
                    // sendBlockReason gets false and sendMessage gets null.
                    List sendCandidates = owner.threadRecipients(reference);
                    String blockReason = owner.sendBlockReason(sendCandidates, body, false);
                    ViewFactory scheduler = owner.scheduler;
                    if (blockReason != null) {
                        // This mode needs done to be a ResultCallback. Any other callback type
                        // throws ClassCastException here.
                        Runnable refused = new CallbackRunner((ResultCallback) response, blockReason, 5);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(refused);
                        return;
                    } else {
                        // Unlike the resend in MessageTask, nothing is deleted after sending.
                        // Success posts FixedResultRunner with 12.
                        owner.sendMessage(sendCandidates, body, null);
                        owner.scheduleRefresh();
                        FixedResultRunner sent = new FixedResultRunner((ResultCallback) response, 12);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(sent);
                        return;
                    }
                }
                default: {
                    Intrinsics.checkNotNullParameter(this.owner, "this$0");
                    Intrinsics.checkNotNullParameter(this.reference, "$recId");
                    Intrinsics.checkNotNullParameter(this.payload, "$pid");
                    Intrinsics.checkNotNullParameter(this.done, "$done");
                    if (!this.owner.canSync()) {
                        str = "Not paired";
                    } else if (this.owner.paused) {
                        str = "MorseHub is paused for this account";
                    } else if (this.owner.waitingForKey()) {
                        str = "Waiting for key from MorseHub phone";
                    } else if (!this.owner.mmsEnabled) {
                        str = "Update MorseHub Host to load pictures";
                    }
                    ViewFactory scheduler = this.owner.scheduler;
                    if (str != null) {
                        Runnable refused = new CallbackRunner(this.done, str, 3);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(refused);
                        return;
                    }
                    // Same fields as the mode 0 request, sent as "pfetch". A refusal posts
                    // CallbackRunner with 3, and success posts FixedResultRunner with 9.
                    JSONObject request = new JSONObject().put("v", 1).put("ref", this.reference).put("pid", this.payload);
                    scheduler.getClass();
                    request = request.put("ts", System.currentTimeMillis());
                    Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                    this.owner.sendAndTrack("pfetch", request);
                    this.owner.scheduleRefresh();
                    Runnable fetchRunner = new FixedResultRunner(this.done, 9);
                    ViewerHub.mainHandler.post(fetchRunner);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
