package app.core;

import android.view.ScaleGestureDetector;
import cc.raltador.morsehub.viewer.MediaActivity;
import h.Unit;
import s.Function0;
import t.Lambda;

public final class MediaMenuAction extends Lambda implements Function0 {
    public final int kind;
    public final MediaActivity activity;

    public MediaMenuAction(MediaActivity mediaActivity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = mediaActivity;
    }

    /**
     * Kinds 0 to 2 run a viewer action and return Unit. Any other kind returns a new pinch-zoom
     * detector for the activity.
     */
    @Override // s.Function0
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return Unit.c;
            case 1:
                this.activity.save();
                return Unit.c;
            case 2:
                this.activity.openWith();
                return Unit.c;
            default:
                return new ScaleGestureDetector(this.activity, new PinchZoomListener(this.activity));
        }
    }
}
