/*
 * Groups the views of one row: the root layout, title, subtitle, status and detail texts, and a
 * Switch. The fields are final and are set once in the constructor.
 */
package app.core;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class RowViews {
    public final LinearLayout root;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;
    public final Switch toggle;
    public final TextView detailView;

    public RowViews(LinearLayout root, WrapTextView titleView, WrapTextView subtitleView, WrapTextView statusView, Switch toggle, WrapTextView detailView) {
        this.root = root;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
        this.toggle = toggle;
        this.detailView = detailView;
    }
}
