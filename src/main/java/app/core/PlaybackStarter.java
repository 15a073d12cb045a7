/*
 * Starts a prepared player, setting PlaybackState.active first so that listeners notified
 * afterwards see playback as active.
 */
package app.core;

import android.media.MediaPlayer;

public final class PlaybackStarter implements MediaPlayer.OnPreparedListener {
	public void onPrepared(MediaPlayer mp) {
		PlaybackState.active = true;
		mp.start();
		PlaybackState.notifyListeners();
	}
}
