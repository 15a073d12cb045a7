/*
 * Runs one of four send-related jobs for a SyncSession, chosen by mode, and reports the outcome by
 * posting a runner that carries done to mainHandler. Mode 0 resends a stored item by id. Mode 1
 * asks the paired phone to dial an address. Mode 2 either holds a pending item locally or sends a
 * cancel frame. Any other mode reads a stored item's "addr" and queues a new mode-1 task for it on
 * workerHandler, passing the outcome through a ResultHandler. Checked exceptions from building
 * JSON escape through sneakyThrow.
 */
package app.core;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageTask implements Runnable {
    public final int mode;
    /**
     * Handed to every result runner posted from run; run never invokes it directly.
     */
    public final Function1 done;
    public final SyncSession owner;
    /**
     * An item id in mode 0, mode 2 and the default mode; a phone address in mode 1.
     */
    public final String target;

    /**
     * Always builds mode 1, so key is treated as an address to dial.
     */
    public MessageTask(SyncSession syncSession, String key, Function1 response) {
        this.mode = 1;
        this.target = key;
        this.owner = syncSession;
        this.done = response;
    }

    public MessageTask(SyncSession syncSession, String key, Function1 response, int mode) {
        this.mode = mode;
        this.owner = syncSession;
        this.target = key;
        this.done = response;
    }

    @Override
    public final void run() {
        try {
            Function1 done = this.done;
            String target = this.target;
            SyncSession owner = this.owner;
            switch (this.mode) {
                case 0: {
                    Intrinsics.checkNotNullParameter(owner, "this$0");
                    Intrinsics.checkNotNullParameter(target, "$id");
                    Intrinsics.checkNotNullParameter(done, "$done");
                    // Mode 0 needs the record, its cached payload and a "body" in that payload; if
                    // any one is missing it posts FixedResultRunner(done, 2) and sends nothing.
                    SyncRecord currentRecord = (SyncRecord) owner.records.get(target);
                    JSONObject cachedPayload = (JSONObject) owner.payloads.get(target);
                    String body;
                    if (cachedPayload != null) {
                        body = MessageFormatter.optString("body", cachedPayload);
                    } else {
                        body = null;
                    }
                    ViewFactory scheduler = owner.scheduler;
                    if (currentRecord != null && cachedPayload != null && body != null) {
                        HashSet resending = owner.resending;
                        // resending guards against sending twice. add returns false when the id
                        // is already present, so a repeat request reports code 3 and builds no
                        // payload.
                        if (!resending.add(target)) {
                            FixedResultRunner repeated = new FixedResultRunner(done, 3);
                            scheduler.getClass();
                            ViewerHub.mainHandler.post(repeated);
                        } else {
                            String kind = currentRecord.key;
                            List recipients = SyncSession.recipientsOf(kind, cachedPayload);
                            JSONArray albumMessageIds;
                            // Pictures go along only for records of kind "msend" whose "pics"
                            // array is non-empty; every other case sends text alone, and
                            // sendBlockReason is told whether pictures are present.
                            if (!kind.equals("msend") || (albumMessageIds = cachedPayload.optJSONArray("pics")) == null
                                    || albumMessageIds.length() <= 0) {
                                albumMessageIds = null;
                            }
                            String blockReason = owner.sendBlockReason(recipients, body, albumMessageIds != null);
                            // On refusal the id is taken out of resending first, so a later retry
                            // is not mistaken for a repeat.
                            if (blockReason != null) {
                                resending.remove(target);
                                CallbackRunner refused = new CallbackRunner(done, blockReason, 2);
                                scheduler.getClass();
                                ViewerHub.mainHandler.post(refused);
                            } else {
                                // The stored item is deleted only after sendMessage returns.
                                // An exception there skips the delete and the callback.
                                owner.sendMessage(recipients, body, albumMessageIds);
                                owner.deleteItems(CollectionsKt.listOf(target));
                                owner.scheduleRefresh();
                                FixedResultRunner sent = new FixedResultRunner(done, 4);
                                scheduler.getClass();
                                ViewerHub.mainHandler.post(sent);
                            }
                        }
                    } else {
                        FixedResultRunner missing = new FixedResultRunner(done, 2);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(missing);
                    }
                    return;
                }
                case 1: {
                    Intrinsics.checkNotNullParameter(target, "$addr");
                    Intrinsics.checkNotNullParameter(owner, "this$0");
                    Intrinsics.checkNotNullParameter(done, "$done");
                    // checkCall gets the address, whether calls are enabled, whether the phone is
                    // online, and whether the connection is "open" with a non-null socket.
                    CallCheck callCheck = MessageFormatter.checkCall(target, owner.callsEnabled, owner.phoneOnline,
                            Intrinsics.areEqual(owner.connectionState, "open") && owner.socket != null);
                    boolean canSync = owner.canSync();
                    HashMap statusById = owner.statusById;
                    String payload;
                    // The labelled block picks the first refusal in a fixed order: not paired,
                    // paused, waiting for key, not callable, blocked by checkCall, already
                    // dialing. payload stays null only when every check passes.
                    decide: {
                        if (!canSync) {
                            payload = "Not paired";
                        } else if (owner.paused) {
                            payload = "MorseHub is paused for this account";
                        } else if (owner.waitingForKey()) {
                            payload = "Waiting for key from MorseHub phone";
                        } else if (callCheck == null) {
                            if (!owner.callsEnabled) {
                                payload = MessageFormatter.callUnavailableText("phone_old");
                            } else {
                                payload = "Not called \u00b7 Not a callable number";
                            }
                        } else if (callCheck.blocked) {
                            payload = callCheck.message;
                        } else {
                            if (!statusById.isEmpty()) {
                                // An already pending dial request blocks a new one
                                for (Map.Entry entry : (Set<Map.Entry>) statusById.entrySet()) {
                                    String key = (String) entry.getKey();
                                    if (Intrinsics.areEqual((String) entry.getValue(), "sending")) {
                                        // Only ids whose status is "sending" and whose record kind
                                        // is "dial" block a new dial; other pending sends do not.
                                        SyncRecord record = (SyncRecord) owner.records.get(key);
                                        if (Intrinsics.areEqual(record != null ? record.key : null, "dial")) {
                                            payload = "Already asking MorseHub phone";
                                            break decide;
                                        }
                                    }
                                }
                            }
                            payload = null;
                        }
                    }
                    ViewFactory scheduler = owner.scheduler;
                    if (payload != null) {
                        CallbackRunner refused = new CallbackRunner(done, payload, 4);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(refused);
                    } else {
                        // The request carries version 1, the address and the current time in ms.
                        // encryptFor wraps it as a "dial" record, and checkNotNull throws if
                        // encryptFor returns null.
                        JSONObject dial = new JSONObject().put("v", 1).put("addr", target);
                        scheduler.getClass();
                        JSONObject dialBody = dial.put("ts", System.currentTimeMillis());
                        Intrinsics.checkNotNullExpressionValue(dialBody, "put(...)");
                        Pair encryptedItem = owner.encryptFor("dial", dialBody);
                        Intrinsics.checkNotNull(encryptedItem);
                        SyncRecord dialRecord = (SyncRecord) encryptedItem.getFirst();
                        JSONObject dialPayload = (JSONObject) encryptedItem.getSecond();
                        // The id is marked "sending" before the frame goes out, and that mark is
                        // what the loop above looks for to refuse a second dial while this one is
                        // pending.
                        statusById.put(dialRecord.id, "sending");
                        JSONObject frame = new JSONObject().put("t", "send").put("rec", dialPayload);
                        Intrinsics.checkNotNullExpressionValue(frame, "put(...)");
                        boolean sent = owner.sendFrame(frame);
                        String dialId = dialRecord.id;
                        // If sendFrame reports failure, the record is removed again and the caller
                        // gets FixedResultRunner(done, 10) instead of the delayed task.
                        if (!sent) {
                            owner.removeRecord(dialId);
                            owner.scheduleRefresh();
                            FixedResultRunner notSent = new FixedResultRunner(done, 10);
                            ViewerHub.mainHandler.post(notSent);
                        } else {
                            // Any earlier task for this id is cancelled first. The new one is kept
                            // in owner.dialTimeouts so it can be cancelled too, then runs after 3000 ms,
                            // i.e. 3 s.
                            owner.cancelDialTimeout(dialId);
                            ActionTask delayedStatusTask = new ActionTask(11, owner, dialId);
                            owner.dialTimeouts.put(dialId, delayedStatusTask);
                            ViewFactory.postDelayed(delayedStatusTask, 3000L);
                            owner.scheduleRefresh();
                            // The caller gets FixedResultRunner(done, 11) right away, before the
                            // delayed task has run.
                            FixedResultRunner asked = new FixedResultRunner(done, 11);
                            ViewerHub.mainHandler.post(asked);
                        }
                    }
                    return;
                }
                case 2: {
                    Intrinsics.checkNotNullParameter(owner, "this$0");
                    Intrinsics.checkNotNullParameter(target, "$id");
                    Intrinsics.checkNotNullParameter(done, "$done");
                    SyncRecord record = (SyncRecord) owner.records.get(target);
                    ViewFactory scheduler = owner.scheduler;
                    // A record with no seq whose status is "hold" is handled locally. Its state
                    // becomes 2, it is stored, its send is forgotten, and the caller gets
                    // FixedResultRunner(done, 8); nothing goes over the connection.
                    if (record != null && record.seq == null && Intrinsics.areEqual(owner.statusById.get(target), "hold")) {
                        record.state = 2;
                        SyncSession.storeRecords(owner, CollectionsKt.listOf(record));
                        owner.forgetSend(target);
                        owner.scheduleRefresh();
                        FixedResultRunner held = new FixedResultRunner(done, 8);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(held);
                    } else {
                        boolean cancelSent;
                        // Otherwise a cancel frame is tried only while the connection is "open".
                        // cancelSent is false both when the connection is closed and when
                        // sendFrame fails, and OwnerTask passes that flag on.
                        if (Intrinsics.areEqual(owner.connectionState, "open")) {
                            JSONObject cancelFrame = new JSONObject().put("t", "cancel").put("id", target);
                            Intrinsics.checkNotNullExpressionValue(cancelFrame, "put(...)");
                            if (owner.sendFrame(cancelFrame)) {
                                cancelSent = true;
                            } else {
                                cancelSent = false;
                            }
                        } else {
                            cancelSent = false;
                        }
                        OwnerTask ownerTask = new OwnerTask(done, cancelSent, 4);
                        scheduler.getClass();
                        ViewerHub.mainHandler.post(ownerTask);
                    }
                    return;
                }
                default: {
                    Intrinsics.checkNotNullParameter(owner, "this$0");
                    Intrinsics.checkNotNullParameter(target, "$id");
                    Intrinsics.checkNotNullParameter(done, "$done");
                    // If the item has no cached payload or no "addr", this mode returns without
                    // posting anything, so done is never called.
                    JSONObject payload = (JSONObject) owner.payloads.get(target);
                    if (payload != null) {
                        String destination = MessageFormatter.optString("addr", payload);
                        if (destination != null) {
                            // ResultHandler wraps done together with the owner and the original
                            // id, so the new dial reports to it rather than straight to done.
                            ResultHandler handler = new ResultHandler(owner, target, done);
                            MessageTask dial = new MessageTask(owner, destination, handler);
                            owner.scheduler.getClass();
                            ViewerHub.workerHandler.post(dial);
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
