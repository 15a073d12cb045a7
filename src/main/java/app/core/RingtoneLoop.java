/*
 * A self-rescheduling task on RingtonePlayer's handler that restarts the shared tone whenever it
 * has stopped while the playing flag is set.
 */
package app.core;

import android.media.Ringtone;

/** Restarts the ringtone once a second while it should be playing. */
public final class RingtoneLoop implements Runnable {
    public RingtoneLoop() {
    }

    @Override
    public final void run() {
        if (RingtonePlayer.playing) {
            Ringtone current = RingtonePlayer.ringtone;
            if (current != null && !current.isPlaying()) {
                try {
                    Ringtone tone = RingtonePlayer.ringtone;
                    if (tone != null) {
                        tone.play();
                    }
                } catch (Exception e) {
                }
            }
            // Clearing playing ends the loop at its next run.
            RingtonePlayer.handler.postDelayed(this, 1000L);
        }
    }
}
