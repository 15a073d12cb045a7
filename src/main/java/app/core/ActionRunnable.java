/*
 * Runs one of fifteen jobs, chosen by kind, on a target object whose type depends on the kind. The
 * jobs include fitting a label's text, adjusting focus and scroll, starting a ringtone and
 * vibration, deleting a file, dismissing a note banner, loading cached transcripts, running a
 * transcription worker loop and starting a voice model download. Kinds 0 to 13 each cast target to
 * their own type, and any other kind treats target as a relay address string. Several jobs read
 * and write static state held elsewhere, such as RingtonePlayer, NoteBanner and
 * VoiceManager.modelRef. Kind 11 loops until a call inside it throws, so it needs a thread of its
 * own.
 */
package app.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.CallActivity;
import cc.raltador.morsehub.viewer.CallsActivity;
import cc.raltador.morsehub.viewer.MediaActivity;
import cc.raltador.morsehub.viewer.ScanActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;
import app.widgets.DialogItemList;

import java.io.File;
import java.lang.ref.Reference;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Payload for the chosen branch, cast to that branch's type when run; a mismatched type fails
     * with ClassCastException.
     */
    public final Object target;
    /**
     * Selects the branch in run(); values outside 0 to 13 fall through to the download branch.
     */
    public final int kind;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            String out;
            switch (this.kind) {
                case 0: {
                    TextView textView = (TextView) target;
                    Intrinsics.checkNotNullParameter(textView, "$m");
                    String text = textView.getText().toString();
                    // Usable width inside the compound paddings, less 2 px of slack; for a 300 px
                    // view with 10 px paddings on each side this is 278.
                    float avail = (float) ((textView.getWidth() - textView.getCompoundPaddingLeft()) - textView.getCompoundPaddingRight()) - 2.0f;
                    DispatchFunction dispatchFunction = new DispatchFunction(0, textView);
                    Intrinsics.checkNotNullParameter(text, "text");
                    // Text without the " · " separator is left as is, and so is any view without a
                    // positive width, such as one not yet laid out.
                    if (!StringsKt.contains(text, " · ", false) || avail <= 0.0f) {
                        out = text;
                    } else {
                        // Each line is fitted on its own by WordFitter against avail, and the
                        // lines are joined back with newlines; the limit of -1 means the "..."
                        // truncation marker is never used.
                        out = CollectionsKt.joinToString(StringsKt.split(text, new String[]{"\n"}, false, 0), "\n", "", "", -1, "...",
                                new WordFitter(avail, dispatchFunction));
                    }
                    // setText is only called when fitting changed something, so an unchanged label
                    // is not set again.
                    if (!out.equals(text)) {
                        textView.setText(out);
                        break;
                    }
                    break;
                }
                case 1:
                    CallActivity.onNoCallTimeout((CallActivity) this.target);
                    break;
                case 2: {
                    CallsActivity callsActivity = (CallsActivity) this.target;
                    Intrinsics.checkNotNullParameter(callsActivity, "this$0");
                    View list = callsActivity.list;
                    if (list == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                    // Focus moves to the list only if the list already holds focus or no view in
                    // the window does, so focus held by another view is not taken away.
                    if (list.hasFocus() || callsActivity.getWindow().getDecorView().findFocus() == null) {
                        View listView = callsActivity.list;
                        if (listView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("list");
                            throw null;
                        }
                        listView.requestFocusFromTouch();
                    }
                    return;
                }
                case 3: {
                    DialogItemList itemList = (DialogItemList) this.target;
                    Intrinsics.checkNotNullParameter(itemList, "this$0");
                    itemList.update(0, null, false);
                    break;
                }
                case 4: {
                    HubActivity activity = (HubActivity) this.target;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    // A finishing activity is skipped, so no render runs on a screen that is
                    // closing.
                    if (!activity.isFinishing()) {
                        activity.render(ViewerHub.getStore());
                    }
                    break;
                }
                case 5:
                    MediaActivity.fitShownPicture((MediaActivity) this.target);
                    break;
                case 6: {
                    File file = (File) this.target;
                    Intrinsics.checkNotNullParameter(file, "$f");
                    try {
                        // Best effort: the boolean result and any exception from delete are
                        // ignored.
                        file.delete();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                case 7: {
                    View row = (View) this.target;
                    Intrinsics.checkNotNullParameter(row, "$row");
                    Reference reference = NoteBanner.noteRef;
                    // The banner is dismissed only while the note view held through noteRef is
                    // this row, so a late run for an older row leaves a newer banner showing.
                    if ((reference != null ? (View) reference.get() : null) == row) {
                        NoteBanner.dismiss();
                        return;
                    }
                    return;
                }
                case 8: {
                    Context context = (Context) this.target;
                    Intrinsics.checkNotNullParameter(context, "$ctx");
                    // The playing flag turns a second run into a no-op while a ring is active.
                    if (RingtonePlayer.playing) {
                        return;
                    }
                    RingtonePlayer.playing = true;
                    // The stop task is posted for 45 000 ms later, before any sound or vibration
                    // starts.
                    RingtonePlayer.handler.postDelayed(RingtonePlayer.stopTask, 45000L);
                    AudioManager audioManager = context.getSystemService(AudioManager.class);
                    // Without an AudioManager, normal mode is assumed.
                    int mode = AudioManager.RINGER_MODE_NORMAL;
                    if (audioManager != null)
                        mode = audioManager.getRingerMode();
                    // Silent mode gives neither vibration nor sound, vibrate mode gives vibration
                    // only, and normal mode gives both.
                    if (mode != AudioManager.RINGER_MODE_SILENT) {
                        Vibrator vibrator = context.getSystemService(Vibrator.class);
                        if (vibrator != null) {
                            try {
                                // Waveform with repeat index 0: no delay, 800 ms on, 800 ms off,
                                // repeated until cancelled; a throw here only skips the vibration.
                                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 800}, 0));
                            } catch (Exception e) { }
                        } else
                            vibrator = null;
                        // Kept in shared state; it is null when the system has no vibrator
                        // service.
                        RingtonePlayer.vibrator = vibrator;
                    }
                    if (mode == AudioManager.RINGER_MODE_NORMAL) {
                        Ringtone ringtone;
                        try {
                            // A lookup that throws is treated the same as no ringtone, so nothing
                            // plays.
                            ringtone = RingtoneManager.getRingtone(context, RingtonePlayer.ringtoneUri(context));
                        } catch (Exception e) {
                            ringtone = null;
                        }
                        if (ringtone != null) {
                            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                            ringtone.setAudioAttributes(attributes);
                            // From API 28 the ringtone loops by itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                RingtoneHelper.enableLooping(ringtone);
                            try {
                                ringtone.play();
                            } catch (Exception e) { }
                            // Stored even if play threw.
                            RingtonePlayer.ringtone = ringtone;
                            // Before API 28 a RingtoneLoop is posted after 1000 ms instead and
                            // kept in RingtonePlayer.loop.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                RingtoneLoop ringtoneLoop = new RingtoneLoop();
                                RingtonePlayer.loop = ringtoneLoop;
                                RingtonePlayer.handler.postDelayed(ringtoneLoop, 1000L);
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    StickyListView stickyListView = (StickyListView) this.target;
                    Intrinsics.checkNotNullParameter(stickyListView, "this$0");
                    Adapter adapter = stickyListView.getAdapter();
                    // A missing adapter counts as an empty list.
                    int count = adapter != null ? adapter.getCount() : 0;
                    // Only acts when the list has children and the last adapter item is among
                    // them.
                    if (count > 0 && stickyListView.getChildCount() != 0 && stickyListView.getFirstVisiblePosition() + stickyListView.getChildCount() >= count) {
                        View lastChild = stickyListView.getChildAt(stickyListView.getChildCount() - 1);
                        int viewportBottom = (stickyListView.getHeight() - stickyListView.getListPaddingBottom());
                        // Overflow means more than 1 px past the bottom of the padded viewport;
                        // for a 1000 px list with 20 px bottom padding the limit is 981.
                        if (lastChild.getBottom() > viewportBottom + 1)
                            stickyListView.setSelectionFromTop(count - 1, (viewportBottom - lastChild.getHeight()) - stickyListView.getListPaddingTop());
                        return;
                    } else
                        return;
                }
                case 10:
                    ScanActivity.showSlowScanHint((ScanActivity) this.target);
                    break;
                case 11: {
                    TranscribeWorker transcribeWorker = (TranscribeWorker) this.target;
                    Intrinsics.checkNotNullParameter(transcribeWorker, "this$0");
                    try {
                        // A failure to set the priority is ignored.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) { }
                    // Runs without end on this thread; each pass handles one step and then waits
                    // as that step's status asks.
                    do {
                        TranscribeStep status;
                        try {
                            status = transcribeWorker.processNext();
                        } catch (Throwable t) {
                            // A throwing step is logged and then treated as WAIT_BATTERY with
                            // retryPending set.
                            ErrorLogger.INSTANCE.log("transcriber loop", t);
                            transcribeWorker.retryPending = true;
                            status = TranscribeStep.WAIT_BATTERY;
                        }
                        switch (status.ordinal()) {
                            case 0: {
                                transcribeWorker.closeEngine();
                                // After the engine is closed, the loop waits only when the queue
                                // is empty; otherwise it takes the next step at once.
                                if (transcribeWorker.queue.peek() == null) {
                                    transcribeWorker.awaitWake(0L);
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                transcribeWorker.closeEngine();
                                // After a failed step the retry waits a fixed 30 seconds
                                long delayMs = 30000L;
                                // Without retryPending the wait follows the status: ordinal 2
                                // waits 600 000 ms, and ordinal 1 backs off by the count of open
                                // failures.
                                if (!transcribeWorker.retryPending) {
                                    int openFailures = transcribeWorker.openFailures;
                                    switch (status.ordinal()) {
                                        case 0:
                                            delayMs = 0L;
                                            break;
                                        case 1:
                                            if (openFailures > 0) {
                                                int shift = openFailures - 1;
                                                if (shift > 5) {
                                                    shift = 5;
                                                }
                                                // Doubles from 30 s for each earlier open failure,
                                                // with the shift capped at 5 and the result at 600
                                                // 000 ms: 1 failure gives 30 000, 3 give 120 000, 5
                                                // give 480 000, and 6 or more give 960 000, which is
                                                // capped to 600 000.
                                                delayMs = Math.min(600000L, 30000L << shift);
                                                break;
                                            } else {
                                                // With no recorded open failures the longest wait is
                                                // used.
                                                delayMs = 600000L;
                                                break;
                                            }
                                        case 2:
                                            delayMs = 600000L;
                                            break;
                                        default:
                                            delayMs = 0L;
                                            break;
                                    }
                                }
                                transcribeWorker.awaitWake(delayMs);
                                // Cleared only after the wait, so the next pass picks its delay
                                // from its own status.
                                transcribeWorker.retryPending = false;
                                break;
                            }
                        }
                    } while (true);
                }
                case 12: {
                    TranscriptCache transcriptCache = (TranscriptCache) this.target;
                    Intrinsics.checkNotNullParameter(transcriptCache, "this$0");
                    // list() returns null when dir is not a readable directory, and then nothing
                    // loads.
                    String[] list = transcriptCache.dir.list();
                    if (list != null) {
                        for (String name : list) {
                            Intrinsics.checkNotNull(name);
                            if (name.endsWith(".txt")) {
                                // Each .txt file is loaded under its name without the suffix, so
                                // a1.txt loads as a1.
                                transcriptCache.load(StringsKt.removeSuffix(name, ".txt"));
                            }
                        }
                        return;
                    } else
                        return;
                }
                case 13: {
                    AppState appState = (AppState) this.target;
                    Intrinsics.checkNotNullParameter(appState, "$s");
                    try {
                        // Failures are logged instead of thrown, so the exception does not leave
                        // run().
                        VoiceManager.refreshDownloads(appState);
                        return;
                    } catch (Throwable t2) {
                        ErrorLogger.INSTANCE.log("voice sweep", t2);
                        return;
                    }
                }
                default: {
                    String relay = (String) this.target;
                    Intrinsics.checkNotNullParameter(relay, "$relay");
                    // modelRef must be set before this runs; otherwise an uninitialized property
                    // error is thrown.
                    ModelDownloader modelDownloader = VoiceManager.modelRef;
                    if (modelDownloader == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("modelRef");
                        throw null;
                    }
                    // Deadline three seconds ahead, in System.nanoTime units.
                    long deadline = System.nanoTime() + 3000000000L;
                    // Wait up to three seconds while a running request is being cancelled
                    while (!modelDownloader.started.compareAndSet(false, true)) {
                        // Gives up at once if another download holds the flag and is not being
                        // cancelled, or once the deadline passes; otherwise it polls every 20 ms.
                        if (!modelDownloader.cancelled || System.nanoTime() > deadline) {
                            return;
                        }
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            // An interrupt also abandons the start.
                            return;
                        }
                    }
                    try {
                        // With started held, the cancel flag left by a previous run is cleared
                        // before this attempt.
                        modelDownloader.cancelled = false;
                        long partial = modelDownloader.partialSize();
                        long expected = modelDownloader.expectedBytes;
                        // A partial file is resumed only if its size lies in 1..expected: 500 of
                        // 1000 bytes resumes at 500, while 0 or 1200 bytes restarts at 0.
                        if (!(1 <= partial && partial <= expected)) {
                            partial = 0;
                        }
                        modelDownloader.setState(new Downloading(partial, expected));
                        JSONObject config;
                        try {
                            OkHttpClient httpClient = modelDownloader.client;
                            Request.Builder builder = new Request.Builder();
                            // Trailing slashes are trimmed, so a relay ending in '/' still yields
                            // a single slash before api/config.
                            builder.url(StringsKt.trimEnd(relay, '/') + "/api/config");
                            Request request = builder.build();
                            httpClient.getClass();
                            // execute() blocks this thread until the response arrives or fails.
                            Response response = httpClient.newCall(request).execute();
                            JSONObject parsed;
                            try {
                                ResponseBody body;
                                // A non-success status gives a null config, and a missing body
                                // parses as an empty JSON object.
                                parsed = !response.isSuccessful() ? null : new JSONObject((body = response.body()) != null ? body.string() : "{}");
                            } catch (Throwable t) {
                                // The response is closed on every path, and the parse error is
                                // passed along so closeFinally can attach any close failure.
                                CloseableKt.closeFinally(response, t);
                                throw t;
                            }
                            CloseableKt.closeFinally(response, null);
                            config = parsed;
                        } catch (Exception e2) {
                            // Network and JSON errors both end as a null config.
                            config = null;
                        }
                        // A cancel during the fetch wins over both outcomes and returns the state
                        // to Idle.
                        if (modelDownloader.cancelled) {
                            modelDownloader.setState(Idle.INSTANCE);
                        } else if (config == null) {
                            modelDownloader.setState(new Failed(DownloadError.NETWORK));
                        } else {
                            Pair parseOffer = modelDownloader.parseOffer(relay, config);
                            VoiceOffer offer = (VoiceOffer) parseOffer.getFirst();
                            DownloadError reason = (DownloadError) parseOffer.getSecond();
                            if (offer == null) {
                                // parseOffer gives either an offer or a reason; a null offer
                                // without a reason is reported as BAD_OFFER.
                                modelDownloader.setState(new Failed(reason == null ? DownloadError.BAD_OFFER : reason));
                            } else {
                                modelDownloader.startDownload(offer, true);
                            }
                        }
                        // started is released here on success and below on any throw, so the next
                        // start is not blocked.
                        modelDownloader.started.set(false);
                    } catch (Throwable th) {
                        modelDownloader.started.set(false);
                        throw th;
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // Any throwable, checked ones included, leaves run() unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
