package app.core;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Shows " · " separated plain text re-broken to fit the view width when packs is set; originalText
 * keeps what the caller set, wrappedText what is displayed.
 */
public final class WrapTextView extends TextView {
    public boolean packs;
    public CharSequence originalText;
    public CharSequence wrappedText;

    public final boolean getPacks() {
        return this.packs;
    }

    public final CharSequence getWords() {
        CharSequence charSequence = this.originalText;
        return charSequence == null ? getText() : charSequence;
    }

    public final void setPacks(boolean z) {
        this.packs = z;
    }

    /**
     * Returns null when no rewrap applies, and the input itself when fitting changes nothing.
     */
    public final CharSequence wrapText(CharSequence charSequence, int width) {
        // Spanned text is skipped because toString would drop its spans.
        if (charSequence == null || !this.packs || (charSequence instanceof Spanned) || getMaxLines() == 1 || width <= 0) return null;
        String obj = charSequence.toString();
        if (!StringsKt.contains(obj, " \u00B7 ", false)) return null;
        int compoundPaddingLeft = (width - getCompoundPaddingLeft()) - getCompoundPaddingRight();
        if (compoundPaddingLeft <= 0) return null;
        // Fit width keeps 2 px of slack and is at least 1: width 200 with paddings 10 and 10 gives
        // 178.
        int i2 = compoundPaddingLeft - 2;
        if (i2 < 1) {
            i2 = 1;
        }
        DispatchFunction measure = new DispatchFunction(1, this);
        String wrapped = obj;
        if (StringsKt.contains(obj, " \u00B7 ", false) && i2 > 0.0f) {
            wrapped = CollectionsKt.joinToString(StringsKt.split(obj, new String[]{"\n"}, false, 0), "\n", "", "", -1, "...", new WordFitter(i2, measure));
        }
        return !wrapped.equals(obj) ? wrapped : charSequence;
    }

    /**
     * Mode 0 is UNSPECIFIED, whose size is no usable width, so wrapping waits for a real one.
     */
    @Override
    public final void onMeasure(int i, int i2) {
        if (View.MeasureSpec.getMode(i) != 0) {
            CharSequence charSequence = this.originalText;
            if (charSequence != null) {
                CharSequence wrapText = wrapText(charSequence, View.MeasureSpec.getSize(i));
                if (wrapText == null) {
                    wrapText = charSequence;
                }
                // Text is replaced only when it differs, so repeated measure passes don't reset
                // it.
                if (!Intrinsics.areEqual(getText().toString(), wrapText.toString())) {
                    this.wrappedText = wrapText;
                    super.setText(wrapText, TextView.BufferType.NORMAL);
                }
            }
        }
        super.onMeasure(i, i2);
    }

    /**
     * The identity check keeps originalText when the displayed wrapped text is passed back in.
     */
    @Override
    public final void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        if (charSequence != this.wrappedText) {
            this.originalText = charSequence;
            // Before the first layout getWidth() is 0, so text shows unwrapped until onMeasure.
            CharSequence wrapText = wrapText(charSequence, getWidth());
            if (wrapText != null) {
                this.wrappedText = wrapText;
                super.setText(wrapText, bufferType);
                return;
            }
        }
        super.setText(charSequence, bufferType);
    }

    public WrapTextView(Context context) {
        super(context);
    }
}
