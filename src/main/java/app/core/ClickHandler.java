package app.core;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Kind 2 is the home screen's status icon: a tap hands the icon's content description (the
 * status label) to fn, which shows it as a note.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Function1 fn;
    public final View view;
    public final int kind;

    public ClickHandler(Function1 fn, View view, int kind) {
        this.fn = fn;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            default: {
                // Nothing is shown before the first render sets the label.
                CharSequence label = this.view.getContentDescription();
                if (label != null) {
                    this.fn.invoke(label.toString());
                }
            }
        }
    }
}
