/*
 * Paints a box for use as a background: a solid rectangle inset from the bounds, then a stroked
 * border drawn inside that rectangle. The constructor settles the insets, stroke gap and padding
 * once, and draw reuses one anti-aliased Paint, switching it between fill and stroke on every
 * call.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class BorderedBoxDrawable extends Drawable {
    public final int fillColor;
    public final Paint paint;
    public final int padding;
    public final float strokeInset;
    public final float strokeWidth;
    public final int insetX;
    public final int insetY;
    public final int strokeColor;

    /**
     * Bits 8, 16, 32 and 64 cover insetX, insetY, strokeInset and padding. Lower bits are not
     * read, so the colors and the stroke width are always used as passed. For example, defaults of
     * 24 zero both insets and keep strokeInset and padding.
     */
    public BorderedBoxDrawable(int fillColor, int strokeColor, float strokeWidth, int insetX, int insetY, float strokeInset, int padding, int defaults) {
        // Each set bit of defaults resets the matching optional parameter to zero.
        int x = (defaults & 8) != 0 ? 0 : insetX;
        int y = (defaults & 16) != 0 ? 0 : insetY;
        float inset = (defaults & 32) != 0 ? 0.0f : strokeInset;
        int pad = (defaults & 64) != 0 ? 0 : padding;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.insetX = x;
        this.insetY = y;
        this.strokeInset = inset;
        this.padding = pad;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF fillRect = new RectF((float) bounds.left + this.insetX, (float) bounds.top + this.insetY, (float) bounds.right - this.insetX, (float) bounds.bottom - this.insetY);
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.fillColor);
        canvas.drawRect(fillRect, paint);
        float strokeWidth = this.strokeWidth;
        // A stroke is centred on its rectangle's edge, so moving the border in by half the stroke
        // width keeps the whole stroke inside the fill, and strokeInset adds a further gap.
        // Example: width 4 and strokeInset 2 give an inset of 4, so a fill spanning 0 to 100 gets
        // a border rect from 4 to 96 whose stroke covers 2 to 98.
        float inset = (strokeWidth / 2) + this.strokeInset;
        RectF borderRect = new RectF(fillRect.left + inset, fillRect.top + inset, fillRect.right - inset, fillRect.bottom - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(this.strokeColor);
        canvas.drawRect(borderRect, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean getPadding(Rect rect) {
        int padding = this.padding;
        // Only top and bottom get padding. The true result, which tells the view the rect holds
        // padding, comes only when padding is non-zero.
        rect.set(0, padding, 0, padding);
        return padding != 0;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
