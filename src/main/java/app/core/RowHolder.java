package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one home-screen thread row, kept in the row's tag. RowAdapter shows the date in
 * timeView and hides dateView, so timeView is the top-right view next to the name and dateView
 * the one in the snippet line.
 */
public final class RowHolder {
    public final View root;
    public final ViewGroup avatarHolder;
    public final TextView titleView;
    public final TextView timeView;
    public final TextView dateView;
    public final TextView previewView;
    public final TextView unreadView;
    public final View dividerView;
    /** The key whose avatar is shown, so a recycled row rebuilds it only for another thread. */
    public String avatarKey;

    public RowHolder(LinearLayout root, FrameLayout avatar, WrapTextView name, WrapTextView time, WrapTextView meta, WrapTextView snippet, TextView badge, View divider) {
        this.root = root;
        this.avatarHolder = avatar;
        this.titleView = name;
        this.timeView = time;
        this.dateView = meta;
        this.previewView = snippet;
        this.unreadView = badge;
        this.dividerView = divider;
    }
}
