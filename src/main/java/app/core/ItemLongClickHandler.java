package app.core;

import android.view.View;
import android.widget.AdapterView;

import cc.raltador.morsehub.viewer.CallsActivity;

/** A long press on a call log row opens the same menu as a click. */
public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public final CallsActivity activity;

    public ItemLongClickHandler(CallsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= activity.rows.size()) return false;
        activity.setPendingRow(activity.rows.get(position));
        activity.openMenu(view);
        return true;
    }
}
