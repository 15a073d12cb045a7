package app.core;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * title, subtitle and footer are passed in as WrapTextView but stored as TextView. label is the
 * only mutable field, and the constructor leaves it null.
 */
public final class ItemViews {
    public final LinearLayout root;
    public final FrameLayout container;
    public final TextView title;
    public final ImageView icon;
    public final TextView subtitle;
    public final TextView footer;
    public final View divider;
    public String label;
    public ItemViews(LinearLayout root, FrameLayout container, WrapTextView title,
              ImageView icon, WrapTextView subtitle, WrapTextView footer, View divider) {
        this.root = root; this.container = container; this.title = title;
        this.icon = icon; this.subtitle = subtitle; this.footer = footer;
        this.divider = divider;
    }
}
