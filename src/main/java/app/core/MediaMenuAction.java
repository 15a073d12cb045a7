/*
 * Single Function0 class whose kind picks a media viewer action: 0 finishes the activity, 1 calls
 * save, 2 calls openWith, and any other value builds a ScaleGestureDetector wired to a
 * PinchZoomListener.
 */
package app.core;

import android.view.ScaleGestureDetector;
import cc.raltador.morsehub.viewer.MediaActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MediaMenuAction extends Lambda implements Function0 {
    public final int kind;
    public final MediaActivity activity;

    public MediaMenuAction(MediaActivity mediaActivity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = mediaActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return Unit.INSTANCE;
            case 1:
                this.activity.save();
                return Unit.INSTANCE;
            case 2:
                this.activity.openWith();
                return Unit.INSTANCE;
            default:
                // Unlike the other cases, this returns the new detector instead of Unit, so the
                // caller gets the gesture detector as the lambda's value; every kind above 2 lands
                // here.
                return new ScaleGestureDetector(this.activity, new PinchZoomListener(this.activity));
        }
    }
}
