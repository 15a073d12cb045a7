package app.core;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * View references for one settings row. The four text fields are WrapTextView instances held by
 * their TextView type.
 */
public final class RowViews {
    public final LinearLayout root;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;
    public final Switch toggle;
    public final TextView detailView;

    public RowViews(LinearLayout linearLayout, WrapTextView wrapTextView, WrapTextView wrapTextView2, WrapTextView wrapTextView3, Switch toggle, WrapTextView wrapTextView4) {
        this.root = linearLayout;
        this.titleView = wrapTextView;
        this.subtitleView = wrapTextView2;
        this.statusView = wrapTextView3;
        this.toggle = toggle;
        this.detailView = wrapTextView4;
    }
}
