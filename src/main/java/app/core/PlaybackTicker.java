package app.core;

import android.media.MediaPlayer;

import cc.raltador.morsehub.viewer.MediaActivity;

/** Shows "position / duration" in the note row, with " · Paused" while not
    playing, and repeats every 500ms until the player is gone. */
public final class PlaybackTicker implements Runnable {
    public final MediaActivity activity;

    public PlaybackTicker(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Returning without reposting ends the loop once the activity's player is cleared.
        MediaPlayer p = activity.player;
        if (p == null) return;
        // Player calls can throw in a released or unprepared state; the tick still reschedules.
        try {
            activity.note.setText(ViewFactory.formatDuration(p.getCurrentPosition())
                    + " / " + ViewFactory.formatDuration(p.getDuration())
                    + (p.isPlaying() ? "" : " \u00b7 Paused"));
        }
        catch (Exception ignored) {}
        activity.main.postDelayed(this, 500);
    }
}
