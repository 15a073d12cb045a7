package app.core;

import android.media.Ringtone;

public abstract class RingtoneHelper {
    /**
     * ringtone must be non-null. Ringtone.setLooping exists only from API 28.
     */
    public static void enableLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
