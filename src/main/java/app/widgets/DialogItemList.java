package app.widgets;

import android.view.View;

import java.util.List;

/**
 * A view and the rows inside it: DialogBuilder's item list (kind 2), whose rows it focuses after
 * showing. ActionRunnable kind 3 asks one to update; nothing posts that kind, and an update only
 * lays the view out again.
 */
public final class DialogItemList {
    public final View view;
    public final List list;
    public final int kind;

    public DialogItemList(View view, List list, int kind) {
        this.view = view;
        this.list = list;
        this.kind = kind;
    }

    public final void update(int index, Object value, boolean flag) {
        this.view.requestLayout();
        this.view.invalidate();
    }
}
