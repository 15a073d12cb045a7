/*
 * Drawable that paints a filled circle, using activeColor when the view state is checked and
 * inactiveColor otherwise, at reduced alpha when disabled. onStateChange reads the checked and
 * enabled flags from the state set, stores them and asks for a redraw only when either flag
 * changed. draw then reads those flags each time it paints. The intrinsic size is the width and
 * height given to the constructor.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class StatusDot extends Drawable {
    public final int activeColor;
    public final int height;
    public final Paint paint;
    public final int width;
    public final int inactiveColor;
    /**
     * Starts true so the dot draws at full alpha before the first state change; checked starts
     * false.
     */
    public boolean enabled;
    public boolean checked;

    public StatusDot(int active, int inactive, int width, int height) {
        super();
        this.activeColor = active;
        this.inactiveColor = inactive;
        this.width = width;
        this.height = height;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.enabled = true;
    }

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.checked ? this.activeColor : this.inactiveColor);
        // 115 of 255 is about 45% opacity for the disabled look.
        paint.setAlpha(this.enabled ? 255 : 115);
        // The radius is half the smallest of width and the two bounds sides. For example, width 24
        // in 40x30 bounds gives 12, so the circle never spills outside the bounds; height plays no
        // part.
        canvas.drawCircle(
                bounds.exactCenterX(),
                bounds.exactCenterY(),
                Math.min(this.width, Math.min(bounds.width(), bounds.height())) / 2.0F,
                paint
        );
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public final int getOpacity() {
        // The circle leaves its corners transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final boolean onStateChange(int[] stateSet) {
        Intrinsics.checkNotNullParameter(stateSet, "state");
        boolean checkedNow = ArraysKt.contains(stateSet, android.R.attr.state_checked);
        boolean enabledNow = ArraysKt.contains(stateSet, android.R.attr.state_enabled);
        // Returning false tells the framework nothing changed, so no redraw is requested.
        if (checkedNow == this.checked && enabledNow == this.enabled) {
            return false;
        }
        this.checked = checkedNow;
        this.enabled = enabledNow;
        invalidateSelf();
        return true;
    }

    /**
     * Calls to set alpha or a color filter are ignored; draw sets the paint's alpha itself from
     * enabled on every call.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
