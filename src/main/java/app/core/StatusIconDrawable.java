/*
 * A Drawable that draws a status badge at whatever size its bounds give. draw takes the smaller
 * side of the bounds as min and fills a circle of diameter min, centred in the bounds, with
 * fillColor. It then draws the mark in strokeColor with round caps and joins, placing every point
 * as a fraction of min measured from the circle's top-left corner. The size field only sets the
 * intrinsic width and height.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

// A filled disc with a check mark or an exclamation mark on top,
// both sized relative to the smaller side of the bounds.
public final class StatusIconDrawable extends Drawable {
    public final boolean checkMark; // true = check mark, false = exclamation mark
    public final int fillColor;
    public final int strokeColor;
    public final int size;
    public final Paint paint;

    public StatusIconDrawable(boolean checkMark, int fillColor, int strokeColor, int size) {
        this.checkMark = checkMark;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.size = size;
        // This one anti-aliased Paint is shared by every draw call, so draw sets the style, color
        // and stroke width again before each shape.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        // For bounds that are not square, such as 40 by 24, min is 24 and the radius is 12. left
        // is then cx - 12, so the badge sits centred horizontally.
        float min = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = min / 2;
        float left = cx - radius;
        float top = cy - radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        c.drawCircle(cx, cy, radius, paint);
        paint.setColor(strokeColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (checkMark) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.13f * min);
            Path check = new Path();
            // With min 100 and the corner at (0, 0), the check runs from (28, 52) down to (44, 68)
            // and then up to (73, 35).
            check.moveTo(0.28f * min + left, 0.52f * min + top);
            check.lineTo(0.44f * min + left, 0.68f * min + top);
            check.lineTo(0.73f * min + left, min * 0.35f + top);
            c.drawPath(check, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 0.14 * min wide, for example 14 px at min 100. The stem runs from 24%
            // to 56% of the height, and the dot is centred at 75% with a radius of 8% of min.
            paint.setStrokeWidth(0.14f * min);
            // Stem, then the dot below it.
            c.drawLine(cx, 0.24f * min + top, cx, 0.56f * min + top, paint);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, 0.75f * min + top, min * 0.08f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // The area outside the disc is transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height both come from size, so the drawable is square when no bounds are set.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
