package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Opens the call screen for a ringing call and keeps reopening it for up to 45 s (StateTask 0
 * and 1, on the main thread). CallNotifier runs on the session's worker thread, so the fields it
 * touches are volatile.
 */
public final class CallLauncher {
    public static volatile Context appContext;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // elapsedRealtime of the first launch for the current call; the poll stops 45 s after it.
    public static long callStartedAt;
    public static volatile boolean callActive;
    // True while CallActivity is resumed, so the poll does not start it again on top of itself.
    public static boolean screenVisible;
    // Key of the call the user sent away (Back, or Volume Down to silence); it is not reopened.
    public static volatile String dismissedKey;
    public static final StateTask clearTask = new StateTask(0);

    private CallLauncher() {
    }

    /**
     * A ringing call that should take the screen: one with actions that rings out loud. A quiet
     * repost (after the user acted) stops the relaunching, and a personal call takes the screen
     * only when it is posted with its full-screen intent.
     */
    public static boolean isCallCandidate(Alert a) {
        return a != null && "call".equals(a.kind) && a.acts && !a.quiet && (a.peerKey == null || a.peerKey.full);
    }

    public static void launchCallUi() {
        Context c = appContext;
        Alert a = CallNotifier.activeCall;
        if (c == null || a == null) return;
        try {
            // buildCallIntent already adds NEW_TASK, which a start from the application context needs.
            c.startActivity(CallNotifier.buildCallIntent(c, a));
        } catch (Exception e) {
            // The system may refuse a start from the background; the full-screen intent still shows.
        }
    }

    // The call ended: stop the poll and forget the dismissal, which belonged to that call.
    public static void resetCallState() {
        callActive = false;
        dismissedKey = null;
        mainHandler.removeCallbacks(clearTask);
    }
}
