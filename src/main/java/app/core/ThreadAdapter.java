/*
 * Exposes ThreadActivity.items to a list view without copying it, so changes to that list show on
 * the next redraw. Row views are built and recycled by the activity's bubble method.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cc.raltador.morsehub.viewer.ThreadActivity;

/** Adapter over the activity's live `items` list; each row is drawn by bubble(). */
public final class ThreadAdapter extends BaseAdapter {
    public final ThreadActivity activity;

    public ThreadAdapter(ThreadActivity activity) {
        this.activity = activity;
    }

    @Override public final int getCount() { return activity.items.size(); }
    @Override public final Object getItem(int position) { return activity.items.get(position); }
    /**
     * The id is just the position, so ids do not follow an item when the list is reordered.
     */
    @Override public final long getItemId(int position) { return position; }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through so bubble can reuse a recycled view.
        return activity.bubble(position, convertView);
    }
}
