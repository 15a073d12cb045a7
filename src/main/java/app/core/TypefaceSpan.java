/*
 * Text span that applies one Typeface to the paint for both drawing and measuring, so layout
 * widths come from the same font that is drawn.
 */
package app.core;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import kotlin.jvm.internal.Intrinsics;

public final class TypefaceSpan extends MetricAffectingSpan {
    public final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public final void updateDrawState(TextPaint p) {
        Intrinsics.checkNotNullParameter(p, "p");
        p.setTypeface(this.typeface);
    }

    @Override
    public final void updateMeasureState(TextPaint p) {
        Intrinsics.checkNotNullParameter(p, "p");
        p.setTypeface(this.typeface);
    }
}
