package app.core;

import android.view.View;

import cc.raltador.morsehub.viewer.MediaActivity;

/**
 * Taps on the media viewer: kind 0 is the picture (zoom step), any other kind the video surface
 * (play or pause).
 */
public final class MediaClickListener implements View.OnClickListener {
    public final MediaActivity activity;
    public final int kind;

    public MediaClickListener(MediaActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MediaActivity.onPictureClick(this.activity, view);
                return;
            default:
                MediaActivity.onVideoClick(this.activity, view);
                return;
        }
    }
}
