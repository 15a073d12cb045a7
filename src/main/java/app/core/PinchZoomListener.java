/*
 * Applies pinch gestures to the media viewer's image by scaling its image matrix around the
 * gesture's focus point, with the activity's zoom field holding the running total. Each step is
 * capped so the total never goes above 4. The activity then keeps the image in bounds and
 * refreshes its note text with the hint.
 */
package app.core;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.TextView;
import cc.raltador.morsehub.viewer.MediaActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/// Pinch zoom for the media viewer, capped at 4x.
public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final MediaActivity activity;

    public PinchZoomListener(MediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector d) {
        Intrinsics.checkNotNullParameter(d, "d");
        MediaActivity a = this.activity;
        // Example: at zoom 3.5, a step of 1.25 would give 4.375, so next is 4 and the applied
        // factor is 4/3.5 ≈ 1.143.
        float next = RangesKt.coerceAtMost(d.getScaleFactor() * a.zoom, 4.0f);
        float factor = next / a.zoom;
        // At the cap the factor is exactly 1, so nothing changes; returning true still marks the
        // event as handled.
        if (factor == 1.0f) return true;
        ImageView imageView = a.image;
        if (imageView != null) {
            Matrix base = imageView.getImageMatrix();
            // The current matrix is copied and the new scale is post-applied around the focus
            // point, so earlier zoom and pan are kept.
            Matrix matrix = new Matrix(base);
            matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
            ImageView current = a.image;
            if (current != null) {
                current.setImageMatrix(matrix);
                a.zoom = next;
                a.keepInside();
                TextView textView = a.note;
                if (textView != null) {
                    textView.setText(a.hint());
                    return true;
                }
                // These throws are the Kotlin lateinit checks for reading the note or image view
                // before it was set.
                Intrinsics.throwUninitializedPropertyAccessException("note");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("image");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("image");
        throw null;
    }
}
