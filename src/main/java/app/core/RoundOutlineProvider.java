package app.core;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import kotlin.jvm.internal.Intrinsics;

/// Clips a view to a rounded rectangle with the given corner radius.
public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final float radius;

    public RoundOutlineProvider(float radius) {
        this.radius = radius;
    }

    /**
     * The outline spans the view's current bounds; radius is in pixels, as Outline.setRoundRect
     * expects.
     */
    @Override
    public final void getOutline(View v, Outline o) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(o, "o");
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
    }
}
