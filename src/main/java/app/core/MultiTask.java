/*
 * Carries out one of several deferred jobs, chosen by kind, on a target and an argument fixed at
 * construction. Kinds 0 to 5 act on a sync session: clearing a sent call action, failing a
 * timed-out request or setting change, unpairing and then posting a callback, checking whether an
 * incoming ring reached this phone, and finishing an upload and then posting a result. Kind 6
 * hands a pairing result to the pairing screen. Kind 7 watches the battery for a transcription
 * worker. Any other kind streams float samples into a pipe.
 */
package app.core;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import cc.raltador.morsehub.viewer.PairActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MultiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * The arguments come in the order target, arg, kind. The caller must pass objects of the types
     * the chosen case casts to, or run fails with a ClassCastException.
     */
    public MultiTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    SyncSession session = (SyncSession) this.target;
                    PendingCallAction sent = (PendingCallAction) this.arg;
                    // The action is cleared only while it is still the session's current one, so a
                    // newer action is left alone.
                    if (session.sentAction == sent) {
                        sent.active = false;
                        session.refresh();
                    }
                    return;
                }
            case 1:
                {
                    SyncSession session = (SyncSession) this.target;
                    PendingRequest request = (PendingRequest) this.arg;
                    session.failRequest(request.id, "timeout");
                    return;
                }
            case 2:
                {
                    SyncSession session = (SyncSession) this.target;
                    Function0 done = (Function0) this.arg;
                    // Unpairing runs on this thread, and the completion callback is only posted to
                    // ViewerHub.mainHandler afterwards, so it runs after unpair has returned.
                    session.unpair("self");
                    CallbackTask task = new CallbackTask(done, 0);
                    ViewerHub.mainHandler.post(task);
                    return;
                }
            case 3:
                {
                    SyncSession session = (SyncSession) this.target;
                    SettingChange peer = (SettingChange) this.arg;
                    session.failChange(peer.id, "timeout");
                    return;
                }
            case 4:
                {
                    SyncSession session = (SyncSession) this.target;
                    RingWatch watch = (RingWatch) this.arg;
                    // Clears the session's timeout reference first, because this task is that
                    // timeout now running.
                    session.ringTimeout = null;
                    if (session.ringWatch == watch) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Gives up only if the ring was neither answered nor rejected, is not
                        // ringing here, and its deadline has passed. Otherwise checkRing runs again
                        // while this watch is still current.
                        if (!watch.answered && !watch.rejected && elapsedRealtime >= watch.deadline()
                                && !"ringing".equals(PhoneCallUtil.callState)) {
                            session.ringWatch = null;
                            session.showNotice("Call didn't reach this phone \u00b7 Caller may be in voicemail", true);
                            session.refresh();
                            return;
                        }
                    }
                    // Reached when the watch was replaced or the ring is still unresolved;
                    // checkRing runs only while this watch is still the session's current one.
                    if (session.ringWatch == watch) {
                        session.checkRing();
                    }
                    return;
                }
            case 5:
                {
                    SyncSession session = (SyncSession) this.target;
                    Function1 done = (Function1) this.arg;
                    // Clears the uploading flag and refreshes before the result is posted, so the
                    // posted callback runs after the session has left the uploading state.
                    session.uploading = false;
                    session.refresh();
                    FixedResultRunner dispatch = new FixedResultRunner(done, 13);
                    ViewerHub.mainHandler.post(dispatch);
                    return;
                }
            case 6:
                PairActivity.applyPairResult((PairResult) this.target, (PairActivity) this.arg);
                return;
            case 7:
                {
                    AtomicBoolean done = (AtomicBoolean) this.target;
                    TranscribeWorker watcher = (TranscribeWorker) this.arg;
                    // polls the battery until done, stopping once it is low and not charging
                    while (!done.get()) {
                        try {
                            // Waits timeoutMillis between checks; an interrupt ends the watch at
                            // once without reporting anything.
                            Thread.sleep(watcher.timeoutMillis);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Checks again after waking, so a job that finished during the sleep does
                        // not read the battery.
                        if (done.get()) {
                            break;
                        }
                        BatteryInfo info = (BatteryInfo) watcher.batteryProvider.invoke();
                        int percent = info.percent;
                        // Only a non-negative level below 15 while not charging counts as low. For
                        // example, 14% unplugged stops the loop, while 14% charging, 15%, or a
                        // negative percent keeps it polling.
                        if (percent < 0 || percent >= 15 || info.charging) {
                            continue;
                        }
                        // batteryLow is set before onLowBattery is called, and the loop then
                        // breaks, so one run reports low battery at most once.
                        watcher.batteryLow = true;
                        RecorderListener listener = watcher;
                        if (listener != null) {
                            listener.onLowBattery();
                        }
                        break;
                    }
                    return;
                }
            default:
                {
                    ParcelFileDescriptor pipe = (ParcelFileDescriptor) this.target;
                    float[] pcm = (float[]) this.arg;
                    // writes the samples as little-endian floats in chunks
                    try (OutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe)) {
                        // 32768 bytes hold exactly 8192 four-byte floats, the largest chunk. For
                        // example, 20000 samples go out as 8192, 8192 and 3616.
                        ByteBuffer buffer = ByteBuffer.allocate(32768).order(ByteOrder.LITTLE_ENDIAN);
                        int chunk;
                        for (int i = 0; i < pcm.length; i += chunk) {
                            chunk = Math.min(8192, pcm.length - i);
                            buffer.clear();
                            // A new float view is made for each chunk. It starts at the byte
                            // buffer's position, which clear resets to 0, and keeps its
                            // little-endian order, so the floats land at the start of
                            // buffer.array().
                            buffer.asFloatBuffer().put(pcm, i, chunk);
                            stream.write(buffer.array(), 0, chunk * 4);
                        }
                        stream.flush();
                    } catch (IOException e) {
                        // write errors are ignored
                    }
                    return;
                }
        }
    }
}
