package app.core;

import android.media.MediaPlayer;

/**
 * On-completion listener for the shared playback engine: stops and releases
 * playback as soon as the audio finishes.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer player) {
        // Stops and releases the shared player and notifies its listeners, so the finished
        // instance is never reused.
        PlaybackState.stopPlayback();
    }
}
