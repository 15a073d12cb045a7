/*
 * Runnable whose kind selects one job, reading owner, arg and ref as different types for each
 * kind. Most kinds work on a SyncSession: disconnecting, fetching attachment bytes, sending a
 * setting change, deleting records and their blobs, delivering received bytes, or handling a
 * test-call reply. The default kind saves bytes to a file from a ThreadActivity. Results for
 * callers are posted to ViewerHub.mainHandler as small runnables. Any throwable is rethrown
 * unchecked.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyIterator;
import kotlin.collections.SlidingWindowKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import model.SetupInfo;

public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run(); the constructor with typed parameters always sets 1.
     */
    public final int kind;
    /**
     * A SyncSession for kinds 0 to 5 and a ThreadActivity for the default kind.
     */
    public final Object owner;
    public final Object arg;
    public final Object ref;

    public BackgroundTask(AttachmentRef ref, SyncSession owner, Function1 arg) {
        this.kind = 1;
        this.ref = ref;
        this.owner = owner;
        this.arg = arg;
    }

    /**
     * Note the argument order: owner, arg, ref, unlike the constructor above.
     */
    public BackgroundTask(Object owner, Object arg, Object ref, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.ref = ref;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    SyncSession session = (SyncSession) this.owner;
                    Intrinsics.checkNotNullParameter(session, "this$0");
                    Function0 go = (Function0) this.ref;
                    Intrinsics.checkNotNullParameter(go, "$done");

                    // When canSync() is false, control still reaches the else branch: both frames
                    // are skipped, but the delayed follow-up is still scheduled.
                    boolean canSync = session.canSync();
                    ViewFactory scheduler = session.scheduler;
                    if (canSync && (session.socket == null || !Intrinsics.areEqual(session.connectionState, "open"))) {
                        Function1 cb = (Function1) this.arg;
                        if (cb != null) {
                            // If a callback was given, it is told through FixedResultRunner kind 7
                            // on the main thread instead of showing a toast.
                            FixedResultRunner runner = new FixedResultRunner(cb, 7);
                            scheduler.getClass();
                            ViewerHub.mainHandler.post(runner);
                        } else {
                            scheduler.getClass();
                            ViewFactory.showToast("Connect First");
                        }
                    } else {
                        if (session.canSync()) {
                            boolean hostSupportsPickup = session.hostSupportsPickup();
                            if (hostSupportsPickup) {
                                // setupBid stays null when there is no pickup state or setup, so
                                // forget is sent only when the pickup setup's bid equals this
                                // store's bid.
                                String setupBid = null;
                                Snapshot phoneState = session.pickupState;
                                if (phoneState != null) {
                                    SetupInfo setup = phoneState.setup;
                                    if (setup != null) {
                                        setupBid = setup.bid;
                                    }
                                }
                                if (Intrinsics.areEqual(setupBid, session.store.getBid())) {
                                    SyncSession.sendCommand(session, "forget", new JSONObject(), false);
                                }
                            }
                            JSONObject revoke = new JSONObject().put("t", "revoke").put("bid", session.store.getBid());
                            Intrinsics.checkNotNullExpressionValue(revoke, "put(...)");
                            session.sendFrame(revoke);
                        }
                        // After 700 ms, MultiTask kind 2 runs with go, whether or not any frames
                        // were sent.
                        MultiTask multiTask = new MultiTask(session, go, 2);
                        scheduler.getClass();
                        ViewFactory.postDelayed(multiTask, 700L);
                    }
                    return;
                }
                case 1: {
                    AttachmentRef attachmentRef = (AttachmentRef) this.ref;
                    Intrinsics.checkNotNullParameter(attachmentRef, "$ref");
                    SyncSession session = (SyncSession) this.owner;
                    Intrinsics.checkNotNullParameter(session, "this$0");
                    Function1 byteCallback = (Function1) this.arg;
                    Intrinsics.checkNotNullParameter(byteCallback, "$done");

                    // An attachment that is not ready, or that has no id, gets FixedResultRunner
                    // kind 5 at once.
                    boolean ready = attachmentRef.isReady();
                    ViewFactory scheduler = session.scheduler;

                    if (ready) {
                        String blobId = attachmentRef.id;
                        if (blobId != null) {
                            byte[] data;
                            // blobCache is guarded by its own monitor. Cached bytes are delivered
                            // at once, without a new fetch.
                            synchronized (session.blobCache) {
                                data = (byte[]) session.blobCache.get(blobId);
                            }
                            if (data != null) {
                                CallbackTask writeBytesTask = new CallbackTask(byteCallback, data, 1);
                                scheduler.getClass();
                                ViewerHub.mainHandler.post(writeBytesTask);
                                return;
                            }
                            HashMap states = session.blobStates;
                            // Blobs marked expired or failed are not fetched again; the caller
                            // gets FixedResultRunner kind 6.
                            if (!Intrinsics.areEqual(states.get(blobId), "expired") && !Intrinsics.areEqual(states.get(blobId), "failed")) {
                                // blobWaiters maps each blob id to a list of callbacks. Every
                                // caller is added, so repeated requests during a load share one
                                // fetch.
                                HashMap counters = session.blobWaiters;
                                Object callers = counters.get(blobId);
                                if (callers == null) {
                                    callers = new ArrayList<>();
                                    counters.put(blobId, callers);
                                }
                                ((Collection) callers).add(byteCallback);
                                if (Intrinsics.areEqual(states.get(blobId), "loading")) {
                                    return;
                                }
                                // The id is marked loading before it is queued, so later requests
                                // for it return early at the loading check above instead of
                                // queueing it twice.
                                states.put(blobId, "loading");
                                session.scheduleRefresh();
                                session.blobQueue.add(attachmentRef);
                                session.processQueue();
                                return;
                            }
                            FixedResultRunner callback = new FixedResultRunner(byteCallback, 6);
                            scheduler.getClass();
                            ViewerHub.mainHandler.post(callback);
                            return;
                        }
                    }

                    FixedResultRunner callback = new FixedResultRunner(byteCallback, 5);
                    scheduler.getClass();
                    ViewerHub.mainHandler.post(callback);
                    return;
                }
                case 2: {
                    final SyncSession session = (SyncSession) this.owner;
                    // For this kind, arg is the setting name and ref is the new value.
                    final String setting = (String) this.arg;
                    Object value = this.ref;
                    Intrinsics.checkNotNullParameter(session, "this$0");
                    Intrinsics.checkNotNullParameter(setting, "$set");
                    Intrinsics.checkNotNullParameter(value, "$value");

                    boolean canSync = session.canSync();
                    // Only one change can be in flight: activeRequest must be empty and the
                    // settings state must have no pending change. If any condition fails, or the
                    // value is invalid, the screen is only refreshed.
                    if (canSync && session.activeRequest == null && session.hostSupportsSettings() && session.buildSettingsState().pending == null) {
                        if (PhoneSettings.isValidValue(value, setting)) {
                            session.scheduler.getClass();
                            long now = System.currentTimeMillis();
                            JSONObject record = null;
                            try {
                                // Exceptions from buildRequest are swallowed; a null record shows
                                // the noKey notice and stops.
                                record = PhoneSettings.buildRequest(session.recordKeys, session.store.getUid(), setting, value, now);
                            } catch (Exception ignored) {
                            }
                            if (record == null) {
                                session.updateNotice(PhoneSettings.INSTANCE.errorMessage("noKey", null), 0L);
                                session.scheduleRefresh();
                                return;
                            }
                            String requestId = record.getString("id");
                            Intrinsics.checkNotNullExpressionValue(requestId, "getString(...)");
                            final SettingChange state = new SettingChange(requestId, setting, value);
                            // The timeout MultiTask kind 3 is stored on the change so it can be
                            // found later, and it fires after 10000 ms (10 s).
                            MultiTask timeout = new MultiTask(session, state, 3);
                            state.timeoutTask = timeout;
                            session.activeRequest = state;
                            session.scheduler.getClass();
                            ViewFactory.postDelayed(timeout, 10000L);

                            // Any pending notice runnable is cancelled, and the notice and target
                            // fields are cleared, before the request goes out.
                            ActionTask old = session.noticeTask;
                            if (old != null) {
                                session.scheduler.getClass();
                                ViewFactory.cancelPostedRunnable(old);
                            }
                            session.noticeTask = null;
                            session.activeTarget = null;

                            // The pset frame is sent only on an open connection. If it is not
                            // sent, completeChange ends the request at once with notLive, even
                            // though activeRequest was already set.
                            if (Intrinsics.areEqual(session.connectionState, "open")) {
                                JSONObject frame = new JSONObject().put("t", "pset").put("rec", record);
                                Intrinsics.checkNotNullExpressionValue(frame, "put(...)");
                                if (session.sendFrame(frame)) {
                                    session.scheduleRefresh();
                                    return;
                                }
                            }
                            session.completeChange(requestId, "notLive");
                            return;
                        }
                    }
                    session.scheduleRefresh();
                    return;
                }
                case 3: {
                    SyncSession syncSession = (SyncSession) this.owner;
                    String threadId = (String) this.arg;
                    List givenIds = (List) this.ref;

                    Intrinsics.checkNotNullParameter(syncSession, "this$0");
                    Intrinsics.checkNotNullParameter(givenIds, "$ids");
                    if (syncSession.canSync()) {
                        Set set;
                        // With a thread id, the target set is every record whose payload resolves
                        // to that thread, and givenIds is not used for it. Records without a
                        // payload never match.
                        if (threadId != null) {
                            Iterable values = syncSession.records.values();
                            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                            ArrayList matching = new ArrayList<>();
                            for (Object item : values) {
                                SyncRecord record = (SyncRecord) item;
                                JSONObject payload = (JSONObject) syncSession.payloads.get(record.id);
                                String recordThread;
                                if (payload != null) {
                                    recordThread = MessageFormatter.threadId(record.key, payload);
                                } else {
                                    recordThread = null;
                                }
                                if (Intrinsics.areEqual(recordThread, threadId)) {
                                    matching.add(item);
                                }
                            }
                            int size = CollectionsKt.collectionSizeOrDefault(matching, 10);
                            ArrayList recordIds = new ArrayList<>(size);
                            for (SyncRecord record : (ArrayList<SyncRecord>) matching) {
                                recordIds.add(record.id);
                            }
                            set = CollectionsKt.toSet(recordIds);
                        } else {
                            set = CollectionsKt.toSet(givenIds);
                        }

                        // Collects the blob ids to delete; the LinkedHashSet drops duplicates and
                        // keeps first-seen order.
                        LinkedHashSet ids = new LinkedHashSet<>();
                        for (SyncRecord record : (Collection<SyncRecord>) syncSession.records.values()) {
                            JSONObject payload = (JSONObject) syncSession.payloads.get(record.id);
                            if (payload == null) {
                                continue;
                            }
                            // mms and msend records in the set add the ids of their ready pics.
                            // pic records add their own id when their ref field is in the set.
                            if ((Intrinsics.areEqual(record.key, "mms") || Intrinsics.areEqual(record.key, "msend")) && set.contains(record.id)) {
                                for (AttachmentRef attachmentRef : (List<AttachmentRef>) MessageFormatter.parseAttachments(payload.optJSONArray("pics"))) {
                                    String blobId = attachmentRef.id;
                                    if (blobId == null || !attachmentRef.isReady()) {
                                        blobId = null;
                                    }
                                    if (blobId != null) {
                                        ids.add(blobId);
                                    }
                                }
                            }
                            if (Intrinsics.areEqual(record.key, "pic") && CollectionsKt.contains(set, MessageFormatter.optString("ref", payload))) {
                                AttachmentRef attachment = MessageFormatter.parseAttachment(payload.optJSONObject("pic"));
                                if (attachment != null) {
                                    if (!attachment.isReady()) {
                                        attachment = null;
                                    }
                                    if (attachment != null) {
                                        final String id = attachment.id;
                                        if (id != null) {
                                            ids.add(id);
                                        }
                                    }
                                }
                            }
                        }
                        JSONObject json = new JSONObject().put("v", 1);
                        // A thread delete writes an empty ids array plus the thread; otherwise
                        // only the first 500 given ids go into the record. With 700 given ids, the
                        // record lists 500, while blobs of all 700 are still removed below.
                        List idList = threadId != null ? CollectionsKt.emptyList() : CollectionsKt.take(givenIds, 500);
                        JSONObject withIds = json.put("ids", new JSONArray(idList));

                        syncSession.scheduler.getClass();
                        JSONObject delRecord = withIds.put("at", System.currentTimeMillis());
                        if (threadId != null) {
                            delRecord.put("thread", threadId);
                        }
                        Intrinsics.checkNotNull(delRecord);
                        // appendRecord may return null; then no frame is sent, no blobs are
                        // cleared and nothing is refreshed.
                        Pair appended = syncSession.appendRecord("del", delRecord);

                        if (appended != null) {
                            final JSONObject payload = (JSONObject) appended.getSecond();
                            // The new record is pushed right away only when a socket exists and
                            // the session is live.
                            if (syncSession.socket != null && syncSession.live) {
                                JSONObject frame = new JSONObject().put("t", "put").put("items", new JSONArray().put(payload));
                                Intrinsics.checkNotNullExpressionValue(frame, "put(...)");
                                syncSession.sendFrame(frame);
                            }
                            for (String blobId : (LinkedHashSet<String>) ids) {
                                synchronized (syncSession.blobCache) {
                                    byte[] pend = (byte[]) syncSession.blobCache.remove(blobId);
                                    if (pend != null) {
                                        // Keeps cachedBytes in step with the bytes removed from
                                        // blobCache.
                                        syncSession.cachedBytes -= (long) pend.length;
                                    }
                                }
                                // Clears the load state and failure time too, so a later request
                                // for the same id starts fresh.
                                syncSession.blobStates.remove(blobId);
                                java.util.HashMap blobFailedAt = syncSession.blobFailedAt;
                                Intrinsics.checkNotNull(blobId);
                                blobFailedAt.remove(blobId);
                            }
                            if (!ids.isEmpty()) {
                                SlidingWindowKt.checkWindowSizeStep(100, 100);
                                // Split the blob ids into chunks of 100.
                                ArrayList chunks;
                                if (ids instanceof RandomAccess && ids instanceof List) {
                                    List source = (List) ids;
                                    int size = source.size();
                                    int full = size / 100;
                                    int partial = size % 100 == 0 ? 0 : 1;
                                    chunks = new ArrayList<>(full + partial);
                                    for (int start = 0; start >= 0 && start < size; start += 100) {
                                        int count = size - start;
                                        if (100 <= count) {
                                            count = 100;
                                        }
                                        ArrayList chunk = new ArrayList<>(count);
                                        for (int offset = 0; offset < count; offset++) {
                                            chunk.add(source.get(offset + start));
                                        }
                                        chunks.add(chunk);
                                    }
                                } else {
                                    chunks = new ArrayList<>();
                                    Iterator iterator = ids.iterator();
                                    Intrinsics.checkNotNullParameter(iterator, "iterator");
                                    Iterator windows;
                                    if (!iterator.hasNext()) {
                                        windows = EmptyIterator.INSTANCE;
                                    } else {
                                        // partialWindows is true, so a short last chunk is kept:
                                        // 250 ids give chunks of 100, 100 and 50.
                                        windows = SlidingWindowKt.windowedIterator(iterator, 100, 100, true, false);
                                    }
                                    while (windows.hasNext()) {
                                        chunks.add((List) windows.next());
                                    }
                                }
                                for (List chunk : (ArrayList<List>) chunks) {
                                    // Each chunk becomes one POST to the relay's /api/blob/del
                                    // with the store token and up to 100 ids.
                                    String body = new JSONObject().put("token", syncSession.store.getToken())
                                            .put("ids", new JSONArray(chunk)).toString();
                                    Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
                                    // An exception while building or enqueuing one chunk, such as
                                    // url() rejecting the relay address, is swallowed so the
                                    // remaining chunks are still sent; network failures are also
                                    // ignored in onFailure.
                                    try {
                                        OkHttpClient client = syncSession.httpClient;
                                        Request.Builder builder = new Request.Builder();
                                        builder.url(syncSession.store.getRelay() + "/api/blob/del");
                                        builder.method("POST", RequestBody.create(body, MediaType.get("application/json")));
                                        Request request = builder.build();
                                        client.getClass();
                                        // The reply is not read, only closed, so its connection
                                        // goes back to the pool.
                                        client.newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, java.io.IOException e) {
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) {
                                                response.close();
                                            }
                                        });
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // A thread delete also forgets the thread's notification state.
                            if (threadId != null) {
                                syncSession.notifiedThreads.remove(threadId);
                                syncSession.scheduler.getClass();
                                ViewFactory.forgetThread(threadId);
                            }
                            syncSession.scheduleRefresh();
                        }
                    }
                    return;
                }
                case 4: {
                    SyncSession syncSession = (SyncSession) this.owner;
                    Intrinsics.checkNotNullParameter(syncSession, "this$0");
                    AttachmentRef attachmentRef = (AttachmentRef) this.arg;
                    Intrinsics.checkNotNullParameter(attachmentRef, "$ref");
                    // Delivers the bytes as a status-200 result through the same onReceive path.
                    syncSession.onReceive(attachmentRef, (byte[]) this.ref, 200, true);
                    return;
                }
                case 5: {
                    SyncSession syncSession = (SyncSession) this.owner;
                    Intrinsics.checkNotNullParameter(syncSession, "this$0");
                    TestCallState tr = (TestCallState) this.arg;
                    Intrinsics.checkNotNullParameter(tr, "$tr");
                    NamedFlag namedFlag = (NamedFlag) this.ref;
                    Intrinsics.checkNotNullParameter(namedFlag, "$res");

                    // A reply is ignored unless it belongs to the current test call and that call
                    // is still calling.
                    if (syncSession.testCall == tr && Intrinsics.areEqual(tr.state, "calling")) {
                        // On success, the call moves to watch, and a TestCallTimeout kind 2 fires
                        // after 60000 ms (60 s); it is kept in tr.callback.
                        if (namedFlag.enabled) {
                            tr.state = "watch";
                            TestCallTimeout expireTask = new TestCallTimeout(syncSession, tr, 2);
                            syncSession.scheduler.getClass();
                            ViewFactory.postDelayed(expireTask, 60000L);
                            tr.callback = expireTask;
                            syncSession.scheduleRefresh();
                        } else {
                            // Maps the reply's name to a message: noself and blob share one
                            // message, used and ticket share another, and a null or unknown name
                            // gets the generic message.
                            String name = namedFlag.name;
                            String message;
                            if (name != null) {
                                switch (name) {
                                    case "noself":
                                    case "blob":
                                        message = PickupSchedule.INSTANCE.messageFor("noself", "another phone");
                                        break;
                                    case "busy":
                                        message = "Test line is busy \u00b7 Retry in a few minutes";
                                        break;
                                    case "used":
                                    case "ticket":
                                        message = "That test ran out \u00b7 Retry";
                                        break;
                                    case "number":
                                        message = "Test line calls US and Canada numbers only";
                                        break;
                                    case "cap":
                                        message = "Too many tests today \u00b7 Retry tomorrow";
                                        break;
                                    default:
                                        message = "Test line is unavailable \u00b7 Retry later";
                                        break;
                                }
                            } else {
                                message = "Test line is unavailable \u00b7 Retry later";
                            }
                            syncSession.reportBetaSeen(message, "service", false);
                            syncSession.scheduleRefresh();
                        }
                    }
                    return;
                }
                default: {
                    // For this kind, owner is the activity, arg holds the file bytes and ref
                    // describes the attachment.
                    ThreadActivity activity = (ThreadActivity) this.owner;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    byte[] bytes = (byte[]) this.arg;
                    Intrinsics.checkNotNullParameter(bytes, "$b");
                    AttachmentRef attachment = (AttachmentRef) this.ref;
                    Intrinsics.checkNotNullParameter(attachment, "$r");

                    String extension = attachment.getExtension();
                    // saveFile returns a message to show, or null when there is nothing to report.
                    String message = MediaSaver.saveFile(activity, bytes, attachment.mime, extension);
                    if (message != null) {
                        activity.toast(message);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Catching Throwable covers checked exceptions such as JSONException, which run()
            // cannot declare.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // return type only lets call sites write throw.
        throw (T) thrown;
    }
}
