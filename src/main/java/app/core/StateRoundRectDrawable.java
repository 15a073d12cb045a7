/*
 * Draws a rounded shape whose corner radius is half the bounds height, so its ends are full
 * half-circles at any width. The view's drawable state reaches it through onStateChange, which
 * copies the checked and enabled flags into fields and requests a redraw. draw then picks fill or
 * outline from those fields. getPadding reports horizontalInset on both sides so a host view
 * insets its content, and the intrinsic size is fixed at construction.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import kotlin.collections.ArraysKt;

// Pill-shaped drawable: filled rounded rect when checked, outline when unchecked, alpha 115 when disabled. Stateful via onStateChange.
public final class StateRoundRectDrawable extends Drawable {
    public final int fillColor;
    public final int strokeColor;
    public final int intrinsicWidth;
    public final int intrinsicHeight;
    public final float strokeWidth;
    public final int horizontalInset;
    public final Paint paint;
    public boolean checked;
    public boolean enabled;
    public StateRoundRectDrawable(int fillColor, int strokeColor, int intrinsicWidth, int intrinsicHeight, float strokeWidth, int horizontalInset) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
        this.strokeWidth = strokeWidth;
        this.horizontalInset = horizontalInset;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Until the first state arrives it draws as unchecked and enabled: an outline at full
        // alpha.
        this.enabled = true;
    }

    @Override
    public void draw(Canvas c) {
        android.graphics.Rect bounds = getBounds();
        float radius = bounds.height() / 2.0f;
        if (this.checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(this.enabled ? 255 : 115);
            c.drawRoundRect(new RectF(bounds), radius, radius, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            paint.setAlpha(this.enabled ? 255 : 115);
            // The stroke is centred on the path, so insetting by half its width keeps it inside
            // the bounds. Example: stroke 2 and height 40 give radius 20, a rect inset by 1 and
            // radius 19.
            float inset = strokeWidth / 2;
            RectF insetRect = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            float insetRadius = radius - inset;
            c.drawRoundRect(insetRect, insetRadius, insetRadius, paint);
        }
    }

    /**
     * External alpha and colour filters are ignored; draw sets alpha itself from the enabled flag.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        // A state array lists only active states, so a missing state_enabled means disabled.
        boolean newChecked = ArraysKt.contains(state, android.R.attr.state_checked);
        boolean newEnabled = ArraysKt.contains(state, android.R.attr.state_enabled);
        if (newChecked != this.checked || newEnabled != this.enabled) {
            this.checked = newChecked;
            this.enabled = newEnabled;
            invalidateSelf();
            // Returns true only on an actual change, which tells the caller the appearance
            // changed.
            return true;
        }
        return false;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public boolean getPadding(android.graphics.Rect padding) {
        padding.set(horizontalInset, 0, horizontalInset, 0);
        return true;
    }

}
