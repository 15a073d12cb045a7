package app.core;

import android.media.MediaPlayer;

import cc.raltador.morsehub.viewer.MediaActivity;

import kotlin.jvm.functions.Function1;

/**
 * On-error listener: either stops the shared playback engine and reports a
 * message, or hands the error to {@link MediaActivity}.
 */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public PlaybackErrorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // For kind 0, target must be a Function1; for any other kind it must be a MediaActivity.
        // Otherwise the cast throws.
        switch (this.kind) {
            case 0: {
                Function1 errorSink = (Function1) this.target;
                // Playback is stopped first, so listeners already see the stopped state when the
                // message goes out.
                PlaybackState.stopPlayback();
                errorSink.invoke("Can't play audio \u00b7 Save it or Open With");
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // OnCompletionListener afterwards.
                return true;
            }
            default: {
                return MediaActivity.onVideoError((MediaActivity) this.target, player, what, extra);
            }
        }
    }
}
