package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/** The tone and the main-thread handler used to play it. */
public abstract class RingtonePlayer {
    /**
     * The handler is bound to the main looper, so posted tasks run on the main thread whichever
     * thread posts them.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** The tone currently in use. */
    public static android.media.Ringtone ringtone;
    /**
     * This is volatile so that RingtoneLoop sees changes made from other threads.
     */
    public static volatile boolean playing = false;
    public static RingtoneLoop loop;

    /** The phone's own title for the tone, or "Default" when it has none or can't be read. */
    public static String ringtoneName(android.content.Context ctx) {
        try {
            android.media.Ringtone tone = android.media.RingtoneManager.getRingtone(ctx, ringtoneUri(ctx));
            String title = tone != null ? tone.getTitle(ctx) : null;
            return title != null ? title : "Default";
        } catch (Exception e) {
            return "Default";
        }
    }

    /** Posted, so the work runs on the main thread. */
    public static void stopAlerts() {
        handler.post(new StateTask(7));
    }

    /** The 45 s limit of a ring (stopTask, run on handler): it stops now, as stopAlerts does. */
    public static void tick() {
        new StateTask(7).run();
    }

    /** The tone picked in the app's prefs; otherwise the first ringtone that is not the phone's
     *  current ringtone, falling back to the default notification sound. */
    public static android.net.Uri ringtoneUri(android.content.Context ctx) {
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("viewer_ui", android.content.Context.MODE_PRIVATE);
        String toneUri = prefs.getString("pk_tone", null);
        // A saved uri is used without checking that it still resolves.
        if (toneUri != null) {
            return android.net.Uri.parse(toneUri);
        }
        try {
            android.net.Uri systemDefault = android.media.RingtoneManager.getActualDefaultRingtoneUri(ctx, android.media.RingtoneManager.TYPE_RINGTONE);
            android.media.RingtoneManager manager = new android.media.RingtoneManager(ctx);
            manager.setType(android.media.RingtoneManager.TYPE_RINGTONE);
            android.database.Cursor cursor = manager.getCursor();
            android.net.Uri systemSet = null;
            int i = 0;
            // The cursor position and i advance together, so getRingtoneUri(i) is the row just
            // moved to. The phone's current ringtone is skipped.
            while (systemSet == null && cursor.moveToNext()) {
                android.net.Uri defaultUri = manager.getRingtoneUri(i);
                if (!java.util.Objects.equals(defaultUri, systemDefault)) {
                    systemSet = defaultUri;
                }
                i++;
            }
            // A manager made from a Context leaves its cursor to the caller.
            cursor.close();
            // This is reached when the list is empty or holds only the current ringtone.
            if (systemSet == null) {
                systemSet = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            return systemSet;
        } catch (Exception e) {
            return android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
        }
    }

    public static Vibrator vibrator;

    public static final StateTask stopTask = new StateTask(6);
}
