package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Call and ringtone housekeeping chosen by kind. Kind 0 is the 1 s poll that kind 1 starts.
 */
public final class StateTask implements Runnable {
    public final int kind;

    public StateTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {

            case 0: {
                Alert incoming = CallNotifier.activeCall;

                final Context c = CallLauncher.appContext;

                // stop polling once the call is gone or older than 45 s
                if (incoming == null || c == null || SystemClock.elapsedRealtime() - CallLauncher.callStartedAt > 45000L) {
                    CallLauncher.callActive = false;
                } else {
                    // If the power or audio state cannot be read, the defaults are an interactive
                    // screen and mode 0 (normal).
                    boolean interactive = true;
                    try {
                        PowerManager manager = c.getSystemService(PowerManager.class);
                        if (manager != null) interactive = manager.isInteractive();
                    } catch (Exception e) {
                        interactive = true;
                    }

                    int mode = 0;
                    try {
                        AudioManager audioManager = c.getSystemService(AudioManager.class);
                        if (audioManager != null) mode = audioManager.getMode();
                    } catch (Exception e) {
                        mode = 0;
                    }
                    String currentState = PhoneCallUtil.callState;
                    boolean active = false;
                    // A ringtone, in-call or in-communication audio mode, or a phone state of
                    // ringing or offhook, counts as a call already in progress.
                    if (mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || Intrinsics.areEqual(currentState, "ringing") || Intrinsics.areEqual(currentState, "offhook")) {
                        active = true;
                    }
                    if (active) {
                        Alert nativeCall = CallNotifier.activeCall;
                        if (nativeCall != null && nativeCall.peerKey == null && !Intrinsics.areEqual(CallNotifier.activeCallKey, nativeCall.key)) {
                            CallNotifier.cancelCall(c);
                        }
                    }

                    final AppState appState = ViewerHub.getStore();
                    boolean screenShown = CallLauncher.screenVisible;

                    final String dismissedKey = CallLauncher.dismissedKey;
                    Intrinsics.checkNotNullParameter(appState, "s");

                    // The call UI launches only for a candidate that is not yet handled, on an
                    // interactive screen with no phone call in progress, that is not the dismissed
                    // key, whose call state is "ringing", and while no call moves here.
                    if (CallLauncher.isCallCandidate(incoming) && !screenShown && interactive && !active && !Intrinsics.areEqual(incoming.key, dismissedKey)) {
                        HostCall call = appState.call;

                        String status = call != null ? call.state : null;
                        if (Intrinsics.areEqual(status, "ringing")) {
                            if (appState.movingText == null) CallLauncher.launchCallUi();
                        }
                    }
                    final android.os.Handler handler = CallLauncher.mainHandler;
                    StateTask clear = CallLauncher.clearTask;
                    // Removing first keeps exactly one pending clearTask, rescheduled 1000 ms
                    // ahead.
                    handler.removeCallbacks(clear);
                    handler.postDelayed(clear, 1000L);
                }
                return;
            }

            case 1: {
                // The start time is stamped only on the first activation, so repeated triggers do
                // not extend the 45 s window.
                boolean wasActive = CallLauncher.callActive;
                if (!wasActive) {
                    CallLauncher.callActive = true;
                    CallLauncher.callStartedAt = SystemClock.elapsedRealtime();
                }
                boolean handled = CallLauncher.screenVisible;
                if (!handled) {
                    CallLauncher.launchCallUi();
                }
                final android.os.Handler handler = CallLauncher.mainHandler;
                StateTask clear = CallLauncher.clearTask;
                handler.removeCallbacks(clear);
                handler.postDelayed(clear, 1000L);
                break;
            }

            case 2: {
                Context app = ViewerHub.appContext;
                if (app == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }

                // The listener is registered once. A SecurityException
                // leaves stateListener null, so a later run tries again.
                if (PhoneCallUtil.stateListener == null && PhoneCallUtil.hasPermission(app, "android.permission.READ_PHONE_STATE")) {
                    TelephonyManager manager = app.getSystemService(TelephonyManager.class);
                    if (manager != null) {
                        CallStateListener listener = new CallStateListener();
                        try {
                            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                            PhoneCallUtil.stateListener = listener;
                        } catch (SecurityException se) {
                        }
                    }
                }
                break;
            }

            case 3: {
                Context app = ViewerHub.appContext;
                if (app == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }

                MediaSaver.deleteOldOpenFiles(app);
                Context cacheContext = ViewerHub.appContext;
                if (cacheContext == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }

                // Deletes every entry in the "cam" cache directory and ignores failures. listFiles
                // returns null when the directory is missing or unreadable.
                File camDir = MediaSaver.cacheSubdir(cacheContext, "cam");
                File[] files = camDir.listFiles();
                if (files != null) {
                    File[] fileArr = files;
                    int idx = 0;
                    int length = fileArr.length;
                    while (idx < length) {
                        File file = fileArr[idx];
                        file.delete();
                        idx++;
                    }
                }
                break;
            }
            case 4: {
                // Each new state carries the host's vote on who transcribes voice notes.
                VoiceManager.applyTranscription(ViewerHub.getStore().voiceTr);
                // CopyOnWriteArrayList iterates a snapshot, so listeners added or removed during
                // invoke do not affect this pass.
                CopyOnWriteArrayList<Function0> copy = ViewerHub.listeners;
                for (Function0 listener : copy) {
                    listener.invoke();
                }
                break;
            }
            case 5: {
                PlaybackState.stopPlayback();
                break;
            }
            case 6: {
                RingtonePlayer.tick();
                break;
            }

            // Stops ringing. Each stop runs in its own try, and the fields are cleared even if
            // stop or cancel throws.
            default: {
                RingtonePlayer.playing = false;
                final android.os.Handler handler = RingtonePlayer.handler;

                handler.removeCallbacks(RingtonePlayer.stopTask);
                RingtoneLoop loop = RingtonePlayer.loop;
                if (loop != null) handler.removeCallbacks(loop);
                RingtonePlayer.loop = null;
                try {
                    android.media.Ringtone t = RingtonePlayer.ringtone;
                    if (t != null) t.stop();
                } catch (Exception e) {
                }
                RingtonePlayer.ringtone = null;
                try {
                    android.os.Vibrator v = RingtonePlayer.vibrator;
                    if (v != null) v.cancel();
                } catch (Exception e) {
                }
                RingtonePlayer.vibrator = null;
            }
        }
    }
}
