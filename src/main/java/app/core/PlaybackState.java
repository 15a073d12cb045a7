package app.core;

import android.media.MediaPlayer;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

/**
 * The shared audio playback engine. At most one source plays at a time;
 * {@link #notifyListeners} fans every state change out to the registered
 * listeners. Keyed by the source string so a caller can tell whether its
 * own clip is the one playing.
 */
public abstract class PlaybackState {
    /**
     * A CopyOnWriteArrayList lets listeners be added or removed during notification; each
     * iteration sees a snapshot.
     */
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static MediaPlayer player;
    public static String currentSource;
    public static boolean active;

    public static void notifyListeners() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((Function0) it.next()).invoke();
        }
    }

    public static boolean isPlaying(String src) {
        MediaPlayer mediaPlayer;
        // True only for a non-null src equal to currentSource, when the player exists and is
        // playing or when active is false.
        return src != null && src.equals(currentSource) && (((mediaPlayer = player) != null && mediaPlayer.isPlaying()) || !active);
    }

    public static void stopPlayback() {
        // The shared fields are cleared before stop and release, so the state reads as stopped
        // even if either call throws; those exceptions are ignored.
        MediaPlayer p = player;
        player = null;
        currentSource = null;
        active = false;
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
        if (p != null) {
            try {
                p.release();
            } catch (Exception e2) {
            }
        }
        // Listeners are notified on every call, even when nothing was playing.
        notifyListeners();
    }
}
