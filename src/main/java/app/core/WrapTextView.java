/*
 * TextView that, when packs is set, re-wraps plain text containing " · " separators so lines break
 * at the separators where entries fit. originalText keeps what the caller set and wrappedText the
 * derived version. setText wraps using the current width, and onMeasure re-wraps from originalText
 * once the measured width is known. getWords returns the caller's text rather than the displayed
 * one.
 */
package app.core;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WrapTextView extends TextView {
    public boolean packs;
    public CharSequence originalText;
    public CharSequence wrappedText;

    public final boolean getPacks() {
        return this.packs;
    }

    public final CharSequence getWords() {
        CharSequence original = this.originalText;
        return original == null ? getText() : original;
    }

    public final void setPacks(boolean packs) {
        this.packs = packs;
    }

    public final CharSequence wrapText(CharSequence text, int width) {
        // Returns null when no re-wrap applies: packs is off, the text is a styled Spanned, the
        // view is single-line, or there is no width yet, as before layout when getWidth is 0.
        if (text == null || !this.packs || (text instanceof Spanned) || getMaxLines() == 1 || width <= 0) return null;
        String plain = text.toString();
        if (!StringsKt.contains(plain, " \u00B7 ", false)) return null;
        int contentWidth = (width - getCompoundPaddingLeft()) - getCompoundPaddingRight();
        if (contentWidth <= 0) return null;
        // Two pixels of the content width are kept spare, floored at 1, before the text is fitted.
        int fitWidth = contentWidth - 2;
        if (fitWidth < 1) {
            fitWidth = 1;
        }
        DispatchFunction measure = new DispatchFunction(1, this);
        String wrapped = plain;
        if (StringsKt.contains(plain, " \u00B7 ", false) && fitWidth > 0.0f) {
            // Each existing line is fitted separately by WordFitter and rejoined with newlines, so
            // breaks already in the text stay.
            wrapped = CollectionsKt.joinToString(StringsKt.split(plain, new String[]{"\n"}, false, 0), "\n", "", "", -1, "...", new WordFitter(fitWidth, measure));
        }
        // When fitting changed nothing, the original CharSequence is returned instead of its
        // String copy.
        return !wrapped.equals(plain) ? wrapped : text;
    }

    /**
     * An UNSPECIFIED width mode gives no usable size, so wrapping waits for a real one.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            CharSequence original = this.originalText;
            if (original != null) {
                CharSequence wrapped = wrapText(original, View.MeasureSpec.getSize(widthMeasureSpec));
                if (wrapped == null) {
                    wrapped = original;
                }
                // The text is replaced only when the wrap differs, and super.setText is called
                // directly so originalText stays untouched.
                if (!Intrinsics.areEqual(getText().toString(), wrapped.toString())) {
                    this.wrappedText = wrapped;
                    super.setText(wrapped, TextView.BufferType.NORMAL);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void setText(CharSequence text, TextView.BufferType bufferType) {
        // Comparing identity against wrappedText lets a re-set of the wrapped text pass through
        // without overwriting originalText.
        if (text != this.wrappedText) {
            this.originalText = text;
            CharSequence wrapped = wrapText(text, getWidth());
            if (wrapped != null) {
                this.wrappedText = wrapped;
                super.setText(wrapped, bufferType);
                return;
            }
        }
        super.setText(text, bufferType);
    }

    public WrapTextView(Context context) {
        super(context);
    }
}
